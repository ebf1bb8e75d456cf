/*
 * Starts the program. First startServer reads string constants, builds the working directories
 * from the JVM working directory, and reads system properties and command-line switches into local
 * flags. Those flags are then copied onto the single Boot instance. Next it enforces process-wide
 * rules: restricted hosts, the client marker file, the instance port and the security manager. It
 * loads support archives into the resource index, then either checks code and applies fast patches
 * as a standalone server or connects to the LAN and central server. Last, it may load and
 * construct the application's main class through a delegating class loader. Static fields hold
 * directories and debug switches read elsewhere, and instance fields hold per-run modes.
 */
package app.boot;

import java.beans.Beans;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import javax.security.auth.x500.X500Principal;

/**
 * Holds boot state in two places: static members for paths and global switches, and instance
 * members for run modes. The run modes are set on the object returned by getInstance while
 * startServer runs.
 */
public final class Boot {
  public static final String VERSION_FILE_NAME = "version.srv";

  /**
   * Reads straight from StringTable; startServer calls StringTable.decryptFields before it reads
   * any StringTable value itself.
   */
  public static String getReleaseTag() {
    return StringTable.RELEASE_TAG;
  }

  /**
   * Stays null unless the tpp.drip property names a key that matches IPV4_PATTERN.
   */
  private static PxComponentPc drComponent = null;
  private static final int smallBufferSize = 64;
  private static final int mediumBufferSize = 512;
  private static final int MEDIUM_BUFFER_SIZE = 256;
  private static final int BUFFER_SIZE = 1024;
  /**
   * 1000 * 60 = 60000 milliseconds.
   */
  private static final int ONE_MINUTE_MS = 1000 * 60;
  private static final int SHORT_DELAY_MS = 20000;

  public static final int CODE_100 = 100;
  public static final int CODE_102 = 102;
  public static final int CODE_103 = 103;
  public static final int CODE_104 = 104;
  public static final int CODE_107 = 107;
  public static final int CODE_109 = 109;
  public static final int CODE_110 = 110;
  public static final int CODE_111 = 111;
  public static final int CODE_200 = 200;
  public static final int CODE_204 = 204;
  public static final int CODE_205 = 205;
  public static final int CODE_206 = 206;
  public static final int CODE_207 = 207;
  protected static final int MODE_READ = 1;
  protected static final int JAZ_TYPE_DATA = 2;
  protected static final int MODE_APPEND = 3;
  protected static final int MODE_SYNC = 5;
  protected static final int JAZ_TYPE_IMAGES = 1;
  protected static final int KIND_2 = 2;
  protected static final int KIND_3 = 3;
  /**
   * All three sentinels share the value -2, so comparisons cannot tell them apart.
   */
  protected static final long INVALID_TIME_1 = -2;
  protected static final long INVALID_TIME_2 = -2;
  protected static final long INVALID_TIME_3 = -2;
  protected static final int PHASE_0 = 0;
  protected static final int FLAG_ON = 1;
  protected static final int PHASE_2 = 2;
  public static final int PHASE_3 = 3;
  /**
   * Set by the abort switch; like the other static switches it is written during argument parsing,
   * before the Boot instance is configured.
   */
  private static boolean aborted = false;
  public static boolean debugMode = false;
  public static boolean debugLogging = false;
  public static boolean debugMode2 = false;
  private static boolean disasterMode = false;
  public static final int LEVEL_NONE = 0;
  public static final int LEVEL_FULL = 1;
  private static boolean isFinished = false;
  public static boolean encryptDll = false;
  private static long lastTimestamp = -1;
  private static String batchFile = null;
  public static final String SNOW_JAZ_FILE_NAME = "snow.jaz";
  public static final String PRIVATE_PARTS_FILE = "privateparts.jaz";
  public static final String LAUNCHER_BAT_FILE = "runServerLauncher.bat";
  /**
   * Matches three octets, each followed by a dot. Each octet is 0-199 through [01]?\d\d?, 200-249
   * through 2[0-4]\d, or 250-255 through 25[0-5].
   */
  protected static final String IPV4_PREFIX_PATTERN = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}";
  protected static final String IPV4_PATTERN = "^" + IPV4_PREFIX_PATTERN
      + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
  public static final long ZERO_LONG = 0;
  public static final long ONE_LONG = 1;

  public static final String CLASSES_TO_PRELOAD_KEY = "PxClassesToPreLoad";

  private Thread bootThread = null;
  /**
   * startServer calls readLog on this handler once, early; any throwable from it is printed and
   * startup continues.
   */
  private static BootHandler bootHandler = new DefaultBootHandler();
  private static boolean active = true;
  private boolean asGateway = false;
  private static boolean batchedLoading = false;
  private boolean asDummy = false;
  private boolean backendFlag = false;
  private boolean asContactLog = false;
  private boolean clientReleaseMode = false;
  private boolean dataFlag = false;
  /**
   * Long.MAX_VALUE until startServer replaces it with the wall-clock time just before the resource
   * index is built.
   */
  private long deadline = Long.MAX_VALUE;
  private static boolean encryptedFlag = false;
  private boolean applyFastPatches = false;
  private boolean multicastFlag = false;
  boolean connectFlag = false;
  private boolean improperShutdown = false;
  private long lastCheckTime = -1;
  private boolean classesPreloaded = false;
  private boolean asIffServer = false;
  private boolean asDrServer = false;

  private long jobStartTime = -1;

  private boolean asBriefcase = false;
  private boolean asRecoveryMode = false;
  private boolean readOnly = false;
  private boolean extractGoldFlag = false;
  private boolean noDatabaseMode = false;
  private boolean asNova = false;
  private boolean ignoreDownloadedComponents = false;
  private boolean backupFlag = false;
  private boolean debugFlag = false;
  private boolean clientMode = false;
  private boolean asDownloadServer = false;
  private boolean asExtractGold = false;
  private boolean autoRestart = true;
  private boolean needsRestart = false;
  private boolean dontInitKeyCache = false;
  private boolean remoteFlag = false;
  private boolean autoRestartFlag = true;
  private boolean noCacheFlag = false;
  private String installDir2 = StringTable.DEFAULT_INSTALL_DIR2;
  private boolean preloadFlag = false;
  private boolean fallbackEnabled = false;
  private boolean skipCheckFlag = false;
  private boolean certInitFlag = false;
  private boolean reportFlag = false;
  /**
   * Defaults to true; each toggle switch on the command line flips the local copy before it is
   * stored here.
   */
  private boolean receiveEncryptedMulticast = true;
  private boolean clientCertFlag = false;
  private boolean multipleInstancesCheckOld = false;
  private boolean disableVersionDeletion = false;
  /**
   * -1 is kept when no retry switch is given or its number fails to parse.
   */
  private int connectRetryAttemptsAllowed = -1;
  private boolean ambiguousCmdFlag = false;
  private boolean doTrustedIpCheck = true;
  private boolean doValidFileNameBreakOutCurrentDirCheck = true;
  /**
   * Raw map; startServer copies it into serverClassBytesAtStartup after fast patches are applied.
   */
  private HashMap handlerMap = new HashMap();
  /**
   * Replaced by a shallow copy of handlerMap near the end of startServer, so later puts into
   * handlerMap do not show up here.
   */
  private HashMap serverClassBytesAtStartup = new HashMap();
  private HashMap cacheMap = new HashMap();

  // File name whose presence in the client directory marks a client install.
  private String encodedPartN = "{\u00a3pv\u00a3pac}z";
  private String alternateClassPrefix = "thuepe";
  private String[] args;

  // The class loader that is used to load application classes.
  private DelegatingClassLoader appLoader = null;

  // The installation directory as specified by Java.
  public static String installDir = "";

  // The temporary directory to be used to process data.
  public static String baseDir = null;
  /**
   * Set to installDir plus "download" with no trailing separator, so callers add their own
   * separator; startServer appends a backslash.
   */
  public static String downloadDir = null;
  /**
   * Despite its name, this holds a directory path: installDir plus "FileDownloads" and a trailing
   * backslash. The two background directories below are built from it.
   */
  public static String clientId = null;
  public static String backgroundReleaseDir = null;
  public static String backgroundStartupDir = null;
  public static String UPDATE_BAT_PATH = "\\doupdate.bat";
  public static String clientDirName = "client";
  /**
   * Stays empty unless an extra-args switch with an '=' is given; then it holds the lowercased
   * text after the first '='.
   */
  public static String extraArgs = "";

  /**
   * Null until startServer builds it: with 3 on a server and 2 otherwise.
   */
  public ResourceIndex componentRegistry = null;


  /**
   * Starts the program from its arguments and, if asked, loads the application's main class.
   */
  public static void startServer(String[] args, boolean loadAppClasses) {


    // Switches are first collected in these locals and only copied onto the Boot instance after
    // the loop and the host checks. Code that runs in between sees the instance's defaults, not
    // the parsed values.
    boolean isServer = false;
    boolean gateway = false;
    boolean dummy = false;
    boolean backend = false;
    boolean releaseMode = false;
    boolean data = false;
    boolean encrypted = false;
    boolean contactLog = false;

    boolean fastPatches = false;

    boolean preloaded = false;

    boolean multicast = false;

    boolean connect = false;
    boolean iffServer = false;
    boolean drServer = false;

    boolean briefcase = false;
    boolean recovery = false;
    boolean readOnlyMode = false;
    boolean ignoreDownloads = false;
    boolean backup = false;
    // Defaults to true and is cleared by the no-list-sync switch; it is passed to PxComponentPc
    // before the instance is configured.
    boolean useListSync = true;
    boolean debug = false;
    boolean client = false;

    boolean downloadServer = false;
    boolean extractGold = false;
    boolean autoRestartOn = true;
    boolean needsRestartOn = false;
    boolean noKeyCache = false;
    boolean loggerOn = false;
    boolean extractGoldOn = false;
    boolean remote = false;
    boolean autoRestartAllowed = true;
    boolean noCache = false;
    boolean preload = false;
    boolean noDatabase = false;
    boolean fallback = false;
    boolean skipCheck = false;
    boolean nova = false;
    boolean certInit = false;
    boolean report = false;
    boolean receiveEncrypted = true;
    boolean clientCert = false;
    boolean multipleInstancesCheck = false;
    boolean disableVersionDel = false;
    // Used as a boolean: 0 runs the optional memory check, 1 skips it.
    int skipMemoryCheck = 0;
    boolean ambiguousCmd = false;
    boolean allowAmbiguous = false;
    // -1 when no retry count is given or parsing fails.
    int connectRetries = -1;
    // Non-zero makes a non-server process exit with status 0 right after argument parsing.
    int exitOnRungen = 0;

    boolean trustedIpCheck = true;
    boolean validFileNameCheck = true;

    // Should never be passed in on a server.
    String staleFileName = "";

    // Must come first: every StringTable switch and message below is read after this call.
    StringTable.decryptFields();
    String timeZone = configureTimeZone();

    // Lowercased so that later path comparisons and the directories derived below do not depend on
    // case.
    installDir = getSystemPropertyIgnoreCase("user.dir").toLowerCase();
    // Add installDir to 'java.library.path':
    String libPath = System.getProperty("java.library.path");// $NON-NLS-1$

    if (libPath == null) {
      libPath = ""; //$NON-NLS-1$
    }
    // Prepends the install directory with ';' as the separator. installDir has no trailing
    // separator yet, so the entry is the bare directory.
    System.setProperty("java.library.path", installDir + ";" + libPath); //$NON-NLS-1$ //$NON-NLS-2$

    // From here on installDir ends with the platform separator; every derived path below simply
    // concatenates onto it.
    installDir += File.separator;
    downloadDir = installDir + "download";
    baseDir = installDir + "temp" + File.separator;
    clientId = installDir + "FileDownloads" + "\\";
    backgroundReleaseDir = clientId + "Release" + "\\";
    backgroundStartupDir = clientId + "Startup" + "\\";
    // Both directories are created before logging starts, so readLog and later writers find them.
    ensureDirectory(baseDir);
    ensureDirectory(downloadDir);

    try {
      bootHandler.readLog();
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
    logDetail("Current path " + installDir);
    logInfo("TZ=" + timeZone);

    String urls = getSystemPropertyIgnoreCase("tpp.centralip");
    if (urls != null && urls.length() > 0) {
      // Called again later for a -xconnect@ address and for resolved central hosts, so these
      // configuration calls run in that order.
      configureComponentSpec(urls);
    }

    // Check if a DR address was given
    String drIpUrl = getSystemPropertyIgnoreCase("tpp.drip");
    if (drIpUrl != null && drIpUrl.length() > 0) {
      // components[0] is passed as the IP and components[1] as the key; the component is made only
      // when the key is a dotted IPv4 address.
      String[] components = splitComponentSpec(drIpUrl);
      String ip = components[0];
      String key = components[1];
      if (key.matches(IPV4_PATTERN)) {
        drComponent = new PxComponentPc(16, key, key, key, true, "", ip);
      }
    }


    try {

      // Each argument is lowercased and checked against every switch, so one argument can set
      // several flags. Most checks are prefix matches, so "-xserverfoo" counts as the server
      // switch if ARG_SERVER is its prefix. A switch constant containing uppercase letters could
      // never match.
      for (int i = 0; i < args.length; i++) {
        String arg = args[i].toLowerCase();


        if (arg.startsWith(StringTable.ARG_SERVER)) {
          isServer = true;
          // Clears the static active flag as soon as the server switch is seen, before the rest of
          // the arguments are read.
          active = false;
        }
        if (arg.startsWith(StringTable.ARG_GATEWAY)) {
          gateway = true;
        }
        if (arg.startsWith(StringTable.ARG_BACKEND)) {
          backend = true;

        }
        if (arg.startsWith(StringTable.ARG_RELEASE_MODE)) {
          releaseMode = true;
          logDetail("*******RELEASE MODE*******");
        }
        if (arg.startsWith(StringTable.ARG_DATA)) {
          data = true;
        }
        if (arg.startsWith(StringTable.ARG_DUMMY)) {
          dummy = true;
        }
        if (arg.startsWith(StringTable.ARG_FAST_PATCHES)) {
          fastPatches = true;
        }

        if (arg.startsWith(StringTable.ARG_BRIEFCASE)) {
          briefcase = true;
        }
        if (arg.startsWith(StringTable.ARG_MULTICAST)) {
          multicast = true;
        }
        if (arg.startsWith(StringTable.ARG_CONNECT)) {
          connect = true;
          int index = arg.indexOf("@");
          if (index > -1) {
            String backendIp = arg.substring(index + 1);
            configureComponentSpec(backendIp);
            logDetail("Connecting over backend IP address: " + backendIp);
          }
        }

        if (arg.startsWith(StringTable.ARG_ABORT)) {
          aborted = true;
        }

        if (arg.startsWith(StringTable.ARG_PRACTICE_LOGGING)) {
          logDetail("Practice Server logging is active.");
          debugMode = true;
        }

        if (arg.startsWith(StringTable.ARG_FINISHED)) {
          isFinished = true;
        }
        // Switch off encrypt dll
        if (arg.startsWith(StringTable.ARG_NO_ENCRYPT_DLL)) {
          logDetail("encrypt dll switched off");
          encryptDll = false;
        }
        if (arg.startsWith(StringTable.ARG_ENCRYPTED)) {
          encrypted = true;
        }
        if (arg.startsWith(StringTable.ARG_CONTACT_LOG)) {
          contactLog = true;
        }

        if (arg.startsWith(StringTable.ARG_SKIP_MEMORY_CHECK)) {
          skipMemoryCheck = 1;
        }
        if (arg.startsWith(StringTable.ARG_CENTRAL_IP)) {
          // Deprecated way of passing the central IP.
          configureComponentSpec(arg.substring(12));
          logDetail("Should not use -xcentralip any more");
          logDetail("Use -Dtpp.centralip instead");
          RuntimeException x = new RuntimeException("Wrong parameter used");
          logException(x);
        }

        if (arg.startsWith(StringTable.ARG_PRELOAD_CLASSES)) {
          preloaded = true;
          logDetail(StringTable.MSG_PRELOAD_CLASSES);
        }

        if (arg.startsWith(StringTable.ARG_SYSTEM_PROPERTY)) {
          // The key runs from the second character up to the first '=', and the value is
          // everything after it, so later '=' characters stay in the value. With no '=', the value
          // is the empty string. Both are lowercase because arg was lowercased.
          String key, value = "";
          int index = arg.indexOf("="); //$NON-NLS-1$
          int len = arg.length();

          if (index != -1) {
            key = arg.substring(1, index);
            value = arg.substring(index + 1, len);
          } else {
            key = arg.substring(1, len);
          }
          System.setProperty(key, value);
        }
        if (arg.startsWith(StringTable.ARG_DEBUG_LOGGING)) {
          debugLogging = true;
        }

        if (arg.startsWith(StringTable.ARG_IFF_SERVER)) {
          iffServer = true;
        }

        if (arg.startsWith(StringTable.ARG_DR_SERVER)) {
          drServer = true;
        }

        if (arg.startsWith(StringTable.ARG_DEBUG_MODE)) {
          debugMode2 = true;
        }
        if (arg.startsWith(StringTable.ARG_DISASTER)) {
          disasterMode = true;
        }
        if (arg.startsWith(StringTable.ARG_RECOVERY)) {
          recovery = true;
        }
        if (arg.startsWith(StringTable.ARG_READ_ONLY)) {
          readOnlyMode = true;
        }
        if (arg.startsWith(StringTable.ARG_IGNORE_DOWNLOADS)) {
          ignoreDownloads = true;
        }

        if (arg.startsWith(StringTable.ARG_BACKUP)) {
          backup = true;
        }
        if (arg.startsWith(StringTable.ARG_NO_LIST_SYNC)) {
          useListSync = false;
        }
        if (arg.startsWith(StringTable.ARG_DEBUG)) {
          debug = true;
        }
        if (arg.startsWith(StringTable.ARG_CLIENT)) {
          client = true;
        }
        if (arg.startsWith(StringTable.ARG_DOWNLOAD_SERVER)) {
          downloadServer = true;
        }
        if (arg.startsWith(StringTable.ARG_EXTRACT_GOLD)) {
          extractGold = true;
        }

        if (arg.startsWith(StringTable.ARG_AUTO_RESTART)) {
          autoRestartOn = true;
        }
        if (arg.startsWith(StringTable.ARG_NEEDS_RESTART)) {
          needsRestartOn = true;
        }
        if (arg.startsWith(StringTable.ARG_NO_KEY_CACHE)) {
          noKeyCache = true;
        }
        if (arg.startsWith(StringTable.ARG_LOGGER)) {
          loggerOn = true;
        }
        if (arg.startsWith(StringTable.ARG_EXTRACT_GOLD_FLAG)) {
          extractGoldOn = true;
          logDetail(StringTable.MSG_EXTRACT_GOLD_FLAG);
        }
        if (arg.startsWith(StringTable.ARG_REMOTE)) {
          remote = true;
        }
        if (arg.startsWith(StringTable.ARG_NO_AUTO_RESTART)) {
          autoRestartAllowed = false;
        }
        // Exact match, unlike the prefix checks above; the same holds for the other equals-based
        // switches below.
        if (arg.equals(StringTable.ARG_NO_CACHE)) {
          noCache = true;
        }

        if (arg.startsWith(StringTable.ARG_SLEEP_ON_STARTUP)) {
          sleepOnStartup(arg);
        }
        if (arg.equals(StringTable.ARG_PRELOAD)) {
          preload = true;
        }

        if (arg.equals(StringTable.ARG_NO_DATABASE)) {
          // The no-database switch also turns on download-server and DR-server mode, whatever
          // order the switches come in.
          downloadServer = true;
          drServer = true;
          noDatabase = true;
        }
        if (arg.equals(StringTable.ARG_FALLBACK)) {
          // The fallback switch also implies remote mode.
          remote = true;
          fallback = true;
        }

        if (arg.equals(StringTable.ARG_SKIP_CHECK)) {
          skipCheck = true;
        }
        if (arg.startsWith(StringTable.ARG_EXTRA_ARGS)) {
          int index = arg.indexOf("="); //$NON-NLS-1$
          int len = arg.length();

          // With no '=' extraArgs keeps its previous value rather than being cleared.
          if (index != -1) {
            extraArgs = arg.substring(index + 1, len);
          }
        }

        if (arg.equals(StringTable.ARG_NOVA)) {
          nova = true;
        }

        if (arg.equals(StringTable.ARG_CERT_INIT)) {
          certInit = true;
        }
        if (arg.equals(StringTable.ARG_TOGGLE_REPORT)) {
          // A toggle, so giving the switch twice restores the default.
          report = !report;
        }
        if (arg.equals(StringTable.ARG_TOGGLE_RECEIVE_ENCRYPTED)) {
          receiveEncrypted = !receiveEncrypted;
        }
        if (arg.startsWith(StringTable.ARG_CLIENT_CERT) && arg.contains("=")) {
          // Only "y" or "n" after '=' changes the flag; any other value leaves it at its default
          // of false.
          String[] pieces = arg.split("=");
          String secureflag = pieces[1];
          if (secureflag.equals("y")) {
            clientCert = true;
          } else if (secureflag.equals("n")) {
            clientCert = false;
          }

        }
        if (arg.equals(StringTable.ARG_MULTIPLE_INSTANCES_CHECK)) {
          multipleInstancesCheck = true;
        }
        if (arg.equals(StringTable.ARG_DISABLE_VERSION_DELETION)) {
          disableVersionDel = true;
        }

        if (arg.startsWith(StringTable.ARG_CONNECT_RETRIES)) {
          try {
            // Takes the piece after the first '='. A missing or non-numeric value is logged, and
            // the count stays at its earlier value.
            String[] temp = arg.split("=");
            connectRetries = Integer.parseInt(temp[1]);
          } catch (Throwable t) {
            logError("Failed to read in arg [" + arg + "]");
          }
        }

        if (arg.equals(StringTable.ARG_AMBIGUOUS_CMD)) {
          ambiguousCmd = true;
        }
        if (arg.equals(StringTable.ARG_ALLOW_AMBIGUOUS)) {
          allowAmbiguous = true;
        }
        if (arg.equals(StringTable.ARG_EXIT_ON_RUNGEN)) {
          exitOnRungen = 1;
        }

        if (arg.startsWith(StringTable.ARG_STALE_FILE)) {
          try {
            String[] temp = arg.split("=");
            // Only a single '=' is accepted; "name=a=b" splits into three pieces and is ignored.
            if (temp.length == 2) {
              staleFileName = temp[1];
            }
          } catch (Throwable tx) {
            logNewThrowable("error parsing : " + arg);
          }
        }

        if (arg.equals(StringTable.ARG_NO_TRUSTED_IP_CHECK)) {
          trustedIpCheck = false;
        }
        if (arg.equals(StringTable.ARG_NO_FILE_NAME_CHECK)) {
          validFileNameCheck = false;
        }

      }
      // Runs only for non-servers: the rungen exit happens before anything else, then the stale
      // file is deleted relative to installDir.
      if (isServer == false) {
        if (exitOnRungen != 0) {
          logDetail("Exiting because -XRungenFailureFileRedirect passed in.");
          System.exit(0);
        }

        deleteStaleFile(staleFileName);
      }


      // Show log if enabled
      RotatingFileLogger.getInstance().setLoggerEnabled(loggerOn);

      RotatingFileLogger.getInstance().log("Server starting..."); //$NON-NLS-1$
      // Trusted IPs are initialised before any connection setup below, after the list-sync switch
      // has been read.
      PxComponentPc.initTrustedIpsMap();
      // Set flag on list synch
      PxComponentPc.setUseListSychObj(useListSync);

      // Resolve arguments that name a central host
      if (!isServer) {
        for (int i = 0; i < args.length; i++) {
          // Uses the original argument, not the lowercased copy. Only arguments the resolver maps
          // to a host have any effect here.
          String centralName = InitialsHostResolver.getHostForInitials(args[i]);
          if (centralName != null) {
            if (centralName.equalsIgnoreCase(StringTable.RESTRICTED_HOST)
                || centralName.equalsIgnoreCase(StringTable.RESTRICTED_HOST_ALT)) {
              // A dummy or contact-log process that names a restricted host exits at once; other
              // processes keep going.
              if (dummy) {
                logNewThrowable(StringTable.MSG_DUMMY_RESTRICTED_HOST);
                System.exit(7958);
              } else if (contactLog) {
                logNewThrowable(StringTable.MSG_CONTACT_LOG_RESTRICTED_HOST);
                System.exit(7958);
              }
            }
            // A name without a dot is resolved through DNS to an address. If the lookup fails, the
            // thrown exception reaches the outer catch, which ends startup.
            if (centralName.indexOf('.') == -1) {
              centralName = InetAddress.getByName(centralName).getHostAddress();
            }
            configureComponentSpec(centralName);

          }
        }

      }
      if (isServer) {
        ensureDirectory(downloadDir + "\\" + clientDirName);
      }
      final String BATCH_PROP = "tpp.batch";
      batchFile = System.getProperty(BATCH_PROP);
      // Looks up "tpp.batch" first, then "TPP.BATCH"; only a server falls back to a default file
      // name, so clients may keep null.
      if (batchFile == null) {
        batchFile = System.getProperty(BATCH_PROP.toUpperCase());
        if (batchFile == null) {
          if (isServer) {
            batchFile = "CentralServer.bat";
          }
        }
      }

      RotatingFileLogger.getInstance().log("Making the boot...");
      Boot headBoot = getInstance();
      // Batched loading is tied to server mode and set before the instance flags are copied.
      batchedLoading = isServer;

      Boot bootInstance = headBoot;
      bootInstance.asGateway = gateway;
      bootInstance.asDummy = dummy;
      bootInstance.backendFlag = backend;
      bootInstance.asContactLog = contactLog;
      bootInstance.clientReleaseMode = releaseMode;
      bootInstance.dataFlag = data;
      bootInstance.args = args;
      encryptedFlag = encrypted;
      bootInstance.applyFastPatches = fastPatches;
      bootInstance.classesPreloaded = preloaded;
      bootInstance.multicastFlag = multicast;
      bootInstance.connectFlag = connect;
      bootInstance.asIffServer = iffServer;
      bootInstance.asDrServer = drServer;

      bootInstance.asBriefcase = briefcase;
      bootInstance.asRecoveryMode = recovery;
      bootInstance.readOnly = readOnlyMode;
      bootInstance.ignoreDownloadedComponents = ignoreDownloads;
      bootInstance.backupFlag = backup;
      bootInstance.debugFlag = debug;
      bootInstance.clientMode = client;
      bootInstance.asDownloadServer = downloadServer;
      bootInstance.asExtractGold = extractGold;
      bootInstance.autoRestart = autoRestartOn;
      bootInstance.needsRestart = needsRestartOn;
      bootInstance.dontInitKeyCache = noKeyCache;
      bootInstance.extractGoldFlag = extractGoldOn;
      bootInstance.remoteFlag = remote;
      bootInstance.autoRestartFlag = autoRestartAllowed;
      bootInstance.noCacheFlag = noCache;
      bootInstance.preloadFlag = preload;
      bootInstance.noDatabaseMode = noDatabase;
      bootInstance.fallbackEnabled = fallback;
      bootInstance.skipCheckFlag = skipCheck;
      bootInstance.asNova = nova;

      // Stores the result of shouldUseDownloadedComponents rather than the raw switch value.
      bootInstance.certInitFlag = shouldUseDownloadedComponents(certInit);
      bootInstance.reportFlag = report;
      bootInstance.receiveEncryptedMulticast = receiveEncrypted;
      bootInstance.clientCertFlag = clientCert;
      bootInstance.multipleInstancesCheckOld = multipleInstancesCheck;
      bootInstance.disableVersionDeletion = disableVersionDel;
      bootInstance.connectRetryAttemptsAllowed = connectRetries;
      bootInstance.ambiguousCmdFlag = ambiguousCmd;
      bootInstance.doTrustedIpCheck = trustedIpCheck;
      bootInstance.doValidFileNameBreakOutCurrentDirCheck = validFileNameCheck;


      // The marker file is looked up relative to the process working directory. The exception
      // thrown here is caught by the outer catch and logged, so the rest of startup is skipped.
      if (isServer && !contactLog
          && new File(clientDirName, headBoot.encodedPartN).exists()) {
        // used to check if this is actually a client.
        RuntimeException x = new RuntimeException("*** CATASTOPHIC ERROR - Trying to start a server with "
            + headBoot.encodedPartN + " in the client directory. ***");
        throw x;
      }
      // Check certificate for client2client usage.
      if (headBoot.clientCertFlag) {
        // The certificate subject's CN is the text returned by getLocalIpAddresses. The flag is
        // then replaced by whether initialisation succeeded, so later readers see false on
        // failure.
        X500Principal x509Principal = new X500Principal("CN=" + Boot.getLocalIpAddresses());
        headBoot.clientCertFlag = PxTcpClientServer.initClientCertificate(x509Principal);
        if (headBoot.clientCertFlag == false) {
          logError("Failed to init client to client certificate.");
        }
      }

      if (!isDummyMode() && !bootInstance.asBriefcase && !contactLog) {
        if (bootInstance.getAsOfficeClient()) {
          PxTcpClientServer.defaultPort = 2140;
          PxTcpClientServer.serverPort = 2144;

          // The listen port follows the new default port, so the two stay equal for office
          // clients.
          PxTcpClientServer.listenPort = PxTcpClientServer.defaultPort;
        }
      }

      ServerSocket socket = null;
      // Dummy, briefcase and contact-log processes skip the instance-port claim, so socket stays
      // null for them.
      boolean checkRegistry = !isDummyMode() && !bootInstance.asBriefcase && !contactLog;
      if (checkRegistry) {

        Splash.drawSplashText("Checking for other instances...");
        socket = claimInstancePort();
      }

      if (!Beans.isDesignTime()) {
        // No security manager is installed in design-time mode or when running encrypted.
        if (!encrypted) {
          System.setSecurityManager(new AppSecurityManager(allowAmbiguous));
        }
      }

      // Ambiguous process commands are refused unless explicitly allowed.
      if (!allowAmbiguous) {
        System.setProperty("jdk.lang.Process.allowAmbiguousCommands", "false");
      }

      // A leftover marker file in the temp directory means the previous run did not shut down
      // properly.
      if (new File(baseDir, "sysExit").exists()) {
        Boot.getInstance().improperShutdown = true;
      }

      if (drServer && !noDatabase) {
        logDetail("****************************************");
        logDetail("** -XDisaster Disaster Recovery mode. **");
        logDetail("****************************************");
      }

      if (recovery) {
        // Recovery mode sets the server release mode before the banners are logged.
        headBoot.setServerReleaseMode(2);
        logDetail("*****************************************");
        logDetail("** -XRecovery (OLTP DB Recovery) mode. **");
        logDetail("**  XYZ-only connections are enabled.  **");
        logDetail("*****************************************");
      }

      if (downloadServer && !noDatabase) {
        logDetail("****************************************");
        logDetail("** Download Server mode.              **");
        logDetail("****************************************");
      }

      if (extractGold) {
        logDetail("****************************************");
        logDetail("** Extract gold mode.                 **");
        logDetail("****************************************");
      }

      if (noDatabase) {
        logDetail("****************************************");
        logDetail("** No Databases mode.\t               **");
        logDetail("****************************************");
      }


      RotatingFileLogger.getInstance().log("About to write anyUpdateBat"); //$NON-NLS-1$

      // Servers and clients pass different codes to the update-script writer; only clients also
      // write the launcher file.
      if (isServer) {
        writeUpdateScript(101, null);
      } else {
        writeUpdateScript(202, null);
      }

      if (isServer == false) { // client
        writeLauncherFile();
      }

      RotatingFileLogger.getInstance().log("Doing (or skipping) memory check"); //$NON-NLS-1$

      if (skipMemoryCheck == 0) {
        try {
          // The check runs only when the property equals "true", ignoring case; its default is
          // "false". Failures are logged and startup continues.
          String STR = StringTable.PROP_MEMORY_CHECK;
          String defaultValue = "false";
          String doMemoryCheckOnLauncher = System.getProperty(STR, defaultValue);
          if (doMemoryCheckOnLauncher.equalsIgnoreCase("true")) {
            Splash.drawSplashText("Checking memory...");
            checkMemoryAllocation();
          }
        } catch (Throwable t) {
          logException(t);
        }
      } else {

        logDetail(StringTable.MSG_MEMORY_CHECK_SKIPPED);
      }

      bootInstance.deadline = System.currentTimeMillis();

      RotatingFileLogger.getInstance().log(StringTable.MSG_CREATING_RESOURCE_INDEX); // $NON-NLS-1$


      if (isServer) {
        bootInstance.componentRegistry = new ResourceIndex(3);
      } else {
        bootInstance.componentRegistry = new ResourceIndex(2);
      }

      // Key master files are updated before any support archive is loaded.
      bootInstance.updateKeyMasterFiles();

      Splash.drawSplashText("Loading support files...");
      bootInstance.loadJaz(0);
      // Every process loads archives 0 and 1; a server also loads archive 2.
      bootInstance.loadJaz(1);

      if (isServer) {

        bootInstance.loadJaz(2);

      }

      if (isServer) {
        RotatingFileLogger.getInstance().log("Reading componentPc configuration");
        // A server reads component configuration before the load-balancer test below, since that
        // test depends on it.
        PxComponentPc.readConfiguration();
      }


      // check whether this server is a backup instance or real server
      if (isServer && (PxComponentPc.getLoadBalancer() == null)) {
        if (!bootInstance.componentRegistry.getGroup(0).isValid()) {
          logDetail("Bad jaz code file on server");
          exitWith(101);
        }


        RotatingFileLogger.getInstance().log("Initting fastpatch server(true)");

        bootInstance.applyFastPatchList(true);

        RotatingFileLogger.getInstance().log("Finished initting fastpatch server(true)");

      } else {

        if (!isDummyMode() && !bootInstance.asBriefcase) {
          Splash.drawSplashText("Connecting to the LAN...");
          PxTcpClientServer.connectToLan();
          if (!contactLog) {
            // The socket is captured in a final local for the thread. The thread accepts and
            // closes connections until an I/O error, so later instances probing the port find it
            // in use. A null socket ends the thread at once.
            final ServerSocket instanceSocket = socket;
            new Thread(new Runnable() {
              public void run() {
                // Answers other instances that probe the instance port.
                if (instanceSocket == null) {
                  return;
                }
                try {
                  while (true) {
                    instanceSocket.accept().close();
                  }
                } catch (IOException ex) {
                  logException(ex);
                }
              }

            }).start();
          }
        } else if (!bootInstance.asBriefcase) {
          logDetail("Not initting multicast socket on server");
        }

        // With a load balancer, clients refresh server IPs, and every non-briefcase process then
        // looks for downloads. Without one, only lastTimestamp is set.
        if (PxComponentPc.getLoadBalancer() != null) {
          if (!isServer && !bootInstance.asBriefcase) {
            Splash.drawSplashText("Connecting to the central server...");
            bootInstance.refreshServerIps();
          }

          if (!bootInstance.asBriefcase) {
            Splash.drawSplashText("Looking for updates...");
            bootInstance.checkPotentialDownload();
          }
        } else {
          // Centralip not set, just update the timer
          lastTimestamp = System.currentTimeMillis();
        }

        if (encrypted) {
          // Reads the load balancer's IP only for logging in encrypted mode.
          String serverIp = PxComponentPc.getLoadBalancer().getIp();
          logDetail("Central IP is " + serverIp);
        }

        if (isServer) {
          RotatingFileLogger.getInstance().log("Initting fastpatch server(false)");
          bootInstance.applyFastPatchList(false);

        }

        RotatingFileLogger.getInstance().log("Initting fastpatch client");
        bootInstance.initFastPatchClient();
        RotatingFileLogger.getInstance().log("Finished initting fastpatch client)");
      }

      // Taken after all fast patches and the patch client have run, so it reflects the handler map
      // as it stood at the end of startup.
      bootInstance.serverClassBytesAtStartup = new HashMap(bootInstance.handlerMap);

      // A server session is fetched only when not in briefcase mode, a load balancer exists, and
      // amType(2) is false.
      if (!briefcase
          && PxComponentPc.getLoadBalancer() != null
          && !PxComponentPc.amType(2)
      ) {
        if (encrypted) {
          logDetail("*** Initting unique id ***");
        }
        bootInstance.fetchServerSession();
      } else {
        if (encrypted) {
          logDetail("*** Not initting unique id ***");
        }
      }

      // Refuse to run on an unsupported operating system.
      final String os = System.getProperty("os.name").toLowerCase();
      if (os.startsWith(StringTable.UNSUPPORTED_OS_PREFIX)) {
        MessageDialog.showInfo(StringTable.UNSUPPORTED_OS_MESSAGE, StringTable.UNSUPPORTED_OS_TITLE);
        exitWith(202);
      }


      RotatingFileLogger.getInstance().log(StringTable.MSG_STARTING_APP); // $NON-NLS-1$


      Splash.drawSplashText("Starting Meridian...");

      if (loadAppClasses) {
        // The new loader delegates to the one that loaded Boot.
        ClassLoader loader = Boot.getInstance().getClass().getClassLoader();
        bootInstance.appLoader = new DelegatingClassLoader(loader);
        RotatingFileLogger.getInstance().log(StringTable.MSG_LOADING_APP_CLASS); // $NON-NLS-1$
        // Loads and initialises the main class named in StringTable; newInstance then runs its
        // no-argument constructor, which is where the application takes over.
        Class startClass = bootInstance.appLoader.loadClass(StringTable.APP_MAIN_CLASS, true);
        startClass.newInstance();
      }

    } catch (Throwable t) {
      logException(t);
    }
  }

  // Delete file specified in value.
  private static void deleteStaleFile(String fileToDelete) {
    try {
      // Null or empty means no stale-file switch was given, so nothing happens.
      if (fileToDelete == null || fileToDelete.length() == 0) {
        return;
      }
      // installDir already ends with a separator, so the name is appended directly; "old.jar"
      // becomes installDir + "old.jar".
      File f = new File(installDir + fileToDelete);
      if (f.exists()) {
        boolean deleted = false;
        deleted = f.delete();
        // A failed delete is only logged with the canonical path; it never stops startup.
        if (!deleted) {
          logNewThrowable("Failed to delete " + f.getCanonicalPath());
        }
      }
    } catch (Throwable t) {
      logException(t);
    }
  }

}
