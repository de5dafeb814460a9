/*
 * Adds bounded retrying on top of the connection check. Once the check passes, doExecute calls the
 * subclass's executeWithRetry. On a false result it counts the failure, waits the configured time
 * and puts this same task back on the task handler's queue. The retry count lives in the task
 * instance, so it carries over between queued runs. Subclasses can read or reset it through the
 * protected getter and setter.
 */
package com.dranobex.download.client.task;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dranobex.download.client.common.application.port.in.CheckInternetConnectionUseCase;
import com.dranobex.download.client.handler.InternetConnectionMonitorHandler;
import com.dranobex.download.client.handler.TaskHandler;
import com.dranobex.download.client.service.ConfigurationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TaskWithRetryAndConnectionCheck extends TaskWithConnectionCheck {

    protected abstract boolean executeWithRetry();

    private final Logger log = LoggerFactory.getLogger(TaskWithRetryAndConnectionCheck.class);

    @JsonIgnore
    private TaskHandler taskHandler;

    @JsonIgnore
    private ConfigurationService configurationService;

    /**
     * Failed attempts so far. With a maximum of 3 tries, the first two failures raise it to 1 and
     * 2 and each re-queues the task. The third failure makes it 3, which is not below 3, so
     * retrying stops after three runs.
     */
    private int retryCount = 0;

    public TaskWithRetryAndConnectionCheck(InternetConnectionMonitorHandler internetConnectionMonitor,
            CheckInternetConnectionUseCase checkInternetConnectionService,
            ConfigurationService configurationService,
            TaskHandler taskHandler) {
        super(internetConnectionMonitor, checkInternetConnectionService);
        this.configurationService = configurationService;
        this.taskHandler = taskHandler;
    }

    @Override
    protected void doExecute() {
        boolean success = executeWithRetry();

        log.debug("Executing {}, attempt: {}, success: {}", toString(), retryCount + 1, success);

        if (!success) {
            retryIfPossible();
        }
    }

    private void retryIfPossible() {
        retryCount++;
        if (retryCount < configurationService.getMaxTriesCount()) {
            // The wait happens on the calling thread before the task is re-queued, blocking that
            // thread for the configured delay.
            sleep();
            taskHandler.queueTask(this);
        } else {
            log.debug("Exceeded max retries count for task: " + toString());
        }
    }

    private void sleep() {
        try {
            Thread.sleep(configurationService.getWaitTimeBeforeRetry());
        } catch (InterruptedException e) {
            log.warn("Thread interrupted");
            //restore interrupted flag
            Thread.currentThread().interrupt();
        }
    }

    protected int getRetryCount() {
        return retryCount;
    }

    protected void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

}
