/*
 * Moves an Update through its download lifecycle: marking it as downloading, building the
 * FileDownload target, recording progress, and settling it as pending install or failed. Each
 * state change is saved through the UpdateRepository first and then announced with Spring
 * application events, so listeners and screens can refresh. handleDownloadProgress expects the
 * percent it returned on the previous call, which lets it log, refresh and save only when progress
 * rises. The failure handlers catch and log their own errors, so they never throw back into the
 * download code that calls them.
 */
package com.dranobex.download.client.update.adapter.out;

import com.dranobex.download.client.download.domain.FileDownload;
import com.dranobex.download.client.download.port.in.QueueDownloadUseCase;
import com.dranobex.download.client.event.UpdateChangedEvent;
import com.dranobex.download.client.pushevent.ActiveUpdateRefreshedEvent;
import com.dranobex.download.client.pushevent.DataRefreshedEvent;
import com.dranobex.download.client.pushevent.OpenUIEvent;
import com.dranobex.download.client.pushevent.ShowAlertMessageEvent;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.ApplicationMessages;
import com.dranobex.download.client.support.DownloadErrorConstants;
import com.dranobex.download.client.support.UnitsSupport;
import com.dranobex.download.client.ui.dto.AlertMessage;
import com.dranobex.download.client.ui.dto.AlertMessageType;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.DownloadStatus;
import com.dranobex.download.client.update.domain.Installer;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.download.client.update.domain.Update;
import com.dranobex.download.client.update.exception.ChecksumFailedException;
import com.dranobex.download.client.update.exception.DownloadException;
import com.dranobex.download.client.update.exception.NotEnoughDiskSpaceException;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

public abstract class AbstractDownloadAdapter  {

    private static final Logger logger = LoggerFactory.getLogger(AbstractDownloadAdapter.class);

    private QueueDownloadUseCase downloadService;
    private ApplicationEventPublisher eventPublisher;
    private UpdateRepository updateRepository;
    private ConfigurationService configurationService;

    public AbstractDownloadAdapter(QueueDownloadUseCase downloadService, ApplicationEventPublisher eventPublisher, UpdateRepository updateRepository, ConfigurationService configurationService) {
        this.downloadService = downloadService;
        this.eventPublisher = eventPublisher;
        this.updateRepository = updateRepository;
        this.configurationService = configurationService;
    }

    /**
     * Returns true when the caller should not start a download: the update is null or already
     * reports downloading. Both cases are only logged at debug level.
     */
    protected boolean isUpdateNullOrAlreadyDownloading(Update update) {
        if (update == null) {
            logger.debug(DownloadErrorConstants.ERROR_INVALID_UPDATE);
            return true;
        }
        if (update.isDownloading()) {
            logger.debug("Update already downloading");
            return true;
        }
        return false;
    }

    /**
     * Makes the update visible with status DOWNLOADING, saves it with logging, and only then
     * publishes the change events, so the events follow the persisted state.
     */
    protected void setUpdateDownloading(Update update) {
        update.setStatus(Status.DOWNLOADING);
        update.setVisible(true);

        getUpdateRepository().save(update);
        notifyUpdateChanged(update);
    }

    protected FileDownload getFileDownloadForUpdate(Update update) {
        Installer installer = update.getInstaller();
        // The local target is the installer's file name under the database folder. A name such as
        // "../x.exe" makes resolveInsideFolder throw IllegalArgumentException before any
        // FileDownload is built.
        File localFile = resolveInsideFolder(configurationService.getDatabaseFolder(), installer.getFileName()).toFile();
        FileDownload fileDownload = new FileDownload(installer.getDownloadUrl(), localFile, installer.getSignatureType(), installer.getSignature());
        // The expected total size is taken from the installer metadata.
        fileDownload.setTotalSizeInBytes(installer.getFileSize());

        return fileDownload;
    }

    /**
     * Copies the FileDownload counters into the update's DownloadStatus, clears any previous
     * error, and recomputes the percent and remaining time. Returns the percent now counted as
     * shown, which the caller passes back on the next call.
     */
    protected int handleDownloadProgress(Update update, FileDownload fileDownload, int previousShownPercent) {
        DownloadStatus downloadStatus = update.getDownloadStatus();

        downloadStatus.setLastDownloadError("");
        downloadStatus.setTotalSizeInBytes(fileDownload.getTotalSizeInBytes());
        downloadStatus.setBytesDownloaded(fileDownload.getBytesDownloaded());
        downloadStatus.setCurrentDownloadSpeedInBytesPerSec(fileDownload.getDownloadSpeed());
        downloadStatus.computePercentDownloaded();
        downloadStatus.computeRemainingTime();

        int shownPercent = notifyScreenAboutDownloadProgress(fileDownload, previousShownPercent, downloadStatus);

        // update is saved only when the shown percentage increases
        if (shownPercent > previousShownPercent) {
            // Passing false skips the "Saved" info log that save(update) writes, so frequent
            // progress saves stay quiet.
            getUpdateRepository().save(update, false);
        }

        return shownPercent;
    }

    /**
     * Reports progress only when the percent rose. For example, previous 12 and current 15 logs
     * the ETA, publishes a screen refresh because 15 % 5 == 0, and returns 15. A jump from 12 to
     * 16 logs but does not refresh, and an unchanged 15 returns 15 silently.
     */
    private int notifyScreenAboutDownloadProgress(FileDownload fileDownload, int previousShownPercent, DownloadStatus downloadStatus) {
        int currentPercent = downloadStatus.getPercentDownloaded();

        if (previousShownPercent < currentPercent) {
            logger.info("{} - ETA: {} - Download progress: {}%", fileDownload.getDownloadURL(), downloadStatus.getRemainingTimeFormatted(), currentPercent);

            if (currentPercent % 5 == 0) {
                refreshAvailableUpdateScreen();
            }

            return currentPercent;
        }

        return previousShownPercent;
    }

    /**
     * On success the status becomes PENDING_INSTALL, is saved, and is announced together with a
     * request to open the UI.
     */
    protected void handleDownloadCompleted(Update update) {
        update.setStatus(Status.PENDING_INSTALL);
        updateRepository.save(update);
        notifyUpdateDownloaded(update);
    }

    protected void notifyUpdateDownloaded(Update update) {
        notifyUpdateChanged(update);

        eventPublisher.publishEvent(new OpenUIEvent());
    }

    /**
     * Marks the update DOWNLOAD_FAILED with the exception's message, or an empty string when the
     * exception is null. Unlike handleDownloadException, it does not check whether the update is
     * still downloading.
     */
    protected void handleException(Update update, Exception exception) {
        try {
            logger.error("Download failed for: " + update, exception);

            if (update == null) {
                logger.error(DownloadErrorConstants.ERROR_INVALID_UPDATE);
                return;
            }

            failUpdateDownload(update, Status.DOWNLOAD_FAILED, (exception == null ? "" : exception.getMessage()));
        } catch (Exception e) {
            logger.error(DownloadErrorConstants.ERROR_TO_HANDLE_EXCEPTION, e);
        }
    }

    /**
     * Same failure path as above, for callers that have only a message text.
     */
    protected void handleException(Update update, String exceptionMessage) {
        try {
            logger.error("Download failed for: " + update + ", error: " + exceptionMessage);

            if (update == null) {
                logger.error(DownloadErrorConstants.ERROR_INVALID_UPDATE);
                return;
            }

            failUpdateDownload(update, Status.DOWNLOAD_FAILED, exceptionMessage);
        } catch (Exception e) {
            logger.error(DownloadErrorConstants.ERROR_TO_HANDLE_EXCEPTION, e);
        }
    }

    /**
     * Synchronized on the adapter, so concurrent failure reports run one at a time. The status
     * check below then makes repeated reports for the same update return without changes.
     */
    protected synchronized void handleDownloadException(Update update, DownloadException downloadException) {
        try {

            logger.error("Download failed for: " + update, downloadException);

            if (update == null) {
                logger.error(DownloadErrorConstants.ERROR_INVALID_UPDATE);
                return;
            }

            // Skips updates that no longer report downloading, which the log treats as already
            // failed.
            if (!update.isDownloading()) {
                logger.debug("Update download already failed: {}", update);
                return;
            }

            if (downloadException == null) {
                failUpdateDownload(update, Status.DOWNLOAD_FAILED, DownloadErrorConstants.ERROR_INVALID_EXCEPTION);
            } else if (downloadException instanceof ChecksumFailedException) {
                failUpdateChecksum(update, downloadException.getMessage());
            } else if (downloadException instanceof NotEnoughDiskSpaceException) {
                failUpdateDownload(update, Status.DOWNLOAD_FAILED, downloadException.getMessage());
                notifyNotEnoughDiskSpace(((NotEnoughDiskSpaceException)downloadException).getFileSizeInBytes());
            } else {
                failUpdateDownload(update, Status.DOWNLOAD_FAILED, downloadException.getMessage());
            }
        } catch (Exception e) {
            logger.error(DownloadErrorConstants.ERROR_TO_HANDLE_EXCEPTION, e);
        }
    }

    /**
     * Publishes two events for every change: an UpdateChangedEvent carrying the update, then a
     * general DataRefreshedEvent.
     */
    protected void notifyUpdateChanged(Update update) {
        eventPublisher.publishEvent(new UpdateChangedEvent(update));
        eventPublisher.publishEvent(new DataRefreshedEvent());
    }

    protected void refreshAvailableUpdateScreen() {
        eventPublisher.publishEvent(new ActiveUpdateRefreshedEvent());
    }

    protected QueueDownloadUseCase getDownloadService() {
        return downloadService;
    }

    protected UpdateRepository getUpdateRepository() {
        return updateRepository;
    }

    protected ConfigurationService getConfigurationService() {
        return configurationService;
    }

    /**
     * Common end of the failure paths: set the status and last error, save with logging, then
     * publish the change events.
     */
    private void failUpdateDownload(Update update, Status failedDownloadStatus, String lastDownloadError) {
        update.setStatus(failedDownloadStatus);
        update.getDownloadStatus().setLastDownloadError(lastDownloadError);

        updateRepository.save(update);
        notifyUpdateChanged(update);
    }

    private void failUpdateChecksum(Update update, String lastDownloadError) {
        update.failChecksum();
        update.getDownloadStatus().setLastDownloadError(lastDownloadError);

        updateRepository.save(update);
        notifyUpdateChanged(update);
    }

    /**
     * Joins folder and name, then compares the normalized absolute forms. "sub/file" passes, while
     * "../file" normalizes outside the base and throws. Path.startsWith compares whole name
     * elements, so a sibling folder "data2" does not match a base "data". The un-normalized joined
     * path is returned.
     */
    private static Path resolveInsideFolder(String folder, String name) {
        Path path = Paths.get(folder, name);
        Path base = Paths.get(folder).toAbsolutePath().normalize();
        if (!path.toAbsolutePath().normalize().startsWith(base)) {
            throw new IllegalArgumentException("File name points outside of " + base + ": " + name);
        }
        return path;
    }

    /**
     * Builds an ERROR alert with message code MSG0008, passing the formatted size as its only
     * argument.
     */
    private void notifyNotEnoughDiskSpace(long downloadSize) {
        AlertMessage error = new AlertMessage(AlertMessageType.ERROR, ApplicationMessages.MSG0008_CODE, ApplicationMessages.MSG0008, new String[]{UnitsSupport.getFormattedFileSize(downloadSize)});
        eventPublisher.publishEvent(new ShowAlertMessageEvent(error));
    }
}
