/*
 * Stand-in for the operator's side of the paid text messages: the emulator's Connector opens it
 * for "sms://" URLs. It answers unpaid, so every send fails with an IOException, unless a test's
 * own call to setPaid(true) has set it paid. No start, setting or property sets it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private static boolean paid = false;
    /** Each message that went out, as "number:text", in order. */
    public static final Vector sent = new Vector();
    private String number;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.number = name.substring(name.indexOf("://") + 3);
        return connection;
    }

    /**
     * Ignores the type and always gives a text message, unlike JSR 120, which throws
     * IllegalArgumentException for a type it does not define.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("the operator refused the message: not paid");
        }
        sent.addElement(this.number + ":" + ((TextMessage) message).getPayloadText());
    }

    public void close() {
    }

    private static class Text implements TextMessage {

        private String payload;

        public void setPayloadText(String data) {
            this.payload = data;
        }

        public String getPayloadText() {
            return this.payload;
        }
    }
}
