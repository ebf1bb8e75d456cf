package app.boot;

import java.io.IOException;

/**
 * Random-access reads over an archive: seek, read, and the length. Byte order and framing are
 * left to subclasses.
 */
public abstract class PacketStream {
    public abstract void seek(long value) throws IOException;

    public abstract void readFully(byte[] data) throws IOException;

    public abstract void close() throws IOException;

    public abstract int read() throws IOException;

    public abstract long length() throws IOException;
}
