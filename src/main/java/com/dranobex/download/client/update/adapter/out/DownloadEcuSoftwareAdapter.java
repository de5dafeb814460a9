/*
 * Downloads ECU software in two queued stages. First the update's own file (the CDN metadata) is
 * queued, and MetadataDownloadFileListener calls back when it completes. The parsed metadata is
 * then merged into the update's additional properties. Its href and auth token are used to ask the
 * CDN for a download URL, and the software file is queued into the installer's TargetDirectory
 * with the metadata's hash type and value. When EcuSoftwareDownloadFileListener reports
 * completion, an install command is fetched from the Spring context and run. The same Update
 * instance is changed and saved to UpdateRepository between stages, and each listener holds that
 * update and this adapter.
 */
package com.dranobex.download.client.update.adapter.out;

import com.dranobex.download.client.command.impl.TriggerEcuSoftwareInstallCommand;
import com.dranobex.download.client.common.application.port.out.SendGetRequestWithBearerTokenToBackofficePort;
import com.dranobex.download.client.download.domain.FileDownload;
import com.dranobex.download.client.download.port.in.DownloadFileListener;
import com.dranobex.download.client.download.port.in.QueueDownloadUseCase;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.FileUtils;
import com.dranobex.download.client.support.ReplaceWindowsVariables;
import com.dranobex.download.client.update.adapter.dto.VsdCdnResponse;
import com.dranobex.download.client.update.application.port.out.DownloadUpdatePort;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.CdnFileMetadata;
import com.dranobex.download.client.update.domain.CdnFileMetadataConstants;
import com.dranobex.download.client.update.domain.SignatureType;
import com.dranobex.download.client.update.domain.Update;
import com.dranobex.download.client.update.exception.DownloadException;
import com.dranobex.download.client.update.exception.MetadataConversionException;
import com.dranobex.download.client.update.metadata.port.in.GetUpdateMetadataUseCase;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

// This adapter implementation of the DownloadUpdatePort interface is responsible for downloading
// the ECU software update metadata and ECU software files from the CDN. It uses the
// SendGetRequestWithBearerTokenToBackofficePort to make API calls to the CDN, the QueueDownloadUseCase
// to queue the downloads, and the GetUpdateMetadataUseCase to read the update metadata.

@SuppressWarnings("squid:MaximumInheritanceDepth")
@Component
public class DownloadEcuSoftwareAdapter extends AbstractDownloadAdapter implements DownloadUpdatePort {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());


    /**
     * Client for the GET request to the CDN href, authorised with the token taken from the
     * metadata.
     */
    private SendGetRequestWithBearerTokenToBackofficePort vsdCdnAdapter;
    private GetUpdateMetadataUseCase<CdnFileMetadata> getCdnFileMetadataAdapter;

    /**
     * Used to look up TriggerEcuSoftwareInstallCommand each time a software download completes.
     */
    private ApplicationContext context;

    private FileUtils fileUtils;


    @Autowired
    public DownloadEcuSoftwareAdapter(QueueDownloadUseCase downloadService, ApplicationEventPublisher eventPublisher,
                                      UpdateRepository updateRepository, ConfigurationService configurationService,
                                      SendGetRequestWithBearerTokenToBackofficePort vsdCdnAdapter,
                                      GetUpdateMetadataUseCase<CdnFileMetadata> getCdnFileMetadataAdapter,
                                      ApplicationContext context,
                                      FileUtils fileUtils) {
        // The first four dependencies are held by AbstractDownloadAdapter and read back through
        // its getters.
        super(downloadService, eventPublisher, updateRepository, configurationService);
        this.vsdCdnAdapter = vsdCdnAdapter;

        this.getCdnFileMetadataAdapter = getCdnFileMetadataAdapter;
        this.context = context;
        this.fileUtils = fileUtils;

    }

    // This method downloads the ECU software update.
    // It first checks if the update is already downloading. If not,
    // it marks the update as downloading and queues the download of the metadata.
    @Override
    public void download(Update update) {
        try {
            // A null update, or one already marked downloading, returns here without queueing
            // anything, so a repeated call does not start a second download.
            if (isUpdateNullOrAlreadyDownloading(update)) return;
            // The update is marked downloading before the metadata is queued, so a later call for
            // the same update stops at the check above.
            setUpdateDownloading(update);
            downloadMetadata(update);
        } catch (Exception e) {
            // Any exception from marking or queueing goes to the shared handler instead of
            // reaching the caller.
            handleException(update, e);
        }
    }

    // This method queues the download of the metadata.
    private void downloadMetadata(Update update) {
        FileDownload metadataFileDownload = getFileDownloadForUpdate(update);
        // The listener is bound to this update, so the completion callback knows which update the
        // metadata belongs to.
        DownloadFileListener metadataDownloadFileListener = new MetadataDownloadFileListener(this, update);
        getDownloadService().queueDownload(metadataFileDownload, metadataDownloadFileListener);
    }

    // This method handles the completion of the metadata download.
    // It converts the metadata to a CdnFileMetadata object,
    // adds the additional properties to the update, and queues the download of the ECU software file.
    private void handleMetadataDownloadCompleted(Update update, FileDownload metadataFileDownload) {
        try {
            // getMetadata receives only the update, so the downloaded metadata file's absolute
            // path is written to the installer before that call.
            update.getInstaller().setLocalPath(metadataFileDownload.getLocalFile().getAbsolutePath());
            CdnFileMetadata cdnFileMetadata = getCdnFileMetadataAdapter.getMetadata(update);
            // The metadata properties are saved before the CDN request, so they stay on the stored
            // update even if resolving the URL fails.
            setUpdateAdditionalProperties(cdnFileMetadata, update);

            String ecuSoftwareDownloadUrl = getEcuSoftwareDownloadUrl(cdnFileMetadata);
            update.addAdditionalProperty(CdnFileMetadataConstants.ECU_SOFTWARE_DOWNLOAD_URL, ecuSoftwareDownloadUrl);
            // The software file's target path is stored and saved first, then its download is
            // queued.
            downloadEcuSoftware(update, cdnFileMetadata, ecuSoftwareDownloadUrl);
            
        } catch (MetadataConversionException | DownloadException | RuntimeException e) {
           // Conversion, CDN and runtime errors are reported through handleException and do not
           // escape back into the download service's completion callback.
           handleException(update, e);
        }
    }

    // This method sets the additional properties of the update.
    private void setUpdateAdditionalProperties(CdnFileMetadata cdnFileMetadata, Update update) {
        // putAll overwrites any existing additional property that has the same key as a metadata
        // entry.
        update.getAdditionalProperties().putAll(cdnFileMetadata.toMap());
        getUpdateRepository().save(update);
    }

    // This method queues the download of the ECU software file.
    private void downloadEcuSoftware(Update update, CdnFileMetadata cdnFileMetadata,
                                     String ecuSoftwareDownloadUrl) throws DownloadException {
        File ecuSoftwareLocalFile = getTargetFileForEcuSoftware(update, ecuSoftwareDownloadUrl);
        // The resolved target path is stored on the update and saved before the download starts.
        update.addAdditionalProperty(CdnFileMetadataConstants.TARGET_FILE, ecuSoftwareLocalFile.toString());
        getUpdateRepository().save(update);
        FileDownload ecuSoftwareFileDownload =getFileDownloadForEcuSoftware(
                cdnFileMetadata, ecuSoftwareDownloadUrl, ecuSoftwareLocalFile);
        DownloadFileListener ecuSoftwareDownloadFileListener = new EcuSoftwareDownloadFileListener(this, update);
        getDownloadService().queueDownload(ecuSoftwareFileDownload, ecuSoftwareDownloadFileListener);
    }


    private FileDownload getFileDownloadForEcuSoftware(CdnFileMetadata cdnFileMetadata, String ecuSoftwareDownloadUrl,
                                                       File ecuSoftwareLocalFile) {
        // Hash type and hash value both come from the metadata's hash object and go with the URL
        // and target file into the FileDownload.
        SignatureType signatureType = getSignatureType(cdnFileMetadata);
        String signatureHash = cdnFileMetadata.getHash().getValue();
        FileDownload ecuSoftwareFileDownload = new FileDownload(ecuSoftwareDownloadUrl, ecuSoftwareLocalFile,
                signatureType, signatureHash);
        return ecuSoftwareFileDownload;
    }
    

    // This method gets the local file for the ECU software.
    // It gets the filename from the download URL, and the directory from the update.
    // The target directory is created and granted permissions when it is resolved.

    private File getTargetFileForEcuSoftware(Update update, String ecuSoftwareDownloadUrl) throws DownloadException {
        String fileName = getEcuSoftwareFileName(ecuSoftwareDownloadUrl);
        String targetDirectory = getTargetDirectory(update);
        File ecuSoftwareLocalFile = Paths.get(targetDirectory, fileName).toFile();
        return ecuSoftwareLocalFile;
    }

    private String getTargetDirectory(Update update) throws DownloadException {
        // The directory comes from the installer argument named TargetDirectory, and a missing or
        // blank value stops the download with a DownloadException.
        String targetDirectory = update.getInstaller().findArgumentValue("TargetDirectory");
        if (StringUtils.isBlank(targetDirectory)) {
            throw new DownloadException("Target directory not set");
        }
        // The blank check runs on the raw value, before ReplaceWindowsVariables processes it.
        targetDirectory = ReplaceWindowsVariables.replaceWindowsVariables(targetDirectory);
        // The directory is created before the download is queued, and a false result from
        // createDirectoriesAndGrantPermissions aborts with a DownloadException.
        if (!fileUtils.createDirectoriesAndGrantPermissions(Paths.get(targetDirectory))) {
            throw new DownloadException("Failed to create target directory: " + targetDirectory);
        }
        return targetDirectory;
    }

    private SignatureType getSignatureType(CdnFileMetadata cdnFileMetadata) {
        String hashType = cdnFileMetadata.getHash().getHashType();
        // Dashes are removed before the enum lookup, so a hash type of "SHA-256" is looked up as
        // SHA256. A name with no matching constant throws IllegalArgumentException, which
        // handleMetadataDownloadCompleted catches.
        return SignatureType.valueOf(hashType.replace("-", ""));
    }


    private String getEcuSoftwareFileName(String ecuSoftwareDownloadUrl) {
        URI uri = URI.create(ecuSoftwareDownloadUrl);
        return Paths.get(uri.getPath()).getFileName().toString();
    }

    // This method gets the URL to download the ECU software from the CDN
    // based on the auth token and the URL provided by the CDN metadata
    private String getEcuSoftwareDownloadUrl(CdnFileMetadata cdnFileMetadata) throws DownloadException {
        logger.info(cdnFileMetadata.toString());
        String apiURL = cdnFileMetadata.getHref();
        ResponseEntity<VsdCdnResponse> responseEntity = vsdCdnAdapter.sendGetRequest(URI.create(apiURL),
                cdnFileMetadata.getAuthToken(), VsdCdnResponse.class);

        // Four checks run in order: no response, a non-2xx status, an empty body, then a non-zero
        // errorcode. A 200 response whose errorcode is 3 still fails.
        if (responseEntity == null) {
            throw new DownloadException("VSD CDN request failed");
        }
        if (!responseEntity.getStatusCode().is2xxSuccessful()) {
            throw new DownloadException("VSD CDN response failed with HTTP code: " + responseEntity.getStatusCode());
        }
        VsdCdnResponse vsdCdnResponse = responseEntity.getBody();

        if (vsdCdnResponse == null) {
            throw new DownloadException("VSD CDN response is null");
        }
        if (vsdCdnResponse.errorcode() != 0) {
            throw new DownloadException("VSD CDN response error: " + vsdCdnResponse);
        }

        // The returned sasTokenUrl is both stored on the update and used as the source of the
        // software download.
        return vsdCdnResponse.sasTokenUrl();
    }

    // This method handles the completion of the ECU software download.
    // It is called by the EcuSoftwareDownloadFileListener when the download is completed.
    private void handleEcuSoftwareDownloadCompleted(Update update, FileDownload ecuSoftwareFileDownload) {
        // A new lookup is made for each completed download, and the command runs with the same
        // update that carries the target file property.
        TriggerEcuSoftwareInstallCommand triggerEcuSoftwareInstallCommand = context.getBean(TriggerEcuSoftwareInstallCommand.class);
        Boolean installed = triggerEcuSoftwareInstallCommand.execute(update);
        // A null result from the command is logged as false.
        logger.debug("Installed ECU software: {}", installed != null ? installed: false);
    }

    /**
     * One instance is made per metadata download. It forwards failure and completion to the
     * adapter and only logs progress.
     */
    class MetadataDownloadFileListener implements DownloadFileListener {

        private final Logger logger = LoggerFactory.getLogger(this.getClass());
        private DownloadEcuSoftwareAdapter adapter;
        private Update update;

        public MetadataDownloadFileListener(DownloadEcuSoftwareAdapter adapter, Update update) {
            this.adapter = adapter;
            this.update = update;
        }

        @Override
        public void downloadProgress(FileDownload metadataFileDownload) {
            logger.info("{} - Metadata download progress: {} bytes downloaded",
                    metadataFileDownload.getDownloadURL(), metadataFileDownload.getBytesDownloaded());

        }

        @Override
        public void downloadFailed(FileDownload metadataFileDownload, DownloadException downloadException) {
            logger.error("Metadata download failed: " + metadataFileDownload + " for update ID: " + update.getId()
                    , downloadException);
            // A failed metadata download goes to the adapter's shared download-failure handling
            // for this update.
            adapter.handleDownloadException(update, downloadException);

        }

        @Override
        public void downloadCompleted(FileDownload metadataFileDownload) {
            logger.info("Metadata download completed: {}", metadataFileDownload);
            // On success the second stage starts: the metadata is parsed, the CDN URL is resolved
            // and the software file is queued.
            adapter.handleMetadataDownloadCompleted(update, metadataFileDownload);

        }

    }

    /**
     * One instance is made per software download. It keeps the last reported percentage across
     * progress callbacks.
     */
    class EcuSoftwareDownloadFileListener implements DownloadFileListener {

        private final Logger logger = LoggerFactory.getLogger(this.getClass());
        private DownloadEcuSoftwareAdapter adapter;
        private Update update;
        /**
         * Holds the last percentage shown for this download, starting at 0. handleDownloadProgress
         * compares against it and returns the replacement value.
         */
        private int previousShownPercent;

        public EcuSoftwareDownloadFileListener(DownloadEcuSoftwareAdapter adapter, Update update) {
            this.adapter = adapter;
            this.update = update;
            this.previousShownPercent = 0;
        }

        @Override
        public void downloadProgress(FileDownload ecuSoftwareFileDownload) {
            // The returned percentage is stored back, so the next callback compares against the
            // latest shown value.
            previousShownPercent = adapter.handleDownloadProgress(update, ecuSoftwareFileDownload, previousShownPercent);

        }

        @Override
        public void downloadFailed(FileDownload ecuSoftwareFileDownload, DownloadException downloadException) {
            logger.error("ECU software download failed: " + ecuSoftwareFileDownload + " for update ID: " 
                        + update.getId(), downloadException);
            // A failed software download uses the same failure handling as a failed metadata
            // download.
            adapter.handleDownloadException(update, downloadException);
        }

        @Override
        public void downloadCompleted(FileDownload ecuSoftwareFileDownload) {
            logger.info("ECU software download completed: {}", ecuSoftwareFileDownload);
            // Completion triggers the install command through the adapter.
            adapter.handleEcuSoftwareDownloadCompleted(update, ecuSoftwareFileDownload);
        }

    }

}
