package app.boot;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class ByteArrayReader extends PacketStream
{

	private ByteArrayInputStream input = null;
	private long size = 0L;

	public ByteArrayReader(byte buffer[])
	{
		input = new ByteArrayInputStream(buffer);
		size = buffer.length;
	}

	/**
	 * Moves the read position to pos bytes past the mark, which is the buffer start unless a mark
	 * was set.
	 */
	@Override
	public void seek(long pos)
	{
		input.reset();
		input.skip(pos);
	}

	@Override
	public void readFully(byte buffer[])
		throws EOFException
	{
		// Fills the whole buffer or throws EOFException. Bytes read before the end stay in it.
		for(int i = 0; i < buffer.length; i++)
		{
			int value = input.read();
			if(value == -1)
				throw new EOFException();
			buffer[i] = (byte)value;
		}

	}

	@Override
	public void close()
		throws IOException
	{
		input.close();
	}

	@Override
	public int read()
	{
		// Returns -1 once the buffer is exhausted.
		return input.read();
	}

	@Override
	public long length()
	{
		return size;
	}
}
