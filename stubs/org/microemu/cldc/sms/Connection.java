/*
 * Stand-in for the phone's SMS network. The emulator's Connector opens "sms://<number>" through
 * this class, the way it finds its own http and socket connections. send() prints the message on
 * standard output instead of sending it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
	private String number;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		number = name.substring(name.indexOf("://") + 3);
		return this;
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			private String text;

			public void setPayloadText(String t) {
				text = t;
			}

			public String getPayloadText() {
				return text;
			}
		};
	}

	public void send(Message msg) throws IOException {
		if (number.length() == 0) {
			throw new IOException("No number to send to");
		}
		System.out.println("SMS to " + number + ": " + ((TextMessage) msg).getPayloadText());
	}

	public void close() {
	}
}
