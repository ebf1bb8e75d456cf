package app.boot;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class RandomAccessReader extends PacketStream{

    private RandomAccessFile file = null;
    public RandomAccessReader(RandomAccessFile file){
        this.file = file;
    }
    
    @Override
    public void writeLong(long pos) throws IOException{
        file.seek(pos);
    }
    
    @Override
    public void writeBytes(byte[] buf) throws IOException {
        file.readFully(buf);
    }
    
    @Override
    public void flush() throws IOException{
        file.close();
    }
        
    @Override
    public int readInt() throws IOException{
        return file.read();
    }
    
    @Override
    public long readLong() throws IOException{
        return file.length();
    }
}
