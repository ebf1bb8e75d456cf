/*
 * Returns a plain java.io ObjectInputStream over the given stream, adding no class checks of its
 * own.
 */
package app.boot;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public final class DefaultStreamFactory implements StreamFactory {
    
    @Override
    public ObjectInputStream createStream(InputStream inputStream) throws IOException {
        return new ObjectInputStream(inputStream);
    }
}
