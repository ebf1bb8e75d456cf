/*
 * Loads "jaz" archives and swaps server release files through KeyMasterClient, and holds the
 * process-wide mode flags and startup settings behind getters and setters. For each archive,
 * loadJaz first reads a fixed trailer (version and two longs) with readJazHeader, then
 * readJazIndex finds the index, builds a 16-byte key for a ByteDeltaCodec, decodes and inflates
 * the index, and records every entry in an ArchiveIndex that is handed to componentRegistry.
 * updateKeyMasterFiles renames the three swap files, calls swapInReleaseFiles, and then rotates
 * the main file to its old name and the new file into its place. The big-endian byte helpers and
 * decodeBytes/encodeAndMeasure are the shared building blocks for those formats.
 */
package app.boot;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class Boot {

	public static final int CODE_100 = 100;
	public static final int CODE_102 = 102;
	public static final int CODE_103 = 103;
	public static final int CODE_104 = 104;
	public static final int CODE_110 = 110;

	public static final int CODE_111 = 111;

	public static final int CODE_206 = 206;
	public static final int CODE_207 = 207;

	protected static final int MODE_READ = 1;
	/**
	 * Archive type whose bytes are fetched through KeyMasterClient when remoteFlag is set; every
	 * other type is always opened as a local file.
	 */
	protected static final int JAZ_TYPE_DATA = 2;

	protected static final int MODE_APPEND = 3;
	protected static final int MODE_SYNC = 5;

	protected static final int JAZ_TYPE_IMAGES = 1;
	protected static final int KIND_2 = 2;

	private static boolean aborted = false;

	public static boolean debugMode = false;
	private static long lastTimestamp = -1;
	private static String batchFile = null;

	/**
	 * Accepts four dot-separated values, each from 0 to 255 and with up to three digits, so a
	 * leading zero form such as 007 passes, 255 passes and 256 fails.
	 */
	protected static final String IPV4_PATTERN = "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
			"){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

	public static final long ZERO_LONG = 0;
	public static final long ONE_LONG = 1;
	public static final String CLASSES_TO_PRELOAD_KEY = "PxClassesToPreLoad";
	private static boolean active = true;
	private boolean asSystmOneGateway = false;
	/**
	 * Backs isDummyMode, and it also decides whether the server getters or the client getters
	 * below may return true.
	 */
	private static boolean batchedLoading = false;
	private boolean asDummy = false;
	private boolean asContactLog = false;
	private boolean dataFlag = false;
	private static boolean encryptedFlag = false;
	private boolean applyFastPatches = false;
	private boolean multicastFlag = false;
	boolean preserveMetaMetaData = false;
	private boolean improperShutdown = false;
	private long lastCheckTime = -1;
	private boolean asIffServer = false;
	private boolean asDrServer = false;
	private PooledSocket busySocketChannelInfo = null;
	private long jobStartTime = -1;
	private boolean asBriefcase = false;
	private boolean asRecoveryMode = false;
	private boolean readOnly = false;
	private boolean firstRun = true;
	private boolean noDatabaseMode = false;
	private boolean ignoreDownloadedComponents = false;
	private boolean debugFlag = false;
	private boolean clientMode = false;
	private boolean asDownloadServer = false;
	private boolean asExtractGold = false;
	private int clientInstance = 1;
	private long keyAuditPc = -1;
	private boolean autoRestart = true;
	private boolean needsRestart = false;
	private boolean dontInitKeyCache = false;
	private boolean remoteFlag = false;
    private boolean autoRestartFlag = true;
    private boolean noCacheFlag = false;
	private String installDir2 = Texts.encryptedText100;
	private boolean preloadFlag = false;
	private boolean fallbackEnabled = false;
	private boolean ambiguousCmdFlag = false;
	/**
	 * Prefix for every swap path built by the path getters and for the target folder in
	 * swapInReleaseFiles.
	 */
	public static String installDir = "";
	public static final int RETRY_LIMIT = 4;
	/**
	 * Must be set before loadJaz runs, because readJazInfo and readJazIndex call it without a null
	 * check and a null value throws NullPointerException.
	 */
	public ResourceIndex componentRegistry = null;
	private boolean ackRequired = true;
	private boolean acceptingConnections = true;

	/**
	 * Runs only when KeyMaster is in use, and then only for a released server or for an office
	 * release whose main file already exists. It renames the three swap files, swaps in release
	 * files, then needs both the main file and its new-suffixed copy before rotating them.
	 */
	private void updateKeyMasterFiles() {
		if (!getUseKeyMaster()) {
			return;
		}
		// True only when the office-release flag is set and the main file is already present,
		// which lets an office release proceed even when getServerReleased is false.
		boolean useKeyMasterOld = getServerOfficeReleased() && KeyMasterClient.fileExists(new File(getKeyMasterPxPath()));
		if (!getServerReleased() && !useKeyMasterOld) {
			return;
		}

		RotatingFileLogger.getInstance().log("Starting to switch KM files");

		// Each swap file gets the same suffix as the main file's old copy, and any earlier copy
		// under that name is deleted first by replaceKeyMasterFile.
		replaceKeyMasterFile(new File(getSwapSourcePath()), new File(getSwapSourcePath() + Texts.encryptedText105));
		replaceKeyMasterFile(new File(getSwapBackupPath()), new File(getSwapBackupPath() + Texts.encryptedText105));
		replaceKeyMasterFile(new File(getSwapOldPath()), new File(getSwapOldPath() + Texts.encryptedText105));

		swapInReleaseFiles();

		File exeFile = new File(getKeyMasterPxPath());
		File oldFile = new File(getKeyMasterPxPath() + Texts.encryptedText105);
		File newFile = new File(getKeyMasterPxPath() + Texts.encryptedText106);
		boolean fileExists = KeyMasterClient.fileExists(exeFile);
		boolean oldFileExists = KeyMasterClient.fileExists(oldFile);
		boolean newFileExists = KeyMasterClient.fileExists(newFile);
		RotatingFileLogger.getInstance().log("Checked KM server files exist");
		// Nothing is renamed unless both the current file and the new copy exist, so an incomplete
		// upload leaves the live file untouched.
		if (!fileExists) {
			reportSeriousError("No " + exeFile + " found in KeyMaster");
		} else if (!newFileExists) {
			reportSeriousError("No " + newFile + " found in KeyMaster");
		} else {
			if (oldFileExists) {
				// An old copy must be removed first, because the rename two steps on uses its name
				// as the target.
				boolean isDeleted = getUseKeyMasterOld() ? KeyMasterClient.deleteFileSimple(oldFile) :  KeyMasterClient.deleteFile(oldFile);
				RotatingFileLogger.getInstance().log("Deleted old prerelease KM file");
				if (!isDeleted) {
					reportSeriousError("Failed to delete " + oldFile + " in KeyMaster");
				}
			}
			// The order matters: the current file is moved out to the old name, and only then does
			// the new copy take over the current name.
			boolean moveSuccessful = KeyMasterClient.replaceFile(exeFile, oldFile);
			if (!moveSuccessful) {
				reportSeriousError("Failed to rename " + exeFile + " to " + oldFile + " in KeyMaster");
			}
			RotatingFileLogger.getInstance().log("Renamed old KM file out of the way");
			moveSuccessful = KeyMasterClient.replaceFile(newFile, exeFile);
			if (!moveSuccessful) {
				reportSeriousError("Failed to rename " + newFile + " to " + exeFile + " in KeyMaster");
			}
			RotatingFileLogger.getInstance().log("Swapped in new KM file");
		}
	}

	/**
	 * Only acts when ambiguousCmdFlag is set and the "new" folder under the current release folder
	 * exists. It backs up every file that new would overwrite, copies new over installDir, renames
	 * the current folder to a datestamped name and deletes the other child folders of the release
	 * folder.
	 */
	private void swapInReleaseFiles() {
		if (!ambiguousCmdFlag) {
			return;
		}
		File systmOneFolder = new File(installDir);
		File releasesFolder = new File("D:\\ReleaseFiles");
		File currentVersionFolder = new File(releasesFolder, "current");
		File newVersionFolder = new File(currentVersionFolder, "new");
		File oldVersionFolder = new File(currentVersionFolder, "old");
		RotatingFileLogger.getInstance().log("Starting to swap in " + newVersionFolder);

		boolean newFolderExists = KeyMasterClient.fileExists(newVersionFolder);
		if (!newFolderExists) {
			logDetail("No " + newVersionFolder + " in KeyMaster so not swapping in");
			return;
		}
		// The four boolean arguments are passed to KeyMasterClient as they stand; the returned
		// paths are relative to the new folder, so they can be joined to the install, old and new
		// folders alike.
		ArrayList<String> originalFiles = KeyMasterClient.listFilesRelative(newVersionFolder,
				true,
				false,
				true,
				false
		);
		for (int i = 0; i < originalFiles.size(); i++) {
			String relativeFilePath = originalFiles.get(i);
			File existingFile = new File(systmOneFolder, relativeFilePath);
			File oldVersionFile = new File(oldVersionFolder, relativeFilePath);
			File newVersionFile = new File(newVersionFolder, relativeFilePath);
			// A backup is taken only when the installed file exists and old has no copy yet, so an
			// earlier backup is never overwritten.
			if (KeyMasterClient.fileExists(existingFile) && !KeyMasterClient.fileExists(oldVersionFile)) {
				logError(newVersionFile + " will overwrite existing KeyMaster file " + existingFile + " but it does not exist at " + oldVersionFile + " - backing it up now");
				boolean successfullyExported = KeyMasterClient.exportFile(existingFile, oldVersionFile);
				if (!successfullyExported) {
					reportSeriousError("Failed to copy " + existingFile + " to " + oldVersionFile + " in KeyMaster");
				}
			}
		}

		// The whole new folder is copied over the install folder in one call, after all backups
		// have been taken.
		boolean moveSuccessful = KeyMasterClient.copyFile(newVersionFolder, systmOneFolder);
		if (!moveSuccessful) {
			reportSeriousError("Failed to copy " + newVersionFolder + " to " + systmOneFolder + " in KeyMaster");
		}
		String datestampedFolderName = null;
		// Office releases add time and an _OfficeRelease suffix (pattern
		// yyyyMMdd_HHmmss_OfficeRelease), so several can run on one day; other releases use only
		// the day (yyyyMMdd), so a second run on the same day finds the destination already
		// present.
		if (getServerOfficeReleased()) {
			datestampedFolderName = new SimpleDateFormat("yyyyMMdd_HHmmss").
					format(new Date()) + "_OfficeRelease";
		} else {
			datestampedFolderName = new SimpleDateFormat("yyyyMMdd").format(new Date());
		}
		File datestampedFile = new File("D:\\ReleaseFiles\\" + datestampedFolderName);
		logDetail("Renaming " + currentVersionFolder + " to " + datestampedFile + " in KeyMaster");
		// If the datestamped folder already exists, current is left where it is and no old folders
		// are deleted.
		boolean destinationAlreadyExists = KeyMasterClient.fileExists(datestampedFile);
		if (!destinationAlreadyExists) {
			moveSuccessful = KeyMasterClient.moveFile(currentVersionFolder, datestampedFile);
			if (!moveSuccessful) {
				reportSeriousError("Failed to rename " + currentVersionFolder + " to " +
						datestampedFile + " in KeyMaster");
			} else {
				// Cleanup happens only after the rename succeeded; each child of the release
				// folder is checked by shouldDeleteFolder and collected for one bulk delete.
				ArrayList<File> priorFolders = new ArrayList();
				ArrayList<String> datestampedChildren = KeyMasterClient.listFilesRelative(releasesFolder,
						false,
						false,
						false,
						true);
				for (int i = 0; i < datestampedChildren.size(); i++) {
					String childFolderName = datestampedChildren.get(i);
					File file = new File(childFolderName);
					if (shouldDeleteFolder(file, datestampedFile)) {
						logDetail("Going to delete " + file + " from KeyMaster");
						priorFolders.add(file);
					}
				}

				boolean fileDeleted = KeyMasterClient.deleteFiles(priorFolders);
				if (!fileDeleted) {
					reportSeriousError("Failed to delete old release folders from KeyMaster");
				}
			}
		} else {
			reportSeriousError("Can't rename " + currentVersionFolder + " to " + datestampedFile + " in KeyMaster, destination alrady exists");
		}
		RotatingFileLogger.getInstance().log("Done swapping in " + newVersionFolder + " in KeyMaster");
	}

	/**
	 * Keeps the folder that was just created and any folder named WebServer, in any letter case;
	 * everything else is marked for deletion. File.equals compares abstract paths, so the kept
	 * folder is matched only when its path is written the same way.
	 */
	private boolean shouldDeleteFolder(File file, File toToDelete) {
		if (toToDelete.equals(file)) {
			return false;
		}
		if (file.getName().equalsIgnoreCase("WebServer")) {
			return false;
		}
		return true;
	}

	/**
	 * Moves source to renameTo and clears renameTo first. When source is absent, only the clearing
	 * happens, and the final log line is still written.
	 */
	private void replaceKeyMasterFile(File source, File renameTo) {
		if (KeyMasterClient.fileExists(renameTo)) {
			// getUseKeyMasterOld picks the simple delete call; otherwise the standard delete call
			// is used.
			boolean isDeleted = getUseKeyMasterOld() ? KeyMasterClient.deleteFileSimple(renameTo) :  KeyMasterClient.deleteFile(renameTo);
			if (!isDeleted) {
				reportSeriousError("Failed to delete " + renameTo + " in KeyMaster");
			}
			RotatingFileLogger.getInstance().log("Deleted " + renameTo);
		}
		if (KeyMasterClient.fileExists(source)) {
			boolean moveSuccessful = KeyMasterClient.moveFile(source, renameTo);
			if (!moveSuccessful) {
				reportSeriousError("Failed to rename " + source + " to " + renameTo + " in KeyMaster");
			}
		}
		RotatingFileLogger.getInstance().log("Renamed " + source + " to " + renameTo);
	}

	/**
	 * Writes the message as a banner and passes it to logNewThrowable; callers do not stop on
	 * their own after calling it.
	 */
	private static void reportSeriousError(String msg) {
		String m = "SERIOUS ERROR: " + msg;
		logBanner(m);
		logNewThrowable(m);
	}

	/**
	 * The four path getters each join installDir to a fixed text from Texts; the main file's old
	 * and new copies add their own suffixes to getKeyMasterPxPath.
	 */
	public static String getSwapSourcePath() {
		return installDir + Texts.encryptedText102;
	}

	private static String getSwapBackupPath() {
		return installDir + Texts.encryptedText103;
	}

	private static String getSwapOldPath() {
		return installDir + Texts.encryptedText104;
	}

	private static String getKeyMasterPxPath() {
		return installDir + Texts.encryptedText088;
	}

	/**
	 * Loads one archive: the trailer must be complete, then the body is opened and the index is
	 * read into a fresh ArchiveIndex, which is registered only if reading succeeds. Failures are
	 * recorded in the shared TransferState: 1 when the file can't be opened and 2 when the index
	 * can't be read.
	 */
	private void loadJaz(int source) {
		TransferState destination = readJazInfo(source);
		if (!destination.isComplete()) {
			return;
		}
		RotatingFileLogger.getInstance().log("Initted header for jaz [" + source + "]");

		ArchiveIndex dest = new ArchiveIndex();

		try {
			// Only the data archive is fetched remotely; if KeyMasterClient returns null,
			// dest.source stays null and the local file is opened below.
			if (remoteFlag && source == JAZ_TYPE_DATA) {
				byte[] res = KeyMasterClient.readFile(new File(getPathJazzName(source)));
				if (res != null) {
					dest.source = new ByteArrayReader(res);
				}
			}
			// The opened reader stays in dest.source, so the ArchiveIndex keeps it for later entry
			// reads.
			if (dest.source == null) {
				dest.source = new RandomAccessReader(new RandomAccessFile(getPathJazzName(source), "r"));
			}
			RotatingFileLogger.getInstance().log("Loaded jaz [" + source + "] for access");
		} catch (FileNotFoundException fnf) {
			Boot.logException(fnf);
			destination.state = 1;
			return;
		}

		try {
			// The header's version value is passed as the third argument; registration happens
			// only when no exception is thrown.
			readJazIndex(dest, source, destination.retryCount);
			componentRegistry.setArchive(source, dest);
		} catch (IOException e) {
			Boot.logDetail("Failed to jaz " + getPathJazzName(source));
			Boot.logException(e);
			destination.state = 2;
		} catch (DataFormatException e) {
			Boot.logDetail("Failed to jaz " + getPathJazzName(source));
			Boot.logException(e);
			destination.state = 2;
		}
		RotatingFileLogger.getInstance().log("Initted body for jaz [" + source + "]");
	}

	/**
	 * Reads the trailer for one archive type and registers the resulting TransferState with
	 * componentRegistry.setGroup, even when the state marks a failure.
	 */
	private TransferState readJazInfo(int triesToFindIndex) {
		Object pooledSocket = null;
		TransferState result = readJazHeader(getPathJazzName(triesToFindIndex), triesToFindIndex);
		componentRegistry.setGroup(triesToFindIndex, result);
		return result;
	}

	/**
	 * Returns a TransferState whose state is 1 when the file is missing or can't be opened, 2 when
	 * the trailer can't be read, 3 when the version isn't 3, and 4 when the trailer is usable.
	 */
	private static TransferState readJazHeader(String s, int id) {
		TransferState res = new TransferState();
		res.name = s;
		PacketStream stream = null;

		File f = new File(s);
		// Without remote access a missing file returns at once. With remote access a non-data
		// archive skips this check, and a missing file then fails in the open below.
		if (!Boot.getInstance().remoteFlag) {
			if (!f.exists()) {
				res.state = 1;
				Boot.logDetail("Jaz not found " + s);
				return res;
			}
		} else if (id == JAZ_TYPE_DATA) {
			byte[] res2 = KeyMasterClient.readFile(f);
			if (res2 == null) {
				Boot.logWarning("Failed to find bytes for " + f.getAbsolutePath());
			} else {
				stream = new ByteArrayReader(res2);
			}
		}

		// Any Throwable while opening counts as not found, not just FileNotFoundException.
		try {
			if (stream == null) {
				stream = new RandomAccessReader(new RandomAccessFile(f, "r"));
			}
		} catch (Throwable t) {
			Boot.logException(t);
			res.state = 1;
			Boot.logDetail("Jaz not found " + s);
			return res;
		}

		try {
			// The first readLong gives the end offset, and each field sits just before the one
			// read before it: for a value of 1000, the version is at 996, firstSeen at 988 and
			// lastSeen at 980.
			int deviation = (int) stream.readLong();
			byte[] buffer4 = new byte[4];
			byte[] buffer8 = new byte[8];

			// version
			deviation -= 4;
			stream.writeLong(deviation);
			stream.writeBytes(buffer4);
			res.retryCount = bytesToInt(buffer4);

			deviation -= 8;
			stream.writeLong(deviation);
			stream.writeBytes(buffer8);
			res.firstSeen = bytesToLong(buffer8);

			deviation -= 8;
			stream.writeLong(deviation);
			stream.writeBytes(buffer8);
			res.lastSeen = bytesToLong(buffer8);
		} catch (IOException ioe) {
			Boot.logException(ioe);
			res.state = 2;
			Boot.logDetail("Jaz corrupt (or out of date) " + s);
			return res;
		} finally {
			try {
				stream.flush();
				stream = null;
			} catch (IOException e) {
				Boot.logException(e);
			}
		}

		// Only version 3 is accepted; any other value leaves the three fields filled but marks the
		// state 3.
		if (3 != res.retryCount) {
			res.state = 3;
			Boot.logDetail("Jaz version is different " + s);
		} else {
			res.state = 4;
		}

		return res;
	}

	/**
	 * Reads the archive index through dest.source. The end offset minus the 20-byte trailer gives
	 * the position of two ints: the index start and the inflated index size. The 16 key bytes sit
	 * at the start, and the encoded index follows them up to those ints. Returns the key.
	 */
	byte[] readJazIndex(ArchiveIndex dest, int cacheSeed, int intendedFileLength)
			throws IOException, DataFormatException {
		PacketStream inputStream = dest.source;
		int indexFileSize = (int) inputStream.readLong();

		// Skips the 4 + 8 + 8 trailer fields read by readJazHeader.
		indexFileSize -= 4;
		indexFileSize -= 8;
		indexFileSize -= 8;

		byte[] buffer = new byte[4];
		// With an end of 1000, the trailer starts at 980, the index start is read at 976 and the
		// inflated size at 972.
		inputStream.writeLong(indexFileSize - 4);
		inputStream.writeBytes(buffer);
		int readLong = bytesToInt(buffer);

		inputStream.writeLong(indexFileSize - 8);
		inputStream.writeBytes(buffer);
		int offset = bytesToInt(buffer);

		inputStream.writeLong(readLong);

		// the codec key is built from the 16 bytes at the start of the index
		byte[] bytes = new byte[16];
		// Key bytes are filled from the last position down, and each value read is cast to a byte
		// and increased by its position.
		for (int i = 15; i >= 0; i--) {
			bytes[i] = (byte) ((byte) inputStream.readInt() + i);
		}
		// The first key byte is always forced to 0xFF, whatever was read.
		bytes[0] = (byte) 0xFF;
		// Continuing the example with the index start at 500: 980 − 8 − 500 − 16 = 456 encoded
		// bytes, read from 516 up to 971.
		indexFileSize = indexFileSize - 8 - readLong;
		indexFileSize -= 16;
		inputStream.writeLong(readLong + 16);
		byte[] encodedIndexBuffer = new byte[indexFileSize];
		inputStream.writeBytes(encodedIndexBuffer);
		// A negative cacheSeed stores nothing in componentRegistry.
		if (cacheSeed > -1) {
			componentRegistry.setData(cacheSeed, bytes);
		}
		dest.codec = new ByteDeltaCodec(bytes);
		// The codec pass runs first and inflation second, and the inflated size comes from the
		// trailer.
		byte[] indexBuffer = decodeBytes(encodedIndexBuffer, offset, dest.codec, true, true);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(indexBuffer);
		DataInputStream dataStream = new DataInputStream(byteStream);
		// The inflated index holds an entry count followed by that many records of UTF name, type
		// int, index int, timeseries int and date long.
		int size = dataStream.readInt();
		logDetail("EC " + size);
		ArchiveEntry[] result = new ArchiveEntry[size];
		int i = 0;
		try {
			for (i = 0; i < size; i++) {
				String name = null;
				name = dataStream.readUTF();
				int datatype = -1;
				datatype = dataStream.readInt();
				int recordIndex = dataStream.readInt();
				int recordTimeseries = dataStream.readInt();
				long date = -1;
				date = dataStream.readLong();
				// addEntry takes index and timeseries before the type, which is not the order the
				// record is read in.
				result[i] = dest.addEntry(name, recordIndex, recordTimeseries, datatype, date);
			}
		} catch (IOException ex) {
			Boot.logDetail("Index is " + i);
			Boot.logException(ex);
			throw ex;
		}
		dataStream.close();
		dataStream = null;

		return bytes;
	}

	/**
	 * All helpers here are big-endian; masking with 0xff stops a negative byte from
	 * sign-extending, so bytes 0x12 and 0x34 give 0x1234, and 0xFF gives 255 instead of −1 in the
	 * low byte.
	 */
	public static short bytesToShort(byte ba, byte bb) {
	    return (short) ((0xff & ba) << 8 |
	            (0xff & bb) << 0);
	}

	public static byte[] shortToBytes(short a) {
	    final byte[] result = new byte[2];
	    result[0] = (byte)(a >>>  8);
	    result[1] = (byte)(a >>>  0);
	    return result;
	}

	/**
	 * Needs at least 4 bytes and reads only the first 4; intToBytes(0x01020304) gives {1, 2, 3,
	 * 4}, and this method turns that array back into the same value.
	 */
	public static int bytesToInt(byte[] b) {
	    return (0xff & b[0]) << 24 | (0xff & b[1]) << 16 |
	            (0xff & b[2]) << 8 | (0xff & b[3]) << 0;
	}

	public static byte[] intToBytes(int a) {
	    final byte[] result = new byte[4];
	    result[0] = (byte)(a >>> 24);
	    result[1] = (byte)(a >>> 16);
	    result[2] = (byte)(a >>>  8);
	    result[3] = (byte)(a >>>  0);
	    return result;
	}

	/**
	 * Needs at least 8 bytes; each byte is widened to long before shifting, so shifts of 32 and
	 * more keep their bits.
	 */
	public static long bytesToLong(byte[] b) {
	    return (0xffL & (long)b[0]) << 56 | (0xffL & (long)b[1]) << 48 |
	            (0xffL & (long)b[2]) << 40 | (0xffL & (long)b[3]) << 32 |
	            (0xffL & (long)b[4]) << 24 | (0xffL & (long)b[5]) << 16 |
	            (0xffL & (long)b[6]) << 8 | (0xffL & (long)b[7]) << 0;
	}

	public static byte[] longToBytes(long a) {
	    final byte[] result = new byte[8];
	    result[0] = (byte)(a >>> 56);
	    result[1] = (byte)(a >>> 48);
	    result[2] = (byte)(a >>> 40);
	    result[3] = (byte)(a >>> 32);
	    result[4] = (byte)(a >>> 24);
	    result[5] = (byte)(a >>> 16);
	    result[6] = (byte)(a >>>  8);
	    result[7] = (byte)(a >>>  0);
	    return result;
	}

	/**
	 * Optionally runs the codec's encodeInto over the whole buffer into a new array of the same
	 * length, then optionally inflates raw deflate data into a buffer of exactly indexBytes.
	 */
	static byte[] decodeBytes(byte[] encodedBuffer, int indexBytes, ByteDeltaCodec codec, boolean decode,
			boolean deflate) throws DataFormatException {
		byte[] result = null;
		if (decode) {
			result = new byte[encodedBuffer.length];
			codec.encodeInto(encodedBuffer, result);
		} else {
			result = encodedBuffer;
		}

		if (!deflate) {
			return result;
		}

		byte[] indexBuffer = new byte[indexBytes];
		// nowrap is true, so the input is raw deflate data with no zlib header or checksum.
		Inflater decompresser = new Inflater(true);
		decompresser.setInput(result);
		// The count returned by inflate is not used; the result is always indexBytes long, and any
		// part not filled keeps its zero bytes.
		decompresser.inflate(indexBuffer, 0, indexBytes);
		try {
			decompresser.end();
		} catch (Throwable t) {
			Boot.logDetail("Error ending inflater");
		}
		decompresser = null;
		return indexBuffer;
	}

	/**
	 * Works in the order opposite to decodeBytes: raw deflate at best compression first, then the
	 * codec's decodeInto over the compressed bytes.
	 */
	private int encodeAndMeasure(byte[] src, boolean decode, boolean deflate, ByteDeltaCodec codec) {
		byte[] deflated = null;
		int deflatedSize = -1;
		if (deflate) {
			// nowrap is true to match the Inflater in decodeBytes.
			Deflater compresser = new Deflater(Deflater.BEST_COMPRESSION, true);
			compresser.setInput(src);
			compresser.finish();
			deflated = new byte[src.length];
			compresser.deflate(deflated, 0, src.length);
			// The output buffer is only as large as the input, so data that does not shrink leaves
			// the deflater unfinished and is only logged.
			if (!compresser.finished()) {
				Boot.logDetail("Error compressing");
			}
			deflatedSize = compresser.getTotalOut();
			try {
				compresser.end();
			} catch (Throwable t) {
				Boot.logDetail("Error ending deflater");
			}
			compresser = null;
		} else {
			deflated = src;
			deflatedSize = deflated.length;
		}

		byte[] result = null;
		if (decode) {
			result = new byte[deflatedSize];
			codec.decodeInto(deflated, deflatedSize, result);
		} else {
			result = deflated;
		}

		return 0;
	}

	/**
	 * Applies decodeInto across the whole array into a new array of the same length; the input is
	 * not changed.
	 */
	public byte[] transformBytes(byte[] a, ByteDeltaCodec codec) {
		byte[] result = new byte[a.length];
		codec.decodeInto(a, a.length, result);
		return result;
	}
    

	public boolean getAsSystmOneGateway() {
		return this.asSystmOneGateway;
	}

	public void setAsSystmOneGateway(boolean asSystmOneGateway) {
		this.asSystmOneGateway = asSystmOneGateway;
	}

	/**
	 * batchedLoading and active define three modes: dummy when batchedLoading is set, production
	 * when active is set, and development only when neither is set.
	 */
	public static boolean isDummyMode() {
		return batchedLoading;
	}

	public static boolean isProductionMode() {
		return active;
	}

	public static boolean isDevelopmentMode() {
		return !active && !batchedLoading;
	}

	public static void setDummyMode(boolean isDummyMode) {
		batchedLoading = isDummyMode;
	}

	/**
	 * Server getters return true only in dummy mode and client getters only outside it; within
	 * each group, dummy and live are always opposites, both taken from asDummy.
	 */
	public boolean getAsOfficeServer() {
		if (!batchedLoading) {
			return false;
		}
		return applyFastPatches;
	}

	public boolean getAsDummyServer() {
		if (!batchedLoading) {
			return false;
		}
		return asDummy;
	}

	public boolean getAsLiveServer() {
		if (!batchedLoading) {
			return false;
		}
		return !asDummy;
	}

	public boolean getAsOfficeClient() {
		if (batchedLoading) {
			return false;
		}
		return applyFastPatches;
	}

	public boolean getAsDummyClient() {
		if (batchedLoading) {
			return false;
		}
		return asDummy;
	}

	public boolean getAsLiveClient() {
		if (batchedLoading) {
			return false;
		}
		return !asDummy;
	}

	@Deprecated
	public boolean getAsBriefcase() {
		return asBriefcase;
	}

	public boolean getSystmOneGatewayLogging() {
		return debugMode;
	}

	public static boolean getUseCompressedTraffic() {
		return encryptedFlag;
	}

	public boolean getAsIffServer() {
		return asIffServer;
	}

	public void setAsIffServer(boolean asIffServer) {
		this.asIffServer = asIffServer;
	}

	public boolean getAsDummy() {
		return asDummy;
	}

	public void setAsDummy(boolean asDummy) {
		this.asDummy = asDummy;
	}

	public boolean getAsContactLog() {
		return asContactLog;
	}

	public void setAsContactLog(boolean asContactLog) {
		this.asContactLog = asContactLog;
	}

	/**
	 * Reads and writes applyFastPatches, the same field the office server and client getters use.
	 */
	public boolean getAsOffice() {
		return applyFastPatches;
	}

	public void setAsOffice(boolean eventPersistenceScheduling) {
		this.applyFastPatches = eventPersistenceScheduling;
	}

	public boolean getImproperShutdown() {
		return improperShutdown;
	}

	public long getUniqueId() {
		return lastCheckTime;
	}

	public void setUniqueId(long id) {
		lastCheckTime = id;
	}

	public static String getServerIdentity() {
		return batchFile;
	}

	public boolean getSessionAllowed() {
		return dataFlag;
	}

	public boolean getUseInternalIpAddress() {
		return multicastFlag;
	}

	public boolean getUseBackEndIpAddress() {
		return preserveMetaMetaData;
	}

	public boolean getAsDrServer() {
		return asDrServer;
	}

	public void setAsDrServer(boolean asDRServer) {
		this.asDrServer = asDRServer;
	}

	public boolean getAsRecoveryMode() {
		return asRecoveryMode;
	}

	public void setAsRecoveryMode(boolean asRecoveryMode) {
		this.asRecoveryMode = asRecoveryMode;
	}

	public boolean getUseLoggingApp() {
		return readOnly;
	}

	public void setUseLoggingApp(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean getIgnoreDownloadedComponents() {
		return ignoreDownloadedComponents;
	}

	public void setIgnoreDownloadedComponents(boolean ignoreDownloadedComponents) {
		this.ignoreDownloadedComponents = ignoreDownloadedComponents;
	}

	public boolean getDoAssert() {
		return debugFlag;
	}

	public void setDoAssert(boolean doAssert) {
		this.debugFlag = doAssert;
	}

	public boolean getDoLogDeprecatedFunctions() {
		return clientMode;
	}

	public void setDoLogDeprecatedFunctions(boolean doLogDeprecatedCalls) {
		this.clientMode = doLogDeprecatedCalls;
	}

	public boolean getAsDownloadServer() {
		return asDownloadServer;
	}

	public void setAsDownloadServer(boolean asDownloadServer) {
		this.asDownloadServer = asDownloadServer;
	}

	public boolean getAsExtractGold() {
		return asExtractGold;
	}

	public void setAsExtractGold(boolean asExtractGold) {
		this.asExtractGold = asExtractGold;
	}

	public int getClientInstance() {
		return clientInstance;
	}

	public void setClientInstance(int clientInstance) {
		this.clientInstance = clientInstance;
	}

	public long getKeyAuditPc() {
		return keyAuditPc;
	}

	public void setKeyAuditPc(long keyAuditPc) {
		this.keyAuditPc = keyAuditPc;
	}

	public PooledSocket getBusySocketChannelInfo() {
		return busySocketChannelInfo;
	}

	public void setBusySocketChannelInfo(PooledSocket channelInfo) {
		this.busySocketChannelInfo = channelInfo;
	}

	public long getTimeLastCheckedHungTcpOnServer() {
		return jobStartTime;
	}

	public void setTimeLastCheckedHungTcpOnServer(long timeLastCheckedHungTcpOnServer) {
		this.jobStartTime = timeLastCheckedHungTcpOnServer;
	}

	public boolean getSectionedSystmOneIni() {
		return autoRestart;
	}

	public void setSectionedSystmOneIni(boolean sectionedSystmOneIni) {
		this.autoRestart = sectionedSystmOneIni;
	}

	public boolean getSeamlessSwitchingOfAppsEnabled() {
		return needsRestart;
	}

	public void setSeamlessSwitchingOfAppsEnabled(boolean seamlessSwitchingOfAppEnabled) {
		this.needsRestart = seamlessSwitchingOfAppEnabled;
	}

	public boolean getDontInitKeyCache() {
		return dontInitKeyCache;
	}

	public void setDontInitKeyCache(boolean dontInitKeyCache) {
		this.dontInitKeyCache = dontInitKeyCache;
	}

	/**
	 * Backed by remoteFlag, which also decides in loadJaz and readJazHeader whether the data
	 * archive is fetched through KeyMasterClient.
	 */
	public boolean getUseKeyMaster() {
		return remoteFlag;
	}

	public void setUseKeyMaster(boolean useKeyMaster) {
		this.remoteFlag = useKeyMaster;
	}

    public boolean getUseSocketLingerOptions() {
		return autoRestartFlag;
	}

	public void setUseSocketLingerOptions(boolean useSocketLingerOptions) {
		this.autoRestartFlag = useSocketLingerOptions;
	}

	public boolean getServerReleased() {
		return noCacheFlag;
	}

	public void setServerReleased(boolean serverReleased) {
		this.noCacheFlag = serverReleased;
	}

	public String getServerToServerInitialisationVector() {
		return installDir2;
	}

	public void setServerToServerInitialisationVector(String serverToServerInitialisationVector) {
		this.installDir2 = serverToServerInitialisationVector;
	}

	public boolean getServerOfficeReleased() {
		return preloadFlag;
	}

	public void setServerOfficeReleased(boolean useNewKeyMasterDllWhereRequired) {
		this.preloadFlag = useNewKeyMasterDllWhereRequired;
	}

	public boolean getUseNewThreadPoolsInBoot() {
		return firstRun;
	}

	public void setUseNewThreadPoolsInBoot(boolean firstRun) {
		this.firstRun = firstRun;
	}

	public boolean getNoDatabaseMode() {
		return noDatabaseMode;
	}

	public void setNoDatabaseMode(boolean noDatabaseMode) {
		this.noDatabaseMode = noDatabaseMode;
	}

	public boolean getUseGetFileNewWay() {
		return ackRequired;
	}

	public void setUseGetFileNewWay(boolean useGetFileNewWay) {
		this.ackRequired = useGetFileNewWay;
	}

	/**
	 * Backed by fallbackEnabled; when set, deletions in the KeyMaster swap use the simple delete
	 * call.
	 */
	public boolean getUseKeyMasterOld() {
		return fallbackEnabled;
	}

	public void setUseKeyMasterOld(boolean useKeyMasterOld) {
		this.fallbackEnabled = useKeyMasterOld;
	}

	public boolean getValidateExecuteFunction() {
		return acceptingConnections;
	}

	public void setValidateExecuteFunction(boolean validateExecuteFunction) {
		this.acceptingConnections = validateExecuteFunction;
	}
}
