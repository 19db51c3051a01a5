package unnamed;

import javax.microedition.lcdui.TextBox;

import calrarel.CalraRel;

public final class n extends Thread {

    public TextBox Code_5;
    public BrowserWindow Code_2;
    public BrowserPage Code_3;
    public int Code;
    public String Code_4;

    static {
        CalraRel.classLoaded("n");
    }

    public n(BrowserWindow owner, String url) {
        Code_2 = owner;
        this.Code_4 = url;
    }

    public n(BrowserPage item, String url) {
        Code = -1;
        this.Code_3 = item;
        this.Code_4 = url;
    }

    public n(BrowserPage item) {
        Code = 1;
        this.Code_3 = item;
    }

    public n(TextBox box) {
        Code = 2;
        this.Code_5 = box;
    }

    /**
     * Code picks the job: 2 reapplies the text box string, 1 sends an overlay with s=0, -1 checks
     * the URL with FileTransfer and then clears busy, anything else closes the windows above
     * Code_2 and opens Code_4.
     */
    public final void run() {
        if (Code == 2) {
            Code_5.setString(Code_5.getString());
            return;
        } else if (Code == 1) {
            Code_3.window.load("overlay:" + BrowserWindow.getSpecialUrl(60), Code_3.target, "s=0");
            return;
        } else if (Code != -1) {
            Browser.canvas.closeWindowsAbove(Code_2);
            Browser.canvas.navigate(Code_4);
            return;
        } else if (FileTransfer.save(Code_4, Code_3.filePath)) {
            // The overlay gets only the part after the last '/'; with no '/', lastIndexOf gives -1
            // and the whole URL is used.
            String fileName = Code_4.substring(Code_4.lastIndexOf('/') + 1);
            Code_3.window.load("overlay:" + BrowserWindow.getSpecialUrl(60), Code_3.target, "s=1&u=" + fileName);
        }
        Code_3.busy = false;

    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("n");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
