/*
 * Marks updates that are still flagged as installing but whose installer executor process is no
 * longer running as failed installations. doExecute loads the active updates. For each one in
 * installing state, it asks installerExecutorRunning whether the matching process is running on
 * Windows. If the process is gone, the update is set to INSTALLATION_FAILED, saved, and an
 * UpdateChangedEvent is published. Any exception stops the scan and makes the command return
 * false, and updates handled before the exception keep their new status.
 */
package com.dranobex.download.client.command.impl;

import com.dranobex.download.client.command.Command;
import com.dranobex.download.client.event.UpdateChangedEvent;
import com.dranobex.download.client.exception.CommandLineException;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.CommandLineSupport;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.download.client.update.domain.Update;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class CheckForFailedInstallationCommand extends Command<Boolean, Boolean> {

    private static final Logger logger = LoggerFactory.getLogger(CheckForFailedInstallationCommand.class);

    private ApplicationEventPublisher eventPublisher;

    private UpdateRepository updateRepository;

    private ConfigurationService configurationService;

    private CommandLineSupport commandLineHandler;

    @Autowired
    public CheckForFailedInstallationCommand(ApplicationEventPublisher eventPublisher, UpdateRepository updateRepository,
            ConfigurationService configurationService, CommandLineSupport commandLineHandler) {
        this.eventPublisher = eventPublisher;
        this.updateRepository = updateRepository;
        this.configurationService = configurationService;
        this.commandLineHandler = commandLineHandler;
    }

    @Override
    protected boolean canExecute(Boolean argument) {
        // There is no precondition, and doExecute also ignores the Boolean argument.
        return true;
    }

    @Override
    protected Boolean doExecute(Boolean argument) {
        logger.debug("CheckForFailedInstallationCommand started");
        boolean success = false;
        try {
            Collection<Update> updates = updateRepository.findActive();

            for (Update update : updates) {
                // The && short-circuits, so the process lookup runs only for updates that are in
                // installing state.
                if (update.isInstalling() && !installerExecutorRunning(update)) {
                    logger.info("Detected a failed installation for {}", update);

                    // The status is persisted before the event is published, so the event carries
                    // an update already saved as failed.
                    update.setStatus(Status.INSTALLATION_FAILED);
                    updateRepository.save(update);
                    eventPublisher.publishEvent(new UpdateChangedEvent(update));
                }
            }

            success = true;
        } catch (Exception e) {
            logger.error("Error to check for failed installations.", e);
        }

        logger.debug("CheckForFailedInstallationCommand finished - success: {}", success);

        return success;
    }

    private boolean installerExecutorRunning(Update update) throws CommandLineException {
        boolean isProcessRunning = true;
        try {
            // For a Davie-manifest installer the executor name comes from the configured installer
            // executable path; otherwise it comes from the installer's own local path.
            String localPath = update.getInstaller().isDavieManifest() ?
                    configurationService.getDranobexInstallerExecutablePath() : update.getInstaller().getLocalPath();

            String processName = configurationService.getInstallerExecutorTempName(localPath);
            isProcessRunning = commandLineHandler.isProcessNameRunningOnWindows(processName);
        } catch (CommandLineException e) {
            logger.error("Cannot check if installation is running for " + update, e);
            // Rethrowing matters here: returning false would make doExecute mark the update as
            // failed even though its process state is unknown.
            throw e;
        }

        return isProcessRunning;
    }
}
