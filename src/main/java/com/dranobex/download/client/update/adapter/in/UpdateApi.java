/*
 * Serves the update agent's local HTTP endpoints as Spark Route lambdas, stored as public fields
 * so a router can register them. Each route first tags the logging context with the instance's
 * logId. It then reads a path id or a JSON/metadata body and resolves an Update through the
 * UpdateRepository. The result is returned as a JSON value via SparkUtils.respond, as
 * JAXB-marshalled XML, or as plain text. The invalidate, reset and disableSilentInstallation
 * routes change the Update and save it back; download hands the Update to DownloadUpdateUseCase.
 * Every route catches Exception and answers 500 with "ERROR: " plus the exception message.
 */
package com.dranobex.download.client.update.adapter.in;

import com.dranobex.download.client.pushevent.OpenUIEvent;
import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.FileUtils;
import com.dranobex.download.client.support.IdentificationSupport;
import com.dranobex.download.client.support.JsonSupport;
import com.dranobex.download.client.support.SparkUtils;
import com.dranobex.download.client.ui.model.Screen;
import com.dranobex.download.client.update.adapter.dto.UpdateDto;
import com.dranobex.download.client.update.adapter.dto.UpdateDtoTransformer;
import com.dranobex.download.client.update.application.port.in.DownloadUpdateUseCase;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.CdnFileMetadata;
import com.dranobex.download.client.update.domain.CdnFileMetadataConstants;
import com.dranobex.download.client.update.domain.Update;
import com.dranobex.download.client.update.domain.UpdateDownloadStatus;
import com.dranobex.download.client.update.domain.UpdateLocalFile;
import com.dranobex.download.client.update.domain.UpdateStatus;
import com.dranobex.download.client.update.domain.UpdateType;
import com.dranobex.download.client.update.manifest.port.in.ConvertUpdateMetadataUseCase;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;

import java.io.StringWriter;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

import spark.Request;
import spark.Response;
import spark.Route;

/**
 * Spring builds this bean through the autowired constructor, so all collaborators are set before
 * any route lambda can run.
 */
@Component
public class UpdateApi {

    private static final Logger logger = LoggerFactory.getLogger(UpdateApi.class);

    /**
     * Fixed response bodies shared by several routes, so clients see identical text for the same
     * failure across endpoints.
     */
    private static final String ERROR_NOT_AN_ECU_SOFTWARE_METADATA_UPDATE = "ERROR: Not an ECU Software metadata update";
    private static final String ERROR_INVALID_REQUEST = "ERROR: Invalid request";
    private static final String ERROR_INVALID_REQUEST_BODY = "ERROR: Invalid request body";
    private static final String ERROR_UPDATE_NOT_FOUND = "ERROR: Update not found";
    private static final String ERROR_UPDATE_NOT_DOWNLOADED = "ERROR: Update not downloaded";

    private UpdateRepository updateRepository;
    private DownloadUpdateUseCase downloadUpdateUseCase;
    private ApplicationEventPublisher eventPublisher;
    private UpdateDtoTransformer updateDtoTransformer;
    /**
     * Used only by getId, to turn the raw request body into a CdnFileMetadata whose hash is then
     * looked up in the repository.
     */
    private ConvertUpdateMetadataUseCase<CdnFileMetadata> getCdnFileMetadataAdapter;
    private FileUtils fileUtils;

    /**
     * One value per bean instance, not per request, so log lines from every request handled by
     * this bean carry the same task id.
     */
    private String logId;

    @Autowired
    public UpdateApi(final UpdateRepository updateRepository, final DownloadUpdateUseCase downloadUpdateUseCase, final ApplicationEventPublisher eventPublisher,
                     final UpdateDtoTransformer updateDtoTransformer, final ConvertUpdateMetadataUseCase<CdnFileMetadata> getCdnFileMetadataAdapter, final FileUtils fileUtils) {
        this.updateRepository = updateRepository;
        this.downloadUpdateUseCase = downloadUpdateUseCase;
        this.eventPublisher = eventPublisher;
        this.updateDtoTransformer = updateDtoTransformer;
        this.getCdnFileMetadataAdapter = getCdnFileMetadataAdapter;
        this.fileUtils = fileUtils;
        // Taken once here; the routes only read it when putting it into the MDC.
        this.logId = IdentificationSupport.getId();
    }

    /**
     * Answers a single boolean: true when at least one update is pending installation or
     * installing; the installing query runs only if the pending query returned false, because ||
     * short-circuits.
     */
    public Route hasAvailable =
        (Request request, Response response) -> {
            try {
                // MDC is thread-local, so the id is set again on whichever request thread runs the
                // route; it is never removed here.
                MDC.put(ApplicationConstants.TASK_ID, this.logId);
                return SparkUtils.respond(response, HttpStatus.OK, this.updateRepository.hasAnyUpdatesPendingInstall() || this.updateRepository.hasAnyUpdatesInstalling());
            } catch (final Exception e) {
                logger.error("Error to execute Acme Update Agent's get available updates: " + e.getMessage(), e);
                return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
            }
        };

    /**
     * Triggers the UI to open the updates screen by publishing an OpenUIEvent, then answers 200
     * with the text "OK"; what opens the screen is up to the event's listeners.
     */
    public Route showAvailable =
            (Request request, Response response) -> {
                try {
                    MDC.put(ApplicationConstants.TASK_ID, this.logId);
                    eventPublisher.publishEvent(new OpenUIEvent(Screen.UPDATES));
                    return SparkUtils.respond(response, HttpStatus.OK, HttpStatus.OK.name());
                } catch (final Exception e) {
                    logger.error("Error to execute Acme Update Agent's get available updates: " + e.getMessage(), e);
                    return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
                }
            };

    /**
     * Lists visible updates that are downloading, pending installation or installing, as DTOs
     * sorted ascending by id.
     */
    public Route getAvailable =
        (Request request, Response response) -> {
            try {
                MDC.put(ApplicationConstants.TASK_ID, this.logId);
                // Filters run before sorting and mapping, so only matching updates are converted;
                // an empty repository result yields an empty list with status 200, not 404.
                return SparkUtils.respond(response, HttpStatus.OK, this.updateRepository.findActive().stream().filter(update -> update.isVisible())
                                                                    .filter(update -> update.isDownloading() || update.isPendingInstallation() || update.isInstalling())
                                                                        .sorted((update1,update2) -> update1.getId().compareTo(update2.getId())).map(u->this.updateDtoTransformer.transform(u)).collect(Collectors.toList()));
            } catch (final Exception e) {
                logger.error("Error to execute Acme Update Agent's get available updates: " + e.getMessage(), e);
                return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
            }
        };

    /**
     * Lists installed updates sorted by id; unlike getAvailable there is no visibility filter, so
     * hidden installed updates are included.
     */
    public Route getInstalled =
            (Request request, Response response) -> {
                try {
                    MDC.put(ApplicationConstants.TASK_ID, this.logId);
                    return SparkUtils.respond(response, HttpStatus.OK, this.updateRepository.findActive().stream().filter(update -> update.isInstalled())
                            .sorted((update1,update2) -> update1.getId().compareTo(update2.getId())).map(u->this.updateDtoTransformer.transform(u)).collect(Collectors.toList()));
                } catch (final Exception e) {
                    logger.error("Error to execute Acme Update Agent's get installed updates: " + e.getMessage(), e);
                    return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
                }
            };

    /**
     * Reduces all active updates to one UpdateStatus, preferring non-optional updates over
     * optional ones.
     */
    public Route getStatus =
        (Request request, Response response) -> {
            try {
                MDC.put(ApplicationConstants.TASK_ID, this.logId);
                final Collection<Update> pendingUpdates = this.updateRepository.findActive();
                // First tier: among visible, pending, non-optional updates, the one with the
                // earliest installation deadline is chosen; a null deadline would make compareTo
                // throw, which ends in the 500 branch.
                Update pendingUpdate = pendingUpdates.stream().filter(u -> u.isVisible() && u.isPendingInstallation()).filter(u -> u.getType() != UpdateType.OPTIONAL).min((u1, u2) -> u1.getInstallationDeadlineDate().compareTo(u2.getInstallationDeadlineDate())).orElse(null);
                // Stays NO_UPDATES only when neither tier finds a visible pending update.
                UpdateStatus updateStatus = UpdateStatus.NO_UPDATES;
                if (pendingUpdate != null) {
                    // isAfter is strict, so a deadline equal to now counts as expired. Example: a
                    // mandatory update due yesterday and an optional one due tomorrow give
                    // UPDATES_EXPIRED, because the optional tier is never consulted once a
                    // non-optional update exists.
                    updateStatus = pendingUpdate.getInstallationDeadlineDate().isAfter(LocalDateTime.now()) ? UpdateStatus.UPDATES_AVAILABLE : UpdateStatus.UPDATES_EXPIRED;
                } else {
                    // Second tier, reached only when no non-optional candidate exists: the same
                    // earliest-deadline selection restricted to OPTIONAL updates.
                    pendingUpdate = pendingUpdates.stream().filter(u -> u.isVisible() && u.isPendingInstallation()).filter(u -> u.getType() == UpdateType.OPTIONAL).min((u1, u2) -> u1.getInstallationDeadlineDate().compareTo(u2.getInstallationDeadlineDate())).orElse(null);
                    if (pendingUpdate != null) {
                        updateStatus = pendingUpdate.getInstallationDeadlineDate().isAfter(LocalDateTime.now()) ? UpdateStatus.OPTIONAL_UPDATES_AVAILABLE : UpdateStatus.OPTIONAL_UPDATES_EXPIRED;
                    }
                }
                // The enum is returned directly instead of through SparkUtils.respond, so the body
                // is its plain string form, not JSON.
                response.type("text/plain");
                response.status(HttpStatus.OK.value());
                return updateStatus;
            } catch (final Exception e) {
                logger.error("Error to execute Acme Update Agent's get available updates: " + e.getMessage(), e);
                return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
            }
        };


    /**
     * Looks up one update by the productCode and id pair taken from a JSON UpdateDto body; other
     * DTO fields are ignored.
     */
    public Route getUpdate =
            (Request request, Response response) -> {
                try {
                    MDC.put(ApplicationConstants.TASK_ID, this.logId);
                    final String requestBody = request.body();
                    // A blank body gives 400, while unparsable JSON throws inside convertFromJson
                    // and ends as a 500 in the catch block.
                    if (StringUtils.isNotBlank(requestBody)) {
                        final UpdateDto record = JsonSupport.convertFromJson(requestBody, UpdateDto.class);
                        final Update update = this.updateRepository.findUpdateById(record.productCode(), record.id());
                        if (update != null) {
                            return SparkUtils.respond(response, HttpStatus.OK, this.updateDtoTransformer.transform(update));
                        } else {
                            return SparkUtils.respond(response, HttpStatus.NOT_FOUND, ERROR_UPDATE_NOT_FOUND);
                        }
                    }else{
                        return SparkUtils.respond(response, HttpStatus.BAD_REQUEST, ERROR_INVALID_REQUEST_BODY);
                    }
                } catch (final Exception e) {
                    logger.error("Error to execute Acme Update Agent's get update: " + e.getMessage(), e);
                    return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
                }
            };

    /**
     * Maps a metadata body to an update id by matching the metadata's hash value against each
     * update's HASH_VALUE additional property.
     */
    public Route getId =
        (Request request, Response response) -> {
            try {
                MDC.put(ApplicationConstants.TASK_ID, this.logId);
                final String requestBody = request.body();
                if(StringUtils.isNotBlank(requestBody)) {
                    // The adapter parses the whole body; a parse failure or a missing hash object
                    // throws and becomes a 500 rather than a 400.
                    final CdnFileMetadata cdnFileMetadata = this.getCdnFileMetadataAdapter.convert(requestBody);
                    // Several updates can share a hash; max by release date keeps the most
                    // recently released one. Example: releases on the 1st and the 5th with the
                    // same hash give the id of the 5th.
                    final Update update = this.updateRepository.findAllByAdditionalPropertyNameAndPropertyValue(CdnFileMetadataConstants.HASH_VALUE, cdnFileMetadata.getHash().getValue()).stream()
                                                    .max((u1, u2) -> u1.getReleaseDate().compareTo(u2.getReleaseDate())).orElse(null);
                    if (update != null) {
                        response.type("text/plain");
                        response.status(HttpStatus.OK.value());
                        // The id is returned as plain text, not JSON, so callers can use the body
                        // directly as the path id of the id-based routes.
                        return update.getId();
                    } else {
                        return SparkUtils.respond(response, HttpStatus.NOT_FOUND, ERROR_UPDATE_NOT_FOUND);
                    }
                }else{
                    return SparkUtils.respond(response, HttpStatus.BAD_REQUEST, ERROR_INVALID_REQUEST_BODY);
                }
            } catch (final Exception e) {
                logger.error("Error to execute Acme Update Agent's get update: " + e.getMessage(), e);
                return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
            }
        };

    /**
     * Permanently disables an ECU software metadata update identified by the path parameter, after
     * removing its files.
     */
    public Route invalidate =
        (Request request, Response response) -> {
            try {
                MDC.put(ApplicationConstants.TASK_ID, this.logId);
                final String updateId = request.params("id");
                if (StringUtils.isBlank(updateId)) {
                    return SparkUtils.respond(response, HttpStatus.BAD_REQUEST, ERROR_INVALID_REQUEST);
                }
                // The lookup here uses the id alone, unlike the body-based routes that pass
                // productCode and id together.
                final Update update = this.updateRepository.findUpdateById(updateId);
                if (update == null) {
                    return SparkUtils.respond(response, HttpStatus.NOT_FOUND, ERROR_UPDATE_NOT_FOUND);
                }
                // Only ECU software metadata installers may be invalidated; other updates are
                // rejected with 400 and left untouched.
                if (!update.getInstaller().isEcuSoftwareMetadata()) {
                    return SparkUtils.respond(response, HttpStatus.BAD_REQUEST, ERROR_NOT_AN_ECU_SOFTWARE_METADATA_UPDATE);
                }
                // Files are removed before the state change; if removal throws, disable and save
                // are skipped and the stored update keeps its previous state.
                fileUtils.removeUpdateFiles(update);
                update.disable();
                // The change made by disable() reaches storage only through this save; without it
                // the in-memory change would be lost.
                this.updateRepository.save(update);
                return SparkUtils.respond(response, HttpStatus.OK, "Update " + updateId + " has been invalidated");
            } catch (final Exception e) {
                logger.error("Error to execute Acme Update Agent's invalidate update: " + e.getMessage(), e);
                return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
            }
        };

    /**
     * Same checks and sequence as invalidate, but calls update.reset() instead of disable(), so
     * the stored update is reset rather than disabled.
     */
    public Route reset =
            (Request request, Response response) -> {
                try {
                    MDC.put(ApplicationConstants.TASK_ID, this.logId);
                    final String updateId = request.params("id");
                    if (StringUtils.isBlank(updateId)) {
                        return SparkUtils.respond(response, HttpStatus.BAD_REQUEST, ERROR_INVALID_REQUEST);
                    }
                    final Update update = this.updateRepository.findUpdateById(updateId);
                    if (update == null) {
                        return SparkUtils.respond(response, HttpStatus.NOT_FOUND, ERROR_UPDATE_NOT_FOUND);
                    }
                    if (!update.getInstaller().isEcuSoftwareMetadata()) {
                        return SparkUtils.respond(response, HttpStatus.BAD_REQUEST, ERROR_NOT_AN_ECU_SOFTWARE_METADATA_UPDATE);
                    }
                    // As in invalidate, a failure while removing files aborts before reset and
                    // save, and the route answers 500.
                    fileUtils.removeUpdateFiles(update);
                    update.reset();
                    this.updateRepository.save(update);
                    return SparkUtils.respond(response, HttpStatus.OK, "Update " + updateId + " has been reset");
                } catch (final Exception e) {
                    logger.error("Error to execute Acme Update Agent's invalidate update: " + e.getMessage(), e);
                    return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
                }
            };

    /**
     * Reports an update's status and download status as XML, looked up by path id.
     */
    public Route getUpdateStatus =
            (Request request, Response response) -> {
                try {
                    MDC.put(ApplicationConstants.TASK_ID, this.logId);
                    final String updateId = request.params("id");
                    // A blank id gives 400 with the invalid-body message even though the id comes
                    // from the path, not the body.
                    if (StringUtils.isNotBlank(updateId)) {
                        final Update update = this.updateRepository.findUpdateById(updateId);
                        if (update != null) {
                            final UpdateDownloadStatus updateDownloadStatus = new UpdateDownloadStatus(update.getStatus(), update.getDownloadStatus());
                            // A JAXBContext is built on every call; UpdateDownloadStatus must be
                            // JAXB-bindable or newInstance throws and the route returns 500.
                            final Marshaller jaxbMarshaller = JAXBContext.newInstance(UpdateDownloadStatus.class).createMarshaller();
                            final StringWriter stringWriter = new StringWriter();
                            jaxbMarshaller.marshal(updateDownloadStatus, stringWriter);
                            response.type("application/xml");
                            response.status(HttpStatus.OK.value());
                            return stringWriter.toString();
                        } else {
                            return SparkUtils.respond(response, HttpStatus.NOT_FOUND, ERROR_UPDATE_NOT_FOUND);
                        }
                    }else{
                        return SparkUtils.respond(response, HttpStatus.BAD_REQUEST, ERROR_INVALID_REQUEST_BODY);
                    }
                } catch (final Exception e) {
                    logger.error("Error to execute Acme Update Agent's invalidate update: " + e.getMessage(), e);
                    return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
                }
            };

    /**
     * Starts a download for the update named by productCode and id in a JSON body.
     */
    public Route download =
        (Request request, Response response) -> {
            try {
                MDC.put(ApplicationConstants.TASK_ID, this.logId);
                final String requestBody = request.body();
                if (StringUtils.isNotBlank(requestBody)) {
                    final UpdateDto updateDto = JsonSupport.convertFromJson(requestBody, UpdateDto.class);
                    final Update update = this.updateRepository.findUpdateById(updateDto.productCode(), updateDto.id());
                    if (update != null) {
                        // The "Downloading update" reply is sent only after download(update)
                        // returns; an exception from it becomes a 500 instead.
                        this.downloadUpdateUseCase.download(update);
                        return SparkUtils.respond(response, HttpStatus.OK, "Downloading update");
                    } else {
                        return SparkUtils.respond(response, HttpStatus.NOT_FOUND, ERROR_UPDATE_NOT_FOUND);
                    }
                }else{
                    return SparkUtils.respond(response, HttpStatus.BAD_REQUEST, ERROR_INVALID_REQUEST_BODY);
                }
            } catch (final Exception e) {
                logger.error("Error to execute Acme Update Agent's download package update: " + e.getMessage(), e);
                return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
            }
        };

    /**
     * Turns off silent installation for one update and persists it.
     */
    public Route disableSilentInstallation =
            (Request request, Response response) -> {
                try {
                    MDC.put(ApplicationConstants.TASK_ID, this.logId);
                    final String requestBody = request.body();
                    if (StringUtils.isNotBlank(requestBody)) {
                        final UpdateDto updateDto = JsonSupport.convertFromJson(requestBody, UpdateDto.class);
                        final Update update = this.updateRepository.findUpdateById(updateDto.productCode(), updateDto.id());
                        if (update != null) {
                            // The change is made on the installer reached through the update, and
                            // saving the update is what writes it back.
                            update.getInstaller().disableSilentInstallation();
                            this.updateRepository.save(update);
                            // The reply quotes the update's title, not its id, so the message text
                            // depends on stored title data.
                            return SparkUtils.respond(response, HttpStatus.OK, "Silent installation for update " + update.getTitle() + " was disabled");
                        } else {
                            return SparkUtils.respond(response, HttpStatus.NOT_FOUND, ERROR_UPDATE_NOT_FOUND);
                        }
                    }else{
                        return SparkUtils.respond(response, HttpStatus.BAD_REQUEST, ERROR_INVALID_REQUEST_BODY);
                    }
                } catch (final Exception e) {
                    logger.error("Error to execute Acme Update Agent's disable silent installation for update: " + e.getMessage(), e);
                    return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
                }
            };

    /**
     * Returns, as XML, the local file path of a downloaded update, chosen by installer type.
     */
    public Route getDownloadedFile =
        (Request request, Response response) -> {
            try {
                MDC.put(ApplicationConstants.TASK_ID, this.logId);
                final String updateId = request.params("id");
                if (StringUtils.isBlank(updateId)) {
                    return SparkUtils.respond(response, HttpStatus.BAD_REQUEST, ERROR_INVALID_REQUEST);
                }
                final Update update = this.updateRepository.findUpdateById(updateId);
                if (update == null) {
                    return SparkUtils.respond(response, HttpStatus.NOT_FOUND, ERROR_UPDATE_NOT_FOUND);
                }
                // An update that exists but is not downloaded also gives 404, with its own message
                // so clients can tell the two cases apart.
                if (!update.isDownloaded()) {
                    return SparkUtils.respond(response, HttpStatus.NOT_FOUND, ERROR_UPDATE_NOT_DOWNLOADED);
                }
                UpdateLocalFile updateLocalFile = null;
                // ECU software metadata updates keep their file path in the TARGET_FILE additional
                // property; all other installers use their own local path.
                if (update.getInstaller().isEcuSoftwareMetadata()) {
                    updateLocalFile = new UpdateLocalFile(update.findAdditionalProperty(CdnFileMetadataConstants.TARGET_FILE));
                } else {
                    updateLocalFile = new UpdateLocalFile(update.getInstaller().getLocalPath());
                }
                // Marshalled with a fresh JAXBContext on each request, like getUpdateStatus, and
                // returned with an application/xml content type.
                final Marshaller jaxbMarshaller = JAXBContext.newInstance(UpdateLocalFile.class).createMarshaller();
                final StringWriter stringWriter = new StringWriter();
                jaxbMarshaller.marshal(updateLocalFile, stringWriter);
                response.type("application/xml");
                response.status(HttpStatus.OK.value());
                return stringWriter.toString();
            } catch (final Exception e) {
                logger.error("Error to execute Acme Update Agent's get downloaded file: " + e.getMessage(), e);
                return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
            }
        };


}
