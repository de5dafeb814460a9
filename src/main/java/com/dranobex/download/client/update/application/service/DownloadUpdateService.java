/*
 * Turns a download request for one Update into a background task. Each call fetches a
 * DownloadUpdateTask bean from the Spring context, sets the update on it and hands it to
 * TaskHandler.runAsync. CheckPendingDownloadsService calls download() once per update that needs
 * downloading.
 */
package com.dranobex.download.client.update.application.service;

import com.dranobex.download.client.handler.TaskHandler;
import com.dranobex.download.client.task.DownloadUpdateTask;
import com.dranobex.download.client.update.application.port.in.DownloadUpdateUseCase;
import com.dranobex.download.client.update.domain.Update;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Service should download the update dependent files by running a download task in the background.
 */
@Component
public class DownloadUpdateService implements DownloadUpdateUseCase {
    private static final Logger logger = LoggerFactory.getLogger(DownloadUpdateService.class);
    private ApplicationContext context;
    private TaskHandler taskHandler;

    @Autowired
    public DownloadUpdateService(ApplicationContext context, TaskHandler taskHandler) {
        this.context = context;
        this.taskHandler = taskHandler;
    }

    @Override
    public void download(Update update) {
        DownloadUpdateTask downloadUpdateTask = context.getBean(DownloadUpdateTask.class);
        // The update must be set before the task is handed over, since the task gets no other
        // input here.
        downloadUpdateTask.setUpdate(update);
        taskHandler.runAsync(downloadUpdateTask);
        // Logged after handing over, so this marks the start request, not a finished download.
        logger.debug("Ran download update task async for: {}", update);
    }

}
