/*
 * Adapts a RandomAccessFile to PacketStream by forwarding seek, readFully, read, length and close
 * to it. read returns -1 at end of file, and readFully throws EOFException when too few bytes
 * remain. close closes the wrapped file itself.
 */
package app.boot;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class RandomAccessReader extends PacketStream{

    private RandomAccessFile file = null;
    public RandomAccessReader(RandomAccessFile file){
        this.file = file;
    }
    
    @Override
    public void seek(long pos) throws IOException{
        file.seek(pos);
    }
    
    @Override
    public void readFully(byte[] buf) throws IOException {
        file.readFully(buf);
    }
    
    @Override
    public void close() throws IOException{
        file.close();
    }
        
    @Override
    public int read() throws IOException{
        return file.read();
    }
    
    @Override
    public long length() throws IOException{
        return file.length();
    }
}
