/*
 * JUnit tests of form filling, address templates, the handler menu and help, run against a MIDlet
 * started with AppDriver.templates set. Some steps go through AppDriver's commands. The template
 * steps hand commands to the host's DisplayAccess, like soft keys clicked in the emulator window.
 * After each step the test waits until the expected Displayable is current.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

public class FormsTest {

    private static DisplayAccess host;

    @Before
    public void start() throws Exception {
        AppDriver.servers();
        AppDriver.page("/f.html", "Form", "<form action=\"/echo\"><input name=\"q\" value=\"\">"
                + "<input type=\"submit\" value=\"Send\"></form>");
        // Set before start() and cleared in exit(). AppDriver.templates is static, so leaving it
        // set would carry into later tests.
        AppDriver.templates = true;
        AppDriver.start();
        host = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    @After
    public void exit() {
        AppDriver.templates = false;
        Browser.exit();
    }

    /** Selects an input and types the text in the text box it opens. */
    private static void type(String input, String text) throws Exception {
        // The text box is waited for before it is cast, since it may not be current right after
        // select. Command 9 on it is what the tests use to accept the typed text.
        AppDriver.select(input);
        AppDriver.waitFor("the text box", () -> Browser.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Browser.display.getCurrent();
        box.setString(text);
        AppDriver.command(9, box);
    }

    @Test
    public void aSubmittedFormSendsItsValues() throws Exception {
        AppDriver.go(AppDriver.url("/f.html"));
        AppDriver.waitForTitle("Form");
        type("q", "green tea");
        AppDriver.select("Send");
        AppDriver.waitForTitle("Echo");
        String text = AppDriver.text(BrowserCanvas.topWindow().page);
        // The echoed query shows the value form-encoded, with the space in green tea sent as a
        // plus.
        assertTrue(text, text.contains("got q=green+tea"));
    }

    /** What the host hands the box's commands to (its Displayable keeps the getter to itself). */
    private static Object listener(Displayable box) throws Exception {
        // getCommandListener is not public in Displayable, hence getDeclaredMethod and
        // setAccessible. addTemplate compares the result with BrowserCanvas.TBH.
        Method get = Displayable.class.getDeclaredMethod("getCommandListener");
        get.setAccessible(true);
        return get.invoke(box);
    }

    /**
     * Opens the address box's templates and adds one, each command given as a soft key clicked in
     * the window gives it: through the host, off its event thread.
     */
    private static TBHandlerTmplt addTemplate(String name, String value) throws Exception {
        Browser.canvas.navigate(BrowserWindow.getSpecialUrl(150));
        // host.commandAction hands a command to the box's current listener. The wait therefore
        // also requires TBH to be that listener before HandlerMenu is sent.
        AppDriver.waitFor("the address box", () -> Browser.display.getCurrent() == Browser.canvas.urlTextBox
                && BrowserCanvas.TBH != null && listener(Browser.canvas.urlTextBox) == BrowserCanvas.TBH);
        TBHandlerTmplt picker = BrowserCanvas.TBH;
        host.commandAction(picker.HandlerMenu, Browser.canvas.urlTextBox);
        AppDriver.waitFor("the templates", () -> Browser.display.getCurrent() == picker.list);
        // ListCmd[2] opens the template form, in which textfield[0] takes the name and
        // textfield[1] the value.
        host.commandAction(picker.ListCmd[2], picker.list);
        AppDriver.waitFor("the template form", () -> Browser.display.getCurrent() instanceof Form);
        picker.textfield[0].setString(name);
        picker.textfield[1].setString(value);
        host.commandAction(new Command("Ok", Command.OK, 1), Browser.display.getCurrent());
        AppDriver.waitFor("the templates again", () -> Browser.display.getCurrent() == picker.list);
        return picker;
    }

    @Test
    public void anAddedTemplateGoesIntoTheAddressBoxAndIsKept() throws Exception {
        TBHandlerTmplt picker = addTemplate("local", "localhost:8000/");
        // ListCmd[0] must put the value of the only template into the address box.
        host.commandAction(picker.ListCmd[0], picker.list);
        AppDriver.waitForHost();
        assertEquals("localhost:8000/", Browser.canvas.urlTextBox.getString());
        // After exit and a new start, the template's value must still be in TBH.HandlerClipboard.
        Browser.exit();
        AppDriver.start();
        Browser.canvas.navigate(BrowserWindow.getSpecialUrl(150));
        AppDriver.waitFor("the address box again", () -> BrowserCanvas.TBH != null);
        assertTrue(BrowserCanvas.TBH.HandlerClipboard.contains("localhost:8000/"));
    }

    @Test
    public void deletingATemplateLeavesTheOtherWithTheSameNameAndItsValue() throws Exception {
        addTemplate("site", "one.com");
        TBHandlerTmplt picker = addTemplate("site", "two.com");
        // Two entries share the name site. Deleting index 1 with ListCmd[4] must leave the entry
        // at index 0 giving two.com.
        picker.list.setSelectedIndex(1, true);
        host.commandAction(picker.ListCmd[4], picker.list);
        AppDriver.waitForHost();
        // Emptied first, so the assertion sees only what ListCmd[0] puts in.
        Browser.canvas.urlTextBox.setString("");
        picker.list.setSelectedIndex(0, true);
        host.commandAction(picker.ListCmd[0], picker.list);
        AppDriver.waitForHost();
        assertEquals("two.com", Browser.canvas.urlTextBox.getString());
    }

    @Test
    public void theHandlerMenuChangesTheServerOfTheNextLoad() throws Exception {
        Browser.canvas.navigate(BrowserWindow.getSpecialUrl(116));
        AppDriver.waitFor("the handler menu", () -> "Handler Menu".equals(BrowserCanvas.topWindow().page.title));
        // The field labelled with string 193 gets the url of /other-handler. After command 7, the
        // next load of /f.html must come back titled Other handler instead of Form.
        type(BrowserWindow.getString(193), AppDriver.url("/other-handler"));
        AppDriver.waitFor("the menu again", () -> BrowserCanvas.topWindow().hasType(8));
        AppDriver.command(7);
        AppDriver.go(AppDriver.url("/f.html"));
        AppDriver.waitForTitle("Other handler");
    }

    @Test
    public void helpShowsTheHelpText() throws Exception {
        AppDriver.command(14);
        AppDriver.waitFor("the help", () -> Browser.display.getCurrent() instanceof Alert);
        // Command 14 must show an Alert holding exactly string 189.
        assertEquals(BrowserWindow.getString(189), ((Alert) Browser.display.getCurrent()).getString());
    }

    @Test
    public void cancelClickedOnTheClearedTemplateListLeavesTheAddressBoxWithItsKeys() throws Exception {
        TBHandlerTmplt picker = addTemplate("first", "example.com");
        // ListCmd[5] asks a question first. A new OK command labelled Yes answers it, and the list
        // must then be empty.
        host.commandAction(picker.ListCmd[5], picker.list);
        AppDriver.waitFor("the question", () -> Browser.display.getCurrent() instanceof Alert);
        host.commandAction(new Command("Yes", Command.OK, 1), Browser.display.getCurrent());
        AppDriver.waitFor("the emptied templates", () -> Browser.display.getCurrent() == picker.list
                && picker.list.size() == 0);
        for (int i = 0; i < 5; i++) { // the keys went wrong in some tries only
            host.commandAction(picker.ListCmd[1], picker.list);
            AppDriver.waitFor("the address box again", () -> Browser.display.getCurrent() == Browser.canvas.urlTextBox);
            AppDriver.waitForHost();
            StringBuilder keys = new StringBuilder();
            for (Object key : DeviceFactory.getDevice().getSoftButtons()) {
                Command command = ((SoftButton) key).getCommand();
                if (command != null) {
                    keys.append(command.getLabel()).append(' ');
                }
            }
            // Exactly two soft keys carry commands, in the order Menu then Template. The trailing
            // space comes from the builder.
            assertEquals("try " + i, "Menu Template ", keys.toString());
            // HandlerMenu reopens the list, so each try starts from the same screen.
            host.commandAction(picker.HandlerMenu, Browser.canvas.urlTextBox);
            AppDriver.waitFor("the templates again", () -> Browser.display.getCurrent() == picker.list);
        }
    }
}
