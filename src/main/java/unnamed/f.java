package unnamed;

/** A class that ClassManager lists, with no static state to reset. */
public final class f {

    /**
     * Both hooks are empty: loading registers nothing and leaves nothing to reset.
     */
    public static void staticClinitSuperClone() {
    }

    public static void staticSuperCleaningRoutine() {
    }
}
