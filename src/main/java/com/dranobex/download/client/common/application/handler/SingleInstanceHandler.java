package com.dranobex.download.client.common.application.handler;

import com.dranobex.download.client.support.CommandLineSupport;
import com.dranobex.download.client.support.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks whether the service or UI lock file can be locked,
 * to determine if that component is already running.
 */
public class SingleInstanceHandler {

	private static final Logger logger = LoggerFactory.getLogger(SingleInstanceHandler.class);
	/**
	 * Built from ALLUSERSPROFILE, so every user account resolves the same file. If the variable is
	 * unset, the path begins with "null".
	 */
	private static String serviceLockFilePath = System.getenv("ALLUSERSPROFILE") +
			"\\PACCAR Inc\\DranobexDownloadClient\\database\\service.lock";
	private static String uiLockFilePath = System.getenv("ALLUSERSPROFILE") +
			"\\PACCAR Inc\\DranobexDownloadClient\\database\\ui.lock";

	private static FileUtils fileUtils;
	/**
	 * Static and overwritten on every check. The channel is never closed here, so a lock that was
	 * acquired stays held by this process.
	 */
	private static FileLock fileLock;
	private enum AppType {
		SERVICE, UI
	};

	private SingleInstanceHandler() {
		// static utilities only
	}

	static {
		setFileUtils(new FileUtils(new CommandLineSupport()));
	}

	/**
	 * Replaces the FileUtils used to grant access to the lock files.
	 * @param newFileUtils file utilities to use
	 */
	protected static void setFileUtils(FileUtils newFileUtils) {
		fileUtils = newFileUtils;
	}

	/**
	 * Replaces the paths of the service and UI lock files.
	 * @param newServiceLockFilePath path of the service lock file
	 * @param newUiLockFilePath path of the UI lock file
	 */
	protected static void setLockFilePaths(String newServiceLockFilePath, String newUiLockFilePath) {
		serviceLockFilePath = newServiceLockFilePath;
		uiLockFilePath = newUiLockFilePath;
	}

	/**
	 * @return true if service.lock could NOT be acquired
	 */
	public synchronized static boolean isServiceRunning() {
		// Succeeds only when no other process holds service.lock, and that success leaves this
		// process holding the lock.
		return !canLockFileForComponent(AppType.SERVICE);
	}

	/**
	 * @return true if ui.lock could NOT be acquired
	 */
	public synchronized static boolean isUIRunning() {
		return !canLockFileForComponent(AppType.UI);
	}

	/**
	 * Uses the passed AppType and attempts to create and lock the service or ui .lock file.
	 *
	 * @return true if the service or ui lock file was locked successfully.
	 */
	private static boolean canLockFileForComponent(AppType appType) {
		boolean success = false;
		RandomAccessFile randomAccessFile = null;
		try {
			File lockFile = createNewLockFileIfNecessary(appType);
			randomAccessFile = new RandomAccessFile(lockFile.toString(), "rw");
			FileChannel fileChannel = randomAccessFile.getChannel();
			// tryLock returns null, rather than blocking, when another process holds the lock.
			fileLock = fileChannel.tryLock();
			success = lockFile != null && lockFile.exists() && fileLock != null && fileLock.isValid();

		} catch (Exception e) {
			logger.error("Exception occured while trying to acquire lock file for " +appType, e);
		} finally {
			// A file that could not be locked is closed again, so each check leaks no handle.
			if (!success) {
				IOUtils.closeQuietly(randomAccessFile);
			}
		}

		return success;
	}

	/**
	 * Creates a new lock file only if it doesn't already exist.
	 *
	 * @return File ref to the new or existing lock file
	 */
	private static File createNewLockFileIfNecessary(AppType appType) throws IOException {
		File lockFile = appType.equals(AppType.SERVICE) ? new File(serviceLockFilePath) : new File(uiLockFilePath);
		
		// mkdirs returns true only when it created the directory, so createNewFile runs only then.
		// Otherwise RandomAccessFile in "rw" mode creates a missing file.
		if (lockFile.getParentFile().mkdirs()) {
			if (lockFile.createNewFile()) {
				logger.debug("Created lock file for " + appType.name());
			}
		}
		// Runs on every check, not only when the file is new.
		fileUtils.grantFullAccessToAllUsers(lockFile.getAbsolutePath());
		return lockFile;
	}
}
