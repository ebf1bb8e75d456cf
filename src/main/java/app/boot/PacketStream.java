package app.boot;

import java.io.IOException;

/**
 * Sequential read and write primitives. Byte order and framing are left to subclasses.
 */
public abstract class PacketStream {
    public abstract void writeLong(long value) throws IOException;

    public abstract void writeBytes(byte[] data) throws IOException;

    public abstract void flush() throws IOException;

    public abstract int readInt() throws IOException;

    public abstract long readLong() throws IOException;
}
