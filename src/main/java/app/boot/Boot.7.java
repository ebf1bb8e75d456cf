/*
 * Boots the client: it finds, defines and caches application classes, keeps the registry of server
 * components and fails over to a recovery server, writes the fast-patch archive, and restarts the
 * JVM when its heap size does not fit physical memory. To load a class, loadClassInternal checks
 * cacheMap, then getClassBytes checks handlerMap and the source registry, and finally
 * readClassBytesFromArchiveSource reads from a jar or from the indexed archive held in
 * componentRegistry. The static baseDir and the componentRegistry field must be set before any
 * file or archive read, because every path and archive lookup uses them.
 */
package app.boot;

import com.sun.management.OperatingSystemMXBean;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * One instance, reached through getInstance(), holds the class caches and the loader state, while
 * the component, memory and socket helpers are static.
 */
public final class Boot {

	public static final int PX_1 = 100;
  public static final int PX_2 = 102;
  public static final int PX_3 = 103;
  public static final int PX_4 = 104;
  public static final int PX_6 = 107;
  public static final int PX_7 = 109;
  public static final int PX_8 = 110;
  public static final int PX_9 = 111;
  public static final int EXIT_CODE_200 = 200;
  public static final int EXIT_CODE_204 = 204;
  public static final int EXIT_CODE_205 = 205;
  public static final int EXIT_CODE_207 = 207;
	protected static final int JAZ_TYPE_DATA = 2;
  protected static final int MODE_SYNC = 5;

	protected static final int JAZ_TYPE_IMAGES = 1;
  protected static final int KIND_2 = 2;

  protected static final int FLAG_ON = 1;
  public static boolean debugLogging = false;
  private static boolean globalOptionSet = false;

  public static final String serverLauncherScript = "runServerLauncher.bat";
  /**
   * Matches three dotted octets, each from 0 to 255 and each followed by a dot, which is the first
   * three parts of a dotted-quad address.
   */
  protected static final String ipv4OctetPattern = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}";

  /**
   * Fills names and crcs from the fast-patch archive and discards the entry bodies into a
   * throwaway list. On failure the error is logged and the lists may be left partly filled.
   */
  public void getFastpatchCrcs(final ArrayList names, final ArrayList crcs) {
    try {
      readFastPatchArchive(names, new ArrayList(), crcs);
    } catch (Throwable t) {
      logException(t);
    }
  }

  /**
   * Archive layout before encoding: an int count, then for each entry a UTF name, an int length
   * and the body. The names and bytes lists are parallel and must have the same size.
   */
  private void writeFastpatchArchive(final ArrayList names, final ArrayList bytes) throws IOException {
    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    final DataOutputStream dos = new DataOutputStream(bos);
    final int count = names.size();

    // no files: leave an empty archive
    if (count == 0) {
      // Zero entries produce a zero-length archive file, not one holding a count of 0.
      final File jaz = new File(baseDir + fastPatchArchive);
      jaz.delete();
      jaz.createNewFile();
      return;
    }

    // write the entry count, then each name, length and body
    dos.writeInt(count);

    for (int i = 0; i < count; i++) {
      dos.writeUTF((String) names.get(i));
      final byte[] entry = (byte[]) bytes.get(i);
      dos.writeInt(entry.length);
      dos.write(entry, 0, entry.length);
    }

    // cat the stream to memory
    bos.flush();
    dos.close();
    byte[] bytesOut = bos.toByteArray();
    // The length is taken before encoding, and the copy offsets below use this value.
    final int bytesOutLength = bytesOut.length;

    // pick 16 random bytes of the output as the key
    final byte[] mapping = new byte[16];
    // Each key byte is copied from a random position in the serialized output, so the key varies
    // from one write to the next.
    for (int i = 0; i < 16; i++) {
      final int index = (int) (Math.random() * bytesOut.length);
      mapping[i] = bytesOut[index];
    }

    final ByteDeltaCodec codec = new ByteDeltaCodec(mapping);

    // encode the output with the key
    try {
      bytesOut = transformBytes(bytesOut, codec);
    } catch (Throwable t) {
      logDetail(StringTable.encryptedText089);
      logException(t);
    }

    // interleave the key bytes with the encoded output and write the archive
    final byte[] jazBytes = new byte[bytesOut.length + 16];
    // Interleaves the key with the output: for output length L the file is L+16 bytes, with key
    // bytes 0–1 at offsets 0–1, output bytes 0–15 at 2–17, key bytes 2–7 at 18–23, the rest of the
    // output at 24 to L+7, and key bytes 8–15 at L+8 to L+15. For example, with L=100 the key sits
    // at 0–1, 18–23 and 108–115.
    System.arraycopy(mapping, 0, jazBytes, 0, 2);
    System.arraycopy(mapping, 2, jazBytes, 2 + 16, 6);
    System.arraycopy(mapping, 2 + 6, jazBytes, 2 + 6 + bytesOutLength, 8);
    System.arraycopy(bytesOut, 0, jazBytes, 2, 16);
    System.arraycopy(bytesOut, 16, jazBytes, 2 + 16 + 6, bytesOutLength - 16);
    writeFile(baseDir + fastPatchArchive, jazBytes);
  }

  /**
   * Writes each body to a file of the same name under the relative fp directory, using the list
   * order.
   */
  private void writeFastpatchFiles(final ArrayList names, final ArrayList bytes) throws IOException {
    final int count = names.size();

    for (int i = 0; i < count; i++) {
      final String fileName = (String) names.get(i);

      writeFile("fp\\" + fileName, (byte[]) bytes.get(i));
    }
  }

  /**
   * Turns class file paths into class names and, only when the flag is set, stores their bytes in
   * handlerMap so that getClassBytes returns them ahead of any archive. The count is logged even
   * when nothing is stored.
   */
  private void loadFastpatchFiles(final ArrayList names, final ArrayList bytes, boolean loadFromDemoArchive) {
    final int count = names.size();

    for (int i = 0; i < count; i++) {
      final String fileName = (String) names.get(i);
      // Drops the six-character ".class" suffix and turns backslashes into dots, so "a\b\C.class"
      // becomes "a.b.C".
      final String dotFileName = fileName.substring(0, fileName.length() - 6).replace('\\', '.');
      final byte[] classBytes = (byte[]) bytes.get(i);

      if (loadFromDemoArchive) {
        storeServerClass(dotFileName, classBytes);
      }
    }

    logDetail("PS: " + count);
  }

  /**
   * Tries only the all-lowercase and all-uppercase forms of the name, so a property set in mixed
   * case is not found.
   */
  private static String getSystemPropertyIgnoreCase(String propName) {
    String ret = System.getProperty(propName.toLowerCase());

    if (ret == null) {
      ret = System.getProperty(propName.toUpperCase());
    }

    return ret;
  }

  /**
   * Parses "app;host", where each part is "name(ip)" or a plain ip, and rebuilds the component
   * lists with one kind-2 entry per part. For example, "a(b);c" adds ip "b" with name "a", then ip
   * "c" with an empty name.
   */
  private static void configureComponentSpec(final String propAll) {
    if (propAll != null) {
      // Clearing active lets getClassBytes use the source registry for matching class names.
      active = false;
    }

    String propApp = propAll;
    String propHost = null;
    // A ';' at position 0 gives split 0, so the whole string is treated as the app part.
    final int split = propAll.indexOf(';');

    // text before a ';' and text after it are each added as a component
    if (split > 0) {
      propApp = propAll.substring(0, split);
      propHost = propAll.substring(split + 1, propAll.length());
    }

    // initialise component list
    PxComponentPc.resetLists();

    if ((propApp != null) && (propApp.trim().length() > 0)) {
      final String[] details = splitComponentSpec(propApp);
      PxComponentPc.addComponent(2, details[1], details[1], details[1],
                                       true, "", details[0]);
    }

    if ((propHost != null) && (propHost.trim().length() > 0)) {
      final String[] details = splitComponentSpec(propHost);
      PxComponentPc.addComponent(2, details[1], details[1], details[1],
                                       true, "", details[0]);
    }
  }

  /**
   * Returns {name, ip}. For "srv(x)" the result is {"srv", "x"}, and the last character is dropped
   * on the assumption that it is ')'. Without '(' the result is {"", entry}.
   */
  private static String[] splitComponentSpec(final String entry) {
    final String[] ret = new String[] { "", "" };

    // an entry may be given as FQDN(ip)
    final int splitFQDN = entry.indexOf('(');

    if (splitFQDN == -1) {
      ret[1] = entry;
    } else {
      ret[1] = entry.substring(splitFQDN + 1, entry.length() - 1);
      ret[0] = entry.substring(0, splitFQDN);
    }

    return ret;
  }

  /**
   * The recovery server that failOverToSecondary copies into the component lists. It is logged and
   * copied without a null check.
   */
  private static PxComponentPc drComponent = null;

  /**
   * Returns false and leaves the lists untouched when the recovery app is not running. Otherwise
   * it rebuilds the lists around drComponent and initialises it as the app server.
   */
  public static boolean failOverToSecondary() {
    if (getInstance().getAsOfficeClient()) {
      logDetail("Attempting switch to Secondary App on IP: " + drComponent);
    }

    if (!isDrAppRunning()) {
      logDetail("The Disaster Recovery Server (" + drComponent + ") is unavailable.");
      return false;
    }

    logDetail("Failing over to " + drComponent);

    // Captured before resetLists so this entry survives the reset, and it is restored with
    // setPxComponent afterwards.
    final PxComponentPc back = PxComponentPc.getAnAppropriate(3);

    PxComponentPc.resetLists();
    PxComponentPc.addComponent(copyComponent(2, drComponent));
    PxComponentPc.addComponent(copyComponent(6, drComponent));

    final PxComponentPc pc = copyComponent(3, drComponent);

    setPxComponent(back);

    getInstance().initAppServer(pc);

    return true;
  }

  /**
   * Builds a component of the given kind that takes every address and name from the source, with
   * the flag always true.
   */
  private static PxComponentPc copyComponent(final int kind, final PxComponentPc component) {
    final String ip = component.getIpInternal();
    final String ipExt = component.getIpExternal();
    final String ipBack = component.getIpBackEnd();
    final String hostName = component.getHostName();
    final String hostFQDN = component.getFullyQualifiedDomainName();
    return new PxComponentPc(kind, ip, ipExt, ipBack, true, hostName, hostFQDN);
  }


  /**
   * Clears the app lists first, so initAppServer adds the new server's entries to an empty set.
   */
  public void reinitAppServer(final PxComponentPc pc) {

    if (debugLogging) {
      final PxComponentPc was = PxComponentPc.getAnAppServer();
      if (was != null) {
        logDetail("Re-initting App Server. Was " + was.getHostName());
      } else {
        logDetail("Re-initting App Server. Was null");
      }
    }

    PxComponentPc.resetAppLists();
    initAppServer(pc);
  }

  /**
   * Registers the app server under its own kind and again under kinds 8, 9, 5, 4, 11, 10, 13, 14
   * and 15, all with the same addresses and names. It then marks the server as initialised.
   */
  public void initAppServer(final PxComponentPc pc) {
    PxComponentPc app = pc;

    // use the load balancer's address in place of the given app server
    if (ignoreDownloadedComponents) {
      // The load-balancer address fills all three address slots of the replacement kind-3
      // component.
      final String old = pc.getIp();
      final String lbIp = PxComponentPc.getLoadBalancer().getIp();
      app = new PxComponentPc(3, lbIp, lbIp, lbIp);
      logDetail("Trying to init app server components but ignoring " + old + ", using " + lbIp + " instead.");
    }

    PxComponentPc.addComponent(app);
    PxComponentPc.addComponent(8, app.getIpInternal(), app.getIpExternal(), app.getIpBackEnd(),
                               true, app.getHostName(), app.getFullyQualifiedDomainName());
    PxComponentPc.addComponent(9, app.getIpInternal(), app.getIpExternal(), app.getIpBackEnd(),
                               true, app.getHostName(), app.getFullyQualifiedDomainName());
    PxComponentPc.addComponent(5, app.getIpInternal(), app.getIpExternal(), app.getIpBackEnd(),
                               true, app.getHostName(), app.getFullyQualifiedDomainName());

    PxComponentPc.addComponent(4, app.getIpInternal(), app.getIpExternal(), app.getIpBackEnd(),
                               true, app.getHostName(), app.getFullyQualifiedDomainName());
    PxComponentPc.addComponent(11, app.getIpInternal(), app.getIpExternal(), app.getIpBackEnd(),
                               true, app.getHostName(), app.getFullyQualifiedDomainName());
    PxComponentPc.addComponent(10, app.getIpInternal(), app.getIpExternal(), app.getIpBackEnd(),
                               true, app.getHostName(), app.getFullyQualifiedDomainName());
    PxComponentPc.addComponent(13, app.getIpInternal(), app.getIpExternal(), app.getIpBackEnd(),
                               true, app.getHostName(), app.getFullyQualifiedDomainName());
    PxComponentPc.addComponent(14, app.getIpInternal(), app.getIpExternal(), app.getIpBackEnd(),
                               true, app.getHostName(), app.getFullyQualifiedDomainName());
    PxComponentPc.addComponent(15, app.getIpInternal(), app.getIpExternal(), app.getIpBackEnd(),
                               true, app.getHostName(), app.getFullyQualifiedDomainName());

    appServerInitted = true;

    if (debugLogging) {
      if (app != null) {
        logDetail("Initted App Server. Now " + app.getHostName());
      }
      PxComponentPc.dumpToLog();
    }

  }

  /**
   * ignoreDownloadedComponents switches initAppServer to the load balancer. appServerInitted is
   * only ever set to true in this code.
   */
  private boolean ignoreDownloadedComponents = false;
  private boolean localOptionSet = false;
  private boolean appServerInitted = false;

  public boolean isAppServerInitted() {
    return appServerInitted;
  }

  /**
   * active is cleared by configureComponentSpec. batchedLoading, when true, skips the
   * source-registry lookup in getClassBytes.
   */
  private static boolean active = true;
  private static boolean batchedLoading = false;
  /**
   * Maps class names to bytes stored by loadFastpatchFiles. getClassBytes checks it before any
   * archive read.
   */
  private HashMap handlerMap = new HashMap();
  private HashMap serverClassBytesAtStartup = new HashMap();
  /**
   * Maps class names to classes defined by loadClassInternal, so each name is defined once until
   * removeLoadedClass drops it.
   */
  private HashMap cacheMap = new HashMap();
  /**
   * Name prefixes that decide which classes this loader defines itself and which ones it passes to
   * the parent loader.
   */
  private String encodedPartK = "zwq";
  private String encodedPartL = "aserju";
  private String encodedPartM = "jouzzq";
  private String encodedPartO = "thuepe";
  private String encodedPartC = "917-qlmgansSy";
  private String encodedPartP = "fhibnmifhbnmbrovv";
  private DelegatingClassLoader appLoader = null;
  /**
   * Root directory for the fast-patch archive and MemConfig.bin. It must be set before those files
   * are used.
   */
  public static String baseDir = null;

  /**
   * Default jar name. readClassBytesFromArchiveSource uses the indexed archive only when this
   * exact value is passed as the path.
   */
  private static String bootJarName = "booty.jar";
  private static String fastPatchArchive = "\\fp1.jaz";
  private static int copyBufferSize = 8 * 1024;

  /**
   * Copies in 8 KiB chunks, applies the source's modification time through reserveFileSpace, then
   * compares CRCs. It returns false on any exception or CRC mismatch.
   */
  private static boolean copyFile(final String from, final String to) {
    try {
      final byte[] transfer = new byte[copyBufferSize];
      final FileInputStream fis = new FileInputStream(from);
      final FileOutputStream fos = new FileOutputStream(to);
      int count = fis.read(transfer);

      while (count != -1) {
        fos.write(transfer, 0, count);
        count = fis.read(transfer);
      }

      fis.close();
      fos.close();
      final File f = new File(from);
      reserveFileSpace(new File(to), f.lastModified());
    } catch (Throwable t) {
      logException(t);
      return false;
    }

    if (getFileCrc(from) != getFileCrc(to)) {
      return false;
    }

    return true;
  }

  public ResourceIndex componentRegistry = null;
  private int attempts = 0;
  private int classesLoaded = 0;
  private SourceRegistry sourceRegistry = new SourceRegistry();

  /**
   * Storing the same name twice replaces the earlier bytes.
   */
  private synchronized void storeServerClass(final String name, final byte[] body) {
    handlerMap.put(name, body);
  }

  /**
   * Returns the live map, so callers share it with storeServerClass.
   */
  public synchronized HashMap getServerClassNames() {
    return handlerMap;
  }

  public synchronized HashMap getServerClassNamesAtStartup() {
    return serverClassBytesAtStartup;
  }

  /**
   * Only the cache entry is dropped, so a later load of the same name goes through getClassBytes
   * and defineClassBytes again.
   */
  public synchronized void removeLoadedClass(final String key) {
    if (cacheMap.remove(key) == null) {
      logDetail("!!! Failed to delete class " + key + " its hasn't been loaded yet??");
    } else {
      logDetail("!!! Successfully deleted class " + key);
    }
  }

  /**
   * Returns null instead of throwing when no bytes are found, and the missing name is logged.
   */
  protected synchronized Class loadClassQuietly(final String name) {
    try {
      return loadClassInternal(name, true);
    } catch (ClassNotFoundException cnfe) {
      if ((name != null) && name.endsWith("PartitionAssert")) {
        logDetail("Tried to load missing class " + name + " (but it's a PartitionAssert class so it's probably fine that it doesn't exist)");
      } else {
        logDetail("!!! Tried to load missing class " + name);
      }
    }
    return null;
  }

  /**
   * Serves classes from the cache, defines matching names from bytes, and delegates every other
   * name to the parent loader.
   */
  protected synchronized Class loadClassInternal(final String name, boolean resolveIt) throws ClassNotFoundException {
    final Class c = (Class) cacheMap.get(name);

    if (c != null) {
      return c;
    }

    // A class is defined locally if it starts with encodedPartK or equals the special constant,
    // and it does not equal encodedPartP (ignoring case) and does not start with encodedPartM or
    // encodedPartC.
    if (((name.startsWith(encodedPartK)) || (name.equals(StringTable.encryptedText069))) && !name.equalsIgnoreCase(encodedPartP) &&
        !name.startsWith(encodedPartM) && !name.startsWith(encodedPartC)) {

      final byte[] b = getClassBytes(name);

      if (b == null) {
        throw new ClassNotFoundException();
      }

      Class ret = null;

      try {
        ret = appLoader.defineClassBytes(name, b);
      } catch (ClassFormatError cfe) {
        final String error = cfe.getMessage();
        logDetail("ClassFormatError loading class " + name + ": " + error);

        // A malformed class ends the process with code 101 in dummy mode, or shows a dialog and
        // exits with code 200 otherwise.
        if (isDummyMode()) {
          exitWith(101);
        } else {
          MessageDialog.showCriticalError("Fatal Error", "A fatal error was encountered while loading a resource and SystmOne must restart.\n\nIf this error reoccurs report this problem to your local helpdesk.");

          try {
            exitWith(EXIT_CODE_200);
          } catch (Throwable t) {
            try {
              System.out.println();
              System.out.println("!!! Failed to exit cleanly. Emergency exit. !!!");
              System.out.println();
            } catch (Throwable ignore) {
            }

            // Reached only if exitWith itself throws.
            System.exit(999);
          }
        }

        // Reached only if exitWith returns without ending the process.
        throw cfe;
      }

      if (ret == null) {
        throw new ClassFormatError();
      }

      // Resolution failures are logged, and the class is still cached and returned.
      try {
        if (resolveIt) {
          appLoader.resolveClassNow(ret);
        }
      } catch (Throwable t) {
        logException(t);
      }

      cacheMap.put(name, ret);
      return ret;
    } else {
      return appLoader.loadFromParent(name);
    }
  }

  /**
   * Checks three sources in order: bytes stored in handlerMap, a ready source in the registry
   * (when not batched and not active), and then archive type 2 for names starting with
   * encodedPartL or encodedPartO, or type 0 for all others. Archive reads here pass removeBadFiles
   * false, so read failures are neither logged nor retried.
   */
  protected byte[] getClassBytes(final String className) throws ClassNotFoundException {
    byte[] ret = (byte[]) handlerMap.get(className);

    if (ret == null) {
      if (!batchedLoading) {
        if (!active && className.startsWith(encodedPartK)) {
          // The registry key is the name up to the first dot at or after index 4. For example,
          // "abcde.f.G" gives "abcde".
          final int index = className.indexOf(".", 4);
          final String k = className.substring(0, index);

          final ResourceSource o = (ResourceSource) sourceRegistry.get(k);

          if ((o != null) && o.isReady()) {
            return o.getBytes(className);
          }
        }
      }

      if (className.startsWith(encodedPartL) || className.startsWith(encodedPartO)) {
        ret = readClassBytesFromSource(className, 2, true, bootJarName, false);
      } else {
        ret = readClassBytesFromSource(className, 0, true, bootJarName, false);
      }
    }

    return ret;
  }

  /**
   * Strips the type-1 prefix and reports whether archive 1 has an entry under the remaining name.
   * It returns false if the lookup throws ClassNotFoundException.
   */
  public boolean isLoadedClass(final String classname) {
    boolean hasIt = false;

    try {
      final String key = classname.substring(getPrefix(1).length());
      final ArchiveIndex index = componentRegistry.getArchive(1);
      final ArchiveEntry entry = (ArchiveEntry) index.entries.get(key);
      hasIt = (entry != null);
    } catch (ClassNotFoundException cnfe) {
    }

    return hasIt;
  }

  public byte[] getJazzClassBytes(final String className) throws ClassNotFoundException {
    return readClassBytes(className, 1);
  }


  protected byte[] getDefaultClassBytes(final String className) throws ClassNotFoundException {
    return readClassBytes(className, 0);
  }


  private byte[] readClassBytes(final String className, final int type) throws ClassNotFoundException {
    return readClassBytesWithFlag(className, type, true);
  }

  /**
   * The following overloads only fill in defaults: the default jar, and removeBadFiles true,
   * except that readClassBytesFromArchive passes type 0 with codecs off and a given index.
   */
  protected byte[] readClassBytesWithFlag(final String className, final int type, final boolean codecsEnabled) throws ClassNotFoundException {
    return readClassBytesFromJar(className, type, codecsEnabled, bootJarName);
  }

  protected byte[] readClassBytesFromJar(final String className, final int type, final boolean codecsEnabled, final String jarPath) throws ClassNotFoundException {
    final boolean removeBadFiles = true;
    return readClassBytesFromSource(className, type, codecsEnabled, jarPath, removeBadFiles);
  }

  protected byte[] readClassBytesFromSource(final String className, final int type, final boolean codecsEnabled,
                                                  final String jarPath, final boolean removeBadFiles) throws ClassNotFoundException {
    return readClassBytesFromArchiveSource(className, type, codecsEnabled, jarPath, removeBadFiles, componentRegistry.getArchive(type));
  }

  protected byte[] readClassBytesFromArchive(final String className, final ArchiveIndex ai) {
    return readClassBytesFromArchiveSource(className, 0, false, bootJarName, true, ai);
  }

  /**
   * Reads from a real jar when the name is the special constant or the path is not the default
   * jar. Otherwise it reads from the indexed archive and decodes the bytes, and it returns null if
   * nothing is found or a logged error occurs.
   */
  protected byte[] readClassBytesFromArchiveSource(String className, final int type, final boolean codecsEnabled,
                                                         final String jarPath, final boolean removeBadFiles,
                                                         final ArchiveIndex zip) {
    int fileID = 0;
    byte[] bytes = null;
    final String prefix = getPrefix(type);

    try {
      if ((className.equals(StringTable.encryptedText069)) || !jarPath.equals(bootJarName)) {
        final String entryName = className.replace('.', '/') + ".class";
        final JarFile zf = new JarFile(jarPath);
        final ZipEntry ze = zf.getEntry(entryName);

        if (ze == null) {
          throw new ResourceLoadException("Failed to load " + entryName + " from " + jarPath);
        } else {
          // The buffer is sized from the entry's declared size, and the loop stops early at end of
          // stream.
          final int sizeZE = (int) ze.getSize();
          bytes = new byte[sizeZE];

          InputStream is = zf.getInputStream(ze);
          int offset = 0;

          do {
            final int read = is.read(bytes, offset, sizeZE - offset);

            if (read == -1) {
              break;
            }

            offset += read;
          } while (offset != sizeZE);

          // A short read is only logged, and the partly filled buffer is still returned.
          if (offset != sizeZE) {
            logDetail("Problem reading from jar");
          }
        }
      } else {
        boolean netError = false;

        // Types 0 and 2 retry on read failures, but only when codecs are off, because the next
        // branch clears netError.
        if ((type == 0) || (type == 2)) {
          netError = true;
        }

        boolean exit = false;

        if (codecsEnabled) {
          // strip the prefix before looking the class up in the archive
          className = className.substring(prefix.length());
          netError = false;
        }

        // repeated while a failed read is to be retried
        while (!exit) {
          // Each pass ends the loop unless the catch below sets exit back to false.
          exit = true;

          try {
            // The lock on zip.source keeps one thread's seek and readFully together.
            final ArchiveEntry ae = (ArchiveEntry) zip.entries.get(className);
            synchronized (zip.source) {
              if (ae != null) {
                // The entry's id field gives the byte count, its size field the seek position, and
                // its offset field is passed to decodeBytes.
                final int length = ae.id;
                final int sizeZF = ae.size;
                final int offsetZF = ae.offset;

                bytes = new byte[length];
                zip.source.seek(sizeZF);
                zip.source.readFully(bytes);

                boolean op1 = true;
                boolean op2 = true;

                // Type 1 entries are decoded with both flags false, while other types use both
                // flags true.
                if (type == 1) {
                  op2 = false;
                  op1 = false;
                }

                bytes = decodeBytes(bytes, offsetZF, zip.codec, op2, op1);
              } else {
                // A missing entry leaves bytes null, and this is only logged when removeBadFiles
                // is set.
                if (removeBadFiles) {
                  logDetail("Got null looking for file in jazz " + zip);
                  logDetail("Trimmed file name [" + className.trim() + "]");
                  logException(new RuntimeException("Failed to find class " + className + " looks like its not on the client (obsolete class?"));
                }
              }
            }
          } catch (Throwable t) {

            // With removeBadFiles false, the error is dropped and the loop ends. With netError
            // set, the read is retried with no limit.
            if (removeBadFiles) {
              if (netError) {
                logDetail("Failed to find class - looks like a Local Area Network problem");
                logException(t);

                exit = false;
              } else {
                // Rethrown to the outer handler, which passes ResourceLoadException on to the
                // caller and logs anything else.
                throw t;
              }
            }
          }
        }
      }

    } catch (ResourceLoadException pe) {
      throw pe;
    } catch (Throwable trans) {
      logException(trans);
    }

    // attempts adds up the bytes returned, and classesLoaded counts the successful reads.
    if (bytes != null) {
      attempts += bytes.length;
      classesLoaded++;

      if ((classesLoaded % 100) == 0) {
      }
    }

    return bytes;
  }

  /**
   * The socket helpers below only delegate to the NetworkUtility singleton.
   */
  public static boolean checkSocket(Socket s, int in, int out, boolean force) {
    return NetworkUtility.getInstance().setKeepAliveOnSocket(s, in, out, force);
  }

  public static void setSocketTimeouts(int socketOperationTimeout,
                                       int keepAliveTimeOut, int SocketTimeout,
                                       boolean retryAfterSocketTimeout
  ) {
    NetworkUtility.getInstance().applyKeepAlive(socketOperationTimeout,
        keepAliveTimeOut, SocketTimeout, retryAfterSocketTimeout);
  }

  public static boolean checkSocketChannel(SocketChannel s, int in, int out,
                                           boolean force) {
    return NetworkUtility.getInstance().setKeepAliveOnChannel(s, in, out, force);
  }

  /**
   * Returns the total physical memory in bytes. It uses the JVM's OperatingSystemMXBean when the
   * tpp.os property is unset, and BootUtility otherwise.
   */
  public static long getTotalPhysicalMemory() {
    long mem = -1;

    if (!hasNoTppOsProperty()) {
      final OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
      final long nMEM = osBean.getTotalPhysicalMemorySize();
      mem = nMEM;
    } else {
      final BootUtility bu = BootUtility.getInstance();
      mem = bu.getMemorySize() * 1024L;   //convert to bytes
    }

    return mem;
  }

  /**
   * Compares the JVM's maximum heap with a target heap size and restarts with a new -Xmx when they
   * differ. It skips the check if the memory size is negative.
   */
  private static void checkMemoryAllocation() {
    final Runtime rt = Runtime.getRuntime();
    final long mem = getTotalPhysicalMemory();   // total physical memory in bytes, negative if unknown
    if (mem < 0) {
      logDetail("Warning: unable to determine memory size of machine; skipping memory check");
      return;
    }

    // Adding 1 rounds up even on an exact multiple, so 8 GiB of memory gives 8193 MB.
    final int totalMemMB = 1 + (int) (mem / (1024 * 1024));    // round up
    final int currentMemMB = 1 + (int) (rt.maxMemory() / (1024 * 1024));    // round up

    logDetail("Currently allocated " + currentMemMB + " / " + totalMemMB + " Mb");

    // A missing or unreadable file gives 0, which is the default config.
    long lMemConfig = readMemConfig();
    logDetail("Memory config = " + lMemConfig);

    int minHeapMB = getMinHeapMb(lMemConfig);
    int maxHeapMB = getMaxHeapMb(lMemConfig);

    // take 3/8 of physical memory, kept within the configured bounds
    final int normalMemMB = Math.max(Math.min(totalMemMB * 3 / 8,
                                                    maxHeapMB), minHeapMB);
    // Example: 8193 MB of memory with config 0 gives 8193*3/8 = 3072, which is capped at 512. Any
    // other current size then restarts with exit code 205 and "-Xmx512m".
    if (currentMemMB != normalMemMB) {
      logDetail("Re-allocating to " + normalMemMB + " Mb");
      shutdownWithCode(EXIT_CODE_205, "-Xmx" + normalMemMB + "m");
    }
  }

  /**
   * Config 0 gives 64 MB, configs 1 and 2 give 256 MB, and any other value is logged and falls
   * back to 64 MB.
   */
  public static int getMinHeapMb(long memConfigFlag) {
    if (memConfigFlag == 0) {
      return 64;
    } else if (memConfigFlag == 1) {
      return 256;
    } else if (memConfigFlag == 2) {
      return 256;
    } else {
      logDetail("Unrecognised memory config " + memConfigFlag + " - will use default config.");
      return 64;
    }
  }

  /**
   * Config 0 gives 512 MB, configs 1 and 2 give 1024 MB, and any other value is logged and falls
   * back to 512 MB.
   */
  public static int getMaxHeapMb(long memConfigFlag) {
    if (memConfigFlag == 0) {
      return 512;
    } else if (memConfigFlag == 1) {
      return 1024;
    } else if (memConfigFlag == 2) {
      return 1024;
    } else {
      logDetail("Unrecognised memory config " + memConfigFlag + " - will use default config.");
      return 512;
    }
  }

  static boolean hasNoTppOsProperty() {
    return System.getProperty("tpp.os") == null;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////
  // read from and write to a local file, containing the (long) value of the memory config
  ///////////////////////////////////////////////////////////////////////////////////////////

  private static long readMemConfig() {
    // Stays 0 when the file does not exist or the read fails.
    long result = 0;
    DataInputStream dis = null;
    FileInputStream fis = null;

    try {
      final File f = new File(baseDir, "MemConfig.bin");

      if (f.exists()) {
        fis = new FileInputStream(f);
        dis = new DataInputStream(fis);
        result = dis.readLong();
      }

    } catch (Throwable t) {
      logException(t);
    } finally {
      if (dis != null) {
        try {
          dis.close();
        } catch (Throwable e) {
          logException(e);
        }
      }

      if (fis != null) {
        try {
          fis.close();
        } catch (Throwable e) {
          logException(e);
        }
      }
    }

    return result;
  }

  /**
   * Overwrites MemConfig.bin with one 8-byte long. On failure it logs the exception message and
   * returns false, and the new value applies from the next checkMemoryAllocation.
   */
  public static boolean writeMemConfig(long memConfigFlag) {
    boolean result = true;
    DataOutputStream dos = null;
    FileOutputStream fos = null;

    try {
      final File f = new File(baseDir, "MemConfig.bin");

      fos = new FileOutputStream(f);
      dos = new DataOutputStream(fos);
      dos.writeLong(memConfigFlag);

    } catch (Throwable t) {
      result = false;
      final String msg = t.getMessage();
      logError(msg);
    } finally {
      if (dos != null) {
        try {
          dos.close();
        } catch (Throwable e) {
          logException(e);
        }
      }

      if (fos != null) {
        try {
          fos.close();
        } catch (Throwable e) {
          logException(e);
        }
      }
    }

    return result;
  }

}
