package unnamed;

import javax.microedition.lcdui.TextBox;

import calrarel.CalraRel;

public final class n extends Thread {

    public TextBox box;
    public BrowserWindow window;
    public BrowserPage item;
    public int job;
    public String url;

    static {
        CalraRel.classLoaded("n");
    }

    public n(BrowserWindow owner, String url) {
        window = owner;
        this.url = url;
    }

    public n(BrowserPage item, String url) {
        job = -1;
        this.item = item;
        this.url = url;
    }

    public n(BrowserPage item) {
        job = 1;
        this.item = item;
    }

    public n(TextBox box) {
        job = 2;
        this.box = box;
    }

    /**
     * job picks what run does: 2 reapplies the text box string, 1 sends an overlay with s=0, -1 checks
     * the URL with FileTransfer and then clears busy, anything else closes the windows above
     * window and opens url.
     */
    public final void run() {
        if (job == 2) {
            box.setString(box.getString());
            return;
        } else if (job == 1) {
            item.window.load("overlay:" + BrowserWindow.getSpecialUrl(60), item.target, "s=0");
            return;
        } else if (job != -1) {
            Browser.canvas.closeWindowsAbove(window);
            Browser.canvas.navigate(url);
            return;
        } else if (FileTransfer.save(url, item.filePath)) {
            // The overlay gets only the part after the last '/'; with no '/', lastIndexOf gives -1
            // and the whole URL is used.
            String fileName = url.substring(url.lastIndexOf('/') + 1);
            item.window.load("overlay:" + BrowserWindow.getSpecialUrl(60), item.target, "s=1&u=" + fileName);
        }
        item.busy = false;

    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("n");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
