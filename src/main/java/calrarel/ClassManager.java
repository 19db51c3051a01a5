package calrarel;

import unnamed.B;
import unnamed.Browser;
import unnamed.C;
import unnamed.C$1;
import unnamed.Code;
import unnamed.HandlerUI;
import unnamed.I;
import unnamed.J;
import unnamed.TBHandlerTmplt;
import unnamed.TextBoxHandler;
import unnamed.Z;
import unnamed.a;
import unnamed.d;
import unnamed.f;
import unnamed.g;
import unnamed.k;
import unnamed.l;
import unnamed.m;
import unnamed.n;
import unnamed.o;
import unnamed.p;
import unnamed.q;
import unnamed.r;
import unnamed.r$1;
import unnamed.s;
import unnamed.t;
import unnamed.u;
import unnamed.v;
import unnamed.w;
import unnamed.x;

/**
 * Maps a short name to the class whose static state is reset or cleared. Both methods below must
 * list the same names, since one class is reset through the first and cleared through the second.
 */
public abstract class ClassManager
{

    /**
     * Runs the named class's static re-initialisation. A name not listed is ignored without error,
     * and a null name throws NullPointerException from equals.
     */
    public static void reinitClass(String sClass)
    {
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
            C$1.staticClinitSuperClone();
        else if(sClass.equals("f"))
            f.staticClinitSuperClone();
        else if(sClass.equals("g"))
            g.staticClinitSuperClone();
        else if(sClass.equals("HandlerUI"))
            HandlerUI.staticClinitSuperClone();
        else if(sClass.equals("I"))
            I.staticClinitSuperClone();
        else if(sClass.equals("J"))
            J.staticClinitSuperClone();
        else if(sClass.equals("TBHandlerTmplt"))
            TBHandlerTmplt.staticClinitSuperClone();
        else if(sClass.equals("TextBoxHandler"))
            TextBoxHandler.staticClinitSuperClone();
        else if(sClass.equals("Z"))
            Z.staticClinitSuperClone();
        else if(sClass.equals("C"))
            C.staticClinitSuperClone();
        else if(sClass.equals("k"))
            k.staticClinitSuperClone();
        else if(sClass.equals("l"))
            l.staticClinitSuperClone();
        else if(sClass.equals("m"))
            m.staticClinitSuperClone();
        else if(sClass.equals("n"))
            n.staticClinitSuperClone();
        else if(sClass.equals("o"))
            o.staticClinitSuperClone();
        else if(sClass.equals("p"))
            p.staticClinitSuperClone();
        else if(sClass.equals("q"))
            q.staticClinitSuperClone();
        else if(sClass.equals("r"))
            r.staticClinitSuperClone();
        else if(sClass.equals("s"))
            s.staticClinitSuperClone();
        else if(sClass.equals("h"))
            r$1.staticClinitSuperClone();
        else if(sClass.equals("t"))
            t.staticClinitSuperClone();
        else if(sClass.equals("u"))
            u.staticClinitSuperClone();
        else if(sClass.equals("v"))
            v.staticClinitSuperClone();
        else if(sClass.equals("w"))
            w.staticClinitSuperClone();
        else if(sClass.equals("x"))
            x.staticClinitSuperClone();
    }


    /**
     * Runs the named class's static cleaning routine. It matches names exactly as reinitClass
     * does, including "e" for C$1 and "h" for r$1. Unknown names do nothing.
     */
    public static void cleanClass(String sClass)
    {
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
            C$1.staticSuperCleaningRoutine();
        else if(sClass.equals("f"))
            f.staticSuperCleaningRoutine();
        else if(sClass.equals("g"))
            g.staticSuperCleaningRoutine();
        else if(sClass.equals("HandlerUI"))
            HandlerUI.staticSuperCleaningRoutine();
        else if(sClass.equals("I"))
            I.staticSuperCleaningRoutine();
        else if(sClass.equals("J"))
            J.staticSuperCleaningRoutine();
        else if(sClass.equals("TBHandlerTmplt"))
            TBHandlerTmplt.staticSuperCleaningRoutine();
        else if(sClass.equals("TextBoxHandler"))
            TextBoxHandler.staticSuperCleaningRoutine();
        else if(sClass.equals("Z"))
            Z.staticSuperCleaningRoutine();
        else if(sClass.equals("C"))
            C.staticSuperCleaningRoutine();
        else if(sClass.equals("k"))
            k.staticSuperCleaningRoutine();
        else if(sClass.equals("l"))
            l.staticSuperCleaningRoutine();
        else if(sClass.equals("m"))
            m.staticSuperCleaningRoutine();
        else if(sClass.equals("n"))
            n.staticSuperCleaningRoutine();
        else if(sClass.equals("o"))
            o.staticSuperCleaningRoutine();
        else if(sClass.equals("p"))
            p.staticSuperCleaningRoutine();
        else if(sClass.equals("q"))
            q.staticSuperCleaningRoutine();
        else if(sClass.equals("r"))
            r.staticSuperCleaningRoutine();
        else if(sClass.equals("s"))
            s.staticSuperCleaningRoutine();
        else if(sClass.equals("h"))
            r$1.staticSuperCleaningRoutine();
        else if(sClass.equals("t"))
            t.staticSuperCleaningRoutine();
        else if(sClass.equals("u"))
            u.staticSuperCleaningRoutine();
        else if(sClass.equals("v"))
            v.staticSuperCleaningRoutine();
        else if(sClass.equals("w"))
            w.staticSuperCleaningRoutine();
        else if(sClass.equals("x"))
            x.staticSuperCleaningRoutine();
    }
}
