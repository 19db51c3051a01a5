/*
 * JUnit tests of an sms: link and of saving a download. The page /s.html links to an sms: address
 * and to /data.bin, which is served as application/octet-stream with 16 bytes. Setup loads that
 * page before each test. save drives the save command, the load menu, the file name page and the
 * name box in that order, and stored maps a saved name onto the host's disk.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SmsAndSaveTest {

    @Before
    public void start() throws Exception {
        AppDriver.servers();
        AppDriver.page("/s.html", "Links", "<a href=\"sms:+1 555 0100?body=Hi%20there\">Text us</a>"
                + "<a href=\"/data.bin\">Data</a>");
        // A raw entry: the content type, then the body.
        AppDriver.pages.put("/data.bin", new String[]{"application/octet-stream", "0123456789abcdef"});
        AppDriver.start();
        AppDriver.go(AppDriver.url("/s.html"));
        AppDriver.waitForTitle("Links");
    }

    @After
    public void exit() {
        Browser.exit();
    }

    @Test
    public void anSmsLinkSendsTheTextToTheNumber() throws Exception {
        // The sms connection prints each sent message to System.out. Output is captured here and
        // restored in finally, even if the wait fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            AppDriver.select("Text us");
            AppDriver.waitFor("the SMS dialog", () -> AppDriver.topUrl().equals(BrowserWindow.getSpecialUrl(70)));
        } finally {
            System.setOut(out);
        }
        // The number's spaces are dropped and %20 in the body is decoded. +1 555 0100 with
        // Hi%20there must therefore print as +15550100 and Hi there.
        assertTrue(printed.toString(), printed.toString().contains("SMS to +15550100: Hi there"));
        assertEquals("SMS", BrowserCanvas.topWindow().page.title);
        assertEquals(BrowserWindow.getString(71), BrowserCanvas.topWindow().page.item(0)[1]);
    }

    @Test
    public void aSaveableLoadsStreamEndsAfterTheServedBytes() throws Exception {
        ConnectionInputStream in = loadData().stream;
        StringBuilder read = new StringBuilder();
        // The length guard stops after 17 characters, one past the served 16, so a stream that
        // does not end fails the comparison.
        for (int c; read.length() <= 16 && (c = in.read()) != -1;) {
            read.append((char) c);
        }
        assertEquals("0123456789abcdef", read.toString());
    }

    /** Follows the Data link; its load waits to be saved. */
    private static BrowserPage loadData() throws Exception {
        AppDriver.select("Data");
        // A load counts once its request is pending and saveable. findWindowWith(1) is looked up
        // again for the return value.
        AppDriver.waitFor("a saveable load", () -> BrowserCanvas.findWindowWith(1).pendingRequest != null
                && BrowserCanvas.findWindowWith(1).pendingRequest.isSaveable());
        return BrowserCanvas.findWindowWith(1).pendingRequest;
    }

    /** Saves the Data link under a name, as the save command and page 60 ask for it. */
    private static void save(String name) throws Exception {
        loadData();
        // Command 38 opens the load menu (window type 2). String 197 there leads to the file name
        // page at special url 60, and string 185 opens a box that must suggest data.bin.
        AppDriver.command(38);
        AppDriver.waitFor("the load menu", () -> BrowserCanvas.topWindow().hasType(2));
        AppDriver.select(BrowserWindow.getString(197));
        AppDriver.waitFor("the file name", () -> AppDriver.topUrl().equals(BrowserWindow.getSpecialUrl(60)));
        AppDriver.select(BrowserWindow.getString(185));
        AppDriver.waitFor("the name box", () -> Browser.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Browser.display.getCurrent();
        assertEquals("data.bin", box.getString());
        box.setString(name);
        AppDriver.command(9, box);
    }

    private static File stored(String name) {
        return new File(FileTransfer.path(name).replace("file:///",
                System.getProperty("user.home") + "/.microemulator/filesystem/"));
    }

    @Test
    public void aSavedTargetIsInStorageWithTheServedBytes() throws Exception {
        File file = stored("saved.bin");
        // Removed first, so a file left by an earlier run neither raises the overwrite question
        // nor passes the byte check.
        file.delete();
        save("saved.bin");
        AppDriver.waitFor("the report", () -> AppDriver.text(BrowserCanvas.topWindow().page)
                .contains(BrowserWindow.getString(186) + " data.bin"));
        assertArrayEquals("0123456789abcdef".getBytes("UTF-8"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aFileThatExistsIsOnlyWrittenOverAfterTheQuestion() throws Exception {
        File file = stored("kept.bin");
        // Files.write needs the folder to exist already. The old bytes make the save ask string
        // 187's question, and they must survive until string 183 answers it.
        Files.write(file.toPath(), "old".getBytes("UTF-8"));
        save("kept.bin");
        AppDriver.waitFor("the question", () -> AppDriver.text(BrowserCanvas.topWindow().page)
                .contains(BrowserWindow.getString(187)));
        assertArrayEquals("old".getBytes("UTF-8"), Files.readAllBytes(file.toPath()));
        AppDriver.select(BrowserWindow.getString(183));
        AppDriver.waitFor("the report", () -> AppDriver.text(BrowserCanvas.topWindow().page)
                .contains(BrowserWindow.getString(186)));
        assertArrayEquals("0123456789abcdef".getBytes("UTF-8"), Files.readAllBytes(file.toPath()));
    }
}
