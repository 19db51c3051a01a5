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

	public B(String s, String s1)
    {
        url = null;
        text = null;
        StringBuffer stringbuffer = new StringBuffer();
        if(s != null)
        {
            for(int i = 0; i < s.length(); i++)
                if(Character.isDigit(s.charAt(i)) || s.charAt(i) == '+' && i == 0)
                    stringbuffer.append(s.charAt(i));

        }
        String s2 = stringbuffer.toString();
        url = (new StringBuffer()).append("sms://").append(s2).toString();
        text = s1;
    }

    public final void Code()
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
        MessageConnection messageconnection = null;
        String s = url;
        try
        {
            messageconnection = (MessageConnection)FakeConnector.open(s);
            TextMessage textmessage = (TextMessage)messageconnection.newMessage("text");
            textmessage.setPayloadText(text);
            messageconnection.send(textmessage);
            BrowserCanvas.showDialog("SMS", BrowserWindow.getString(71));
        }
        catch(Exception exception)
        {
            BrowserCanvas.showDialog("SMS", BrowserWindow.getString(55));
        }
        finally
        {
            BrowserWindow.closeQuietly(messageconnection);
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
