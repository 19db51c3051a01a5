package unnamed;

/** Switches set on the handler screen: [2] turns the template picker on for text boxes. */
public final class FeatureFlags {

    /**
     * HandlerUI.store() saves index 2; a new array starts all false.
     */
    public static boolean[] Bool = new boolean[3];
}
