package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS service, a paid (billing) service: the "sms://" connection that
 * MicroEmulator's Connector.open loads. It keeps the address and text of the last message it was
 * given and answers unpaid (send throws IOException) unless a test's own call to setPaid sets it
 * paid.
 */
public class Connection implements ClosedConnection, MessageConnection {

    private static boolean paid = false;

    public static String lastAddress;

    public static String lastText;

    /** For tests only: whether the next messages count as paid. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection();
    }

    /**
     * The type is ignored and a Text is always returned, whereas JSR 120 throws
     * IllegalArgumentException for an unsupported type.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        Text text = (Text) message;
        lastAddress = text.address;
        lastText = text.payload;
        if (!paid) {
            throw new IOException("Message not paid");
        }
    }

    public void close() {
    }

    static class Text implements TextMessage {

        String address;

        String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
