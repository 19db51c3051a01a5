package unnamed;

/** The MIDlet that the handler screen starts. */
public interface HandlerUIIFace {

    /**
     * Called after Start has copied the screen's values and stored them.
     */
    void startPoint();
}
