/*
 * Holds process-wide settings as flags with getters and setters, keeps the server release mode in
 * a small file under baseDir, and builds jaz archives. writeJazFile streams each entry, taken
 * either from a local copy or from caller-supplied bytes, through writeJazEntry. writeJazEntry
 * deflates the entry, passes it through a codec built from the key, and records its offset, sizes
 * and CRC in parallel instance lists. writeJazFile then writes a 16-byte key block, a compressed
 * index built from those lists, and two trailer ints, checks the whole-file CRC, appends a footer,
 * and renames the temp file onto the target. buildDeltaJaz and buildJazFromFiles read existing
 * archives' indexes to feed writeJazFile, and validateJazFile checks name order and uniqueness.
 * Because outputOffset and the entry lists are per-instance state, two writes on one instance must
 * not overlap.
 */
package app.boot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import javax.swing.JFrame;

public final class Boot {
	/**
	 * Static, so one component is shared by every Boot; it is null until setPxComponent is called.
	 */
	private static PxComponentPc drComponent = null;
	public static final int CODE_100 = 100;
	public static final int CODE_102 = 102;
	public static final int CODE_204 = 204;
	protected static final int KIND_2 = 2;
	protected static final int KIND_1 = 1;
	protected static final int KIND_3 = 3;
	private static long lastTimestamp = -1L;
	JFrame frame = null;
	
	private boolean clientReleaseMode = false;
	/**
	 * Holds the server release mode (0 to 3); -1 means it has not yet been loaded from
	 * ReleaseMode.txt, which getServerReleaseMode then does lazily.
	 */
	private int retryCount = -1;
	private boolean classesPreloaded = false;
	private boolean deleteTempDirectoryOnExit = false;
	private boolean asNova = false;
	private boolean asDownloadServer = false;
	private boolean skipCheckFlag = false;
	private boolean closeSocketAfterTcpError = false;
	/**
	 * Also decides isValidatingObjectStreams, which counts any value above zero as on and zero or
	 * a negative value as off.
	 */
	private int sequenceNo = 0;
	private boolean certInitFlag = false;
	private int sslExceptionLoggingMode = 1;
	private boolean reportFlag = false;
	private boolean   receiveEncryptedMulticast = true;
	private boolean clientCertFlag = false;
	private boolean multipleInstancesCheckOld = false;
	private boolean disableVersionDeletion = false;
	private int    connectRetryAttemptsAllowed = -1;
	private boolean  ambiguousCmdFlag = false;
	private boolean canceled = false;
	private boolean doTrustedIpCheck = true;
	private boolean doValidFileNameBreakOutCurrentDirCheck = true;
	public static String installDir = "";  
	/**
	 * Directory that holds ReleaseMode.txt and temp.jaz; it has to be set before the release-mode
	 * and archive-writing methods run.
	 */
	public static String baseDir = null;
	/**
	 * Buffer size for the stream in computeChecksum: 0x2000 is 8192 bytes.
	 */
	static private int copyBufferSize = 0x2000;
	// used during writeJazFile()
	private int outputOffset = 0;
	/**
	 * These four lists run in parallel: element i of each describes the i-th entry written, in
	 * write order, and writeJazFile replaces them at the start of every write.
	 */
	private ArrayList entryOffsets = new ArrayList();
	private ArrayList entryCompressedSizes = new ArrayList();
	private ArrayList entryOriginalSizes = new ArrayList();
	private ArrayList entryCrcs = new ArrayList();
	public ComponentRegistry componentRegistry = null;


	public boolean getValidateExecuteFunctionIgnore() { return spawned; }
	public void setValidateExecuteFunctionIgnore(boolean p_spawned) { spawned = p_spawned; }
	private boolean spawned = false;
	
	public boolean getUseNewComponents() { return skipCheckFlag; }
	public void setUseNewComponents(boolean p_skipCheckFlag) { skipCheckFlag = p_skipCheckFlag; }

	public boolean getAsNova() { return asNova; }
	public void setAsNova(boolean p_asNova) { asNova = p_asNova; }

	public boolean getCloseSocketAfterTcpError() { return closeSocketAfterTcpError; }
	public void setCloseSocketAfterTcpError(boolean p_closeSocketAfterTcpError) { closeSocketAfterTcpError = p_closeSocketAfterTcpError; }

	public int getValidateObjectInputStreams() { return sequenceNo; }
	public void setValidateObjectInputStreams(int p_sequenceNo) {sequenceNo = p_sequenceNo;}
	
	public boolean getEncryptBootFunctions() { return certInitFlag; }
	public void setEncryptBootFunctions(boolean p_initFlag) {certInitFlag = p_initFlag;}

	public int getSslExceptionLoggingMode() { return sslExceptionLoggingMode; }
	public void setSslExceptionLoggingMode(int p_sslExceptionLoggingMode) {sslExceptionLoggingMode = p_sslExceptionLoggingMode;}

	public boolean getSendEncryptedMulticast() { return reportFlag; }
	public void setSendEncryptedMulticast(boolean p_reportFlag) {reportFlag = p_reportFlag;}
	
	public boolean getReceiveEncryptedMulticast() { return receiveEncryptedMulticast; }
	public void setReceiveEncryptedMulticast(boolean p_receiveEncryptedMulticast) { this.receiveEncryptedMulticast = p_receiveEncryptedMulticast; }
	
	public boolean getClientToClientTls() { return clientCertFlag; }
	public void setClientToClientTls(boolean p_clientCertFlag) {clientCertFlag = p_clientCertFlag;}
	
	public boolean getMultipleInstancesCheckOld() { return multipleInstancesCheckOld; }
	public void setMultipleInstancesCheckOld(boolean p_multipleInstancesCheckOld) { this.multipleInstancesCheckOld = p_multipleInstancesCheckOld; }

	public boolean getDisableVersionDeletion() { return disableVersionDeletion; }
	public void setDisableVersionDeletion(boolean p_disableVersionDeletion) { disableVersionDeletion = p_disableVersionDeletion; }
	
	public int getConnectRetryAttemptsAllowed() { return connectRetryAttemptsAllowed; }
	public void setConnectRetryAttemptsAllowed(int p_connectRetryAttemptsAllowed) { this.connectRetryAttemptsAllowed = p_connectRetryAttemptsAllowed; }
	
	public boolean getIniFileInKeyMaster()   {return ambiguousCmdFlag;}
	public void setIniFileInKeyMaster(boolean p_ambiguousCmdFlag)   {this.ambiguousCmdFlag=p_ambiguousCmdFlag;}
	
	public boolean getUseCheckedOutputAndInputStreamsForTimedCache() { return canceled; }
	public void setUseCheckedOutputAndInputStreamsForTimedCache(boolean p_canceled) { canceled = p_canceled; }
	
	public boolean getDoTrustedIpCheck() { return doTrustedIpCheck; }
	public void setDoTrustedIpCheck(boolean p_doTrustedIpCheck) { this.doTrustedIpCheck = p_doTrustedIpCheck; }
	
	public boolean getDoValidFileNameBreakOutCurrentDirCheck() { return doValidFileNameBreakOutCurrentDirCheck; }
	public void setDoValidFileNameBreakOutCurrentDirCheck(boolean p_doValidFileNameBreakOutCurrentDirCheck) { this.doValidFileNameBreakOutCurrentDirCheck = p_doValidFileNameBreakOutCurrentDirCheck; }
	
	public boolean getIsProfileMode() { return classesPreloaded; }
	
	private ServerSocket clientServerSocket = null;
	public ServerSocket getTheClientServerSocket() { return clientServerSocket; }
	public void setTheClientServerSocket(ServerSocket p_Temp) { clientServerSocket = p_Temp; }
	
	public boolean isValidatingObjectStreams() { return (sequenceNo > 0); }
	
	public static PxComponentPc getPxComponent()	{ return drComponent; }
	public static void setPxComponent(PxComponentPc drComponent)	{ Boot.drComponent = drComponent; }
	
	/**
	 * 0 - accept all connections
	 * 1 - don't accept early download connections
	 * 2 - only accept connections from TPP
	 * 3 - don't accept connections
	 */
	public int getServerReleaseMode() {
		// The file is read once per instance; after that the cached value is returned without
		// touching the disk.
		if (retryCount == -1) {
			try {
				File file = new File(baseDir, "ReleaseMode.txt");
				// A missing file means mode 0, which matches setServerReleaseMode deleting the
				// file for mode 0.
				if (!file.exists()) {
					retryCount = 0;
				} else {
					FileInputStream fis = new FileInputStream(file);
					// The value is read through an ObjectInputStream, so the file must hold a
					// serialization stream header followed by an int, as setServerReleaseMode
					// writes it; plain text in the file makes this throw.
					ObjectInputStream ois = new ObjectInputStream(fis);
					retryCount = ois.readInt();
                    ois.close();
				}
			} catch (Throwable e) {
				// If reading fails, retryCount stays -1, the branch below logs it as unexpected,
				// and the next call tries to read the file again.
				logException(e);
			}
			
			// These banners are logged only on the call that loads the file, because later calls
			// skip this block.
			if (retryCount == 0) {
				// Do nothing
			} else if (retryCount == 1) {
				logDetail("*************************************************");
				logDetail("Server will not accept early download connections");
				logDetail("*************************************************");
			} else if (retryCount == 2) {
				logDetail("********************************************");
				logDetail("Server will only accept connections from TPP");
				logDetail("********************************************");
			} else if (retryCount == 3) {
				logDetail("**********************************");
				logDetail("Server will not accept connections");
				logDetail("**********************************");
			} else {
				logDetail("Unexpected serverReleaseMode: [" + retryCount + "]");
				logException(new RuntimeException());
			}
		}

		return retryCount;
	}
	public void setServerReleaseMode(int p_retryCount) {
		// The in-memory mode changes before the file is written, so it takes effect for this
		// process even if the write below fails.
		retryCount = p_retryCount;
		switch (retryCount) {
			case 0: logDetail("Connections now ALL"); break;
			case 1: logDetail("Connections now NON-EARLY"); break;
			case 2: logDetail("Connections now TPP"); break;
			case 3: logDetail("Connections now OFF & restart flash message sent to all users"); break;
			default: 
				logDetail("Unexpected serverReleaseMode: [" + retryCount + "]");
				break;
		}
		try {
			File file = new File(baseDir, "ReleaseMode.txt");
			// Mode 0 is stored by deleting the file, so a later load sees no file and reads 0;
			// every other value, unexpected ones included, is written.
			if (retryCount == 0) {
				if ((file.exists()) && (!file.delete())) {
					logDetail("Failed to delete "+file+" when changing server release mode");
				}
			} else {
				FileOutputStream fos = new FileOutputStream(file);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeInt(retryCount);
				oos.flush();
                oos.close();
			}
		} catch (Throwable e) {
			logException(e);
		}
		
	}
	
	public boolean getClientReleaseMode() {
		return clientReleaseMode;
	}
	public void setClientReleaseMode(boolean newClientReleaseMode) {
		clientReleaseMode = newClientReleaseMode;
	}
	
	public boolean getDeleteTempDirectoryOnExit() { return deleteTempDirectoryOnExit; }
	public void setDeleteTempDirectoryOnExit(boolean p_deleteTempDirectoryOnExit) { deleteTempDirectoryOnExit = p_deleteTempDirectoryOnExit; }
	
	boolean writeJazFile(ArrayList jazEntries, ArrayList keepClientCopyFlags, HashMap clientDownloadData, int jazType, 
		byte[] key, long serverCrc, boolean doHighLevelUi, ArchiveIndex existingArchive, File targetFile, long downloadAttemptStartTime) 
		throws IOException, ClassNotFoundException, InterruptedException {

		// Builds the temp archive path with a backslash separator; the archive is assembled there
		// and renamed onto targetFile only at the end.
		String filesystemLocation = baseDir+"\\"+ "temp.jaz";
		
		// Reset so the entry offsets recorded by writeJazEntry count from the first byte of this
		// file.
		this.outputOffset = 0;

		// doHighLevelUi set to true silences all splash, dialog and console output and also skips
		// the CRC comparison; both build methods pass true.
		if (!doHighLevelUi) {
			logDetail("Verifying download now");
			if(Splash.isSplashEnabled()){
				Splash.drawSplashText("Verifying update...");
			} else {
				Boot.getInstance().showDialog("Download Wizard - Verification", false);
				Boot.getInstance().updateStatus("Download Wizard - Verification", "Verify all downloads", 0, "Verify this download", 0);
			}
		}
		
		try {
			try {
				// One codec built from the key serves every entry and the index.
				ByteDeltaCodec encodeXorHashtable = new ByteDeltaCodec(key);
				FileOutputStream fos = new FileOutputStream(filesystemLocation);
				BufferedOutputStream bos = new BufferedOutputStream(fos, 0x80000);
				long before = System.currentTimeMillis();	
				int clientFiles = 0;
				int serverFiles = 0;
				int splashProgressPercent = -1;
				
				// Fresh lists make index i line up with jazEntries position i, which the index
				// loop below relies on.
				entryOffsets = new ArrayList();
				entryCompressedSizes = new ArrayList();
				entryOriginalSizes = new ArrayList();
				entryCrcs = new ArrayList();

				// write binary data
				for (int i = 0; i < jazEntries.size(); i++) {
					String javaClassName = (String)jazEntries.get(i);
					Boolean keepClientCopyFlag = (Boolean)keepClientCopyFlags.get(i);
					
					// Dividing by size+1 keeps the loop below 100%. For example, with 3 entries
					// the values are 25, 50 and 75.
					int progressPercent = (i+1) * 100 / (jazEntries.size()+1);
					if (!doHighLevelUi) {
						// Redraws only when the percentage changes; with many entries, long runs
						// of consecutive i share one value.
						if ((splashProgressPercent != -1) && (splashProgressPercent == progressPercent)) {
							// no need to update progress
						} else {
							if(Splash.isSplashEnabled()){
								Splash.showMessage("Verifying update ({0}%)...", progressPercent); 
							} else {
								Boot.getInstance().updateStatus("Download Wizard - Verification", "Verify All Pieces", progressPercent, "Verify This Piece", 0);
							}
							splashProgressPercent = progressPercent;
						}
					}

					byte[] bytes = null;
					// keepClientCopyFlags runs parallel to jazEntries and needs an element for
					// every index.
					if (keepClientCopyFlag.booleanValue()) {
						// Client already has a local copy
						if (existingArchive != null) 
							bytes = getInstance().readClassBytesFromArchive(javaClassName, existingArchive);
						else 
							bytes = getInstance().readClassBytesWithFlag(javaClassName, jazType, false);
	
						// A missing entry aborts the whole write with false; the finally block
						// below still clears the display.
						if (bytes == null) {
							logDetail("Failed to load local copy of file");
							return false;
						}
						clientFiles++;
					} else {
						// Client doesn't have it - use the version the server sent
						bytes = (byte[])clientDownloadData.get(javaClassName);
						if (bytes == null) {
							logDetail("Failed to load server copy of file");
							return false;
						}
						serverFiles++;
					}
					
					// Prints one progress dot for every 25 entries.
					if (i % 25 == 0) {
						if (!doHighLevelUi)
							System.out.print(".");
					}

					byte[] byteArrayToWrite = bytes;
					boolean encrypt = true;
					boolean compress = true;
					// Only KIND_1 archives store raw bytes; every other type, including the 0 the
					// build methods pass, is compressed and encoded.
					if (jazType == KIND_1) {
						compress = false;
						encrypt = false;
					}
					
					writeJazEntry(bos, byteArrayToWrite, encrypt, compress, encodeXorHashtable);
				}
				
				if (!doHighLevelUi) {
					long after = System.currentTimeMillis();
					System.out.println(" Took "+(after-before)/1000+"s");
					logDetail("Got from client "+clientFiles+" got from server "+serverFiles);
				}
				
				byte[] offsetBytes = null;
				ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream(1024*16);
				DataOutputStream bytesOutput = new DataOutputStream(bytesOutputStream);
					
				// Captured before the key block, so the stored indexOffset points at the 16 key
				// bytes and the compressed index begins 16 bytes after it. The key bytes are
				// written straight to bos and do not advance outputOffset.
				int indexOffset = this.outputOffset;
				
				// write the first 16 key bytes in reverse, each less its index, with 'Y' in place of the first
				for (int i = 15; i >= 0; i--) {
					// key must have at least 16 bytes, or this throws and the outer catch returns
					// false. For example, key[3] equal to 10 is written as 7.
					byte b = (byte) (key[i] - i);
					if (i == 0) { b = (byte)'Y'; }
					bos.write(b);
				}
				if (!doHighLevelUi) {
					logDetail("Entry count is "+jazEntries.size());
				}
				// write index
				bytesOutput.writeInt(jazEntries.size());
				for (int i = 0; i < jazEntries.size(); i++) {
					String javaClassName = (String)jazEntries.get(i);
					Integer offset = (Integer)entryOffsets.get(i);
					Integer size = (Integer)entryCompressedSizes.get(i);
					Integer originalSize = (Integer)entryOriginalSizes.get(i);
					Long crc = (Long)entryCrcs.get(i);
					// Names are stored with dots in place of backslashes.
					javaClassName = javaClassName.replace('\\', '.');
					bytesOutput.writeUTF(javaClassName);
					bytesOutput.writeInt(offset.intValue());
					bytesOutput.writeInt(size.intValue());
					bytesOutput.writeInt(originalSize.intValue());
					bytesOutput.writeLong(crc.longValue());
				}
				bytesOutputStream.flush();
				bytesOutput.close();
				offsetBytes = bytesOutputStream.toByteArray();
				// The uncompressed index length goes into the trailer, so a reader knows how large
				// the inflated index will be.
				int origLength = offsetBytes.length;
				logDetail("Orig len "+origLength);

				byte[] byteArrayToWrite = offsetBytes;
				boolean encrypt = true;
				boolean compress = true;
				// The index is always compressed and encoded, whatever jazType is. This call also
				// appends one more record to the entry lists, after the index has already been
				// built from them.
				writeJazEntry(bos, byteArrayToWrite, encrypt, compress,encodeXorHashtable);
				
				// The trailer ends the CRC-covered part of the file: the index length, then the
				// key block offset.
				writeInt(bos, origLength);
				writeInt(bos, indexOffset);
				
				bos.close();
				fos.close();
				
				boolean success = true;
				
				if (!doHighLevelUi)
					System.out.print("Calculating CRC for whole file ... ");
				// The CRC covers the file as closed here, before the footer is appended, so
				// serverCrc must be computed over those same bytes.
				long clientCrc = Boot.getFileCrc(filesystemLocation);
						
				if (!doHighLevelUi) {
					if (serverCrc != clientCrc) {
						logDetail("Oh dear - crcs don't match Client "+clientCrc+" Server "+ serverCrc);
						success = false;
					} else {
						logDetail("Very good CRC match - crc was "+clientCrc);
					}
				}
				
				// Reopens the file in append mode to add the footer: start time, whole-file CRC
				// and KIND_3. The footer is appended even when the CRCs differ, just before
				// returning false.
				fos = new FileOutputStream(filesystemLocation, true);

				bos = new BufferedOutputStream(fos, 0x8000);
				writeLong(bos, downloadAttemptStartTime);
				writeLong(bos, clientCrc);
				writeInt(bos, KIND_3); 
				bos.close();
				fos.close();
				
				if (!success) {
					return false;
				}
				
			} catch (Throwable e) {
				logException(e);
				return false;
			}
		} finally {
			
			// Runs on every exit, early returns included. It then polls every 500 ms, up to 120
			// times (about 60 seconds), while frame is non-null.
			Boot.getInstance().clearDisplay();
			for (int i = 0; (frame != null) && (i < 120); i++) {
                Thread.sleep(500);
            }
		}
		
		// Needs componentRegistry to be set whenever doHighLevelUi is false.
		if (!doHighLevelUi) {
			componentRegistry.getArchive(jazType).source.flush();
		}

		File dataJazFile = new File(filesystemLocation);
		
		// A failed delete is only logged; renameTo alone decides the result, and it can fail if
		// the target still exists.
		if (!targetFile.delete()) { // may be missing
			logDetail("Failed to delete "+targetFile);
		}
		boolean ok = dataJazFile.renameTo(targetFile);
		if (!ok) {logDetail("Failed to rename "+dataJazFile+" to "+targetFile);}
		
		return ok;
	}

	public boolean buildDeltaJaz(String oldJazFilesystemLocation, String newJazFilesystemLocation, String deltaJazFilesystemLocation) 
		throws IOException, ClassNotFoundException, InterruptedException, DataFormatException{
		
		ArchiveIndex oldJaz = new ArchiveIndex();
		oldJaz.source = new RandomAccessReader(new RandomAccessFile(oldJazFilesystemLocation, "r"));
		// Both indexes are read with -1 arguments; only the new archive's return value is kept,
		// and it serves as the key for the delta.
		Boot.getInstance().readJazIndex(oldJaz, -1, -1);
		
		ArchiveIndex newJaz = new ArchiveIndex();
		newJaz.source = new RandomAccessReader(new RandomAccessFile(newJazFilesystemLocation, "r"));
		byte[] versionChangedVersionMd5Hash = Boot.getInstance().readJazIndex(newJaz, -1, -1);
		
		ArrayList oldJazFileNames = Boot.getInstance().getFileNames(oldJaz);
		ArrayList oldJazCrcs = Boot.getInstance().getCrcs(oldJaz);
		ArrayList newJazFileNames = Boot.getInstance().getFileNames(newJaz);
		ArrayList newJazCrcs = Boot.getInstance().getCrcs(newJaz);
		
		ArrayList deleteFileNames = new ArrayList();
		ArrayList updateFileNames = new ArrayList();
		PxTcpClientServer.diffFileLists(oldJazFileNames, oldJazCrcs, newJazFileNames, newJazCrcs, deleteFileNames, updateFileNames);
		logDetail("There are "+updateFileNames.size()+" files to put in delta.");
		
		HashMap clientDownloadData = new HashMap();
		ArrayList keepClientCopyFlags = new ArrayList();

		// Returns true without creating the delta file, so a true result does not mean the file
		// exists.
		if (updateFileNames.isEmpty()) {
			logDetail("No differences between "+oldJazFilesystemLocation+" and "+newJazFilesystemLocation+". Not building delta jaz.");
			return true;
		}
			
		for (int i = 0; i < updateFileNames.size(); i++) {
			String javaClassName = (String)updateFileNames.get(i);
			
			byte[] updatedBytes = Boot.getInstance().readClassBytesFromArchive(javaClassName, newJaz);	
			clientDownloadData.put(javaClassName, updatedBytes);
			// Every flag is false, so each entry comes from clientDownloadData, which holds the
			// new archive's bytes.
			keepClientCopyFlags.add(Boolean.FALSE); // update, not keep, our copy
		}
		
		long downloadAttemptStartTime = System.currentTimeMillis();
		// Type 0 means compressed and encoded; a serverCrc of -1 together with doHighLevelUi set
		// to true skips all UI and the CRC comparison.
		boolean result = Boot.getInstance().writeJazFile(updateFileNames, keepClientCopyFlags, clientDownloadData, 0, versionChangedVersionMd5Hash,  -1, true, null, new File(deltaJazFilesystemLocation), downloadAttemptStartTime);
		oldJaz.source.flush();
		newJaz.source.flush();
		return result;
	}
	
	public boolean buildJazFromFiles(String baseJazFilesystemLocation, String newerJazFilesystemLocation, String mergedJazFilesystemLocation) 
		throws IOException, ClassNotFoundException, InterruptedException, DataFormatException{
		
		ArchiveIndex baseJaz = new ArchiveIndex();
		baseJaz.source = new RandomAccessReader(new RandomAccessFile(baseJazFilesystemLocation, "r"));
		Boot.getInstance().readJazIndex(baseJaz, -1, -1);
		
		ArrayList baseJazFileNames = Boot.getInstance().getFileNames(baseJaz);

		ArchiveIndex newerJaz = new ArchiveIndex();
		newerJaz.source = new RandomAccessReader(new RandomAccessFile(newerJazFilesystemLocation, "r"));
		byte[] newVersionMd5Hash = Boot.getInstance().readJazIndex(newerJaz, -1, -1);
		
		ArrayList newerJazFileNames = Boot.getInstance().getFileNames(newerJaz);
		
		// Takes the union of names: base order first, then names found only in the newer archive,
		// and the sort fixes the final order. contains is a linear search, so this loop is
		// quadratic in the number of names.
		ArrayList mergedJazFileNames = new ArrayList();
		mergedJazFileNames.addAll(baseJazFileNames);
		for (int i = 0; i < newerJazFileNames.size(); i++) {
			String javaClassName = (String)newerJazFileNames.get(i);
			if (!mergedJazFileNames.contains(javaClassName)) {
				mergedJazFileNames.add(javaClassName);
			}
		}
		
		sortFileNames(mergedJazFileNames);
		
		HashMap clientDownloadData = new HashMap();
		
		for (int i = 0; i < newerJazFileNames.size(); i++) {
			String javaClassName = (String)newerJazFileNames.get(i);
			byte[] updatedBytes = Boot.getInstance().readClassBytesFromArchive(javaClassName, newerJaz);	
			clientDownloadData.put(javaClassName, updatedBytes);
		}
		
		ArrayList keepClientCopyFlags = new ArrayList();
		// Keep the base copy of files that the newer jaz doesn't contain
		for (int i = 0; i < mergedJazFileNames.size(); i++) {
			String javaClassName = (String)mergedJazFileNames.get(i);
			// A flag is true only for names the newer archive lacks, so entries found in both come
			// from the newer archive. For example, base {a,b} and newer {b,c} give merged [a,b,c]
			// with flags [true,false,false].
			keepClientCopyFlags.add(new Boolean(!newerJazFileNames.contains(javaClassName)));
		}
		
		// Reads the newer archive's header at offset 0. The merge is written only when that
		// transfer is complete, and its last-seen time becomes the start time in the footer.
		TransferState handshakeData = readJazHeader(newerJazFilesystemLocation, 0);
		long downloadAttemptStartTime = handshakeData.lastSeen;
		boolean result = false;
		if (handshakeData.isComplete()) {
			// Passing baseJaz as existingArchive makes writeJazFile read kept entries from the
			// base archive.
			result = Boot.getInstance().writeJazFile(mergedJazFileNames, keepClientCopyFlags, clientDownloadData, 0,  newVersionMd5Hash, -1, true, baseJaz, new File(mergedJazFilesystemLocation), downloadAttemptStartTime);
		}
		
		baseJaz.source.flush();
		newerJaz.source.flush();
		return result;
	}
	
	
	private static void sortFileNames(ArrayList fileNames) {
		// Sorts in place, in compareJazPaths order.
		Collections.sort(fileNames, new Comparator() {
			public int compare(Object o1, Object o2) {
				String str1 = (String)o1;
				String str2 = (String)o2;
				
				return compareJazPaths(str1, str2);
			}
		});
	}

	public static int compareJazPaths(String p_path1, String p_path2) {
		// Dots count as backslashes on both sides, which changes the order. For example, raw "a.b"
		// sorts before "aB" ('.' is 46 and 'B' is 66), but after the replacement '\\' is 92, so
		// "aB" comes first.
		return p_path1.replace('.', '\\').compareTo(p_path2.replace('.', '\\'));
	}
	
	/**
	 * Returns true only when the index names are already in compareJazPaths order and contain no
	 * duplicates; any exception gives false.
	 */
	public boolean validateJazFile(String jazFilesystemLocation) {
		ArchiveIndex baseJaz = new ArchiveIndex();
		boolean result = false;
		try {
			baseJaz.source = new RandomAccessReader(new RandomAccessFile(jazFilesystemLocation, "r"));
			Boot.getInstance().readJazIndex(baseJaz, -1, -1);
			
			ArrayList unsortedJazFileNames = Boot.getInstance().getFileNames(baseJaz);
			ArrayList sortedJazFileNames = new ArrayList(unsortedJazFileNames);
			sortFileNames(sortedJazFileNames);
			// The list is compared with a sorted copy; Collections.sort is stable, so names that
			// compare equal keep their order.
			boolean sortedSame = sortedJazFileNames.equals(unsortedJazFileNames);
			
			HashSet temp = new HashSet();
			temp.addAll(unsortedJazFileNames);
			// Make sure there are no duplicates
			boolean duplicateThatIsOk = temp.size() == unsortedJazFileNames.size();
			result = sortedSame && duplicateThatIsOk;
			if (!result) {
				logNewThrowable("Jaz file "+jazFilesystemLocation+" failed validation. "
					+"sameAfterSorting = "+sortedSame+", noDuplicates = "+duplicateThatIsOk);
			}
		} catch (Throwable e) {
			logException(e);
		} finally {
			// baseJaz is always non-null here; source is null when opening the file threw.
			if (baseJaz != null && baseJaz.source != null) {
				try {
					((RandomAccessReader)baseJaz.source).flush();
				} catch (IOException e) {
					logException(e);
				}
			}
		}

		return result;
	}
	
	/**
	 * Compresses and/or encrypts the data, writes it and records its offset, sizes and CRC for the index.
	 * @return the number of bytes written
	 */
	private int writeJazEntry(OutputStream jaz, byte[] data, boolean encrypt, boolean compress, ByteDeltaCodec encodeXorHashtable) 
		throws IOException {
		
		byte[] output = null;
		int size;
		if (compress) {
			// Uses raw deflate with no zlib header or checksum (the nowrap flag set to true), at
			// the highest compression level.
			Deflater def = new Deflater(Deflater.BEST_COMPRESSION, true);
			def.setInput(data);
			def.finish();
			// The output buffer is capped at the input length; finished() reports whether the
			// whole deflated stream fit into it.
			output = new byte[data.length];
			def.deflate(output, 0, data.length);
			if (!def.finished()) {
				logDetail("Error compressing");
			}
			// size counts the bytes the deflater produced, not the buffer length.
			size = (int) def.getTotalOut();
			try {
				def.end();
			} catch (Throwable t) {
				logDetail("Error ending deflater");
			}
		} else {
			output = data;
			size = output.length;
		}
		
		byte[] outputToWrite = null;
		if (encrypt) {
			// Only the first size bytes of output go through the codec, into an array of exactly
			// that length.
			outputToWrite = new byte[size];
			encodeXorHashtable.decodeInto(output, size, outputToWrite);
		} else {
			outputToWrite = output;
		}

		jaz.write(outputToWrite);

		// The offset is recorded before outputOffset advances. For example, compressed sizes 120
		// and 80 give offsets 0 and 120 and leave outputOffset at 200.
		entryOffsets.add(new Integer(outputOffset));
		entryCompressedSizes.add(new Integer(size));
		entryOriginalSizes.add(new Integer(data.length));
		
		// The CRC is taken over the original, uncompressed data, so it can only be checked after
		// inflating and decoding.
		long crc = getBytesCrc(data);
		entryCrcs.add(new Long(crc));
		
		outputOffset += size;
		return size;
	}

	public static long getFileCrc(String filesystemLocation) {
		// CRC32 of the whole file, or -1 as described for computeChecksum; CRC32 values run from 0
		// to 2^32-1, so -1 never collides with a real checksum.
		Checksum checksum = new CRC32();
		return getFileChecksum(filesystemLocation, checksum);
	}
	
	public static long getFileCrcFrom(String filesystemLocation, int startingOffset) {
		Checksum checksum = new CRC32();
		// Same as getFileCrc, but the first startingOffset bytes are left out of the checksum.
		return computeChecksum(filesystemLocation, checksum, startingOffset);		
	}

	private static long getFileChecksum(String filesystemLocation, Checksum checksum) {
		return computeChecksum(filesystemLocation, checksum, 0);
	}
	
	
	/**
	 * Returns the checksum of a file's content after skipping its first startingOffset bytes,
	 * or -1 if the file is missing, empty, shorter than startingOffset or can't be read.
	 */
	private static long computeChecksum(String filesystemLocation, Checksum checksum, int startingOffset) {
		long result = -1;
		BufferedInputStream bis = null;
		FileInputStream fis = null;
		File file;
		try {
			file = new File(filesystemLocation);
			if ((!file.exists()) || (file.length() == 0)) {
				return -1; // invalid
			}
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis, copyBufferSize);
							
			// Skips one byte at a time, so reaching the end early is detected and returns -1.
			for (int i = 0; i < startingOffset; i++) {
				if (bis.read() == -1) {
					logDetail("Trying to read past the end of the file, startingOffset="+startingOffset);
					return -1;
				}
			}
						
			byte[] buffer = new byte[0x10000];
			int length = bis.read(buffer);
			// remain counts the bytes still to be checksummed; each chunk read is subtracted until
			// it reaches zero.
			long remain = file.length() - startingOffset;
					
			while (remain > 0) {
				remain -= length;
				checksum.update(buffer, 0, length);
				length = bis.read(buffer);
			}
			bis.close();
			fis.close();
			result = checksum.getValue();
		} catch (Throwable e) {
			logDetail("Error calculating checksum for "+filesystemLocation+" startingOffset "+startingOffset);
			logException(e);
		}
				
		return result;
	}
			
	public static long getBytesCrc(byte[] bytes) {
		// CRC32 of the whole array.
		CRC32 checksum = new CRC32();
		
		checksum.update(bytes);
		
		return checksum.getValue();
	}
	
	public static long getBytesCrcRange(byte[] bytes, int startingByteIndex, int length) {
		CRC32 checksum = new CRC32();
		
		// CRC32 throws when the range runs outside the array.
		checksum.update(bytes, startingByteIndex, length);
		
		return checksum.getValue();
	}
	
	public static byte[] readFileBytesOrNull(String filesystemLocation) {
		byte[] output = null;
		try {
			// Returns null when the file is missing or empty, or when reading fails; the failure
			// is logged.
			output = readFileBytes(filesystemLocation, false);
		} catch (Throwable e) {
			logException(e);
		}
		
		return output;
	}
	
	public static byte[] readFileBytes(String filesystemLocation, boolean reportExceptions) 
		throws IOException {
		
		byte[] buffer = null;
		
		File file = new File(filesystemLocation);
		// A missing or empty file gives null rather than an empty array.
		if ((file.exists()) && (file.length() != 0)) {
			int length = (int)file.length();
			buffer = new byte[length];
			InputStream in = null;
			try {
				in = new FileInputStream(file);	
				in = new BufferedInputStream(in);
				int total = 0;
				while (total < length) {
					// Reads in chunks of at most 32768 bytes. For example, a 70000-byte file needs
					// at least three reads: 32768, 32768 and 4464.
					int block = in.read(buffer, total, Math.min(32768, length - total)); 
					// If the stream ends before the length reported by file.length(), the method
					// returns null.
					if (block == -1) {
						logDetail("Error reading file "+filesystemLocation);
						return null;
					}
					total += block;
				}
			} catch (Throwable e) {
				// With reportExceptions set to true, the failure reaches the caller; otherwise it
				// is logged and null is returned.
				if (reportExceptions) {
					throw e;
				} else {
					logDetail("Error reading file "+filesystemLocation+" of size "+length);
					logException(e);
				}
				buffer = null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Throwable t) {
						logException(t);
					}
				}
			}
		}
		return buffer;
	}
	
	public static void reserveFileSpace(File targetFile, long size) {
	}
	
	private static long roundDownToMinute(long timeStamp) {
			return (timeStamp / 60000) * 60000;
		}

}
