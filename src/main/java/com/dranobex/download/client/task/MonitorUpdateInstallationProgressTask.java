/*
 * Runs the installation-progress monitoring command once, passing null as its argument, with debug
 * log lines before and after; it returns when the command returns.
 */
package com.dranobex.download.client.task;

import com.dranobex.download.client.command.impl.MonitorUpdateInstallationProgressCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MonitorUpdateInstallationProgressTask extends Task
{
    private static final Logger logger = LoggerFactory.getLogger(MonitorUpdateInstallationProgressTask.class);

    private MonitorUpdateInstallationProgressCommand command;

    public MonitorUpdateInstallationProgressTask(final MonitorUpdateInstallationProgressCommand command)
    {
        this.command = command;
    }

    @Override
    protected void execute()
    {
        logger.debug("MonitorUpdateInstallationProgressCommand started");
        command.execute(null);
        logger.debug("MonitorUpdateInstallationProgressCommand finished");
    }
}
