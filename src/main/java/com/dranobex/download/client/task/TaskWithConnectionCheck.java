/*
 * Runs a task only when the connection check reports internet access, and otherwise hands this
 * same task object to the connection monitor so it can run once connected. Subclasses put the real
 * work in doExecute, which execute reaches only after the check passes. They can override
 * runThisTaskWhenConnected to change what happens while offline.
 */
package com.dranobex.download.client.task;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dranobex.download.client.common.application.port.in.CheckInternetConnectionUseCase;
import com.dranobex.download.client.handler.InternetConnectionMonitorHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TaskWithConnectionCheck extends Task {

    private static final String NO_INTERNET_MSG = "Cannot execute task because there is no internet connection";

    private final Logger log = LoggerFactory.getLogger(TaskWithConnectionCheck.class);

    /**
     * Both collaborators are marked to be skipped by Jackson, so serializing a task writes only
     * its own data.
     */
    @JsonIgnore
    private InternetConnectionMonitorHandler internetConnectionMonitor;

    @JsonIgnore
    private CheckInternetConnectionUseCase checkInternetConnectionService;

    public TaskWithConnectionCheck(InternetConnectionMonitorHandler internetConnectionMonitor, CheckInternetConnectionUseCase checkInternetConnectionService) {
        this.internetConnectionMonitor = internetConnectionMonitor;
        this.checkInternetConnectionService = checkInternetConnectionService;
    }

    @Override
    protected void execute() {
        if (checkInternetConnectionService.hasInternetConnection()) {
            doExecute();
        } else {
            runThisTaskWhenConnected();
        }
    }

    protected abstract void doExecute();

    protected void runThisTaskWhenConnected() {
        internetConnectionMonitor.runTaskWhenConnected(this);
        log.info(NO_INTERNET_MSG);
    }

}
