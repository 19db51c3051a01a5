package unnamed;

import javax.microedition.lcdui.TextBox;

import calrarel.CalraRel;

public final class n extends Thread {

    public TextBox Code_5;
    public k Code_2;
    public o Code_3;
    public int Code;
    public String Code_4;

    static {
        CalraRel.classLoaded("n");
    }

    public n(k owner, String url) {
        Code_2 = owner;
        this.Code_4 = url;
    }

    public n(o item, String url) {
        Code = -1;
        this.Code_3 = item;
        this.Code_4 = url;
    }

    public n(o item) {
        Code = 1;
        this.Code_3 = item;
    }

    public n(TextBox box) {
        Code = 2;
        this.Code_5 = box;
    }

    /**
     * Code picks the job: 2 reapplies the text box string, 1 sends an overlay with s=0, -1 checks
     * the URL with v and then clears j_2, anything else hands Code_4 to Code_12.
     */
    public final void run() {
        if (Code == 2) {
            Code_5.setString(Code_5.getString());
            return;
        } else if (Code == 1) {
            Code_3.Code_4.Code_40("overlay:" + k.I_4(60), Code_3.Code_7, "s=0");
            return;
        } else if (Code != -1) {
            m.Code_3.I(Code_2);
            m.Code_3.Code_12.Code_7(Code_4);
            return;
        } else if (v.Code(Code_4, Code_3.b)) {
            // The overlay gets only the part after the last '/'; with no '/', lastIndexOf gives -1
            // and the whole URL is used.
            String fileName = Code_4.substring(Code_4.lastIndexOf('/') + 1);
            Code_3.Code_4.Code_40("overlay:" + k.I_4(60), Code_3.Code_7, "s=1&u=" + fileName);
        }
        Code_3.j_2 = false;

    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("n");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
