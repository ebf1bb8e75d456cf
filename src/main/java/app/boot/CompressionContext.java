/*
 * Contract for a context that owns an Inflater, a Deflater and a ByteBuffer through get/set pairs.
 * It also submits named runnable tasks, sets a thread's stop text and reports a buffer size.
 */
package app.boot;

import java.nio.ByteBuffer;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public interface CompressionContext {
    
    public void submitTask(CharSequence cs, Runnable target);
    
    public void setStopText(Thread thread, String text);
    
    public void setRunnableName(String name);
    
    public Inflater getInflater();
    public void setInflater(Inflater inflater);
    
    public Deflater getDeflater();
    public void setDeflater(Deflater deflater);
    
    public ByteBuffer getBuffer();
    public void setBuffer(ByteBuffer buffer);
    
    public int getBufferSize();
    

}
