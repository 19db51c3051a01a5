/*
 * Checks a fresh start: the top window shows special url 65 with text containing Bookmarks. A
 * MIDlet started after an exit must see destroyed false and KeyState true again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {

    @Test
    public void handlerStartShowsTheStartPage() throws Exception {
        AppDriver.start();
        assertEquals(BrowserWindow.getSpecialUrl(65), AppDriver.topUrl());
        assertTrue(AppDriver.text(BrowserCanvas.topWindow().page).contains("Bookmarks"));
    }

    @Test
    public void aNewMidletStartsFromTheFirstStaticState() throws Exception {
        AppDriver.start();
        Browser.exit();
        assertTrue(Browser.destroyed);
        AppDriver.start();
        assertFalse(Browser.destroyed);
        assertTrue(Browser.KeyState);
    }
}
