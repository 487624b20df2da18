/*
 * Stand-in for the JSR-120 (Wireless Messaging API) MessageConnection type, which no registry
 * serves. Only what the game calls is here.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
