/*
 * JUnit tests of the bookmarks, speed dial and search engine lists. Each test starts a MIDlet with
 * /a.html served, reaches a list by navigating to its special url, and picks entries by their text
 * through AppDriver.select.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ListsTest {

    @Before
    public void start() throws Exception {
        AppDriver.servers();
        AppDriver.page("/a.html", "Alpha", "<p>Hello</p>");
        AppDriver.start();
    }

    @After
    public void exit() {
        Browser.exit();
    }

    private static void openBookmarks() throws Exception {
        Browser.canvas.navigate(BrowserWindow.getSpecialUrl(90));
        // Also waits for a focus index of 0 or more, which both bookmark tests need before they
        // select or move the focus.
        AppDriver.waitFor("the bookmarks", () -> AppDriver.topUrl().equals(BrowserWindow.getSpecialUrl(90))
                && BrowserCanvas.topWindow().page.focus >= 0);
    }

    @Test
    public void anAddedBookmarkOpensFromTheBookmarksPage() throws Exception {
        AppDriver.go(AppDriver.url("/a.html"));
        AppDriver.waitForTitle("Alpha");
        Browser.canvas.navigate(BrowserWindow.getSpecialUrl(151));
        AppDriver.waitFor("the notice", () -> BrowserCanvas.topWindow().hasType(8)
                && BrowserCanvas.topWindow().page != null);
        // Command 10 on the page at special url 151 stores the bookmark that the bookmarks page
        // later lists as Alpha.
        AppDriver.command(10);
        openBookmarks();
        AppDriver.select("Alpha");
        AppDriver.waitForTitle("Alpha");
    }

    @Test
    public void aBookmarkIsDeletedAfterTheQuestion() throws Exception {
        openBookmarks();
        // Needs at least one bookmark at start, since with none elementAt(-1) throws. The last
        // entry is kept so the test can check that it is the one removed.
        int count = BrowserWindow.bookmarks.size();
        Object[] second = (Object[]) BrowserWindow.bookmarks.elementAt(count - 1);
        BrowserWindow window = BrowserCanvas.topWindow();
        // Focuses the page's last item, taken as the last bookmark. Key -8 on it must lead to the
        // question at special url 99, which is answered with string 183.
        window.page.focus = window.page.items.size() - 1;
        Browser.canvas.serviceRepaints();
        Browser.canvas.keyPressed(-8);
        AppDriver.waitFor("the question", () -> AppDriver.topUrl().equals(BrowserWindow.getSpecialUrl(99)));
        AppDriver.select(BrowserWindow.getString(183));
        AppDriver.waitFor("the deletion", () -> BrowserWindow.bookmarks.size() == count - 1);
        assertFalse(BrowserWindow.bookmarks.contains(second));
    }

    @Test
    public void aSpeedDialOpensItsPage() throws Exception {
        Object[] dial = (Object[]) BrowserWindow.speedDials.elementAt(0);
        // Speed dial entries hold the url at 0 and the label at 1. The first dial's item reads 1,
        // a space and the label.
        AppDriver.select("1 " + dial[1]);
        AppDriver.waitFor("the speed dial's page", () -> AppDriver.topUrl().equals(dial[0]));
    }

    @Test
    public void aSearchOpensTheEnginesAddressForTheQuery() throws Exception {
        Browser.canvas.navigate(BrowserWindow.getSpecialUrl(109));
        AppDriver.waitFor("the engines", () -> AppDriver.topUrl().equals(BrowserWindow.getSpecialUrl(109)));
        Object[] engine = (Object[]) BrowserWindow.searchEngines.elementAt(0);
        AppDriver.select((String) engine[1]);
        AppDriver.waitFor("the query box", () -> Browser.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Browser.display.getCurrent();
        box.setString("blue sky");
        // The query goes out encoded, so blue sky becomes blue+sky after the engine's url prefix.
        // Waiting on the prefix first lets the exact check report the whole url.
        AppDriver.command(9, box);
        AppDriver.waitFor("the result", () -> AppDriver.topUrl().startsWith((String) engine[0]));
        assertEquals(engine[0] + "blue+sky", AppDriver.topUrl());
    }
}
