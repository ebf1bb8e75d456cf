/*
 * Encodes and decodes byte arrays with a key given at construction. Arrays shorter than 8 bytes
 * are only shifted by one per byte, which encode and decode undo for each other. Longer arrays are
 * passed to the blowfish field's encrypt and decrypt.
 */
package app.boot;

import java.beans.Beans;

final class StreamCipher
{
	static final int SMALL_THRESHOLD = 8;
	static final int BLOCK_SIZE = 16;
	
	private BlowfishConstants blowfish = new BlowfishConstants();

	StreamCipher(byte keyBytes[])
	{
		blowfish.setKey(keyBytes, 0, keyBytes.length);
	}

	@Override
	protected void finalize()
	{
		blowfish.destroy();
	}

	// Inputs shorter than SMALL_THRESHOLD are shifted byte by byte instead of going through the cipher.
	void decodeInto(byte source[], int length, byte destination[])
	{
		// A null source leaves the destination untouched. The destination must hold at least
		// length bytes.
		if(source == null)
			return;
		if(length < SMALL_THRESHOLD)
		{
			// For example, {5, 127, -1} becomes {6, -128, 0}.
			for(int index = 0; index < length; index++)
				destination[index] = increment(source[index]);

		} else
		{
			blowfish.decrypt(source, destination, length);
		}
	}

	void encodeInto(byte source[], byte destination[])
	{
		if(Beans.isDesignTime())
			return;
		if(source == null)
			return;
		// Unlike decodeInto, this method takes its length from the whole source array.
		int length = source.length;
		if(length < SMALL_THRESHOLD)
		{
			for(int index = 0; index < length; index++)
				destination[index] = decrement(source[index]);

		} else
		{
			blowfish.encrypt(source, destination, length);
		}
	}

	static byte increment(byte value)
	{
		byte result;
		// Wraps 127 to -128, so increment and decrement are exact inverses over all 256 byte
		// values.
		if(value == 127)
			result = -128;
		else
			result = (byte)(value + 1);
		return result;
	}

	static byte decrement(byte value)
	{
		byte result;
		if(value == -128)
			result = 127;
		else
			result = (byte)(value - 1);
		return result;
	}
}
