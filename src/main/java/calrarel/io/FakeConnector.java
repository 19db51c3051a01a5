package calrarel.io;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/** Opens connections through the platform's {@link Connector}. */
public final class FakeConnector {

    /**
     * The name goes to Connector.open unchanged, opened in the default read and write mode.
     */
    public static Connection open(String name) throws IOException {
        return Connector.open(name);
    }
}
