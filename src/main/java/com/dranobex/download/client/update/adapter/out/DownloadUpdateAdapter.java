package com.dranobex.download.client.update.adapter.out;

import com.dranobex.download.client.download.domain.FileDownload;
import com.dranobex.download.client.download.port.in.DownloadFileListener;
import com.dranobex.download.client.download.port.in.QueueDownloadUseCase;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.DateTimeAdapter;
import com.dranobex.download.client.support.DownloadErrorConstants;
import com.dranobex.download.client.update.application.port.out.DownloadUpdatePort;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Update;
import com.dranobex.download.client.update.exception.DownloadException;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

// This adapter implementation of the DownloadUpdatePort interface is responsible for downloading
// the update files. It uses the QueueDownloadUseCase to queue the downloads
// and the StandardDownloadFileListener to handle the download events.

@SuppressWarnings("squid:MaximumInheritanceDepth")
@Component
public class DownloadUpdateAdapter extends AbstractDownloadAdapter implements DownloadUpdatePort {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    
    
    @Autowired
    public DownloadUpdateAdapter(QueueDownloadUseCase downloadService, ApplicationEventPublisher eventPublisher,
         UpdateRepository updateRepository, ConfigurationService configurationService) {
        super(downloadService, eventPublisher, updateRepository, configurationService);
    }

    // This method downloads the update files.
    // It first checks if the update is already downloading. If not,
    // it marks the update as downloading and queues the download.
    @Override
    public void download(Update update) {

        try {
            // Returning before the update is marked as downloading keeps a repeated call from
            // queueing a second download.
            if (isUpdateNullOrAlreadyDownloading(update)) return;

            setUpdateDownloading(update);
            queueSoftwareDownload(update);

        } catch (Exception e) {
           handleException(update, e);
        }
    }
  

    // This method queues the download of the update files. It creates a FileDownload object
    // for the update and adds a StandardDownloadFileListener to listen to the download events.
    private void queueSoftwareDownload(Update update) {
        FileDownload fileDownload = getFileDownloadForUpdate(update);
        DownloadFileListener softwareDownloadFileListener = new StandardDownloadFileListener(this, update);
        getDownloadService().queueDownload(fileDownload, softwareDownloadFileListener);
        logger.info("Queued download of: {}", update);
    }


    // This method is called by the StandardDownloadFileListener when the download
    // is completed.
    public void handleDownloadCompleted(Update update, FileDownload ecuSoftwareFileDownload) {
        
        // The install is scheduled relative to completion time, not queue time. For example, a
        // delay of 30 gives now plus 30 of whatever unit firstPostponeDelayUnit selects in
        // DateTimeAdapter.
        int firstPostponeDelay = getConfigurationService().getFirstPostponeDelay();
        int firstPostponeDelayUnit = getConfigurationService().getFirstPostponeDelayUnit();
        LocalDateTime scheduledInstallationDate = DateTimeAdapter.addValueToDateTime(
                LocalDateTime.now(), firstPostponeDelay, firstPostponeDelayUnit);
        update.setScheduledInstallationDate(scheduledInstallationDate);
        // The installer's local path is overwritten with the downloaded file, and this must happen
        // before the base completion handling runs.
        update.getInstaller().setLocalPath(ecuSoftwareFileDownload.getLocalFile().getAbsolutePath());
        handleDownloadCompleted(update);
        
    }
   
    
    // This class implements the DownloadFileListener interface and handles the
    // download events
    // emitted by the QueueDownloadUseCase.
    public class StandardDownloadFileListener implements DownloadFileListener {

        private final Logger logger = LoggerFactory.getLogger(this.getClass());

        private DownloadUpdateAdapter adapter;
        private Update update;
        /**
         * Starts at 0 and holds the value returned by the last handleDownloadProgress call, so
         * progress is tracked separately for each queued download.
         */
        private int previousShownPercent;

        public StandardDownloadFileListener(DownloadUpdateAdapter adapter, Update update) {
            this.adapter = adapter;
            this.update = update;
            this.previousShownPercent = 0;
        }

        @Override
        public void downloadProgress(FileDownload fileDownload) {
            // A null progress event is ignored, and the stored percentage stays unchanged.
            if (fileDownload == null) return;
            previousShownPercent = adapter.handleDownloadProgress(update, fileDownload, previousShownPercent);
        }

        @Override
        public void downloadFailed(FileDownload fileDownload, DownloadException downloadException) {
            logger.error("Software download failed: " + fileDownload + " for update ID: "
            + update.getId(), downloadException);
            adapter.handleDownloadException(update, downloadException);
        }

        @Override
        public void downloadCompleted(FileDownload fileDownload) {
            // A null completion is treated as a failure instead of a completion, so no
            // installation date or local path is set.
            if (fileDownload == null) {
                adapter.handleException(update, DownloadErrorConstants.ERROR_INVALID_FILE_DOWNLOAD);
                return;
            }
            logger.info("Software download completed: {}", fileDownload);
            adapter.handleDownloadCompleted(update, fileDownload);
        }
            
    }

}
