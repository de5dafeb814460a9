/*
 * Exposes the installation endpoints as Spark Route objects. Most routes read a JSON body, find
 * the matching stored Update by product code and id, and then either pass it to the download,
 * install or postpone use case or change it and save it through the update repository. Routes that
 * record installation progress or failure publish events after saving. Each route catches any
 * exception and answers 500 with the exception message. A blank body or an unknown update also
 * gets a 500 with an invalid-request message.
 */
package com.dranobex.download.client.update.adapter.in;

import com.dranobex.download.client.event.UpdateChangedEvent;
import com.dranobex.download.client.handler.TaskHandler;
import com.dranobex.download.client.pushevent.DataRefreshedEvent;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.IdentificationSupport;
import com.dranobex.download.client.support.JsonSupport;
import com.dranobex.download.client.support.SparkUtils;
import com.dranobex.download.client.task.CheckForInstallationResultTask;
import com.dranobex.download.client.update.adapter.dto.CheckForInstallingUpdateResponse;
import com.dranobex.download.client.update.adapter.dto.InstallationResultDto;
import com.dranobex.download.client.update.adapter.dto.InstallationStatusDto;
import com.dranobex.download.client.update.adapter.dto.PostponeUpdateRequest;
import com.dranobex.download.client.update.adapter.dto.ScheduleUpdateRequest;
import com.dranobex.download.client.update.adapter.dto.UpdateDto;
import com.dranobex.download.client.update.application.port.in.DownloadUpdateUseCase;
import com.dranobex.download.client.update.application.port.in.InstallUpdateUseCase;
import com.dranobex.download.client.update.application.port.in.PostponeUpdateUseCase;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.InstallationStatus;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.download.client.update.domain.Update;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

import spark.Route;

@Component
public class InstallationApi {

    private static final Logger logger = LoggerFactory.getLogger(InstallationApi.class);

    private CheckForInstallationResultTask checkForInstallationResultTask;
    private TaskHandler taskHandler;
    /**
     * Supplies the delay amount and unit used after a failed installation.
     */
    private ConfigurationService configurationService;
    /**
     * Publishes UpdateChangedEvent and DataRefreshedEvent after installation state has been saved.
     */
    private ApplicationEventPublisher eventPublisher;
    private String logId; // identifier put into the logging context of each request

    private DownloadUpdateUseCase downloadUpdateUseCase;
    private InstallUpdateUseCase installUpdateUseCase;
    private PostponeUpdateUseCase postponeUpdateUseCase;
    /**
     * Source of every update these routes act on, and the store used by routes that change an
     * update directly.
     */
    private UpdateRepository updateRepository;

    @Autowired
    public InstallationApi(CheckForInstallationResultTask checkForInstallationResultTask,
                            TaskHandler taskHandler,
                            ConfigurationService configurationService,
                            ApplicationEventPublisher eventPublisher,
                            DownloadUpdateUseCase downloadUpdateUseCase,
                            InstallUpdateUseCase installUpdateUseCase,
                            PostponeUpdateUseCase postponeUpdateUseCase,
                            UpdateRepository updateRepository) {
        super();
        this.checkForInstallationResultTask = checkForInstallationResultTask;
        this.taskHandler = taskHandler;
        this.configurationService = configurationService;
        this.eventPublisher = eventPublisher;
        this.downloadUpdateUseCase = downloadUpdateUseCase;
        this.installUpdateUseCase = installUpdateUseCase;
        this.postponeUpdateUseCase = postponeUpdateUseCase;
        this.updateRepository = updateRepository;

        // The id is created once when the bean is built, so every request handled by this instance
        // logs under the same value.
        logId = IdentificationSupport.getId();
    }

    /**
     * Only queues the shared result-check task and answers at once, so "scheduled" means the task
     * was queued, not that it has run.
     */
    public Route checkForResults = (request, response) -> {
        try {
            MDC.put(ApplicationConstants.TASK_ID, logId);
            logger.info("Check for installation results requested");
            taskHandler.queueTask(checkForInstallationResultTask);
            logger.info("Check for installation results scheduled");

            return SparkUtils.respond(response, HttpStatus.OK, "scheduled");
        } catch (Exception e) {
            logger.error("Error to execute DRANOBEX Download Client's check for installation result: " + e.getMessage(), e);
            return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
        }
    };

    /**
     * Responds OK as soon as the download use case returns. A blank body, or a body whose product
     * code and id match no stored update, falls through to the 500 invalid-request answer below.
     */
    public Route download = (request, response) -> {
        try {
            MDC.put(ApplicationConstants.TASK_ID, logId);
            String requestBody = request.body();
            if (StringUtils.isNotBlank(requestBody)) {
                // The body is mapped onto UpdateDto, but only its product code and id are used
                // afterwards.
                UpdateDto updateDto = JsonSupport.convertFromJson(requestBody, UpdateDto.class);
                Update update = getUpdateFromUpdateRepository(updateDto);
                if (update != null) {
                    downloadUpdateUseCase.download(update);
                    return SparkUtils.respond(response, HttpStatus.OK, "Downloading update");
                }
            }
            return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: Invalid request body");
        } catch (Exception e) {
            logger.error("Error to execute DRANOBEX Download Client's download package update: " + e.getMessage(), e);
            return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
        }
    };

    /**
     * Same lookup and fallbacks as download, but the found update goes to the install use case and
     * the reply reads Started installation.
     */
    public Route install = (request, response) -> {
        try {
            MDC.put(ApplicationConstants.TASK_ID, logId);
            String requestBody = request.body();
            if (StringUtils.isNotBlank(requestBody)) {
                UpdateDto updateDto = JsonSupport.convertFromJson(requestBody, UpdateDto.class);
                Update update = getUpdateFromUpdateRepository(updateDto);
                if (update != null) {
                    installUpdateUseCase.install(update);
                    return SparkUtils.respond(response, HttpStatus.OK, "Started installation");
                }
            }
            return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: Invalid request body");
        } catch (Exception e) {
            logger.error("Error to execute DRANOBEX Download Client's install package update: " + e.getMessage(), e);
            return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
        }
    };

    /**
     * Sets the requested installation date on the found update and saves it directly. This route
     * publishes no event.
     */
    public Route schedule = (request, response) -> {
        try {
            MDC.put(ApplicationConstants.TASK_ID, logId);
            String requestBody = request.body();
            if (StringUtils.isNotBlank(requestBody)) {
                ScheduleUpdateRequest scheduleUpdateRequest = JsonSupport.convertFromJson(requestBody, ScheduleUpdateRequest.class);
                // The update is identified through the nested update object of the request, of
                // which only product code and id are read.
                Update update = getUpdateFromUpdateRepository(scheduleUpdateRequest.update());
                if (update != null) {
                    update.setScheduledInstallationDate(scheduleUpdateRequest.scheduledInstallationDate());
                    updateRepository.save(update);
                    return SparkUtils.respond(response, HttpStatus.OK, "Scheduled installation for " + scheduleUpdateRequest.scheduledInstallationDate());
                }
            }
            return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: Invalid request body");
        } catch (Exception e) {
            logger.error("Error to execute DRANOBEX Download Client's schedule package update installation: " + e.getMessage(), e);
            return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
        }
    };

    /**
     * Read-only and needs no body. It asks the repository whether any update is installing and
     * returns that flag wrapped in a response object, without setting the logging context.
     */
    public Route checkForInstallingUpdate = (request, response) -> {
        try {
            boolean installing = updateRepository.hasAnyUpdatesInstalling();

            CheckForInstallingUpdateResponse checkForInstallingUpdateResponse = new CheckForInstallingUpdateResponse(installing);
            return SparkUtils.respond(response, HttpStatus.OK, checkForInstallingUpdateResponse);
        } catch (Exception e) {
            logger.error("Error to execute DRANOBEX Download Client's check for installing update: " + e.getMessage(), e);
            return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
        }
    };

    /**
     * The hours value goes unchanged to the postpone use case and is echoed back, so hours 2
     * yields the reply "Postponed installation for 2 hour(s)".
     */
    public Route postpone = (request, response) -> {
        try {
            MDC.put(ApplicationConstants.TASK_ID, logId);
            String requestBody = request.body();
            if (StringUtils.isNotBlank(requestBody)) {
                PostponeUpdateRequest postponeUpdateRequest = JsonSupport.convertFromJson(requestBody, PostponeUpdateRequest.class);
                Update update = getUpdateFromUpdateRepository(postponeUpdateRequest.update());
                // A postpone request for an unknown update gets the same invalid-request 500 as a
                // blank body.
                if (update != null) {
                    postponeUpdateUseCase.postpone(update, postponeUpdateRequest.hours());
                    return SparkUtils.respond(response, HttpStatus.OK, "Postponed installation for " + postponeUpdateRequest.hours() + " hour(s)");
                }
            }
            return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: Invalid request body");
        } catch (Exception e) {
            logger.error("Error to execute DRANOBEX Download Client's install package update: " + e.getMessage(), e);
            return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
        }
    };

    /**
     * Records a failed installation reported by the caller. The update becomes INSTALLATION_FAILED
     * and visible again, and its installation is delayed by the configured amount and unit. The
     * reported step, error and return code are stored, and the attempt is finished before saving.
     */
    public Route setAndSaveFailedInstallationStatus = (request, response) -> {
        try {
            MDC.put(ApplicationConstants.TASK_ID, logId);
            String requestBody = request.body();
            if (StringUtils.isNotBlank(requestBody)) {
                InstallationResultDto installationResultDto = JsonSupport.convertFromJson(requestBody, InstallationResultDto.class);
                Update update = getUpdateFromUpdateRepository(installationResultDto.update());
                if (update != null) {
                    update.setStatus(Status.INSTALLATION_FAILED);
                    update.setVisible(true);
                    update.delayInstallation(configurationService.getInstallationFailedDelay(), configurationService.getInstallationFailedDelayUnit());
                    updateInstallationStatus(update, installationResultDto.installationStep(), installationResultDto.installationError(), installationResultDto.returnCode());
                    update.finishInstallationAttempt();

                    // The save comes before both events, so the stored update already holds the
                    // failed state when they are published. Both an UpdateChangedEvent for this
                    // update and a general refresh event are sent.
                    updateRepository.save(update);

                    eventPublisher.publishEvent(new UpdateChangedEvent(update));
                    eventPublisher.publishEvent(new DataRefreshedEvent());

                    return SparkUtils.respond(response, HttpStatus.OK, "Saved failed installation status of package update " + update.getId());
                }
            }
            return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: Invalid request body");
        } catch (Exception e) {
            logger.error("Error to execute DRANOBEX Download Client's setAndSaveFailedInstallationStatus: " + e.getMessage(), e);
            return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
        }
    };

    /**
     * Receives progress reports. The update is looked up by the DTO's own productCode and updateId
     * fields rather than through a nested update object.
     */
    public Route updateInstallationStatus = (request, response) -> {
        try {
            MDC.put(ApplicationConstants.TASK_ID, logId);
            String requestBody = request.body();
            if (StringUtils.isNotBlank(requestBody)) {
                InstallationStatusDto installationStatusDto = JsonSupport.convertFromJson(requestBody, InstallationStatusDto.class);
                Update update = updateRepository.findUpdateById(installationStatusDto.productCode(), installationStatusDto.updateId());
                if (update != null) {
                    update.updateInstallationStatus(installationStatusDto);
                    // A report arriving while the update is still INITIALIZING moves it to
                    // INSTALLING. Any other status is left as it is here.
                    if (update.getStatus() == Status.INITIALIZING) {
                        update.setStatus(Status.INSTALLING);
                    }
                    updateRepository.save(update);

                    // Only the general refresh event is published here, not an UpdateChangedEvent
                    // as in the failed-status route.
                    eventPublisher.publishEvent(new DataRefreshedEvent());
                    return SparkUtils.respond(response, HttpStatus.OK, "Installation status updated for update " + update.getTitle());
                }
            }
            return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: Invalid request body");
        } catch(Exception e) {
            logger.error("Error occured while trying to update installation status: " + e.getMessage(), e);
            return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR, "ERROR: " + e.getMessage());
        }
    };

    /**
     * Looks up the update by the DTO's product code and id. Each caller treats a null result as an
     * invalid request and answers 500.
     */
    private Update getUpdateFromUpdateRepository(UpdateDto updateDto) {
        return updateRepository.findUpdateById(updateDto.productCode(), updateDto.id());
    }

    /**
     * Writes the step, error text and result code onto the update's installation status. The
     * caller then finishes the attempt and saves the update.
     */
    private void updateInstallationStatus(Update update, String installationStep, String installationError, int resultCode) {
        InstallationStatus installationStatus = update.getInstallationStatus();
        installationStatus.setCurrentTask(installationStep);
        installationStatus.setExceptions(installationError);
        installationStatus.setResultCode(resultCode);
    }

}
