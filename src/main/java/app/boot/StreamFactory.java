/*
 * Creates the ObjectInputStream for reading objects from a raw stream. Three mode constants, 0 to
 * 2, are declared beside it.
 */
package app.boot;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public interface StreamFactory {
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_STRICT = 1;
    public static final int MODE_LENIENT = 2;
    public ObjectInputStream createStream(InputStream is) throws IOException;
}
