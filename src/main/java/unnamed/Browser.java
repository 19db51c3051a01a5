package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class Browser extends FakeMIDlet
    implements HandlerUIIFace {

	static {
		CalraRel.classLoaded("Browser");
		HandlerUrl= new String[2];
	}
	
    private boolean paused;
    private static boolean started;

    public static boolean destroyed;
    public static Browser instance;
    public static FakeDisplay display;
    public static BrowserCanvas canvas;

    public static boolean KeyState=true; 
    HandlerUI handler;
    public static String[] HandlerUrl;
	
    public static void exit()
    {
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }

    /**
     * Always refreshes instance and display first. Resuming after pauseApp only clears the flag,
     * and the canvas is created only on the first start until destroyApp resets started.
     */
    public void startPoint()
    {
        instance = this;
        display=FakeDisplay.getDisplay(this);
        if(paused)
        {
            paused = false;

            return;
        }
        if(started)
        {
            return;
        } else
        {
            started = true;
            new BrowserCanvas();
            return;
        }
    }

    /** Shows the help text over the current screen. */
    public static void showHelp()
    {
        display.setCurrent(new Alert(BrowserWindow.getString(10), BrowserWindow.getString(189), null, AlertType.INFO),
                display.getCurrent());
    }

    public void pauseApp()
    {
        paused = true;
    }

    /**
     * Persists state before shutdown. The template store is saved only when BrowserCanvas.TBH exists, and the
     * canvas-dependent steps run only when canvas is set.
     */
    public void destroyApp(boolean flag)
    {
        destroyed = true;
        if(canvas != null)
        {
            if(BrowserWindow.clearLastPageOnExit)
                BrowserWindow.lastPageIndex = -1;
            BrowserWindow.saveSettings(true);
            if(BrowserCanvas.TBH != null)
                BrowserCanvas.TBH.SaveRms();
            BrowserWindow.saveVector("h1", BrowserCanvas.recentUrls);
            if(!BrowserWindow.keepTimer)
                canvas.timer.cancel();
        }
        started = false;
    }

    public void startApp() {
    	
    	if(handler==null)
    		handler=new HandlerUI(this);

    }
    
    /**
     * Restores the values the static initializer set. KeyState must go back to true here because
     * staticSuperCleaningRoutine leaves it false.
     */
    public static void staticClinitSuperClone() {
		CalraRel.classLoaded("Browser");
		KeyState = true;
		HandlerUrl= new String[2];
    }
    
	public static void staticSuperCleaningRoutine() {
		canvas = null;
		destroyed = false;
		started = false;
		instance = null;
		display = null;
		KeyState = false;
		HandlerUrl = null;
	}

}
