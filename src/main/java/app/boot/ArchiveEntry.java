package app.boot;

/**
 * Plain record of one entry's location and time, filled by ArchiveIndex.addEntry.
 */
final class ArchiveEntry
{

	String name;
	int id;
	int offset;
	int size;
	long timestamp;

	ArchiveEntry()
	{
	}
}
