package unnamed;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import calrarel.CalraRel;
import calrarel.io.FakeConnector;

// Referenced classes of package unnamed:
//            BrowserCanvas, BrowserWindow

public final class B
    implements Runnable
{

    private String url;
    private String text;

    static {
		CalraRel.classLoaded("B");
	}

	public B(String dest, String msg)
    {
        StringBuffer digits = new StringBuffer();
        if(dest != null)
        {
            for(int i = 0; i < dest.length(); i++)
                if(Character.isDigit(dest.charAt(i)) || dest.charAt(i) == '+' && i == 0)
                    digits.append(dest.charAt(i));

        }
        url = "sms://" + digits;
        text = msg;
    }

    public final void send()
    {
        BrowserWindow.startThread(this);
    }

    /**
     * Sends the text as one SMS and reports the outcome under the "SMS" title. The connection is
     * handed to BrowserWindow.closeQuietly in finally, so that call runs on success, on failure, and with null if open
     * failed.
     */
    public final void run()
    {
        MessageConnection connection = null;
        try
        {
            connection = (MessageConnection)FakeConnector.open(url);
            TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            BrowserCanvas.showDialog("SMS", BrowserWindow.getString(71));
        }
        catch(Exception e)
        {
            BrowserCanvas.showDialog("SMS", BrowserWindow.getString(55));
        }
        finally
        {
            BrowserWindow.closeQuietly(connection);
        }
    }

    /**
     * Only re-announces the class load, because B has no static fields to reset.
     */
    public static void staticClinitSuperClone() {
		CalraRel.classLoaded("B");
	}

	public static void staticSuperCleaningRoutine() {
		
	}
}
