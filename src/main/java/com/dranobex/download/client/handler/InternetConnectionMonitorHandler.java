/*
 * Holds tasks until the internet is available and then hands them to TaskHandler for asynchronous
 * execution. runTaskWhenConnected starts the availability monitor task asynchronously unless it
 * reports that it is already monitoring, then adds the task to a list. onConnectedToInternetEvent
 * is called by Spring for each ConnectedToInternetEvent; it submits every queued task and empties
 * the list. Both methods hold the same write lock, so a task cannot be added between the submit
 * loop and the clear and then be lost. Each call tags the logging context with this instance's id.
 */
package com.dranobex.download.client.handler;

import com.dranobex.download.client.event.ConnectedToInternetEvent;
import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.IdentificationSupport;
import com.dranobex.download.client.task.MonitorInternetAvailabilityTask;
import com.dranobex.download.client.task.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class InternetConnectionMonitorHandler {

    private static Logger log = LoggerFactory.getLogger(InternetConnectionMonitorHandler.class);

    private TaskHandler taskHandler;

    private MonitorInternetAvailabilityTask monitorInternetAvailabilityTask;

    private String instanceId;

    private List<Task> queuedTasks;

    /**
     * Only the write half of the read-write lock is kept, so it works as a plain exclusive lock.
     */
    private ReentrantReadWriteLock.WriteLock writeLock;

    @Autowired
    public InternetConnectionMonitorHandler(TaskHandler taskHandler,
            MonitorInternetAvailabilityTask monitorInternetAvailabilityTask) {
        this.taskHandler = taskHandler;
        this.monitorInternetAvailabilityTask = monitorInternetAvailabilityTask;
        this.instanceId = IdentificationSupport.getId();
        this.queuedTasks = new ArrayList<>();
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        this.writeLock = lock.writeLock();
    }

    public void runTaskWhenConnected(Task task) {
        MDC.put(ApplicationConstants.TASK_ID,instanceId); // put task id to log with inside this class
        try {
            writeLock.lock();
            // A null task still passes this check, so calling with null only ensures that the
            // monitor is running.
            if (!monitorInternetAvailabilityTask.isMonitoringInternet()) {
                taskHandler.runAsync(monitorInternetAvailabilityTask);
            }
            // Duplicates are judged by Task's equals, so an equal task that is already waiting is
            // not added a second time.
            if (task != null && !queuedTasks.contains(task)) {
                log.debug("This task will be executed when internet is available: {}", task);
                queuedTasks.add(task);
            }
        } catch(Exception e) {
            log.error("Error to queue task to be executed when internet is available.", e);
        } finally {
            // The ownership check keeps the finally block from unlocking a lock this thread never
            // acquired.
            if (writeLock.isHeldByCurrentThread()) {
                writeLock.unlock();
            }
        }
    }

    @EventListener
    public void onConnectedToInternetEvent(ConnectedToInternetEvent event) {
        MDC.put(ApplicationConstants.TASK_ID,instanceId); // put task id to log with inside this class
        try {
            writeLock.lock();
            log.debug("Got ConnectedToInternetEvent, sending profile data");
            for (Task task : queuedTasks) {
                taskHandler.runAsync(task);
            }
            // The list is cleared only after every queued task has been handed to the executor.
            queuedTasks.clear();
        } catch(Exception e) {
            log.error("Error to run queued tasks async.", e);
        } finally {
            if (writeLock.isHeldByCurrentThread()) {
                writeLock.unlock();
            }
        }
    }

    /**
     * The size is read without the lock, so it may not match a concurrent add or clear.
     */
    protected int getNrOfTasksQueued() {
        return queuedTasks.size();
    }
}
