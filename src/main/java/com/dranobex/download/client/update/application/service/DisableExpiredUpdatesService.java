/*
 * Starts the clean-up of expired updates. Each call fetches a DisableExpiredUpdatesTask bean from
 * the Spring context and passes it to TaskHandler.runAsync, so the work itself is done by the task
 * and not by this method.
 */
package com.dranobex.download.client.update.application.service;

import com.dranobex.download.client.handler.TaskHandler;
import com.dranobex.download.client.update.application.port.in.DisableExpiredUpdatesUseCase;
import com.dranobex.download.client.update.application.task.DisableExpiredUpdatesTask;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DisableExpiredUpdatesService implements DisableExpiredUpdatesUseCase {
    private ApplicationContext context;
    private TaskHandler taskHandler;

    public DisableExpiredUpdatesService(TaskHandler taskHandler, ApplicationContext context) {
        this.context = context;
        this.taskHandler = taskHandler;
    }

    @Override
    public void disableExpiredUpdates() {
        DisableExpiredUpdatesTask task = context.getBean(DisableExpiredUpdatesTask.class);
        taskHandler.runAsync(task);
    }
}
