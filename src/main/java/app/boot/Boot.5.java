package app.boot;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class Boot {
	
	private static final int BUFFER_SIZE = 1024;

	public static final int CODE_100 = 100;
	public static final int CODE_102 = 102;
	public static final int CODE_103 = 103;
	public static final int CODE_104 = 104;
	public static final int CODE_109 = 109;
	
	public static final int CODE_207 = 207;

	protected static final int JAZ_TYPE_DATA = 2;

	public static final int LEVEL_NONE = 0;

	public static final int LEVEL_FULL = 1;

	public static final int LEVEL_EXTENDED = 2;

	protected static final int MODE_APPEND = 3;
	private static boolean aborted = false;

	public static boolean debugLogging = false;

	public static boolean debugMode2 = false;

	private static long lastTimestamp = -1;
	private static boolean batchedLoading = false;

	private boolean asDummy = false;

	private static int instanceCount = 0;

	private long millisServerDiff = 0; // Assume to begin with that there is none

	private boolean applyFastPatches = false;

	private long lastCheckTime = -1;

	private long lastPingTime = -1;
	private boolean ignoreDownloadedComponents = false;

	private boolean asDownloadServer = false;

	private int clientInstance = 1;

	public static String installDir = ""; // App directory

	public static String downloadDir = null;
	public static String backgroundReleaseDir = null;
	public static String backgroundStartupDir = null;

// The name of the booty file in the download directory
	private static String bootJarName = "booty.jar";

// Prefix for the old jar file
	private static String oldFilePrefix = "old";
	public ResourceIndex componentRegistry = null;

	private void checkOfficeMismatch(boolean serverIsOffice) {
		boolean exitNow = false;

		if (serverIsOffice) {
			if (!applyFastPatches) {
				logDetail("The server is in the office and yet my client does not have the -Xoffice set. Check the shortcut and the rungen.");
				MessageDialog.showInfo("Mismatch Office/Not Office",
						"Please contact your local helpdesk. The server is 'Office' and yet your client is configured for 'Not Office'.");
				exitNow = true;
			}

			this.applyFastPatches = serverIsOffice;
		} else {
			if (applyFastPatches) {
				logDetail("The server is not in the office and yet my client thinks I am in the office. Check the shortcut and the rungen.");
				MessageDialog.showInfo("Mismatch Office/Not Office",
						"Please contact your local helpdesk. The server is 'Not Office' and yet your client is configured for 'Office.'");
				exitNow = true;
			}

			this.applyFastPatches = serverIsOffice;
		}

		if (exitNow) {
			if (batchedLoading) {
				Boot.exitWith(101);
			} else {
				Boot.exitWith(202);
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
				Boot.exitWith(101);
			} else {
				Boot.exitWith(202);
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

		lastCheckTime = (Long) results[0];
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
						95, (Object) null, 2133);
			} else {
				components = (ArrayList) PxTcpClientServer.callFunctionOnPort(loadBalancer,
						96, (Object) null, 2133);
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

		ServerLog.getInstance().log("Initing potential download");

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
					64, null, 2133);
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
					shutdownWithCode(206, filesToPush);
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
							shutdownWithCode(200, filesToPush);
						}
					}

				}

			}
		} finally {
			instanceCount = 0;
		}

		checkDummyMismatch(serverIsDummy);
		checkOfficeMismatch(serverIsOffice);

		ServerLog.getInstance().log("Finished initing potential download");
	}

	private boolean checkServerModes(boolean bootJazInSync, boolean globalJazInSync) {
		if (!applyFastPatches) {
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

		if (!applyFastPatches) {
			Boot.exitWith(202);
		}
	}

	private static String getTempDirectory(int instance) {
		String jazStorageDir = Boot.installDir + "temp";

		if (instance != 1) {
			jazStorageDir += instance;
		}

		jazStorageDir += "\\";

		return jazStorageDir;
	}

	public static boolean isServerAvailable(int instance) {
		boolean answer = false;
		int port = PxTcpClientServer.defaultPort + instance - 1;
		PxComponentPc component = new PxComponentPc(0, "127.0.0.1", "127.0.0.1", "127.0.0.1");

		try {
			Boolean reply = (Boolean) PxTcpClientServer.callFunctionWithTimeout(component,
					80, null, port, false, 1000);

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
		JazHeader jazHdr = componentRegistry.getGroup(groupId);

		if (jazHdr.isComplete()) {
			String jazFileName = Boot.getJazzFileName(groupId);
			if (batchedLoading) {
				for (int i = namesAndRevsAndSizes.size() - 1; i > 0; i--) {
					if (((String) namesAndRevsAndSizes.get(i)).toLowerCase().endsWith(jazFileName.toLowerCase())) {
						jazHdr.deadline = (Long) namesAndCrcs.get(i); // Set the jaz checksum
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
					jazHdr.deadline = (Long) namesAndCrcs.get(index); // Set the jaz checksum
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
				Splash.drawSplashText("Downloading...");
			} else {
				getInstance().showDialog("Download Wizard - Dynamic Download", true);
				getInstance().startProgressThread(5000, 10.0f, 1);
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
				Object bothObject = null;
				byte[] bytes = null;
				Long size = null;
				
				Object[] args = {crc, fileName};
				
				// Receives the file bytes and size
				Callback callback = new Callback() {
				    public void call(Object[] result) {
				        bothObjectHolder[0] = result[0];
				        bothObjectHolder[1] = result[1];
				    }
				};
				PxComponentPc downloadServer = PxComponentPc.getADownloadServer();

				PxTcpClientServer.callServerFunction(21,
						args, callback, downloadServer, !getInstance().getAsContactLog());
				
				bothObject = bothObjectHolder[0];
				bytes = (byte []) bothObject;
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

				String fullName = downloadDir + "\\" + fileName;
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
						Boot.exitWith(101);
						return false;
					} else {
						Boot.exitWith(202);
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
			shutdownWithCode(206, toBeRestarted);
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
				shutdownWithCode(206, filesMoved);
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

}
