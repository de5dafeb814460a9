package com.dranobex.download.client.update.adapter.out;

import com.dranobex.download.client.download.domain.FileDownload;
import com.dranobex.download.client.download.port.in.DownloadFileListener;
import com.dranobex.download.client.download.port.in.QueueDownloadUseCase;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.DateTimeAdapter;
import com.dranobex.download.client.support.DownloadErrorConstants;
import com.dranobex.download.client.support.FileUtils;
import com.dranobex.download.client.update.application.port.in.ValidateChecksumUseCase;
import com.dranobex.download.client.update.application.port.out.DownloadUpdatePort;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.DavieFile;
import com.dranobex.download.client.update.domain.DavieManifest;
import com.dranobex.download.client.update.domain.DownloadStatus;
import com.dranobex.download.client.update.domain.SignatureType;
import com.dranobex.download.client.update.domain.Update;
import com.dranobex.download.client.update.exception.DownloadException;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.OptionalDouble;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Downloads an update in two stages: first the DAVIE manifest, then the task data file and every
 * listed file that is missing or invalid on disk.
 */
@Component
public class DownloadUpdateComponentsAdapter extends AbstractDownloadAdapter implements DownloadUpdatePort {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private final String databaseFolder;

	private final String installerFilesFolder;

	private FileUtils fileUtils;

	private DavieManifestRepository davieManifestRepository;

	private ValidateChecksumUseCase validateChecksumUseCase;

	@Autowired
	public DownloadUpdateComponentsAdapter(QueueDownloadUseCase downloadService,
			ApplicationEventPublisher eventPublisher, UpdateRepository updateRepository,
			ConfigurationService configurationService, FileUtils fileUtils,
			DavieManifestRepository davieManifestRepository, ValidateChecksumUseCase validateChecksumUseCase) {
		super(downloadService, eventPublisher, updateRepository, configurationService);
		this.fileUtils = fileUtils;
		this.davieManifestRepository = davieManifestRepository;
		this.validateChecksumUseCase = validateChecksumUseCase;
		// The folders are read once at construction, so later configuration changes do not reach
		// this bean.
		this.databaseFolder = configurationService.getDatabaseFolder();
		this.installerFilesFolder = configurationService.getInstallerFilesFolder();
	}

	@Override
	public void download(Update update) {
		try {
			// This stops a second download of an update that is already in progress.
			if (isUpdateNullOrAlreadyDownloading(update))
				return;

			// The update is marked as downloading before the manifest is queued, so a repeated
			// call returns early.
			setUpdateDownloading(update);
			downloadDavieManifest(update);

		} catch (Exception e) {
			handleException(update, e);
		}
	}

	/**
	 * Downloads the manifest file.
	 * 
	 * @param update
	 */
	private void downloadDavieManifest(Update update) {
		FileDownload fileDownload = getFileDownloadForUpdate(update);
		// The manifest listener carries the update. Its completion continues in
		// handleManifestDownloadCompleted.
		DownloadFileListener davieManifestDownloadFileListener = new DavieManifestDownloadFileListener(this, update);
		getDownloadService().queueDownload(fileDownload, davieManifestDownloadFileListener);
		logger.info("Queued download of DAVIE manifest for: {}", update);
	}

	/**
	 * Handles the event of manifest having been downloaded.
	 * 
	 * @param update
	 * @param manifestFileDownload
	 */
	public void handleManifestDownloadCompleted(Update update, FileDownload manifestFileDownload) {
		try {
			if (manifestFileDownload == null) {
				handleException(update, DownloadErrorConstants.ERROR_INVALID_FILE_DOWNLOAD);
				return;
			}

			File localFile = manifestFileDownload.getLocalFile();
			// The manifest path is set on the installer and saved before getMetadata is called
			// with this update.
			update.getInstaller().setLocalPath(localFile.getAbsolutePath());
			this.getUpdateRepository().save(update);

			// read metadata from update manifest
			DavieManifest manifest = davieManifestRepository.getMetadata(update);

			// A null manifest ends the update with an error, and no DAVIE files are queued.
			if (manifest == null) {
				handleException(update, DownloadErrorConstants.ERROR_DOWNLOAD_FILE_PATH_EMPTY);
				return;
			}
			downloadNecessaryDavieFiles(update, manifest);

		} catch (Exception e) {
			handleException(update, e);
		}
	}

	/**
	 * Downloads the necessary DAVIE files: the task data file and each file listed
	 * in the manifest.
	 * 
	 * @param update
	 * @param manifest
	 */
	private void downloadNecessaryDavieFiles(Update update, DavieManifest manifest) {

		// check if files have not already been downloaded and are valid
		Collection<DavieFile> davieFilesToDownload = getAllDavieFilesToDownload(manifest);
		// When every file is already on disk and valid, nothing is queued. The status is set
		// straight to 100% with zero sizes, and completion runs right away.
		if (davieFilesToDownload.isEmpty()) {
			logger.info("Nothing else needed to be downloaded from DAVIE manifest");
			DownloadStatus downloadStatus = update.getDownloadStatus();
			downloadStatus.setTotalSizeInBytes(0);
			downloadStatus.setBytesDownloaded(0);
			downloadStatus.setCurrentDownloadSpeedInBytesPerSec(0);
			downloadStatus.setPercentDownloaded(100);
			downloadStatus.setRemainingTimeInSeconds(0);
			this.getUpdateRepository().save(update);
			handleAllDownloadsCompleted(update, manifest);
			return;
		}
		// The total covers only the files still to download, so progress reflects the remaining
		// delta. For example, files of 300 and 700 bytes give 1000.
		this.setTotalSizeInBytes(update, davieFilesToDownload);

		// get list of files to download afterwards
		List<FileDownload> fileDownloadList = davieFilesToDownload.parallelStream()
				.map(davieFile -> getFileDownloadForDavieFile(davieFile)).collect(Collectors.toList());

		// only one download listener will be notified of all downloads progress
		DownloadFileListener davieFileDownloadFileListener = new DavieFileDownloadFileListener(this, update, manifest,
				fileDownloadList);

		// queue downloads of each DAVIE file
		fileDownloadList.stream().forEach(fileDownload -> downloadDavieFile(update, fileDownload,
				davieFileDownloadFileListener));
	}

	/**
	 * Checks if file is available on disk and with required size
	 * 
	 * @param davieFile
	 * @throws IOException
	 */
	private boolean isDavieFileAvailableOnDisk(DavieFile davieFile) throws IOException {
		File file = getDownloadedDavieFile(davieFile);
		// The size must match exactly. A null DavieFile yields no file, which counts as not
		// available.
		return (file != null && file.exists() && file.length() == davieFile.getFileSize());
	}

	/**
	 * Sets total download size of the update passed.
	 * 
	 * @param update
	 * @param davieFilesToDownload
	 */
	private void setTotalSizeInBytes(Update update, Collection<DavieFile> davieFilesToDownload) {
		long totalDownloadSizeInBytes = davieFilesToDownload.stream()
				.mapToLong((davieFile) -> davieFile.getFileSize())
				.sum();
		update.getDownloadStatus().setTotalSizeInBytes(totalDownloadSizeInBytes);
		this.getUpdateRepository().save(update);
	}

	/**
	 * Reads manifest and collects the files that are not available on disk or not
	 * valid.
	 * 
	 * @param manifest
	 */
	private Collection<DavieFile> getAllDavieFilesToDownload(DavieManifest manifest) {
		// add files that are not present on disk yet
		Collection<DavieFile> davieFilesToDownload = new ArrayList<>();
		// The task data file is checked first and goes at the head of the list when missing or
		// invalid.
		if (!isDavieFileAvailableOnDiskAndValid(manifest.getTaskData())) {
			davieFilesToDownload.add(manifest.getTaskData());
		}

		// add dav files that are not present on disk yet
		davieFilesToDownload.addAll(getDeltaFromManifest(manifest));

		return davieFilesToDownload;
	}

	/**
	 * Checks which davie files are not available on the disk.
	 * 
	 * @param manifest
	 */
	private Collection<DavieFile> getDeltaFromManifest(DavieManifest manifest) {
		// The checks run in parallel, and each check may delete an invalid file.
		return manifest.getFiles().parallelStream().filter(f -> !isDavieFileAvailableOnDiskAndValid(f)).toList();
	}

	/**
	 * Checks if dav file is available on disk and has valid checksum
	 * 
	 * @param davieFile
	 */
	private boolean isDavieFileAvailableOnDiskAndValid(DavieFile davieFile) {
		boolean isAvailableAndValid = false;

		try {
			// This short-circuits, so the checksum is checked only when the size already matches.
			// A file with the wrong size is not deleted here; it is just queued again. An
			// exception counts as not valid.
			isAvailableAndValid = isDavieFileAvailableOnDisk(davieFile) && validateChecksum(davieFile);
		} catch (Exception e) {
			logger.error("Exception occured while checking of: " + davieFile, e);
		}

		return isAvailableAndValid;
	}

	/**
	 * Checks if checksums match, also removing DAVIE file from data folder if it
	 * does not match.
	 * 
	 * @param davieFile
	 */
	private boolean validateChecksum(DavieFile davieFile) {
		boolean isChecksumValid = false;

		try {
			isChecksumValid = validateChecksumUseCase.isValid(davieFile);
		} catch (Exception e) {
			logger.error("Exception occured while validating checksum of: " + davieFile, e);
		}

		// An invalid checksum, or an exception while validating, removes the local file so the
		// download writes it afresh.
		if (!isChecksumValid) {
			fileUtils.removeFile(getDownloadedDavieFile(davieFile));
		}

		return isChecksumValid;
	}

	/**
	 * Queue the download of the given DAVIE file.
	 * 
	 * @param update
	 * @param fileDownload
	 * @param downloadFileListener
	 */
	private void downloadDavieFile(Update update, FileDownload fileDownload,
			DownloadFileListener downloadFileListener) {
		getDownloadService().queueDownload(fileDownload, downloadFileListener);
		logger.info("Queued download of {} for update ID {}", fileDownload, update.getId());
	}

	/**
	 * Gets the FileDownload object to be used when downloading the given DAVIE
	 * file.
	 * 
	 * @param davieFile
	 */
	private FileDownload getFileDownloadForDavieFile(DavieFile davieFile) {
		File localFile = getDownloadedDavieFile(davieFile);
		// Each DAVIE file is checked with SHA-256 against the signature given in the manifest.
		FileDownload fileDownload = new FileDownload(davieFile.getDownloadUrl(), localFile, SignatureType.SHA256,
				davieFile.getSignature());
		fileDownload.setTotalSizeInBytes(davieFile.getFileSize());
		return fileDownload;
	}

	private File getDownloadedDavieFile(DavieFile davieFile) {
		// A null DavieFile maps to a null file instead of throwing.
		return (davieFile == null) ? null : fileUtils.getFile(installerFilesFolder, davieFile.getDestinationPath());
	}

	/**
	 * Handles the event of all DAVIE files having been downloaded.
	 * 
	 * @param update
	 * @param davieManifest
	 */
	public void handleAllDownloadsCompleted(Update update, DavieManifest davieManifest) {
		try {
			// The manifest is looked up in the database folder by the installer file name, while
			// DAVIE files live under the installer files folder.
			File manifestFile = fileUtils.getFile(databaseFolder, update.getInstaller().getFileName());
			File taskDataFile = this.getDownloadedDavieFile(davieManifest.getTaskData());
			// Both the manifest and the task data file must exist before the update can be
			// offered.
			if (manifestFile == null || !manifestFile.exists() || taskDataFile == null || !taskDataFile.exists()) {
				handleException(update, DownloadErrorConstants.ERROR_DOWNLOAD_FILE_PATH_EMPTY);
				return;
			}

			fileUtils.grantFullAccessToAllUsers(manifestFile.getAbsolutePath());
			fileUtils.grantFullAccessToAllUsers(taskDataFile.getAbsolutePath());

			int firstPostponeDelay = getConfigurationService().getFirstPostponeDelay();
			int firstPostponeDelayUnit = getConfigurationService().getFirstPostponeDelayUnit();
			// The install is scheduled at now plus the configured first postpone delay, in its
			// configured unit.
			LocalDateTime scheduledInstallationDate = DateTimeAdapter.addValueToDateTime(LocalDateTime.now(),
					firstPostponeDelay, firstPostponeDelayUnit);
			update.setScheduledInstallationDate(scheduledInstallationDate);
			// The update is made visible only after the scheduled date is set, just before
			// completion is reported.
			update.setVisible(true);
			handleDownloadCompleted(update);

		} catch (Exception e) {
			handleException(update, e);
		}
	}

	/**
	 * Listens to the download of the manifest file.
	 */
	public class DavieManifestDownloadFileListener implements DownloadFileListener {

		private final Logger logger = LoggerFactory.getLogger(this.getClass());

		private DownloadUpdateComponentsAdapter adapter;

		private Update update;

		public DavieManifestDownloadFileListener(DownloadUpdateComponentsAdapter adapter, Update update) {
			this.adapter = adapter;
			this.update = update;
		}

		@Override
		public void downloadProgress(FileDownload manifestFileDownload) {
			logger.info("{} - DAVIE Manifest download progress: {} bytes downloaded",
					manifestFileDownload.getDownloadURL(),
					manifestFileDownload.getBytesDownloaded());
		}

		@Override
		public void downloadFailed(FileDownload manifestFileDownload, DownloadException downloadException) {
			logger.error("DAVIE Manifest download failed: " + manifestFileDownload + " for update ID: "
					+ update.getId(),
					downloadException);
			adapter.handleDownloadException(update, downloadException);
		}

		@Override
		public void downloadCompleted(FileDownload manifestFileDownload) {
			logger.info("DAVIE Manifest download completed: {}", manifestFileDownload);
			adapter.handleManifestDownloadCompleted(update, manifestFileDownload);
		}

	}

	/**
	 * Listens to the downloads of all DAVIE files of an update.
	 */
	public class DavieFileDownloadFileListener implements DownloadFileListener {

		private final Logger logger = LoggerFactory.getLogger(this.getClass());

		private DownloadUpdateComponentsAdapter adapter;

		private Update update;

		private DavieManifest davieManifest;

		private List<FileDownload> davieFileDownloads;

		private int previousShownPercent;

		private DownloadException lastDownloadException;
		// Set by the one call that reports the update, as several callbacks can find every
		// download finished.
		private boolean allDownloadsReported;

		public DavieFileDownloadFileListener(DownloadUpdateComponentsAdapter adapter, Update update,
				DavieManifest davieManifest,
				List<FileDownload> davieFileDownloads) {
			this.adapter = adapter;
			this.update = update;
			this.davieManifest = davieManifest;
			this.davieFileDownloads = davieFileDownloads;
			this.previousShownPercent = 0;
			this.lastDownloadException = null;
		}

		/**
		 * A single listener serves every file of the update, so the callbacks are synchronized.
		 * Without this they could interleave changes to previousShownPercent,
		 * lastDownloadException and the shared DownloadStatus.
		 */
		@Override
		public synchronized void downloadProgress(FileDownload fileDownload) {

			// aggregate stats of all file downloads
			long totalBytesDownloaded = calculateTotalBytesDownloaded();
			double averageDownloadSpeed = calculateAverageDownloadSpeed();

			DownloadStatus downloadStatus = updateDownloadStatus(totalBytesDownloaded, averageDownloadSpeed);
			int currentPercent = downloadStatus.getPercentDownloaded();
			// Progress is saved and logged only when the percent rises, not on every callback.
			if (previousShownPercent < currentPercent) {
				getUpdateRepository().save(update, false);
				logger.info("{} - Pending download: {} ({}) - ETA: {} - Download progress: {}%", update.getTitle(),
						countPendingDownload(),
						davieFileDownloads.size(),
						downloadStatus.getRemainingTimeFormatted(),
						currentPercent);
				previousShownPercent = currentPercent;
				// The screen refreshes only when the new percent is an exact multiple of five, for
				// example 5, 10 or 15.
				if (currentPercent % 5 == 0) {
					refreshAvailableUpdateScreen();
				}
			}
		}

		@Override
		public synchronized void downloadFailed(FileDownload fileDownload, DownloadException downloadException) {
			logger.error("DAVIE file download failed: {}" + fileDownload + " for update ID: "
					+ update.getId(),
					downloadException);
			// Only the latest failure is kept, and an earlier one is overwritten. Any failure at
			// all still blocks handleAllDownloadsCompleted.
			this.lastDownloadException = downloadException;
			checkIfAllDownloadsHaveFinished();
		}

		@Override
		public synchronized void downloadCompleted(FileDownload fileDownload) {
			logger.info("ECU software download completed: {}", fileDownload);
			checkIfAllDownloadsHaveFinished();
		}

		/**
		 * If all downloads have finished, notifies download adapter.
		 */
		private void checkIfAllDownloadsHaveFinished() {
			// Both success and failure callbacks end here, and only the first call that finds no
			// download of this update still running goes on. It then reports once: completion if
			// no file failed, otherwise the recorded failure.
			if (!hasFilesDownloading() && !allDownloadsReported) {
				allDownloadsReported = true;

				// update download status once more with the final totals
				long totalBytesDownloaded = calculateTotalBytesDownloaded();
				double averageDownloadSpeed = calculateAverageDownloadSpeed();
				updateDownloadStatus(totalBytesDownloaded, averageDownloadSpeed);
				getUpdateRepository().save(update, false);

				if (lastDownloadException == null) {
					adapter.handleAllDownloadsCompleted(update, davieManifest);
				} else {
					adapter.handleDownloadException(update, lastDownloadException);
				}
			} else {
				logger.debug("DAVIE manifest download not complete yet, skipping adapter notification");
			}
		}

		private boolean hasFilesDownloading() {
			boolean hasDownloadingFiles = davieFileDownloads.stream().anyMatch(fileDownload -> fileDownload
					.isDownloading());
			return hasDownloadingFiles;
		}

		private long countPendingDownload() {
			long countPendingDownload = davieFileDownloads.stream().filter(fileDownload -> fileDownload
					.isDownloading()).count();
			return countPendingDownload;
		}

		/**
		 * Updates download status with data passed.
		 * 
		 * @param totalBytesDownloaded
		 * @param averageDownloadSpeed
		 */
		private DownloadStatus updateDownloadStatus(long totalBytesDownloaded, double averageDownloadSpeed) {
			DownloadStatus downloadStatus = update.getDownloadStatus();
			downloadStatus.setBytesDownloaded(totalBytesDownloaded);
			downloadStatus.setCurrentDownloadSpeedInBytesPerSec(averageDownloadSpeed);
			downloadStatus.computePercentDownloaded();
			downloadStatus.computeRemainingTime();
			return downloadStatus;
		}

		private double calculateAverageDownloadSpeed() {
			OptionalDouble averageDownloadSpeed = davieFileDownloads.parallelStream()
					.filter(fd -> fd.getDownloadSpeed() > 0)
					.mapToDouble(fd -> fd.getDownloadSpeed())
					.average();
			// Files reporting no speed are left out of the average. Speeds of 100, 300 and 0 give
			// 200. With no active file the result is 0.
			return averageDownloadSpeed.orElse(0);
		}

		private long calculateTotalBytesDownloaded() {
			// This sums the bytes across all files of the update. Files at 400 and 250 bytes give
			// 650.
			long totalBytesDownloaded = davieFileDownloads.parallelStream()
					.mapToLong(fd -> fd.getBytesDownloaded())
					.sum();
			return totalBytesDownloaded;
		}

	}

}
