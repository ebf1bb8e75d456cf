/*
 * Holds the launcher's text as package-level static strings grouped by use: switch spellings, the
 * switches dropped when the command line is written again, archive and file names, user messages,
 * and algorithm and lookup names. Other classes read the fields directly, and decryptFields does
 * nothing, so each value is in force from class initialization on.
 */
package app.boot;

/**
 * The launcher's string table: its command-line switches, messages, file names and crypto names.
 * Switches are lower case, since every argument is lower-cased before it is compared. The fields
 * are plain static values read at run time.
 */
final class StringTable {

    // Command-line switches; see Boot.startServer for what each one sets.
    static String ARG_SERVER = "-xserver";
    static String ARG_GATEWAY = "-xgateway";
    static String ARG_BACKEND = "-xbackend";
    /**
     * This and several switches below share their text with a BOOT_ONLY entry (here
     * BOOT_ONLY_ARG_5; likewise -xgateway, -xbriefcase, -xabort, -xfinished, -xmulticast and
     * others), so a rewritten command line leaves them out; a new switch that must not survive a
     * relaunch needs its own BOOT_ONLY entry as well.
     */
    static String ARG_RELEASE_MODE = "-xrelease";
    static String ARG_DATA = "-xdata";
    static String ARG_DUMMY = "-xdummy";
    static String ARG_FAST_PATCHES = "-xoffice";
    static String ARG_BRIEFCASE = "-xbriefcase";
    static String ARG_MULTICAST = "-xmulticast";
    static String ARG_CONNECT = "-xconnect";
    static String ARG_ABORT = "-xabort";
    static String ARG_PRACTICE_LOGGING = "-xpracticelogging";
    static String ARG_FINISHED = "-xfinished";
    static String ARG_NO_ENCRYPT_DLL = "-xnoencryptdll";
    static String ARG_ENCRYPTED = "-xencrypted";
    static String ARG_CONTACT_LOG = "-xcontactlog";
    /**
     * Repeated as BOOT_ONLY_ARG_4; the two fields hold equal text, and changing only one makes the
     * switch spelling and the drop list disagree.
     */
    static String ARG_SKIP_MEMORY_CHECK = "-xskipmemorycheck";
    static String ARG_CENTRAL_IP = "-xcentralip";
    static String ARG_PRELOAD_CLASSES = "-xprofile";
    /**
     * A single character, unlike every other switch here, which starts with -x.
     */
    static String ARG_SYSTEM_PROPERTY = "+";
    static String ARG_DEBUG_LOGGING = "-xdebuglogging";
    static String ARG_IFF_SERVER = "-xiffserver";
    /**
     * The fail-over test starts its disaster-recovery server with this switch; unlike
     * ARG_DISASTER's -xdrmode, which is BOOT_ONLY_ARG_38, it is not in the drop list, so it
     * survives a rewritten command line.
     */
    static String ARG_DR_SERVER = "-xdisaster";
    static String ARG_DEBUG_MODE = "-xdebugmode";
    static String ARG_DISASTER = "-xdrmode";
    /**
     * The recovery test shows its effect: the server prints the OLTP recovery message and
     * temp/ReleaseMode.txt holds release mode 2.
     */
    static String ARG_RECOVERY = "-xrecovery";
    static String ARG_READ_ONLY = "-xreadonly";
    static String ARG_IGNORE_DOWNLOADS = "-xignoredownloads";
    static String ARG_BACKUP = "-xbackup";
    static String ARG_NO_LIST_SYNC = "-xnolistsync";
    static String ARG_DEBUG = "-xassert";
    static String ARG_CLIENT = "-xclientmode";
    static String ARG_DOWNLOAD_SERVER = "-xdownloadserver";
    static String ARG_EXTRACT_GOLD = "-xextractgold";
    static String ARG_AUTO_RESTART = "-xautorestart";
    static String ARG_NEEDS_RESTART = "-xseamless";
    static String ARG_NO_KEY_CACHE = "-xnokeycache";
    static String ARG_LOGGER = "-xlogger";
    /**
     * Same text as BOOT_ONLY_ARG_18, so it is left out of a rewritten command line.
     */
    static String ARG_EXTRACT_GOLD_FLAG = "-xdebugremote";
    static String ARG_REMOTE = "-xremote";
    static String ARG_NO_AUTO_RESTART = "-xnoautorestart";
    /**
     * Same text as ARG_KEPT_FOR_102_AND_112, so this is the switch kept only for those two restart
     * codes.
     */
    static String ARG_NO_CACHE = "-xnocache";
    static String ARG_SLEEP_ON_STARTUP = "-xsleep";
    static String ARG_PRELOAD = "-xpreload";
    static String ARG_NO_DATABASE = "-xnodatabase";
    static String ARG_FALLBACK = "-xfallback";
    static String ARG_SKIP_CHECK = "-xskipcheck";
    static String ARG_EXTRA_ARGS = "-xextraargs";
    static String ARG_NOVA = "-xnova";
    static String ARG_CERT_INIT = "-xcertinit";
    static String ARG_TOGGLE_REPORT = "-xsendencryptedmulticast";
    static String ARG_TOGGLE_RECEIVE_ENCRYPTED = "-xreceiveencryptedmulticast";
    static String ARG_CLIENT_CERT = "-xclientcert";
    static String ARG_MULTIPLE_INSTANCES_CHECK = "-xoldinstancecheck";
    static String ARG_DISABLE_VERSION_DELETION = "-xkeepversion";
    static String ARG_CONNECT_RETRIES = "-xretries";
    static String ARG_AMBIGUOUS_CMD = "-xinikeymaster";
    static String ARG_ALLOW_AMBIGUOUS = "-xallowambiguous";
    static String ARG_EXIT_ON_RUNGEN = "-xrungenfailurefileredirect";
    static String ARG_STALE_FILE = "-xstalefile";
    static String ARG_NO_TRUSTED_IP_CHECK = "-xnotrustedipcheck";
    static String ARG_NO_FILE_NAME_CHECK = "-xnofilenamecheck";

    // Arguments left out when the launcher writes its own command line again (Boot.buildForwardedArgs):
    // the flags the relaunch lines append, one-shot switches and client-only switches.
    static String BOOT_ONLY_ARG_1 = "-xdroppedonpurpose";
    static String BOOT_ONLY_ARG_2 = "-xdropmaintain";
    /**
     * The update script for a cut-short boot archive carries -XDropped; since arguments are
     * lower-cased before they are compared, it matches this entry.
     */
    static String BOOT_ONLY_ARG_3 = "-xdropped";
    static String BOOT_ONLY_ARG_4 = "-xskipmemorycheck";
    static String BOOT_ONLY_ARG_5 = "-xrelease";
    static String BOOT_ONLY_ARG_6 = "-xrungenfailurefileredirect";
    static String BOOT_ONLY_ARG_7 = "-xgateway";
    static String BOOT_ONLY_ARG_8 = "-xbriefcase";
    static String BOOT_ONLY_ARG_9 = "-xabort";
    static String BOOT_ONLY_ARG_10 = "-xfinished";
    static String BOOT_ONLY_ARG_11 = "-xpracticelogging";
    static String BOOT_ONLY_ARG_12 = "-xoldinstancecheck";
    static String BOOT_ONLY_ARG_13 = "-xsendencryptedmulticast";
    static String BOOT_ONLY_ARG_14 = "-xreceiveencryptedmulticast";
    static String BOOT_ONLY_ARG_15 = "-xclientmode";
    static String BOOT_ONLY_ARG_16 = "-xmulticast";
    static String BOOT_ONLY_ARG_17 = "-xprofile";
    static String BOOT_ONLY_ARG_18 = "-xdebugremote";
    static String BOOT_ONLY_ARG_19 = "-xuser01";
    static String BOOT_ONLY_ARG_20 = "-xuser02";
    static String BOOT_ONLY_ARG_21 = "-xuser03";
    static String BOOT_ONLY_ARG_22 = "-xuser04";
    static String BOOT_ONLY_ARG_23 = "-xuser05";
    static String BOOT_ONLY_ARG_24 = "-xuser06";
    static String BOOT_ONLY_ARG_25 = "-xuser07";
    static String BOOT_ONLY_ARG_26 = "-xuser08";
    static String BOOT_ONLY_ARG_27 = "-xuser09";
    static String BOOT_ONLY_ARG_28 = "-xuser10";
    static String BOOT_ONLY_ARG_29 = "-xuser11";
    static String BOOT_ONLY_ARG_30 = "-xuser12";
    static String BOOT_ONLY_ARG_31 = "-xuser13";
    static String BOOT_ONLY_ARG_32 = "-xuser14";
    static String BOOT_ONLY_ARG_33 = "-xuser15";
    static String BOOT_ONLY_ARG_34 = "-xuser16";
    static String BOOT_ONLY_ARG_35 = "-xnoencryptdll";
    static String BOOT_ONLY_ARG_36 = "-xdebuglogging";
    static String BOOT_ONLY_ARG_37 = "-xdebugmode";
    static String BOOT_ONLY_ARG_38 = "-xdrmode";
    /**
     * These five are held apart from the whole-switch entries above; the last four repeat
     * ARG_STALE_FILE, ARG_SLEEP_ON_STARTUP, ARG_CENTRAL_IP and ARG_CONNECT_RETRIES, and the first
     * ends in a tilde.
     */
    static String BOOT_ONLY_PREFIX_1 = "-xtargetaddress~";
    static String BOOT_ONLY_PREFIX_2 = "-xstalefile";
    static String BOOT_ONLY_PREFIX_3 = "-xsleep";
    static String BOOT_ONLY_PREFIX_4 = "-xcentralip";
    static String BOOT_ONLY_PREFIX_5 = "-xretries";
    // The server-released switch is carried over only when the server restarts after a download (102)
    // or for maintenance (112).
    static String ARG_KEPT_FOR_102_AND_112 = "-xnocache";
    static String RELEASE_TAG = "launcher.txt";
    static String DEFAULT_INSTALL_DIR2 = "ServerToServerIV";
    static String MSG_PRELOAD_CLASSES = "Profile mode: classes are preloaded";
    static String MSG_EXTRACT_GOLD_FLAG = "Remote debugging is active.";
    /**
     * Both names count as the live central server in the dummy and contact-log messages below.
     */
    static String RESTRICTED_HOST = "live-central";
    static String RESTRICTED_HOST_ALT = "live-central-dr";
    static String MSG_DUMMY_RESTRICTED_HOST = "A dummy client may not connect to the live central server";
    static String MSG_CONTACT_LOG_RESTRICTED_HOST = "A contact log client may not connect to the live central server";
    static String PROP_MEMORY_CHECK = "tpp.memorycheck";
    static String MSG_MEMORY_CHECK_SKIPPED = "Memory check skipped";
    static String MSG_CREATING_RESOURCE_INDEX = "Creating resource index";
    static String UNSUPPORTED_OS_PREFIX = "windows 9";
    static String UNSUPPORTED_OS_MESSAGE = "This version of the operating system is not supported. Please upgrade your computer.";
    static String UNSUPPORTED_OS_TITLE = "Unsupported Operating System";
    static String MSG_STARTING_APP = "Starting application";
    static String MSG_LOADING_APP_CLASS = "Loading application class";
    // The class that starts the application; it is read from booty.jar and defined by the launcher's
    // own loader.
    static String APP_MAIN_CLASS = "app.boot.Strap";
    /**
     * Same text as APP_MAIN_CLASS.
     */
    static String encryptedText069 = "app.boot.Strap";
    /**
     * Archive file names; boot.jaz is the one a standalone server checks at start, and ArchiveTest
     * shows a copy cut to half its length making the server exit 101.
     */
    static String JAZZ_FILE_DEFAULT = "boot.jaz";
    static String JAZZ_FILE_IMAGES = "global.jaz";
    static String JAZZ_FILE_DATA = "data.jaz";
    static String OPTIONS_CLASS_NAME = "px.pdk.util.ClientOptions";
    static String OPTIONS_LOOKUP_METHOD = "getOptions";
    static String OPTIONS_HOST_METHOD = "getCentralHost";
    static String KEY_MASTER_PORT_PROPERTY = "tpp.keymasterport";
    static String RSA_ALGORITHM = "RSA";
    /**
     * A JCE transformation string: AES in CBC mode with PKCS#5 padding, which needs a 16-byte IV
     * such as the one below.
     */
    static String SESSION_CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    // Its bytes are the IV, so it is 16 characters, the AES block size.
    static String SESSION_CIPHER_IV = "KeyMasterLinkIV!";
    static String SESSION_KEY_ALGORITHM = "AES";
    /**
     * Name of the static method on javax.crypto.Cipher that gives the largest key length the
     * installed policy allows for an algorithm.
     */
    static String MAX_KEY_LENGTH_METHOD = "getMaxAllowedKeyLength";
    static String logCodecKey = "BootLogCodecKey!";
    static String encryptedText088 = "PxServer.exe";
    static String encryptedText089 = "Failed to encode the fast patch archive";
    static String encryptedText090 = "Failed to decrypt the blob file";
    static String encryptedText091 = "blob.enc";
    static String encryptedText092 = "blob.txt";
    /**
     * A standard MessageDigest algorithm name, giving a 32-byte digest; encryptedText096 is the
     * message for when it is not available.
     */
    static String encryptedText093 = "SHA-256";
    static String encryptedText094 = "Blob key, first part";
    static String encryptedText095 = "Blob key, second part";
    static String encryptedText096 = "The blob key digest is not available; using the plain text key";
    static String encryptedText102 = "swapsource.dat";
    static String encryptedText103 = "swapbackup.dat";
    static String encryptedText104 = "swapold.dat";
    static String encryptedText105 = ".old";
    static String encryptedText106 = ".new";

    /**
     * The table holds its values as they are, so there is nothing to decrypt; startServer calls
     * this first all the same.
     */
    static void decryptFields() {
    }
}
