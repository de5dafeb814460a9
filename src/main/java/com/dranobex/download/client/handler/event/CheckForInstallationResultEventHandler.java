/*
 * Spring calls the listener for each CheckForInstallationResultEvent that is published. It passes
 * the event's installation to CheckForInstallationResultCommand, or logs an error when the event
 * or its installation is null. Any exception from the command is logged here and not rethrown, so
 * it does not propagate back to whoever published the event.
 */
package com.dranobex.download.client.handler.event;

import com.dranobex.download.client.command.impl.CheckForInstallationResultCommand;
import com.dranobex.download.client.event.CheckForInstallationResultEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class CheckForInstallationResultEventHandler {

    private static final Logger logger = LoggerFactory.getLogger(CheckForInstallationResultEventHandler.class);

    private CheckForInstallationResultCommand checkForInstallationResultCommand;

    @Autowired
    public CheckForInstallationResultEventHandler(CheckForInstallationResultCommand checkForInstallationResultCommand) {
        this.checkForInstallationResultCommand = checkForInstallationResultCommand;
    }

    @EventListener
    public void onCheckForInstallationResultEvent(CheckForInstallationResultEvent checkForInstallationResultEvent) {
        try {
            if (checkForInstallationResultEvent != null && checkForInstallationResultEvent.getInstallation() != null) {
                checkForInstallationResultCommand.execute(checkForInstallationResultEvent.getInstallation());
            } else {
                logger.error("Installation cannot be null.");
            }
        } catch(Exception e) {
            // Catching Exception rather than Throwable lets Errors from the command still escape.
            logger.error("Error to process CheckForInstallationResultEvent", e);
        }
    }
}
