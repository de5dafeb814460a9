package com.dranobex.download.client.ui.mvc.settings;

import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.settings.domain.UserSettings;
import com.dranobex.download.client.settings.service.UserSettingsService;
import com.dranobex.download.client.ui.dto.AlertMessage;
import com.dranobex.download.client.ui.dto.AlertMessageType;
import com.dranobex.download.client.ui.i18n.TranslationService;
import com.dranobex.download.client.ui.mvc.Controller;
import com.dranobex.download.client.ui.mvc.Model;
import com.dranobex.download.client.ui.mvc.PartialView;
import com.dranobex.download.client.ui.mvc.alert.AlertController;
import com.dranobex.download.client.ui.support.EulaUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The controller of the MVC triad for the Settings view.
 * <ul>
 * <li>View -> {@link SettingsView}</li>
 * <li>Model -> {@link SettingsModel}</li>
 * <li>Controller -> This class</li>
 * </ul>
 * <p>
 * The main responsibility of the controller is to load the settings into the model and to save the settings chosen in the view. It fires an Action Event
 * to signal the listener that the settings view should be closed and whether the screen should be reloaded.
 */
@Component
public class SettingsController implements Controller {
    /**
     * Action command for closing settings when no screen reload is needed.
     */
    public static final String OPEN_SCREEN = "OpenScreen";

    /**
     * Action command for closing settings after the locale changed, so that screens are rebuilt in
     * the new language.
     */
    public static final String RELOAD_VIEW = "ReloadScreen";

    public static final String ENABLE_DOWNLOAD_OVER_MOBILE = "EnableDownloadOverMobile";

    public static final String DISABLE_DOWNLOAD_OVER_MOBILE = "DisableDownloadOverMobile";

    private static final Logger logger = LoggerFactory.getLogger(SettingsController.class);

    private SettingsModel model;

    private SettingsView view;

    private ConfigurationService configurationService;

    private UserSettingsService userSettingsService;

    private TranslationService translationService;

    private AlertController alertController;

    private EulaUtil eulaUtil;

    private ActionListener closeSettingsActionListener;

    /**
     * Constructor for the SettingsController. Once the SettingsController gets instantiated, it schedules on the EDT the loading of the available
     * languages and the existing user settings into the SettingsModel.
     * <p>
     * It is also responsible for making the associations between Model, View and Controller.
     *
     * @param model
     *            the injected SettingsModel.
     *
     * @param view
     *            the injected SettingsView.
     *
     * @param configurationService
     *            the injected ConfigurationService.
     *
     * @param userSettingsService
     *            the injected UserSettingsService.
     */
    public SettingsController(SettingsModel model, SettingsView view, ConfigurationService configurationService, UserSettingsService userSettingsService, TranslationService translationService, AlertController alertController, EulaUtil eulaUtil) {
        // model
        this.model = model;

        // view
        this.view = view;

        this.configurationService = configurationService;
        this.userSettingsService = userSettingsService;
        this.translationService = translationService;
        this.alertController = alertController;
        this.eulaUtil = eulaUtil;

        // The controller must be set before init, because building the screen asks the controller
        // for the languages and an unset controller there throws.
        this.view.setController(this);
        view.init();

        // The view is registered only after init, so model events always find its components
        // already built.
        this.model.addPropertyChangeListener(view);
        
        // Loading is deferred to the event thread and runs after the constructor returns, so the
        // Swing updates triggered by the model happen on that thread.
        SwingUtilities.invokeLater(this::refreshSettings);
    }

    /**
     * Reset clears the old state without firing events. The languages are loaded before the
     * settings so the stored locale can be selected in the rebuilt list. A null map or null
     * settings from the services leaves that part unchanged, and getSettings then returns default
     * UserSettings.
     */
    private void refreshSettings() {
        model.reset();
        model.setAvailableLanguagesMap(configurationService.getLocaleSupported());
        model.setSettings(userSettingsService.getUserSettings());
    }

    /**
     * Part of the MVC triad pattern, this method returns the Model object attached to this Controller.
     *
     * @return the attached model, this one specific
     */
    @Override
    public Model getModel() {
        return model;
    }

    /**
     * Part of the MVC triad pattern, this method returns the PartialView object attached to this Controller.
     *
     * @return the attached view, which is for the moment only one.
     */
    @Override
    public PartialView getView() {
        return view;
    }

    /**
     * Accessor method for the array of available languages.
     * <p>
     * This is an auxiliary method used by the SettingsView to populate the Combo Box which allows the user to choose his preferred language from the
     * list. It returns the array of languages held by the model.
     */
    public Language[] getAvailableLanguages() {
        return model.getAvailableLanguages();
    }

    /**
     * This method discards all changes made to the settings and reloads the model with the currently stored settings and the available languages. In
     * addition to this it notifies the close settings listener, if any, that the SettingsView should not be shown anymore, by firing an Action Event
     * without a command.
     */
    public void cancelChanges() {
        // Reloading from the stored settings reverts any unsaved changes shown in the view.
        refreshSettings();
        if (closeSettingsActionListener != null) {
            // A null command tells the listener that the settings closed without OPEN_SCREEN or
            // RELOAD_VIEW.
            closeSettingsActionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null)); // Nothing was changed.
        }
    }

    /**
     * This method saves the settings chosen on the view fields (language, mobile data usage, silent installation) through the user settings service.
     * If no language is given, the UK locale is used.
     * <p>
     * The settings part of the screen is closed by firing an action event to the close settings listener.
     *
     * @param desiredLanguage
     *            the new locale to be set.
     *
     * @param desiredMobileData
     *            the new mobile data status.
     *
     * @param desiredSilentInstallation
     *            the new silent installation status.
     */
    public void saveChanges(Language desiredLanguage, boolean desiredMobileData, boolean desiredSilentInstallation) {
        // A null language (an empty combo or no selection) falls back to the UK tag, "en-GB".
        String desiredLocale = desiredLanguage != null ? desiredLanguage.locale() : Locale.UK.toLanguageTag();
        saveChanges(desiredLocale, desiredMobileData, desiredSilentInstallation);
    }

    /**
     * This method saves the given settings (language, mobile data usage, silent installation) through the user settings service, if they differ from
     * the stored ones. A blank locale is replaced by the UK locale.
     * <p>
     * The settings part of the screen is closed by firing an action event to the close settings listener, with {@link #RELOAD_VIEW} if the language
     * changed and {@link #OPEN_SCREEN} otherwise.
     *
     * @param desiredLocale
     *            the new locale to be set.
     *
     * @param desiredMobileData
     *            the new mobile data status.
     *
     * @param desiredSilentInstallation
     *            the new silent installation status.
     */
    public void saveChanges(String desiredLocale, boolean desiredMobileData, boolean desiredSilentInstallation) {
        // Blank covers null, "" and whitespace. All of them become "en-GB" before the comparison.
        desiredLocale = StringUtils.isNotBlank(desiredLocale) ? desiredLocale : Locale.UK.toLanguageTag();
        final UserSettings desiredSettings = new UserSettings(desiredLocale, desiredMobileData, desiredSilentInstallation);
        final UserSettings currentSettings = userSettingsService.getUserSettings();

        // Save only if something changed; the full locale tags are compared to know whether the language changed.
        ActionEvent actionEvent;

        // Uses UserSettings.equals, so nothing is written when all three values match the stored
        // ones.
        if (!currentSettings.equals(desiredSettings)) {
            userSettingsService.saveSettings(desiredSettings);
            logger.info("Settings saved: {}", desiredSettings);
            // Tags that differ only in case, such as "en-GB" and "en-gb", count as the same
            // language and cause no reload.
            if (currentSettings.getLocale().equalsIgnoreCase(desiredLocale)) {
                actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, OPEN_SCREEN); // Language unchanged, so no screen reload
            } else {
                // Runs after saveSettings, so the new locale is already stored when the
                // application locale is applied.
                translationService.setApplicationLocale();
                actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, RELOAD_VIEW); // If language changed, so reload screens.
            }
            // Reloads the model from the service after the save, so the view shows the stored
            // values.
            refreshSettings();
        } else {
            logger.info("Settings haven't changed");
            actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, OPEN_SCREEN); // Nothing was changed.
        }

        // The listener is optional. When it is set, it gets exactly one event per call, after the
        // model has been refreshed.
        if (closeSettingsActionListener != null) {
            closeSettingsActionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * Changes the use of the mobile data, keeping the other stored settings as they are.
     *
     * @param isEnabled
     *            the new setting status.
     */
    public void setDownloadOverMobile(boolean isEnabled) {
        final UserSettings currentSettings = userSettingsService.getUserSettings();
        // This goes through saveChanges, so it also fires the close event. If the stored locale is
        // blank, it becomes "en-GB" and counts as a language change, which leads to RELOAD_VIEW.
        saveChanges(currentSettings.getLocale(), isEnabled, currentSettings.isSilentInstallationEnabled());
    }

    /**
     * Accessor method for the settings located in the model.
     *
     * @return the settings that are currently applied in the software, those are either default settings or those stored through UserSettingsService
     */
    public UserSettings getSettings() {
        return model.getSettings();
    }

    /**
     * Saves the action listener that will signal that the settings view should be closed outside the controller.
     *
     * @param closeSettingsActionListener
     *            the action listener.
     */
    public void setCloseSettings(ActionListener closeSettingsActionListener) {
        this.closeSettingsActionListener = closeSettingsActionListener;
    }

    /**
     * Requests an alert to display the Open Source Licenses file.
     */
    public void showOpenSourceLicense() {
        alertController.queuePriorityAlertMessage(new AlertMessage(AlertMessageType.OPEN_SOURCE_LICENSES_MODAL));
    }

    /**
     * Opens the EULA file to show the license.
     */
    public void showEula() {
        eulaUtil.openEulaFile();
    }

    /**
     * Rebuilds the view, reattaches it to the model and reloads the settings.
     */
    @Override
    public void reloadView() {
        // The view is detached while init replaces its components. It is reattached before
        // refreshSettings so the loaded values reach the new components.
        model.removePropertyChangeListener(view);
        view.init();

        // Reset fires nothing. The refresh that follows notifies the view of both properties.
        model.reset();
        model.addPropertyChangeListener(view);

        refreshSettings();
    }
}
