package app.boot;

import java.util.ArrayList;

final class ArchiveIndex
{

	StreamCipher codec;
	PacketStream source;
	ConcurrentRegistry entries;
	ArrayList names;
	ArrayList crcs;

	/**
	 * codec and source stay null until assigned by the caller.
	 */
	ArchiveIndex()
	{
		codec = null;
		source = null;
		entries = new ConcurrentRegistry();
		names = new ArrayList();
		crcs = new ArrayList();
	}

	ArchiveEntry addEntry(String name, int size, int originalSize, int offset, long crc)
	{
		ArchiveEntry entry = new ArchiveEntry();
		entry.name = name;
		entry.size = size;
		entry.originalSize = originalSize;
		entry.offset = offset;
		entry.crc = crc;
		entries.put(name, entry);
		// names and crcs grow by one per call, kept in step by position, even when a name
		// repeats.
		names.add(name);
		crcs.add(new Long(crc));
		return entry;
	}
}
