/*
 * Installs one update that is pending installation. execute reloads the Update from the
 * repository, checks its status and that the installer file exists, then saves it as INITIALIZING
 * and hands it to the installation command. An explicit false result or any Throwable marks an
 * enabled update INSTALLATION_FAILED. A missing installer file resets the status to NEW instead.
 * Status changes are saved and followed by a data-refreshed event, and the NEW and failed paths
 * also publish an update-changed event.
 */
package com.dranobex.download.client.task;

import com.dranobex.download.client.command.impl.TriggerUpdateInstallationCommand;
import com.dranobex.download.client.event.UpdateChangedEvent;
import com.dranobex.download.client.pushevent.DataRefreshedEvent;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.download.client.update.domain.Update;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

public class InstallUpdateTask extends Task
{
    private static final Logger logger = LoggerFactory.getLogger(InstallUpdateTask.class);

    /**
     * Replaced by the repository copy at the start of execute, so the later checks use the stored
     * state.
     */
    private Update update;
    private TriggerUpdateInstallationCommand triggerUpdateInstallationCommand;
    private ApplicationEventPublisher eventPublisher;
    private UpdateRepository updateRepository;

    public InstallUpdateTask(final Update update, final TriggerUpdateInstallationCommand triggerUpdateInstallationCommand, final ApplicationEventPublisher eventPublisher,
            final UpdateRepository updateRepository)
    {
        this.update = update;
        this.triggerUpdateInstallationCommand = triggerUpdateInstallationCommand;
        this.eventPublisher = eventPublisher;
        this.updateRepository = updateRepository;
    }

    @Override
    protected void execute()
    {
        if (update == null)
        {
            logger.error("Update cannot be null. Please check the code.");
            return;
        }

        // Reloads by product code and id, so the decision uses the status stored now rather than
        // the one held when the task was built.
        getLatestVersionOfUpdate();

        try
        {
            if (canInstall(update))
            {
                logger.debug("Starting the installation of the package update: {}", update);
                setUpdateStatusToInitializing(update);
                Boolean success = triggerUpdateInstallationCommand.execute(update);
                // Only an explicit false counts as failure; a null result leaves the update in
                // INITIALIZING.
                if (success != null && !success)
                {
                    setAndSaveFailedInstallationStatus(update);
                }
            }
        }
        catch (Throwable e)
        {
            // Throwable is caught so even errors end in the failed status instead of leaving the
            // update in INITIALIZING.
            logger.error("Failed to install package update", e);
            setAndSaveFailedInstallationStatus(update);
        }
    }

    private void getLatestVersionOfUpdate()
    {
        update = updateRepository.findUpdateById(update.getProductCode(), update.getId());
    }

    /**
     * Returns false for any status other than pending installation. A blank or absent installer
     * path (checked without following symbolic links) resets the update to NEW, saves it and
     * publishes both events so it can be downloaded again.
     */
    private boolean canInstall(final Update update)
    {
        boolean canInstall = true;

        if (!update.isPendingInstallation())
        {
            canInstall = false;
            logger.error("Package update status is not valid for install: " + update.getStatus());
        }
        else if (StringUtils.isBlank(update.getInstaller().getLocalPath()) || !Files.exists(Paths.get(update.getInstaller().getLocalPath()), LinkOption.NOFOLLOW_LINKS))
        {
            logger.error("Package update's file does not exist: " + update.getInstaller().getLocalPath() + ". Set status to NEW to re-download the file.");
            update.setStatus(Status.NEW);
            updateRepository.save(update);
            publishUpdateChangedEvent(update);
            notifyControllerToRefreshData();
            canInstall = false;
        }

        logger.debug("Can install: {}", canInstall);

        return canInstall;
    }

    private void setUpdateStatusToInitializing(final Update update)
    {
        update.setStatus(Status.INITIALIZING);
        updateRepository.save(update);
        notifyControllerToRefreshData();
        logger.debug("Changed package update status: " + update);
    }

    /**
     * Disabled updates keep their current status, but both events are published either way.
     * Exceptions here are only logged, so nothing escapes from the catch block in execute.
     */
    private void setAndSaveFailedInstallationStatus(final Update update)
    {
        try
        {
            if (update.isEnabled())
            {
                update.setStatus(Status.INSTALLATION_FAILED);
                update.setVisible(true);
                updateRepository.save(update);
            }
            publishUpdateChangedEvent(update);
            notifyControllerToRefreshData();
        }
        catch (Exception e)
        {
            logger.error("Error to set and save failed installation status.", e);
        }
    }

    private void notifyControllerToRefreshData()
    {
        eventPublisher.publishEvent(new DataRefreshedEvent());
    }

    private void publishUpdateChangedEvent(final Update update)
    {
        eventPublisher.publishEvent(new UpdateChangedEvent(update));
    }

    @Override
    public String toString()
    {
        return "InstallUpdateTask [update=" + update + ", taskId=" + getTaskId() + "]";
    }
}
