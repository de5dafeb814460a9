/*
 * Runs CheckForMissedInstallationResultCommand once per task execution and logs at debug level
 * before and after the call.
 */
package com.dranobex.download.client.task;

import com.dranobex.download.client.command.impl.CheckForMissedInstallationResultCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CheckForInstallationResultTask extends Task {

    private static final Logger logger = LoggerFactory.getLogger(CheckForInstallationResultTask.class);

    private CheckForMissedInstallationResultCommand checkForMissedInstallationResultCommand;

    @Autowired
    public CheckForInstallationResultTask(CheckForMissedInstallationResultCommand checkForMissedInstallationResultCommand) {
        this.checkForMissedInstallationResultCommand = checkForMissedInstallationResultCommand;
    }

    @Override
    protected void execute() {
        logger.debug("CheckForInstallationResultTask started");
        // The command is called with null as its argument. Exceptions it throws are not caught
        // here, so they leave execute and the finished message is not logged.
        checkForMissedInstallationResultCommand.execute(null);
        logger.debug("CheckForInstallationResultTask finished");
    }
}
