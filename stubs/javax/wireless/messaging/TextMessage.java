/*
 * Stand-in for the JSR-120 (Wireless Messaging API) TextMessage type, which no registry serves.
 * Only what the game calls is here.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String text);

	String getPayloadText();
}
