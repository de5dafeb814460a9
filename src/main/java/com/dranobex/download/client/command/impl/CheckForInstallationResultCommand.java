/*
 * Applies the outcome of a finished installer run to the update it belongs to. doExecute finds the
 * update by the Installation's product code and update id, and skips it when it is missing,
 * inactive or already installed. Otherwise it maps the exit code to an InstallationResult and
 * passes both to processInstallationResult. That method sets and saves the status, raises success
 * or error alerts, closes the installation attempt, backs up domain data after a success, and
 * publishes refresh and update-changed events. The result file is deleted afterwards unless an
 * exception occurs first. Prototype scope gives each lookup its own instance.
 */
package com.dranobex.download.client.command.impl;

import com.dranobex.download.client.command.Command;
import com.dranobex.download.client.data.integrity.application.port.in.CreateDomainDataBackupUseCase;
import com.dranobex.download.client.event.SendDeviceProfileDataEvent;
import com.dranobex.download.client.event.UpdateChangedEvent;
import com.dranobex.download.client.model.Installation;
import com.dranobex.download.client.model.InstallationResult;
import com.dranobex.download.client.pushevent.DataRefreshedEvent;
import com.dranobex.download.client.pushevent.ShowAlertMessageEvent;
import com.dranobex.download.client.pushevent.ShowMessageNowEvent;
import com.dranobex.download.client.repository.InstallationRepository;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.ApplicationMessages;
import com.dranobex.download.client.ui.dto.AlertMessage;
import com.dranobex.download.client.ui.dto.AlertMessageType;
import com.dranobex.download.client.update.adapter.dto.UpdateDto;
import com.dranobex.download.client.update.adapter.dto.UpdateDtoTransformer;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.download.client.update.domain.Update;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Check for the installation results for a given update that finished the installation.
 */
@Component
@Scope(value= ConfigurableBeanFactory.SCOPE_PROTOTYPE, proxyMode= ScopedProxyMode.NO)
public class CheckForInstallationResultCommand extends Command<Installation, Boolean> {

    private static final Logger logger = LoggerFactory.getLogger(CheckForInstallationResultCommand.class);

    private ApplicationEventPublisher eventPublisher;

    private UpdateRepository updateRepository;

    private InstallationRepository installationRepository;

    private CreateDomainDataBackupUseCase createDomainDataBackupUseCase;

    private ConfigurationService configurationService;

    private UpdateDtoTransformer updateDtoTransformer;

    @Autowired
    public CheckForInstallationResultCommand(ApplicationEventPublisher eventPublisher, UpdateRepository updateRepository,
            InstallationRepository installationRepository, CreateDomainDataBackupUseCase createDomainDataBackupUseCase,
            ConfigurationService configurationService, UpdateDtoTransformer updateDtoTransformer) {
        this.eventPublisher = eventPublisher;
        this.updateRepository = updateRepository;
        this.installationRepository = installationRepository;
        this.createDomainDataBackupUseCase = createDomainDataBackupUseCase;
        this.configurationService = configurationService;
        this.updateDtoTransformer = updateDtoTransformer;
    }

    @Override
    protected boolean canExecute(Installation installation) {
        // Only a null installation is rejected, because doExecute reads its product code, update
        // id and exit code without checking for null.
        return installation != null;
    }

    @Override
    protected Boolean doExecute(Installation installation) {
        logger.debug("CheckForInstallationResultCommand started - installation: {}", installation);
        boolean success = false;

        try {
            // Get the update for the update id
            Update update = updateRepository.findUpdateById(installation.getProductCode(), installation.getUpdateId());

            // A stale or duplicate result is consumed without touching any update, and success
            // stays false in this branch.
            if ((update == null) || (update.getStatus() == Status.INACTIVE) || (update.isInstalled()) ) {
                logger.error("Package update is null or already installed: {}", (update != null ? update : "null"));
            } else {
                InstallationResult installationResult = getInstallationResultFromExitCode(installation.getExitCode());

                // Process the installation result
                processInstallationResult(installation, installationResult, update);

                success = true;
            }

            // This runs on both branches, so a skipped result file is still removed. If
            // findUpdateById or the processing throws, the file is left in place and the command
            // returns false.
            deleteInstallationResultFile(installation);
        } catch (Exception e) {
            logger.error("Error to process installation result.", e);
        }

        logger.debug("CheckForInstallationResultCommand finished - success: {}", success);

        return success;
    }

    /**
     * Maps an installer exit code to a result category, and any code not listed falls to ERROR.
     * For example, 1000 gives SUCCESS, 4102 gives USER_CANCEL, 4010 gives REBOOT_REQUIRED, and 1
     * or -1 gives ERROR.
     */
    private InstallationResult getInstallationResultFromExitCode(int installExitCode) {
        InstallationResult installationResult = InstallationResult.ERROR;

        switch(installExitCode) {
        case 0: // value Success
        case 1000: // value Success
            installationResult = InstallationResult.SUCCESS;
            break;
        case 255:
        case 1255:
        case 1602:
        case 4102:
        case 5102:
            installationResult = InstallationResult.USER_CANCEL;
            break;
        case 3010:
        case 4010:
            installationResult = InstallationResult.REBOOT_REQUIRED;
            break;
        default:
            installationResult = InstallationResult.ERROR;
        }
        return installationResult;
    }

    /**
     * Process the installation result.
     *
     * @param installation the installation
     * @param installationResult the installation result
     * @param update the update
     */
    private void processInstallationResult(Installation installation, InstallationResult installationResult, Update update) {
        // Refresh update from repository
        update = updateRepository.findUpdateById(update.getProductCode(), update.getId());

        // The update is reloaded first, and that reloaded object is the one updated, saved and
        // published from here on. If the reload returns null, this line throws and doExecute
        // reports false. The raw exit code is stored whatever category it maps to.
        update.getInstallationStatus().setResultCode(installation.getExitCode());

        // REBOOT_REQUIRED gets the same handling as SUCCESS: the status becomes INSTALLED, an
        // installation date is set, the success notice is sent, and later a data backup is made.
        if (installationResult == InstallationResult.SUCCESS || installationResult == InstallationResult.REBOOT_REQUIRED) {
            setInstallationSuccessState(update);
            notifyUpdateSuccessfullyInstalled(installation, update);
            logger.info("Success on installation of package update: {}", update);
        } else {
            if (installationResult == InstallationResult.USER_CANCEL) {
                setInstallationCanceledState(update);
                logger.info("User canceled the installation of package update: {}", update);
            } else {
                setInstallationFailedState(update);
                logger.error("Failed to install package update: {}", update);

                // The failure alert takes its silent flag from the update's installer, whereas the
                // success alert checks the Installation's own silent flag.
                if (update.getInstaller().isSilentInstallation()) {
                    showSilentInstallErrorMessage(update);
                } else {
                    // A non-silent failure gets the generic MSG0001 error, with the update title
                    // as its argument.
                    showErrorMessage(ApplicationMessages.MSG0001_CODE, ApplicationMessages.MSG0001, update.getTitle());
                }
            }
        }

        // Finish installation attempt
        finishInstallationAttemptForUpdate(update);


        // This runs after every result category, after the attempt is finished. It only acts for
        // SUCCESS and REBOOT_REQUIRED.
        createDomainDataBackupIfNecessary(installationResult);

        notifyControllerToRefreshData();

        // Publish update changed event.
        publishUpdateChangedEvent(update);
    }

    /**
     * Creates domain data backup if the installation result is success or reboot required.
     *
     * @param installationResult the installation result
     */
    private void createDomainDataBackupIfNecessary(InstallationResult installationResult) {
        if (installationResult == InstallationResult.SUCCESS || installationResult == InstallationResult.REBOOT_REQUIRED) {
            createDomainDataBackupUseCase.create();
        }
    }

    /**
     * Notify the controller to refresh its data.
     */
    private void notifyControllerToRefreshData() {
        eventPublisher.publishEvent(new DataRefreshedEvent());
    }

    private void deleteInstallationResultFile(Installation installation) {
        installationRepository.delete(installation);
    }

    private void setInstallationFailedState(Update update) {
        update.setStatus(Status.INSTALLATION_FAILED);
        update.setVisible(true);
        // A failed update is made visible again and delayed by the configured failure delay and
        // unit before it is saved.
        update.delayInstallation(configurationService.getInstallationFailedDelay(),
                configurationService.getInstallationFailedDelayUnit());

        updateRepository.save(update);
    }

    private void setInstallationCanceledState(Update update) {
        update.setStatus(Status.INSTALLATION_CANCELED);
        updateRepository.save(update);
    }

    private void setInstallationSuccessState(Update update) {
        update.setStatus(Status.INSTALLED);
        // The installation date is taken from the local clock without a time zone.
        update.setInstallationDate(LocalDateTime.now());
        updateRepository.save(update);
    }

    private void finishInstallationAttemptForUpdate(Update update) {
        // This second save comes after the status save in the branch setters, so the update is
        // written twice for each result.
        update.finishInstallationAttempt();
        updateRepository.save(update);
    }

    private void publishUpdateChangedEvent(Update update) {
        eventPublisher.publishEvent(new UpdateChangedEvent(update));
    }

    private void notifyUpdateSuccessfullyInstalled(Installation installation, Update update) {
        // Send device profile data.
        eventPublisher.publishEvent(new SendDeviceProfileDataEvent());

        // Only display message on silent mode updates.
        if (installation.isSilentInstallation()) {
            UpdateDto updateDto = updateDtoTransformer.transform(update);
            // The reboot variant depends on installation.isRebootRequired(), not on the exit-code
            // mapping. So exit code 3010 with that flag false still shows the plain success alert.
            AlertMessage message = installation.isRebootRequired() ?
                    new AlertMessage(AlertMessageType.DISPLAY_INSTALLATION_SUCCESS_REBOOT_REQUIRED, updateDto) :
                        new AlertMessage(AlertMessageType.DISPLAY_INSTALLATION_SUCCESS, updateDto);
            eventPublisher.publishEvent(new ShowAlertMessageEvent(message));
        }
    }

    private void showErrorMessage(String code, String message, String argument) {
        AlertMessage alertMessage = new AlertMessage(AlertMessageType.ERROR, code, message, argument);

        // Error alerts go out as ShowMessageNowEvent, while the success alerts above use
        // ShowAlertMessageEvent.
        eventPublisher.publishEvent(new ShowMessageNowEvent(alertMessage));
    }

    private void showSilentInstallErrorMessage(Update update) {
        UpdateDto updateDto = updateDtoTransformer.transform(update);
        AlertMessage alertMessage = new AlertMessage(AlertMessageType.ERROR_SILENT_INSTALL, updateDto);
        eventPublisher.publishEvent(new ShowMessageNowEvent(alertMessage));
    }
}
