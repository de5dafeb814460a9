/*
 * Downloads one file over HTTP into a ".partial" file next to the target, then checks its checksum
 * and renames it into place. Along the way it publishes progress, completion and failure events
 * with the task as source. A prototype instance needs setFileDownload and setDownloadFileListener
 * before it runs. doExecute checks the mobile-data rule, and download(String, File) runs the
 * steps. A HEAD request supplies the length and range support that decide whether the partial file
 * is resumed. readResponse streams the GET body under an exclusive file lock, and cancel() stops
 * that loop through the volatile downloadCanceled flag.
 */
package com.dranobex.download.client.task;

import com.dranobex.download.client.common.application.port.in.CheckInternetConnectionUseCase;
import com.dranobex.download.client.common.application.port.in.CheckMobileConnectionUseCase;
import com.dranobex.download.client.download.domain.FileDownload;
import com.dranobex.download.client.download.domain.FileDownloadResult;
import com.dranobex.download.client.download.domain.FileDownloadStatus;
import com.dranobex.download.client.download.port.in.DownloadFileListener;
import com.dranobex.download.client.event.FileDownloadCompletedEvent;
import com.dranobex.download.client.event.FileDownloadFailedEvent;
import com.dranobex.download.client.event.FileDownloadProgressEvent;
import com.dranobex.download.client.handler.InternetConnectionMonitorHandler;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.settings.service.UserSettingsService;
import com.dranobex.download.client.support.DownloadErrorConstants;
import com.dranobex.download.client.support.FileUtils;
import com.dranobex.download.client.support.StorageSupport;
import com.dranobex.download.client.update.application.port.in.ValidateChecksumUseCase;
import com.dranobex.download.client.update.exception.ChecksumFailedException;
import com.dranobex.download.client.update.exception.DownloadException;
import com.dranobex.download.client.update.exception.DownloadOverMobileNotAllowedException;
import com.dranobex.download.client.update.exception.NotEnoughDiskSpaceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE, proxyMode = ScopedProxyMode.NO)
public class FileDownloadTask extends TaskWithConnectionCheck
{
    private static final Logger log = LoggerFactory.getLogger(FileDownloadTask.class);

    /**
     * Response header name whose presence alone counts as range support in download(HttpHeaders,
     * ...).
     */
    private static final String AZURE_MS_VERSION = "x-ms-version";

    /**
     * The download being processed; its status, start time and byte counters are changed in place
     * during the run, and it alone defines equals and hashCode.
     */
    private FileDownload fileDownload;
    /**
     * Must be non-null for doExecute to go ahead; otherwise the run only logs an error.
     */
    private DownloadFileListener downloadFileListener;

    private FileUtils fileUtils;
    private StorageSupport storageSupport;
    /**
     * Builds a RestTemplate for a given URL; it is applied once for the HEAD request and again for
     * the GET.
     */
    private Function<String, RestTemplate> restTemplateFactory;
    private ApplicationEventPublisher eventPublisher;
    private ValidateChecksumUseCase validateChecksumService;
    private ConfigurationService configurationService;
    private UserSettingsService userSettingsService;
    private CheckMobileConnectionUseCase checkMobileConnectionUseCase;

    /**
     * Set by cancel(), possibly from another thread, and read by the read loop and by the error
     * handling in download, hence volatile.
     */
    private volatile boolean downloadCanceled;

    public FileDownloadTask(final FileUtils fileUtils, final StorageSupport storageSupport, final Function<String, RestTemplate> restTemplateFactory, final ApplicationEventPublisher eventPublisher,
            final ValidateChecksumUseCase validateChecksumService, final ConfigurationService configurationService, final UserSettingsService userSettingsService,
            final CheckMobileConnectionUseCase checkMobileConnectionUseCase, final InternetConnectionMonitorHandler internetConnectionMonitor,
            final CheckInternetConnectionUseCase checkInternetConnectionService)
    {
        super(internetConnectionMonitor, checkInternetConnectionService);
        this.fileUtils = fileUtils;
        this.storageSupport = storageSupport;
        this.restTemplateFactory = restTemplateFactory;
        this.eventPublisher = eventPublisher;
        this.validateChecksumService = validateChecksumService;
        this.configurationService = configurationService;
        this.userSettingsService = userSettingsService;
        this.checkMobileConnectionUseCase = checkMobileConnectionUseCase;
        this.downloadCanceled = false;
    }

    /**
     * If either setter value is still null, this logs and returns without publishing any event, so
     * the FileDownload status is left unchanged.
     */
    @Override
    protected void doExecute()
    {
        log.trace("Running FileDownloadTask");
        if (fileDownload == null)
        {
            log.error(DownloadErrorConstants.ERROR_INVALID_FILE_DOWNLOAD);
            return;
        }

        if (downloadFileListener == null)
        {
            log.error(DownloadErrorConstants.ERROR_INVALID_DOWNLOAD_LISTENER);
            return;
        }

        // Downloading is allowed off mobile data; on a mobile connection the user setting must
        // permit it, otherwise a failure event with DownloadOverMobileNotAllowedException is
        // published.
        final boolean canDownload = !checkMobileConnectionUseCase.isConnectedViaMobile() || userSettingsService.isDownloadOverMobileEnabled();
        if (canDownload)
        {
            download(fileDownload.getDownloadURL(), fileDownload.getLocalFile());
        }
        else
        {
            notifyDownloadException(new DownloadOverMobileNotAllowedException());
        }

        log.trace("Finished FileDownloadTask");
    }

    /**
     * Runs one attempt: status IN_PROGRESS, then either the short path for an existing target or
     * HEAD, disk-space check, partial download, checksum and rename. A DownloadException raised
     * after cancel() is not reported again, because cancel() already published the failure.
     */
    private void download(final String downloadUrl, final File localFile)
    {
        try
        {
            fileDownload.setDownloadStatus(FileDownloadStatus.IN_PROGRESS);
            fileDownload.setDownloadStartDateTime(LocalDateTime.now());

            // An existing target is not fetched again: it is only checksum-checked and reported
            // complete, and a mismatch deletes it and fails this run.
            if (localFile.exists())
            {
                log.info("File already downloaded: {}", localFile.getAbsolutePath());
                validateChecksum(localFile);
                fileUtils.grantFullAccessToAllUsers(localFile.toString());
                notifyDownloadCompleted(localFile);
                return;
            }

            final HttpHeaders headers = getHeaders(downloadUrl);

            // Spring reports an unknown Content-Length as -1, so any non-positive value falls back
            // to the stored size; e.g. header -1 and stored 5,000,000 gives 5,000,000.
            final long contentLength = headers.getContentLength() > 0 ? headers.getContentLength() : fileDownload.getTotalSizeInBytes();
            // The space check uses the full length, even when part of the file is already on disk.
            if (!storageSupport.hasEnoughSpace(contentLength))
            {
                throw new NotEnoughDiskSpaceException(contentLength);
            }

            // The partial file sits beside the target, e.g. update.bin becomes update.bin.partial,
            // so the later rename stays within one directory.
            final File partialFile = new File(localFile.getAbsolutePath() + ".partial");

            if (!fileUtils.createFileAndGrantPermissions(partialFile))
            {
                throw new DownloadException(DownloadErrorConstants.ERROR_COULD_NOT_CREATE_PARTIAL_FILE);
            }

            download(headers, downloadUrl, partialFile, contentLength);

            // Checksum and rename both need the partial file, so its absence after the transfer is
            // reported as a failure.
            if (!partialFile.exists())
            {
                throw new DownloadException(DownloadErrorConstants.ERROR_DOWNLOAD_FILE_PATH_EMPTY);
            }

            validateChecksum(partialFile);

            // The rename follows the checksum check, so the target path only appears once the
            // content has passed validation.
            renamePartialFile(partialFile, localFile);

            fileUtils.grantFullAccessToAllUsers(localFile.toString());

            notifyDownloadCompleted(localFile);
        }
        catch (final DownloadException e)
        {
            // A canceled download was reported as failed by cancel already.
            if (!downloadCanceled)
            {
                notifyDownloadException(e);
            }
        }
        catch (final Exception e)
        {
            // Other exceptions, such as a RestClientException from the HEAD request, are wrapped
            // so failure events always carry a DownloadException.
            log.error("Unexpected error", e);
            notifyDownloadException(new DownloadException(e.getMessage(), e));
        }
    }

    /**
     * Skipped when the FileDownload has no checksum type. On a mismatch the file is deleted before
     * throwing, so a later attempt cannot resume from the rejected bytes.
     */
    private void validateChecksum(final File localFile) throws ChecksumFailedException
    {
        if (fileDownload.hasChecksumType())
        {
            log.debug("Validating checksum of {}", localFile);
            final boolean isChecksumValid = validateChecksumService.isValid(localFile, fileDownload.getSignatureType(), fileDownload.getSignatureHash());
            if (!isChecksumValid)
            {
                fileUtils.removeFile(localFile);
                throw new ChecksumFailedException();
            }
        }
    }

    /**
     * Sends a HEAD request to the download URL and returns only its response headers.
     */
    private HttpHeaders getHeaders(final String downloadUrl)
    {
        log.debug("Getting download headers");
        final RestTemplate restTemplate = restTemplateFactory.apply(downloadUrl);
        return restTemplate.headForHeaders(URI.create(downloadUrl));
    }

    /**
     * Works out the resume offset, records it and the length on the FileDownload and starts the
     * GET. If the offset is not below the expected length, it deletes the partial file and fails
     * instead.
     */
    private void download(final HttpHeaders headers, final String downloadUrl, final File outputFile, final long contentLength) throws DownloadException, IOException
    {
        // Either header counts as range support, but not "Accept-Ranges: none". This decides
        // whether the resume offset is used.
        final boolean acceptRanges = (headers.containsKey(HttpHeaders.ACCEPT_RANGES) && !"none".equalsIgnoreCase(headers.getFirst(HttpHeaders.ACCEPT_RANGES)))
                || headers.containsKey(AZURE_MS_VERSION);
        final int bufferSize = configurationService.getDownloadBufferSize();
        // Resume from the existing partial file only when the server supports range requests
        final long existingFileSize = contentLength > bufferSize && acceptRanges ? outputFile.length() : 0;

        // Both counters start at the offset, so a resumed download reports e.g. 400,000 of
        // 1,000,000 rather than 0.
        fileDownload.setBytesPreviouslyDownloaded(existingFileSize);
        fileDownload.setBytesDownloaded(existingFileSize);
        fileDownload.setTotalSizeInBytes(contentLength);

        if (existingFileSize < contentLength)
        {
            log.info("Downloading from {}, starting at {} of {} bytes", downloadUrl, existingFileSize, contentLength);
            tryLockPartialFileAndStartDownload(downloadUrl, outputFile, acceptRanges, existingFileSize, contentLength, bufferSize);
        }
        else
        {
            // An offset at or above the length, e.g. a 1,000,000-byte partial file for a
            // 1,000,000-byte download, cannot be requested, so the partial file is removed and a
            // later attempt starts from empty.
            Files.deleteIfExists(outputFile.toPath());
            log.error(DownloadErrorConstants.ERROR_INVALID_START_RANGE, downloadUrl, existingFileSize, contentLength);
            throw new DownloadException(DownloadErrorConstants.ERROR_DOWNLOAD_START_TOO_BIG);
        }
    }

    /**
     * Publishes an initial progress event, then runs the GET with a Range header and a streaming
     * extractor. Errors come back inside the FileDownloadResult and are rethrown here; afterwards
     * the file size must equal contentLength exactly.
     */
    private void tryLockPartialFileAndStartDownload(final String downloadUrl, final File outputFile, final boolean acceptRanges, final long existingFileSize, final long contentLength, final int bufferSize)
            throws DownloadException
    {
        notifyDownloadProgress();

        try
        {
            final RestTemplate restTemplate = restTemplateFactory.apply(downloadUrl);

            final FileDownloadResult fileDownloadResult = restTemplate.execute(URI.create(downloadUrl), HttpMethod.GET,
                    clientHttpRequest -> setHttpHeaders(existingFileSize, contentLength, clientHttpRequest),
                    clientHttpResponse -> readResponse(clientHttpResponse, outputFile, acceptRanges, existingFileSize, bufferSize));

            log.debug("Processed http response: " + fileDownloadResult);

            if (fileDownloadResult.hasError())
            {
                throw fileDownloadResult.getDownloadException();
            }
            else if (fileDownloadResult.isDownloadCanceled() || outputFile.length() < contentLength)
            {
                // A canceled read leaves the file short and is reported as interrupted; download()
                // then stays silent because cancel() already published the failure.
                throw new DownloadException(DownloadErrorConstants.ERROR_DOWNLOAD_INTERRUPTED);
            }
            else if (outputFile.length() > contentLength)
            {
                throw new DownloadException(DownloadErrorConstants.ERROR_DOWNLOADED_SIZE_TOO_BIG);
            }
        }
        catch (final RestClientException e)
        {
            // Transport and HTTP errors raised by RestTemplate itself become a request-failed
            // DownloadException.
            throw new DownloadException(DownloadErrorConstants.ERROR_DOWNLOAD_REQUEST_FAILED, e);
        }
    }

    /**
     * Request callback for the GET: sets Range from the offset to contentLength, e.g.
     * bytes=400000-1000000, or bytes=0-1000000 for a fresh start; a null request or header map
     * leaves the request as is.
     */
    protected void setHttpHeaders(final long existingFileSize, final long contentLength, final ClientHttpRequest clientHttpRequest)
    {
        if (clientHttpRequest != null && clientHttpRequest.getHeaders() != null)
        {
            clientHttpRequest.getHeaders().set(HttpHeaders.RANGE, String.format("bytes=%d-%d", existingFileSize, contentLength));
        }
    }

    /**
     * Response extractor for the GET: validates the response, then copies the body into the
     * partial file buffer by buffer, updating the byte count and publishing progress per chunk. A
     * DownloadException is returned inside the result with the bytes counted so far rather than
     * thrown.
     */
    protected FileDownloadResult readResponse(final ClientHttpResponse clientHttpResponse, final File outputFile, final boolean acceptRanges, final long existingFileSize, final int bufferSize)
    {
        // Counts from the offset so the stored total includes bytes written by earlier attempts.
        long bytesDownloaded = existingFileSize;

        try
        {
            assertValidResponse(clientHttpResponse);

            // Append mode is used only when resuming from an offset. Otherwise the partial file is
            // truncated and rewritten from the start. The exclusive lock is held for the whole
            // write. A lock already held in this JVM raises OverlappingFileLockException, while one
            // held by another process makes lock() wait.
            try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile, existingFileSize > 0); FileChannel fileChannel = fileOutputStream.getChannel(); FileLock fileLock = fileChannel.lock())
            {
                if (fileLock == null || !fileLock.isValid())
                {
                    throw new DownloadException(DownloadErrorConstants.ERROR_COULD_NOT_LOCK_PARTIAL_FILE);
                }

                try (InputStream inputStream = clientHttpResponse.getBody())
                {
                    // Each read may return fewer bytes than the buffer holds, so only bytesRead
                    // bytes are written and counted.
                    final byte[] buffer = new byte[bufferSize];
                    int bytesRead;
                    // The cancel flag is checked before each read, so a cancel takes effect once
                    // the chunk being read at that moment has been written.
                    while (!downloadCanceled && (bytesRead = inputStream.read(buffer)) != -1)
                    {
                        fileOutputStream.write(buffer, 0, bytesRead);
                        bytesDownloaded += bytesRead;
                        fileDownload.setBytesDownloaded(bytesDownloaded);
                        notifyDownloadProgress();
                    }
                }
                catch (final IOException e)
                {
                    // Read or write failures while copying are reported as a server-response read
                    // error.
                    throw new DownloadException(DownloadErrorConstants.ERROR_TO_READ_SERVER_RESPONSE, e);
                }
            }
            catch (OverlappingFileLockException | IOException e)
            {
                // Failures opening the file, taking the lock or closing the file resources end up
                // here as a lock error.
                throw new DownloadException(DownloadErrorConstants.ERROR_COULD_NOT_LOCK_PARTIAL_FILE, e);
            }
        }
        catch (final DownloadException e)
        {
            return new FileDownloadResult(downloadCanceled, bytesDownloaded, e);
        }

        // The closing progress event is published only on the path without a DownloadException.
        notifyDownloadProgress();

        return new FileDownloadResult(downloadCanceled, bytesDownloaded);
    }

    /**
     * Rejects a missing response, a non-2xx status (appended to the message) or a missing body; an
     * IOException while reading status or body is reported as an invalid response.
     */
    private void assertValidResponse(final ClientHttpResponse clientHttpResponse) throws DownloadException
    {
        try
        {
            if (clientHttpResponse == null)
            {
                throw new DownloadException(DownloadErrorConstants.ERROR_SERVER_RESPONSE_INVALID);
            }

            if (!clientHttpResponse.getStatusCode().is2xxSuccessful())
            {
                final String message = DownloadErrorConstants.ERROR_SERVER_RESPONSE_NOT_SUCCESS + clientHttpResponse.getStatusCode();
                throw new DownloadException(message);
            }

            if (clientHttpResponse.getBody() == null)
            {
                throw new DownloadException(DownloadErrorConstants.ERROR_SERVER_RESPONSE_HAS_NO_BODY);
            }
        }
        catch (final IOException e)
        {
            throw new DownloadException(DownloadErrorConstants.ERROR_SERVER_RESPONSE_INVALID, e);
        }
    }

    /**
     * File.renameTo signals failure only by returning false, which is turned into a
     * DownloadException so the caller reports it.
     */
    private void renamePartialFile(final File partialFile, final File localFile) throws DownloadException
    {
        if (!partialFile.renameTo(localFile))
        {
            throw new DownloadException(DownloadErrorConstants.ERROR_COULD_NOT_RENAME_PARTIAL_FILE);
        }
    }

    /**
     * The event carries only this task; the current byte counts are on its FileDownload.
     */
    private void notifyDownloadProgress()
    {
        eventPublisher.publishEvent(new FileDownloadProgressEvent(this));
    }

    /**
     * Sets FAILED before publishing, so listeners of the event already see the final status.
     */
    private void notifyDownloadException(final DownloadException downloadException)
    {
        log.error("Download failed", downloadException);
        fileDownload.setDownloadStatus(FileDownloadStatus.FAILED);
        eventPublisher.publishEvent(new FileDownloadFailedEvent(this, downloadException));
    }

    /**
     * Sets COMPLETED before publishing, matching the order used for failures.
     */
    private void notifyDownloadCompleted(final File localFile)
    {
        log.info("Download completed: " + localFile.getAbsolutePath());
        fileDownload.setDownloadStatus(FileDownloadStatus.COMPLETED);
        eventPublisher.publishEvent(new FileDownloadCompletedEvent(this));
    }

    public FileDownload getFileDownload()
    {
        return fileDownload;
    }

    public void setFileDownload(final FileDownload fileDownload)
    {
        this.fileDownload = fileDownload;
    }

    public DownloadFileListener getDownloadFileListener()
    {
        return downloadFileListener;
    }

    public void setDownloadFileListener(final DownloadFileListener downloadFileListener)
    {
        this.downloadFileListener = downloadFileListener;
    }

    /**
     * Sets the flag before reporting, so the read loop stops at its next check and download()
     * skips its own failure report. The interrupted failure event is published at once on the
     * calling thread.
     */
    public void cancel()
    {
        log.info("Download canceled: " + this.fileDownload);
        this.downloadCanceled = true;
        notifyDownloadException(new DownloadException(DownloadErrorConstants.ERROR_DOWNLOAD_INTERRUPTED));
    }

    public boolean isDownloadCanceled()
    {
        return downloadCanceled;
    }

    protected void setDownloadCanceled(final boolean downloadCanceled)
    {
        this.downloadCanceled = downloadCanceled;
    }

    /**
     * Derived only from fileDownload, consistent with equals.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 31 * Objects.hash(fileDownload);
        return result;
    }

    /**
     * Two tasks are equal when they are the same class and hold equal FileDownload values,
     * whatever their cancel state.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        final FileDownloadTask other = (FileDownloadTask) obj;
        return Objects.equals(fileDownload, other.fileDownload);
    }

    @Override
    public String toString()
    {
        return "FileDownloadTask [fileDownload=" + fileDownload + ", downloadCanceled=" + downloadCanceled + "]";
    }
}
