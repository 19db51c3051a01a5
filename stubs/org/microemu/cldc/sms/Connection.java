package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS service, which the host lacks: the host's Connector finds it for
 * sms://, and each text message sent is printed instead of going out.
 */
public class Connection implements MessageConnection, ClosedConnection {

    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.number = name.substring(name.indexOf("://") + 3);
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new Text();
    }

    public void send(Message message) throws IOException {
        if (number.length() == 0) {
            throw new IOException("no number");
        }
        System.out.println("SMS to " + number + ": " + ((Text) message).text);
    }

    /**
     * Sends still work after this, unlike JSR 120, which throws IOException on a closed
     * connection.
     */
    public void close() {
    }

    private static final class Text implements TextMessage {

        String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
