package com.dranobex.download.client.ui.mvc.settings;

import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.settings.domain.UserSettings;
import com.dranobex.download.client.ui.i18n.TextIds;
import com.dranobex.download.client.ui.i18n.TranslationService;
import com.dranobex.download.client.ui.mvc.Controller;
import com.dranobex.download.client.ui.mvc.PartialView;
import com.dranobex.download.client.ui.style.PdcStyle;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The view of the MVC triad for the Settings view.
 * <ul>
 * <li>View -> This class</li>
 * <li>Model -> {@link SettingsModel}</li>
 * <li>Controller -> {@link SettingsController}</li>
 * </ul>
 */
@Component
public class SettingsView implements PartialView, PropertyChangeListener {
    /**
     * Logger to write at.
     */
    private static final Logger logger = LoggerFactory.getLogger(SettingsView.class);

    /**
     * The panel which contains the whole settings screen, hidden when built.
     */
    private JPanel settingsMainPanel;

    /**
     * The base panel that contains the rest of the settings panels.
     */
    private JPanel settingsPanel;

    /**
     * The panel that contains all the settings buttons.
     */
    private JPanel buttonsPanel;

    /**
     * The dropdown that will contain the available languages for the user.
     */
    private JComboBox<Language> availableLanguages;

    /**
     * The check box to control the use of the mobile data.
     */
    private JCheckBox downloadOverMobileEnabledCheckBox;

    /**
     * The check box to control the silent installation enablement.
     */
    private JCheckBox silentInstallationEnabledCheckBox;

    /**
     * The Controller in the MVC pattern for this view.
     */
    private SettingsController controller;

    /**
     * The Translation Service instance in order to be able to translate the view by getting the localized messages.
     */
    private TranslationService translationService;

    /**
     * The Configuration Service instance in order to be able to get map of available fonts from given languages.
     */
    private ConfigurationService configurationService;

    /**
     * Map mapping {@code locale} to {@code font} to be used for that locale. This is to be able to render selected / deselected items in the
     * available languages drop-down.
     */
    private Map<String, String> localeFonts;

    public SettingsView(TranslationService translationService, ConfigurationService configurationService) {
        this.translationService = translationService;
        this.configurationService = configurationService;
        // The font map is read once, at construction. The combo renderer gets its own copy on
        // every init.
        this.localeFonts = configurationService.getLocaleFonts();
    }

    /**
     * Part of the MVC triad pattern, this method returns the JComponent of this view.
     *
     * @return the attached JComponent.
     */
    @Override
    public JComponent getComponent() {
        return settingsMainPanel;
    }

    /**
     * Part of the MVC triad pattern, this method returns the Controller object attached to this View.
     *
     * @return the attached controller, this one specific
     */
    @Override
    public Controller getController() {
        return controller;
    }

    /**
     * Accessor method for setting the controller.
     */
    @Override
    public void setController(Controller controller) {
        // Any controller other than a SettingsController throws ClassCastException here.
        this.controller = (SettingsController) controller;
    }

    /**
     * Builds the whole screen.
     */
    @Override
    public void init() {
        buildScreen();
    }

    /**
     * Auxiliary method to build the whole screen set up.
     */
    private void buildScreen() {
        // The two inner panels must exist before the main panel adds them, because adding a null
        // component throws.
        buildSettingsPanel();
        buildButtonsPanel();
        buildSettingsMainPanel();
    }

    /**
     * Builds the whole panel which will contain the settings.
     */
    private void buildSettingsMainPanel() {
        settingsMainPanel = new JPanel();
        settingsMainPanel.setMinimumSize(PdcStyle.CONTENT_DIMENSION);
        settingsMainPanel.setPreferredSize(PdcStyle.CONTENT_DIMENSION);
        // The panel starts hidden, so getComponent returns it invisible.
        settingsMainPanel.setVisible(false);
        settingsMainPanel.setLayout(new BorderLayout(20, 20));
        settingsMainPanel.setBorder(BorderFactory.createLineBorder(PdcStyle.Colors.BORDER));
        settingsMainPanel.add(settingsPanel, BorderLayout.CENTER);
        settingsMainPanel.add(buttonsPanel, BorderLayout.SOUTH);
    }

    /**
     * Builds the panel that will contain the terms and conditions and open source licenses buttons, and the buttons to save or cancel the changes in
     * the settings panel.
     */
    private void buildButtonsPanel() {
        JButton termsAndConditions = createTermsAndConditionsButton();
        JButton openSourceLicenses = createOpenSourceLicenseButton();
        JPanel leftButtonsPanel = new JPanel();
        leftButtonsPanel.add(termsAndConditions);
        leftButtonsPanel.add(openSourceLicenses);

        JButton cancel = createCancelButton();
        JButton save = createSaveButton();

        JPanel rightButtonsPanel = new JPanel();
        rightButtonsPanel.add(cancel);
        rightButtonsPanel.add(save);

        buttonsPanel = new JPanel(new BorderLayout(20, 20));
        buttonsPanel.add(leftButtonsPanel, BorderLayout.WEST);
        buttonsPanel.add(rightButtonsPanel, BorderLayout.EAST);
    }

    /**
     * Creates the save button component.
     *
     * @return the save button instance.
     */
    private JButton createSaveButton() {
        JButton save = new JButton(translationService.getLocalizedMessage(TextIds.TXT_SAVE));
        save.setBackground(PdcStyle.Colors.PRIMARY);
        // The combo and the checkbox are read when the button is clicked, not when it is built.
        save.addActionListener(event -> saveChanges());
        return save;
    }

    /**
     * Creates the cancel button component.
     *
     * @return the cancel button instance.
     */
    private JButton createCancelButton() {
        JButton cancel = new JButton(translationService.getLocalizedMessage(TextIds.TXT_CANCEL));
        cancel.addActionListener(event -> controller.cancelChanges());
        return cancel;
    }

    /**
     * Builds the action and passes it to the controller. Silent installation is always requested.
     */
    private void saveChanges() {
        // Null when the combo is empty. The controller maps null to the UK locale.
        Language desiredLanguage = (Language) (availableLanguages.getSelectedItem());
        boolean desiredMobileData = downloadOverMobileEnabledCheckBox.isSelected();
        // Each save stores true for silent installation, whatever value was stored before.
        boolean desiredSilentInstallation = true;
        controller.saveChanges(desiredLanguage, desiredMobileData, desiredSilentInstallation);
    }

    /**
     * Builds the UI for the settings panel.
     */
    private void buildSettingsPanel() {
        // base main panel
        settingsPanel = new JPanel();
        settingsPanel.setBorder(BorderFactory.createEmptyBorder());
        // layout
        settingsPanel.setLayout(new BoxLayout(settingsPanel, BoxLayout.Y_AXIS));
        settingsPanel.setBackground(PdcStyle.Colors.CONTAINER_BACKGROUND);

        createAndAddLanguageSettings();
        createAndAddMobileDataSettings();
    }

    /**
     * Creates the open source license button.
     *
     * @return a button that spawns a modal related to the open source licences.
     */
    private JButton createOpenSourceLicenseButton() {
        JButton openSourceLicenses = new JButton(translationService.getLocalizedMessage(TextIds.TXT_OPEN_SOURCE_LICENSES));
        openSourceLicenses.addActionListener(event -> controller.showOpenSourceLicense());
        return openSourceLicenses;
    }

    /**
     * Creates the terms and conditions button.
     *
     * @return a button that opens the EULA file.
     */
    private JButton createTermsAndConditionsButton() {
        JButton termsAndConditionsButton = new JButton(translationService.getLocalizedMessage(TextIds.TXT_TERMS_AND_CONDITIONS));
        termsAndConditionsButton.addActionListener(event -> controller.showEula());
        return termsAndConditionsButton;
    }

    /**
     * Creates the language part in the settings by using a panel with GridBagLayout, in which a label, a language dropdown and a filler will be displayed.
     */
    private void createAndAddLanguageSettings() {
        // 1- create a section panel for the language label and combo.
        JPanel languagePanel = makeSettingsContainer();

        // 2- create constraints to control placement
        GridBagConstraints constraints = makeDefaultConstraint();

        // 3- Label
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.weightx = 0.2;
        JLabel languageLabel = makeSettingsLabel(TextIds.TXT_LANGUAGE);
        languagePanel.add(languageLabel, constraints);

        // 4- Dropdown
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.weightx = 0.1;

        // On the first build the model is usually still empty. The combo model is then replaced
        // when the languages property changes.
        availableLanguages = new JComboBox<>(controller.getAvailableLanguages());
        availableLanguages.setRenderer(new LanguageComboRenderer(configurationService.getLocaleFonts()));
        // Selection changes update the font of the closed combo, not just the list cells.
        availableLanguages.addItemListener(this::onItemListener);
        availableLanguages.setSize(PdcStyle.SETTINGS_DROPDOWN_DIMENSION);
        availableLanguages.setPreferredSize(PdcStyle.SETTINGS_DROPDOWN_DIMENSION);
        availableLanguages.setMinimumSize(PdcStyle.SETTINGS_DROPDOWN_DIMENSION);
        availableLanguages.setMaximumSize(PdcStyle.SETTINGS_DROPDOWN_DIMENSION);
        languagePanel.add(availableLanguages, constraints);

        // 5- Filler
        constraints.gridx = 2;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        constraints.weightx = 1.0;
        // A blank key skips translation and gives an empty label that takes up the remaining
        // width.
        JLabel filler = makeSettingsLabel("");
        languagePanel.add(filler, constraints);

        settingsPanel.add(languagePanel);
    }

    /**
     * Selects the chosen language in the dropdown and applies the font of its locale.
     */
    private void onItemListener(ItemEvent event) {
        // Deselection events are ignored. Each change also fires one for the item that was left.
        if (event != null && event.getStateChange() == ItemEvent.SELECTED) {
            Language language = (Language) (event.getItem());
            // Setting the item that is already selected fires no new events, so this does not
            // loop.
            availableLanguages.getModel().setSelectedItem(language);
            // Falls back to the font for "en-GB". If neither entry exists the name is null, and
            // Font then uses its "Default" family.
            String fontFamilyName = localeFonts.getOrDefault(language.locale(), localeFonts.get(Locale.UK.toLanguageTag()));
            // Fixed at 14 points, the same size the renderer uses.
            availableLanguages.setFont(new Font(fontFamilyName, Font.PLAIN, 14));
        }
    }

    /**
     * Creates the mobile data settings by using a panel with GridBagLayout.
     */
    private void createAndAddMobileDataSettings() {
        // 1- create a section panel for the mobile data label and checkbox.
        JPanel mobileDataPanel = makeSettingsContainer();

        // 2- create constraints to control placement
        GridBagConstraints constraints = makeDefaultConstraint();

        // 3- Label
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridx = 0;
        // Each section has its own GridBagLayout panel, so gridy only positions components inside
        // that panel. The on-screen order comes from the add order into the Y_AXIS settingsPanel.
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.weightx = 0.2;
        JLabel mobileDataLabel = makeSettingsLabel(TextIds.TXT_MOBILE_DATA);
        mobileDataPanel.add(mobileDataLabel, constraints);

        // 4- Checkbox
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.weightx = 0.1;
        downloadOverMobileEnabledCheckBox = makeCheckBox();
        mobileDataPanel.add(downloadOverMobileEnabledCheckBox, constraints);

        // 5- Label with description
        constraints.gridx = 2;
        constraints.gridy = 1;
        constraints.gridwidth = 2;
        constraints.weightx = 1.0;
        JLabel mobileDataWarningLabel = makeAdditionalTextLabel(TextIds.TXT_MOBILE_DATA_WARNING);
        mobileDataPanel.add(mobileDataWarningLabel, constraints);

        settingsPanel.add(mobileDataPanel);
    }

    /**
     * Creates the silent install settings by using a panel with GridBagLayout.
     */
    private void createAndAddSilentInstallationSettings() {
        // 1- create a section panel for the silent installation label and checkbox.
        JPanel silentInstallationPanel = makeSettingsContainer();

        // 2- create constraints to control placement
        GridBagConstraints constraints = makeDefaultConstraint();

        // 3- Label
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 1;
        constraints.weightx = 0.2;
        JLabel silentInstallationLabel = makeSettingsLabel(TextIds.TXT_SILENT_INSTALLATION);
        silentInstallationPanel.add(silentInstallationLabel, constraints);

        // 4- Checkbox
        constraints.gridx = 1;
        constraints.gridy = 2;
        constraints.gridwidth = 1;
        constraints.weightx = 0.1;
        silentInstallationEnabledCheckBox = makeCheckBox();
        silentInstallationPanel.add(silentInstallationEnabledCheckBox, constraints);

        // 5- Label with description
        constraints.gridx = 2;
        constraints.gridy = 2;
        constraints.gridwidth = 2;
        constraints.weightx = 1.0;
        JLabel disclaimerLabel = makeAdditionalTextLabel(TextIds.TXT_SILENT_INSTALLATION_DISCLAIMER);
        silentInstallationPanel.add(disclaimerLabel, constraints);

        settingsPanel.add(silentInstallationPanel);
    }

    /**
     * Creates the constraint layout for the settings panel.
     *
     * @return the constraint to position the components.
     */
    private GridBagConstraints makeDefaultConstraint() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 0.5;
        return constraints;
    }

    /**
     * Makes a ready to use checkbox.
     *
     * @return the constructed checkbox.
     */
    private JCheckBox makeCheckBox() {
        JCheckBox checkBox = new JCheckBox();
        checkBox.setSize(PdcStyle.SETTINGS_CHECKBOX_DIMENSION);
        checkBox.setPreferredSize(PdcStyle.SETTINGS_CHECKBOX_DIMENSION);
        checkBox.setMinimumSize(PdcStyle.SETTINGS_CHECKBOX_DIMENSION);
        checkBox.setMaximumSize(PdcStyle.SETTINGS_CHECKBOX_DIMENSION);

        return checkBox;
    }

    /**
     * Make a label for the descriptive text of a setting, wrapped as html.
     *
     * @param textKey
     *            the key to query the bundle.
     *
     * @return the constructed component.
     */
    private JLabel makeAdditionalTextLabel(String textKey) {
        // The html wrapper lets the label break long text over several lines.
        JLabel additionalTextLabel = new JLabel("<html>" + translationService.getLocalizedMessage(textKey) + "</html>");
        additionalTextLabel.setSize(PdcStyle.SETTINGS_ADDITIONAL_TEXT_DIMENSION);
        additionalTextLabel.setAlignmentY(JLabel.CENTER_ALIGNMENT);
        return additionalTextLabel;
    }

    /**
     * Makes a ready to use settings section container panel.
     *
     * @return the constructed panel.
     */
    private JPanel makeSettingsContainer() {
        JPanel settingPanel = new JPanel();
        settingPanel.setLayout(new GridBagLayout());
        settingPanel.setBackground(PdcStyle.Colors.CONTAINER_BACKGROUND);
        settingPanel.setSize(PdcStyle.SETTINGS_PANEL_DIMENSION);
        settingPanel.setPreferredSize(PdcStyle.SETTINGS_PANEL_DIMENSION);
        settingPanel.setMinimumSize(PdcStyle.SETTINGS_PANEL_DIMENSION);
        settingPanel.setMaximumSize(PdcStyle.SETTINGS_PANEL_DIMENSION);
        return settingPanel;
    }

    /**
     * Make a settings related label, useful to have consistent sizes between labels, comboboxes and checkboxes.
     *
     * @param textKey
     *            the key to query the bundle.
     *
     * @return the constructed component.
     */
    private JLabel makeSettingsLabel(String textKey) {
        // A blank key returns "" without asking the translation service.
        String text = StringUtils.isBlank(textKey) ? "" : translationService.getLocalizedMessage(textKey);
        JLabel settingsLabel = new JLabel(text);
        settingsLabel.setSize(PdcStyle.SETTINGS_LABEL_DIMENSION);
        settingsLabel.setPreferredSize(PdcStyle.SETTINGS_LABEL_DIMENSION);
        settingsLabel.setMinimumSize(PdcStyle.SETTINGS_LABEL_DIMENSION);
        settingsLabel.setMaximumSize(PdcStyle.SETTINGS_LABEL_DIMENSION);
        settingsLabel.setHorizontalTextPosition(JLabel.RIGHT);
        settingsLabel.setVerticalTextPosition(JLabel.CENTER);
        return settingsLabel;
    }

    /**
     * Intercepts property changes sent from the SettingsModel and updates the view components.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // A null event is logged and otherwise ignored.
        if (event == null) {
            logger.error("Null event received");
        } else if (SettingsModel.PROPERTY_AVAILABLE_LANGUAGES.equals(event.getPropertyName())) {
            // A new DefaultComboBoxModel preselects its first element. That element stays selected
            // when no language matches the current locale.
            availableLanguages.setModel(new DefaultComboBoxModel<>(controller.getAvailableLanguages())); // Update the combo.
            // During refreshSettings the settings were just reset, so this gives defaults. The
            // later settings event selects the stored locale.
            UserSettings settings = controller.getSettings();
            updateSelectedLanguage(settings.getLocale());// Update the selected language.
        } else if (SettingsModel.PROPERTY_SETTINGS.equals(event.getPropertyName())) {
            UserSettings settings = controller.getSettings();
            // Only the language and mobile data controls are updated from the settings.
            updateViewComponents(settings);
        }
    }

    private void updateViewComponents(UserSettings settings) {
        updateSelectedLanguage(settings.getLocale());
        updateDownloadOverMobileEnabled(settings.isDownloadOverMobileEnabled());
    }

    /**
     * Sets the silent installation check box to the given status.
     *
     * @param silentInstallationEnabled
     *            the silent installation status.
     */
    private void updateSilentInstallationEnabled(boolean silentInstallationEnabled) {
        silentInstallationEnabledCheckBox.setSelected(silentInstallationEnabled);
    }

    private void updateDownloadOverMobileEnabled(boolean downloadOverMobileEnabled) {
        downloadOverMobileEnabledCheckBox.setSelected(downloadOverMobileEnabled);
    }

    /**
     * Auxiliary method that looks for a language comparing the current locale and pick that language from the model as selected in the combo.
     */
    private void updateSelectedLanguage(String currentLocale) {
        for (Language language : controller.getAvailableLanguages()) {
            // The match is case-sensitive. If nothing matches, the current selection stays as it
            // is.
            if (language.locale().equals(currentLocale)) {
                // This fires a SELECTED item event, so onItemListener also updates the combo font.
                availableLanguages.setSelectedItem(language);
                break;
            }
        }
    }

    /**
     * Custom renderer for the available languages combo box, this renderer specifies a custom font based on the locale of the rendered language.
     */
    private class LanguageComboRenderer extends BasicComboBoxRenderer {
        /**
         * Serial version UID.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Map mapping {@code locale} to {@code font} to be used for that locale.
         */
        private final Map<String, String> localeFonts;

        /**
         * Constructor for the Language Combo Renderer.
         *
         * @param localeFonts
         *            the map of locales to fonts.
         */
        public LanguageComboRenderer(Map<String, String> localeFonts) {
            this.localeFonts = localeFonts;
        }

        @Override
        public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass sets the colours and the text from toString, which is the display
            // text.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // An empty combo renders a null value
            if (value instanceof Language language) {
                // Uses the same "en-GB" fallback as onItemListener. A missing entry gives a null
                // name and the "Default" family.
                String fontFamilyName = localeFonts.getOrDefault(language.locale(), localeFonts.get(Locale.UK.toLanguageTag()));
                setFont(new Font(fontFamilyName, Font.PLAIN, 14));
            }
            // The same renderer component is reused for every cell.
            return this;
        }
    }
}
