/*
 * Holds per-archive data in parallel arrays indexed by archive id, with their length fixed at
 * construction. The setters fill single slots, and the getters read them back. getChecksum and
 * getSize read fields of the stored group rather than the long arrays.
 */
package app.boot;

class ResourceIndex
{

	ArchiveIndex archives[] = null;
	TransferState groups[] = null;
	long revisions[] = null;
	long checksums[] = null;
	Object cachedData[] = null;

	ResourceIndex(int size)
	{
		archives = new ArchiveIndex[size];
		groups = new TransferState[size];
		revisions = new long[size];
		checksums = new long[size];
		cachedData = new Object[size];
	}

	ArchiveIndex getArchive(int archiveId)
		throws ClassNotFoundException
	{
		// An id past the end raises ClassNotFoundException, while a negative id raises
		// ArrayIndexOutOfBoundsException. An in-range slot that was never set returns null.
		if(archiveId >= archives.length)
			throw new ClassNotFoundException("Don't have access to jaz type " + archiveId);
		return archives[archiveId];
	}

	TransferState getGroup(int archiveId)
	{
		return groups[archiveId];
	}

	byte[] getData(int id)
	{
		// setData must have filled this id first; otherwise the holder is null and reading bytes
		// throws NullPointerException.
		ByteHolder holder = (ByteHolder)cachedData[id];
		return holder.bytes;
	}

	void setData(int id, byte bytes[])
	{
		ByteHolder holder = new ByteHolder();
		holder.bytes = bytes;
		cachedData[id] = holder;
	}

	void setArchive(int i, ArchiveIndex archive)
	{
		archives[i] = archive;
	}

	void setGroup(int i, TransferState group)
	{
		groups[i] = group;
	}

	long getChecksum(int archiveId)
	{
		// setGroup must have filled this slot first.
		return groups[archiveId].lastSeen;
	}

	long getRevision(int archiveId)
	{
		return revisions[archiveId];
	}

	long getSize(int archiveId)
	{
		return groups[archiveId].firstSeen;
	}
}
