/*
 * Stand-in for the application's thread pools (the application that the launcher starts is not
 * part of this project). Only theTransient, which Strap calls, is here.
 */
package px.pdk.util;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import app.boot.CompressionContext;

public final class PxThreadPool implements CompressionContext {
    private static final PxThreadPool TRANSIENT = new PxThreadPool();

    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final ThreadLocal<Inflater> inflater = ThreadLocal.withInitial(() -> new Inflater(true));
    private final ThreadLocal<Deflater> deflater = ThreadLocal.withInitial(() -> new Deflater(9, true));
    private final ThreadLocal<ByteBuffer> buffer = ThreadLocal.withInitial(() -> ByteBuffer.allocate(65536));

    /** The pool for short tasks, which the launcher keeps as its transient pool. */
    public static CompressionContext theTransient() {
        return TRANSIENT;
    }

    public void submitTask(CharSequence name, Runnable target) {
        threads.submit(() -> {
            Thread.currentThread().setName(name.toString());
            target.run();
        });
    }

    public void setStopText(Thread thread, String text) {
        thread.setName(text);
    }

    public void setRunnableName(String name) {
        Thread.currentThread().setName(name);
    }

    public Inflater getInflater() {
        return inflater.get();
    }

    public void setInflater(Inflater i) {
        inflater.set(i);
    }

    public Deflater getDeflater() {
        return deflater.get();
    }

    public void setDeflater(Deflater d) {
        deflater.set(d);
    }

    public ByteBuffer getBuffer() {
        return buffer.get();
    }

    public void setBuffer(ByteBuffer b) {
        buffer.set(b);
    }

    public int getBufferSize() {
        return 65536;
    }
}
