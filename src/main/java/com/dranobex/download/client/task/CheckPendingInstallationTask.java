/*
 * For each active update whose installer has been downloaded, decides which installation prompt
 * the user should see and publishes it as a ShowAlertMessageEvent. execute does nothing while
 * CheckForRunningInstallationCommand reports a running installation. Otherwise
 * checkPendingInstallations walks updateRepository.findActive, checks that the downloaded file
 * exists and passes its checksum, and then compares the installation deadline and the scheduled
 * date with the current time. A failed file check changes and saves the update and publishes
 * DataRefreshedEvent instead of a prompt.
 */
package com.dranobex.download.client.task;

import com.dranobex.download.client.command.impl.CheckForRunningInstallationCommand;
import com.dranobex.download.client.pushevent.DataRefreshedEvent;
import com.dranobex.download.client.pushevent.ShowAlertMessageEvent;
import com.dranobex.download.client.settings.service.UserSettingsService;
import com.dranobex.download.client.support.FileUtils;
import com.dranobex.download.client.ui.dto.AlertMessage;
import com.dranobex.download.client.ui.dto.AlertMessageType;
import com.dranobex.download.client.update.adapter.dto.UpdateDtoTransformer;
import com.dranobex.download.client.update.application.port.in.ValidateChecksumUseCase;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Installer;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.download.client.update.domain.Update;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype", proxyMode = ScopedProxyMode.NO)
public class CheckPendingInstallationTask extends Task {

    private static final Logger log = LoggerFactory.getLogger(CheckPendingInstallationTask.class);

    private UpdateRepository updateRepository;
    private ApplicationEventPublisher eventPublisher;
    private ValidateChecksumUseCase validateChecksumUseCase;
    private FileUtils fileUtils;
    private CheckForRunningInstallationCommand checkForRunningInstallationCommand;
    private UserSettingsService userSettingsService;
    private UpdateDtoTransformer updateDtoTransformer;

    @Autowired
    public CheckPendingInstallationTask(UpdateRepository updateRepository, ApplicationEventPublisher eventPublisher,
                                        ValidateChecksumUseCase validateChecksumUseCase, FileUtils fileUtils,
                                        CheckForRunningInstallationCommand checkForRunningInstallationCommand,
                                        UserSettingsService userSettingsService,
                                        UpdateDtoTransformer updateDtoTransformer) {
        this.updateRepository = updateRepository;
        this.eventPublisher = eventPublisher;
        this.validateChecksumUseCase = validateChecksumUseCase;
        this.fileUtils = fileUtils;
        this.checkForRunningInstallationCommand = checkForRunningInstallationCommand;
        this.userSettingsService = userSettingsService;
        this.updateDtoTransformer = updateDtoTransformer;
    }

    @Override
    protected void execute() {
        log.info("Running CheckPendingInstallationTask");

        if (canExecute()) {
            checkPendingInstallations();
        }

        log.info("Finished CheckPendingInstallationTask");
    }

    /**
     * A true result from the command means an installation is already in progress, so no prompts
     * are raised while it runs.
     */
    private boolean canExecute() {
        return !checkForRunningInstallationCommand.execute(null);
    }

    private void checkPendingInstallations() {
        for (Update update : updateRepository.findActive()) {
            if (update == null) {
                continue;
            }

            // The try wraps a single update, so an exception for one update is logged and the loop
            // moves on to the next.
            try {
                boolean isPendingInstall = update.isPendingInstallation();

                // Short-circuit order matters. The file and checksum checks can mark the update
                // failed, delete its file and save it, and they run only for updates pending
                // installation. The checksum is checked only after the file is known to exist.
                if (isPendingInstall && isUpdateFileAvailable(update) && isUpdateFileValid(update)) {
                    // getInstaller is non-null here because isUpdateFileAvailable returned true.
                    // Silent installation needs both installer support and the user setting.
                    boolean isSilentInstallationPossible = update.getInstaller().isSilentInstallation() &&
                            userSettingsService.isSilentInstallationEnabled();

                    // On the first run after the deadline, the flag is saved before the due-date
                    // message is shown, whatever the scheduled date. Later runs show that message
                    // again only once the scheduled date has also passed. Before the deadline, a
                    // passed scheduled date gives either the silent-installation prompt or the
                    // postpone prompt.
                    if (isInstallationDeadlinePassed(update)) {
                        if (!update.getInstallationStatus().wasFirstDueDateExpiredMessageDisplayed()) {
                            update.getInstallationStatus().setWasFirstDueDateExpiredMessageDisplayed(true);
                            updateRepository.save(update);
                            displayDueDateExpiredMessage(update, isSilentInstallationPossible);
                        } else if (isScheduledInstallationDatePassed(update)) {
                            displayDueDateExpiredMessage(update, isSilentInstallationPossible);
                        }
                    } else if (isScheduledInstallationDatePassed(update)) {
                        if (isSilentInstallationPossible) {
                            displaySilentInstallationMessage(update);
                        } else {
                            displayPostponeMessage(update);
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Error to check pending installation of package id: " + update.getId() + ", title: " + update.getTitle(), e);
            }
        }
    }

    private boolean isUpdateFileAvailable(Update update) throws IOException {
        Installer installer = update.getInstaller();
        // True only when an installer exists, its local path is not blank, and a file exists at
        // that path. Otherwise the update is stored as DOWNLOAD_FAILED.
        boolean isUpdateFileAvailable = installer != null && StringUtils.isNotBlank(installer.getLocalPath())
                && Paths.get(installer.getLocalPath()).toFile().exists();

        if (!isUpdateFileAvailable) {
            update.setStatus(Status.DOWNLOAD_FAILED);
            updateRepository.save(update);
            eventPublisher.publishEvent(new DataRefreshedEvent());
            log.error("Downloaded file not found for {}", update);
        }

        return isUpdateFileAvailable;
    }

    private boolean isUpdateFileValid(Update update) throws IOException {
        boolean hasValidChecksum = validateChecksumUseCase.isValid(update);

        // On a failed checksum the downloaded file is deleted, failChecksum updates the update's
        // state, and the result is saved and announced with DataRefreshedEvent.
        if (!hasValidChecksum) {
            fileUtils.removeFile(update.getInstaller().getLocalPath());
            update.failChecksum();
            updateRepository.save(update);
            eventPublisher.publishEvent(new DataRefreshedEvent());
            log.error("Checksum failed for {}", update);
        }

        return hasValidChecksum;
    }

    /**
     * Priority order: forced installation after the deadline first, then silent installation now,
     * then the plain install-now prompt.
     */
    private void displayDueDateExpiredMessage(Update update, boolean isSilentInstallationPossible) {
        if (update.getInstaller().shouldForceInstallationAfterDeadline()) {
            displayAutomaticInstallMessage(update);
        } else if (isSilentInstallationPossible) {
            displaySilentInstallationNowMessage(update);
        } else {
            displayInstallNowMessage(update);
        }
    }

    /**
     * The display methods differ only in their AlertMessageType, and each carries the update
     * converted by updateDtoTransformer as the alert payload.
     */
    private void displayAutomaticInstallMessage(Update update) {
        AlertMessage alertMessage = new AlertMessage(AlertMessageType.DISPLAY_AUTO_INSTALL_MESSAGE,
                updateDtoTransformer.transform(update));
        eventPublisher.publishEvent(new ShowAlertMessageEvent(alertMessage));
    }

    private void displayInstallNowMessage(Update update) {
        AlertMessage alertMessage = new AlertMessage(AlertMessageType.DISPLAY_INSTALL_NOW_MESSAGE,
                updateDtoTransformer.transform(update));
        eventPublisher.publishEvent(new ShowAlertMessageEvent(alertMessage));
    }

    private void displaySilentInstallationNowMessage(Update update) {
        AlertMessage alertMessage = new AlertMessage(AlertMessageType.DISPLAY_SILENT_INSTALLATION_NOW,
                updateDtoTransformer.transform(update));
        eventPublisher.publishEvent(new ShowAlertMessageEvent(alertMessage));
    }

    private void displayPostponeMessage(Update update) {
        AlertMessage alertMessage = new AlertMessage(AlertMessageType.DISPLAY_POSTPONE_MESSAGE,
                updateDtoTransformer.transform(update));
        eventPublisher.publishEvent(new ShowAlertMessageEvent(alertMessage));
    }

    private void displaySilentInstallationMessage(Update update) {
        AlertMessage alertMessage = new AlertMessage(AlertMessageType.DISPLAY_SILENT_INSTALLATION,
                updateDtoTransformer.transform(update));
        eventPublisher.publishEvent(new ShowAlertMessageEvent(alertMessage));
    }

    /**
     * A deadline equal to the current time counts as passed. A null deadline, or any other
     * exception, is logged and treated as not passed, so such an update only ever gets the
     * scheduled-date prompts.
     */
    private boolean isInstallationDeadlinePassed(Update update) {
        boolean result = false;
        try {
            result = update.getInstallationDeadlineDate().compareTo(LocalDateTime.now()) <= 0;
        } catch (Exception e) {
            log.error("Error to check if due date has passed for package update id: " + update.getId() +
                ", error: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * With no scheduled date, the date is set to now on the object only, and false is returned for
     * this run; this method does not save it. Otherwise a date at or before now counts as passed,
     * so a date one minute ago returns true.
     */
    private boolean isScheduledInstallationDatePassed(Update update) {
        boolean result = false;
        try {
            if (update.getScheduledInstallationDate() == null) {
                update.setScheduledInstallationDate(LocalDateTime.now());
            } else {
                result = update.getScheduledInstallationDate().compareTo(LocalDateTime.now()) <= 0;
            }
        } catch (Exception e) {
            log.error("ServiceStart:isScheduledInstallationDatePassed: " + e.getMessage(), e);
        }
        return result;
    }

    @Override
    public String toString() {
        return "CheckPendingInstallationTask [taskId=" + this.getTaskId() + "]";
    }

}
