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
package app.boot;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.zip.DataFormatException;

public final class Boot {

    /**
     * Delays in milliseconds; 600000 is ten minutes and 18000000 is five hours, and together they
     * bound the random wait in scheduleRetry.
     */
    private static final int ONE_MINUTE_MS = 60000;
    private static final int TWENTY_SECONDS_MS = 20000;
    private static final int TEN_MINUTES_MS = 600000;
    private static final int FIVE_HOURS_MS = 18000000;

    /**
     * Codes passed to exitWith, shutdownWithCode and the retry helpers. Other codes (101, 112,
     * 201, 202, 206) are written inline where they are used.
     */
    public static final int CODE_100 = 100;
    public static final int CODE_102 = 102;
    public static final int CODE_103 = 103;
    public static final int CODE_104 = 104;
    public static final int CODE_110 = 110;
    public static final int CODE_111 = 111;
    public static final int CODE_200 = 200;//connect failure
    public static final int CODE_204 = 204;
    public static final int CODE_207 = 207;

    /**
     * When true, applyFastPatchesIfNeeded skips patching unless asBriefcase is set.
     */
    private static boolean isFinished = false;
    public static boolean startupFlag = false;

    public static final String SNOW_JAZ_FILE = "snow.jaz";
    public static final String PRIVATE_PARTS_FILE = "privateparts.jaz";

    /**
     * Static mode flag read throughout: true takes the server-side branches (patches loaded from
     * PxTcpClientServer, written as separate files, shutdown code 102); false takes the client
     * branches (archive file, startUpdate, code 206).
     */
    private static boolean batchedLoading = false;
    private boolean asContactLog = false;
    private boolean applyFastPatches = false;
    private boolean asBriefcase = false;
    private boolean sessionFlag = false;

    /**
     * Remote file names are appended to installDir after a backslash, so it must not end with one.
     */
    public static String installDir = "";
    /**
     * Used as a prefix both with and without a separator (baseDir + "adt.tckt", baseDir +
     * fastPatchArchive, new File(baseDir, ...)), so the ticket path needs baseDir to end with a
     * separator.
     */
    public static String baseDir = null;
    public static String downloadDir = null;
    /**
     * Appended directly to baseDir, which is why it begins with a backslash.
     */
    private static String fastPatchArchive = "\\fp1.jaz";
    public static String fastPatchLocalDir = "";
    /**
     * Matched against server file names with endsWith, so a server path such as
     * "sub\downloadfiles.ini" also counts.
     */
    public static String downloadListFile = "downloadfiles.ini";
    /**
     * Must be assigned before synchJaz runs, because that method calls getGroup on it without a
     * null check.
     */
    public ComponentRegistry componentRegistry = null;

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
                ArrayList data2 = new ArrayList();
                data2.add(remoteCrc);
                data2.add(remoteFile);
                PxComponentPc pxc = PxComponentPc.getADownloadServer();
                PxTcpClientServer.callServerFunction(
                        21
                        , data2.toArray(), new PxClientServerCaller() {
                            public void execute(Object obj, String error) {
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
                    exitWith(101);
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
        String className;
        // The group's deadline value is sent to the server as the expected CRC and later compared
        // with the CRC of the written file.
        final Long crc = new Long(group.deadline);
        final Object[] result = {null, null};
        Object[] args = {crc, jazFile};
        // In dummy mode, a jaz name starting with the "client\" prefix is copied locally from
        // another file under downloadDir and the server is never asked.
        if (isDummyMode()) {
            className = "client" + "\\" + "";
            if (jazFile.startsWith(className)) {
                File dest = new File(downloadDir, jazFile);
                if (dest.exists()) {
                    if (!dest.delete()) {
                        logDetail("WARNING: failed to delete file " + dest.getAbsolutePath());
                    }
                }
                File source = new File(downloadDir, jazFile.substring(className.length() + 1));
                logDetail("Copying " + source.getAbsolutePath() + " to " + dest.getAbsolutePath());
                copyFile(source.getAbsolutePath(), dest.getAbsolutePath());
                return true;
            }
        }

        PxTcpClientServer.callServerFunction(
                21
                , args, new PxClientServerCaller() {
            public void execute(Object obj, String error) {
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
            String destFile = downloadDir + "\\" + jazFile;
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
                shutdownWithCode(206, jazFiles);
            }
        } else {
            logDetail("Doing synchronization for this file from the server " + jazFile);
            // The requested name and CRC are recorded before the download-server call and cleared
            // again afterwards, whether it succeeded or not.
            PxTcpClientServer.recordLastRequestedFile(jazFile, crc.longValue());
            int index = -1;
            // jazType 0 maps to download-server function 6 and jazType 1 to function 7. Any other
            // type is logged and the call is still made with index -1.
            if (jazType == 0) {
                index = 6;
            } else if (jazType == 1) {
                index = 7;
            } else {
                logDetail("Unexpected jazType: [" + jazType + "]");
                logException(new RuntimeException());
            }
            //send the jaz request to the download server.
            try {
                boolean errorFree = ((Boolean) PxTcpClientServer.callFunction(PxComponentPc.getADownloadServer(), index)).booleanValue();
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
                exitWith(201);
            }
            if (isDummyMode()) {
                // Wait before retrying; allows central server to become available.
                logDetail("UNABLE TO CONNECT TO CENTRAL SERVER. WILL RETRY IN 10 SECONDS AS I AM ALSO SERVER");
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException ex) {
                }
                exitWith(112);
            } else if (hasClientTicket()) {
                scheduleRetry(CODE_200);
            } else if (shouldRetryConnect()) {
                waitThenRetry(CODE_200, 1000, 5000);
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
                errorCode = 101;
            } else {
                errorCode = 202;
            }
            exitWith(errorCode);
        }
    }

    /**
     * Passes every argument unchanged to PxTcpClientServer.startTlsServer.
     */
    public static void launchSession(String fileName, String ip, String adtPort, String mutexName, String cabsFile, String[] tags) {
        PxTcpClientServer.startTlsServer(fileName, ip, adtPort, mutexName, cabsFile, tags);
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
     * are parallel, index for index. reportServerPlugins is passed through to loadFastpatchFiles.
     */
    private void applyFastPatchList(boolean reportServerPlugins) {
        logDetail("Initing fast patch on server");
        PxTcpClientServer.loadFastPatches();
        ArrayList fileNames = PxTcpClientServer.getFileNames2();
        ArrayList fastPatchData = PxTcpClientServer.getFastPatchData();
        if (fileNames.size() == 0) {
            logDetail("No fastpatches at present");
        } else {
            // The throwable is logged only to record that patches reached a batched server;
            // loading continues.
            if (applyFastPatches
                    && batchedLoading
                    && !isQuiet()) {
                logNewThrowable("Fastpatches applied to an office server");
            }
            loadFastpatchFiles(fileNames, fastPatchData, reportServerPlugins);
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
            String i = PxComponentPc.getStringIp(InetAddress.getLocalHost());
            if (i.startsWith("172.16.16") || i.startsWith("172.16.96") || i.startsWith("172.16.97")
                    || i.startsWith("172.16.24") || i.startsWith("172.16.25")
                    || i.startsWith("172.16.26") || i.startsWith("172.16.27")
                    || i.startsWith("172.16.40") || i.startsWith("172.16.28")
                    || i.startsWith("203.0.113")) {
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
                String filename = fullName.substring(fullName.indexOf("px\\"));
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

    public static final int MODE_THREE = 3;
    protected static final int JAZ_TYPE_DATA = 2;
    protected static final long INVALID_TIME_2 = -2L;
    protected static final int FLAG_ON = 1;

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
        PxClientServerCaller caller = new PxClientServerCaller() {
            public void execute(Object result, String error) {
                ArrayList serverCrcs = (ArrayList) result;
                for (int i = 0; i < serverCrcs.size() && i < crcs.size(); i++) {
                    crcs.set(i, serverCrcs.get(i));
                }
            }

            public String getAnyRemoteEror() {
                return null;
            }
        };
        Object[] data = {fileNames, fileCrcs};
        // Server function 14 is the same call syncFastPatchList uses to fetch file data.
        PxTcpClientServer.callServerFunctionWithLogging(14, data, caller, PxComponentPc.getADownloadServer(), false, false);
        return crcs;
    }

    //stuff to load file data
    private static final int BUFFER_SIZE = 1024;

    /**
     * @param fileNames  to compare with server listing
     * @param fileCrcs   data of the local files
     * @param crcs_50Mrs crcs of the local files
     */
    private void syncFastPatchList(ArrayList fileNames, ArrayList fileCrcs, ArrayList crcs_50Mrs) throws IOException {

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
                fileCrcs.remove(i);
                crcs_50Mrs.remove(i);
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
        ArrayList missingcrcs_50Mrs = new ArrayList();
        // A file is fetched if the local list lacks it or its cached CRC differs. For example, a
        // local CRC of 5 against a server CRC of 7 adds it. The null added to missingcrcs_50Mrs
        // keeps that list the same length as the others.
        for (int i = 0; i < remoteFiles.size(); i++) {
            String fileName = (String) remoteFiles.get(i);
            Long crc = (Long) remoteCrcs.get(i);
            int dex = fileNames.indexOf(fileName);
            if (dex == -1) {
                missingFiles.add(fileName);
                missingCrcs.add(crc);
                missingcrcs_50Mrs.add(null);
            } else {
                if (((Long) crcs_50Mrs.get(dex)).longValue() != ((Long) remoteCrcs.get(i)).longValue()) {
                    missingFiles.add(fileName);
                    missingCrcs.add(crc);
                    missingcrcs_50Mrs.add(null);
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
            final ArrayList cfileCrcs = fileCrcs;
            // Set in the callback to whether the server sent an error; when true the process exits
            // with CODE_200 after the call.
            final Boolean[] ticketServerVersion = new Boolean[1];
            PxClientServerCaller caller = new PxClientServerCaller() {
                public String getAnyRemoteEror() {
                    return null;
                }

                public void execute(Object result, String error) {
                    Object[] namesAndData = (Object[]) result;
                    ArrayList receivedNames = (ArrayList) namesAndData[0];
                    ArrayList data = (ArrayList) namesAndData[1];
                    int fileCount = receivedNames.size();
                    for (int i = 0; i < fileCount; i++) {
                        String fileName = (String) receivedNames.get(i);
                        byte[] fileData = (byte[]) data.get(i);
                        // A received file replaces its old entry: the old pair is removed and the
                        // new pair is appended, so updated files move to the end of the lists.
                        int dex = cfileNames.indexOf(fileName);
                        if (dex != -1) {
                            cfileNames.remove(dex); //replace the old name and data pair
                            cfileCrcs.remove(dex);
                        }
                        cfileNames.add(fileName);
                        cfileCrcs.add(fileData);
                        System.out.print("\rTo Do: " + (fileCount - i));
                    }
                    System.out.println(" - complete.");
                    ticketServerVersion[0] = Boolean.valueOf(error != null);
                }
            };
            Object[] data = {missingFiles, missingCrcs};
            PxTcpClientServer.callServerFunction(14, data
                    , caller, PxComponentPc.getADownloadServer(), !asContactLog);
            System.out.println("");
            if (ticketServerVersion[0]) {
                exitWith(CODE_200);
            }
        }

        // Clients rewrite the single archive; batched servers write separate files and then start
        // the TCP client server.
        if (changes) {
            if (!batchedLoading) {
                writeFastpatchArchive(fileNames, fileCrcs);
            } else {
                writeFastpatchFiles(fileNames, fileCrcs);
                startTcpClientServer();
            }
        }
    }

    /**
     * Fills the three caller lists from PxTcpClientServer's current lists; one local variable is
     * reused for all three sources. The casts throw if an element has the wrong type.
     */
    private void loadFastPatchLists(ArrayList fileNames, ArrayList fastPatchData, ArrayList fileCrcs) {
        ArrayList theirFileNames = PxTcpClientServer.getFileNames2();
        int count = theirFileNames.size();
        for (int i = 0; i < count; i++) {
            fileNames.add((String) theirFileNames.get(i));
        }
        theirFileNames = PxTcpClientServer.getFastPatchData();
        count = theirFileNames.size();
        for (int i = 0; i < count; i++) {
            fastPatchData.add((byte[]) theirFileNames.get(i));
        }
        theirFileNames = PxTcpClientServer.getFileCrcs();
        count = theirFileNames.size();
        for (int i = 0; i < count; i++) {
            fileCrcs.add((Long) theirFileNames.get(i));
        }
    }

    /**
     * A missing archive leaves all three lists empty, and syncFastPatchList will then download
     * every file the server lists. An archive shorter than this layout expects makes the copies
     * throw, and that exception reaches the caller.
     */
    private void readFastPatchArchive(ArrayList fileNames, ArrayList fileData, ArrayList fileCrcs)
            throws IOException, DataFormatException {
        byte[] compressed = readFileBytesOrNull(baseDir + fastPatchArchive);
        if (compressed == null) {
            return;
        }
        int len = compressed.length;
        // Of the raw bytes, 16 form the codec key and the rest are payload. For a 100-byte file:
        // key from bytes 0-1, 18-23 and 92-99; payload from bytes 2-17 and 24-91, giving 16 + 68 =
        // 84 bytes.
        byte[] data = new byte[len - 16];
        // the 16 key bytes are spread through the archive header and trailer
        byte[] replacement = new byte[16];
        System.arraycopy(compressed, 0, replacement, 0, 2);
        System.arraycopy(compressed, 18, replacement, 2, 6);
        System.arraycopy(compressed, len - 2 - 6, replacement, 8, 8);
        System.arraycopy(compressed, 2, data, 0, 16);
        System.arraycopy(compressed, 24, data, 16, data.length - 16);
        data = decodeBytes(data, -1, new ByteDeltaCodec(replacement), true, false);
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

}
