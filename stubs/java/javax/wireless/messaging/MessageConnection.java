/*
 * The JSR 120 interface also has BINARY_MESSAGE, receive and numberOfSegments.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the Wireless Messaging API (JSR 120): the connection that makes and sends
 * messages, with only the members the game calls.
 */
public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
