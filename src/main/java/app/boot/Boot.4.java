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
package app.boot;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashSet;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

public final class Boot {
	public static final int CODE_100 = 100;
	public static final int CODE_102 = 102;
	public static final int CODE_103 = 103;
	public static final int CODE_104 = 104;
	public static final int CODE_107 = 107;

	/**
	 * Type codes accepted by getPrefix(int) and getJazzFileName; 0 is also accepted and treated
	 * like the data type by getPrefix(int).
	 */
	protected static final int JAZ_TYPE_DATA = 2;
	protected static final int JAZ_TYPE_IMAGES = 1;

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

	private static boolean isFinished = false;

	private static long lastTimestamp = -1;

	/**
	 * Returned by isStarted.
	 */
	private static boolean componentsLoaded = false;

	private static String batchFile = null;

	JFrame frame = null;

	private Thread bootThread = null;

	/**
	 * Starts as a MemoryLogger so messages logged before setLogger is called are buffered and can
	 * be replayed into the real logger.
	 */
	private static BootLogger bootHandler = new MemoryLogger();

	private CompressionContext currentTask = null;

	/**
	 * getTimeStarted returns this value; it starts at Long.MAX_VALUE.
	 */
	private long deadline = Long.MAX_VALUE;

	private boolean logConnections = false;

	/**
	 * Time of the last completed server busy query in checkHungTcp; starting at -1 makes the first
	 * elapsed time huge, so the 20-second throttle never skips the first query.
	 */
	private long jobStartTime = -1;

	/**
	 * Set for the length of one checkHungTcp run so a second call returns early instead of
	 * overlapping; the finally block always clears it.
	 */
	private boolean hungCheckRunning = false;

	/**
	 * Counts busy sockets that checkHungTcp closed without an exception; read by
	 * getHungTcpCheckCountSucceeded.
	 */
	private int errorCount = 0;

	/**
	 * Counts IOExceptions raised during checkHungTcp; read by getHungTcpCheckCountIoErrors.
	 */
	private int hungTcpIoErrors = 0;

	private CompressionContext downloadPool = null;

	private CompressionContext bootPool = null;

	private boolean asDownloadServer = false;

	private boolean hasSeenServer = false;

	/**
	 * Returned by getPrefix() and by getPrefix(int) for types 0 and JAZ_TYPE_DATA.
	 */
	private String encodedPartK = "zwq";

	/**
	 * Launch arguments; buildForwardedArgs reads them through getInstance(), so they must be set
	 * before any script is written.
	 */
	private String[] args;

	public static String installDir = "";

	public static String downloadDir = null;

	public static String UPDATE_BAT_PATH = "\\doupdate.bat";

	public static final int RETRY_LIMIT = 4;

	/**
	 * getTsJazz, getServerTsJazz and getFileNames(int) dereference this, so it must be assigned
	 * before they are called.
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

	// returns the positional script arguments in batch (%n) or shell ($n) syntax
	private static String buildArgTemplate(boolean includeMode) {

		// The leading space lets the result be appended straight after a command name; with
		// includeMode on Windows it is " %1 %2 %3 %4 %5 %6 %7 %8".
		String retVal = null;

		boolean win = isWindows();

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

		boolean win = isWindows();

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
		boolean win = isWindows();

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
		String three = System.getProperty("TPP.COUNTRY", "GBR");

		// Branches are tried in order and the first match wins, so the gateway flag combined with
		// classesPreloaded beats every other setting, and the country check is reached only when
		// no flag is set.
		if ((Boot.getInstance().asSystmOneGateway) && (Boot.getInstance().classesPreloaded)) {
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
		} else if (Boot.getInstance().classesPreloaded) {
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
		} else if (!three.equals("GBR")) {
			retVal = "rungen" + three;
			versionFile = "version" + three;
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

		boolean win = isWindows();

		if (!win) {
			// On other platforms the base name becomes a relative shell script, e.g. "rungen"
			// becomes "./rungen.sh".
			retVal = "./" + retVal + ".sh";
			versionFile = "./" + versionFile + ".sh";
		}

		// true returns the run script name, false the matching version script name.
		String toReturn = runOrVersion ? retVal : versionFile;

		return toReturn;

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
				boolean bb = fn.setWritable(true);
				logDetail("Removed read-only flag from [" + fn + "], success [" + bb + "]");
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
			if (isWindows()) {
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
				boolean bb = script.setExecutable(true);
				logDetail("Marked [" + script + "] as executable, success [" + bb + "]");
			} catch (Exception e) {
				logDetail("Failed to mark [" + script + "] as executable due to " + e);
			}

		} catch (Throwable t) {
			logException(t);
		}

	}

	// joins the boot arguments, lower-cased, leaving out those that only the boot itself uses
	private static String buildForwardedArgs(int componentType) {
		StringBuilder builder = new StringBuilder();
		String[] bootArgs = getInstance().args;
		int length = bootArgs.length;
		for (int ii = 0; ii < length; ii++) {
			// Each argument is lower-cased before it is compared and appended, so forwarded
			// arguments always reach the component in lower case.
			String arg = bootArgs[ii].toLowerCase();
			// ARG_KEPT_FOR_102_AND_112 passes the filter only when componentType is 102 or 112;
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
					&& (!arg.equalsIgnoreCase(StringTable.ARG_KEPT_FOR_102_AND_112) || componentType == 102
							|| componentType == 112)) {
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
	 * The version year and number come from ServerPorts.getPrimaryPort and getSecondaryPort.
	 */
	public short getVersionYear() {
		return ServerPorts.getPrimaryPort();
	}

	public short getVersionNo() {
		return ServerPorts.getSecondaryPort();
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

	public Object sendRequest(PxComponentPc pc, int fn, PooledSocket sct, byte[] toSend,
			boolean useCompression, boolean doNotDisableMultiplexing, int cyptCode, int localVersion,
			boolean lightCrypto) throws IOException {
		Object result = ConnectionPool.sendMessage(pc, fn, sct, toSend, useCompression, doNotDisableMultiplexing,
				cyptCode, localVersion, lightCrypto);
		return result;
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
			case 1:
				busyFor = now - tsocket.lastUsedMillis;
				break;
			case 2:
				busyFor = now - tsocket.receiveStartMillis;
				break;
			}

			if (b.getAsOffice()) {
				logDetail("Hung TCP check: Busy for " + busyFor);
			}

			SocketChannel s = tsocket.channel;
			// One minute is the threshold: busyFor of 59,000 ms returns true, while 61,000 ms goes
			// on to the later checks.
			if (busyFor <= (1 * 60 * 1000)) {
				return true;
			}

			// Stops if the socket was released or its channel closed since it was fetched.
			if ((!tsocket.inUse) || (s == null) || (!s.isOpen())) {
				return true;
			}

			logDetail("Hung TCP check: Have been doing TCP for " + busyFor + "ms - going to check if server is just taking a long time");

			// Limits server queries to one every 20 seconds, using jobStartTime from the last
			// completed query.
			long timeSinceLastServerCheck = now - jobStartTime;
			if (timeSinceLastServerCheck < (20 * 1000)) {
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
			ArrayList r = (ArrayList) PxTcpClientServer.callFunctionOnPortOptional(pc, 59, key, 2133, false);

			if (r == null) {
				logDetail("Hung TCP check: Error checking busy with server");
				serverError = true;
				serverBusy = false;
			} else {
				serverBusy = ((Boolean) r.get(0)).booleanValue();
				serverError = ((Boolean) r.get(1)).booleanValue();
			}

			if (serverError) {
				// waits on a private monitor that nothing notifies
				Object sync = new Object();
				synchronized (sync) {
					sync.wait();
				}
			}

			// Reached only when no error was reported; it restarts the 20-second throttle window.
			jobStartTime = now;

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
			case 1:
				busyFor2 = now - tsocket.lastUsedMillis;
				break;
			case 2:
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
				errorCount++;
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
		return errorCount;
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
		return ji.timestamps;
	}

	public ArrayList getFileNames(ArchiveIndex ji) {
		return ji.names;
	}

	public ArrayList getCrcs(ArchiveIndex ji) {
		return ji.timestamps;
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

	private void startProgressThread(int toReport, float startValue, int unzipSize) {
		if (debugLogging) {
			return;
		}
		final JFrame localFrame = frame;
		bootThread = new Thread(new Runnable() {
			public void run() {
				// Each step adds 100 until max is reached, sleeping 600/toReport ms between steps;
				// with toReport 6 and startValue 0 that is 59 steps of 100 ms each, about 5.9
				// seconds.
				float time = startValue;

				int max = 5900;

				if (getAsOffice()) {
					max = 5000;
				}

				while (time < max) {
					time += 100;

					try {
						// Integer division gives 0 ms for toReport above 600, and a toReport of 0
						// throws ArithmeticException, which the empty catch absorbs so that step
						// does not sleep.
						int ms = 600 / toReport;
						Thread.sleep(ms);
					} catch (Exception e) {
					}

					// Called from the worker thread; setProgressBar itself queues the update on
					// the event thread.
					setProgressBar(time);
				}

			}

		});
		bootThread.start();
	}

	public void showDialog(String s, boolean buttonEnabled) {
		if (debugLogging) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// Replaces the whole document with s, whereas updateStatus appends.
					StyledDocument d = (DefaultStyledDocument) textPane.getDocument();
					int len = d.getLength();
					d.remove(0, len);
					d.insertString(0, s, attributes);
				} catch (Exception e) {
				}

				// Runs even when the text update failed, because the catch above is empty.
				disableButton(buttonEnabled);
			}
		});
	}

	protected void updateStatus(final String aa, final String bb, final int cc, final String dd,
			final int ee) {
		if (debugLogging) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					StyledDocument d = (DefaultStyledDocument) textPane.getDocument();
					// Empty strings add nothing; other strings are appended with a "##" suffix.
					if (!bb.isEmpty()) {
						d.insertString(d.getLength(), bb + "##", attributes);
					}
					// setProgressBar queues its own runnable, so both bar updates run after this
					// runnable ends, with ee applied last.
					setProgressBar(cc);
					if (!dd.isEmpty()) {
						d.insertString(d.getLength(), dd + "##", attributes);
					}
					setProgressBar(ee);

				} catch (Exception e) {
					e.printStackTrace();
				}
				disableButton(true);
			}
		});
	}

	private void setProgressBar(final float toDo) {
		if (debugLogging) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				try {
					int max = 5800;
					if (getAsOffice()) {
						max = 5000;
					}
					if (heavyLogRefresh == false) {
						int by = (int) ((float) max / (float) 200 * (float) toDo);
						progressBar.setValue(by);
					} else {
						textPane.repaint();
						textPane.printAll(textPane.getGraphics());
						heavyLogRefresh = false;
					}

					// Both flags are read and cleared here on the event thread.
					if (lightLogRefresh) {
						textPane.repaint();
						lightLogRefresh = false;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	final void showProgressComplete() {
		if (debugLogging) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					int max = 5800;
					if (getAsOffice()) {
						max = 5000;
					}

					// Sets the bar to the same max that setProgressBar scales by: 5800, or 5000
					// when getAsOffice() is true.
					progressBar.setValue(max);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	protected void clearDisplay() {
		if (debugLogging) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Empty strings mean nothing is appended; the bar is set to 0 twice and the button
				// is enabled.
				updateStatus("Loading", "", 0, "", 0);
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

	public void addTcpHandler(KeyMasterConnection dh) {
		PxTcpClientServer.setCryptoKeys(dh);
	}

	public void addTcpListener(ConnectionHandler ml) {
		PxTcpClientServer.setServerFunctionHandler(ml);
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

	public void addTcpMessageHandler(StreamFactory tmh) {
		PxTcpClientServer.setStreamFactory(tmh);
	}

	public void setServerMode(int ttl) {
		// The ttl value is passed to PxTcpClientServer.setMulticastTimeToLive.
		PxTcpClientServer.setMulticastTimeToLive(ttl);
	}

}
