/*
 * Maps a class name string to that class's static reset hooks. reinitClass calls
 * staticClinitSuperClone, and cleanClass calls staticSuperCleaningRoutine. In the shown classes
 * the first hook repeats static-initializer work, such as reporting the load to
 * CalraRel.classLoaded or, in Browser, setting KeyState true and creating a fresh HandlerUrl
 * array. The second hook nulls or resets static fields, as Browser and TBHandlerTmplt do. Running
 * cleanClass and then reinitClass with "Browser" leaves KeyState true and HandlerUrl a new
 * two-slot array, the same values Browser's static initializer sets.
 */
package calrarel;

import unnamed.B;
import unnamed.Browser;
import unnamed.BrowserCanvas;
import unnamed.PageRefreshTask;
import unnamed.Code;
import unnamed.HandlerUI;
import unnamed.BrowserWindow;
import unnamed.J;
import unnamed.TBHandlerTmplt;
import unnamed.Z;
import unnamed.a;
import unnamed.d;
import unnamed.f;
import unnamed.g;
import unnamed.l;
import unnamed.m;
import unnamed.n;
import unnamed.BrowserPage;
import unnamed.p;
import unnamed.q;
import unnamed.s;
import unnamed.ConnectionInputStream;
import unnamed.FileTransfer;
import unnamed.w;
import unnamed.x;

/**
 * The class is abstract and has only static methods, so callers use it through the class name and
 * never create an instance of it.
 */
public abstract class ClassManager
{

    /**
     * Runs the static initialization hook of the class registered under sClass. Matching uses
     * String.equals, so it is exact and case-sensitive: "B" selects B, while "b" matches nothing.
     * A name with no branch does nothing, and a null sClass throws NullPointerException at the
     * first comparison.
     */
    public static void reinitClass(String sClass)
    {
        // Some names share a target: "e" and "h" both run PageRefreshTask, "I" and "k" run
        // BrowserWindow, "C" and "r" run BrowserCanvas, "HandlerUI" and "t" run HandlerUI, and
        // "TBHandlerTmplt" and "TextBoxHandler" run TBHandlerTmplt. A caller passing both names of
        // such a class runs its hook twice. Names are tested in order, and the first match ends
        // the chain.
        if(sClass.equals("a"))
            a.staticClinitSuperClone();
        else if(sClass.equals("B"))
            B.staticClinitSuperClone();
        else if(sClass.equals("Browser"))
            Browser.staticClinitSuperClone();
        else if(sClass.equals("Code"))
            Code.staticClinitSuperClone();
        else if(sClass.equals("d"))
            d.staticClinitSuperClone();
        else if(sClass.equals("e"))
            PageRefreshTask.staticClinitSuperClone();
        else if(sClass.equals("f"))
            f.staticClinitSuperClone();
        else if(sClass.equals("g"))
            g.staticClinitSuperClone();
        else if(sClass.equals("HandlerUI"))
            HandlerUI.staticClinitSuperClone();
        else if(sClass.equals("I"))
            BrowserWindow.staticClinitSuperClone();
        else if(sClass.equals("J"))
            J.staticClinitSuperClone();
        else if(sClass.equals("TBHandlerTmplt"))
            TBHandlerTmplt.staticClinitSuperClone();
        else if(sClass.equals("TextBoxHandler"))
            TBHandlerTmplt.staticClinitSuperClone();
        else if(sClass.equals("Z"))
            Z.staticClinitSuperClone();
        else if(sClass.equals("C"))
            BrowserCanvas.staticClinitSuperClone();
        else if(sClass.equals("k"))
            BrowserWindow.staticClinitSuperClone();
        else if(sClass.equals("l"))
            l.staticClinitSuperClone();
        else if(sClass.equals("m"))
            m.staticClinitSuperClone();
        else if(sClass.equals("n"))
            n.staticClinitSuperClone();
        else if(sClass.equals("o"))
            BrowserPage.staticClinitSuperClone();
        else if(sClass.equals("p"))
            p.staticClinitSuperClone();
        else if(sClass.equals("q"))
            q.staticClinitSuperClone();
        else if(sClass.equals("r"))
            BrowserCanvas.staticClinitSuperClone();
        else if(sClass.equals("s"))
            s.staticClinitSuperClone();
        else if(sClass.equals("h"))
            PageRefreshTask.staticClinitSuperClone();
        else if(sClass.equals("t"))
            HandlerUI.staticClinitSuperClone();
        else if(sClass.equals("u"))
            ConnectionInputStream.staticClinitSuperClone();
        else if(sClass.equals("v"))
            FileTransfer.staticClinitSuperClone();
        else if(sClass.equals("w"))
            w.staticClinitSuperClone();
        else if(sClass.equals("x"))
            x.staticClinitSuperClone();
    }


    /**
     * Runs the named class's static cleaning routine. It matches names exactly as reinitClass
     * does, including "e" and "h" for PageRefreshTask. Unknown names do nothing.
     */
    public static void cleanClass(String sClass)
    {
        // This chain mirrors reinitClass branch for branch. A name added to only one of the two
        // methods would leave that class reinitialized but never cleaned, or the reverse. A null
        // sClass throws NullPointerException here too.
        if(sClass.equals("a"))
            a.staticSuperCleaningRoutine();
        else if(sClass.equals("B"))
            B.staticSuperCleaningRoutine();
        else if(sClass.equals("Browser"))
            Browser.staticSuperCleaningRoutine();
        else if(sClass.equals("Code"))
            Code.staticSuperCleaningRoutine();
        else if(sClass.equals("d"))
            d.staticSuperCleaningRoutine();
        else if(sClass.equals("e"))
            PageRefreshTask.staticSuperCleaningRoutine();
        else if(sClass.equals("f"))
            f.staticSuperCleaningRoutine();
        else if(sClass.equals("g"))
            g.staticSuperCleaningRoutine();
        else if(sClass.equals("HandlerUI"))
            HandlerUI.staticSuperCleaningRoutine();
        else if(sClass.equals("I"))
            BrowserWindow.staticSuperCleaningRoutine();
        else if(sClass.equals("J"))
            J.staticSuperCleaningRoutine();
        else if(sClass.equals("TBHandlerTmplt"))
            TBHandlerTmplt.staticSuperCleaningRoutine();
        else if(sClass.equals("TextBoxHandler"))
            TBHandlerTmplt.staticSuperCleaningRoutine();
        else if(sClass.equals("Z"))
            Z.staticSuperCleaningRoutine();
        else if(sClass.equals("C"))
            BrowserCanvas.staticSuperCleaningRoutine();
        else if(sClass.equals("k"))
            BrowserWindow.staticSuperCleaningRoutine();
        else if(sClass.equals("l"))
            l.staticSuperCleaningRoutine();
        else if(sClass.equals("m"))
            m.staticSuperCleaningRoutine();
        else if(sClass.equals("n"))
            n.staticSuperCleaningRoutine();
        else if(sClass.equals("o"))
            BrowserPage.staticSuperCleaningRoutine();
        else if(sClass.equals("p"))
            p.staticSuperCleaningRoutine();
        else if(sClass.equals("q"))
            q.staticSuperCleaningRoutine();
        else if(sClass.equals("r"))
            BrowserCanvas.staticSuperCleaningRoutine();
        else if(sClass.equals("s"))
            s.staticSuperCleaningRoutine();
        else if(sClass.equals("h"))
            PageRefreshTask.staticSuperCleaningRoutine();
        else if(sClass.equals("t"))
            HandlerUI.staticSuperCleaningRoutine();
        else if(sClass.equals("u"))
            ConnectionInputStream.staticSuperCleaningRoutine();
        else if(sClass.equals("v"))
            FileTransfer.staticSuperCleaningRoutine();
        else if(sClass.equals("w"))
            w.staticSuperCleaningRoutine();
        else if(sClass.equals("x"))
            x.staticSuperCleaningRoutine();
    }
}
