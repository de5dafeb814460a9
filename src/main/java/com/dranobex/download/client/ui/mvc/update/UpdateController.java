/*
 * Coordinates the updates screen. It loads available and installed updates from UpdateService into
 * the model, whose property changes reach the view, and turns button actions into alert messages
 * or screen changes. The constructor links the view, builds it, registers it as a listener and
 * then queues the first refresh on the Swing event thread. Installing and postponing are handed to
 * AlertController. Closing the screen depends on a ScreenChangedEventListener that is set after
 * construction.
 */
package com.dranobex.download.client.ui.mvc.update;

import com.dranobex.download.client.settings.service.UserSettingsService;
import com.dranobex.download.client.ui.dto.AlertMessage;
import com.dranobex.download.client.ui.dto.AlertMessageType;
import com.dranobex.download.client.ui.event.ScreenChangeEvent;
import com.dranobex.download.client.ui.model.Screen;
import com.dranobex.download.client.ui.mvc.Controller;
import com.dranobex.download.client.ui.mvc.Model;
import com.dranobex.download.client.ui.mvc.PartialView;
import com.dranobex.download.client.ui.mvc.ScreenChangedEventListener;
import com.dranobex.download.client.ui.mvc.alert.AlertController;
import com.dranobex.download.client.ui.service.UpdateService;
import com.dranobex.download.client.ui.support.EulaUtil;
import com.dranobex.download.client.update.adapter.dto.UpdateDto;

import java.util.List;

import javax.swing.SwingUtilities;

import org.springframework.stereotype.Component;

@Component
public class UpdateController implements Controller {

    private UpdateModel model;
    private UpdateView view;
    private UpdateService updateService;
    private UserSettingsService userSettingsService;
    private ScreenChangedEventListener screenChangedEventListener;
    private EulaUtil eulaUtil;
    private AlertController alertController;

    public UpdateController(UpdateModel model, UpdateView view, UpdateService updateService, UserSettingsService userSettingsService, EulaUtil eulaUtil, AlertController alertController) {
        this.model = model;
        this.view = view;
        this.updateService = updateService;
        this.userSettingsService = userSettingsService;
        this.eulaUtil = eulaUtil;
        this.alertController = alertController;

        this.view.setController(this);
        this.view.init();
        this.model.addPropertyChangeListener(view);

        // Request the panel to refresh with the updates that are available. This should
        // be done on the EDT thread.
        SwingUtilities.invokeLater(this::refreshUpdates);
    }

    public void refreshUpdates() {
        model.setAvailableUpdates(updateService.getAvailableUpdates());
        model.setInstalledUpdates(updateService.getInstalledUpdates());
    }

    /**
     * Reloads only the available list and leaves the installed updates as they are.
     */
    public void refreshActiveUpdates() {
        model.setAvailableUpdates(updateService.getAvailableUpdates());
    }

    @Override
    public Model getModel() {
        return this.model;
    }

    @Override
    public PartialView getView() {
        return this.view;
    }

    /**
     * A null update is ignored. A silent installation first queues a priority EULA alert; any
     * other update goes straight to AlertController.installUpdate.
     */
    public void installSelectedUpdate(UpdateDto update) {
        if (update != null) {
            if (update.isSilentInstallation()) { // show EULA
                alertController.queuePriorityAlertMessage(new AlertMessage(AlertMessageType.DISPLAY_SILENT_INSTALLATION_EULA, update));
            }
            else {
                alertController.installUpdate(update);
            }

            // The screen stays open only for a silent update when the user's silent-installation
            // setting is on. A non-silent update always closes the screen, and so does a silent
            // one when that setting is off.
            boolean keepScreenOpened = update.isSilentInstallation() && userSettingsService.isSilentInstallationEnabled();
            if (!keepScreenOpened) {
                hideScreen();
            }
        }
    }

    /**
     * Optional. Until it is set, hideScreen does nothing and the screen stays open.
     */
    public void setScreenActionListener(ScreenChangedEventListener screenActionListener) {
        this.screenChangedEventListener = screenActionListener;
    }

    private void hideScreen() {
        if (screenChangedEventListener != null) {
            // Screen.NONE asks to close the screen. This controller is sent as the event source.
            screenChangedEventListener.onScreenChangeEvent(new ScreenChangeEvent(this, Screen.NONE));
        }
    }

    public List<UpdateDto> getAvailableUpdates() {
        return model.getAvailableUpdates();
    }

    public List<UpdateDto> getInstalledUpdates() {
        return model.getInstalledUpdates();
    }

    /**
     * Release notes and installation instructions both go through the same view method, with the
     * button label as the second argument.
     */
    public void showReleaseNotes(String informationUrl, String releaseNotesText) {
        view.openOnBrowserOrShowPopup(informationUrl, releaseNotesText);
    }

    public void showInstallationInstructions(String instructions, String installationInstructionsText) {
        view.openOnBrowserOrShowPopup(instructions, installationInstructionsText);
    }

    public void showTermsAndConditions() {
        eulaUtil.openEulaFile();
    }

    public void postponeInstallation(UpdateDto update) {
        // Queued as a normal alert, unlike the EULA alert in installSelectedUpdate, which is
        // queued with priority.
        alertController.queueAlertMessage(new AlertMessage(AlertMessageType.DISPLAY_POSTPONE_OPTIONS, update));
    }

    @Override
    public void reloadView() {
        model.removePropertyChangeListener(view);
        view.init();
        model.reset();
        model.addPropertyChangeListener(view);
        
        refreshUpdates();
    }

}
