/*
 * Mediates between AlertModel's two alert queues, UpdateService and user-triggered actions.
 * Incoming default messages pass through queueAlertMessage, which drops installation-related ones
 * whose update no longer resolves or is disabled, installing or installed; priority messages skip
 * that check. Callers pull messages back through tryGetAlertMessage and
 * tryGetPriorityAlertMessage, and the action methods (install, postpone, download, EULA,
 * mobile-download setting) delegate to UpdateService, EulaUtil or a registered ActionListener. The
 * constructor wires itself into the view, initialises it and subscribes it to model property
 * changes.
 */
package com.dranobex.download.client.ui.mvc.alert;

import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.DateTimeAdapter;
import com.dranobex.download.client.ui.dto.AlertMessage;
import com.dranobex.download.client.ui.dto.AlertMessageType;
import com.dranobex.download.client.ui.mvc.Controller;
import com.dranobex.download.client.ui.mvc.Model;
import com.dranobex.download.client.ui.mvc.View;
import com.dranobex.download.client.ui.mvc.settings.SettingsController;
import com.dranobex.download.client.ui.service.UpdateService;
import com.dranobex.download.client.ui.support.EulaUtil;
import com.dranobex.download.client.update.adapter.dto.UpdateDto;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AlertController implements Controller
{
    private static final Logger logger = LoggerFactory.getLogger(AlertController.class);

    private AlertModel model;
    private AlertView view;
    private UpdateService updateService;
    private ConfigurationService configurationService;
    private EulaUtil eulaUtil;
    private ActionListener downloadOverMobileSettingsActionListener;

    public AlertController(AlertModel model,
                           AlertView view,
                           UpdateService updateService,
                           ConfigurationService configurationService,
                           EulaUtil eulaUtil )
    {
        this.model = model;
        this.view = view;
        this.updateService = updateService;
        this.configurationService = configurationService;
        this.eulaUtil = eulaUtil;

        // The controller is set before init, and the view starts listening to model changes only
        // after init has run, so it gets no events mid-setup.
        this.view.setController( this );
        this.view.init();
        this.model.addPropertyChangeListener(view);
    }

    @Override
    public Model getModel()
    {
        return model;
    }

    @Override
    public View getView()
    {
        return view;
    }

    @Override
    public void reloadView()
    {
    }

    public void queueAlertMessage( AlertMessage alertMessage )
    {
        // Nulls are dropped silently here; AlertQueue would otherwise log them as errors.
        if( alertMessage == null )
        {
            return;
        }
        if( stillNeedToDisplay( alertMessage ) )
        {
            model.queueAlertMessage( alertMessage );
        }
    }

    public void queuePriorityAlertMessage( AlertMessage alertMessage )
    {
        if( alertMessage == null )
        {
            return;
        }
        // No staleness check: priority messages are queued subject only to AlertQueue's duplicate
        // rules.
        model.queuePriorityAlertMessage( alertMessage );
    }

    /**
     * True for any type outside INSTALLATION_RELATED_MESSAGE_TYPES; for one inside it, true only
     * if the update still resolves through UpdateService and is enabled, not installing and not
     * installed. Example: an installation message whose update is now installed returns false and
     * is never queued. hasValidUpdate must run before the status check, because it both guards
     * against a null update and swaps in the fresh copy that check reads.
     */
    private boolean stillNeedToDisplay( AlertMessage alertMessage )
    {
        return
            !isInstallationRelated( alertMessage ) ||
            (
                hasValidUpdate( alertMessage ) &&
                !isUpdateInactiveOrInstallingOrInstalled( alertMessage.getUpdate() )
            );
    }

    /**
     * Side effect: replaces the message's update with what UpdateService returns, possibly null,
     * so later readers see current state. A message without an update counts as invalid.
     */
    private boolean hasValidUpdate( AlertMessage alertMessage )
    {
        boolean hasValidUpdate = false;
        if( alertMessage.getUpdate() != null )
        {
            UpdateDto update = updateService.findUpdate( alertMessage.getUpdate() );
            alertMessage.setUpdate( update );
            hasValidUpdate = update != null;
        }
        return hasValidUpdate;
    }

    private boolean isUpdateInactiveOrInstallingOrInstalled( UpdateDto update )
    {
        return
            !update.isEnabled() ||
            update.isInstalling() ||
            update.isInstalled();
    }

    private boolean isInstallationRelated( AlertMessage alertMessage )
    {
        return AlertMessageType.INSTALLATION_RELATED_MESSAGE_TYPES.contains( alertMessage.getAlertMessageType() );
    }

    /**
     * The install date is now plus the configured frequency; the unit is an int code that
     * DateTimeAdapter interprets.
     */
    public void postponeUpdateAfterDeadline( UpdateDto update )
    {
        int dueDateExpiredFrequency = configurationService.getDueDateExpiredFrequency();
        int dueDateExpiredFrequencyUnit = configurationService.getDueDateExpiredFrequencyUnit();
        LocalDateTime scheduleInstallDate = DateTimeAdapter.addValueToDateTime
        (
            LocalDateTime.now(),
            dueDateExpiredFrequency,
            dueDateExpiredFrequencyUnit
        );
        updateService.scheduleUpdate( update, scheduleInstallDate );
    }

    /**
     * When isDavieRunning is true nothing is installed; a priority message carrying the update is
     * queued instead.
     */
    public void installUpdate( UpdateDto update )
    {
        if( !isDavieRunning() )
        {
            updateService.installUpdate( update );
            // Setting the flag at once stops tryGetAlertMessage from handing out default-queue
            // messages.
            setInstallingUpdate();
        }
        else
        {
            displayCloseDavieMessage( update );
        }
    }

    public void disableSilentInstallationForUpdate( UpdateDto update )
    {
        logger.info
        (
            "User wants to disable silent installation for update id: {}, title: {}",
            update.id(),
            update.title()
        );
        updateService.disableSilentInstallForUpdate( update );
    }

    private void displayCloseDavieMessage( UpdateDto update )
    {
        AlertMessage alertMessage = new AlertMessage( AlertMessageType.DISPLAY_CLOSE_DAVIE );
        alertMessage.setUpdate( update );
        model.queuePriorityAlertMessage( alertMessage );
    }

    public void startDownload( UpdateDto update )
    {
        updateService.startDownload( update );
    }

    public void postponeUpdate( UpdateDto update, long timeInHours )
    {
        updateService.postponeUpdate( update, timeInHours );
    }

    public void showEula()
    {
        eulaUtil.openEulaFile();
    }

    public boolean isDavieRunning()
    {
        return updateService.isDavieRunning();
    }

    public void setInstallingUpdate()
    {
        model.setInstallingUpdate( true );
    }

    /**
     * Reads the flag from UpdateService, so it can also drop back to false, unlike
     * setInstallingUpdate.
     */
    public void updateInstallingUpdate()
    {
        model.setInstallingUpdate( updateService.isInstallingUpdate() );
    }

    /**
     * The flag is refreshed first so the model's gate matches the service before a default message
     * is dequeued.
     */
    public AlertMessage tryGetAlertMessage()
    {
        updateInstallingUpdate();
        return model.tryGetAlertMessage();
    }

    public AlertMessage tryGetPriorityAlertMessage()
    {
        // Not gated by the installing or showing flags, unlike the default queue.
        return model.tryGetPriorityAlertMessage();
    }

    /**
     * Until this runs after a default message is dismissed, tryGetAlertMessage keeps returning
     * null.
     */
    public void setNotShowingAlert()
    {
        model.setNotShowingAlert();
    }

    public void checkForUpdates()
    {
        updateService.checkForUpdates();
    }

    public void enableDownloadOverMobile()
    {
        // Does nothing until setDownloadOverMobileSettings has registered a listener; the action
        // command tells the listener which way to switch.
        if(downloadOverMobileSettingsActionListener != null)
        {
            downloadOverMobileSettingsActionListener.actionPerformed
                (new ActionEvent(this, ActionEvent.ACTION_PERFORMED, SettingsController.ENABLE_DOWNLOAD_OVER_MOBILE));
        }
    }

    public void disableDownloadOverMobile()
    {
        if(downloadOverMobileSettingsActionListener != null)
        {
            downloadOverMobileSettingsActionListener.actionPerformed
                (new ActionEvent(this, ActionEvent.ACTION_PERFORMED, SettingsController.DISABLE_DOWNLOAD_OVER_MOBILE));
        }
    }

    /**
     * Replaces any previous listener; null turns both mobile-download methods into no-ops.
     */
    public void setDownloadOverMobileSettings(ActionListener downloadOverMobileSettingsActionListener)
    {
        this.downloadOverMobileSettingsActionListener = downloadOverMobileSettingsActionListener;
    }
}
