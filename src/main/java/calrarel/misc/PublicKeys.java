package calrarel.misc;

/** The key handlers that {@code CalraRel.globalKey*} hands each key to. */
public interface PublicKeys {

    /**
     * Each handler gets the key code as the platform gave it to CalraRel.
     */
    void __keyPressed(int keyCode);

    void __keyRepeated(int keyCode);

    void __keyReleased(int keyCode);
}
