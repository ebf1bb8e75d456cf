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
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JFrame;

/**
 * Declared final, so it cannot be subclassed; no constructor is written, so the implicit public
 * no-argument constructor is the one getInstance calls.
 */
public final class Boot
{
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
    public static final int CODE_200 = 200;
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
    private static boolean aborted = false;
    public static final String VERSION_FILE_NAME = "version.srv";
    public static boolean debugMode = false;
    public static boolean debugLogging = false;
    public static boolean debugMode2 = false;
    private static boolean disasterMode = false;
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_FULL = 1;
    public static final int STATE_2 = 2;
    public static final int MODE_THREE = 3;
    private static boolean isFinished = false;
    public static boolean encryptDll = false;
    /**
     * Starts at -1, a value no real millisecond timestamp since 1970 can take.
     */
    private static long lastTimestamp = -1L;
    private static boolean componentsLoaded = false;
    private static boolean restartPending = false;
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
    protected static final String IPV4_PATTERN = "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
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
    ArchiveMap session = null;
    JFrame frame = null;
    private Thread bootThread = null;
    /**
     * Starts as a DefaultStartupStep; the field is not final, so it can be replaced with another
     * StartupStep.
     */
    private static StartupStep bootHandler = new DefaultStartupStep();
    private static boolean active = true;
    private CompressionContext currentTask = null;
    private boolean asSystmOneGateway = false;
    private static boolean batchedLoading = false;
    private boolean asDummy = false;
    private boolean backendFlag = false;
    private boolean asContactLog = false;
    private boolean clientReleaseMode = false;
    /**
     * Starts at -1, outside the range of counts of zero or more, as connectRetryAttemptsAllowed
     * does further down.
     */
    private int retryCount = -1;
    private boolean dataFlag = false;
    /**
     * Starts at Long.MAX_VALUE, the largest long, so no current time in milliseconds is ever
     * greater than it.
     */
    private long deadline = Long.MAX_VALUE;
    private long millisServerDiff = 0L;
    private boolean logConnections = false;
    private static boolean encryptedFlag = false;
    private boolean applyFastPatches = false;
    private boolean multicastFlag = false;
    boolean useBackEndIpAddress = false;
    private boolean improperShutdown = false;
    private long lastCheckTime = -1L;
    private boolean classesPreloaded = false;
    private boolean asIffServer = false;
    private boolean asDrServer = false;
    private PooledSocket busySocketChannelInfo = null;
    private long jobStartTime = -1L;
    private boolean hungCheckRunning = false;
    private int errorCount = 0;
    private int hungTcpIoErrors = 0;
    private boolean deleteTempDirectoryOnExit = false;
    private boolean asBriefcase = false;
    private boolean disableVersionDeletion = false;
    private boolean asRecoveryMode = false;
    private boolean readOnly = false;
    private CompressionContext downloadPool = null;
    private CompressionContext bootPool = null;
    private boolean firstRun = true;
    private boolean noDatabaseMode = false;
    private boolean fallbackEnabledFlag = false;
    private long lastPingTime = -1L;
    private boolean extractGoldFlag = false;
    private boolean ignoreDownloadedComponents = false;
    private boolean backupFlag = false;
    private boolean debugFlag = false;
    private boolean clientMode = false;
    private boolean asDownloadServer = false;
    private int clientInstance = 1;
    private long keyAuditPc = -1L;
    private boolean autoRestart = true;
    private boolean needsRestart = false;
    private boolean dontInitKeyCache = false;
    private boolean remoteFlag = false;
    private boolean autoRestartFlag = true;
    private boolean noCacheFlag = false;
    /**
     * The field initialiser copies the value of KeyMasterConfig.defaultDirectory when a Boot is
     * constructed; later assignments to that static field do not change this one.
     */
    private String installDir2 = KeyMasterConfig.defaultDirectory;
    private boolean preloadFlag = false;
    private boolean fallbackEnabled = false;
    private boolean skipCheckFlag = false;
    private boolean closeSocketAfterTcpError = false;
    private int sequenceNo = 0;
    private boolean certInitFlag = false;
    private int sslExceptionLoggingMode = 1;
    private boolean reportFlag = false;
    private boolean receiveEncryptedMulticast = true;
    private boolean clientCertFlag = false;
    private boolean multipleInstancesCheckOld = false;
    private boolean disableVersionDeletionFlag = false;
    private int connectRetryAttemptsAllowed = -1;
    private boolean ambiguousCmdFlag = false;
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
    private HashMap serverClassBytesAtStartup = new HashMap();
    private HashMap cacheMap = new HashMap();
    private String encodedPartK = "zwq";
    private String encodedPartL = "aserju";
    private String encodedPartM = "jouzzq";
    private String encodedPartN = "{\u00a3pv\u00a3pac}z";
    private String encodedPartO = "thuepe";
    private String encodedPartC = "917-qlmgansSy";
    private String encodedPartP = "fhibnmifhbnmbrovv";
    private String[] args;
    private ClassLoaderBridge appLoader = null;
    /**
     * The monitor getInstance locks while it creates the single instance.
     */
    private static Object bootLock = new Object();
    /**
     * installDir starts as an empty string, while baseDir and the other directory fields start as
     * null, so checks for "not set" differ between them.
     */
    public static String installDir = "";
    public static String baseDir = null;
    public static String downloadDir = null;
    public static String clientId = null;
    public static String backgroundReleaseDir = null;
    public static String backgroundStartupDir = null;
    private static String bootJarName = "booty.jar";
    private static String oldFilePrefix = "old";
    /**
     * Like fastPatchArchive, this value begins with a backslash, so it can be joined to a
     * directory name without adding a separator.
     */
    public static String UPDATE_BAT_PATH = "\\doupdate.bat";
    private static String fastPatchArchive = "\\fp1.jaz";
    public static String clientDirName = "client";
    public static String fastPatchLocalDir = "";
    public static String downloadListFile = "downloadfiles.ini";
    private static String validatorClassName = "PxJarValidator";
    private static String freedomClassName = "PxFreedom";
    private static byte[] cachedBlobKey = null;
    private static Object blobKeyLock = new Object();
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
    private int outputOffset = 0;
    private ArrayList entryOffsets = new ArrayList();
    private ArrayList entryCompressedSizes = new ArrayList();
    private ArrayList entryOriginalSizes = new ArrayList();
    private ArrayList entryCrcs = new ArrayList();
    public ClientManager componentRegistry = null;
    private boolean heavyLogRefresh = false;
    private boolean lightLogRefresh = false;
    private static final int STATE_IDLE = 0;
    private static final int STATE_RUNNING = 1;
    private static int instanceCount = 0;
    boolean hasUpdate = false;
    private int attempts = 0;
    private int classesLoaded = 0;
    private boolean retrying = false;
    private static boolean classLoadingEnabled = true;
    private EventBus eventBus = new EventBus();
    private FunctionLogger functionLogger = null;
    private BootFunctionLookup connection = null;
    private boolean ackRequired = true;
    private ServerSocket clientServerSocket = null;
    private static String hostName = null;
    private boolean acceptingConnections = true;
    private boolean spawned = false;
    /**
     * Stays null until the first call to getInstance; after that it keeps the same object.
     */
    private static Boot instance = null;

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

}
