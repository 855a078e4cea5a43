/*
 * The JSR 120 Message also declares getAddress and getTimestamp.
 */
package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: a message with
 * only the member the game calls.
 */
public interface Message {

    void setAddress(String address);
}
