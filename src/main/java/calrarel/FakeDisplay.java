package calrarel;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** Wraps the platform's {@link Display} with the members the app calls. */
public final class FakeDisplay {

    private static final Runnable REDRAW = new Runnable() {
        public void run() {
        }
    };

    private final Display display;

    private FakeDisplay(Display display) {
        this.display = display;
    }

    public static FakeDisplay getDisplay(MIDlet midlet) {
        return new FakeDisplay(Display.getDisplay(midlet));
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    public void setCurrent(Displayable next) {
        display.setCurrent(next);
        // The host draws the soft keys of a screen whose commands change while it is leaving
        // over the next one; an event after the switch draws those of the screen shown.
        display.callSerially(REDRAW);
    }

    public void setCurrent(Alert alert, Displayable next) {
        display.setCurrent(alert, next);
    }

    public int numColors() {
        return display.numColors();
    }

    public int numAlphaLevels() {
        return display.numAlphaLevels();
    }

    public boolean vibrate(int duration) {
        return display.vibrate(duration);
    }
}
