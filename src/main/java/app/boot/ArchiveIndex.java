package app.boot;

import java.util.ArrayList;

final class ArchiveIndex
{

	StreamCipher codec;
	PacketStream source;
	ConcurrentRegistry entries;
	ArrayList names;
	ArrayList timestamps;

	/**
	 * codec and source stay null until assigned by the caller.
	 */
	ArchiveIndex()
	{
		codec = null;
		source = null;
		entries = new ConcurrentRegistry();
		names = new ArrayList();
		timestamps = new ArrayList();
	}

	ArchiveEntry addEntry(String name, int id, int offset, int size, long timestamp)
	{
		ArchiveEntry entry = new ArchiveEntry();
		entry.name = name;
		entry.id = id;
		entry.offset = offset;
		entry.size = size;
		entry.timestamp = timestamp;
		entries.put(name, entry);
		// names and timestamps grow by one per call, kept in step by position, even when a name
		// repeats.
		names.add(name);
		timestamps.add(new Long(timestamp));
		return entry;
	}
}
