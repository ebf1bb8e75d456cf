/*
 * Boot runs launcher startup and shutdown. At startup it claims a local port, which also sets this
 * process's instance number, and it sets the default time zone and sends update commands. On exit
 * it writes a batch or bash script chosen by exit code and then calls System.exit. State is shared
 * through static fields (installDir, baseDir, downloadDir, batchFile, hostName) and through the
 * object returned by getInstance. Most socket and client work is handed to PxTcpClientServer.
 * Every exit must pass through shutdownWithCode, which writes the script before anything is
 * closed.
 */
package app.boot;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TimeZone;
import javax.swing.JFrame;

public final class Boot {

    private static final int smallBufferSize = 64;

    private static final int mediumBufferSize = 512;

    private static final int MEDIUM_BUFFER_SIZE = 256;

    /**
     * Exit codes 100–114 are kept by writeUpdateScript only in dummy mode, and codes such as 200
     * and 207 only outside it; see the remapping there.
     */
    public static final int CODE_100 = 100;
    public static final int CODE_102 = 102;
    public static final int CODE_103 = 103;
    public static final int CODE_104 = 104;
    public static final int CODE_107 = 107;
    public static final int CODE_109 = 109;

    public static final int CODE_200 = 200;
    public static final int CODE_207 = 207;

    protected static final int MODE_READ = 1;
    protected static final int JAZ_TYPE_DATA = 2;
    protected static final int MODE_APPEND = 3;
    
    protected static final long INVALID_TIME_1 = -2;
    protected static final long INVALID_TIME_2 = -2;
    protected static final long INVALID_TIME_3 = -2;

    protected static final int PHASE_0 = 0;
    protected static final int PHASE_2 = 2;
    public static final String VERSION_FILE_NAME = "version.srv";
    
    private static boolean isFinished = false;
    
    private static long lastTimestamp = -1;
    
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
    /**
     * Polled by waitForBootFrame; shutdown waits up to 30 seconds for this to become null.
     */
    JFrame frame = null;
    
    
    /**
     * Stopped by shutdownWithCode after the server log has been closed.
     */
    private static StartupStep bootHandler = new DefaultStartupStep();

    private boolean clientReleaseMode = false;
    /**
     * Long.MAX_VALUE until changed; it goes through longToBytes and is sent with every update
     * command.
     */
    private long deadline = Long.MAX_VALUE;

    /**
     * When true, the update script starts with a command that removes baseDir.
     */
    private boolean deleteTempDirectoryOnExit = false;
    private boolean asDownloadServer = false;
    private String encodedPartK = "zwq";
    private String encodedPartL = "aserju";
    private String encodedPartM = "jouzzq";
    private String encodedPartN = "{\u00a3pv\u00a3pac}z";
    private String encodedPartO = "thuepe";
    private String encodedPartC = "917-qlmgansSy";
    private String encodedPartP = "fhibnmifhbnmbrovv";
    /**
     * The dummy-mode update script and the launcher file written by writeLauncherFile are placed
     * under this directory.
     */
    public static String installDir = "";
    /**
     * Replaced by registerInstance for every instance after the first, and removed by the update
     * script when deleteTempDirectoryOnExit is set.
     */
    public static String baseDir = null;
    /**
     * Read by the 202 and 207 script branches to decide whether downloaded files need deleting.
     */
    public static String downloadDir = null;
    /**
     * The leading backslash lets it be joined straight onto a directory; the bash form uses
     * doupdate.sh instead.
     */
    public static String UPDATE_BAT_PATH = "\\doupdate.bat";
    public static String clientDirName = "client";
    /**
     * Guard for startUpdateThread so that each Boot object starts at most one update thread.
     */
    boolean hasUpdate = false;

    /**
     * Holds the original default time zone ID saved by configureTimeZone and returned by
     * getOriginalTimeZone; it stays null unless the GMT branch ran.
     */
    private static String hostName = null;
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
     * BootConstants.GMT_ID it is replaced by "UTC" and the old default ID is saved in hostName;
     * that ID was read before setDefault, so it is still the original. TimeZone.getTimeZone
     * returns GMT for an ID it does not recognise.
     */
    private static String configureTimeZone() {
        TimeZone tz = TimeZone.getDefault();

        String id = tz.getID();
        String name1 = tz.getDisplayName();
        System.out.println(name1);
        System.out.println(id);

        String oldFormat = "GMT";
        String timeZone = System.getProperty(BootConstants.TIMEZONE_PROPERTY, oldFormat);
        if (BootConstants.GMT_ID.equals(timeZone)) {
            timeZone = "UTC";
            hostName=id;
        }

        TimeZone.setDefault(TimeZone.getTimeZone(timeZone));

        return timeZone;

    }

    public static String getOriginalTimeZone(){
    	return hostName;
    }

    public static String getLocalIpAddresses() throws SocketException {
        StringBuilder addresses = new StringBuilder();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface intf = (NetworkInterface) interfaces.nextElement();
            Enumeration<InetAddress> addrs = intf.getInetAddresses();
            while (addrs.hasMoreElements()) {
                InetAddress addr = (InetAddress) addrs.nextElement();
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
                    Boolean userFriendly = probeOtherInstance(i);
                    if (userFriendly != null) {
                        instances++;
                        logDetail("Got allow multiple instances " + userFriendly + " on port " + i);
                        if (!userFriendly.booleanValue()) {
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
                    Boolean userFriendly = probeOtherInstance(i);
                    if (userFriendly != null) {
                        logDetail("Got allow multiple instances " + userFriendly + " on port " + i);
                        if (!userFriendly.booleanValue()) {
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

        PxComponentPc component = new PxComponentPc(0, "127.0.0.1", "127.0.0.1", "127.0.0.1");
        Boolean userFriendly = null;
        try {
            // Ask the instance on this port whether it allows multiple instances.
            userFriendly = (Boolean) PxTcpClientServer.callFunctionWithTimeout(component, 80,
                    null, port, false, 1000);
        } catch (Throwable t) {
            logException(t);
        }
        return userFriendly;
    }

    /**
     * Instance 1 keeps the default port and baseDir. Any later number moves listenPort to the
     * claimed port and points baseDir at an instance-specific temp directory, which is created
     * here so that instances do not share files.
     */
    private static void registerInstance(int instances, int i) {
        logDetail("I am SystmOne instance number " + instances);
        if (instances != 1) {
            // Use this port and an instance-specific temporary directory.
            PxTcpClientServer.listenPort = i;
            getInstance().setClientInstance(instances);
            baseDir = getTempDirectory(instances);
            ensureDirectory(baseDir);
            logDetail("Set port " + i + ", temp = " + baseDir);
        }
    }

    /**
     * Checks the cases in a fixed order, so production, release and gateway mode win over the
     * count and port checks; a gateway always gets the gateway message even when instances is
     * above 4. Each report logs, may show a dialog (localised when isChina is true) and exits with
     * 202, except release mode, which uses 207. If instances is below 1, no branch matches.
     */
    private static void reportStartupFailure(int instances, int i) {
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
        } else if (i > PxTcpClientServer.serverPort) {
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
        exitWith(202);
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
        AlertDialog.showInfo(noStartMsg, msg);
        exitWith(202);
    }

    private static void reportTooManyInstances(String noStartMsg) {
        logDetail("********************");
        logDetail(" TOO MANY INSTANCES ");
        logDetail("********************");
        String msg = "The maximum allowed number of SystmOne instances are already running.";
        if (ConnectionFailurePanel.isChina()) {
        	msg =  "易统当前开启的窗口数量已达到系统所允许的最大值。";
        }
        AlertDialog.showInfo(noStartMsg, msg);
        exitWith(202);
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
        AlertDialog.showInfo(noStartMsg, msg);
        exitWith(202);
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
        AlertDialog.showInfo(noStartMsg, msg);
        exitWith(202);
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
        AlertDialog.showInfo(noStartMsg, msg);
        exitWith(202);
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
            logSystmOneCommand(0, -1L, deadlineBytes);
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
    private void sendUpdateOnce(byte[] deadline) {
        logSystmOneCommand(0, -1L, deadline);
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
        byte[] deadlineBytes = longToBytes(this.deadline);
        sendUpdateOnce(deadlineBytes);
    }

    /**
     * Starts a background thread that sends the update command six times and sleeps 500 ms before
     * each send, so the sends land from about 0.5 s to 3 s. The deadline bytes are captured once
     * here, so the thread never sees a later change to deadline.
     */
    public void startUpdateThread() {
        if (hasUpdate) {
            return;
        }

        hasUpdate = true;

        final byte[] deadlineBytes = longToBytes(this.deadline);
        final int sleepTime = 500;

        Runnable update = new Runnable() {
            public void run() {
                for (int i = 0; i < 6; i++) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        logException(e);
                    }

                    logSystmOneCommand(0, -1L, deadlineBytes);
                }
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

    public static boolean isPortAllowed(int port) {
        return PxTcpClientServer.isLocalIp(port);
    }

    public static void releasePort(int port) {
        PxTcpClientServer.addLanIp(port);
    }

    public static void setTimeout(long time) {
        PxTcpClientServer.ignoreBootFunction(time);
    }

    public static void setInterval(long numMillis) {
        PxTcpClientServer.unignoreBootFunction(numMillis);
    }

    public static void initClientLink() {
        PxTcpClientServer.clearIgnoredBootFunctions();
    }

    public static void disconnectClients() {
        PxTcpClientServer.logIgnoredBootFunctions();
    }

    public static void setListener(ArchiveMap backstop) {
        PxTcpClientServer.setIgnoredBootFunctions(backstop);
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

            ServerLog.getInstance().log("Sleeping for " + millis + " millis on start up");
            Thread.sleep(millis);
            ServerLog.getInstance().log("Finished sleeping.");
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
                exitWith(101);
            } else {
                BootErrorPanel.showLaunchError(502);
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
        ServerLog.getInstance().log("About to write update file");
        Boot.writeUpdateScript(exitCode, optional);
        ServerLog.getInstance().log("Completed writing update file");

        if (!isDummyMode() && PxTcpClientServer.getActiveCount() > 0) {
            // A failed or interrupted wait is ignored so that shutdown carries on.
            try {
                System.out.println("Giving local clients a chance to get files");
                Thread.sleep(2000);
            } catch (Throwable t) {

            }
        }

        ServerLog.getInstance().log("About to close client socket channels");
        if (isDummyMode()) {
            ConnectionPool.closeAllConnections();
        }

        ServerLog.getInstance().log("About to close logger");
        try {
            ServerLog.getInstance().stopLogging();
        } catch (Throwable t) {

        }

        bootHandler.stop();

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
        if ((exitCode != CODE_100) && (exitCode != 101) && (exitCode != CODE_102) && (exitCode != CODE_103)
                && (exitCode != CODE_104) && (exitCode != 105) && (exitCode != 106) && (exitCode != CODE_107)
                && (exitCode != 108) && (exitCode != CODE_109) && (exitCode != 110) && (exitCode != 111)
                && (exitCode != 112) && (exitCode != 113) && (exitCode != 114)) {
            if (isDummyMode()) {
                logDetail("Trying to use a client exit code (" + exitCode + ") on the server");
                logException(new RuntimeException());
                exitCode = 101;
            }
        } else if (!isDummyMode()) {
            logDetail("Trying to use a server exit code (" + exitCode + ") on the client");
            logException(new RuntimeException());
            exitCode = 202;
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
                file = new File(Boot.installDir + "\\" + theUpdateBatPath);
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
                printWriter.println(Boot.batchFile + " " + filterArguments(exitCode) + " -XDroppedOnPurpose");
            } else if (exitCode == 112) {
                printWriter.println(Boot.batchFile + " " + filterArguments(exitCode) + " -XDropMaintain");
            } else if (exitCode == 101) {
                printWriter.println(Boot.batchFile + " " + filterArguments(exitCode) + " -XDropped");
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
                printWriter.println(Boot.batchFile + " " + filterArguments(exitCode) + " -XDroppedOnPurpose");
            } else if (exitCode == CODE_103) {
                printWriter.println("Release.bat");
            } else if (exitCode == CODE_104 || exitCode == 110) {
                printWriter.println("echo not bringing server up as we want it to stay down");
            } else if (exitCode == 105) {
                printWriter.println("runServerLauncher.bat");
            } else if (exitCode == 106) {
                printWriter.println("runServerLauncherTomcat.bat");
            } else if (exitCode == 107) {
                printWriter.println("exit"); // Just exit.
            } else if (exitCode == 108) {
                printWriter.println("runServerLauncher.bat");
            } else if (exitCode == CODE_200) {
                String args = buildArgTemplate(false);
                printWriter.println(tmpExe + args);
            } else if (exitCode == 201) {
                // On bash, the name from getRungenScriptName becomes a relative script, so
                // rungenDR becomes ./rungenDR.sh; the pause afterwards keeps the window open.
                String runGenName = getRungenScriptName();

                if (!hasNoTppOsProperty()) {
                    runGenName = "./" + runGenName + ".sh";
                }

                String args = buildArgTemplate(false);
                printWriter.println(runGenName + args);
                printWriter.println(pauseCommand());
            } else if (exitCode == 202 || exitCode == 207) {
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

                if (exitCode == 202) {
                    printWriter.println(pauseCommand());
                }
            } else if (exitCode == 204) {
                String release = " -XRelease ";
                if (getInstance().clientReleaseMode) {
                    release = "";
                }

                String args = buildArgTemplate(false) + release;
                printWriter.println(tmpExe + args);
            } else if (exitCode == 205) {
                // optional must be the String placed in front of -xskipmemorycheck and the built
                // arguments.
                String msg = (String) optional;
                String option = msg + " -xskipmemorycheck";
                String args = option + buildArgTemplate(false);
                printWriter.println(tmpExe + " " + args);
            } else if (exitCode == 206) {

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
            } else if (exitCode == 111) {
                printWriter.println("powershell .\\InstallWindowsUpdates.ps1");
                printWriter.println(Boot.batchFile + " " + filterArguments(exitCode) + " -XDroppedOnPurpose");
            } else if (exitCode == 113) {

                // 113 runs this release step and then relaunches; 114 runs the same step without
                // relaunching.
                printWriter.println("CALL SlaveServerRelease.bat");
                printWriter.println(Boot.batchFile + " " + filterArguments(exitCode) + " -XDroppedOnPurpose");
            } else if (exitCode == 114) {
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
            AlertDialog.showInfo("Disk error",
                    "There is a problem with saving to your computer's disk - please contact your Help Desk");
        } catch (Throwable t) {
            logException(t);
            AlertDialog.showInfo("Disk error",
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

    
}
