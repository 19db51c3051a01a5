package calrarel;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.device.impl.ui.CommandManager;

/** Wraps the platform's {@link Display} with the members the app calls. */
public final class FakeDisplay {

    private final Display display;

    /**
     * Holds no state of its own, so each getDisplay call can build a new wrapper.
     */
    private FakeDisplay(Display display) {
        this.display = display;
    }

    public static FakeDisplay getDisplay(MIDlet midlet) {
        return new FakeDisplay(Display.getDisplay(midlet));
    }

    /**
     * The app's screen. A command chosen from the host's Menu list runs while that list is still
     * current, and the host switches back to the screen it was opened over only after the command.
     */
    public Displayable getCurrent() {
        Displayable current = display.getCurrent();
        // While the host's Menu list is current, the app sees the screen the menu was opened over.
        return current == hostMenu("menuList") ? (Displayable) hostMenu("previous") : current;
    }

    /**
     * Reads a private field of the host's CommandManager by reflection. Any failure gives null,
     * and getCurrent then returns the platform's screen.
     */
    private static Object hostMenu(String name) {
        try {
            Field field = CommandManager.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(CommandManager.getInstance());
        } catch (Exception e) {
            return null;
        }
    }

    public void setCurrent(Displayable next) {
        display.setCurrent(next);
    }

    public void setCurrent(final Alert alert, final Displayable next) {
        // Outside the host's menu the alert shows at once, as the platform does it.
        if (display.getCurrent() != hostMenu("menuList")) {
            display.setCurrent(alert, next);
        } else {
            // shown at once, the host's switch back would cover it: it follows that switch instead
            display.callSerially(new Runnable() {
                public void run() {
                    display.setCurrent(alert, next);
                }
            });
        }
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
