package javax.wireless.messaging;

/** Stand-in for the device's messaging API (JSR 120), which the host lacks: a text message. */
public interface TextMessage extends Message {

    /**
     * Unlike JSR 120, no getPayloadText is declared.
     */
    void setPayloadText(String text);
}
