/*
 * End-to-end JUnit tests that drive the browser through AppDriver. Each test gets two linked pages
 * and a started MIDlet, and ends with Browser.exit(). The tests act through commands, links or the
 * host, then poll with AppDriver.waitFor or waitForTitle until the top window reaches the expected
 * title or url.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class BrowsingTest {

    @Before
    public void pages() throws Exception {
        AppDriver.servers();
        AppDriver.page("/a.html", "Alpha", "<p>Hello there</p><a href=\"/b.html\">To beta</a>");
        AppDriver.page("/b.html", "Beta", "<p>Second</p>");
        AppDriver.start();
    }

    @After
    public void exit() {
        Browser.exit();
    }

    @Test
    public void anAddressShowsItsTitleTextAndLinks() throws Exception {
        AppDriver.go(AppDriver.url("/a.html"));
        AppDriver.waitForTitle("Alpha");
        String text = AppDriver.text(BrowserCanvas.topWindow().page);
        assertTrue(text, text.contains("Hello there") && text.contains("To beta"));
    }

    @Test
    public void aFollowedLinkLeadsBackWithBack() throws Exception {
        AppDriver.go(AppDriver.url("/a.html"));
        AppDriver.waitForTitle("Alpha");
        AppDriver.select("To beta");
        AppDriver.waitForTitle("Beta");
        // Command 1 must bring back Alpha, the page the link was followed from.
        AppDriver.command(1);
        AppDriver.waitForTitle("Alpha");
    }

    @Test
    public void aServerThatDoesNotAnswerGivesAMessageAndKeepsThePage() throws Exception {
        // Port 0 with a backlog of 1 binds any free loopback port. Closing it before the load
        // leaves nothing listening there, so the handler request fails.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Browser.HandlerUrl[0] = "http://localhost:" + gone.getLocalPort() + "/";
        gone.close();
        AppDriver.go(AppDriver.url("/a.html"));
        // Special url 70 on top is how the test sees the message. The window found with 1 must
        // still hold special url 65, the page shown at start.
        AppDriver.waitFor("the message dialog", () -> AppDriver.topUrl().equals(BrowserWindow.getSpecialUrl(70)));
        assertEquals(BrowserWindow.getSpecialUrl(65), BrowserCanvas.findWindowWith(1).page.url);
    }

    @Test
    public void stopEndsALoadAndKeepsThePage() throws Exception {
        AppDriver.page("/slow", "Slow", "<p>late</p>");
        AppDriver.go(AppDriver.url("/slow"));
        // Command 3 is given only once a request is pending, so it acts on a load in progress.
        AppDriver.waitFor("the load", () -> BrowserCanvas.findWindowWith(1).pendingRequest != null);
        AppDriver.command(3);
        AppDriver.waitFor("the stop", () -> BrowserCanvas.findWindowWith(1).pendingRequest == null);
        // Waits past any late answer to the stopped load before checking that the start page is
        // still on top.
        Thread.sleep(3500);
        assertEquals(BrowserWindow.getSpecialUrl(65), AppDriver.topUrl());
    }

    @Test
    public void typedAddressesSurviveARestart() throws Exception {
        AppDriver.go(AppDriver.url("/a.html"));
        AppDriver.waitForTitle("Alpha");
        Browser.exit();
        AppDriver.start();
        // Read after exit and a new start, so the typed address must outlast the first run.
        assertTrue(BrowserCanvas.recentUrls.contains(AppDriver.url("/a.html")));
    }

    @Test
    public void helpFromTheHostsMenuStaysUntilOkThenTheAddressBoxShows() throws Exception {
        Browser.canvas.navigate(BrowserWindow.getSpecialUrl(150));
        AppDriver.waitFor("the address box", () -> Browser.display.getCurrent() == Browser.canvas.urlTextBox);
        AppDriver.menu(BrowserCanvas.commands[14]);
        AppDriver.waitFor("the help", () -> Browser.display.getCurrent() instanceof Alert);
        Thread.sleep(300); // the host's switch back from its menu has run by now
        assertTrue(Browser.display.getCurrent() instanceof Alert);
        // Dismisses the Alert through the host's DisplayAccess instead of calling the app
        // directly.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND,
                Browser.display.getCurrent());
        AppDriver.waitFor("the address box again", () -> Browser.display.getCurrent() == Browser.canvas.urlTextBox);
    }
}
