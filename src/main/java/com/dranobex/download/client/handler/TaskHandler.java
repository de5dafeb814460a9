/*
 * Runs tasks in two ways. runAsync hands each task straight to the Spring thread pool. queueTask
 * puts it on a bounded queue that run() drains one task at a time, executing each one in order on
 * the thread running this handler. The loop blocks while the queue is empty, logs and continues
 * past any failure, and ends when interrupted or when it finds isRunning false. stop discards
 * pending tasks and clears the flag. The loop checks that flag only after a take returns, so a
 * consumer waiting on an empty queue keeps waiting until a task arrives or it is interrupted.
 */
package com.dranobex.download.client.handler;

import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.IdentificationSupport;
import com.dranobex.download.client.task.Task;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class TaskHandler implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(TaskHandler.class);

    private ThreadPoolTaskExecutor taskExecutor;

    private BlockingQueue<Task> taskQueue;

    private volatile boolean isRunning;

    private String instanceId;

    @Autowired
    public TaskHandler(ThreadPoolTaskExecutor taskExecutor) {
        this.instanceId = IdentificationSupport.getId();
        // With a capacity of 1024, put blocks once that many tasks are pending, so queueTask can
        // stall its caller.
        this.taskQueue = new ArrayBlockingQueue<>(1024);
        this.taskExecutor = taskExecutor;
        this.isRunning = true;
    }

    public void queueTask(Task task) {
        if (task == null) {
            logger.error("Cannot queue null task");
            return;
        }
        try {
            // If the thread is interrupted while waiting for space, the task is dropped and the
            // interrupt status is restored for the caller.
            taskQueue.put(task);
            logger.debug("Queued task: {}, pending tasks: {}", task, taskQueue.size());
        } catch(InterruptedException e) {
            logger.info("Task Handler interrupted");
            Thread.currentThread().interrupt();
        }
    }

    public void runAsync(Task task) {
        if (task == null) {
            logger.error("Cannot run null task");
            return;
        }
        try {
            logger.debug("Running task async: {}", task);
            // If the pool rejects the task because it is saturated, the exception is caught below
            // and logged, and the task is not run.
            taskExecutor.execute(() -> task.run());
            logger.debug("Task Executor created. Active threads: " + taskExecutor.getActiveCount() +
                    ", Pool Size: " + taskExecutor.getPoolSize() +
                    ", Core Pool Size: " + taskExecutor.getCorePoolSize() +
                    ", Max Pool Size: " + taskExecutor.getMaxPoolSize());

        } catch (Exception e) {
            logger.error("Error to consume task: " + e.getMessage(), e);
        }
    }

    @Override
    public void run() {
        MDC.put(ApplicationConstants.TASK_ID, instanceId); // put task id to log with inside this class
        logger.info("Running task queue consumer");
        do {
            try {
                // The id is set again on each pass because MDC is thread-local and a task running
                // on this thread may have changed it.
                MDC.put(ApplicationConstants.TASK_ID, instanceId);
                Task task = taskQueue.take();
                if (task != null) {
                    logger.debug("Starting task: {}, pending tasks: {}", task, taskQueue.size());
                    // The task runs on the consumer thread itself, so a slow task delays every
                    // task queued behind it.
                    task.run();
                    // The guard avoids building the concatenated string when debug logging is off.
                    if (logger.isDebugEnabled()) {
                        logger.debug("Task Executor created. Active threads: " + taskExecutor.getActiveCount() +
                                ", Pool Size: " + taskExecutor.getPoolSize() +
                                ", Core Pool Size: " + taskExecutor.getCorePoolSize() +
                                ", Max Pool Size: " + taskExecutor.getMaxPoolSize());
                    }
                    logger.debug("Finished task: {}", task);
                }
            } catch (InterruptedException ie) {
                logger.info("Interruping Task Handler");
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable e) {
                logger.error("Error to consume task: " + e.getMessage(), e);
            }
        } while (isRunning);
        logger.info("Task queue consumer ended");
    }

    public void stop() {
        // Pending tasks are discarded, not run.
        taskQueue.clear();
        isRunning = false;
        logger.info("Stopped task handler");
    }
}
