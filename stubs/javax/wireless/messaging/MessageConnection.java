package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** Stand-in for the device's messaging API (JSR 120), which the host lacks: an sms:// connection. */
public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    /**
     * Unlike JSR 120, no receive or message listener is declared.
     */
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
