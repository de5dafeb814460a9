/*
 * Runs a command with elevated rights when the service asks the UI to start a process, and records
 * the outcome only when it fails. A non-zero result code is logged and saved through the update
 * service as a failed installation status for the event's update. It is also reported to the user
 * as a priority error alert that names the update title.
 */
package com.dranobex.download.client.ui.pushevent.consumer;

import com.dranobex.download.client.pushevent.StartProcessOnUIEvent;
import com.dranobex.download.client.support.ApplicationMessages;
import com.dranobex.download.client.support.CommandLineSupport;
import com.dranobex.download.client.ui.dto.AlertMessage;
import com.dranobex.download.client.ui.dto.AlertMessageType;
import com.dranobex.download.client.ui.mvc.alert.AlertController;
import com.dranobex.download.client.ui.service.UpdateService;
import com.dranobex.download.client.update.adapter.dto.InstallationResultDto;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StartProcessOnUIEventConsumer implements Consumer<StartProcessOnUIEvent> {
    /**
     * Step name stored in the failed installation result.
     */
    private static final String START_PROCESS_ON_UI = "StartProcessOnUI";
    /**
     * Serves both as the log text and as the failure message saved in the installation result.
     */
    private static final String FAILED_TO_START_PROCESS_ON_UI_WITH_ELEVATED_RIGHTS = "Failed to start process on  UI with elevated rights";
    private static final Logger logger = LoggerFactory.getLogger(StartProcessOnUIEventConsumer.class);

    private CommandLineSupport commandLineHandler;
    private UpdateService updateService;
    private AlertController alertController;


    public StartProcessOnUIEventConsumer(CommandLineSupport commandLineHandler, UpdateService updateService, AlertController alertController) {
        this.commandLineHandler = commandLineHandler;
        this.updateService = updateService;
        this.alertController = alertController;
    }

    @Override
    public void accept(StartProcessOnUIEvent startProcessOnUIEvent) {
        // Command and arguments are passed through unchanged. A result of 0 counts as success, and
        // then nothing else happens.
        int resultCode = commandLineHandler.startProcessWithElevatedRights(startProcessOnUIEvent.getCommand(), startProcessOnUIEvent.getArguments());

        // Example: a result of 5 logs "...elevated rights. Exit code: 5", saves a result carrying
        // code 5, and queues alert MSG0001 with the update title as its single argument.
        if (resultCode != 0) {
            logger.error(String.format("%s. Exit code: %s", FAILED_TO_START_PROCESS_ON_UI_WITH_ELEVATED_RIGHTS, resultCode));
            InstallationResultDto installationResult = new InstallationResultDto(startProcessOnUIEvent.getUpdate(), START_PROCESS_ON_UI, FAILED_TO_START_PROCESS_ON_UI_WITH_ELEVATED_RIGHTS, resultCode);
            updateService.setAndSaveFailedInstallationStatus(installationResult);
            showErrorMessage(ApplicationMessages.MSG0001_CODE, ApplicationMessages.MSG0001, startProcessOnUIEvent.getUpdate().title());
        }

    }

    private void showErrorMessage(String code, String message, String argument) {
        // The single argument is wrapped in an array for the message's placeholders. It is queued
        // through the same priority queue that ShowMessageNowEventConsumer uses.
        AlertMessage alertMessage = new AlertMessage(AlertMessageType.ERROR, code, message, new String[]{argument});
        alertController.queuePriorityAlertMessage(alertMessage);
    }
}
