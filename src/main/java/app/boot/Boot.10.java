/*
 * Provides the boot-time helpers shared across the application: file writing with a chunked
 * fallback, a version id persisted in version.srv, class preloading from a list of names, a
 * key-to-loader registry, encryption of a blob file under a derived key, hex dumps for the log,
 * disaster-recovery probes and AES-GCM helpers. Most state is static and reached through
 * `instance` and `getInstance()`, so several methods depend on that instance existing.
 * loadVersionFile sets lastTimestamp before saveVersionFile writes it or matchVersionId compares
 * against it. encryptToBlobFile and decryptBlobToFile agree on two file names under baseDir and
 * must keep each other's files consistent.
 */
package app.boot;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.DataFormatException;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public final class Boot {  
  /**
   * Shared instance consulted by static helpers such as loadClasses; those helpers fail if it is
   * still null when they run.
   */
  private static Boot                instance                                                        = null;
  /**
   * Component used to reach the disaster-recovery server; null means no usable DR address, which
   * makes isDrAddressValid return false.
   */
  private static PxComponentPc       drComponent                                                     = null;
  
  public static final int             CODE_100 = 100;
  public static final int             CODE_102 = 102;
  public static final int             CODE_103 = 103;
  public static final int             CODE_107 = 107;
  public static final int             CODE_109 = 109;
  public static final int             CODE_111 = 111;

  public static final int             CODE_204 = 204;
  public static final int             CODE_205 = 205;
  public static final int             CODE_206 = 206;
  public static final int             CODE_207 = 207;

  protected static final int          JAZ_TYPE_DATA                                                                         = 2;
  protected static final int          MODE_SYNC                                                                      = 5;
  protected static final int          KIND_2                                                                        = 2;
  protected static final int          KIND_3                                                                      = 3;
  protected static final long              INVALID_TIME_1                                       = -2;
  protected static final long              INVALID_TIME_2                                       = -2;
  protected static final long              INVALID_TIME_3                                       = -2;
  protected static final int         PHASE_0 = 0;
  protected static final int         FLAG_ON = 1;
  protected static final int         PHASE_2 = 2;
  public static final int            PHASE_3 = 3;

  private static boolean blackSheepServer                                                            = false;

  /**
   * Version id for this run; -1 means not yet set, which lets the first matchVersionId call adopt
   * whatever value it is given.
   */
  private static long                lastTimestamp                                                   = -1;
  /**
   * True when loadVersionFile had to create a fresh version id rather than reuse the one stored on
   * disk.
   */
  private static boolean             restartPending                                                  = false;
  /**
   * Shared generator for the 12-byte AES-GCM nonces, so every encryption gets a fresh random
   * nonce.
   */
  public static final SecureRandom   secureRandom                                                    = new SecureRandom();
  /**
   * Chooses the preloadClasses path: false loads on the calling thread with pauses, true hands
   * batches to the transient thread pool.
   */
  private static boolean             batchedLoading                                                  = false;
  private boolean                    classesPreloaded                                                = false;
  private boolean                    deployMode                                                      = false;
  /**
   * Prefix joined to "version.srv" by plain concatenation, so it must be empty or end with a path
   * separator.
   */
  public static String        installDir                                                       = "";
  public static String               baseDir                                                         = null;
  /**
   * Blob key derived once by getBlobKey and then reused for every blob encryption and decryption.
   */
  private static byte[]              cachedBlobKey                                                   = null;
  private static Object              blobKeyLock                                                     = new Object();
  public static final int                 RETRY_LIMIT                                                 = 4;
  public ClientManager                   componentRegistry                                               = null;
  /**
   * Checked before each class in loadClasses, so disableClassLoading stops a preload that is
   * already running at its next class.
   */
  private static boolean             classLoadingEnabled                                             = true;
  /**
   * Maps an id to the ArchiveClass registered for it; filled by registerClassLoaders and read by
   * dispatchToLoader and hasLoader.
   */
  private ArchiveMap           eventBus                               = new ArchiveMap();
  private StateListener              functionLogger                                                  = null;
  private BootFunctionLookup                 connection                                           = null;
  
  /**
   * Writes the whole buffer in one call; on an IOException it closes the stream and retries
   * through writeFileChunked, which recreates the file from scratch.
   */
  public static void writeFile(String filePath, byte[] p_Buffer) throws IOException {
    File                file = prepareFile(filePath);
    FileOutputStream fos  = null;

    try {
      fos = new FileOutputStream(file);
      fos.write(p_Buffer, 0, p_Buffer.length);
      fos.close();
    } catch (IOException e) {
      try {
        fos.close();
      } catch (Throwable e1) {
        logException(e1);
      }

      logWarning("Caught IOException while writing out file. Using new chunked file write mechanism. CR - 1072257");
      logException(e);
      // The retry calls prepareFile again, so any partial file from the failed write is deleted
      // before the chunked rewrite.
      writeFileChunked(filePath, p_Buffer);
    }
  }

  /**
   * Writes the buffer in slices of at most 1 MiB; for a 2.5 MiB buffer that is writes of 1 MiB, 1
   * MiB and 0.5 MiB, and an empty buffer writes nothing but still leaves an empty file.
   */
  public static void writeFileChunked(String filePath, byte[] p_Buffer) throws IOException {
    FileOutputStream fos = null;

    try {
      File file = prepareFile(filePath);
      fos = new FileOutputStream(file);

      int bytesToWrite = 1024 * 1024;
      int frontier     = 0;
      int len          = 0;

      while (frontier < p_Buffer.length) {
        len = Math.min(p_Buffer.length - frontier, bytesToWrite);
        fos.write(p_Buffer, frontier, len);
        frontier += len;
      }
    } finally {
      if (fos != null) {
        fos.close();
      }
    }
  }

  /**
   * Deletes any existing file at the path and creates its parent directories, then returns the
   * File without creating it; for "data/cache/x.bin" the directory "data/cache" is made.
   */
  public static File prepareFile(String filePath) {
    File file = new File(filePath);

    if (file.exists()) {
      file.delete();
    }

    // Character codes for backslash and forward slash, so parent directories are found whichever
    // separator the path uses.
    final int bslash = 92;
    final int fslash = 47;
    int       fbslash = filePath.lastIndexOf(bslash);
    int       ffslash = filePath.lastIndexOf(fslash);

    if (fbslash != -1) {
      String sdir = filePath.substring(0, fbslash);
      File   dir  = new File(sdir);

      if (!file.exists()) {
        dir.mkdirs();
      }

      dir.mkdirs();
    }

    if (ffslash != -1) {
      String sdir = filePath.substring(0, ffslash);
      File   dir  = new File(sdir);

      if (!file.exists()) {
        dir.mkdirs();
      }

      dir.mkdirs();
    }

    return file;
  }

  /**
   * Writes the value big-endian, most significant byte first, the same byte order
   * DataInputStream.readLong expects.
   */
  private final void writeLong(OutputStream p_strm, long val) throws IOException {
    writeByte(p_strm, (byte) (val >>> 56));
    writeByte(p_strm, (byte) (val >>> 48));
    writeByte(p_strm, (byte) (val >>> 40));
    writeByte(p_strm, (byte) (val >>> 32));
    writeByte(p_strm, (byte) (val >>> 24));
    writeByte(p_strm, (byte) (val >>> 16));
    writeByte(p_strm, (byte) (val >>> 8));
    writeByte(p_strm, (byte) (val >>> 0));
  }

  /**
   * Big-endian as well: writeInt(0x01020304) emits the bytes 01 02 03 04.
   */
  private void writeInt(OutputStream p_strm, int p_val) throws IOException {
    writeByte(p_strm, (byte) (p_val >>> 24));
    writeByte(p_strm, (byte) (p_val >>> 16));
    writeByte(p_strm, (byte) (p_val >>> 8));
    writeByte(p_strm, (byte) (p_val >>> 0));
  }

  private void writeByte(OutputStream p_strm, byte p_val) throws IOException {
    // Masking to 0..255 passes the byte as an unsigned value, so a byte of -1 is written as 255.
    p_strm.write(p_val & 0x000000FF);
  }

  /**
   * Writes the chunk length as an int, then the chunk bytes, then the long size the registry
   * reports for that part; a reader must consume these fields in the same order.
   */
  public void writeChunkWithVersion(ObjectOutputStream p_strm, int partNumber) throws IOException {
    byte[] chunk = this.componentRegistry.getData(partNumber);
    p_strm.writeInt(chunk.length);
    p_strm.write(chunk);

    ClientManager instance = Boot.getInstance().componentRegistry;
    p_strm.writeLong(this.componentRegistry.getSize(partNumber));
  }

  /**
   * Only the first two slots are filled, from the lastSeen of registry groups 0 and 1; slots 2 and
   * 3 keep their default of zero.
   */
  public long[] getTsVers() {
    long[] a = new long[4];
    TransferState jaz1 = this.componentRegistry.getGroup(0);
    TransferState jaz2 = this.componentRegistry.getGroup(1);
    a[0] = jaz1.lastSeen;
    a[1] = jaz2.lastSeen;
    return a;
  }

  /**
   * The first call after startup, while lastTimestamp is still -1, adopts p_new and so returns
   * true; every later call is true only for that same value.
   */
  public static boolean matchVersionId(long p_new) {
    if (lastTimestamp == -1) {
      lastTimestamp = p_new;
    }

    return lastTimestamp == p_new;
  }

  public static long getVersionId() {
    return lastTimestamp;
  }

  /**
   * Returns true when a new version id was generated, either because a released server deleted
   * version.srv or because the file did not exist, and false when the id was read back from the
   * file.
   */
  public static boolean loadVersionFile() {
    try {
      // In release mode the version id is cleared by deleting and recreating
      // the version file

      File versionFile = new File(installDir + "version.srv");

      // Deletion happens only when the server is released, version deletion is not disabled and
      // the process is not running as the DR server; otherwise an existing file is reused.
      if (versionFile.exists() && getInstance().getServerReleased() && !getInstance().getDisableVersionDeletion() && !getInstance().getAsDrServer()) {
        logDetail("Deleting version.srv (will be recreated)");
        versionFile.delete();
        restartPending = true;
        lastTimestamp  = System.currentTimeMillis();
      } else {
        if (versionFile.exists()) {
          logDetail("Reusing version.srv");

          FileInputStream     fis  = new FileInputStream(versionFile);
          DataInputStream dis  = new DataInputStream(fis);
          // Reads the 8-byte big-endian id that saveVersionFile wrote with writeLong.
          lastTimestamp = dis.readLong();
          dis.close();
          fis.close();
          restartPending = false;
        } else {
          logDetail("Version.srv doesn't exist (will be created)");
          restartPending = true;
          lastTimestamp  = System.currentTimeMillis();
        }
      }
    } catch (Throwable e) {
      logDetail("Error recreating version id on server - this is serious - stopping (some sort of prob reading/writing version.srv");
      logException(e);
      // Any failure to read the version file ends the process with exit code 101 rather than
      // running with an unknown version id.
      exitWith(101);
    }

    return restartPending;
  }

  /**
   * Persists lastTimestamp so the next loadVersionFile can reuse it; a failure exits with code
   * 101, like loadVersionFile.
   */
  public static void saveVersionFile() {
    try {
      File            versionFile = new File(installDir + "version.srv");
      FileOutputStream     fos   = new FileOutputStream(versionFile);
      DataOutputStream dos   = new DataOutputStream(fos);
      dos.writeLong(lastTimestamp);
      dos.close();
      fos.close();
    } catch (Throwable e) {
      logDetail("Error saving version id on server - this is serious - stopping (some sort of prob reading/writing version.srv");
      logException(e);
      exitWith(101);
    }
  }

  /**
   * Each of these three methods only forwards to a cache operation on PxTcpClientServer and keeps
   * no state of its own.
   */
  public void startTcpClientServer() {
    PxTcpClientServer.clearFastPatchCache();
  }

  public void stopTcpClientServer() {
    PxTcpClientServer.dumpFileCaches();
  }

  public void flushTcpClientServer() {
    PxTcpClientServer.reloadAllCaches();
  }

  // Logs the buffer as lines of 16 hex bytes followed by their characters
  public static void dumpHex(byte[] p_buf, int p_from, int p_length) {
    try {
      // Each row covers 16 bytes starting at p_from + i; a short final row is padded with two
      // spaces per missing byte so the character column still lines up.
      for (int i = 0; i < p_length; i += 16) {
        StringBuilder line = new StringBuilder();

        for (int j = 0; j < 16; j++) {
          if (i + j < p_length) {
            int val = p_buf[p_from + i + j];

            if (val < 0) {
              // Converts the signed byte to 0..255 so that, for example, -1 prints as FF instead
              // of a negative hex string.
              val += 256;
            }

            if (val < 16) {
              line.append('0');
            }

            line.append(Integer.toHexString(val).toUpperCase());
          } else {
            line.append("  ");
          }

          // Adds a space after every fourth byte, splitting the 16 hex bytes into four groups.
          if ((j % 4) == 3) {
            line.append(' ');
          }
        }

        for (int j = 0; j < 16; j++) {
          if (i + j < p_length) {
            // Keeps only the low 7 bits and shows control characters as '.', so each dump line
            // stays printable.
            char ch = (char) (p_buf[p_from + i + j] & 127);

            if (ch < 32) {
              ch = '.';
            }

            line.append(ch);
          }
        }

        logDetail(line.toString());
      }
    } catch (Throwable e) {

    }
  }

  /**
   * False in dummy mode; otherwise true exactly when drComponent was set, and it logs the tpp.drip
   * property when it was not.
   */
  public static boolean isDrAddressValid() {
    if (isDummyMode())
      return false;

    if (drComponent != null) {
      return true;
    } else {
      logDetail("Disaster Recovery IP: " + getSystemPropertyIgnoreCase("tpp.drip") + " is not a valid IP");

      return false;
    }
  }

  /**
   * Probes the DR server by calling function 58 on port 2133 with a copy of drComponent; any
   * exception leaves the result false and only the log records which kind of failure happened.
   */
  public static boolean isDrAppRunning() {
    if (!isDrAddressValid()) {
      return false;
    }

    boolean drAppAvailable = false;

    try {
      logDetail("Checking for DR availability");

      int pass = 0;

      if (Boot.getInstance().getAsSystmOneGateway()) {
        // A gateway instance copies the component with pass 1 instead of 0.
        pass = 1;
      }

      if (drComponent != null) {
        drAppAvailable = (Boolean) PxTcpClientServer.callFunctionOnPort(copyComponent(pass, drComponent), 58, null,
            2133);
      }
    } catch (ConnectException ce) {
      logDetail("Got a connect exception - there was nothing listening on the port");
    } catch (EOFException eof) {
      logDetail("Got an eof exception - there was something listening on the port but it wasn't the app");
    } catch (java.net.SocketException se) {
      logDetail("Got a socket exception. Will not use dr server.");

      String msg = se.getMessage();

      if (msg != null) {
        logDetail(msg);
      }
    } catch (java.net.SocketTimeoutException ste) {
      logDetail("Got a socket timeout exception probably waiting on a read - dr server must not be available.");
    } catch (Throwable e) {
      logException(e);
    }

    logDetail("drAppRunning: " + drAppAvailable);

    return drAppAvailable;
  }

  /**
   * Reads the resource p_id as UTF-8 text with one class name per line and loads those classes
   * without initialising them; if the resource cannot be read, nothing is preloaded.
   */
  public void preloadClasses(String p_id) {
    ArrayList<String> ids = new ArrayList<String>();

    byte[] bytes;
    try {
      bytes = readClassBytesWithFlag(p_id,0,true);
    } catch (ClassNotFoundException e) {
      logDetail("Couldn't load class "+p_id+" - not preloading classes.");
      return;
    }

    ByteArrayInputStream bais = null;

    try {
      bais = new ByteArrayInputStream(bytes);
      InputStreamReader isr = new InputStreamReader(bais, "utf-8");
      BufferedReader br  = new BufferedReader(isr);
      String         str = br.readLine();

      while (str != null) {
        ids.add(str);
        str = br.readLine();
      }

      if (!batchedLoading) {
        // Load the classes here, sleeping after each batch
        int batchSize = 100;
        int batchSleep = 50;
        // Sleeps 50 ms after every 100 classes, spreading the loading cost over time on the
        // calling thread.
        loadClasses(ids, batchSize, batchSleep);
      } else {
        // Hand each full batch of classes to the transient thread pool
        int         batchSize  = 100;
        ArrayList<String> batch      = new ArrayList<String>(batchSize);
        int         batchCount = 1;

        while (ids.size() > 0) {
          // Takes names from the end of the list, so batches hold classes in reverse file order.
          batch.add(ids.remove(ids.size() - 1));

          if (batch.size() == batchSize) {
            // Each full batch is captured in its own final list and a new list is started next, so
            // a queued task never sees names added after it was submitted.
            final ArrayList<String> finalBatch = batch;
            JvUtilityWorkerThread wt              = new JvUtilityWorkerThread() {
                public void run() {
                  loadClassesNow(finalBatch);
                }
              };
            this.getThreadPoolTransient().submitTask("Loading classes batch " + batchCount++, wt);
            batch = new ArrayList<String>();
          }
        }

        // Any left over then process them now
        if (batch.size() > 0) {
          // The final partial batch, under 100 names, is loaded on the calling thread rather than
          // queued.
          loadClassesNow(batch);
        }
      }
    } catch (Throwable ex) {
      logException(ex);
    } finally {
      if (bais != null) {
        try {
          bais.close();
        } catch (IOException ex1) {}
      }

      if (bais != null) {
        try {
          bais.close();
        } catch (IOException ex1) {}
      }
    }
  }

  public static void disableClassLoading() {
    classLoadingEnabled = false;
  }

  private static void loadClassesNow(ArrayList<String> classNames) {
    // A batch size of Integer.MAX_VALUE turns off the pause check in loadClasses, so the sleep
    // time of -1 is never used.
    loadClasses(classNames,Integer.MAX_VALUE,-1);   // Load all classes immediately
  }
  
  /**
   * Load the classes, batchSize classes at a time with a sleep
   * of sleepTimeMs milliseconds after each run.
   * 
   * Pass Integer.MAX_VALUE as batchSize to load all classes now
   * 
   * @param classNames The names of the classes to load
   * @param batchSize  The batch size of classes to load before sleeping
   * @param sleepTimeMs The sleep time for each batch in milliseconds
   */
  private static void loadClasses(ArrayList<String> classNames, int batchSize, int sleepTimeMs) {
    Class<?> clazz = null;
    // Prefer Boot's own class loader if one is set
    ClassLoader appLoader;
    // Uses the instance's appLoader when one is set and otherwise the loader that loaded Boot, so
    // names resolve the same way as the rest of the application.
    if (instance.appLoader != null) {
      appLoader = instance.appLoader;
    } else {
      appLoader = instance.getClass().getClassLoader();
    }
    
    for (int i = 0, size = classNames.size(); i < size; i++) {
      if (classLoadingEnabled) {
        String className = classNames.get(i);

        try {
          // load the class definition without initializing it
          clazz = Class.forName(className,false,appLoader);
        } catch (Throwable ex) {
          logError("Error loading class definition for " + className);
          logException(ex);
        }

        if (i > 0) {
          // With batchSize 100 the first pause comes after index 100, that is after 101 classes
          // have loaded, then after every further 100.
          if ((batchSize != Integer.MAX_VALUE) && ((i % batchSize) == 0)) {
            try {
              Thread.sleep(sleepTimeMs);
            } catch (InterruptedException e) {}
          }
        }
      } else {
        break;
      }
    }
  }

  /**
   * The first loader registered for an id wins; a later attempt for the same id is logged as a new
   * throwable and does not replace it.
   */
  public void registerClassLoaders(Vector p_ids, ArchiveClass p_cl) {
    for (int i = 0; i < p_ids.size(); i++) {
      String key = (String) p_ids.get(i);

      if (eventBus.containsKey(key)) {
        logNewThrowable("Attempt to re-register a class loader for " + key);
      } else {
        eventBus.put(key, p_cl);
      }
    }
  }

  /**
   * Passes the value to the loader registered under p_key; an unknown key is ignored without any
   * error.
   */
  public void dispatchToLoader(String p_key, Object p_value) {
    ArchiveClass cl = (ArchiveClass) eventBus.get(p_key);

    if (cl == null) {
      return;
    }

    cl.accept(p_value);
  }

  public boolean hasLoader(String p_id) {
    return eventBus.containsKey(p_id);
  }


  /**
   * Encrypts the data with a StreamCipher built on the blob key, writes it to the blob path under
   * baseDir and returns that path.
   */
  public String encryptToBlobFile(byte[] p_data) throws IOException {
    byte[] k   = getBlobKey();
    byte[] res = transformBytes(p_data, new StreamCipher(k));
    String path = baseDir + StringTable.encryptedText091;
    writeFile(path, res);

    // ensure there isn't an old unencrypted temp file
    File tmpFile = new File(baseDir + StringTable.encryptedText092);

    // decryptBlobToFile returns an existing temp file without decrypting, so an old temp file left
    // here would be handed out instead of the new blob's contents.
    if (tmpFile.exists()) {
      tmpFile.delete();
    }

    // path of the encrypted blob
    return path;
  }

  /**
   * Returns the path of the decrypted temp file, or null when the blob is missing or cannot be
   * decoded; after a successful decrypt the encrypted blob is deleted, so only the temp copy
   * remains.
   */
  public String decryptBlobToFile() {
    String tmpFilePath = baseDir+StringTable.encryptedText092;
    File tmpFileLocation = new File(tmpFilePath); 
    
    // only decrypt once
    if (tmpFileLocation.exists()) {
      return tmpFilePath;
    }
    
    byte[] cipherKey   = getBlobKey();
    StreamCipher cipher = new StreamCipher(cipherKey);
    String path = baseDir+StringTable.encryptedText091;
    byte[] ebytes = readFileBytesOrNull(path);

    if (ebytes != null) {
      try {
        // Decoding uses the same blob key and cipher type that encryptToBlobFile used to produce
        // the blob.
        ebytes = decodeBytes(ebytes, -1, cipher, true, false);
        writeFile(tmpFilePath, ebytes);

        // free up the encrypted blob
        File blob = new File(baseDir+StringTable.encryptedText091);

        if (blob.exists()) {
          blob.delete();
        }
      } catch (IOException ex) {
        logError(StringTable.encryptedText090+" - " + path + ": " +
          ex);
        return null;
      } catch (DataFormatException de) {
        logError(StringTable.encryptedText090+" - " + path);
        logException(de);
        return null;
      }
    } else {
      return null;
    }
    
    return tmpFilePath;
  }
  
  /**
   * Derives the key once and caches it: a digest of one text padded to 24 bytes, with bytes 16 to
   * 23 replaced by the first 8 bytes of a second digest, and the 24-byte result digested again.
   */
  private byte[] getBlobKey() {
    // generate the key first time around
    if (cachedBlobKey == null) {
      synchronized (blobKeyLock) {
        if (cachedBlobKey == null) {
          // If the digest algorithm is unavailable, getInstance throws before any reassignment, so
          // this raw text encoding remains as the cached key.
          cachedBlobKey = StringTable.encryptedText094.getBytes();

          try {
            MessageDigest md = MessageDigest.getInstance(StringTable.encryptedText093);
            cachedBlobKey = md.digest(
                StringTable.encryptedText094.getBytes());
            cachedBlobKey = padKey(cachedBlobKey, 24);

            byte[] extra = md.digest(StringTable.encryptedText095.getBytes());
            extra = padKey(extra, 24);

            // Overwrites positions 16 to 23 of the padded first digest with extra[0] to extra[7].
            for (int i = 16, j = 0; j < 8; i++, j++) {
              cachedBlobKey[i] = extra[j];
            }

            cachedBlobKey = md.digest(cachedBlobKey);
          } catch (NoSuchAlgorithmException ex) {
            logError(
                StringTable.encryptedText096);
            logException(ex);
          }
        }
      }
    }

    return cachedBlobKey;
  }

  /**
   * @param p_key Bytes to copy into the key.
   * @param p_length Size of the required key.
   * @return byte[] of size p_length.
   */
  private byte[] padKey(byte[] p_key, int p_length) {
    // Copies up to p_length bytes and zero-fills the rest: a 20-byte input gives 20 bytes then
    // four zeros, and a 32-byte input is cut to its first 24.
    byte[] pKey = new byte[p_length];
    System.arraycopy(p_key, 0, pKey, 0, Math.min(p_key.length, p_length));

    return pKey;
  }

  static void logHexDump(byte[] buffer, int pos, int length) {
    String str = formatHexDump(buffer,buffer.length,length);

    logText(str);
  }

  /**
   * These methods are declared native, so their bodies come from a native library bound at run
   * time, and calling one before that library is loaded throws UnsatisfiedLinkError.
   */
  protected native void nEncrypt(byte[] pKey, byte[] pBuf, long pos, long len);

  protected native void nDecrypt(byte[] pKey, byte[] pBuf, long pos, long len);

  protected native void nInitAKey(byte[] pKey, long pos, long len);

  protected static native void nInitDllForLogging();

  protected native void nUnInitAKey(long handle);

  protected static native void nInit();

  /**
   * Builds a multi-line dump of the first bufSize bytes: an offset prefix, up to 16 hex bytes with
   * an extra gap after 8, then their characters; when pos is not -1 the row containing pos is
   * marked.
   */
  public static String formatHexDump(byte[] buffer, int bufSize, int pos) {
    // The offset column is at least 4 hex digits wide and grows for large buffers; bufSize 20
    // gives width 4, so rows start "0000" and "0010".
    int          maxLength = Math.max(4, Integer.toHexString(bufSize).length());
    StringBuilder line      = new StringBuilder(maxLength + 4);

    for (int i = 0; i < maxLength; i++) {
      line.append("0");
    }

    line.append("  ");

    StringBuilder asciiCol = new StringBuilder(bufSize);
    StringBuilder hexCol   = new StringBuilder(bufSize * 4);

    for (int i = 0; i < bufSize; i++) {
      // A row is flushed only when the byte at a 16-byte boundary is reached, so the row for bytes
      // i-16 to i-1 is written just before byte i is added.
      if ((i > 0) && ((i % 16) == 0)) {
        line.append(hexCol);
        line.append("    ");
        line.append(asciiCol);

        // Marks the row just flushed when pos falls in [i-16, i); for pos 0x13 the row starting at
        // 0x10 is marked when i reaches 0x20.
        if ((pos != -1) && (pos >= ((i - 16)) && (pos < i))) {
          line.append("  <---- Offset ");
          line.append(Integer.toHexString(pos));
        }

        line.append("\r\n");

        String number = Integer.toHexString(i);

        while (number.length() < (maxLength)) {
          number = "0" + number;
        }

        line.append(number);
        line.append("  ");

        hexCol.setLength(0);
        asciiCol.setLength(0);
      } else if ((i > 0) && ((i % 8) == 0)) {
        hexCol.append(" ");
        asciiCol.append(" ");
      }

      String s = Integer.toHexString(buffer[i] & 0xFF);

      if (s.length() < 2) {
        s = "0" + s;
      }

      hexCol.append(s);
      hexCol.append(" ");

      char c = ((char) (buffer[i] & 255));

      if (c < 32) {
        asciiCol.append(".");
      } else {
        asciiCol.append(c);
      }
    }

    if (hexCol.length() > 0) {
      // Pads the last partial row to 49 characters, 16 bytes of three characters plus the mid-row
      // gap, so its character column lines up with full rows.
      while (hexCol.length() < 49) {
        hexCol.append(" ");
      }

      line.append(hexCol);
      line.append("    ");
      line.append(asciiCol);
    }

    return line.toString();
  }

  /**
   * An interruption is logged and cuts the sleep short; no exception is passed on to the caller.
   */
  public static void sleepQuietly(long pause) {
    try {
      Thread.sleep(pause);
    } catch (InterruptedException ex) {
      logException(ex);
    }
  }

  public void setFunctionLogger(StateListener p_fl) {
    functionLogger = p_fl;
  }

  public StateListener getFunctionLogger() {
    return functionLogger;
  }

  public void setFunctionNameProvider(BootFunctionLookup p_fnp) {
    connection = p_fnp;
  }

  public BootFunctionLookup getFunctionNameProvider() {
    return connection;
  }

  /**
   * Any error while checking for the file is logged and counted as the file being absent.
   */
  private static boolean hasBlobConfig() {
    try {
      return new File(baseDir, "BlobConfig").exists();
    } catch (Throwable e) {
      logException(e);
    }

    return false;
  }

  /**
   * Checked in this order: dummy mode or running on DR gives false,
   * getIgnoreDownloadedComponents() being true gives true, otherwise the answer is whether the
   * BlobConfig file exists in baseDir.
   */
  public static boolean shouldUseDownloadedComponents(boolean onDr) {
    if (isDummyMode()) {
      return false;
    }

    if (onDr) {
      logDetail("Using socket 1");

      return false;
    } else if (getInstance().getIgnoreDownloadedComponents()) {
      logDetail("Using socket 2");

      return true;
    } else if (hasBlobConfig()) {
      logDetail("Using socket 3");

      return true;
    } else {
      logDetail("Using socket 4");

      return false;
    }
  }

  /**
   * A failed delete is only logged, so boot carries on even though the old config may be picked up
   * on the next load.
   */
  static void deleteBlobConfig() {
    try {
      if (!new File(baseDir, "BlobConfig").delete()) {
        logError("Failed to delete BlobConfig file, will start using incorrect config on next load but this is not fatal.");
      }
    } catch (Throwable e) {
      logError(
          "Failed to delete BlobConfig file, will start using incorrect config on next load but this is not fatal.");
      logException(e);
    }
  }

  /**
   * Returns nonce, then ciphertext, then a 16-byte tag in one array, so a 100-byte input becomes
   * 128 bytes; it returns null for a null input, a null key or a key that is not exactly 32 bytes.
   */
  public static byte[] encryptAesGcm(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2) {
    byte[] ret;

    if (paramArrayOfByte1 == null) {
      return null;
    }

    if (paramArrayOfByte2 == null) {
      return null;
    }

    if (paramArrayOfByte2.length != 256 / 8) {
      logDetail("Key must be 256 bits (32 bytes) long.");

      return null;
    }

    GCMBlockCipher encrCipher = new GCMBlockCipher(new AESEngine());
    ret = new byte[paramArrayOfByte1.length + 12 + 16];

    // random 12 byte nonce, stored in front of the cipher text
    byte[] nonce = new byte[12];
    secureRandom.nextBytes(nonce);
    System.arraycopy(nonce, 0, ret, 0, nonce.length);

    KeyParameter          encrKey = new KeyParameter(paramArrayOfByte2);
    AEADParameters        parameters = new AEADParameters(encrKey, 16 * 8, nonce);

    encrCipher.init(true, parameters);

    // Ciphertext is written after the 12 nonce bytes, and doFinal appends the rest plus the tag at
    // retIndex + 12.
    int retIndex = encrCipher.processBytes(paramArrayOfByte1, 0, paramArrayOfByte1.length, ret, 12);

    try {
      encrCipher.doFinal(ret, retIndex + 12);
    } catch(Throwable e) {
      logException(e);
      return null;
    }

    return ret;
  }

  /**
   * Expects the layout encryptAesGcm produces: it reads the nonce from the first 12 bytes and
   * decrypts the rest into data.length - 28 bytes, then returns null when the tag does not verify.
   */
  public static byte[] decryptAesGcm(byte[] data, byte[] paramArrayOfByte2, boolean showException) {
    if (data == null) {
      return null;
    }

    if (paramArrayOfByte2 == null) {
      return null;
    }

    if (paramArrayOfByte2.length != 256 / 8) {
      logDetail("Key must be 256 bits (32 bytes) long.");

      return null;
    }

    GCMBlockCipher encrCipher = new GCMBlockCipher(new AESEngine());
    byte[] ret         = new byte[data.length - 12 - 16];

    byte[] nonce          = new byte[12];
    System.arraycopy(data, 0, nonce, 0, nonce.length);

    KeyParameter encrKey = new KeyParameter(paramArrayOfByte2);

    AEADParameters parameters = new AEADParameters(encrKey, 16 * 8, nonce);
    encrCipher.init(false, parameters);

    // The tag stays in the input passed to processBytes; GCM holds it back and checks it in
    // doFinal, which is why the output is sized without it.
    int retIndex = encrCipher.processBytes(data, 12, data.length - 12, ret, 0);

    try {
      encrCipher.doFinal(ret, retIndex);
    } catch(InvalidCipherTextException e) {
      logDetail("MAC doesn't match, the input data is probably corrupted, or the key is incorrect.");
      
      // showException decides only whether the stack trace is logged; the result is null either
      // way.
      if (showException) {
        logException(e);
      }
      
      return null;
    } catch(Throwable e) {
      logDetail("Unhandled throwable decrypting bytes.");
      
      if (showException) {
        logException(e);
      }

      return null;
    }

    return ret;
  }
}
