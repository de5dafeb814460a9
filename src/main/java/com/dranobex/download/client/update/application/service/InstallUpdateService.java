/*
 * Prepares the installation of an Update and queues it for execution. Each call fetches a
 * TriggerUpdateInstallationCommand bean from the Spring context and builds a new InstallUpdateTask
 * around the update, that command, the event publisher and the update repository. Unlike the
 * download and expiry services, which call TaskHandler.runAsync, this one uses queueTask.
 */
package com.dranobex.download.client.update.application.service;

import com.dranobex.download.client.command.impl.TriggerUpdateInstallationCommand;
import com.dranobex.download.client.handler.TaskHandler;
import com.dranobex.download.client.task.InstallUpdateTask;
import com.dranobex.download.client.update.application.port.in.InstallUpdateUseCase;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Update;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * This service class is responsible for preparing and triggering installation.
 */
@Component
public class InstallUpdateService implements InstallUpdateUseCase {

    private ApplicationContext context;
    private ApplicationEventPublisher eventPublisher;
    private UpdateRepository updateRepository;
    private TaskHandler taskHandler;

    @Autowired
    public InstallUpdateService(ApplicationContext context, ApplicationEventPublisher eventPublisher,
                                UpdateRepository updateRepository, TaskHandler taskHandler) {
        this.context = context;
        this.eventPublisher = eventPublisher;
        this.updateRepository = updateRepository;
        this.taskHandler = taskHandler;
    }

    @Override
    public void install(Update update) {
        TriggerUpdateInstallationCommand triggerUpdateInstallationCommand = context.getBean(TriggerUpdateInstallationCommand.class);
        // The task is built with new rather than taken from the context, so it gets its
        // collaborators only through this constructor.
        InstallUpdateTask installUpdateTask = new InstallUpdateTask(update, triggerUpdateInstallationCommand, eventPublisher, updateRepository);
        taskHandler.queueTask(installUpdateTask);
    }
}
