package unnamed;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import calrarel.CalraRel;
import calrarel.io.FakeConnector;

public final class q implements Runnable {

    private String address = null;
    private String text = null;

    static {
        CalraRel.classLoaded("q");
    }

    public q(String dest, String msg) {
        // keep only digits and a leading '+'
        StringBuffer b = new StringBuffer();
        if (dest != null) {
            for (int i = 0; i < dest.length(); i++) {
                // For "+1 (555) 0100-2" this gives "+155501002"; a '+' after position 0 is
                // dropped, and a null dest gives an empty number.
                if (Character.isDigit(dest.charAt(i))
                        || (dest.charAt(i) == '+' && i == 0)) {
                    b.append(dest.charAt(i));
                }
            }
        }
        dest = b.toString();

        this.address = "sms://" + dest;
        this.text = msg;
    }

    public final void send() {
        BrowserWindow.startThread(this);
    }

    public final void run() {
        MessageConnection smsConnection = null;
        try {
            smsConnection = (MessageConnection) FakeConnector.open(address);
            TextMessage txt = (TextMessage) smsConnection
                    .newMessage(MessageConnection.TEXT_MESSAGE);
            txt.setPayloadText(text);
            smsConnection.send(txt);
            BrowserCanvas.showDialog("SMS", BrowserWindow.getString(71));
        } catch (Exception ex) {
            BrowserCanvas.showDialog("SMS", BrowserWindow.getString(55));
        } finally {
            // The connection is handed to BrowserWindow.closeQuietly in every case, including when open failed and it
            // is still null.
            BrowserWindow.closeQuietly(smsConnection);
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("q");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
