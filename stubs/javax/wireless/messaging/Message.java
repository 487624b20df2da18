/*
 * Stand-in for the JSR-120 (Wireless Messaging API) Message type, which no registry serves. Only
 * what the game calls is here.
 */
package javax.wireless.messaging;

public interface Message {
}
