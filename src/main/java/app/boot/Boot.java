/*
 * Holds the startup state of the program as one shared Boot object, along with a large set of
 * static constants and flags, and starts the program from main. main passes the command-line
 * arguments straight to startServer, with true as the second argument. getInstance creates the
 * single Boot object on first use, under bootLock. While doing so it reads static fields of
 * BootResources and PxTcpClientServer, so those classes are initialised at that point. The
 * instance fields start from fixed defaults (false flags, -1 counters, empty maps), and every
 * caller of getInstance shares the one object they live in.
 */
package app.boot;
import com.sun.management.OperatingSystemMXBean;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.beans.Beans;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import javax.security.auth.x500.X500Principal;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Declared final, so it cannot be subclassed; the private constructor is the one getInstance
 * calls.
 */
public final class Boot
{

  /**
   * Stays null unless the tpp.drip property names a key that matches IPV4_PATTERN.
   */
  private static PxComponentPc drComponent = null;
    private static final int smallBufferSize = 64;
    /**
     * mediumBufferSize is 512 while MEDIUM_BUFFER_SIZE is 256, so the two names give sizes that
     * differ by a factor of two and cannot be swapped for each other.
     */
    private static final int mediumBufferSize = 512;
    private static final int MEDIUM_BUFFER_SIZE = 256;
    /**
     * BUFFER_SIZE and maxBufferSize hold the same value, 1024.
     */
    private static final int BUFFER_SIZE = 1024;
    private static final int pageBufferSize = 256;
    private static final int maxBufferSize = 1024;
    /**
     * Durations in milliseconds: 60000 is 60 × 1000, one minute; SHORT_DELAY_MS 20000 is 20
     * seconds; 600000 is ten minutes; 18000000 is 5 × 60 × 60 × 1000, five hours.
     */
    private static final int ONE_MINUTE_MS = 60000;
    private static final int SHORT_DELAY_MS = 20000;
    private static final int TEN_MINUTES_MS = 600000;
    private static final int FIVE_HOURS_MS = 18000000;
    /**
     * Each CODE_ constant has its number both in its name and as its value; the 200 series jumps
     * from 202 to 204.
     */
    public static final int CODE_100 = 100;
    public static final int CODE_101 = 101;
    public static final int CODE_102 = 102;
    public static final int CODE_103 = 103;
    public static final int CODE_104 = 104;
    public static final int CODE_105 = 105;
    public static final int CODE_106 = 106;
    public static final int CODE_107 = 107;
    public static final int CODE_108 = 108;
    public static final int CODE_109 = 109;
    public static final int CODE_110 = 110;
    public static final int CODE_111 = 111;
    public static final int CODE_112 = 112;
    public static final int CODE_113 = 113;
    public static final int CODE_114 = 114;
    public static final int CODE_200 = 200;//connect failure
    public static final int CODE_201 = 201;
    public static final int CODE_202 = 202;
    public static final int CODE_204 = 204;
    public static final int CODE_205 = 205;
    public static final int CODE_206 = 206;
    public static final int CODE_207 = 207;
    /**
     * These groups reuse small values: MODE_READ and JAZ_TYPE_IMAGES are both 1, and JAZ_TYPE_DATA
     * and KIND_2 are both 2. A bare number can't show which group it came from, so compare it
     * against the constant of the group meant.
     */
    protected static final int MODE_READ = 1;

	/**
	 * Type codes accepted by getPrefix(int) and getJazzFileName; 0 is also accepted and treated
	 * like the data type by getPrefix(int).
	 */
	protected static final int JAZ_TYPE_DATA = 2;
    protected static final int MODE_APPEND = 3;
    protected static final int STEP_4 = 4;
    protected static final int MODE_SYNC = 5;
    protected static final int JAZ_TYPE_IMAGES = 1;
    protected static final int KIND_2 = 2;
    protected static final int KIND_3 = 3;
    /**
     * All three INVALID_TIME constants are -2, so they compare equal to one another.
     */
    protected static final long INVALID_TIME_1 = -2L;
    protected static final long INVALID_TIME_2 = -2L;
    protected static final long INVALID_TIME_3 = -2L;
    protected static final int PHASE_0 = 0;
    protected static final int FLAG_ON = 1;
    protected static final int PHASE_2 = 2;
    public static final int PHASE_3 = 3;
  /**
   * Set by the abort switch; like the other static switches it is written during argument parsing,
   * before the Boot instance is configured.
   */
  private static boolean aborted = false;
    public static final String VERSION_FILE_NAME = "version.srv";

	/**
	 * When debugLogging is true, every display method below returns at once, so no Swing work is
	 * queued.
	 */
	public static boolean debugMode = false;
    public static boolean debugLogging = false;

	/**
	 * checkHungTcp does nothing unless debugMode2 is true.
	 */
	public static boolean debugMode2 = false;

	/**
	 * When true, checkHungTcp returns true without looking at the socket.
	 */
	private static boolean disasterMode = false;
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_FULL = 1;
    public static final int STATE_2 = 2;
    public static final int MODE_THREE = 3;

    /**
     * When true, applyFastPatchesIfNeeded skips patching unless asBriefcase is set.
     */
    private static boolean isFinished = false;
    public static boolean encryptDll = false;
    /**
     * Starts at -1, a value no real millisecond timestamp since 1970 can take.
     */
    private static long lastTimestamp = -1L;

	/**
	 * Returned by isStarted.
	 */
	private static boolean componentsLoaded = false;
    /**
     * Set by startUpdate so that its burst of update commands runs at most once per process.
     */
    private static boolean restartPending = false;
    /**
     * Launcher command line written out by writeLauncherFile and put at the start of the relaunch
     * lines for codes 100, 101, 102, 111, 112 and 113; while it is null, writeLauncherFile does
     * nothing.
     */
    private static String batchFile = null;
    public static final String SNOW_ARCHIVE_FILE = "snow.jaz";
    public static final String PRIVATE_PARTS_FILE = "privateparts.jaz";
    private static final String releaseScript = "Release.bat";
    private static final String officeReleaseScript = "OfficeRelease.bat";
    private static final String slaveReleaseScript = "SlaveServerRelease.bat";
    private static final String windowsUpdateScript = "InstallWindowsUpdatesAndRestart.bat";
    public static final String LAUNCHER_BAT_FILE = "runServerLauncher.bat";
    public static final String tomcatLauncherScript = "runServerLauncherTomcat.bat";
    /**
     * Each octet alternative accepts 0 to 255: [01]?\d\d? covers 0–199, 2[0-4]\d covers 200–249,
     * and 25[0-5] covers 250–255. This pattern has no anchors and matches only three octets, each
     * followed by a dot.
     */
    protected static final String IPV4_PREFIX_PATTERN = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}";

	/**
	 * Accepts four dot-separated values, each from 0 to 255 and with up to three digits, so a
	 * leading zero form such as 007 passes, 255 passes and 256 fails.
	 */
	protected static final String IPV4_PATTERN = "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
			"){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
    private static final String memConfigFile = "MemConfig.bin";
    public static final long ZERO_LONG = 0L;
    public static final long ONE_LONG = 1L;
    public static final long modeTwo = 2L;
    public static final String CLASSES_TO_PRELOAD_KEY = "PxClassesToPreLoad";
    public static final String blobConfigKey = "BlobConfig";
    private static final String ratAttemptsFile = "rattmpts.bin";
    /**
     * 1800000 ms is 30 × 60 × 1000, thirty minutes; the next two are one and five seconds.
     */
    private static final int idleRestartMs = 1800000;
    private static final int oneSecondMs = 1000;
    private static final int fiveSecondsMs = 5000;
    /**
     * One SecureRandom is shared by every user of Boot, since the field is public, static and
     * final.
     */
    public static final SecureRandom secureRandom = new SecureRandom();
    /**
     * ivLength, keyLength and hashLength are byte counts: 12, 16 and 32.
     */
    public static final int ivLength = 12;
    public static final int keyLength = 16;
    private static final int hashLength = 32;
    /**
     * 128 bits is 16 bytes × 8, the same size as keyLength.
     */
    private static final int blockBits = 128;
    ProgressPanel session = null;
    /**
     * Polled by waitForBootFrame; shutdown waits up to 30 seconds for this to become null.
     */
    JFrame frame = null;
    private Thread bootThread = null;

	/**
	 * Starts as a MemoryLogger so messages logged before setLogger is called are buffered and can
	 * be replayed into the real logger.
	 */
	private static BootLogger bootHandler = new MemoryLogger();

  /**
   * productionMode is cleared by configureComponentSpec. batchedLoading, when true, skips the
   * source-registry lookup in getClassBytes.
   */
  private static boolean productionMode = true;
    private CompressionContext currentTask = null;
    private boolean asSystmOneGateway = false;

    /**
     * Static mode flag read throughout: true takes the server-side branches (patches loaded from
     * PxTcpClientServer, written as separate files, shutdown code 102); false takes the client
     * branches (archive file, startUpdate, code 206).
     */
    private static boolean batchedLoading = false;
    private boolean asDummy = false;
    private boolean backendFlag = false;
    private boolean asContactLog = false;
    private boolean clientReleaseMode = false;
    /**
     * Starts at -1, outside the range of counts of zero or more, as connectRetryAttemptsAllowed
     * does further down.
     */
    private int serverReleaseMode = -1;
    private boolean sessionAllowed = false;
    /**
     * Starts at Long.MAX_VALUE, the largest long, so no current time in milliseconds is ever
     * greater than it.
     */
    private long deadline = Long.MAX_VALUE;
    private long millisServerDiff = 0L; // Assume to begin with that there is none
    private boolean logConnections = false;
    private static boolean useCompressedTraffic = false;

	private boolean asOffice = false;
    private boolean useInternalIpAddress = false;
    boolean useBackEndIpAddress = false;
    private boolean improperShutdown = false;
    private long uniqueId = -1L;
    private boolean profileMode = false;
    private boolean asIffServer = false;
    private boolean asDrServer = false;
    private PooledSocket busySocketChannelInfo = null;

	/**
	 * Time of the last completed server busy query in checkHungTcp; starting at -1 makes the first
	 * elapsed time huge, so the 20-second throttle never skips the first query.
	 */
	private long timeLastCheckedHungTcpOnServer = -1;

	/**
	 * Set for the length of one checkHungTcp run so a second call returns early instead of
	 * overlapping; the finally block always clears it.
	 */
	private boolean hungCheckRunning = false;

	/**
	 * Counts busy sockets that checkHungTcp closed without an exception; read by
	 * getHungTcpCheckCountSucceeded.
	 */
	private int hungTcpCheckCountSucceeded = 0;

	/**
	 * Counts IOExceptions raised during checkHungTcp; read by getHungTcpCheckCountIoErrors.
	 */
	private int hungTcpIoErrors = 0;

    /**
     * When true, the update script starts with a command that removes baseDir.
     */
    private boolean deleteTempDirectoryOnExit = false;
    private boolean asBriefcase = false;
    private boolean disableVersionDeletion = false;
    private boolean asRecoveryMode = false;
    private boolean useLoggingApp = false;
    private CompressionContext downloadPool = null;
    private CompressionContext bootPool = null;
    private boolean useNewThreadPoolsInBoot = true;
    private boolean noDatabaseMode = false;
    private boolean fallbackEnabledFlag = false;
    private long lastPingTime = -1L;
    private boolean extractGoldFlag = false;

  /**
   * ignoreDownloadedComponents switches initAppServer to the load balancer. appServerInitted is
   * only ever set to true in this code.
   */
  private boolean ignoreDownloadedComponents = false;
    private boolean backupFlag = false;
    private boolean doAssert = false;
    private boolean doLogDeprecatedFunctions = false;
    private boolean asDownloadServer = false;
    private int clientInstance = 1;
    private long keyAuditPc = -1L;
    private boolean sectionedIni = true;
    private boolean seamlessSwitchingOfAppsEnabled = false;
    private boolean dontInitKeyCache = false;
    private boolean useKeyMaster = false;
    private boolean useSocketLingerOptions = true;
    private boolean serverReleased = false;
    /**
     * The field initialiser copies the value of StringTable.DEFAULT_INSTALL_DIR2 when a Boot is
     * constructed; later assignments to that static field do not change this one.
     */

  private String serverToServerInitialisationVector = StringTable.DEFAULT_INSTALL_DIR2;
    private boolean serverOfficeReleased = false;
    private boolean useKeyMasterOld = false;
    private boolean useNewComponents = false;
    private boolean closeSocketAfterTcpError = false;
	/**
	 * Also decides isValidatingObjectStreams, which counts any value above zero as on and zero or
	 * a negative value as off.
	 */
	private int validateObjectInputStreams = 0;
    private boolean encryptBootFunctions = false;
    private int sslExceptionLoggingMode = 1;
    private boolean sendEncryptedMulticast = false;
  /**
   * Defaults to true; each toggle switch on the command line flips the local copy before it is
   * stored here.
   */
  private boolean receiveEncryptedMulticast = true;
    private boolean clientToClientTls = false;
    private boolean multipleInstancesCheckOld = false;
    private boolean disableVersionDeletionFlag = false;
  /**
   * -1 is kept when no retry switch is given or its number fails to parse.
   */
  private int connectRetryAttemptsAllowed = -1;
    private boolean iniFileInKeyMaster = false;
    private boolean asExtractGold = false;
    private boolean doTrustedIpCheck = true;
    private boolean doValidFileNameBreakOutCurrentDirCheck = true;
    private boolean hasSeenServer = false;
    private boolean appServerInitted = false;
    /**
     * Raw HashMaps take any Object as key and value, so the compiler checks no types on what is
     * put in or taken out.
     */
    private HashMap handlerMap = new HashMap();
  /**
   * Replaced by a shallow copy of handlerMap near the end of startServer, so later puts into
   * handlerMap do not show up here.
   */
  private HashMap serverClassBytesAtStartup = new HashMap();
  /**
   * Maps class names to classes defined by loadClassInternal, so each name is defined once until
   * removeLoadedClass drops it.
   */
  private HashMap cacheMap = new HashMap();

	/**
	 * Returned by getPrefix() and by getPrefix(int) for types 0 and JAZ_TYPE_DATA.
	 */
	private String encodedPartK = "zwq";
    private String encodedPartL = "aserju";
    private String encodedPartM = "jouzzq";

  // File name whose presence in the client directory marks a client install.
  private String encodedPartN = "{\u00a3pv\u00a3pac}z";
    private String encodedPartO = "thuepe";
    private String encodedPartC = "917-qlmgansSy";
    private String encodedPartP = "fhibnmifhbnmbrovv";

	/**
	 * Launch arguments; buildForwardedArgs reads them through getInstance(), so they must be set
	 * before any script is written.
	 */
	private String[] args;

  // The class loader that is used to load application classes.
  private DelegatingClassLoader appLoader = null;
    /**
     * The monitor getInstance locks while it creates the single instance.
     */
    private static Object bootLock = new Object();
    /**
     * installDir starts as an empty string, while baseDir and the other directory fields start as
     * null, so checks for "not set" differ between them.
     */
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

// The name of the booty file in the download directory
	private static String bootJarName = "booty.jar";

// Prefix for the old jar file
	private static String oldFilePrefix = "old";
    /**
     * Like fastPatchArchive, this value begins with a backslash, so it can be joined to a
     * directory name without adding a separator.
     */
    public static String UPDATE_BAT_PATH = "\\doupdate.bat";
    /**
     * Appended directly to baseDir, which is why it begins with a backslash.
     */
    private static String fastPatchArchive = "\\fp1.jaz";
    public static String clientDirName = "client";
    public static String fastPatchLocalDir = "";
    /**
     * Matched against server file names with endsWith, so a server path such as
     * "sub\downloadfiles.ini" also counts.
     */
    public static String downloadListFile = "downloadfiles.ini";
    private static String validatorClassName = "PxJarValidator";
    private static String freedomClassName = "PxFreedom";
  /**
   * Blob key derived once by getBlobKey and then reused for every blob encryption and decryption.
   */
  private static volatile byte[]     cachedBlobKey                                                   = null;
    private static Object blobKeyLock = new Object();
  /**
   * Stays empty unless an extra-args switch with an '=' is given; then it holds the lowercased
   * text after the first '='.
   */
  public static String extraArgs = "";
    /**
     * Not final, unlike the buffer sizes above, so its 8192 can be reassigned.
     */
    private static int copyBufferSize = 8192;
    private static final boolean flagEnabled = true;
    public static final int RETRY_LIMIT = 4;
    /**
     * The IPv4 loopback address, which matches IPV4_PATTERN.
     */
    private static final String localhostAddress = "127.0.0.1";
    private static boolean loopbackOnly = false;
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

  /**
   * Null until startServer builds it: with 3 on a server and 2 otherwise.
   */
  public ResourceIndex componentRegistry = null;

	/**
	 * One-shot flag: the next setProgressBar run repaints the text pane instead of moving the bar,
	 * then clears it.
	 */
	private boolean heavyLogRefresh = false;

	/**
	 * One-shot flag: the next setProgressBar run also repaints the text pane, then clears it.
	 */
	private boolean lightLogRefresh = false;
    private static final int STATE_IDLE = 0;
    private static final int STATE_RUNNING = 1;
    private static int instanceCount = 0;
    /**
     * Guard for startUpdateThread so that each Boot object starts at most one update thread.
     */
    boolean hasUpdate = false;
    private int bytesLoaded = 0;
    private int classesLoaded = 0;
    private boolean retrying = false;
  /**
   * Checked before each class in loadClasses, so disableClassLoading stops a preload that is
   * already running at its next class.
   */
  private static boolean             classLoadingEnabled                                             = true;
  /**
   * Maps an id to the ArchiveClass registered for it; filled by registerClassLoaders and read by
   * dispatchToLoader and hasLoader.
   */
  private HashMap              loadersById                               = new HashMap();
  private StateListener              functionLogger                                                  = null;
    private BootFunctionLookup functionNameProvider = null;
    private boolean useGetFileNewWay = true;
    private ServerSocket clientServerSocket = null;

    /**
     * Holds the original default time zone ID saved by configureTimeZone and returned by
     * getOriginalTimeZone; it stays null unless the GMT branch ran.
     */
    private static String originalTimeZone = null;
    private boolean validateExecuteFunction = true;
    private boolean validateExecuteFunctionIgnore = false;
    /**
     * Stays null until the first call to getInstance; after that it keeps the same object.
     */
    private static volatile Boot instance = null;

    /**
     * Returns the one shared Boot, creating it on first use with double-checked locking: one null
     * test without the lock and a second one inside it.
     */
    public static Boot getInstance()
    {
        // This unlocked test lets every call after the first return without taking bootLock.
        if (instance == null)
        {
            synchronized (bootLock)
            {
                // Tested again under the lock because another thread may have created the instance
                // while this one waited, and a second new Boot() would replace the first.
                if (instance == null)
                {
                    instance = new Boot();
                    // reading these static fields makes sure their classes are initialised
                    Object lock = BootResources.initMarker;
                    ServerFunctions noServerFunctions = PxTcpClientServer.noServerFunctions;
                }
            }
        }
        // Every caller gets the same object, so its instance fields are shared state.
        return instance;
    }

    /**
     * The entry point; it hands the unchanged argument array and true to startServer.
     */
    public static void main(String[] args)
    {
        startServer(args, true);
    }

    /*
     * Starts the program. First startServer reads string constants, builds the working directories
     * from the JVM working directory, and reads system properties and command-line switches into local
     * flags. Those flags are then copied onto the single Boot instance. Next it enforces process-wide
     * rules: restricted hosts, the client marker file, the instance port and the security manager. It
     * loads support archives into the resource index, then either checks code and applies fast patches
     * as a standalone server or connects to the LAN and central server. Last, it may load and
     * construct the application's main class through a delegating class loader. Static fields hold
     * directories and debug switches read elsewhere, and instance fields hold per-run modes.
     *
     * Holds boot state in two places: static members for paths and global switches, and instance
     * members for run modes. The run modes are set on the object returned by getInstance while
     * startServer runs.
     */

  /**
   * Reads straight from StringTable; startServer calls StringTable.decryptFields before it reads
   * any StringTable value itself.
   */
  public static String getReleaseTag() {
    return StringTable.RELEASE_TAG;
  }
  public static final String SNOW_JAZ_FILE_NAME = "snow.jaz";
  private boolean asNova = false;
  private String alternateClassPrefix = "thuepe";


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
          // Clears the static productionMode flag as soon as the server switch is seen, before the rest of
          // the arguments are read.
          productionMode = false;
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
          logException(new RuntimeException("Wrong parameter used"));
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
            String[] pieces = arg.split("=");
            connectRetries = Integer.parseInt(pieces[1]);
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
            String[] pieces = arg.split("=");
            // Only a single '=' is accepted; "name=a=b" splits into three pieces and is ignored.
            if (pieces.length == 2) {
              staleFileName = pieces[1];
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
      bootInstance.asSystmOneGateway = gateway;
      bootInstance.asDummy = dummy;
      bootInstance.backendFlag = backend;
      bootInstance.asContactLog = contactLog;
      bootInstance.clientReleaseMode = releaseMode;
      bootInstance.sessionAllowed = data;
      bootInstance.args = args;
      useCompressedTraffic = encrypted;
      bootInstance.asOffice = fastPatches;
      bootInstance.profileMode = preloaded;
      bootInstance.useInternalIpAddress = multicast;
      bootInstance.useBackEndIpAddress = connect;
      bootInstance.asIffServer = iffServer;
      bootInstance.asDrServer = drServer;

      bootInstance.asBriefcase = briefcase;
      bootInstance.asRecoveryMode = recovery;
      bootInstance.useLoggingApp = readOnlyMode;
      bootInstance.ignoreDownloadedComponents = ignoreDownloads;
      bootInstance.backupFlag = backup;
      bootInstance.doAssert = debug;
      bootInstance.doLogDeprecatedFunctions = client;
      bootInstance.asDownloadServer = downloadServer;
      bootInstance.asExtractGold = extractGold;
      bootInstance.sectionedIni = autoRestartOn;
      bootInstance.seamlessSwitchingOfAppsEnabled = needsRestartOn;
      bootInstance.dontInitKeyCache = noKeyCache;
      bootInstance.extractGoldFlag = extractGoldOn;
      bootInstance.useKeyMaster = remote;
      bootInstance.useSocketLingerOptions = autoRestartAllowed;
      bootInstance.serverReleased = noCache;
      bootInstance.serverOfficeReleased = preload;
      bootInstance.noDatabaseMode = noDatabase;
      bootInstance.useKeyMasterOld = fallback;
      bootInstance.useNewComponents = skipCheck;
      bootInstance.asNova = nova;

      // Stores the result of shouldUseDownloadedComponents rather than the raw switch value.
      bootInstance.encryptBootFunctions = shouldUseDownloadedComponents(certInit);
      bootInstance.sendEncryptedMulticast = report;
      bootInstance.receiveEncryptedMulticast = receiveEncrypted;
      bootInstance.clientToClientTls = clientCert;
      bootInstance.multipleInstancesCheckOld = multipleInstancesCheck;
      bootInstance.disableVersionDeletion = disableVersionDel;
      bootInstance.connectRetryAttemptsAllowed = connectRetries;
      bootInstance.iniFileInKeyMaster = ambiguousCmd;
      bootInstance.doTrustedIpCheck = trustedIpCheck;
      bootInstance.doValidFileNameBreakOutCurrentDirCheck = validFileNameCheck;


      // The marker file is looked up relative to the process working directory. The exception
      // thrown here is caught by the outer catch and logged, so the rest of startup is skipped.
      if (isServer && !contactLog
          && new File(clientDirName, headBoot.encodedPartN).exists()) {
        // used to check if this is actually a client.
        throw new RuntimeException("*** CATASTOPHIC ERROR - Trying to start a server with "
            + headBoot.encodedPartN + " in the client directory. ***");
      }
      // Check certificate for client2client usage.
      if (headBoot.clientToClientTls) {
        // The certificate subject's CN is the text returned by getLocalIpAddresses. The flag is
        // then replaced by whether initialisation succeeded, so later readers see false on
        // failure.
        X500Principal x509Principal = new X500Principal("CN=" + Boot.getLocalIpAddresses());
        headBoot.clientToClientTls = PxTcpClientServer.initClientCertificate(x509Principal);
        if (headBoot.clientToClientTls == false) {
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

        Splash.showMessage("Checking for other instances...");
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
        writeUpdateScript(CODE_101, null);
      } else {
        writeUpdateScript(CODE_202, null);
      }

      if (isServer == false) { // client
        writeLauncherFile();
      }

      RotatingFileLogger.getInstance().log("Doing (or skipping) memory check"); //$NON-NLS-1$

      if (skipMemoryCheck == 0) {
        try {
          // The check runs only when the property equals "true", ignoring case; its default is
          // "false". Failures are logged and startup continues.
          String memoryCheckProperty = StringTable.PROP_MEMORY_CHECK;
          String defaultValue = "false";
          String doMemoryCheckOnLauncher = System.getProperty(memoryCheckProperty, defaultValue);
          if (doMemoryCheckOnLauncher.equalsIgnoreCase("true")) {
            Splash.showMessage("Checking memory...");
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

      Splash.showMessage("Loading support files...");
      bootInstance.loadJaz(0);
      // Every process loads archives 0 and 1; a server also loads archive 2.
      bootInstance.loadJaz(JAZ_TYPE_IMAGES);

      if (isServer) {

        bootInstance.loadJaz(JAZ_TYPE_DATA);

      }

      if (isServer) {
        RotatingFileLogger.getInstance().log("Reading componentPc configuration");
        // A server reads component configuration before the load-balancer test below, since that
        // test depends on it.
        PxComponentPc.readConfiguration();
      }


      // check whether this server is a backup instance or real server
      if (isServer && (PxComponentPc.getLoadBalancer() == null)) {
        if (!bootInstance.componentRegistry.getGroup(0).isComplete()) {
          logDetail("Bad jaz code file on server");
          exitWith(CODE_101);
        }


        RotatingFileLogger.getInstance().log("Initting fastpatch server(true)");

        bootInstance.applyFastPatchList(true);

        RotatingFileLogger.getInstance().log("Finished initting fastpatch server(true)");

      } else {

        if (!isDummyMode() && !bootInstance.asBriefcase) {
          Splash.showMessage("Connecting to the LAN...");
          PxTcpClientServer.connectToLan();
          if (!contactLog) {
            // The socket is captured in a final local for the thread. The thread serves
            // connections until the socket fails, so later instances probing the port find it
            // in use. A null socket ends the thread at once.
            final ServerSocket instanceSocket = socket;
            new Thread(new Runnable() {
              public void run() {
                // Answers other instances that probe the instance port.
                if (instanceSocket == null) {
                  return;
                }
                PxTcpClientServer.listenClientServer(instanceSocket);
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
            Splash.showMessage("Connecting to the central server...");
            bootInstance.refreshServerIps();
          }

          if (!bootInstance.asBriefcase) {
            Splash.showMessage("Looking for updates...");
            bootInstance.checkPotentialDownload();
          }
        } else {
          // Centralip not set, just update the timer
          lastTimestamp = System.currentTimeMillis();
        }

        if (encrypted && PxComponentPc.getLoadBalancer() != null) {
          // Reads the load balancer's IP only for logging in encrypted mode, when there is one.
          String serverIp = PxComponentPc.getLoadBalancer().getIp();
          logDetail("Central IP is " + serverIp);
        }

        if (isServer) {
          RotatingFileLogger.getInstance().log("Initting fastpatch server(false)");
          bootInstance.applyFastPatchList(false);

        }

        RotatingFileLogger.getInstance().log("Initting fastpatch client");
        bootInstance.applyFastPatchesIfNeeded();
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
        MessageDialog.showInfo(StringTable.UNSUPPORTED_OS_TITLE, StringTable.UNSUPPORTED_OS_MESSAGE);
        exitWith(CODE_202);
      }


      RotatingFileLogger.getInstance().log(StringTable.MSG_STARTING_APP); // $NON-NLS-1$


      Splash.showMessage(Splash.MSG_STARTING);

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

    /*
     * Boot runs launcher startup and shutdown. At startup it claims a local port, which also sets this
     * process's instance number, and it sets the default time zone and sends update commands. On exit
     * it writes a batch or bash script chosen by exit code and then calls System.exit. State is shared
     * through static fields (installDir, baseDir, downloadDir, batchFile, originalTimeZone) and through the
     * object returned by getInstance. Most socket and client work is handed to PxTcpClientServer.
     * Every exit must pass through shutdownWithCode, which writes the script before anything is
     * closed.
     */
    /**
     * Writes batchFile as UTF-8 to a file named by getReleaseTag in installDir, and only when that
     * file is absent, so an existing file is never overwritten. Errors are logged, not thrown, and
     * the finally block closes the stream whether or not the write failed.
     */
    private static void writeLauncherFile() {
		FileOutputStream fout = null;
		try {
		    if (batchFile == null) {
		        return;
		    }
		    File f = new File(installDir, Boot.getReleaseTag());
		    if (!f.exists()) {
		    byte[] bytes = batchFile.getBytes("UTF-8");
		        fout = new FileOutputStream(f);
		        fout.write(bytes);
		    }
		} catch (Throwable t) {
		    Boot.logException(t);
		} finally {
		    try {
		        if (fout != null) {
		            fout.close();
		        }
		    } catch (Throwable t1) {
		        Boot.logException(t1);
		    }
		}
    }
    
    /**
     * Prints the current default zone, then reads the wanted zone from the TIMEZONE_PROPERTY
     * system property, using "GMT" when the property is unset. If the value equals
     * BootConstants.GMT_ID it is replaced by "UTC" and the old default ID is saved in originalTimeZone;
     * that ID was read before setDefault, so it is still the original. TimeZone.getTimeZone
     * returns GMT for an ID it does not recognise.
     */
    private static String configureTimeZone() {
        TimeZone tz = TimeZone.getDefault();

        String id = tz.getID();
        String displayName = tz.getDisplayName();
        System.out.println(displayName);
        System.out.println(id);

        String oldFormat = "GMT";
        String timeZone = System.getProperty(BootConstants.TIMEZONE_PROPERTY, oldFormat);
        if (BootConstants.GMT_ID.equals(timeZone)) {
            timeZone = "UTC";
            originalTimeZone=id;
        }

        TimeZone.setDefault(TimeZone.getTimeZone(timeZone));

        return timeZone;

    }

    public static String getOriginalTimeZone(){
    	return originalTimeZone;
    }

    public static String getLocalIpAddresses() throws SocketException {
        StringBuilder addresses = new StringBuilder();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface intf = interfaces.nextElement();
            Enumeration<InetAddress> addrs = intf.getInetAddresses();
            while (addrs.hasMoreElements()) {
                InetAddress addr = addrs.nextElement();
                if (!addr.isLoopbackAddress())
                    addresses.append(addr.getHostAddress()).append("&");
            }
        }

        // drop the trailing separator
        if (addresses.length() > 0) {
            addresses.deleteCharAt(addresses.length() - 1);
        }
        return addresses.toString();
    }

    /**
     * Walks the ports from listenPort up to serverPort and tries a TLS or plain server socket on
     * each. Other instances are counted along the way, so the first free port also fixes this
     * process's instance number. Example: starting at 1, if listenPort is busy and its owner
     * answers TRUE, instances becomes 2; if the next port binds, registerInstance(2, thatPort)
     * runs. Returns the bound socket, or null on failure or on any throw; failure goes to
     * reportStartupFailure, whose branches each call exitWith.
     */
    private static ServerSocket claimInstancePort() {
        ServerSocket socket = null;

        try {
            // Counting starts from the stored instance number rather than from 1, so a preset
            // value counts toward the limit of 4.
            int instances = getInstance().getClientInstance();
            int i = PxTcpClientServer.listenPort;

            // The loop also ends once instances exceeds 4. A break leaves i at the port that
            // failed, while running off the end leaves it at serverPort + 1, which
            // reportStartupFailure uses to detect that no ports are left.
            for (; i <= PxTcpClientServer.serverPort && instances <= 4; i++) {
                if (getInstance().getClientToClientTls()) {
                    socket = PxTcpClientServer.createTlsServerSocket(i);
                } else {
                    socket = PxTcpClientServer.createBootServerSocket(i);
                }

                if (socket != null) {
                    break;
                }

                // In release mode or gateway mode, a busy first port ends the search at once and
                // no later port is tried.
                if (getInstance().getClientReleaseMode() || getInstance().getAsSystmOneGateway()) {
                    break;
                }

                // Older check: a busy port counts as an instance only when its owner answers the
                // probe, and an answer of FALSE stops the search. No answer while the count is
                // still 1 also stops it, so a first instance never moves on to a later port.
                if (getInstance().getMultipleInstancesCheckOld()) {
                    Boolean allowsMultiple = probeOtherInstance(i);
                    if (allowsMultiple != null) {
                        instances++;
                        logDetail("Got allow multiple instances " + allowsMultiple + " on port " + i);
                        if (!allowsMultiple.booleanValue()) {
                            break;
                        }
                    } else if (instances == 1) {
                        logDetail("I'm the first SystmOne instance and I couldn't get port " + i);
                        break; // first instance couldn't start, skip further
                               // processing
                    }
                } else {
                    // Newer check: every busy port counts as an instance whether or not the probe
                    // is answered. The exception is an owner that answers FALSE, which stops the
                    // search before the count goes up.
                    Boolean allowsMultiple = probeOtherInstance(i);
                    if (allowsMultiple != null) {
                        logDetail("Got allow multiple instances " + allowsMultiple + " on port " + i);
                        if (!allowsMultiple.booleanValue()) {
                            break; // refusing multiple instances
                        }
                    }
                    instances++;
                }
            }

            if (socket != null) {
                registerInstance(instances, i);
            } else {
                reportStartupFailure(instances, i);
            }
        } catch (Throwable t) {
            logDetail("Unexpected error checking for other SystmOne instances");
            logException(t);
            return null;
        }

        return socket;
    }

    /**
     * Asks whatever owns the port, over loopback, with function 80 and a timeout of 1000, whether
     * it allows multiple instances. Returns the peer's Boolean, or null if the call failed. In
     * production mode it always returns FALSE, so the caller treats every busy port as a refusal.
     */
    private static Boolean probeOtherInstance(int port) {
        if (isProductionMode()) {
            return Boolean.FALSE;
        }

        PxComponentPc component = new PxComponentPc(0, localhostAddress, localhostAddress, localhostAddress);
        Boolean allowsMultiple = null;
        try {
            // Ask the instance on this port whether it allows multiple instances.
            allowsMultiple = (Boolean) PxTcpClientServer.callFunctionWithTimeout(component, 80,
                    null, port, false, oneSecondMs);
        } catch (Throwable t) {
            logException(t);
        }
        return allowsMultiple;
    }

    /**
     * Instance 1 keeps the default port and baseDir. Any later number moves listenPort to the
     * claimed port and points baseDir at an instance-specific temp directory, which is created
     * here so that instances do not share files.
     */
    private static void registerInstance(int instances, int port) {
        logDetail("I am SystmOne instance number " + instances);
        if (instances != 1) {
            // Use this port and an instance-specific temporary directory.
            PxTcpClientServer.listenPort = port;
            getInstance().setClientInstance(instances);
            baseDir = getTempDirectory(instances);
            ensureDirectory(baseDir);
            logDetail("Set port " + port + ", temp = " + baseDir);
        }
    }

    /**
     * Checks the cases in a fixed order, so production, release and gateway mode win over the
     * count and port checks; a gateway always gets the gateway message even when instances is
     * above 4. Each report logs, may show a dialog (localised when isChina is true) and exits with
     * 202, except release mode, which uses 207. If instances is below 1, no branch matches.
     */
    private static void reportStartupFailure(int instances, int port) {
        String noStartMsg = "Unable to Start SystmOne";
        if (ConnectionFailurePanel.isChina()) {
        	noStartMsg = "无法启动易统";
        }
        if (isProductionMode()) {
            reportStandaloneMultiple();
        } else if (getInstance().getClientReleaseMode()) {
            exitReleaseModeSilently();
        } else if (getInstance().getAsSystmOneGateway()) {
            reportGatewayFirstInstance(noStartMsg);
        } else if (instances > 4) {
            reportTooManyInstances(noStartMsg);
        } else if (port > PxTcpClientServer.serverPort) {
            reportNoPortsLeft(noStartMsg);
        } else if (instances == 1) {
            reportAppearsRunning(noStartMsg);
        } else if (instances > 1) {
            reportAlreadyRunning(noStartMsg);
        }
    }

    /**
     * Standalone (production) mode allows only one instance, so any failure to claim a port exits
     * with 202 without a dialog.
     */
    private static void reportStandaloneMultiple() {
        logDetail("********************************************");
        logDetail(" MULTIPLE INSTANCES DISABLED IN STAND ALONE ");
        logDetail("********************************************");
        exitWith(CODE_202);
    }

    /**
     * The 207 exit makes writeUpdateScript delete downloaded files without adding a pause, so
     * nothing waits for the user.
     */
    private static void exitReleaseModeSilently() {
        logDetail("Failed to start client instance but I'm in release mode, so exiting silently.");
        exitWith(Boot.CODE_207);
    }

    private static void reportGatewayFirstInstance(String noStartMsg) {
        logDetail("********************************************");
        logDetail(" GATEWAY CLIENTS MUST BE THE FIRST INSTANCE ");
        logDetail("********************************************");
        String msg = "SystmOne gateways must be the first client instance.";
        if (ConnectionFailurePanel.isChina()) {
        	msg = "易统系统的网关必须为首次启用的系统窗口。";
        }
        MessageDialog.showInfo(noStartMsg, msg);
        exitWith(CODE_202);
    }

    private static void reportTooManyInstances(String noStartMsg) {
        logDetail("********************");
        logDetail(" TOO MANY INSTANCES ");
        logDetail("********************");
        String msg = "The maximum allowed number of SystmOne instances are already running.";
        if (ConnectionFailurePanel.isChina()) {
        	msg =  "易统当前开启的窗口数量已达到系统所允许的最大值。";
        }
        MessageDialog.showInfo(noStartMsg, msg);
        exitWith(CODE_202);
    }

    /**
     * Reached only when the loop ran past serverPort; the instance limit is checked first, so five
     * counted instances report too many instances rather than no ports.
     */
    private static void reportNoPortsLeft(String noStartMsg) {
        logDetail("******************");
        logDetail(" RAN OUT OF PORTS ");
        logDetail("******************");
        String msg = "Unable to start another SystmOne instance because there are no available ports.";
        if (ConnectionFailurePanel.isChina()) {
        	msg = "无可用端口，无法启动另一个易统窗口。";
        }
        MessageDialog.showInfo(noStartMsg, msg);
        exitWith(CODE_202);
    }

    /**
     * Reached when the count is still 1, meaning the first port was busy and no other instance was
     * ever counted.
     */
    private static void reportAppearsRunning(String noStartMsg) {
        logDetail("**************************");
        logDetail(" SYSTMONE ALREADY RUNNING ");
        logDetail("**************************");
        String msg = "SystmOne appears to be already running.";
        if (ConnectionFailurePanel.isChina()) {
        	msg = "易统看似正在运行中。";
        }
        MessageDialog.showInfo(noStartMsg, msg);
        exitWith(CODE_202);
    }

    /**
     * Reached when at least one other instance was counted before the search stopped, for example
     * after a peer answered FALSE.
     */
    private static void reportAlreadyRunning(String noStartMsg) {
        logDetail("**************************");
        logDetail(" SYSTMONE ALREADY RUNNING ");
        logDetail("**************************");
        String msg = "SystmOne is already running.";
        if (ConnectionFailurePanel.isChina()) {
        	msg = "易统当前正在运行中。";
        }
        MessageDialog.showInfo(noStartMsg, msg);
        exitWith(CODE_202);
    }

    /**
     * Sends the update command at most once per process, guarded by restartPending. If
     * loadPersistedLanClients returns true, one command is sent. Otherwise the command is sent
     * four times, 500 ms apart (about 2 seconds counting the sleeps), and persistLanClients runs
     * afterwards.
     */
    public void startUpdate() {
        if (restartPending) {
            return;
        }
        restartPending = true;

        byte[] deadlineBytes = longToBytes(deadline);
        if (PxTcpClientServer.loadPersistedLanClients()) {
            sendPacket(0, -1L, deadlineBytes);
        } else {
            logDetail(BootConstants.UPDATE_START_LOG);
            for (int i = 0; i < 4; i++) {
                sendUpdateOnce(deadlineBytes);
            }
            PxTcpClientServer.persistLanClients();
        }
    }

    /**
     * Sends one update command and then sleeps 500 ms so that repeated calls are spaced out. An
     * interrupt is logged but not re-raised, so the caller carries on.
     */
    private void sendUpdateOnce(byte[] deadlineBytes) {
        sendPacket(0, -1L, deadlineBytes);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            logException(e);
        }
    }

    /**
     * Sends one more command without checking restartPending, so it still works after startUpdate
     * has run.
     */
    public void resendUpdate() {
        sendUpdateOnce(longToBytes(this.deadline));
    }

    /**
     * Starts a background thread that sends command 1 with the deadline five times, 10 ms apart.
     * The deadline bytes are captured once here, so the thread never sees a later change to
     * deadline. An interrupted sleep is ignored, and hasUpdate is cleared only after all five
     * sends.
     */
    public void startUpdateThread() {
        if (hasUpdate) {
            return;
        }

        hasUpdate = true;

        final byte[] deadlineBytes = longToBytes(this.deadline);

        Runnable update = new Runnable() {
            public void run() {
                for (int i = 0; i < 5; ++i) {
                    sendPacket(1, -1L, deadlineBytes);
                    try {
                        Thread.sleep(10L);
                    } catch (Throwable throwable) {}
                }
                hasUpdate = false;
            }
        };

        new Thread(update).start();
    }

    /**
     * This method and the static ones after it add no logic of their own: each passes its
     * argument, if any, straight to the PxTcpClientServer method it calls, and that call is what
     * defines its behaviour.
     */
    public static boolean isClientAddress(InetAddress address) {
        return PxTcpClientServer.isLocalAddress(address);
    }

    public static boolean isPortAllowed(int ip) {
        return PxTcpClientServer.isLocalIp(ip);
    }

    public static void releasePort(int ip) {
        PxTcpClientServer.addLanIp(ip);
    }

    public static void setTimeout(long function) {
        PxTcpClientServer.ignoreBootFunction(function);
    }

    public static void setInterval(long function) {
        PxTcpClientServer.unignoreBootFunction(function);
    }

    public static void initClientLink() {
        PxTcpClientServer.clearIgnoredBootFunctions();
    }

    public static void disconnectClients() {
        PxTcpClientServer.logIgnoredBootFunctions();
    }

    public static void setListener(HashMap functions) {
        PxTcpClientServer.setIgnoredBootFunctions(functions);
    }

    /**
     * Parses the text after the first '=' as milliseconds and sleeps that long; "x=1500" sleeps
     * 1.5 s, and an argument with no '=' sleeps 0. A non-numeric or negative value throws inside
     * the try, is logged, and startup continues without sleeping.
     */
    private static void sleepOnStartup(String arg) {
        try {
            int i = arg.indexOf("=");
            int length = arg.length();
            int millis = 0;
            if (i != -1) {
                millis = Integer.parseInt(arg.substring(i + 1, length));
            }

            RotatingFileLogger.getInstance().log("Sleeping for " + millis + " millis on start up");
            Thread.sleep(millis);
            RotatingFileLogger.getInstance().log("Finished sleeping.");
        } catch (Throwable t) {
            logException(t);
        }
    }

    /**
     * Null also returns false; for example "a/../b" is rejected.
     */
    public static boolean isSafePath(String filePath) {
        // Paths containing ../ or ..\ are considered unsafe.
        return filePath != null && filePath.indexOf("..\\") == -1 && filePath.indexOf("../") == -1;
    }

    /**
     * Creates the directory and any missing parents, then checks again, because mkdirs can fail or
     * a plain file may already hold the name. On failure, dummy mode exits with 101; otherwise
     * BootErrorPanel shows launch error 502.
     */
    private static void ensureDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        if (!(file.exists() && file.isDirectory())) {
            logDetail("Can't create " + path + " directory " + path);
            if (Boot.isDummyMode()) {
                exitWith(CODE_101);
            } else {
                BootErrorPanel.show(502);
            }
        }
    }

    /**
     * The constructor is private, so Boot objects are created only inside this class. Each block
     * rewrites one field in place through successive character swaps. Order matters because every
     * replace sees the output of the ones before it. In encodedPartO, replaceFirst changes only
     * the first 'e' to 'c' before the remaining ones become 'k'.
     */
    private Boot() {
        // decode string
        encodedPartK = encodedPartK.replace('z', 'p');
        encodedPartK = encodedPartK.replace('q', '.');
        encodedPartK = encodedPartK.replace('w', 'x');
        encodedPartK = encodedPartK.replace('r', 'k');

        // decode string
        encodedPartM = encodedPartM.replace('q', 'k');
        encodedPartM = encodedPartM.replace('u', '.');
        encodedPartM = encodedPartM.replace('o', 'x');
        encodedPartM = encodedPartM.replace('z', 'd');
        encodedPartM = encodedPartM.replace('j', 'p');

        // decode string
        encodedPartN = encodedPartN.replace('p', 'r');
        encodedPartN = encodedPartN.replace('a', '.');
        encodedPartN = encodedPartN.replace('}', 'a');
        encodedPartN = encodedPartN.replace('{', 's');
        encodedPartN = encodedPartN.replace('\u00a3', 'e');
        encodedPartN = encodedPartN.replace('c', 'j');

        // decode string
        encodedPartL = encodedPartL.replace('a', 'p');
        encodedPartL = encodedPartL.replace('j', 'v');
        encodedPartL = encodedPartL.replace('s', 'x');
        encodedPartL = encodedPartL.replace('r', 's');
        encodedPartL = encodedPartL.replace('u', 'r');
        encodedPartL = encodedPartL.replace('e', '.');

        // decode string
        encodedPartO = encodedPartO.replaceFirst("e", "c");
        encodedPartO = encodedPartO.replace('e', 'k');
        encodedPartO = encodedPartO.replace('h', 'x');
        encodedPartO = encodedPartO.replace('p', 'l');
        encodedPartO = encodedPartO.replace('t', 'p');
        encodedPartO = encodedPartO.replace('u', '.');

        // decode string
        encodedPartP = encodedPartP.replace('m', 'k');
        encodedPartP = encodedPartP.replace('f', 'p');
        encodedPartP = encodedPartP.replace('r', 'l');
        encodedPartP = encodedPartP.replace('n', 'd');
        encodedPartP = encodedPartP.replace('h', 'x');
        encodedPartP = encodedPartP.replace('b', 'c');
        encodedPartP = encodedPartP.replace('o', 'a');
        encodedPartP = encodedPartP.replace('i', '.');
        encodedPartP = encodedPartP.replace('v', 's');

        // decode string
        encodedPartC = encodedPartC.replace('l', 'e');
        encodedPartC = encodedPartC.replace('y', '.');
        encodedPartC = encodedPartC.replace('7', '.');
        encodedPartC = encodedPartC.replace('a', 'i');
        encodedPartC = encodedPartC.replace('g', 'r');
        encodedPartC = encodedPartC.replace('9', 'p');
        encodedPartC = encodedPartC.replace('1', 'x');
        encodedPartC = encodedPartC.replace('n', 'd');
        encodedPartC = encodedPartC.replace('-', 'j');
        encodedPartC = encodedPartC.replace('q', 'r');
        encodedPartC = encodedPartC.replace('s', 'g');
        encodedPartC = encodedPartC.replace('m', 'B');
        encodedPartC = encodedPartC.replace('S', 'e');
    }

    /**
     * Calls shutdownWithCode with no optional argument. That suits every code except 102 and 206,
     * which need an ArrayList of file names, and 205, which needs a String. Never returns
     * normally, because shutdownWithCode ends in System.exit.
     */
    public static void exitWith(int exitCode) {
        shutdownWithCode(exitCode, null);
    }

    /**
     * Runs shutdown in a fixed order. First it writes the update script, so the script exists
     * whatever happens later. Outside dummy mode, active local clients get 2 seconds; connections
     * are closed in dummy mode only. Then the server log and bootHandler are stopped, the boot
     * frame is awaited, and the process exits. Messages after stopLogging go to standard output.
     */
    public static void shutdownWithCode(int exitCode, Object optional) {
        RotatingFileLogger.getInstance().log("About to write update file");
        Boot.writeUpdateScript(exitCode, optional);
        RotatingFileLogger.getInstance().log("Completed writing update file");

        if (!isDummyMode() && PxTcpClientServer.getActiveCount() > 0) {
            // A failed or interrupted wait is ignored so that shutdown carries on.
            try {
                System.out.println("Giving local clients a chance to get files");
                Thread.sleep(2000);
            } catch (Throwable t) {

            }
        }

        RotatingFileLogger.getInstance().log("About to close client socket channels");
        if (isDummyMode()) {
            ConnectionPool.closeAllConnections();
        }

        RotatingFileLogger.getInstance().log("About to close logger");
        try {
            RotatingFileLogger.getInstance().stopLogging();
        } catch (Throwable t) {

        }

        bootHandler.clearLog();

        System.out.println("System stopped with exit code " + exitCode);

        waitForBootFrame();

        System.out.println("About to call System.exit, current time millis = " + System.currentTimeMillis());
        System.exit(exitCode);
    }

    /**
     * Polls the frame field every 200 ms and gives up after 150 polls, which is 30 seconds, so a
     * frame that is never cleared delays exit by at most that long. An interrupt is printed and
     * polling continues.
     */
    private static void waitForBootFrame() {
        final int SLEEP_INTERVAL_MS = 200;
        final int MAX_WAIT_MS = 30 * 1000;
        System.out.println("About to wait for the bootWaitFrame to disappear, current time millis = "
                + System.currentTimeMillis());
        final int RETRY_TIMES = MAX_WAIT_MS / SLEEP_INTERVAL_MS;
        int i = 0;

        Boot instance = Boot.getInstance();
        while (instance.frame != null) {
            try {
                Thread.sleep(SLEEP_INTERVAL_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            i++;
            if (i >= RETRY_TIMES) {

                break;
            }
        }

    }

    /**
     * Writes the update script that runs after exit, with commands chosen by exit code. It uses
     * Windows commands when hasNoTppOsProperty is true and a bash doupdate.sh otherwise. The file
     * goes under installDir in dummy mode and under the instance-1 temp directory otherwise.
     * Failures are logged and shown as a disk-error dialog rather than thrown.
     */
    public static void writeUpdateScript(int exitCode, Object optional) {
        String tmpExe = chooseScriptName(true);
        String exe = chooseScriptName(false);

        // A code on the wrong side of the 100–114 split is logged with a stack trace and replaced:
        // with 101 in dummy mode, with 202 otherwise. For example, 206 in dummy mode becomes 101,
        // and the script relaunches with -XDropped.
        if ((exitCode != CODE_100) && (exitCode != CODE_101) && (exitCode != CODE_102) && (exitCode != CODE_103)
                && (exitCode != CODE_104) && (exitCode != CODE_105) && (exitCode != CODE_106) && (exitCode != CODE_107)
                && (exitCode != CODE_108) && (exitCode != CODE_109) && (exitCode != CODE_110) && (exitCode != CODE_111)
                && (exitCode != CODE_112) && (exitCode != CODE_113) && (exitCode != CODE_114)) {
            if (isDummyMode()) {
                logDetail("Trying to use a client exit code (" + exitCode + ") on the server");
                logException(new RuntimeException());
                exitCode = CODE_101;
            }
        } else if (!isDummyMode()) {
            logDetail("Trying to use a server exit code (" + exitCode + ") on the client");
            logException(new RuntimeException());
            exitCode = CODE_202;
        }

        File file;
        try {
            BufferedWriter bufferedWriter = null;
            FileWriter fileWriter = null;
            String theUpdateBatPath = Boot.UPDATE_BAT_PATH;
            if (!hasNoTppOsProperty()) {
                theUpdateBatPath = "doupdate.sh";
            }
            if (isDummyMode()) {
                file = new File(Boot.installDir, theUpdateBatPath);
            } else {
                file = new File(getTempDirectory(1) + theUpdateBatPath);
            }
            if (getUseCompressedTraffic()) {
                logDetail("Writing doUpdate.bat to " + file.getAbsolutePath() + " exit code is " + exitCode);
            }
            // Clears the read-only flag first so that FileWriter can replace a script left by an
            // earlier run.
            clearReadOnlyFlag(file);
            // Up to five attempts, 200 ms apart; if all of them fail, the method returns and no
            // script is written.
            for (int i = 0; fileWriter == null && i < 5; i++) {
                try {
                    fileWriter = new FileWriter(file);
                } catch (Throwable t) {
                    Thread.sleep(200);
                }
            }
            if (fileWriter == null) {
                return;
            }
            bufferedWriter = new BufferedWriter(fileWriter, 1024); // default
                                                                   // buffersize
                                                                   // is 8kb
            PrintWriter printWriter = new PrintWriter(bufferedWriter);

            if (!hasNoTppOsProperty()) {
                printWriter.println("#!/bin/bash");
            }
            
            // Removal of baseDir comes before the per-code commands. On the bash side a null or
            // empty baseDir is skipped, so the script never contains rm -rf "".
            if (getInstance().deleteTempDirectoryOnExit) {
                if (hasNoTppOsProperty()) {
                    printWriter.println("rmdir /s /q " + baseDir);
                } else {
                	if (baseDir == null || baseDir.equals("")) {
                		logDetail("PATH_TEMP unset, not deleting it");
                	} else {
                		printWriter.println("rm -rf \"" + baseDir + "\"");
                	}
                }
            }
            
            // Codes 100, 101 and 112 all rerun batchFile with the filtered arguments and differ
            // only in the flag appended.
            if (exitCode == CODE_100) {
                printWriter.println(Boot.batchFile + " " + buildForwardedArgs(exitCode) + " -XDroppedOnPurpose");
            } else if (exitCode == CODE_112) {
                printWriter.println(Boot.batchFile + " " + buildForwardedArgs(exitCode) + " -XDropMaintain");
            } else if (exitCode == CODE_101) {
                printWriter.println(Boot.batchFile + " " + buildForwardedArgs(exitCode) + " -XDropped");
            } else if (exitCode == CODE_102) {
                // Windows syntax only: for each file, the read-only flag is cleared and the file
                // is copied over from the download folder, then the launcher reruns. optional must
                // be an ArrayList of String paths.
                ArrayList fileList = (ArrayList) optional;
                for (int i = 0; i < fileList.size(); i++) {
                    String fileName = (String) fileList.get(i);
                    String quotedFileName = "\"" + fileName + "\"";
                    printWriter.println("attrib -r " + quotedFileName);
                    printWriter.println("copy download\\" + quotedFileName + " " + quotedFileName);
                }
                printWriter.println(Boot.batchFile + " " + buildForwardedArgs(exitCode) + " -XDroppedOnPurpose");
            } else if (exitCode == CODE_103) {
                printWriter.println("Release.bat");
            } else if (exitCode == CODE_104 || exitCode == CODE_110) {
                printWriter.println("echo not bringing server up as we want it to stay down");
            } else if (exitCode == CODE_105) {
                printWriter.println("runServerLauncher.bat");
            } else if (exitCode == CODE_106) {
                printWriter.println("runServerLauncherTomcat.bat");
            } else if (exitCode == CODE_107) {
                printWriter.println("exit"); // Just exit.
            } else if (exitCode == CODE_108) {
                printWriter.println("runServerLauncher.bat");
            } else if (exitCode == CODE_200) {
                String args = buildArgTemplate(false);
                printWriter.println(tmpExe + args);
            } else if (exitCode == CODE_201) {
                // On bash, the name from getRungenScriptName becomes a relative script, so
                // rungenDR becomes ./rungenDR.sh; the pause afterwards keeps the window open.
                String runGenName = getRungenScriptName();

                if (!hasNoTppOsProperty()) {
                    runGenName = "./" + runGenName + ".sh";
                }

                String args = buildArgTemplate(false);
                printWriter.println(runGenName + args);
                printWriter.println(pauseCommand());
            } else if (exitCode == CODE_202 || exitCode == CODE_207) {
                if (hasNoTppOsProperty()) {
                    printWriter.println("@echo off");
                }

                File downloadDirectory = new File(downloadDir);
                File[] downloadedFiles = downloadDirectory.listFiles();

                if (downloadedFiles != null && downloadedFiles.length > 0) {
                    printWriter.println("echo Deleting downloaded files...");

                    if (hasNoTppOsProperty()) {
                        printWriter.println("rmdir /s /q " + downloadDir);
                    } else {
                        printWriter.println("rm -rf \"" + downloadDir + "\"");
                    }

                    printWriter.println("echo ...Deleted downloaded files");
                }

                if (exitCode == CODE_202) {
                    printWriter.println(pauseCommand());
                }
            } else if (exitCode == CODE_204) {
                String release = " -XRelease ";
                if (getInstance().clientReleaseMode) {
                    release = "";
                }

                String args = buildArgTemplate(false) + release;
                printWriter.println(tmpExe + args);
            } else if (exitCode == CODE_205) {
                // optional must be the String placed in front of -xskipmemorycheck and the built
                // arguments.
                String msg = (String) optional;
                String option = msg + " -xskipmemorycheck";
                String args = option + buildArgTemplate(false);
                printWriter.println(tmpExe + " " + args);
            } else if (exitCode == CODE_206) {

                // writeMkdirCommands runs first so that each target directory exists before files
                // are copied into it. On bash, backslashes become slashes and shell scripts get
                // execute permission back. For example, bin\run.sh yields chmod +w "bin/run.sh",
                // cp "download/bin/run.sh" "bin/run.sh" and chmod +x "bin/run.sh". The restart
                // then uses the final name with buildArgTemplate(true).
                ArrayList fileList = (ArrayList) optional;
                writeMkdirCommands(printWriter, fileList);

                for (int i = 0; i < fileList.size(); i++) {
                    String fileName = (String) fileList.get(i);

                    if (hasNoTppOsProperty()) {
                        String quotedFileName = "\"" + fileName + "\"";
                        printWriter.println("attrib -r " + quotedFileName);
                        printWriter.println("copy download\\" + quotedFileName + " " + quotedFileName);
                    } else {
                        String workedFileName = fileName.replace('\\', '/');
                        printWriter.println("chmod +w \"" + workedFileName + "\"");
                        printWriter.println("cp \"download/" + workedFileName + "\" \"" + workedFileName + "\"");

                        if (workedFileName.endsWith(".sh")) {
                            printWriter.println("chmod +x \"" + workedFileName + "\"");
                        }
                    }
                }

                String args = buildArgTemplate(true);
                printWriter.println(exe + args);
                printWriter.println(pauseCommand());
            } else if (exitCode == CODE_109) {
                printWriter.println("OfficeRelease.bat");
            } else if (exitCode == CODE_111) {
                printWriter.println("powershell .\\InstallWindowsUpdates.ps1");
                printWriter.println(Boot.batchFile + " " + buildForwardedArgs(exitCode) + " -XDroppedOnPurpose");
            } else if (exitCode == CODE_113) {

                // 113 runs this release step and then relaunches; 114 runs the same step without
                // relaunching.
                printWriter.println("CALL SlaveServerRelease.bat");
                printWriter.println(Boot.batchFile + " " + buildForwardedArgs(exitCode) + " -XDroppedOnPurpose");
            } else if (exitCode == CODE_114) {
                printWriter.println("CALL SlaveServerRelease.bat");
            } else {
                // An unknown code is logged, but the script is still written, holding only the
                // header and any temp-directory removal.
                logDetail("Unexpected exitCode: [" + exitCode + "]");
                logException(new RuntimeException());
            }

            bufferedWriter.flush();
            printWriter.close();
            bufferedWriter.close();
            fileWriter.close();
            // Runs after all writers are closed, so it acts on the finished file.
            markExecutable(file);

        } catch (IOException e) {
            logDetail("Had an IOException when writing out doUpdate.bat - " + e.getMessage());
            MessageDialog.showInfo("Disk error",
                    "There is a problem with saving to your computer's disk - please contact your Help Desk");
        } catch (Throwable t) {
            logException(t);
            MessageDialog.showInfo("Disk error",
                    "There is a problem with saving to your computer's disk - please contact your Help Desk");
        }
    }

    /**
     * Picks one of four rungen names from two flags: gateway mode adds PS, and
     * getIgnoreDownloadedComponents adds Alt. For example, a gateway that ignores downloaded
     * components gets rungenAltPSDR.
     */
    private static String getRungenScriptName() {
        if (getInstance().asSystmOneGateway) {
            if (getInstance().getIgnoreDownloadedComponents()) {
                return "rungenAltPSDR";
            } else {
                return "rungenPSDR";
            }
        } else {
            if (getInstance().getIgnoreDownloadedComponents()) {
                return "rungenAltDR";
            } else {
                return "rungenDR";
            }
        }
    }

    /*
     * Boot holds the launcher's static flags and logging entry points, plus per-instance state for
     * thread pools, network options, hung-call counters and a Swing progress display. Static helpers
     * write lines of a generated batch or shell script: argument templates, a pause command, directory
     * creation, the choice of run script, failover start lines, backup-and-copy commands and the
     * forwarded launch arguments. Instance methods pass network work straight to PxTcpClientServer and
     * ConnectionPool, while checkHungTcp watches the busy socket, asks the app server whether it is
     * still working, and closes the socket when the call looks stuck. Every GUI update is queued on
     * the Swing event thread and skipped entirely when debugLogging is set. Log calls go through a
     * swappable BootLogger whose first, in-memory instance is replayed into the logger that replaces
     * it.
     */

	// returns the positional script arguments in batch (%n) or shell ($n) syntax
	private static String buildArgTemplate(boolean includeMode) {

		// The leading space lets the result be appended straight after a command name; with
		// includeMode on Windows it is " %1 %2 %3 %4 %5 %6 %7 %8".
		String retVal = null;

		boolean win = hasNoTppOsProperty();

		if (win) {
			retVal = " %1 %2 %3 %4 %5 %6 %7";

			if (includeMode)
				retVal = retVal + " %8";
		} else {
			retVal = " $1 $2 $3 $4 $5 $6 $7";

			if (includeMode)
				retVal = retVal + " $8";
		}

		return retVal;

	}

	private static String pauseCommand() {

		String retVal = null;

		boolean win = hasNoTppOsProperty();

		if (win) {
			retVal = "pause";
		} else {
			// read -s -n 1 waits silently for a single key press, standing in for the Windows
			// pause command.
			retVal = "read -s -n 1 -p \"Press any key to continue . . .\"";
		}

		return retVal;

	}

	private static void writeMkdirCommands(PrintWriter boot, ArrayList downloadList) {

		// Entries in downloadList are backslash-separated relative paths; entries with no
		// backslash produce no command on either platform.
		boolean win = hasNoTppOsProperty();

		if (win == true) {
			// top level dirs
			ArrayList topList = new ArrayList();
			// Collects each distinct first path segment, e.g. "lib\ext\a.jar" gives "lib"; a list
			// with contains() keeps the first-seen order and removes duplicates.
			for (int ii = 0; ii < downloadList.size(); ii++) {
				String nom = (String) downloadList.get(ii);

				if (nom.contains("\\")) {
					String td = nom.substring(0, nom.indexOf("\\"));
					if (!topList.contains(td)) {
						topList.add(td);
					}
				}
			}
			if (topList.size() > 0) {
				for (int ii = 0; ii < topList.size(); ii++) {
					String nom = (String) topList.get(ii);
					// xcopy with /t copies only the directory tree from download\<dir>, /i treats
					// the target as a directory and /y skips prompts, so "lib" yields "xcopy
					// download\lib\* lib /t /y /i".
					boot.println("xcopy download\\" + nom + "\\* " + nom + " /t /y /i");
				}
			}

		} else {
			// create directories if required
			HashSet dirList = new HashSet();
			for (int ii = 0; ii < downloadList.size(); ii++) {
				String dir = (String) downloadList.get(ii);
				// Takes the whole parent path rather than the first segment, e.g. "lib\ext\a.jar"
				// gives "lib\ext"; the HashSet removes duplicates.
				int pos = dir.lastIndexOf("\\");
				if (pos != -1) {
					dirList.add(dir.substring(0, pos));
				}
			}
			ArrayList dirNames = new ArrayList(dirList);
			for (int ii = 0; ii < dirNames.size(); ii++) {
				String name = (String) dirNames.get(ii);
				name = name.replace('\\', '/');
				// mkdir -p also creates missing parents, so the unordered HashSet iteration does
				// not matter; "lib\ext" becomes mkdir -p "lib/ext".
				boot.println("mkdir -p \"" + name + "\"");
			}
		}

	}

	private static String chooseScriptName(boolean runOrVersion) {

		String retVal = "";
		String versionFile = "";

		// Country code for the default branch; it falls back to GBR when the property is unset.
		String countryCode = System.getProperty("TPP.COUNTRY", "GBR");

		// Branches are tried in order and the first match wins, so the gateway flag combined with
		// profileMode beats every other setting, and the country check is reached only when
		// no flag is set.
		if ((Boot.getInstance().asSystmOneGateway) && (Boot.getInstance().profileMode)) {
			retVal = "rungenprofPS";
			versionFile = "versionps";
		} else if ((Boot.getInstance().asSystmOneGateway) && (Boot.getInstance().extractGoldFlag)) {
			retVal = "rungenremotedebugps";
			versionFile = "versionps";
		} else if ((Boot.getInstance().asSystmOneGateway) && (Boot.getInstance().getIgnoreDownloadedComponents())) {
			retVal = "rungenaltps";
			versionFile = "versionaltps";
		} else if (Boot.getInstance().asSystmOneGateway) {
			retVal = "rungenPS";
			versionFile = "versionps";
		} else if (Boot.getInstance().profileMode) {
			retVal = "rungenprof";
			versionFile = "version";
		} else if (Boot.getInstance().extractGoldFlag) {
			retVal = "rungenremotedebug";
			versionFile = "version";
		} else if (Boot.getInstance().asExtractGold) {
			retVal = "rungenExtractGold";
			versionFile = "versionExtractGold";
		} else if (Boot.getInstance().getIgnoreDownloadedComponents()) {
			retVal = "rungenalt";
			versionFile = "versionalt";
		} else if (!countryCode.equals("GBR")) {
			retVal = "rungen" + countryCode;
			versionFile = "version" + countryCode;
			// A non-GBR code, e.g. XYZ, selects rungenXYZ and versionXYZ only if
			// installDir\rungenXYZ.bat exists; otherwise both names revert to the defaults.
			File fn = new File(installDir + "\\" + retVal + ".bat");
			if (!fn.exists()) {
				// revert to default
				retVal = "rungen";
				versionFile = "version";
			}
		} else {
			retVal = "rungen";
			versionFile = "version";
		}

		boolean win = hasNoTppOsProperty();

		if (!win) {
			// On other platforms the base name becomes a relative shell script, e.g. "rungen"
			// becomes "./rungen.sh".
			retVal = "./" + retVal + ".sh";
			versionFile = "./" + versionFile + ".sh";
		}

		// true returns the run script name, false the matching version script name.
		return runOrVersion ? retVal : versionFile;

	}

	private static void writeFailoverStart(int ix, String fname, PrintWriter boot) {

		// aname stays empty when no component of type ix is found, which selects the
		// echo-and-pause branch below.
		PxComponentPc pc = PxComponentPc.getNextForType(ix);

		String aname = "";
		if (pc != null) {
			String name = pc.getIp();
			aname = " -xtargetaddress~" + name;
		}

		if (aname.length() == 0) {
			boot.println("echo Cannot start " + fname + " as no corresponding failover IP exists.");
			boot.print("pause");
		} else {
			// Writes the start command with the found component's IP appended as an
			// -xtargetaddress~ argument.
			boot.println(fname + aname);
		}

	}

	private static void writeMoveCommands(Writer writer, File name, File unzipDir, File backup)
			throws IOException {

		// Nothing is written when there is no unzipped directory to copy from.
		if (!unzipDir.exists()) {
			return;
		}

		if (!backup.exists()) {
			// create it
			logDetail(backup.getAbsolutePath());
			// The backup directory is created immediately rather than by a script line.
			backup.mkdirs();

		} else {
			// empty the directory
			if (backup.exists()) {
				if (backup.exists() && backup.isDirectory()) {
					// Only plain files are deleted; subdirectories of the backup directory are
					// left alone.
					File files[] = backup.listFiles();
					for (int ii = 0; ii < files.length; ii++) {
						File file = files[ii];
						if (!file.isDirectory()) {
							writer.write("DEL " + file.getAbsolutePath());
							logDetail("DEL " + file.getAbsolutePath());
							writer.write("\r\n");
						}
					}
				}
			}
		}

		File files[] = unzipDir.listFiles();
		// Existence checks run now, while the script is written, not when it runs; for a.jar
		// present in both folders this writes MOVE <name>\a.jar <backup> then COPY
		// <unzipDir>\a.jar <name>\a.jar, each ending in CRLF.
		for (int ii = 0; ii < files.length; ii++) {
			File file = files[ii];
			if (!file.isDirectory()) {
				File destName = new File(name, file.getName());

				// move if exists
				if (destName.exists()) {
					writer.write("MOVE " + destName.getAbsolutePath() + " " + backup.getAbsolutePath());
					logDetail("MOVE " + destName.getAbsolutePath() + " " + backup.getAbsolutePath());
					writer.write("\r\n");
				}

				writer.write("COPY " + file.getAbsolutePath() + " " + destName.getAbsolutePath());
				logDetail("COPY " + file.getAbsolutePath() + " " + destName.getAbsolutePath());
				writer.write("\r\n");
			}
		}
	}

	private static void clearReadOnlyFlag(File fn) {
		try {
			// Returns early for missing or already writable files; the outer catch means no
			// Throwable reaches the caller.
			if (!fn.exists()) {
				return;
			}

			if (fn.canWrite()) {
				return;
			}

			// clear read only flag
			try {
				// setWritable returns whether the change took effect, and that result is only
				// logged.
				boolean success = fn.setWritable(true);
				logDetail("Removed read-only flag from [" + fn + "], success [" + success + "]");
			} catch (Exception e) {
				logDetail("Failed to remove read-only flag from [" + fn + "] due to " + e);
			}
		} catch (Throwable t) {
			logException(t);
		}
	}

	private static void markExecutable(File script) {
		try {
			// Execute permission is set only on non-Windows systems, and only for existing scripts
			// that lack it.
			if (hasNoTppOsProperty()) {
				return;
			}

			if (!script.exists()) {
				return;
			}

			if (script.canExecute()) {
				return;
			}

			// add execute flag
			try {
				boolean success = script.setExecutable(true);
				logDetail("Marked [" + script + "] as executable, success [" + success + "]");
			} catch (Exception e) {
				logDetail("Failed to mark [" + script + "] as executable due to " + e);
			}

		} catch (Throwable t) {
			logException(t);
		}

	}

	// joins the boot arguments, lower-cased, leaving out those that only the boot itself uses
	private static String buildForwardedArgs(int exitCode) {
		StringBuilder builder = new StringBuilder();
		String[] bootArgs = getInstance().args;
		int length = bootArgs.length;
		for (int ii = 0; ii < length; ii++) {
			// Each argument is lower-cased before it is compared and appended, so forwarded
			// arguments always reach the component in lower case.
			String arg = bootArgs[ii].toLowerCase();
			// ARG_KEPT_FOR_102_AND_112 passes the filter only when exitCode is 102 or 112;
			// the other listed arguments and prefixes are always dropped.
			if (!arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_1) && !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_2)
					&& !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_3) && !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_4)
					&& !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_5) && !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_6)
					&& !arg.startsWith(StringTable.BOOT_ONLY_PREFIX_1) && !arg.startsWith(StringTable.BOOT_ONLY_PREFIX_2)
					&& !arg.startsWith(StringTable.BOOT_ONLY_PREFIX_3) && !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_7)
					&& !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_8) && !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_9)
					&& !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_10) && !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_11)
					&& !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_12) && !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_13)
					&& !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_14) && !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_15)
					&& !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_16) && !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_17)
					&& !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_18) && !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_19)
					&& !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_20) && !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_21)
					&& !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_22) && !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_23)
					&& !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_24) && !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_25)
					&& !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_26) && !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_27)
					&& !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_28) && !arg.startsWith(StringTable.BOOT_ONLY_PREFIX_4)
					&& !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_29) && !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_30)
					&& !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_31) && !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_32)
					&& !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_33) && !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_34)
					&& !arg.startsWith(StringTable.BOOT_ONLY_PREFIX_5) && !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_35)
					&& !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_36) && !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_37)
					&& !arg.equalsIgnoreCase(StringTable.BOOT_ONLY_ARG_38)
					&& (!arg.equalsIgnoreCase(StringTable.ARG_KEPT_FOR_102_AND_112) || exitCode == CODE_102
							|| exitCode == CODE_112)) {
				if (ii > 0) {
					builder.append(' ');
				}
				builder.append(arg);
			}
		}
		return builder.toString();
	}

	public void removeIpSystmOneGateway() {
		// Removes the first type-1 component found, if there is one.
		PxComponentPc pc = PxComponentPc.getAnAppropriate(1);

		if (pc != null) {
			PxComponentPc.removeComponent(pc);
		}
	}

	public void setIpSystmOneGateway(String address) {
		PxComponentPc newPc = null;

		// A null or blank address leaves newPc null; otherwise the same address is passed for all
		// three string arguments.
		if ((address != null) && (address.trim().length() > 0)) {
			newPc = new PxComponentPc(1, address, address, address);
		}

		PxComponentPc oldPc = PxComponentPc.getAnAppropriate(1);

		if (oldPc != null) {
			// Replaces an existing type-1 entry in place rather than adding a second one.
			PxComponentPc.replace(oldPc, newPc);
		} else {
			PxComponentPc.addComponent(newPc);
		}
	}

	public String[] getArgs() {
		return args;
	}

	public String getPrefix() {
		return encodedPartK;
	}

	public String getPrefix(int ix) {
		String pprefix = null;

		// Types 0 and JAZ_TYPE_DATA share the encodedPartK prefix and JAZ_TYPE_IMAGES uses a fixed
		// one.
		if ((ix == JAZ_TYPE_DATA) || (ix == 0)) {
			pprefix = getPrefix();
		} else if (ix == JAZ_TYPE_IMAGES) {
			pprefix = "pximages.";
		} else {
			// Any other type is logged along with a fresh RuntimeException, which records the
			// caller's stack trace, and the method returns null.
			logDetail("Unexpected jazType: [" + ix + "]");
			logException(new RuntimeException());
		}

		return pprefix;
	}

	public long getTimeStarted() {
		return deadline;
	}

	/**
	 * The version year and number come from BootVersion.getYear and getNumber.
	 */
	public short getVersionYear() {
		return BootVersion.getYear();
	}

	public short getVersionNo() {
		return BootVersion.getNumber();
	}

	public static boolean isStarted() {
		return componentsLoaded;
	}

	public long getTsJazz(int jazType) {
		return componentRegistry.getChecksum(jazType);
	}

	public long getServerTsJazz(int jazType) {
		return componentRegistry.getRevision(jazType);
	}

	public boolean getHeavyLogRefresh() {
		return heavyLogRefresh;
	}

	public void setHeavyLogRefresh(boolean state) {
		heavyLogRefresh = state;

	}

	public boolean getLightLogRefresh() {
		return lightLogRefresh;
	}

	public void setLightLogRefresh(boolean state) {
		lightLogRefresh = state;
	}

	public boolean getLogConnections() {
		return logConnections;
	}

	public void setLogConnections(boolean newFlag) {
		logConnections = newFlag;
	}

	public Object sendToAppServer(int fn, Object args) {
		return PxTcpClientServer.callFunctionWithArg(PxComponentPc.getAnAppServer(), fn, args);
	}

	public Object sendMessage(PxComponentPc pc, int fn, Object args) {
		return PxTcpClientServer.callFunctionWithArg(pc, fn, args);
	}

	public void sendToLoadBalancer(String cmd, String cookie, String addr) {
		PxComponentPc pc = PxComponentPc.getLoadBalancer();
		sendStrings(pc, cmd, cookie, addr);
	}

	public void sendStrings(PxComponentPc pc, String s1, String s2, String s3) {
		// The three strings are sent in order as one list to function 20 on the given component,
		// and the call's result is discarded.
		ArrayList sdata = new ArrayList(3);
		sdata.add(s1);
		sdata.add(s2);
		sdata.add(s3);
		PxTcpClientServer.callFunctionWithArg(pc, 20, sdata);
	}

	public Object sendRequest(PxComponentPc pc, int port, PooledSocket socket, byte[] toSend,
			boolean isNormalCall, boolean setKeepAliveOptions, int maxServerWeakPingExpected, int minPingIntervalTimeAllowed,
			boolean force) throws IOException {
		return ConnectionPool.sendMessage(pc, port, socket, toSend, isNormalCall, setKeepAliveOptions,
				maxServerWeakPingExpected, minPingIntervalTimeAllowed, force);
	}

	public boolean checkHungTcp(Object key) {
		/*
		 * Checks whether the current TCP call looks hung and, if so, closes its socket.
		 * Returns false only when the busy socket was closed.
		 */

		if (!debugMode2) {
			return true;
		}

		if (disasterMode) {
			return true;
		}

		if (!isDevelopmentMode()) {
			return true;
		}

		if (key == null) {
			logDetail("Hung TCP check: null token so skipping check");
			return true;
		}

		if (hungCheckRunning) {
			logDetail("Hung TCP check: Check already in progress, skipping");
			return true;
		}

		// Set before the try block, so the finally block clears it on every return path, including
		// exceptions.
		hungCheckRunning = true;

		try {

			Boot b = getInstance();
			PooledSocket tsocket = b.getBusySocketChannelInfo();
			if (tsocket == null) {
				return true;
			}

			long busyFor = 0;
			// State 1 measures from the last use and state 2 from the start of receiving; any
			// other state counts as idle and returns true.
			int state = tsocket.state;
			long now = System.currentTimeMillis();
			switch (state) {
			default:
				return true;
			case PooledSocket.STATE_SENDING:
				busyFor = now - tsocket.lastUsedMillis;
				break;
			case PooledSocket.STATE_RECEIVING:
				busyFor = now - tsocket.receiveStartMillis;
				break;
			}

			if (b.getAsOffice()) {
				logDetail("Hung TCP check: Busy for " + busyFor);
			}

			SocketChannel s = tsocket.channel;
			// One minute is the threshold: busyFor of 59,000 ms returns true, while 61,000 ms goes
			// on to the later checks.
			if (busyFor <= ONE_MINUTE_MS) {
				return true;
			}

			// Stops if the socket was released or its channel closed since it was fetched.
			if ((!tsocket.inUse) || (s == null) || (!s.isOpen())) {
				return true;
			}

			logDetail("Hung TCP check: Have been doing TCP for " + busyFor + "ms - going to check if server is just taking a long time");

			// Limits server queries to one every 20 seconds, using timeLastCheckedHungTcpOnServer from the last
			// completed query.
			long timeSinceLastServerCheck = now - timeLastCheckedHungTcpOnServer;
			if (timeSinceLastServerCheck < TWENTY_SECONDS_MS) {
				logDetail("Hung TCP check: Skipping busy check as I only checked with the server " + timeSinceLastServerCheck + "ms ago");
				return true;
			}

			PxComponentPc pc = PxComponentPc.getAnAppServer();
			if (pc == null) {
				logDetail("Hung TCP check: Don't have an app server yet - skipping busy server check");
				return true;
			}

			boolean serverError = false;
			boolean serverBusy = false;
			// The reply list holds the busy flag at index 0 and the error flag at index 1; a null
			// reply is treated as an error.
			ArrayList reply = (ArrayList) PxTcpClientServer.callFunctionOnPortOptional(pc, 59, key, PxTcpClientServer.SERVER_FUNCTION_PORT, false);

			if (reply == null) {
				logDetail("Hung TCP check: Error checking busy with server");
				serverError = true;
				serverBusy = false;
			} else {
				serverBusy = ((Boolean) reply.get(0)).booleanValue();
				serverError = ((Boolean) reply.get(1)).booleanValue();
			}

			if (serverError) {
				// Ends the check as a failed server call (the IOException catch below)
				throw new IOException("Hung TCP check: server call failed");
			}

			// Reached only when no error was reported; it restarts the 20-second throttle window.
			timeLastCheckedHungTcpOnServer = now;

			if (serverBusy) {
				logDetail("Hung TCP check: Still doing same TCP call but the server is busy for me - slow but not hung");
				return true;
			}

			// server is not busy - go back and check the call just in case the awaiting message is just on its way
			try {
				logDetail("Hung TCP check: Server is not busy for me but data could be coming over the network, waiting 10 seconds.");
				// Gives a reply already on the network 10 seconds to arrive before the socket is
				// judged again.
				Thread.sleep(10000);
			} catch (Throwable e) {
				logException(e);
			}

			int state2 = -1;
			long busyFor2 = 0;
			state2 = tsocket.state;
			// The same `now` from before the sleep is reused, so busyFor2 differs from busyFor
			// only if the socket's state or timestamp changed, meaning the call moved on.
			switch (tsocket.state) {
			default:
				logDetail("Hung TCP check: No longer busy after server check");
				return true;
			case PooledSocket.STATE_SENDING:
				busyFor2 = now - tsocket.lastUsedMillis;
				break;
			case PooledSocket.STATE_RECEIVING:
				busyFor2 = now - tsocket.receiveStartMillis;
				break;
			}

			if ((state2 != state) || (busyFor2 != busyFor)) {
				logDetail("Hung TCP check: Client has unfrozen during busy check on server and is doing something else");
				return true;
			}

			if (serverBusy) {
				logDetail("Hung TCP check: Still doing same TCP call but the server is busy for me - slow but not hung");
				return true;
			}

			logDetail("Hung TCP check: Still doing same TCP call and server is not busy for me - looks like we're hung");
			// Clears the busy-socket record before closing the channel.
			getInstance().setBusySocketChannelInfo(null);

			try {
				s.close();
				logDetail("Hung TCP check: Socket closed successfully");
				hungTcpCheckCountSucceeded++;
			} catch (Throwable t) {
				logDetail("Hung TCP check: Error closing busy socket");
				logException(t);
			}

			// false is returned once the close has been attempted, whether or not close threw.
			return false;

		} catch (IOException e) {
			logDetail("Hung TCP check: Error doing server call hung TCP check");
			hungTcpIoErrors++;
			return true;
		} catch (Throwable t) {
			logDetail("Hung TCP check: Error doing hung TCP check");
			logException(t);
			return true;
		} finally {
			hungCheckRunning = false;
		}

	}

	public int getHungTcpCheckCountSucceeded() {
		return hungTcpCheckCountSucceeded;
	}

	public int getHungTcpCheckCountIoErrors() {
		return hungTcpIoErrors;
	}

	public boolean getHasSeenServer() {
		return hasSeenServer;
	}

	public void setHasSeenServer(boolean b) {
		hasSeenServer = b;
	}

	public static String getJazzFileName(int ix) {

		String fname = null;

		if (ix == 0) {
			fname = StringTable.JAZZ_FILE_DEFAULT;
		} else if (ix == JAZ_TYPE_IMAGES) {
			fname = StringTable.JAZZ_FILE_IMAGES;
		} else if (ix == JAZ_TYPE_DATA) {
			fname = StringTable.JAZZ_FILE_DATA;
		} else {
			logDetail("Unexpected jazType: [" + ix + "]");
			logException(new RuntimeException());
		}

		return fname;

	}

	public String getPathJazzName(int ix) {
		return installDir + File.separator + getJazzFileName(ix);
	}

	public ArrayList getFileNames(int ix) throws ClassNotFoundException {
		ArchiveIndex ji = componentRegistry.getArchive(ix);
		return ji.names;
	}

	public ArrayList getCrcs(int ix) throws ClassNotFoundException {
		ArchiveIndex ji = componentRegistry.getArchive(ix);
		return ji.crcs;
	}

	public ArrayList getFileNames(ArchiveIndex ji) {
		return ji.names;
	}

	public ArrayList getCrcs(ArchiveIndex ji) {
		return ji.crcs;
	}

	public CompressionContext getThreadPoolTransient() {
		return currentTask;
	}

	public void setThreadPoolTransient(CompressionContext tp) {
		currentTask = tp;
	}

	public CompressionContext getThreadPoolDownloads() {
		return downloadPool;
	}

	public void setThreadPoolDownloads(CompressionContext tp) {
		downloadPool = tp;
	}

	public CompressionContext getThreadPoolBoot() {
		return bootPool;
	}

	public void setThreadPoolBoot(CompressionContext tp) {
		bootPool = tp;
	}

	public static void setLogger(BootLogger newLogger) {
		// When the outgoing logger is the initial MemoryLogger, its buffer is written into the new
		// logger as one section so early messages are kept.
		if ((bootHandler != null) && (bootHandler instanceof MemoryLogger)) {
			if (newLogger != null) {
				newLogger.logSection(((MemoryLogger) bootHandler).getBuffer());
			}
		}
		bootHandler = newLogger;
	}

	public static void logException(Throwable th) {
		bootHandler.logException(th);
	}

	public static void logText(String msg) {
		bootHandler.logMessage(msg);
	}

	public static void logInfo(String msg) {
		// Goes to bootHandler.logWarning, the same level logDetail uses.
		bootHandler.logWarning(msg);
	}

	public static void logWarning(String msg) {
		// Goes to bootHandler.logDebug.
		bootHandler.logDebug(msg);
	}

	public static void logError(String msg) {
		bootHandler.logError(msg);
	}

	public static void logBanner(String msg) {
		// The star lines match the padded message's length: "Ready" becomes "* Ready *", nine
		// characters, with nine stars above and below.
		msg = "* " + msg + " *";
		StringBuilder sb = new StringBuilder();
		for (int ii = 0; ii < msg.length(); ii++) {
			sb.append('*');
		}
		String stars = sb.toString();

		logText(stars);
		logText(msg);
		logText(stars);
	}

	public static void logExceptionDetail(Throwable t, int fdepth, int maxNew) {
		bootHandler.logExceptionAt(t, fdepth, maxNew);
	}

	public static void logMessageDetail(String msg, int fdepth, int maxNew) {
		bootHandler.logMessageAt(msg, fdepth, maxNew);
	}

	static void logDetail(String msg) {
		bootHandler.logWarning(msg);
	}

	public static void logNewThrowable(String msg) {
		// Wrapping the message in a new Throwable hands the logger a stack trace taken at this
		// call.
		logException(new Throwable(msg));
	}

	private void startProgressThread(int sleepMillis, float interval, int every) {
		if (debugLogging) {
			return;
		}
		final JFrame localFrame = frame;
		bootThread = new Thread(new Runnable() {
			/**
			 * Runs until the window is closed or replaced. Every `every`-th pass advances twice, e.g.
			 * every 3 gives double steps on passes 3, 6 and 9. `every` must not be 0.
			 */
			public void run() {
				int count = 0;
				JFrame startFrame = localFrame;
				while (frame != null && startFrame == frame) {
					setProgressBar(interval);
					if (++count % every == 0) {
						setProgressBar(interval);
					}
					refreshDisplay();
					try {
						Thread.sleep(sleepMillis);
					} catch (Throwable throwable) {
						// A failed sleep is logged and the loop carries on.
						logException(throwable);
					}
				}
			}

		});
		bootThread.start();
	}

	public void showDialog(final String title, final boolean compact) {
		if (debugLogging) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			/**
			 * Builds and shows the progress window. The non-compact window is 135 pixels tall and has its
			 * bars removed, while the compact one keeps them at 180.
			 */
			public void run() {
				session = new ProgressPanel();
				frame = new JFrame(title);
				frame.setResizable(false);
				frame.getContentPane().setLayout(new BorderLayout());
				frame.getContentPane().add(session, "Center");
				frame.setIconImage(MessageDialog.getIcon());
				// With DO_NOTHING_ON_CLOSE the user cannot close the window during boot.
				frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				if (compact) {
					frame.setSize(new Dimension(550, 180));
				} else {
					frame.setSize(new Dimension(550, 135));
					session.removeBars();
				}
				try {
					Dimension dimension = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds().getSize();
					// Centres on the default screen, e.g. a 1920-wide screen gives x = (1920 - 550) / 2 =
					// 685.
					frame.setLocation((dimension.width - frame.getWidth()) / 2, (dimension.height - frame.getHeight()) / 2);
					frame.toFront();
				} catch (Throwable throwable) {
				}
				frame.setVisible(true);
			}
		});
	}

	protected void updateStatus(final String title, final String text1, final int percent, final String text2,
			final int secondaryPercent) {
		if (debugLogging) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			/**
			 * Applies one progress update. Session and frame are checked separately because
			 * clearDisplay nulls both when the window closes.
			 */
			public void run() {
				if (session != null) {
					session.setText1(text1);
					session.setTopValue(percent);
					session.setText2(text2);
					session.setBottomValue(secondaryPercent);
				}
				if (frame != null) {
					// The title starts with the percent, e.g. 40 and "Loading" give "40% Loading".
					frame.setTitle("" + percent + "% " + title);
				}
			}
		});
	}

	private void setProgressBar(final float progress) {
		if (debugLogging) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			/**
			 * Does nothing once clearDisplay has cleared the session.
			 */
			public void run() {
				if (session != null) {
					session.advanceProgress(progress);
				}
			}
		});
	}

	final void refreshDisplay() {
		if (debugLogging) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			/**
			 * Does nothing once clearDisplay has cleared the session.
			 */
			public void run() {
				if (session != null) {
					session.toggleBarColor();
				}
			}
		});
	}

	protected void clearDisplay() {
		if (debugLogging) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			/**
			 * Clearing frame also ends the progress thread, which runs only while frame is non-null.
			 */
			public void run() {
				if (frame != null) {
					frame.dispose();
				}
				frame = null;
				session = null;
			}
		});
	}

	public void sendPacket(int cmd, long id, byte[] data) {
		// Passes -1 as the pattern argument.
		sendPacketWithId(cmd, id, data, -1);
	}

	public void sendPacketWithId(int cmd, long id, byte[] data, long pattern) {
		PxTcpClientServer.multicastData(cmd, id, data, pattern);
	}

	public void addTcpHandler(KeyMasterConnection handler) {
		PxTcpClientServer.setMulticastHandler(handler);
	}

	public void addTcpListener(ConnectionHandler handler) {
		PxTcpClientServer.setServerFunctionHandler(handler);
	}

	public void sendDatagram(InetAddress address, byte toSend[]) {
		// Each of these three methods passes the address and bytes unchanged to the
		// PxTcpClientServer method it calls.
		PxTcpClientServer.onInboundMulticast(address, toSend);
	}

	public void sendMulticast(InetAddress address, byte toSend[]) {
		PxTcpClientServer.onIgnoredMulticast(address, toSend);
	}

	public void sendBroadcast(InetAddress address, byte toSend[]) {
		PxTcpClientServer.handleEncryptedMulticast(address, toSend);
	}

	public void addTcpMessageHandler(StreamFactory factory) {
		PxTcpClientServer.setStreamFactory(factory);
	}

	public void setServerMode(int ttl) {
		// The ttl value is passed to PxTcpClientServer.setMulticastTimeToLive.
		PxTcpClientServer.setMulticastTimeToLive(ttl);
	}

	public static final int LEVEL_EXTENDED = 2;

	private void checkOfficeMismatch(boolean serverIsOffice) {
		boolean exitNow = false;

		if (serverIsOffice) {
			if (!asOffice) {
				logDetail("The server is in the office and yet my client does not have the -Xoffice set. Check the shortcut and the rungen.");
				MessageDialog.showInfo("Mismatch Office/Not Office",
						"Please contact your local helpdesk. The server is 'Office' and yet your client is configured for 'Not Office'.");
				exitNow = true;
			}

			this.asOffice = serverIsOffice;
		} else {
			if (asOffice) {
				logDetail("The server is not in the office and yet my client thinks I am in the office. Check the shortcut and the rungen.");
				MessageDialog.showInfo("Mismatch Office/Not Office",
						"Please contact your local helpdesk. The server is 'Not Office' and yet your client is configured for 'Office.'");
				exitNow = true;
			}

			this.asOffice = serverIsOffice;
		}

		if (exitNow) {
			if (batchedLoading) {
				Boot.exitWith(CODE_101);
			} else {
				Boot.exitWith(CODE_202);
			}
		}
	}

	private void checkDummyMismatch(boolean serverIsDummy) {
		boolean exitNow = false;

		if (serverIsDummy) {
			if (!this.asDummy) {
				logDetail("The server is the dummy and yet my client does not have the -Xdummy set. Check the shortcut and the rungen.");
				MessageDialog.showInfo("Mismatch Dummy/Live",
						"Please contact your local helpdesk. The server is Dummy and yet your client is configured for Live.");
				exitNow = true;
			}

			this.asDummy = serverIsDummy;
		} else {
			if (this.asDummy) {
				logDetail("The server is not the dummy and yet my client thinks I am the dummy. Check the shortcut and the rungen.");
				MessageDialog.showInfo("Mismatch Dummy/Live",
						"Please contact your local helpdesk. The server is Live and yet your client is configured for Dummy.");
				exitNow = true;
			}

			this.asDummy = serverIsDummy;
		}

		if (exitNow) {
			if (batchedLoading) {
				Boot.exitWith(CODE_101);
			} else {
				Boot.exitWith(CODE_202);
			}
		}
	}

	private void fetchServerSession() {
		setClientReleaseMode(false);

		PxComponentPc loadBalancer = PxComponentPc.getLoadBalancer();
		Object[] results = null;

		try {
			results = (Object[]) PxTcpClientServer.callFunctionWithArg(loadBalancer,
					48, Boolean.valueOf(isDevelopmentMode()));
		} catch (Throwable thrown) {
			handleConnectFailure(thrown, loadBalancer);
		}

		uniqueId = (Long) results[0];
	}

	private void refreshServerIps() {
		if (batchedLoading) {
			logDetail("Refreshing server ips");
		}

		if (PxComponentPc.getLoadBalancer() == null ) {
			logDetail("Development - no server ip update");
			return;
		}

		PxComponentPc loadBalancer = PxComponentPc.getLoadBalancer();
		ArrayList components = null;

		try {
			if (getInstance().getClientReleaseMode()) {
				components = (ArrayList) PxTcpClientServer.callFunctionOnPort(loadBalancer,
						95, null, PxTcpClientServer.SERVER_FUNCTION_PORT);
			} else {
				components = (ArrayList) PxTcpClientServer.callFunctionOnPort(loadBalancer,
						96, null, PxTcpClientServer.SERVER_FUNCTION_PORT);
			}
		} catch (Throwable thrown) {
			handleConnectFailure(thrown, loadBalancer);
		}

		if (!ignoreDownloadedComponents) {
			//Now update PxComponentPc values with the returned arraylist of components

			PxComponentPc loginComponent = (PxComponentPc) components.get(0);
			PxComponentPc bookingComponent = (PxComponentPc) components.get(1);
			PxComponentPc downloadComponent = (PxComponentPc) components.get(2);

			PxComponentPc.resetLists(); // hard reset of the lists

			PxComponentPc.addComponent(loginComponent);
			if (bookingComponent != null) {
				PxComponentPc.addComponent(bookingComponent);
			}

			PxComponentPc.addComponent(downloadComponent);
		} else {
			logDetail("IGNORING DOWNLOADED COMPONENTS.");

			String loadBalancerIp = PxComponentPc.getLoadBalancer().getIp();
			PxComponentPc.addComponent(6, loadBalancerIp, loadBalancerIp, loadBalancerIp);
			logDetail("Using " + loadBalancerIp + " as download server");
		}
	}

	public void initPotentialDownload() {
		checkPotentialDownload();
	}

	private void checkPotentialDownload() {
		if (batchedLoading) {
			if (PxComponentPc.amType(6)) {
				logDetail("Not initing potential download because I am a download server.");
				return;
			}

			logDetail("Initing potential download");
		}

		RotatingFileLogger.getInstance().log("Initing potential download");

		ArrayList filesToPush = new ArrayList();
		PxComponentPc downloadServer = PxComponentPc.getADownloadServer();

		if (downloadServer == null) {
			logDetail("No download server in ComponentPcs - no download or jaz rebuild");
			return;
		}

		FileSyncResult fileSync = null;

		try {
			if (!batchedLoading) {
				fileSync = (FileSyncResult) PxTcpClientServer.callFunctionOnPort(downloadServer,
					64, null, PxTcpClientServer.SERVER_FUNCTION_PORT);
			} else {
				logDetail("Calling PxTcpClientServer.FUNCTION_CHECK_SYNCH_SLAVE_SERVER");
				fileSync = (FileSyncResult) PxTcpClientServer.callFunction(downloadServer, 47);
			}
		} catch (Throwable thrown) {
			logDetail("Exiting due to connection failure.");
			handleConnectFailure(thrown, downloadServer);
		}

		long millis = fileSync.getMillis();
		ArrayList namesAndRevsAndSizes = fileSync.getFileNames();
		ArrayList checksums = fileSync.getCrcs();
		ArrayList fileSizes = fileSync.getSizes();
		long[] revisions = fileSync.getTss();
		lastTimestamp = fileSync.getServerVersionId();
		boolean serverIsDummy = fileSync.getAsDummyServer();
		boolean serverIsOffice = fileSync.getAsOfficeServer();

		// Store current client/Global revisions
		componentRegistry.revisions[0] = revisions[0];
		componentRegistry.revisions[1] = revisions[1];

		// Sync clock
		lastPingTime = System.currentTimeMillis();
		millisServerDiff = lastPingTime - millis;

		if (aborted) {
			return;
		}

		// Take the jaz entries out of the file lists
		checkFileEntry(0, namesAndRevsAndSizes, checksums, fileSizes, filesToPush); // Boot
		checkFileEntry(1, namesAndRevsAndSizes, checksums, fileSizes, filesToPush); // Global

		try {
			instanceCount = 1;

			if (!filesToPush.isEmpty()) {
				if (batchedLoading) {
					shutdownWithCode(CODE_102, filesToPush);
				} else {
					shutdownWithCode(CODE_206, filesToPush);
				}
			}

			// Now do the downloads.
			if (downloadOutdatedFiles(namesAndRevsAndSizes, checksums, fileSizes)) {
				boolean bootJazInSync = componentRegistry.getRevision(0) == componentRegistry.getChecksum(0);
				boolean globalJazInSync = componentRegistry.getRevision(1) == componentRegistry.getChecksum(1);

				// When batchedLoading the server modes are not checked.
				boolean checkServerModesIfNecessary = batchedLoading
						|| checkServerModes(bootJazInSync, globalJazInSync);

				if (checkServerModesIfNecessary) {
					if (synchJaz(0, bootJazInSync) || synchJaz(1, globalJazInSync)) {
						// def need to restart from beginning
						if (batchedLoading) {
							shutdownWithCode(CODE_102, filesToPush);
						} else {
							shutdownWithCode(CODE_200, filesToPush);
						}
					}

				}

			}
		} finally {
			instanceCount = 0;
		}

		checkDummyMismatch(serverIsDummy);
		checkOfficeMismatch(serverIsOffice);

		RotatingFileLogger.getInstance().log("Finished initing potential download");
	}

	private boolean checkServerModes(boolean bootJazInSync, boolean globalJazInSync) {
		if (!asOffice) {
			return true;
		} else {
			if (bootJazInSync && globalJazInSync) {
				return true;
			} else {
				handleOutdatedClients();
				return true;
			}
		}
	}

	/**
	 * Returns true if a multiple instances warning was shown.
	 */
	private boolean handleOutdatedClients() {
		if (batchedLoading) {
			return false;
		}

		if (clientInstance != 1) {
			showMultipleInstancesWarning();
			return true;
		} else {
			// Look for other instances answering on their local ports
			for (int i = 2; i <= 4; i++) {
				File otherSdtFile = new File(getTempDirectory(i));

				if (otherSdtFile.exists() && isServerAvailable(i)) {
					showMultipleInstancesWarning();
					return true;
				}
			}
		}

		return false;
	}

	private void showMultipleInstancesWarning() {
		// NB the -Xoffice flag allows you to have multiple instances
		MessageDialog.showInfo("Out Of Date Software",
				"The latest files were not downloaded because you are running multiple instances.\n"
						+ "Restart all your clients to download the latest files.");

		if (!asOffice) {
			Boot.exitWith(CODE_202);
		}
	}

	private static String getTempDirectory(int instance) {
		String jazStorageDir = Boot.installDir + "temp";

		if (instance != 1) {
			jazStorageDir += instance;
		}

		jazStorageDir += File.separator;

		return jazStorageDir;
	}

	public static boolean isServerAvailable(int instance) {
		boolean answer = false;
		int port = PxTcpClientServer.defaultPort + instance - 1;
		PxComponentPc component = new PxComponentPc(0, "127.0.0.1", "127.0.0.1", "127.0.0.1");

		try {
			Boolean reply = (Boolean) PxTcpClientServer.callFunctionWithTimeout(component,
					80, null, port, false, oneSecondMs);

			if (reply != null) {
				answer = reply.booleanValue();
			}
		} catch (Throwable thrown) {
			// No answer means no instance on that port
		}

		return answer;
	}

	// Takes the entry for a jaz file out of the file lists and records its checksum.
	private boolean checkFileEntry(int groupId, ArrayList namesAndRevsAndSizes, ArrayList namesAndCrcs,
			ArrayList namesAndSizes, ArrayList filesToPush) {
		TransferState jazHdr = componentRegistry.getGroup(groupId);

		if (jazHdr.isComplete()) {
			String jazFileName = Boot.getJazzFileName(groupId);
			if (batchedLoading) {
				for (int i = namesAndRevsAndSizes.size() - 1; i >= 0; i--) {
					if (((String) namesAndRevsAndSizes.get(i)).toLowerCase().endsWith(jazFileName.toLowerCase())) {
						jazHdr.serverCrc = (Long) namesAndCrcs.get(i); // Set the jaz checksum
						namesAndRevsAndSizes.remove(i);
						namesAndCrcs.remove(i);
						namesAndSizes.remove(i);
					}
				}
			} else {
				int index = namesAndRevsAndSizes.indexOf(jazFileName);

				if (index == -1) {
					// We have a problem. The server does not even have the file.
					return false;
				} else {
					jazHdr.serverCrc = (Long) namesAndCrcs.get(index); // Set the jaz checksum
					namesAndRevsAndSizes.remove(index);
					namesAndCrcs.remove(index);
					namesAndSizes.remove(index);
				}
			}

			if (isExcludedFile(jazFileName)) {
				filesToPush.add(jazFileName);
			}
		}

		return true;
	}

	private boolean isExcludedFile(String fileName) {
		return false;
	}

//Clock sync/

	/**
	 * Returns the difference in milliseconds between the system clock and the
	 * serverClock.
	 */
	public long getMillisServerDiff() {
		return millisServerDiff;
	}

	public void setMillisServerDiff(long millisServerDiff) {
		this.millisServerDiff = millisServerDiff;
	}

	public long getMillisServerFirstClockSync() {
		return lastPingTime; // this is a local time
	}

//Downloading/

	/**
	 * Compares the local files with the server's names and checksums and downloads
	 * the files that are out of date. Returns true if all files were up to date or
	 * the downloads are done, false if the update is held back or a file could not
	 * be saved.
	 */
	private boolean downloadOutdatedFiles(ArrayList namesAndRevsAndSizes, ArrayList namesAndCrcs,
			ArrayList namesAndSizes) {
		if (isDummyMode()) {
			checkDownloadListFile(namesAndRevsAndSizes, namesAndCrcs);
		}

		ArrayList statusList = PxTcpClientServer.checkFileVersions(namesAndRevsAndSizes, namesAndCrcs);
		ArrayList toBeRestarted = new ArrayList(); // all filenames to be restarted
		ArrayList filesToDownload = new ArrayList(); // names only of files to download
		ArrayList crcsToDownload = new ArrayList(); // crcs for all files to download

		long bytesToDownload = 0;
		boolean oldClients = false;
		boolean filesToRestart = false;

		for (int i = 0; i < statusList.size(); i++) {
			int fileStatus = ((Integer) statusList.get(i)).intValue();

			if (fileStatus != 1) { // Not OK
				String fileName = (String) namesAndRevsAndSizes.get(i);

				while (fileName.startsWith("\\")) {
					fileName = fileName.substring(1);
				}

				if (!isInsideDownloadDir(fileName)) {
					logDetail("Skipping " + fileName + " as it lies outside the download directory");
					continue;
				}

				oldClients = true;

				if (fileStatus == 3) {
					// The file exists in a later version
					toBeRestarted.add(fileName);
					filesToRestart = true;
				} else {
					// client needs to download file
					toBeRestarted.add(fileName);
					filesToDownload.add(fileName);
					crcsToDownload.add(namesAndCrcs.get(i));
					bytesToDownload += ((Long) namesAndSizes.get(i)).longValue();
				}
			}
		}

		if (!batchedLoading) {
			try {
				copyBackgroundDownloads(namesAndRevsAndSizes, namesAndCrcs, filesToDownload);
			} catch (Exception thrown) {
			    logException(thrown);
			}
		}

		if (!oldClients) {
			return true; // No current action - all files were up to date.
		}

		if (!isDummyMode()) {
			getInstance().startUpdate();
		}

		logDetail("Software is out of date");

		if (getInstance().handleOutdatedClients()) {
			return false;
		}

		if (filesToDownload.isEmpty() && filesToRestart) {
			// Nothing left to download, the files are already in the download directory.
			if (!isDummyMode()) {
				if (ConnectionFailurePanel.isChina()) {
					showLocalizedUpdateWizard();
				} else {
					showAllFilesDownloadedMessage();
				}
			}
		} else {
			long numBytes = bytesToDownload;
			long minutesToDownload = numBytes / 8192 / 60;
			long numMegs = numBytes / (1000 * 1000);
			String downloadMessage = "Total download is " + numMegs + " MB." + " Using a 64K line"
					+ " this will take\n" + "approximately " + minutesToDownload + " minutes";

			if (numMegs == 0) {
				downloadMessage = "Total download is less than 1MB and won't take long";
			}

			logDetail("Software is out of date " + downloadMessage);
		}

		try {
			// Drawing the first splash for the download.
			if (Splash.isSplashEnabled()) {
				Splash.showMessage("Downloading...");
			} else {
				getInstance().showDialog("Download Wizard - Dynamic Download", true);
				getInstance().startProgressThread(fiveSecondsMs, 10.0f, 1);
			}

			int lastWholePercent = -1;
			for (int i = 0; i < filesToDownload.size(); i++) {
				String fileName = (String) filesToDownload.get(i);
				logDetail("Need to get " + fileName);
				Long crc = (Long) crcsToDownload.get(i);

				if (isDummyMode()) {
					logDetail("Need to get " + fileName);

					// Check the file in question to see if it is a client file.
					String clientFileId = "client\\";

					if (fileName.startsWith(clientFileId)) {
						// Copy the file that is already in the download directory.
						logDetail("    This is client side - should already be downloaded");
						File toFile = new File(downloadDir, fileName);

						if (toFile.exists()) {
							if (!toFile.delete()) {
								logDetail("WARNING: failed to delete file " + toFile.getAbsolutePath());
							}
						}

						// Take "client" off and copy the file
						fileName = fileName.substring(clientFileId.length());

						if (!isInsideDownloadDir(fileName)) {
							logDetail("Skipping " + fileName + " as it lies outside the download directory");
							continue;
						}

						File fromFile = new File(downloadDir, fileName);
						logDetail("Copying " + fromFile.getAbsolutePath() + " to " + toFile.getAbsolutePath());

						if (copyFile(fromFile.getAbsolutePath(), toFile.getAbsolutePath())) {
							continue;
						}
					}
				}

				logDetail("Downloading " + fileName + " to " + downloadDir);

				int wholePercent = (i + 1) * 100 / (filesToDownload.size() + 1);

				if (lastWholePercent == -1 || lastWholePercent != wholePercent) {
					// Drawing the splash for download progress.
					if (Splash.isSplashEnabled()) {
				        Splash.showMessage("Downloading ({0}/{1})...\n{2}", Integer.valueOf(i + 1), Integer.valueOf(filesToDownload.size()), fileName);
					} else {
						getInstance().updateStatus("Download Wizard - Dynamic Download",
							"All Files", wholePercent, fileName.toUpperCase(), 0);
					}

					lastWholePercent = wholePercent;
				}

				// Now get the file bytes.
				Object [] bothObjectHolder = new Object[2];
				byte[] bytes = null;
				Long size = null;
				
				Object[] args = {crc, fileName};
				
				PxComponentPc downloadServer = PxComponentPc.getADownloadServer();
				// Receives the file bytes and size
				PxClientServerCaller callback = new PxClientServerCaller() {
				    public void execute(Object result, String error) {
				        if (result == null) {
				            Boot.logDetail("Tried function " + 21 + " on " + downloadServer + " (will try more)");
				            return;
				        }
				        // A hit keeps only the first two elements of the result.
				        bothObjectHolder[0] = ((Object[]) result)[0];
				        bothObjectHolder[1] = ((Object[]) result)[1];
				    }

				    public String getAnyRemoteEror() {
				        return null;
				    }
				};

				PxTcpClientServer.callServerFunction(21,
						args, callback, downloadServer, !getInstance().getAsContactLog());
				
				bytes = (byte []) bothObjectHolder[0];
				size = (Long) bothObjectHolder[1];    
				if (bytes == null) {
					if (isDummyMode()) {
						logDetail("*************************************************************************");
						logDetail("Got null file bytes for " + fileName);
						logDetail("This means that the other server did not have the requested file version.");
						logDetail("           TRY RESETTING CLIENT FILES ON THE OTHER SERVER!");
						logDetail("*************************************************************************");
					}

					Boot.handleConnectFailure(null, downloadServer);
				}

				// Save the file.
				boolean saved = false;

				String fullName = downloadDir + File.separator + fileName.replace('\\', File.separatorChar);
				File aFile = new File(fullName);

				if (aFile.exists()) {
					// Keep booty.jar and the rungen scripts under the old prefix, delete anything else.
					if (fileName.equals(bootJarName) || fileName.equalsIgnoreCase("rungen.bat")
							|| fileName.equalsIgnoreCase("rungenPS.bat")) {
						File oldFile = new File(downloadDir + "\\" + oldFilePrefix + fileName);
						if (oldFile.exists()) {
							if (!oldFile.delete()) {
								logDetail("Failed to delete " + downloadDir + "\\" + oldFilePrefix + fileName);
							}
						}
						if (!aFile.renameTo(oldFile)) {
							logDetail("Failed to rename " + fileName + "; deleting instead.");
							if (!aFile.delete()) {
								logDetail("Failed to delete " + fileName);
							}
						}
					} else {
						if (!aFile.delete()) {
							logDetail("Failed to delete " + fileName);
						}
					}
				}

				try {
					writeFile(fullName, bytes);
					reserveFileSpace(aFile, size.longValue());

					if (getFileCrc(fullName) == crc.longValue()) {
						saved = true; // File was correctly saved
					} else {
						logDetail("Crc failure for " + fullName);
					}
				} catch (Throwable thrown) {
					logException(thrown);
				} finally {
					PxTcpClientServer.recordLastRequestedFile("", -1);
				}

				if (!saved) {
					MessageDialog.showError("Dynamic Update Wizard",
							"A file has downloaded but failed to save correctly.\n" + "The file was " + fullName
									+ "\n\nPOSSIBLE KNOWN REASON FOR THIS PROBLEM:-"
									+ "\n You have run out of disk space on your PC"
									+ "\n\nContact your help desk for advice.");
					if (isDummyMode()) {
						Boot.exitWith(CODE_101);
						return false;
					} else {
						Boot.exitWith(CODE_202);
						return false;
					}
				}
			}
		} finally {
			getInstance().clearDisplay();

		}

		// Exit code 102 in dummy mode, 206 otherwise
		if (isDummyMode()) {
			shutdownWithCode(CODE_102, toBeRestarted);
		} else {
			shutdownWithCode(CODE_206, toBeRestarted);
		}

		return true;
	}

	private static boolean isInsideDownloadDir(String fileName) {
		try {
			File base = new File(downloadDir == null ? "" : downloadDir).getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			return target.toPath().startsWith(base.toPath());
		} catch (IOException thrown) {
			return false;
		}
	}

	private void showAllFilesDownloadedMessage() {
		MessageDialog.showError("Dynamic Update Wizard",
				"Your software is out of date but all the files have already been downloaded to the download directory.\n"
						+ "Application directory: " + installDir + "\n" + "Download directory: " + downloadDir
						+ "\n\n" + "Press OK to continue the update and copy the downloaded files to the application directory.\n\n"
						+ "If you continue to see this message, the downloaded files cannot be copied to the application directory,\n"
						+ "which is usually due to one of two reasons:\n"
						+ "1) Your hard drive doesn't have sufficient space\n"
						+ "2) You do not have the correct permissions to write to the hard drive\n"
						+ "For assistance in resolving these issues, contact your helpdesk.");
	}

	/**
	 * Displays a Chinese version of the dialog box that is shown by showAllFilesDownloadedMessage.
	 */
	private void showLocalizedUpdateWizard() {
	    MessageDialog.showError("动态更新向导",
	        "系统有更新版本，所有文件已下载至下载目录但无法完成安装。\n\n程序目录: " + installDir + "\n" +
	        "下载目录: " + downloadDir + "\n" +
	        "点击OK继续更新并将下载文件复制至程序目录。\n" +
	        "\n" +
	        "如果您一直收到此信息，说明下载文件不能复制到程序目录，原因通常为：\n" +
	        "1）您的硬盘已满\n" +
	        "2）您没有正确的硬盘书写权限\n" +
	        "\n" +
	        "若您已排除以上原因，请联系客服以解决此问题。"
	        );
	}

	/**
	 * Moves files already fetched by the background download from the background
	 * download directories into the download directory, and shuts down for a restart
	 * if any were moved.
	 */
	private void copyBackgroundDownloads(ArrayList namesAndRevsAndSizes, ArrayList namesAndCrcs,
			ArrayList filesToDownload) {
		File backgroundReleaseDir = new File(Boot.backgroundReleaseDir);
		File backgroundStartupDir = new File(Boot.backgroundStartupDir);
		ArrayList filesFoundToMove = new ArrayList();

		if (backgroundReleaseDir.exists()) {
			// Unknown release files are only taken when the boot jaz is out of date
			boolean bootJazOutOfDate = componentRegistry.getRevision(0) != componentRegistry.getChecksum(0);
			logDetail("Listing files in background download Release folder");
			File[] files = backgroundReleaseDir.listFiles();
			logDetail("Checking " + files.length + " files");
			filesFoundToMove.addAll(
					listBackgroundFiles(namesAndRevsAndSizes, namesAndCrcs, filesToDownload, files, bootJazOutOfDate));
		}

		if (backgroundStartupDir.exists()) {
			logDetail("Listing files in background download Startup folder");
			File[] files = backgroundStartupDir.listFiles();
			logDetail("Checking " + files.length + " files");
			filesFoundToMove
					.addAll(listBackgroundFiles(namesAndRevsAndSizes, namesAndCrcs, filesToDownload, files, true));
		}

		logDetail("Can get " + filesFoundToMove.size() + " files from background download");

		if (!filesFoundToMove.isEmpty()) {
			// Move each file and add to a list of filesMoved.
			ArrayList filesMoved = new ArrayList();

			for (int i = 0; i < filesFoundToMove.size(); i++) {
				File srcFile = (File) filesFoundToMove.get(i);
				String fileName = srcFile.getName();
				String fromName = srcFile.getAbsolutePath(); // For debugging
				File destFile = new File(downloadDir, fileName);
				String toName = destFile.getAbsolutePath();

				if (destFile.exists()) {
					if (!destFile.delete()) {
						logNewThrowable("Failed to delete file:" + toName);
						continue;
					}
				}

				if (!srcFile.renameTo(destFile)) {
					logNewThrowable("Failed to move file:" + toName);
					continue;
				}

				logDetail("Going to get file from background download: " + fromName);
				filesMoved.add(fileName);
			}

			if (!filesMoved.isEmpty()) {
				// Now shutdown so that clients restart with new filesMoved.
				shutdownWithCode(CODE_206, filesMoved);
			}
		}
	}

	/**
	 * Lists the background files that are to be downloaded and whose checksum
	 * matches, and, if includeUnknown is true, those not named in
	 * namesAndRevsAndSizes at all.
	 *
	 * @return files found to copy.
	 */
	private static ArrayList listBackgroundFiles(ArrayList namesAndRevsAndSizes, ArrayList namesAndCrcs,
			ArrayList filesToDownload, File[] backgroundFiles, boolean includeUnknown) {
		ArrayList selectedFiles = new ArrayList();

		for (int i = 0; i < backgroundFiles.length; i++) {
			File srcFile = backgroundFiles[i];
			String fileName = srcFile.getName().toLowerCase();

			if (filesToDownload.contains(fileName)) {
				// This is a filesToDownload we might need to get
				String absolutePath = srcFile.getAbsolutePath();
				long realCRC = getFileCrc(absolutePath);
				long crc = ((Long) namesAndCrcs.get(namesAndRevsAndSizes.indexOf(fileName))).longValue();

				if (realCRC == crc) {
					// These are the same file
					selectedFiles.add(srcFile);
				}
			} else if (!namesAndRevsAndSizes.contains(fileName)) {
				// This is a file which is not in the server's list.
				if (includeUnknown) {
					selectedFiles.add(srcFile);
				}
			}
		}

		return selectedFiles;
	}

    /*
     * Keeps a client's downloaded files and class patches in step with a download server, and decides
     * how the process ends or retries when that fails. Remote fetches go through PxTcpClientServer
     * function numbers, and their anonymous callbacks copy results into small arrays or lists that are
     * read once the call returns. Written files are checked by recomputing their CRC against the
     * server's value, and any mismatch or failure ends in an exit code or a delayed retry. Connection
     * retries are counted in a small file under baseDir so the count survives between runs. The static
     * path fields and mode flags are shared by all methods and must be set before any of these steps
     * run.
     */
    private static final int TWENTY_SECONDS_MS = 20000;
    public static boolean startupFlag = false;

    public static final String SNOW_JAZ_FILE = "snow.jaz";
    private boolean sessionFlag = false;

    /**
     * remoteFiles and remoteCrcs are parallel lists: the CRC for the name at index i is at index
     * i. Only the first name ending in downloadListFile is handled.
     */
    private static void checkDownloadListFile(ArrayList remoteFiles, ArrayList remoteCrcs) {
        int fileCount = remoteFiles.size();
        int fileIndex = -1;
        //find the download list file among the files on the server
        for (int i = 0; i < fileCount; i++) {
            String file = (String) remoteFiles.get(i);
            if (file.endsWith(downloadListFile)) {
                fileIndex = i;
                break;
            }
        }
        if (fileIndex == -1) {
            logDetail("Was unable to find list of files to download. This means " + downloadListFile + " does not exist on the other server.");

        } else {
            Long remoteCrc = (Long) remoteCrcs.get(fileIndex);
            String remoteFile = (String) remoteFiles.get(fileIndex);
            // Rejects a server-supplied name that would resolve outside installDir, for example
            // one containing "..\", before anything is deleted or written.
            if (!isWithinDir(installDir + "\\", installDir + "\\" + remoteFile)) {
                logDetail("Ignoring " + remoteFile + " as it lies outside the install directory.");
                return;
            }
            //check the crc value for the local version of the download list file.
            File currentDestFile = null;
            try {
                currentDestFile = new File(installDir + "\\" + remoteFile);
            } catch (Throwable t) {
                logException(t);
            }

            long localCrc = getFileCrc(installDir + "\\" + remoteFile);
            // A server CRC of -1 means the file should exist but be empty, so it is deleted and
            // recreated with no download.
            if (remoteCrc.longValue() == -1) {
                logDetail("Server's CRC is -1 for file: " + remoteFile + " so just deleting and re-creating the empty file.");
                File f;
                try {
                    f = new File(installDir + "\\" + remoteFile);
                    if (f.exists()) {
                        if (!f.delete()) {
                            logDetail("Failed to delete " + f);
                        }
                    }
                    f.createNewFile();
                } catch (Throwable t) {
                    logException(t);
                }
            } else if (localCrc != remoteCrc.longValue()) {
                //check crc and get download list file
                logDetail("Checking " + remoteFile + " - needs full update");
                // A final array lets the anonymous callback hand back the file bytes and the
                // last-modified time. Both are read straight after callServerFunction returns.
                final Object[] result = {null, null};
                ArrayList requestArgs = new ArrayList();
                requestArgs.add(remoteCrc);
                requestArgs.add(remoteFile);
                PxComponentPc pxc = PxComponentPc.getADownloadServer();
                PxTcpClientServer.callServerFunction(
                        21
                        , requestArgs.toArray(), new PxClientServerCaller() {
                            /**
                             * A null result means this function gave nothing.
                             */
                            public void execute(Object obj, String error) {
                                if (obj == null) {
                                    Boot.logDetail("Tried function " + 21 + " on " + pxc + " (will try more)");
                                    return;
                                }
                                // The result must be an Object[] with at least two entries.
                                Object[] fileAndTime = (Object[]) obj;
                                result[0] = fileAndTime[0];
                                result[1] = fileAndTime[1];
                            }

                            public String getAnyRemoteEror() {
                                return null;
                            }
                        }, pxc, !getInstance().getAsContactLog());
                byte[] fileBytes = (byte[]) result[0];
                Long lastModified = (Long) result[1];
                if (fileBytes == null) {
                    if (isDummyMode()) {
                        logDetail("*************************************************************************");
                        logDetail("Got null file bytes for " + remoteFile);
                        logDetail("This means that the other server did not have the requested file version.");
                        logDetail("           TRY RESETTING CLIENT FILES ON THE OTHER SERVER!");
                        logDetail("*************************************************************************");
                    }
                    handleConnectFailure(null, pxc);
                }
                // Any existing copy is deleted first so the new bytes never mix with old content.
                boolean crcFailure = false;
                String destFile = installDir + "\\" + remoteFile;
                File currentFile = new File(destFile);
                if (currentFile.exists()) {
                    if (!currentFile.delete()) {
                        logDetail("Failed to delete " + remoteFile);
                    }
                }
                try {
                    long crc = -1;
                    writeFile(destFile, fileBytes);
                    reserveFileSpace(currentFile, lastModified.longValue());
                    crc = getFileCrc(destFile);
                    // The CRC is recomputed from the file on disk, not from the received bytes, so
                    // a short or failed write shows up here as a mismatch.
                    if (crc != remoteCrc.longValue()) {
                        logDetail("Crc failure for " + destFile);
                        crcFailure = true;
                    }
                } catch (Throwable t) {
                    logException(t);
                    crcFailure = true;
                }
                // A failed save or CRC mismatch ends the process with code 101 after telling the
                // user.
                if (crcFailure) {
                    MessageDialog.showError("Dynamic Update Wizard", "A file has downloaded but failed to save correctly.\n"
                            + "The file was " + destFile
                            + "\n\nPOSSIBLE KNOWN REASON FOR THIS PROBLEM:-"
                            + "\n You have run out of disk space on your PC"
                            + "\n\nContact your help desk for advice.");
                    exitWith(CODE_101);
                }
            } else {
                logDetail("Checking " + remoteFile + " - already downloaded");
            }
        }

    }

    /**
     * Both paths are made canonical, so "." and ".." parts are resolved before comparing. A
     * separator is appended to the root so that "C:\app2\x" is not taken as inside "C:\app". If
     * either path cannot be resolved, the answer is false and the caller skips the file.
     */
    private static boolean isWithinDir(String baseDir, String path) {
        try {
            String root = new File(baseDir).getCanonicalPath();
            if (!root.endsWith(File.separator)) {
                root = root + File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            logException(e);
            return false;
        }
    }

    /**
     * Returns false only when noUpdated is set, and does nothing else in that case. Otherwise it
     * fetches one jaz file and returns true, including the paths where the fetch itself fails.
     */
    private boolean synchJaz(int jazType, boolean noUpdated) {

        if (batchedLoading) {
            logDetail("doing Jazz synch: noUpdate = " + noUpdated);
        }
        if (noUpdated) {
            return false;
        }
        if (!batchedLoading) {
            startUpdate();
        }
        TransferState group = componentRegistry.getGroup(jazType);
        String jazFile = getJazzFileName(jazType);
        String clientPrefix;
        // The group's deadline value is sent to the server as the expected CRC and later compared
        // with the CRC of the written file.
        final Long crc = new Long(group.serverCrc);
        final Object[] result = {null, null};
        Object[] args = {crc, jazFile};
        // In dummy mode, a jaz name starting with the "client\" prefix is copied locally from
        // another file under downloadDir and the server is never asked.
        if (isDummyMode()) {
            clientPrefix = "client" + "\\" + "";
            if (jazFile.startsWith(clientPrefix)) {
                File dest = new File(downloadDir, jazFile);
                if (dest.exists()) {
                    if (!dest.delete()) {
                        logDetail("WARNING: failed to delete file " + dest.getAbsolutePath());
                    }
                }
                File source = new File(downloadDir, jazFile.substring(clientPrefix.length()));
                logDetail("Copying " + source.getAbsolutePath() + " to " + dest.getAbsolutePath());
                copyFile(source.getAbsolutePath(), dest.getAbsolutePath());
                return true;
            }
        }

        PxTcpClientServer.callServerFunction(
                21
                , args, new PxClientServerCaller() {
            /**
             * A null result counts as a miss.
             */
            public void execute(Object obj, String error) {
                if (obj == null) {
                    Boot.logDetail("Tried function " + 21 + " on " + PxComponentPc.getADownloadServer() + " (will try more)");
                    return;
                }
                // Only the first two parts of a hit are kept.
                Object[] fileAndTime = (Object[]) obj;
                result[0] = fileAndTime[0];
                result[1] = fileAndTime[1];
            }

            public String getAnyRemoteEror() {
                return null;
            }
        }, null, !asContactLog);
        //check that the result was not null
        if (result[0] != null) {
            byte[] fileBytes = (byte[]) result[0];
            Long lastModified = (Long) result[1];
            String destFile = downloadDir + File.separator + jazFile;
            logDetail("Filename is " + destFile);
            File currentFile = new File(destFile);
            try {
                writeFile(destFile, fileBytes);
                reserveFileSpace(currentFile, lastModified.longValue());

                // A CRC mismatch here is only logged; the shutdown below still goes ahead.
                if (getFileCrc(destFile) != crc.longValue()) {
                    logDetail("Crc failure for " + destFile);
                }
            } catch (Throwable t) {
                logException(t);
            }
            //ensure the next file can be requested.
            PxTcpClientServer.recordLastRequestedFile("", -1);
            ArrayList jazFiles = new ArrayList();
            jazFiles.add(jazFile);
            // The just-written file is handed to shutdownWithCode, with code 102 when batched and
            // 206 for a client.
            if (batchedLoading) {
                shutdownWithCode(CODE_102, jazFiles);
            } else {
                shutdownWithCode(CODE_206, jazFiles);
            }
        } else {
            logDetail("Doing synchronization for this file from the server " + jazFile);
            // The requested name and CRC are recorded before the download-server call and cleared
            // again afterwards, whether it succeeded or not.
            PxTcpClientServer.recordLastRequestedFile(jazFile, crc.longValue());
            int functionNumber = -1;
            // jazType 0 maps to download-server function 6 and jazType 1 to function 7. Any other
            // type is logged and the call is still made with index -1.
            if (jazType == 0) {
                functionNumber = 6;
            } else if (jazType == 1) {
                functionNumber = 7;
            } else {
                logDetail("Unexpected jazType: [" + jazType + "]");
                logException(new RuntimeException());
            }
            //send the jaz request to the download server.
            try {
                boolean errorFree = ((Boolean) PxTcpClientServer.callFunction(PxComponentPc.getADownloadServer(), functionNumber)).booleanValue();
                if (!errorFree) {
                    handleSynchFailure(null, jazType);
                }
            } catch (Throwable t) {
                handleSynchFailure(t, jazType);
            }
            //ensure the next file can be requested.
            PxTcpClientServer.recordLastRequestedFile("", -1);
        }
        return true;
    }

    /**
     * Picks the reaction to a failed connection, in order: release mode outside dummy mode gives a
     * long random retry (code 204); a reachable DR app exits with 201; dummy mode waits 10 seconds
     * and exits with 112; a ticket file gives a long retry (code 200); a counted retry gives a
     * short wait; otherwise the failure panel is shown.
     */
    private static void handleConnectFailure(Throwable t, PxComponentPc componentPc) {


        if (getInstance().clientReleaseMode
                && !isDummyMode()) {
            logDetail("Failed to connect to server (release not completed yet)");
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // From 19:00 onward the log also tells the user how to avoid the long wait.
            if (cal.get(Calendar.HOUR_OF_DAY) >= 19) {
                logDetail("Out of Hours users requiring immediate access should close");
                logDetail("this Window and start SystmOne manually to perform the");
                logDetail("download without delay");
            }
            scheduleRetry(CODE_204);
        } else {
            logDetail("Failed to connect to server");
            if (t != null) {
                logException(t);
            }
            if (isDrAppRunning()) {
                logDetail("DR server is available.");
                exitWith(CODE_201);
            }
            if (isDummyMode()) {
                // Wait before retrying; allows central server to become available.
                logDetail("UNABLE TO CONNECT TO CENTRAL SERVER. WILL RETRY IN 10 SECONDS AS I AM ALSO SERVER");
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException ex) {
                }
                exitWith(CODE_112);
            } else if (hasClientTicket()) {
                scheduleRetry(CODE_200);
            } else if (shouldRetryConnect()) {
                waitThenRetry(CODE_200, oneSecondMs, fiveSecondsMs);
            } else {
                ConnectionFailurePanel.show(componentPc);
            }
        }
    }

    /**
     * Returns true only when retries are configured, at least one is left, and the lowered count
     * was saved. For example, with 3 allowed and no recent count file: 3 are left and 2 is saved;
     * the next failure within 30 minutes reads 2 and saves 1; after 0 is read, the failure panel
     * is shown. Any exception counts as no retry.
     */
    private static boolean shouldRetryConnect() {
        try {
            if (getInstance().getConnectRetryAttemptsAllowed() == -1) {
                logWarning("retry has not been configured: not retrying.");
                return false;
            }
            int left = retriesRemaining();
            if (left <= 0) {
                logWarning("retries remaining " + left + ": not retrying.");
                return false;
            }
            logWarning("retries remaining " + left + ": will retry.");
            // The count is saved before retrying, so the process can exit right after and the next
            // run still sees one fewer attempt.
            if (!persistRetries(left - 1)) {
                logWarning("failed to persist retries remaining - aborting the retry.");
                return false;
            }
            return true;
        } catch (Throwable t) {
            logWarning("had some error determining retry status: not retrying.");
            logException(t);
            return false;
        }
    }

    /**
     * A missing or stale count file resets the budget to the full configured number. A stored
     * value below 0 or above the configured maximum is treated as none left.
     */
    private static int retriesRemaining() {
        if (!retryFileRecent()) {
            return getInstance().getConnectRetryAttemptsAllowed();
        }
        int left = readRetryCount();
        if (left < 0 || left > getInstance().getConnectRetryAttemptsAllowed()) {
            logWarning("retries remaining [" + left + "] outside the expected range [0 - "
                    + getInstance().getConnectRetryAttemptsAllowed() + "].");
            return 0;
        }
        return left;
    }

    private static boolean persistRetries(int left) {
        return writeRetryCount(left);
    }


    // status is good if file can be found, and has been written to in the last thirty mins
    private static boolean retryFileRecent() {
        // Files older than 1800000 ms (30 minutes) are ignored. For example, an age of 2400000 ms
        // logs as 40 minutes and makes the count start again.
        File retryCountFile = new File(baseDir, "rattmpts.bin");
        if (!retryCountFile.exists()) {
            logWarning(retryCountFile.getAbsolutePath() + " does not exist.");
            return false;
        }
        long modTime = retryCountFile.lastModified();
        long age = System.currentTimeMillis() - modTime;
        if (age > 1800000L) {
            long ageMins = (age / 1000) / 60;
            logWarning(retryCountFile.getAbsolutePath() + " is " + ageMins + " minutes old, over the threshold of "
                    + 1800000);
            return false;
        }
        return true;
    }

    /**
     * Returns 0 if the file cannot be opened or holds fewer than four bytes, which
     * retriesRemaining reads as no retries left.
     */
    private static int readRetryCount() {
        DataInputStream dis = null;
        int retryCount = 0;
        File retryCountFile = new File(baseDir, "rattmpts.bin");
        try {
            dis = new DataInputStream(new FileInputStream(retryCountFile));
            retryCount = dis.readInt();
        } catch (Throwable t) {
            logException(t);
            logError("Cannot read [" + retryCountFile + "] : " + t.getMessage());
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Throwable t) {
                    logException(t);
                }
            }
        }
        return retryCount;
    }

    /**
     * Overwrites the file with one big-endian int. Returns false on any error so the caller drops
     * the retry instead of retrying without a saved count.
     */
    private static boolean writeRetryCount(int newValue) {
        DataOutputStream dos = null;
        boolean ok = true;
        File retryCountFile = new File(baseDir, "rattmpts.bin");
        try {
            dos = new DataOutputStream(new FileOutputStream(retryCountFile));
            dos.writeInt(newValue);
        } catch (Throwable t) {
            ok = false;
            logError("Cannot write to [" + retryCountFile + "] : " + t.getMessage());
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (Throwable t) {
                    logException(t);
                }
            }
        }
        return ok;
    }

    /**
     * Deleting the count file makes the next failure start with the full configured number of
     * retries. A missing file is not an error.
     */
    public static void clearRetryFile() {
        File retryCountFile = new File(baseDir, "rattmpts.bin");
        try {
            if (!retryCountFile.exists()) {
                return;
            }
            if (!retryCountFile.delete()) {
                logNewThrowable("Failed to delete [" + retryCountFile.getAbsolutePath() + "] - fairly benign; it means the client will display the connection error dialog immediately without automatically retrying first.");
            }
        } catch (Throwable t) {
            logException(t);
        }
    }

    /**
     * Waits a random time from ten minutes up to just under five hours before exiting with the
     * given reason.
     */
    private static void scheduleRetry(int reason) {
        // floor of ten minutes
        int min = TEN_MINUTES_MS;
        // ceiling of five hours
        int max = FIVE_HOURS_MS;
        waitThenRetry(reason, min, max);
    }

    /**
     * The random wait runs from millis up to maxWait minus 1 ms: with 1000 and 5000, nextInt(4000)
     * gives 1 to about 5 seconds. Office, backup and ticket-holding clients skip the random wait
     * and always wait a fixed 30 seconds. The process then exits with the reason code, never
     * retrying in-process.
     */
    private static void waitThenRetry(int reason, int millis, int maxWait) {
        int waitTime = 30000;
        boolean randomDelayNeeded = !getInstance().getAsOffice()
                && !getInstance().backupFlag
                && !hasClientTicket();
        if (randomDelayNeeded) {
            // maxWait must be greater than millis, since nextInt rejects a bound that is zero or
            // negative.
            int random = new Random(System.currentTimeMillis()).nextInt(maxWait - millis);
            waitTime = millis + random;
        }
        logDetail("Waiting " + waitTime / 1000 + "s to try again...");
        try {
            Thread.sleep(waitTime);
        } catch (InterruptedException e) {
            logException(e);
        }
        exitWith(reason);
    }

    /**
     * Any error while building or checking the path counts as having no ticket.
     */
    private static boolean hasClientTicket() {
        boolean exists = false;
        try {
            String filename = getTicketFile();
            File f = new File(filename);
            exists = f.exists();
        } catch (Throwable t) {
            logException(t);
        }
        return exists;
    }

    public static String getTicketFile() {
        return baseDir + "adt.tckt";
    }

    /**
     * Release mode outside dummy mode schedules a long retry with code 204. Otherwise it exits
     * with 101 in dummy mode after a 500 ms pause, or with 202 after an error dialog.
     */
    private static void handleSynchFailure(Throwable t, int jazType) {
        //ensure the next file can be requested.
        PxTcpClientServer.recordLastRequestedFile("", -1);

        if (getInstance().clientReleaseMode
                && !isDummyMode()) {
            logDetail("Failed to complete download (release not completed yet)");
            scheduleRetry(CODE_204);
        } else {
            logDetail("Failed to synch jaz file " + getJazzFileName(jazType));
            int errorCode;
            if (t != null) {
                logException(t);
            }
            if (isDummyMode()) {
                try {
                    logDetail("Retrying jaz file synch after sleep.");
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    logException(e);
                }
            } else {
                // Office clients get an extra dialog unless the failure was a SocketException,
                // which marks a network fault rather than a local one.
                if (!(t instanceof SocketException) && getInstance().getAsOfficeClient()) {
                    logNewThrowable("Failed to synch a jaz. Get a coder to investigate.");
                    MessageDialog.showInfo("***SERIOUS ERROR***",
                            "***SERIOUS ERROR - FAILED TO SYNCH JAZ - GET A CODER***");
                }
                MessageDialog.showError("Dynamic Update Wizard",
                        "Software synchronisation has failed.\n"
                        + "The file was " + getJazzFileName(jazType)
                        + "\n\nPOSSIBLE REASONS FOR THIS PROBLEM:-"
                        + "\n1) You have run out of drive space on your PC or do not have write permissions"
                        + "\n2) There is a fault with your network connection"
                        + "\n3) The central server is temporarily unavailable"
                        + "\n\nContact your help desk for advice.");
            }
            if (isDummyMode()) {
                errorCode = CODE_101;
            } else {
                errorCode = CODE_202;
            }
            exitWith(errorCode);
        }
    }

    /**
     * Passes every argument unchanged to PxTcpClientServer.launchSession.
     */
    public static void launchSession(String fileName, String ip, String adtPort, String mutexName, String cabsFile, String[] tags) {
        PxTcpClientServer.launchSession(fileName, ip, adtPort, mutexName, cabsFile, tags);
    }

    /**
     * Only delegates to PxTcpClientServer.startOldTcpServer.
     */
    public static void stopClient() {
        PxTcpClientServer.startOldTcpServer();
    }

    public static void noOp() {
    }

    /**
     * Patches must first be loaded into PxTcpClientServer; the name and data lists read after that
     * are parallel, index for index. storeClasses is passed through to loadFastpatchFiles.
     */
    private void applyFastPatchList(boolean storeClasses) {
        logDetail("Initing fast patch on server");
        PxTcpClientServer.loadFastPatches();
        ArrayList fileNames = PxTcpClientServer.getFastPatchNames();
        ArrayList fastPatchData = PxTcpClientServer.getFastPatchData();
        if (fileNames.size() == 0) {
            logDetail("No fastpatches at present");
        } else {
            // The throwable is logged only to record that patches reached a batched server;
            // loading continues.
            if (asOffice
                    && batchedLoading
                    && !isQuiet()) {
                logNewThrowable("Fastpatches applied to an office server");
            }
            loadFastpatchFiles(fileNames, fastPatchData, storeClasses);
        }
    }

    /**
     * Quiet mode is the same flag as contact-log mode.
     */
    private boolean isQuiet() {
        return asContactLog;
    }

    /**
     * With no download server, or once finished, patching is skipped unless asBriefcase is set.
     * Order matters: read the local patch list, sync it with the server (not for briefcase), then
     * load it. Batched servers that are type 6 skip the sync and only apply what is already
     * loaded.
     */
    private void applyFastPatchesIfNeeded() throws IOException, DataFormatException {
        if ((PxComponentPc.getADownloadServer() == null
                || isFinished) && !asBriefcase) {
            logDetail("Standalone - no fastpatch");
        } else {
            if (!batchedLoading) {
                logDetail("Doing Client Patches");
            } else {
                if (PxComponentPc.amType(6)) {
                    logDetail("Not doing slave server patches because I am a download server.");
                    applyFastPatchList(true);
                    return;
                } else {
                    logDetail("Doing slave server patches");
                }
            }
            ArrayList fileNames = new ArrayList(0);
            ArrayList fastPatchData = new ArrayList(0);
            ArrayList crcs = new ArrayList(0);
            // A client reads its cached archive, while a batched server copies the lists held by
            // PxTcpClientServer. Both fill the same three parallel lists: names, data and CRCs.
            if (!batchedLoading) {
                readFastPatchArchive(fileNames, fastPatchData, crcs);
            } else {
                loadFastPatchLists(fileNames, fastPatchData, crcs);
            }
            if (!asBriefcase) {
                syncFastPatchList(fileNames, fastPatchData, crcs);
            }
            if (batchedLoading) {
                applyFastPatchList(true);
            } else {
                loadFastpatchFiles(fileNames, fastPatchData, true);
                try {
                    // Local patches are optional: any failure is logged and does not stop
                    // start-up.
                    applyLocalPatches();
                } catch (Throwable t) {
                    logDetail("Error getting Acme only patches");
                    logException(t);
                }
            }
        }
    }

    /**
     * Runs only when the local host address starts with one of the fixed prefixes; other hosts, or
     * an error while finding the address, return without scanning. fastPatchLocalDir is set as a
     * side effect.
     */
    private void applyLocalPatches() {

        try {
            String ip = PxComponentPc.getStringIp(InetAddress.getLocalHost());
            if (ip.startsWith("172.16.16") || ip.startsWith("172.16.96") || ip.startsWith("172.16.97")
                    || ip.startsWith("172.16.24") || ip.startsWith("172.16.25")
                    || ip.startsWith("172.16.26") || ip.startsWith("172.16.27")
                    || ip.startsWith("172.16.40") || ip.startsWith("172.16.28")
                    || ip.startsWith("203.0.113")) {
            } else {
                return;
            }
        } catch (Throwable t) {
            logException(t);
            return;
        }
        fastPatchLocalDir = baseDir + "\\FP Local\\";
        File f = new File(fastPatchLocalDir);
        scanLocalFiles(f);


    }

    /**
     * Walks the tree depth-first. The class name is taken from the first "px\" in the path, so
     * each file must lie under such a folder. For example, ...\FP Local\px\a\B.class becomes
     * "px.a.B". listFiles returns null for an unreadable folder, and then that branch is skipped.
     */
    private void scanLocalFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isDirectory()) {
                scanLocalFiles(f);
            } else {
                String fullName = f.getAbsolutePath();
                int pxFolder = fullName.indexOf("px\\");
                // A file outside a px folder is no patch class, and the scan goes on
                if (pxFolder == -1) {
                    continue;
                }
                String filename = fullName.substring(pxFolder);
                int j = filename.indexOf(".class");
                if (j > -1) {
                    String className = filename.substring(0, j).replace('\\', '.');
                    byte[] data = readFileBytesOrNull(f.getAbsolutePath());
                    storeServerClass(className, data);
                } else {
                    if (getInstance().getAsOffice()) {
                        logDetail("Not adding non .class file: " + filename);
                    }
                }
            }
        }
    }

    /**
     * @param fileNames of files to compare with server copies
     * @param fileCrcs  of files to compare with server copies
     * @return list of server CRCs
     */
    public ArrayList requestFileCrcs(ArrayList fileNames, ArrayList fileCrcs) {
        ArrayList crcs = new ArrayList();
        for (int i = 0; i < fileNames.size(); i++) {
            crcs.add(null);
        }
        Object[] data = {fileNames, fileCrcs};
        PxClientServerCaller caller = new PxClientServerCaller() {
            /**
             * The result holds parallel name and data lists. Every returned name must appear in the
             * requested names, or the index is -1 and set throws.
             */
            public void execute(Object result, String error) {
                // No answer leaves every slot null
                if (result == null) {
                    return;
                }
                Object[] resultParts = (Object[]) result;
                ArrayList names = (ArrayList) resultParts[0];
                ArrayList dataList = (ArrayList) resultParts[1];
                ArrayList requestedNames = (ArrayList) data[0];
                for (int i = 0; i < names.size(); ++i) {
                    String entryName = (String) names.get(i);
                    Boot.logDetail("Been given data for [" + entryName + "]");
                    int index = requestedNames.indexOf(entryName);
                    // Slot positions follow the order of the request, not the order of the reply.
                    crcs.set(index, dataList.get(i));
                }
            }

            public String getAnyRemoteEror() {
                return null;
            }
        };
        // Server function 14 is the same call syncFastPatchList uses to fetch file data.
        PxTcpClientServer.callServerFunctionWithLogging(14, data, caller, PxComponentPc.getADownloadServer(), false, false);
        return crcs;
    }

    /**
     * @param fileNames  to compare with server listing
     * @param fastPatchData data of the local files
     * @param fileCrcs   crcs of the local files
     */
    private void syncFastPatchList(ArrayList fileNames, ArrayList fastPatchData, ArrayList fileCrcs) throws IOException {

        boolean changes = false;
        // Function 13 returns two parallel lists: the server's file names and their CRCs.
        Object[] result = (Object[]) PxTcpClientServer.callFunction(
                PxComponentPc.getADownloadServer(), 13);
        ArrayList remoteFiles = (ArrayList) result[0];
        ArrayList remoteCrcs = (ArrayList) result[1];
        //ok.  We have the server info, we now have to compare.
        for (int i = fileNames.size() - 1; i >= 0; i--) //reverse order so removals keep the remaining indices valid
        {
            String fileName = (String) fileNames.get(i);
            if (remoteFiles.indexOf(fileName) == -1) {
                changes = true;
                fileNames.remove(i);
                fastPatchData.remove(i);
                fileCrcs.remove(i);
                // Batched servers also keep each patch as a file under fp\, so a dropped patch's
                // file is deleted too.
                if (batchedLoading) {
                    File destFile = new File("fp\\" + fileName);
                    if (destFile.exists()) {
                        if (!destFile.delete()) {
                            logDetail("WARNING: error deleting fastpatch - " + destFile.getAbsolutePath());
                        }
                    }
                }

            }
        }
        ArrayList missingFiles = new ArrayList();
        ArrayList missingCrcs = new ArrayList();
        ArrayList missingLocalCrcs = new ArrayList();
        // A file is fetched if the local list lacks it or its cached CRC differs. For example, a
        // local CRC of 5 against a server CRC of 7 adds it. The null added to missingLocalCrcs
        // keeps that list the same length as the others.
        for (int i = 0; i < remoteFiles.size(); i++) {
            String fileName = (String) remoteFiles.get(i);
            Long crc = (Long) remoteCrcs.get(i);
            int dex = fileNames.indexOf(fileName);
            if (dex == -1) {
                missingFiles.add(fileName);
                missingCrcs.add(crc);
                missingLocalCrcs.add(null);
            } else {
                if (((Long) fileCrcs.get(dex)).longValue() != ((Long) remoteCrcs.get(i)).longValue()) {
                    missingFiles.add(fileName);
                    missingCrcs.add(crc);
                    missingLocalCrcs.add(null);
                }
            }
        }
        ArrayList missingData = null;
        if (!missingFiles.isEmpty()) {
            if (!batchedLoading) {
                startUpdate();
            }
            //now we have a list of files to download, download them
            changes = true;
            System.out.println("Please Wait...");
            final ArrayList cfileNames = fileNames;
            final ArrayList cfastPatchData = fastPatchData;
            // Set in the callback to whether requested names are still unanswered; when true the
            // process exits with CODE_200 after the call. No answer at all leaves it true.
            final Boolean[] filesStillMissing = {Boolean.TRUE};
            final PxComponentPc downloadServer = PxComponentPc.getADownloadServer();
            PxClientServerCaller caller = new PxClientServerCaller() {
                public String getAnyRemoteEror() {
                    return null;
                }

                /**
                 * Merges replies into the name and data lists, and removes answered names from the
                 * request so a retry asks only for the rest.
                 */
                public void execute(Object result, String error) {
                    if (result == null) {
                        Boot.logDetail("Tried function " + 14 + " on " + downloadServer + " (will try more)");
                        return;
                    }
                    Object[] namesAndData = (Object[]) result;
                    ArrayList receivedNames = (ArrayList) namesAndData[0];
                    ArrayList data = (ArrayList) namesAndData[1];
                    int fileCount = receivedNames.size();
                    for (int i = 0; i < fileCount; i++) {
                        String fileName = (String) receivedNames.get(i);
                        byte[] fileData = (byte[]) data.get(i);
                        // New names are appended. A repeated name overwrites its earlier data, which
                        // keeps the name and data lists aligned.
                        int dex = cfileNames.indexOf(fileName);
                        if (dex == -1) {
                            cfileNames.add(fileName);
                            cfastPatchData.add(fileData);
                        } else {
                            cfastPatchData.set(dex, fileData);
                        }
                        // The request's name and CRC lists are parallel and must shrink together.
                        dex = missingFiles.indexOf(fileName);
                        missingFiles.remove(dex);
                        missingCrcs.remove(dex);
                        System.out.print("\rTo Do: " + (fileCount - i));
                    }
                    System.out.println(" - complete.");
                    String suffix = missingFiles.isEmpty() ? " (won't try any more)" : " (will try more)";
                    Boot.logDetail("Tried function " + 14 + " on " + downloadServer + suffix);
                    filesStillMissing[0] = Boolean.valueOf(!missingFiles.isEmpty());
                }
            };
            Object[] data = {missingFiles, missingCrcs};
            PxTcpClientServer.callServerFunction(14, data
                    , caller, downloadServer, !asContactLog);
            System.out.println("");
            if (filesStillMissing[0]) {
                exitWith(CODE_200);
            }
        }

        // Clients rewrite the single archive; batched servers write separate files and then start
        // the TCP client server.
        if (changes) {
            if (!batchedLoading) {
                writeFastpatchArchive(fileNames, fastPatchData);
            } else {
                writeFastpatchFiles(fileNames, fastPatchData);
                startTcpClientServer();
            }
        }
    }

    /**
     * Fills the three caller lists from PxTcpClientServer's current lists; one local variable is
     * reused for all three sources. The casts throw if an element has the wrong type.
     */
    private void loadFastPatchLists(ArrayList fileNames, ArrayList fastPatchData, ArrayList fileCrcs) {
        ArrayList theirList = PxTcpClientServer.getFastPatchNames();
        int count = theirList.size();
        for (int i = 0; i < count; i++) {
            fileNames.add((String) theirList.get(i));
        }
        theirList = PxTcpClientServer.getFastPatchData();
        count = theirList.size();
        for (int i = 0; i < count; i++) {
            fastPatchData.add((byte[]) theirList.get(i));
        }
        theirList = PxTcpClientServer.getFileCrcs();
        count = theirList.size();
        for (int i = 0; i < count; i++) {
            fileCrcs.add((Long) theirList.get(i));
        }
    }

    /**
     * A missing archive leaves all three lists empty, and syncFastPatchList will then download
     * every file the server lists. An archive shorter than this layout expects makes the copies
     * throw, and that exception reaches the caller.
     */
    private void readFastPatchArchive(ArrayList fileNames, ArrayList fileData, ArrayList fileCrcs)
            throws IOException, DataFormatException {
        byte[] archiveBytes = readFileBytesOrNull(baseDir + fastPatchArchive);
        if (archiveBytes == null) {
            return;
        }
        int len = archiveBytes.length;
        // Of the raw bytes, 16 form the codec key and the rest are payload. For a 100-byte file:
        // key from bytes 0-1, 18-23 and 92-99; payload from bytes 2-17 and 24-91, giving 16 + 68 =
        // 84 bytes.
        byte[] data = new byte[len - 16];
        // the 16 key bytes are spread through the archive header and trailer
        byte[] key = new byte[16];
        System.arraycopy(archiveBytes, 0, key, 0, 2);
        System.arraycopy(archiveBytes, 18, key, 2, 6);
        System.arraycopy(archiveBytes, len - 2 - 6, key, 8, 8);
        System.arraycopy(archiveBytes, 2, data, 0, 16);
        System.arraycopy(archiveBytes, 24, data, 16, data.length - 16);
        data = decodeBytes(data, -1, new StreamCipher(key), true, false);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        // Decoded layout: an int file count, then for each file a UTF name, an int length and that
        // many bytes. The CRC is recomputed from the bytes, not read from the archive.
        int files = dis.readInt();
        try {
            for (int i = 0; i < files; i++) {
                String name = dis.readUTF();
                data = new byte[dis.readInt()];
                dis.readFully(data, 0, data.length);
                Long crc = new Long(getBytesCrc(data));
                fileNames.add(name);
                fileData.add(data);
                fileCrcs.add(crc);
            }
        } catch (Throwable t) {
            logException(t);
            logDetail("File count is: " + files);
            int fileCount = fileNames.size();
            for (int i = 0; i < fileCount; i++) {
                String fileName = (String) fileNames.get(i);
                logDetail("Filename: " + fileName);
            }
            fileCount = fileCrcs.size();
            for (int i = 0; i < fileCount; i++) {
                Long crc = (Long) fileCrcs.get(i);
                logDetail("Crc: " + crc);
            }
            logDetail("Resetting fastpatch cache");
            fileNames.clear();
            fileData.clear();
            fileCrcs.clear();
        }
        dis.close();
    }

    /*
     * Boots the client: it finds, defines and caches application classes, keeps the registry of server
     * components and fails over to a recovery server, writes the fast-patch archive, and restarts the
     * JVM when its heap size does not fit physical memory. To load a class, loadClassInternal checks
     * cacheMap, then getClassBytes checks handlerMap and the source registry, and finally
     * readClassBytesFromArchiveSource reads from a jar or from the indexed archive held in
     * componentRegistry. The static baseDir and the componentRegistry field must be set before any
     * file or archive read, because every path and archive lookup uses them.
     *
     * One instance, reached through getInstance(), holds the class caches and the loader state, while
     * the component, memory and socket helpers are static.
     */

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
    final byte[] key = new byte[16];
    // Each key byte is copied from a random position in the serialized output, so the key varies
    // from one write to the next.
    for (int i = 0; i < 16; i++) {
      final int index = (int) (Math.random() * bytesOut.length);
      key[i] = bytesOut[index];
    }

    final StreamCipher codec = new StreamCipher(key);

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
    System.arraycopy(key, 0, jazBytes, 0, 2);
    System.arraycopy(key, 2, jazBytes, 2 + 16, 6);
    System.arraycopy(key, 2 + 6, jazBytes, 2 + 6 + bytesOutLength, 8);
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
  private void loadFastpatchFiles(final ArrayList names, final ArrayList bytes, boolean storeClasses) {
    final int count = names.size();

    for (int i = 0; i < count; i++) {
      final String fileName = (String) names.get(i);
      // Drops the six-character ".class" suffix and turns backslashes into dots, so "a\b\C.class"
      // becomes "a.b.C".
      final String dotFileName = fileName.substring(0, fileName.length() - 6).replace('\\', '.');
      final byte[] classBytes = (byte[]) bytes.get(i);

      if (storeClasses) {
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
      // Clearing productionMode lets getClassBytes use the source registry for matching class names.
      productionMode = false;
    }

    String propApp = propAll;
    String propHost = null;
    // A ';' at position 0 gives split 0, so the whole string is treated as the app part. A null
    // spec only resets the lists.
    final int split = propAll == null ? -1 : propAll.indexOf(';');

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
  private boolean localOptionSet = false;

  public boolean isAppServerInitted() {
    return appServerInitted;
  }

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
  private HashMap sourceRegistry = new HashMap();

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
          exitWith(CODE_101);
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
   * (when not batched and not productionMode), and then archive type 2 for names starting with
   * encodedPartL or encodedPartO, or type 0 for all others. Archive reads here pass removeBadFiles
   * false, so read failures are neither logged nor retried.
   */
  protected byte[] getClassBytes(final String className) throws ClassNotFoundException {
    byte[] ret = (byte[]) handlerMap.get(className);

    if (ret == null) {
      if (!batchedLoading) {
        if (!productionMode && className.startsWith(encodedPartK)) {
          // The registry key is the name up to the first dot at or after index 4. For example,
          // "abcde.f.G" gives "abcde".
          final int index = className.indexOf(".", 4);
          final String k = className.substring(0, index);

          final ResourceSource source = (ResourceSource) sourceRegistry.get(k);

          if ((source != null) && source.isReady()) {
            return source.getBytes(className);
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
    byte[] bytes = null;
    final String prefix = getPrefix(type);

    try {
      if ((className.equals(StringTable.encryptedText069)) || !jarPath.equals(bootJarName)) {
        final String entryName = className.replace('.', '/') + ".class";
        final JarFile zf = new JarFile(jarPath);
        final ZipEntry ze = zf.getEntry(entryName);

        if (ze == null) {
          zf.close();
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
          // Closing the jar closes its entry stream too
          zf.close();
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
                // The entry's size gives the byte count, its offset the seek position, and its
                // original size is passed to decodeBytes.
                final int length = ae.size;
                final int entryOffset = ae.offset;
                final int originalSize = ae.originalSize;

                bytes = new byte[length];
                zip.source.seek(entryOffset);
                zip.source.readFully(bytes);

                boolean deflate = true;
                boolean decode = true;

                // Type 1 entries are decoded with both flags false, while other types use both
                // flags true.
                if (type == 1) {
                  decode = false;
                  deflate = false;
                }

                bytes = decodeBytes(bytes, originalSize, zip.codec, decode, deflate);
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
    } catch (Throwable t) {
      logException(t);
    }

    // bytesLoaded adds up the bytes returned, and classesLoaded counts the successful reads.
    if (bytes != null) {
      bytesLoaded += bytes.length;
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
                                       int keepAliveTimeOut, int socketTimeout,
                                       boolean retryAfterSocketTimeout
  ) {
    NetworkUtility.getInstance().applyKeepAlive(socketOperationTimeout,
        keepAliveTimeOut, socketTimeout, retryAfterSocketTimeout);
  }

  public static boolean checkSocketChannel(SocketChannel s, int in, int out,
                                           boolean force) {
    return NetworkUtility.getInstance().setKeepAliveOnChannel(s, in, out, force);
  }

  /**
   * Returns the total physical memory in bytes. It uses BootUtility's native library (Windows) when
   * the tpp.os property is unset, and the JVM's OperatingSystemMXBean otherwise.
   */
  public static long getTotalPhysicalMemory() {
    long mem = -1;

    if (!hasNoTppOsProperty()) {
      final OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
      mem = osBean.getTotalPhysicalMemorySize();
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
    // Rounds up, so a heap of exactly -Xmx512m gives 512.
    final int currentMemMB = (int) ((rt.maxMemory() + 1024 * 1024 - 1) / (1024 * 1024));    // round up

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
      logError(t.getMessage());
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

    /*
     * Loads "jaz" archives and swaps server release files through KeyMasterClient, and holds the
     * process-wide mode flags and startup settings behind getters and setters. For each archive,
     * loadJaz first reads a fixed trailer (version and two longs) with readJazHeader, then
     * readJazIndex finds the index, builds a 16-byte key for a StreamCipher, decodes and inflates
     * the index, and records every entry in an ArchiveIndex that is handed to componentRegistry.
     * updateKeyMasterFiles renames the three swap files, calls swapInReleaseFiles, and then rotates
     * the main file to its old name and the new file into its place. The big-endian byte helpers and
     * decodeBytes/encodeAndMeasure are the shared building blocks for those formats.
     */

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
		boolean officeReleaseWithFile = getServerOfficeReleased() && KeyMasterClient.fileExists(new File(getKeyMasterPxPath()));
		if (!getServerReleased() && !officeReleaseWithFile) {
			return;
		}

		RotatingFileLogger.getInstance().log("Starting to switch KM files");

		// Each swap file gets the same suffix as the main file's old copy, and any earlier copy
		// under that name is deleted first by replaceKeyMasterFile.
		replaceKeyMasterFile(new File(getSwapSourcePath()), new File(getSwapSourcePath() + StringTable.encryptedText105));
		replaceKeyMasterFile(new File(getSwapBackupPath()), new File(getSwapBackupPath() + StringTable.encryptedText105));
		replaceKeyMasterFile(new File(getSwapOldPath()), new File(getSwapOldPath() + StringTable.encryptedText105));

		swapInReleaseFiles();

		File exeFile = new File(getKeyMasterPxPath());
		File oldFile = new File(getKeyMasterPxPath() + StringTable.encryptedText105);
		File newFile = new File(getKeyMasterPxPath() + StringTable.encryptedText106);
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
				// The live file is not yet kept under the old name, so the new copy must not replace it
				reportSeriousError("Failed to rename " + exeFile + " to " + oldFile + " in KeyMaster");
				return;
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
	 * Only acts when iniFileInKeyMaster is set and the "new" folder under the current release folder
	 * exists. It backs up every file that new would overwrite, copies new over installDir, renames
	 * the current folder to a datestamped name and deletes the other child folders of the release
	 * folder.
	 */
	private void swapInReleaseFiles() {
		if (!iniFileInKeyMaster) {
			return;
		}
		File systmOneFolder = new File(installDir);
		// Absolute, so that the datestamped folder made from it is written as the listing of it
		// below names its children (shouldDeleteFolder compares the two).
		File releasesFolder = new File("D:\\ReleaseFiles").getAbsoluteFile();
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
		File datestampedFile = new File(releasesFolder, datestampedFolderName);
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
	private boolean shouldDeleteFolder(File file, File datestampedFolder) {
		if (datestampedFolder.equals(file)) {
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
	 * The four path getters each join installDir to a fixed text from StringTable; the main file's old
	 * and new copies add their own suffixes to getKeyMasterPxPath.
	 */
	public static String getSwapSourcePath() {
		return installDir + StringTable.encryptedText102;
	}

	private static String getSwapBackupPath() {
		return installDir + StringTable.encryptedText103;
	}

	private static String getSwapOldPath() {
		return installDir + StringTable.encryptedText104;
	}

	private static String getKeyMasterPxPath() {
		return installDir + StringTable.encryptedText088;
	}

	/**
	 * Loads one archive: the trailer must be complete, then the body is opened and the index is
	 * read into a fresh ArchiveIndex, which is registered only if reading succeeds. Failures are
	 * recorded in the shared TransferState: 1 when the file can't be opened and 2 when the index
	 * can't be read.
	 */
	private void loadJaz(int jazType) {
		TransferState header = readJazInfo(jazType);
		if (!header.isComplete()) {
			return;
		}
		RotatingFileLogger.getInstance().log("Initted header for jaz [" + jazType + "]");

		ArchiveIndex dest = new ArchiveIndex();

		try {
			// Only the data archive is fetched remotely; if KeyMasterClient returns null,
			// dest.source stays null and the local file is opened below.
			if (useKeyMaster && jazType == JAZ_TYPE_DATA) {
				byte[] res = KeyMasterClient.readFile(new File(getPathJazzName(jazType)));
				if (res != null) {
					dest.source = new ByteArrayReader(res);
				}
			}
			// The opened reader stays in dest.source, so the ArchiveIndex keeps it for later entry
			// reads.
			if (dest.source == null) {
				dest.source = new RandomAccessReader(new RandomAccessFile(getPathJazzName(jazType), "r"));
			}
			RotatingFileLogger.getInstance().log("Loaded jaz [" + jazType + "] for access");
		} catch (FileNotFoundException fnf) {
			Boot.logException(fnf);
			header.state = 1;
			return;
		}

		try {
			// The header's version value is passed as the third argument; registration happens
			// only when no exception is thrown.
			readJazIndex(dest, jazType, header.version);
			componentRegistry.setArchive(jazType, dest);
		} catch (IOException e) {
			Boot.logDetail("Failed to jaz " + getPathJazzName(jazType));
			Boot.logException(e);
			header.state = 2;
		} catch (DataFormatException e) {
			Boot.logDetail("Failed to jaz " + getPathJazzName(jazType));
			Boot.logException(e);
			header.state = 2;
		}
		// An archive that is not registered has its file closed
		if (header.state == 2) {
			try {
				dest.source.close();
			} catch (IOException e) {
				Boot.logException(e);
			}
		}
		RotatingFileLogger.getInstance().log("Initted body for jaz [" + jazType + "]");
	}

	/**
	 * Reads the trailer for one archive type and registers the resulting TransferState with
	 * componentRegistry.setGroup, even when the state marks a failure.
	 */
	private TransferState readJazInfo(int jazType) {
		TransferState result = readJazHeader(getPathJazzName(jazType), jazType);
		componentRegistry.setGroup(jazType, result);
		return result;
	}

	/**
	 * Returns a TransferState whose state is 1 when the file is missing or can't be opened, 2 when
	 * the trailer can't be read, 3 when the version isn't 3, and 4 when the trailer is usable.
	 */
	private static TransferState readJazHeader(String s, int jazType) {
		TransferState res = new TransferState();
		res.name = s;
		PacketStream stream = null;

		File f = new File(s);
		// Without remote access a missing file returns at once. With remote access a non-data
		// archive skips this check, and a missing file then fails in the open below.
		if (!Boot.getInstance().useKeyMaster) {
			if (!f.exists()) {
				res.state = 1;
				Boot.logDetail("Jaz not found " + s);
				return res;
			}
		} else if (jazType == JAZ_TYPE_DATA) {
			byte[] fileBytes = KeyMasterClient.readFile(f);
			if (fileBytes == null) {
				Boot.logWarning("Failed to find bytes for " + f.getAbsolutePath());
			} else {
				stream = new ByteArrayReader(fileBytes);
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
			// The stream length gives the end offset, and each field sits just before the one
			// read before it: for a value of 1000, the version is at 996, firstSeen at 988 and
			// lastSeen at 980.
			int position = (int) stream.length();
			byte[] buffer4 = new byte[4];
			byte[] buffer8 = new byte[8];

			// version
			position -= 4;
			stream.seek(position);
			stream.readFully(buffer4);
			res.version = bytesToInt(buffer4);

			position -= 8;
			stream.seek(position);
			stream.readFully(buffer8);
			res.firstSeen = bytesToLong(buffer8);

			position -= 8;
			stream.seek(position);
			stream.readFully(buffer8);
			res.lastSeen = bytesToLong(buffer8);
		} catch (IOException ioe) {
			Boot.logException(ioe);
			res.state = 2;
			Boot.logDetail("Jaz corrupt (or out of date) " + s);
			return res;
		} finally {
			try {
				stream.close();
				stream = null;
			} catch (IOException e) {
				Boot.logException(e);
			}
		}

		// Only version 3 is accepted; any other value leaves the three fields filled but marks the
		// state 3.
		if (3 != res.version) {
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
	byte[] readJazIndex(ArchiveIndex dest, int jazType, int version)
			throws IOException, DataFormatException {
		PacketStream inputStream = dest.source;
		int indexFileSize = (int) inputStream.length();

		// Skips the 4 + 8 + 8 trailer fields read by readJazHeader.
		indexFileSize -= 4;
		indexFileSize -= 8;
		indexFileSize -= 8;

		byte[] buffer = new byte[4];
		// With an end of 1000, the trailer starts at 980, the index start is read at 976 and the
		// inflated size at 972.
		inputStream.seek(indexFileSize - 4);
		inputStream.readFully(buffer);
		int indexOffset = bytesToInt(buffer);

		inputStream.seek(indexFileSize - 8);
		inputStream.readFully(buffer);
		int origLength = bytesToInt(buffer);

		inputStream.seek(indexOffset);

		// the codec key is built from the 16 bytes at the start of the index
		byte[] key = new byte[16];
		// Key bytes are filled from the last position down, and each value read is cast to a byte
		// and increased by its position.
		for (int i = 15; i >= 0; i--) {
			key[i] = (byte) ((byte) inputStream.read() + i);
		}
		// The first key byte is always forced to 0xFF, whatever was read.
		key[0] = (byte) 0xFF;
		// Continuing the example with the index start at 500: 980 − 8 − 500 − 16 = 456 encoded
		// bytes, read from 516 up to 971.
		indexFileSize = indexFileSize - 8 - indexOffset;
		indexFileSize -= 16;
		inputStream.seek(indexOffset + 16);
		byte[] encodedIndexBuffer = new byte[indexFileSize];
		inputStream.readFully(encodedIndexBuffer);
		// A negative jazType stores nothing in componentRegistry.
		if (jazType > -1) {
			componentRegistry.setData(jazType, key);
		}
		dest.codec = new StreamCipher(key);
		// The codec pass runs first and inflation second, and the inflated size comes from the
		// trailer.
		byte[] indexBuffer = decodeBytes(encodedIndexBuffer, origLength, dest.codec, true, true);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(indexBuffer);
		DataInputStream dataStream = new DataInputStream(byteStream);
		// The inflated index holds an entry count followed by that many records of UTF name, offset
		// int, size int, original size int and CRC long.
		int size = dataStream.readInt();
		logDetail("EC " + size);
		ArchiveEntry[] result = new ArchiveEntry[size];
		int i = 0;
		try {
			for (i = 0; i < size; i++) {
				String name = null;
				name = dataStream.readUTF();
				int entryOffset = -1;
				entryOffset = dataStream.readInt();
				int entrySize = dataStream.readInt();
				int entryOriginalSize = dataStream.readInt();
				long entryCrc = -1;
				entryCrc = dataStream.readLong();
				// addEntry takes size and original size before the offset, which is not the order the
				// record is read in.
				result[i] = dest.addEntry(name, entrySize, entryOriginalSize, entryOffset, entryCrc);
			}
		} catch (IOException ex) {
			Boot.logDetail("Index is " + i);
			Boot.logException(ex);
			throw ex;
		}
		dataStream.close();
		dataStream = null;

		return key;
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
	static byte[] decodeBytes(byte[] encodedBuffer, int indexBytes, StreamCipher codec, boolean decode,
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
		try {
			decompresser.inflate(indexBuffer, 0, indexBytes);
		} finally {
			// Ended even when the data is corrupt and inflate throws
			try {
				decompresser.end();
			} catch (Throwable t) {
				Boot.logDetail("Error ending inflater");
			}
		}
		decompresser = null;
		return indexBuffer;
	}

	/**
	 * Works in the order opposite to decodeBytes: raw deflate at best compression first, then the
	 * codec's decodeInto over the compressed bytes.
	 */
	private int encodeAndMeasure(byte[] src, boolean decode, boolean deflate, StreamCipher codec) {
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
	public byte[] transformBytes(byte[] a, StreamCipher codec) {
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
	 * batchedLoading and productionMode define three modes: dummy when batchedLoading is set, production
	 * when productionMode is set, and development only when neither is set.
	 */
	public static boolean isDummyMode() {
		return batchedLoading;
	}

	public static boolean isProductionMode() {
		return productionMode;
	}

	public static boolean isDevelopmentMode() {
		return !productionMode && !batchedLoading;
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
		return asOffice;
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
		return asOffice;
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
		return useCompressedTraffic;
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
	 * Reads and writes asOffice, the same field the office server and client getters use.
	 */
	public boolean getAsOffice() {
		return asOffice;
	}

	public void setAsOffice(boolean asOffice) {
		this.asOffice = asOffice;
	}

	public boolean getImproperShutdown() {
		return improperShutdown;
	}

	public long getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(long id) {
		uniqueId = id;
	}

	public static String getServerIdentity() {
		return batchFile;
	}

	public boolean getSessionAllowed() {
		return sessionAllowed;
	}

	public boolean getUseInternalIpAddress() {
		return useInternalIpAddress;
	}

	public boolean getUseBackEndIpAddress() {
		return useBackEndIpAddress;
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
		return useLoggingApp;
	}

	public void setUseLoggingApp(boolean useLoggingApp) {
		this.useLoggingApp = useLoggingApp;
	}

	public boolean getIgnoreDownloadedComponents() {
		return ignoreDownloadedComponents;
	}

	public void setIgnoreDownloadedComponents(boolean ignoreDownloadedComponents) {
		this.ignoreDownloadedComponents = ignoreDownloadedComponents;
	}

	public boolean getDoAssert() {
		return doAssert;
	}

	public void setDoAssert(boolean doAssert) {
		this.doAssert = doAssert;
	}

	public boolean getDoLogDeprecatedFunctions() {
		return doLogDeprecatedFunctions;
	}

	public void setDoLogDeprecatedFunctions(boolean doLogDeprecatedCalls) {
		this.doLogDeprecatedFunctions = doLogDeprecatedCalls;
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
		return timeLastCheckedHungTcpOnServer;
	}

	public void setTimeLastCheckedHungTcpOnServer(long timeLastCheckedHungTcpOnServer) {
		this.timeLastCheckedHungTcpOnServer = timeLastCheckedHungTcpOnServer;
	}

	public boolean getSectionedSystmOneIni() {
		return sectionedIni;
	}

	public void setSectionedSystmOneIni(boolean sectionedSystmOneIni) {
		this.sectionedIni = sectionedSystmOneIni;
	}

	public boolean getSeamlessSwitchingOfAppsEnabled() {
		return seamlessSwitchingOfAppsEnabled;
	}

	public void setSeamlessSwitchingOfAppsEnabled(boolean seamlessSwitchingOfAppEnabled) {
		this.seamlessSwitchingOfAppsEnabled = seamlessSwitchingOfAppEnabled;
	}

	public boolean getDontInitKeyCache() {
		return dontInitKeyCache;
	}

	public void setDontInitKeyCache(boolean dontInitKeyCache) {
		this.dontInitKeyCache = dontInitKeyCache;
	}

	/**
	 * Backed by useKeyMaster, which also decides in loadJaz and readJazHeader whether the data
	 * archive is fetched through KeyMasterClient.
	 */
	public boolean getUseKeyMaster() {
		return useKeyMaster;
	}

	public void setUseKeyMaster(boolean useKeyMaster) {
		this.useKeyMaster = useKeyMaster;
	}

    public boolean getUseSocketLingerOptions() {
		return useSocketLingerOptions;
	}

	public void setUseSocketLingerOptions(boolean useSocketLingerOptions) {
		this.useSocketLingerOptions = useSocketLingerOptions;
	}

	public boolean getServerReleased() {
		return serverReleased;
	}

	public void setServerReleased(boolean serverReleased) {
		this.serverReleased = serverReleased;
	}

	public String getServerToServerInitialisationVector() {
		return serverToServerInitialisationVector;
	}

	public void setServerToServerInitialisationVector(String serverToServerInitialisationVector) {
		this.serverToServerInitialisationVector = serverToServerInitialisationVector;
	}

	public boolean getServerOfficeReleased() {
		return serverOfficeReleased;
	}

	public void setServerOfficeReleased(boolean serverOfficeReleased) {
		this.serverOfficeReleased = serverOfficeReleased;
	}

	public boolean getUseNewThreadPoolsInBoot() {
		return useNewThreadPoolsInBoot;
	}

	public void setUseNewThreadPoolsInBoot(boolean useNewThreadPoolsInBoot) {
		this.useNewThreadPoolsInBoot = useNewThreadPoolsInBoot;
	}

	public boolean getNoDatabaseMode() {
		return noDatabaseMode;
	}

	public void setNoDatabaseMode(boolean noDatabaseMode) {
		this.noDatabaseMode = noDatabaseMode;
	}

	public boolean getUseGetFileNewWay() {
		return useGetFileNewWay;
	}

	public void setUseGetFileNewWay(boolean useGetFileNewWay) {
		this.useGetFileNewWay = useGetFileNewWay;
	}

	/**
	 * Backed by useKeyMasterOld; when set, deletions in the KeyMaster swap use the simple delete
	 * call.
	 */
	public boolean getUseKeyMasterOld() {
		return useKeyMasterOld;
	}

	public void setUseKeyMasterOld(boolean useKeyMasterOld) {
		this.useKeyMasterOld = useKeyMasterOld;
	}

	public boolean getValidateExecuteFunction() {
		return validateExecuteFunction;
	}

	public void setValidateExecuteFunction(boolean validateExecuteFunction) {
		this.validateExecuteFunction = validateExecuteFunction;
	}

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
	protected static final int KIND_1 = 1;
	private boolean useCheckedOutputAndInputStreamsForTimedCache = false;


	public boolean getValidateExecuteFunctionIgnore() { return validateExecuteFunctionIgnore; }
	public void setValidateExecuteFunctionIgnore(boolean p_validateExecuteFunctionIgnore) { validateExecuteFunctionIgnore = p_validateExecuteFunctionIgnore; }
	
	public boolean getUseNewComponents() { return useNewComponents; }
	public void setUseNewComponents(boolean p_useNewComponents) { useNewComponents = p_useNewComponents; }

	public boolean getAsNova() { return asNova; }
	public void setAsNova(boolean p_asNova) { asNova = p_asNova; }

	public boolean getCloseSocketAfterTcpError() { return closeSocketAfterTcpError; }
	public void setCloseSocketAfterTcpError(boolean p_closeSocketAfterTcpError) { closeSocketAfterTcpError = p_closeSocketAfterTcpError; }

	public int getValidateObjectInputStreams() { return validateObjectInputStreams; }
	public void setValidateObjectInputStreams(int p_validateObjectInputStreams) {validateObjectInputStreams = p_validateObjectInputStreams;}
	
	public boolean getEncryptBootFunctions() { return encryptBootFunctions; }
	public void setEncryptBootFunctions(boolean p_encryptBootFunctions) {encryptBootFunctions = p_encryptBootFunctions;}

	public int getSslExceptionLoggingMode() { return sslExceptionLoggingMode; }
	public void setSslExceptionLoggingMode(int p_sslExceptionLoggingMode) {sslExceptionLoggingMode = p_sslExceptionLoggingMode;}

	public boolean getSendEncryptedMulticast() { return sendEncryptedMulticast; }
	public void setSendEncryptedMulticast(boolean p_sendEncryptedMulticast) {sendEncryptedMulticast = p_sendEncryptedMulticast;}
	
	public boolean getReceiveEncryptedMulticast() { return receiveEncryptedMulticast; }
	public void setReceiveEncryptedMulticast(boolean p_receiveEncryptedMulticast) { this.receiveEncryptedMulticast = p_receiveEncryptedMulticast; }
	
	public boolean getClientToClientTls() { return clientToClientTls; }
	public void setClientToClientTls(boolean p_clientToClientTls) {clientToClientTls = p_clientToClientTls;}
	
	public boolean getMultipleInstancesCheckOld() { return multipleInstancesCheckOld; }
	public void setMultipleInstancesCheckOld(boolean p_multipleInstancesCheckOld) { this.multipleInstancesCheckOld = p_multipleInstancesCheckOld; }

	public boolean getDisableVersionDeletion() { return disableVersionDeletion; }
	public void setDisableVersionDeletion(boolean p_disableVersionDeletion) { disableVersionDeletion = p_disableVersionDeletion; }
	
	public int getConnectRetryAttemptsAllowed() { return connectRetryAttemptsAllowed; }
	public void setConnectRetryAttemptsAllowed(int p_connectRetryAttemptsAllowed) { this.connectRetryAttemptsAllowed = p_connectRetryAttemptsAllowed; }
	
	public boolean getIniFileInKeyMaster()   {return iniFileInKeyMaster;}
	public void setIniFileInKeyMaster(boolean p_iniFileInKeyMaster)   {this.iniFileInKeyMaster=p_iniFileInKeyMaster;}
	
	public boolean getUseCheckedOutputAndInputStreamsForTimedCache() { return useCheckedOutputAndInputStreamsForTimedCache; }
	public void setUseCheckedOutputAndInputStreamsForTimedCache(boolean p_useCheckedOutputAndInputStreamsForTimedCache) { useCheckedOutputAndInputStreamsForTimedCache = p_useCheckedOutputAndInputStreamsForTimedCache; }
	
	public boolean getDoTrustedIpCheck() { return doTrustedIpCheck; }
	public void setDoTrustedIpCheck(boolean p_doTrustedIpCheck) { this.doTrustedIpCheck = p_doTrustedIpCheck; }
	
	public boolean getDoValidFileNameBreakOutCurrentDirCheck() { return doValidFileNameBreakOutCurrentDirCheck; }
	public void setDoValidFileNameBreakOutCurrentDirCheck(boolean p_doValidFileNameBreakOutCurrentDirCheck) { this.doValidFileNameBreakOutCurrentDirCheck = p_doValidFileNameBreakOutCurrentDirCheck; }
	
	public boolean getIsProfileMode() { return profileMode; }
	public ServerSocket getTheClientServerSocket() { return clientServerSocket; }
	public void setTheClientServerSocket(ServerSocket p_clientServerSocket) { clientServerSocket = p_clientServerSocket; }
	
	public boolean isValidatingObjectStreams() { return (validateObjectInputStreams > 0); }
	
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
		if (serverReleaseMode == -1) {
			try {
				File file = new File(baseDir, "ReleaseMode.txt");
				// A missing file means mode 0, which matches setServerReleaseMode deleting the
				// file for mode 0.
				if (!file.exists()) {
					serverReleaseMode = 0;
				} else {
					FileInputStream fis = new FileInputStream(file);
					// The value is read through an ObjectInputStream, so the file must hold a
					// serialization stream header followed by an int, as setServerReleaseMode
					// writes it; plain text in the file makes this throw.
					ObjectInputStream ois = new ObjectInputStream(fis);
					serverReleaseMode = ois.readInt();
                    ois.close();
				}
			} catch (Throwable e) {
				// If reading fails, serverReleaseMode stays -1, the branch below logs it as unexpected,
				// and the next call tries to read the file again.
				logException(e);
			}
			
			// These banners are logged only on the call that loads the file, because later calls
			// skip this block.
			if (serverReleaseMode == 0) {
				// Do nothing
			} else if (serverReleaseMode == 1) {
				logDetail("*************************************************");
				logDetail("Server will not accept early download connections");
				logDetail("*************************************************");
			} else if (serverReleaseMode == 2) {
				logDetail("********************************************");
				logDetail("Server will only accept connections from TPP");
				logDetail("********************************************");
			} else if (serverReleaseMode == 3) {
				logDetail("**********************************");
				logDetail("Server will not accept connections");
				logDetail("**********************************");
			} else {
				logDetail("Unexpected serverReleaseMode: [" + serverReleaseMode + "]");
				logException(new RuntimeException());
			}
		}

		return serverReleaseMode;
	}
	public void setServerReleaseMode(int p_serverReleaseMode) {
		// The in-memory mode changes before the file is written, so it takes effect for this
		// process even if the write below fails.
		serverReleaseMode = p_serverReleaseMode;
		switch (serverReleaseMode) {
			case 0: logDetail("Connections now ALL"); break;
			case 1: logDetail("Connections now NON-EARLY"); break;
			case 2: logDetail("Connections now TPP"); break;
			case 3: logDetail("Connections now OFF & restart flash message sent to all users"); break;
			default: 
				logDetail("Unexpected serverReleaseMode: [" + serverReleaseMode + "]");
				break;
		}
		try {
			File file = new File(baseDir, "ReleaseMode.txt");
			// Mode 0 is stored by deleting the file, so a later load sees no file and reads 0;
			// every other value, unexpected ones included, is written.
			if (serverReleaseMode == 0) {
				if ((file.exists()) && (!file.delete())) {
					logDetail("Failed to delete "+file+" when changing server release mode");
				}
			} else {
				FileOutputStream fos = new FileOutputStream(file);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeInt(serverReleaseMode);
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
				Splash.showMessage("Verifying update...");
			} else {
				Boot.getInstance().showDialog("Download Wizard - Verification", false);
				Boot.getInstance().updateStatus("Download Wizard - Verification", "Verify all downloads", 0, "Verify this download", 0);
			}
		}
		
		FileOutputStream fos = null;
		try {
			try {
				// One codec built from the key serves every entry and the index.
				StreamCipher codec = new StreamCipher(key);
				fos = new FileOutputStream(filesystemLocation);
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
					
					writeJazEntry(bos, byteArrayToWrite, encrypt, compress, codec);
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
				writeJazEntry(bos, byteArrayToWrite, encrypt, compress,codec);
				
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
			// The file is closed on every exit too; closing it again does nothing.
			if (fos != null) {
				fos.close();
			}
		}
		
		// Needs componentRegistry to be set whenever doHighLevelUi is false.
		if (!doHighLevelUi) {
			componentRegistry.getArchive(jazType).source.close();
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
			oldJaz.source.close();
			newJaz.source.close();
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
		oldJaz.source.close();
		newJaz.source.close();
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
		TransferState newerJazHeader = readJazHeader(newerJazFilesystemLocation, 0);
		long downloadAttemptStartTime = newerJazHeader.lastSeen;
		boolean result = false;
		if (newerJazHeader.isComplete()) {
			// Passing baseJaz as existingArchive makes writeJazFile read kept entries from the
			// base archive.
			result = Boot.getInstance().writeJazFile(mergedJazFileNames, keepClientCopyFlags, clientDownloadData, 0,  newVersionMd5Hash, -1, true, baseJaz, new File(mergedJazFilesystemLocation), downloadAttemptStartTime);
		}
		
		baseJaz.source.close();
		newerJaz.source.close();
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
			
			HashSet uniqueNames = new HashSet();
			uniqueNames.addAll(unsortedJazFileNames);
			// Make sure there are no duplicates
			boolean noDuplicates = uniqueNames.size() == unsortedJazFileNames.size();
			result = sortedSame && noDuplicates;
			if (!result) {
				logNewThrowable("Jaz file "+jazFilesystemLocation+" failed validation. "
					+"sameAfterSorting = "+sortedSame+", noDuplicates = "+noDuplicates);
			}
		} catch (Throwable e) {
			logException(e);
		} finally {
			// baseJaz is always non-null here; source is null when opening the file threw.
			if (baseJaz != null && baseJaz.source != null) {
				try {
					baseJaz.source.close();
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
	private int writeJazEntry(OutputStream jaz, byte[] data, boolean encrypt, boolean compress, StreamCipher codec) 
		throws IOException {
		
		byte[] output = null;
		int size;
		if (compress) {
			// Uses raw deflate with no zlib header or checksum (the nowrap flag set to true), at
			// the highest compression level.
			Deflater def = new Deflater(Deflater.BEST_COMPRESSION, true);
			def.setInput(data);
			def.finish();
			// The output buffer leaves room for data that does not shrink (deflate adds a few
			// bytes per block); while finished() reports that the stream did not fit, the buffer
			// doubles and deflate goes on where it stopped.
			output = new byte[data.length + 64];
			def.deflate(output, 0, output.length);
			while (!def.finished()) {
				output = Arrays.copyOf(output, output.length * 2);
				def.deflate(output, def.getTotalOut(), output.length - def.getTotalOut());
			}
			// size counts the bytes the deflater produced, not the buffer length.
			size = def.getTotalOut();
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
			codec.decodeInto(output, size, outputToWrite);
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
		} finally {
			// Closed on every exit too; closing again does nothing
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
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
			return (timeStamp / ONE_MINUTE_MS) * ONE_MINUTE_MS;
		}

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

  private static boolean blackSheepServer                                                            = false;
  private boolean                    deployMode                                                      = false;
  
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

    ResourceIndex instance = Boot.getInstance().componentRegistry;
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
      exitWith(CODE_101);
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
      exitWith(CODE_101);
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
            PxTcpClientServer.SERVER_FUNCTION_PORT);
      }
    } catch (ConnectException ce) {
      logDetail("Got a connect exception - there was nothing listening on the port");
    } catch (EOFException eof) {
      logDetail("Got an eof exception - there was something listening on the port but it wasn't the app");
    } catch (SocketException se) {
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
            Runnable wt              = new Runnable() {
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

      if (loadersById.containsKey(key)) {
        logNewThrowable("Attempt to re-register a class loader for " + key);
      } else {
        loadersById.put(key, p_cl);
      }
    }
  }

  /**
   * Passes the value to the loader registered under p_key; an unknown key is ignored without any
   * error.
   */
  public void dispatchToLoader(String p_key, Object p_value) {
    ArchiveClass cl = (ArchiveClass) loadersById.get(p_key);

    if (cl == null) {
      return;
    }

    cl.accept(p_value);
  }

  public boolean hasLoader(String p_id) {
    return loadersById.containsKey(p_id);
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
          // Built in blobKey and cached only when done, so no other thread sees a part-made key.
          // If the digest algorithm is unavailable, getInstance throws before any reassignment, so
          // this raw text encoding remains as the key.
          byte[] blobKey = StringTable.encryptedText094.getBytes();

          try {
            MessageDigest md = MessageDigest.getInstance(StringTable.encryptedText093);
            blobKey = md.digest(
                StringTable.encryptedText094.getBytes());
            blobKey = padKey(blobKey, 24);

            byte[] extra = md.digest(StringTable.encryptedText095.getBytes());
            extra = padKey(extra, 24);

            // Overwrites positions 16 to 23 of the padded first digest with extra[0] to extra[7].
            for (int i = 16, j = 0; j < 8; i++, j++) {
              blobKey[i] = extra[j];
            }

            blobKey = md.digest(blobKey);
          } catch (NoSuchAlgorithmException ex) {
            logError(
                StringTable.encryptedText096);
            logException(ex);
          }
          cachedBlobKey = blobKey;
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
    String str = formatHexDump(buffer,length,pos);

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
    functionNameProvider = p_fnp;
  }

  public BootFunctionLookup getFunctionNameProvider() {
    return functionNameProvider;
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
  public static byte[] encryptAesGcm(byte[] data, byte[] key) {
    byte[] ret;

    if (data == null) {
      return null;
    }

    if (key == null) {
      return null;
    }

    if (key.length != 256 / 8) {
      logDetail("Key must be 256 bits (32 bytes) long.");

      return null;
    }

    GCMBlockCipher encrCipher = new GCMBlockCipher(new AESEngine());
    ret = new byte[data.length + ivLength + 16];

    // random 12 byte nonce, stored in front of the cipher text
    byte[] nonce = new byte[ivLength];
    secureRandom.nextBytes(nonce);
    System.arraycopy(nonce, 0, ret, 0, nonce.length);

    KeyParameter          encrKey = new KeyParameter(key);
    AEADParameters        parameters = new AEADParameters(encrKey, 16 * 8, nonce);

    encrCipher.init(true, parameters);

    // Ciphertext is written after the 12 nonce bytes, and doFinal appends the rest plus the tag at
    // retIndex + 12.
    int retIndex = encrCipher.processBytes(data, 0, data.length, ret, ivLength);

    try {
      encrCipher.doFinal(ret, retIndex + ivLength);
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
  public static byte[] decryptAesGcm(byte[] data, byte[] key, boolean showException) {
    if (data == null) {
      return null;
    }

    if (key == null) {
      return null;
    }

    if (key.length != 256 / 8) {
      logDetail("Key must be 256 bits (32 bytes) long.");

      return null;
    }

    GCMBlockCipher encrCipher = new GCMBlockCipher(new AESEngine());
    byte[] ret         = new byte[data.length - ivLength - 16];

    byte[] nonce          = new byte[ivLength];
    System.arraycopy(data, 0, nonce, 0, nonce.length);

    KeyParameter encrKey = new KeyParameter(key);

    AEADParameters parameters = new AEADParameters(encrKey, 16 * 8, nonce);
    encrCipher.init(false, parameters);

    // The tag stays in the input passed to processBytes; GCM holds it back and checks it in
    // doFinal, which is why the output is sized without it.
    int retIndex = encrCipher.processBytes(data, ivLength, data.length - ivLength, ret, 0);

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
