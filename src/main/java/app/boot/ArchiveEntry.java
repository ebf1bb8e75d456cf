package app.boot;

/**
 * Plain record of one entry's size, original size, offset and CRC, filled by ArchiveIndex.addEntry.
 */
final class ArchiveEntry
{

	String name;
	int size;
	int originalSize;
	int offset;
	long crc;

	ArchiveEntry()
	{
	}
}
