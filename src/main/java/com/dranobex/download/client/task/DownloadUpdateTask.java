/*
 * Downloads the installer of a single update, which the caller sets through setUpdate before
 * execute runs. execute reloads the update from updateRepository by product code and id, and stops
 * if it is missing or needsToBeDownloaded is false. Otherwise it hands the update to one of three
 * DownloadUpdatePort adapters, depending on whether the installer is a manifest and on its
 * installer type. An unsupported manifest type marks the update DOWNLOAD_FAILED and publishes
 * change events. Prototype scope gives each task its own update field.
 */
package com.dranobex.download.client.task;

import com.dranobex.download.client.event.UpdateChangedEvent;
import com.dranobex.download.client.pushevent.DataRefreshedEvent;
import com.dranobex.download.client.support.DownloadErrorConstants;
import com.dranobex.download.client.update.application.port.out.DownloadUpdatePort;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.download.client.update.domain.Update;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype", proxyMode = ScopedProxyMode.NO)
public class DownloadUpdateTask extends Task {

    private static final Logger log = LoggerFactory.getLogger(DownloadUpdateTask.class);

    /**
     * Set by the caller, then replaced in execute by the copy read from the repository, or by null
     * when none is found; getUpdate returns whichever value is current.
     */
    private Update update;

    private ApplicationEventPublisher eventPublisher;
    private UpdateRepository updateRepository;
    private DownloadUpdatePort downloadUpdateAdapter;
    private DownloadUpdatePort downloadUpdateComponentsAdapter;
    private DownloadUpdatePort downloadEcuSoftwareAdapter;

    @Autowired
    public DownloadUpdateTask(ApplicationEventPublisher eventPublisher, UpdateRepository updateRepository,
                              DownloadUpdatePort downloadUpdateAdapter,
                              DownloadUpdatePort downloadUpdateComponentsAdapter,
                              DownloadUpdatePort downloadEcuSoftwareAdapter) {
        this.eventPublisher = eventPublisher;
        this.updateRepository = updateRepository;
        this.downloadUpdateAdapter = downloadUpdateAdapter;
        this.downloadUpdateComponentsAdapter = downloadUpdateComponentsAdapter;
        this.downloadEcuSoftwareAdapter = downloadEcuSoftwareAdapter;
    }

    @Override
    public void execute() {
        log.info("Running DownloadUpdateTask");
        if (update == null) {
            log.error("Update cannot be null.");
            return;
        }

        // Reloading uses the stored state, so a stale copy passed to setUpdate does not decide
        // whether a download is needed.
        update = updateRepository.findUpdateById(update.getProductCode(), update.getId());

        if (update == null) {
            log.error("Update not found in the database.");
            return;
        }

        if (!update.needsToBeDownloaded()) {
            log.info("Update don't need to be downloaded.");
            return;
        }

        // Every installer that is not a manifest goes through downloadUpdateAdapter; only
        // manifests are dispatched by type below.
        if (!update.getInstaller().isManifest()) {
            downloadUpdateAdapter.download(update);
            return;
        }

        switch (update.getInstaller().getInstallerType()) {
            case DAVIE_MANIFEST:
                downloadUpdateComponentsAdapter.download(update);
                break;
            case ECU_SOFTWARE_METADATA:
                downloadEcuSoftwareAdapter.download(update);
                break;
            // Any other manifest type is recorded with ERROR_UNSUPPORTED_METADATA_TYPE and is not
            // downloaded.
            default:
                failUpdateDownload(update, Status.DOWNLOAD_FAILED,
                        DownloadErrorConstants.ERROR_UNSUPPORTED_METADATA_TYPE);
        }
    }

    private void failUpdateDownload(Update update, Status status, String lastDownloadError) {
        if (update == null) {
            log.error("Update is null");
            return;
        }
        update.setStatus(status);
        update.getDownloadStatus().setLastDownloadError(lastDownloadError);
        // Saving before notifyUpdateChanged means listeners that read the repository find the new
        // status and the error.
        updateRepository.save(update);
        notifyUpdateChanged(update);
    }

    private void notifyUpdateChanged(Update update) {
        eventPublisher.publishEvent(new UpdateChangedEvent(update));
        eventPublisher.publishEvent(new DataRefreshedEvent());
    }

    public Update getUpdate() {
        return update;
    }

    public void setUpdate(Update update) {
        this.update = update;
    }

}
