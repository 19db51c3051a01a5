/*
 * Extends ByteArrayOutputStream so callers can reach its internal array directly and reset how
 * many bytes count as written.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import calrarel.CalraRel;

public final class l extends ByteArrayOutputStream {
    static {
        CalraRel.classLoaded("l");
    }

    public l(int size) {
        super(size);
    }

    public l() {
    }

    /**
     * Returns the live backing array, whose length can exceed size().
     */
    public final byte[] getBuffer() {
        return this.buf;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("l");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
