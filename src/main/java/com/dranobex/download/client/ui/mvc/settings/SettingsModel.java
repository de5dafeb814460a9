package com.dranobex.download.client.ui.mvc.settings;

import com.dranobex.download.client.settings.domain.UserSettings;
import com.dranobex.download.client.ui.AbstractModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * This class is the Model of the MVC triad for the Settings view. This model holds in its properties the display texts and locales of the available Languages of the
 * client application, and it also has a reference to the UserSettings object. It only serves as a transaction model, as a transient state between the view and the
 * service.
 * <ul>
 * <li>View -> {@link SettingsView}</li>
 * <li>Model -> This class</li>
 * <li>Controller -> {@link SettingsController}</li>
 * </ul>
 */
@Component
public class SettingsModel extends AbstractModel {
    /**
     * Property Name for Available Languages.
     */
    public final static String PROPERTY_AVAILABLE_LANGUAGES = "availableLanguagesMap";

    /**
     * Property Name for Settings.
     */
    public final static String PROPERTY_SETTINGS = "settings";

    /**
     * The available languages, with access to the display texts and locales.
     */
    private Language[] availableLanguages;

    /**
     * The UserSettings object with the current settings.
     */
    private UserSettings settings;

    /**
     * Set the available languages for the model.
     * <p>
     * The entries of the map received as parameter are copied into an array of languages. If the map is null then nothing changes.
     *
     * @param availableLanguagesMap
     *            the new available languages map.
     */
    public void setAvailableLanguagesMap(Map<String, String> availableLanguagesMap) {
        if (availableLanguagesMap != null) {
            // The old array is passed so that listeners receive both values. Each call builds a
            // new array.
            Language[] oldAvailableLanguages = availableLanguages;
            availableLanguages = transformToArrayOfLanguage(availableLanguagesMap);
            firePropertyChange(PROPERTY_AVAILABLE_LANGUAGES, oldAvailableLanguages, availableLanguages);
        }
    }

    /**
     * The array follows the iteration order of the given map, so the combo order depends on the
     * map supplied. An empty map gives an empty array.
     */
    private Language[] transformToArrayOfLanguage(Map<String, String> availableLanguagesMap) {
        List<Language> availableLanguagesList = new ArrayList<>();
        if (!availableLanguagesMap.isEmpty()) {
            availableLanguagesMap.forEach((locale, displayText) -> availableLanguagesList.add(new Language(locale, displayText)));
        }
        return availableLanguagesList.toArray(new Language[availableLanguagesList.size()]);
    }

    /**
     * Returns the array of available languages built from the map received at the
     * {@link SettingsModel#setAvailableLanguagesMap(Map)} method.
     *
     * @return array representing the available languages, unsorted. If none were set then it will return an empty array.
     */
    public Language[] getAvailableLanguages() {
        // Never returns null. An empty array is stored on first access.
        if (availableLanguages == null) {
            availableLanguages = new Language[0];
        }
        return availableLanguages;
    }

    /**
     * Accessor method for the UserSettings object.
     *
     * @return settings the UserSettings present in the model.
     */
    public UserSettings getSettings() {
        // Creates default settings on first access without firing an event.
        if (settings == null) {
            settings = new UserSettings();
        }
        return settings;
    }

    /**
     * Mutator method to set the settings located in the model. This is used by the {@link SettingsController} to set the {@link UserSettings}. Null
     * settings are ignored.
     *
     * @param settings
     *            the new settings to be set.
     */
    public void setSettings(UserSettings settings) {
        // A null value keeps the previous settings, which are null right after reset.
        if (settings != null) {
            UserSettings oldSettings = this.settings;
            this.settings = settings;
            firePropertyChange(PROPERTY_SETTINGS, oldSettings, this.settings);
        }

    }

    /**
     * Resets the state of the model.
     */
    @Override
    public void reset() {
        // No change events are fired, so the view keeps its current values until the next setter
        // runs.
        availableLanguages = new Language[0];
        settings = null;
    }
}
