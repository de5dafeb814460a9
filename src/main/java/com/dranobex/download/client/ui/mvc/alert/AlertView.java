/*
 * Shows the update popups. propertyChange receives events from the alert model, asks the
 * AlertController for the next AlertMessage and passes it to showAlertMessage, which picks one
 * display method by message type. Each display method builds its buttons here and shows a dialog
 * through PopupSupport, then passes the user's choice back to the controller, for example install,
 * postpone or download over mobile. Every button's listener walks up to its JOptionPane and stores
 * itself as the pane value, which is how callers learn the click. setController and init must run
 * before the first event, because the dialogs read the controller and the icons. The two
 * silent-installation dialogs also start a polling thread that enables "agree and install" only
 * while controller.isDavieRunning() is false.
 */
package com.dranobex.download.client.ui.mvc.alert;

import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.ApplicationMessages;
import com.dranobex.download.client.support.DateTimeAdapter;
import com.dranobex.download.client.ui.dto.AlertMessage;
import com.dranobex.download.client.ui.i18n.TextIds;
import com.dranobex.download.client.ui.i18n.TranslationService;
import com.dranobex.download.client.ui.model.PostponeOption;
import com.dranobex.download.client.ui.mvc.Controller;
import com.dranobex.download.client.ui.mvc.View;
import com.dranobex.download.client.ui.style.PdcStyle;
import com.dranobex.download.client.ui.support.EulaUtil;
import com.dranobex.download.client.ui.support.IconSupport;
import com.dranobex.download.client.update.adapter.dto.UpdateDto;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.EditorKit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Renders DAVIE message popups.
 */
@Component
public class AlertView implements View, PropertyChangeListener {
    /**
     * Hour counts used with ChronoUnit.HOURS in getPostponeOption; TWO_HOURS, FOUR_HOURS and
     * EIGHT_HOURS are 2, 4 and 8.
     */
    private static final int ONE_HOUR = 1;
    private static final int TWO_HOURS = ONE_HOUR * 2;
    private static final int FOUR_HOURS = ONE_HOUR * 4;
    private static final int EIGHT_HOURS = ONE_HOUR * 8;
    /**
     * A count of days, not hours; it is paired with ChronoUnit.DAYS, so it means one calendar day
     * even though it equals ONE_HOUR.
     */
    private static final int ONE_DAY = 1;
    private static final Logger logger = LoggerFactory.getLogger(AlertView.class);

    /**
     * Both icons stay null until init() runs, and every information or error dialog passes one of
     * them to PopupSupport.
     */
    private Icon informationIcon;
    private Icon errorIcon;
    /**
     * Set through setController; the cast there means any other Controller type fails with
     * ClassCastException.
     */
    private AlertController controller;
    private ConfigurationService configurationService;
    private TranslationService translationService;
    private EulaUtil eulaUtil;

    /**
     * The services are injected, while the controller and icons arrive later through setController
     * and init.
     */
    public AlertView(final ConfigurationService configurationService, final TranslationService translationService, final EulaUtil eulaUtil) {
        this.configurationService = configurationService;
        this.translationService = translationService;
        this.eulaUtil = eulaUtil;
    }

    @Override
    public Controller getController() {
        return this.controller;
    }

    @Override
    public void setController(final Controller controller) {
        this.controller = (AlertController) controller;
    }

    @Override
    public void init() {
        // Loads the two dialog icons once so that each popup can reuse them.
        informationIcon = IconSupport.createIcon(PdcStyle.Images.APPLICATION_INFORMATION);
        errorIcon = IconSupport.createIcon(PdcStyle.Images.APPLICATION_ERROR);
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Routes three model properties. A new regular alert or the end of a shown alert both try
        // the regular queue, and a new priority alert tries the priority queue.
        if (AlertModel.PROPERTY_ALERT_QUEUE.equals(event.getPropertyName())) {
            tryShowAlertMessage();
        } else if (AlertModel.PROPERTY_PRIORITY_ALERT_QUEUE.equals(event.getPropertyName())) {
            tryShowPriorityAlertMessage();
        } else if (AlertModel.PROPERTY_IS_SHOWING_ALERT.equals(event.getPropertyName())) {
            // The new value is unboxed from Boolean. Only the false case acts, so a finished alert
            // lets the next queued one through.
            boolean isShowingAlert = (Boolean) event.getNewValue();
            if (!isShowingAlert) {
                tryShowAlertMessage();
            }
        }
    }

    /**
     * Shows a priority alert at once on the calling thread, with no invokeLater and no
     * setNotShowingAlert call afterwards, unlike the regular path.
     */
    private void tryShowPriorityAlertMessage() {
        AlertMessage alertMessage = controller.tryGetPriorityAlertMessage();
        if (alertMessage != null) {
            showAlertMessage(alertMessage);
        }
    }

    /**
     * The controller returns null when nothing can be shown now, and then nothing happens.
     */
    private void tryShowAlertMessage() {
        AlertMessage alertMessage = this.controller.tryGetAlertMessage();
        if (alertMessage != null) {
            // Builds the dialog on the Swing event thread. setNotShowingAlert runs only after
            // showAlertMessage returns. If it leads the model to fire IS_SHOWING_ALERT as false,
            // propertyChange calls this method again and the next queued message is shown.
            SwingUtilities.invokeLater(() -> {
                showAlertMessage(alertMessage);
                controller.setNotShowingAlert();
            });

        }
    }

    private void showAlertMessage(final AlertMessage alertMessage) {
        logger.debug("Showing alert message: {}", alertMessage);
        // Marks the message as displaying for the whole time the chosen dialog and its follow-up
        // actions run, and clears the mark at the end.
        alertMessage.setDisplaying(true);
        switch (alertMessage.getAlertMessageType()) {
            case DISPLAY_AUTO_INSTALL_MESSAGE:
                displayAutomaticInstallMessage(alertMessage.getUpdate());
                break;
            case DISPLAY_INSTALL_NOW_MESSAGE:
                displayInstallNowMessage(alertMessage.getUpdate());
                break;
            case DISPLAY_POSTPONE_MESSAGE:
                displayPostponeMessage(alertMessage.getUpdate());
                break;
            case DISPLAY_POSTPONE_OPTIONS:
                displayPostponeOptions(alertMessage.getUpdate());
                break;
            case DISPLAY_SILENT_INSTALLATION:
                displaySilentInstallationMessage(alertMessage.getUpdate());
                break;
            case DISPLAY_SILENT_INSTALLATION_NOW:
                displaySilentInstallationNowMessage(alertMessage.getUpdate());
                break;
            case DISPLAY_SILENT_INSTALLATION_EULA :
                displaySilentInstallationEulaMessage(alertMessage.getUpdate());
                break;
            case DISPLAY_CLOSE_DAVIE:
                displayCloseDavieMessage(alertMessage.getUpdate());
                break;
            case DISPLAY_INSTALLATION_SUCCESS:
                displayInstallSuccessMessage(alertMessage.getUpdate());
                break;
            case DISPLAY_INSTALLATION_SUCCESS_REBOOT_REQUIRED:
                displayInstallSuccessRebootRequiredMessage(alertMessage.getUpdate());
                break;
            case DISPLAY_DOWNLOAD_IN_PROGRESS:
                displayDownloadInProgress();
                break;
            case DISPLAY_NO_UPDATES:
                displayNoUpdates();
                break;
            case GENERIC_INFO:
                // The blank checks keep a null key away from displayErrorMessage's switch on a
                // String, which would throw on null. Incomplete GENERIC_INFO or ERROR messages are
                // silently skipped.
                if (StringUtils.isNotBlank(alertMessage.getMessageCode()) && StringUtils.isNotBlank(alertMessage.getMessageKey())) {
                    displayGenericInfoMessage(alertMessage.getMessageCode(), alertMessage.getMessageKey(), alertMessage.getArguments());
                }
                break;
            case ERROR:
                if (StringUtils.isNotBlank(alertMessage.getMessageCode()) && StringUtils.isNotBlank(alertMessage.getMessageKey())) {
                    displayErrorMessage(alertMessage.getMessageCode(), alertMessage.getMessageKey(), alertMessage.getArguments());
                }
                break;
            case ERROR_SILENT_INSTALL:
                displaySilentInstallErrorMessage(alertMessage.getUpdate());
                break;
            case ASK_USER_TO_DOWNLOAD_OVER_MOBILE:
                askUserToStartDownloadOverMobile();
                break;
            case OPEN_SOURCE_LICENSES_MODAL:
                displayOpenSourceLicensesMessage();
                break;
            case CANNOT_CREATE_BACKUP:
                displayCannotCreateBackErrorMessage();
                break;
            case BACKUP_RESTORED:
                displayBackupRestoredMessage();
                break;
            case RESET_PRODUCT_CONFIG_AND_NOTIFICATIONS:
                displayResetProductDomainDataAndNotificationsErrorMessage();
                break;
            case RESET_NOTIFICATIONS:
                displayResetNotificationsErrorMessage();
                break;
            // Any message type not listed above is only logged, and no dialog appears.
            default:
                if (logger.isErrorEnabled()) {
                    logger.error(String.format("Unknown alert type: %s", alertMessage.getAlertMessageType()));
                }
                break;
        }
        alertMessage.setDisplaying(false);
    }

    /**
     * Ask user to continue PDC download over mobile network
     */
    protected void askUserToStartDownloadOverMobile() {
        // OK is styled as the primary button and is also the initially focused button, while
        // Cancel is the alternative.
        JButton okButton = getOkButton();
        setPrimaryButton(okButton);
        JButton noButton = getCancelButton();
        String messageText = translationService.getLocalizedMessage(ApplicationMessages.MSG0009_CODE, ApplicationMessages.MSG0009);
        JButton clickedButton = displayInformationMessage(messageText, null, okButton, noButton, okButton);
        // Any result other than OK, including Cancel, turns mobile download off. Accepting it
        // turns mobile download on and then starts a new update check at once.
        if (clickedButton.equals(okButton)) {
            logger.info("User accepted to download over mobile.");
            controller.enableDownloadOverMobile();
            controller.checkForUpdates();
        } else {
            controller.disableDownloadOverMobile();
        }
    }

    /**
     * Installs the update and displays a message telling the user about it
     */
    protected void displayAutomaticInstallMessage(final UpdateDto update) {
        // The first four update dialogs return early on a null update, while the later ones call
        // update.title() directly.
        if (update == null) {
            logger.error("Cannot display automatic install message: update is null");
            return;
        }
        String messageText = translationService.getLocalizedMessage(ApplicationMessages.MSG0004_CODE, ApplicationMessages.MSG0004, update.title());
        logMessage(update, messageText);
        // The install is started before the message is shown, so it goes ahead whatever the user
        // does with the popup, which only confirms it.
        controller.installUpdate(update);
        displayInformationMessage(messageText, update, null);
    }

    /**
     * Display message to user asking to install update
     */
    protected void displayInstallNowMessage(final UpdateDto update) {
        if (update == null) {
            logger.error("Cannot display install now message: update is null");
            return;
        }
        JButton yesButton = getYesButton();
        setPrimaryButton(yesButton);
        JButton noButton = getNoButton();
        String messageText = translationService.getLocalizedMessage(ApplicationMessages.MSG0005_CODE, ApplicationMessages.MSG0005, update.title());
        // Yes is both a choice and the initially focused button. Any other result leads to
        // postponeUpdateAfterDeadline.
        JButton clickedButton = displayInformationMessage(messageText, update, yesButton, noButton, yesButton);
        if (clickedButton.equals(yesButton)) {
            controller.installUpdate(update);
        } else {
            controller.postponeUpdateAfterDeadline(update);
        }
    }

    /**
     * Display message asking user to install the update now or postpone it, showing the due installation date
     */
    protected void displayPostponeMessage(final UpdateDto update) {
        if (update == null) {
            logger.error("Cannot display Postpone Message: update is null");
            return;
        }
        // The deadline is shown as a date only, for example "install by" a day, with no time of
        // day.
        String dueInstallationDate = DateTimeAdapter.formatToDateOnly(update.installationDeadlineDate());
        JButton yesButton = getYesButton();
        setPrimaryButton(yesButton);
        JButton scheduleButton = getPostponeButton();
        String messageText = translationService.getLocalizedMessage(ApplicationMessages.MSG0006_CODE, ApplicationMessages.MSG0006, update.title(), dueInstallationDate);
        JButton clickedButton = displayInformationMessage(messageText, update, yesButton, scheduleButton, yesButton);
        if (clickedButton.equals(yesButton)) {
            controller.installUpdate(update);
        } else {
            // Choosing postpone leads straight into the postpone-options dropdown for the same
            // update.
            displayPostponeOptions(update);
        }
    }

    /**
     * Display options for postponing the update with several scales of delays
     */
    protected void displayPostponeOptions(final UpdateDto update) {
        if (update == null) {
            logger.error("Cannot display Postpone Options: update is null");
            return;
        }
        // The array always holds at least the one-hour option, so postponeOptions[0] below is
        // always a valid default selection.
        PostponeOption[] postponeOptions = getPostponeOption(update);
        String messageText = translationService.getLocalizedMessage(ApplicationConstants.INSTALL_AFTER);
        PostponeOption selectedPostponeOption = (PostponeOption) PopupSupport.showDropdownDialog(null, messageText, getInformationTitle(),
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, informationIcon, postponeOptions, postponeOptions[0]);
        // A null selection, which arises when the dropdown is dismissed, is only logged, and the
        // update is neither postponed nor installed.
        if (selectedPostponeOption != null) {
            controller.postponeUpdate(update, selectedPostponeOption.getTimeInHours());
        } else {
            logger.error("Postpone option is null");
        }
    }

    /**
     * Display terms & conditions for the silent installation
     */
    protected void displaySilentInstallationMessage(final UpdateDto update) {
        // Terms-and-conditions dialog whose install button follows the DAVIE state. The button is
        // enabled only while controller.isDavieRunning() is false, and the bottom label tells the
        // user which state applies.
        JButton agreeAndInstallButton = getAgreeAndInstallButton();
        setPrimaryButton(agreeAndInstallButton);
        JButton postponeButton = getPostponeButton();
        JButton[] buttons = new JButton[] { agreeAndInstallButton, postponeButton };
        String messageText = translationService.getLocalizedMessage(ApplicationMessages.MSG0022_CODE, ApplicationMessages.MSG0022, update.title());
        String titleText = translationService.getLocalizedMessage(ApplicationConstants.INFORMATION);
        String messageTextDavieClosed = translationService.getLocalizedMessage(ApplicationMessages.MSG0027);
        String messageTextDavieOpened = translationService.getLocalizedMessage(ApplicationMessages.MSG0023);
        // The pane is built directly rather than shown through showOptionDialog, so extra
        // components can be inserted and the dialog lifecycle stays under control here.
        JOptionPane pane = PopupSupport.getJOptionPane(messageText, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, informationIcon,
                buttons, agreeAndInstallButton);
        JPanel bottomTextPanel = new JPanel(new BorderLayout());
        JLabel bottomText = new JLabel();
        bottomTextPanel.add(bottomText, BorderLayout.WEST);
        // Index 1 places the EULA panel right after the pane's first child, and index 2 places the
        // status label after it, so both sit between the message and the buttons.
        pane.add(getTermsAndConditionsTextPane(), 1);
        pane.add(bottomTextPanel, 2);
        // The label gets its first text here, but the button's enabled state is left to the
        // monitor thread, which corrects it on its first pass.
        if (controller.isDavieRunning()) {
            bottomText.setText(messageTextDavieOpened);
        } else {
            bottomText.setText(messageTextDavieClosed);
        }
        // A null owner means the dialog is not attached to any parent window.
        JDialog dialog = PopupSupport.getJDialog(null, pane, titleText);
        logMessage(update, pane.getMessage().toString());
        // The monitor must start before setVisible, because setVisible returns only when the
        // dialog closes and the state has to be tracked while it is open.
        AtomicBoolean monitorThreadRunning = startMonitorForDavieProcessThread(messageTextDavieClosed, messageTextDavieOpened, bottomText,
                agreeAndInstallButton);
        dialog.setVisible(true);
        // Stops the polling loop, which sees the flag at its next check, at most about one second
        // later.
        monitorThreadRunning.set(false);
        // The value is whichever button setValueAndClose stored. It is null if the dialog was
        // closed without a button, and then nothing happens.
        JButton clickButton = (JButton) pane.getValue();
        dialog.dispose();
        if (clickButton != null) {
            if (clickButton == agreeAndInstallButton) {
                controller.installUpdate(update);
            } else if (clickButton == postponeButton) {
                displayPostponeOptions(update);
            }
        }
    }

    /**
     * Asks user again about terms and conditions
     */
    protected void displaySilentInstallationNowMessage(final UpdateDto update) {
        JButton agreeAndInstallButton = getAgreeAndInstallButton();
        setPrimaryButton(agreeAndInstallButton);
        JButton noButton = getNoButton();
        JButton[] buttons = new JButton[] { agreeAndInstallButton, noButton };
        String messageText = translationService.getLocalizedMessage(ApplicationMessages.MSG0026_CODE, ApplicationMessages.MSG0026, update.title());
        String titleText = translationService.getLocalizedMessage(ApplicationConstants.INFORMATION);
        String messageTextDavieClosed = translationService.getLocalizedMessage(ApplicationMessages.MSG0027);
        String messageTextDavieOpened = translationService.getLocalizedMessage(ApplicationMessages.MSG0023);
        JOptionPane pane = PopupSupport.getJOptionPane(messageText, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, informationIcon,
                buttons, agreeAndInstallButton);
        JPanel bottomTextPanel = new JPanel(new BorderLayout());
        JLabel bottomText = new JLabel();
        bottomTextPanel.add(bottomText, BorderLayout.WEST);
        // Same layout and monitoring as displaySilentInstallationMessage. Only the message and the
        // second button differ: here it is No instead of Postpone.
        pane.add(getTermsAndConditionsTextPane(), 1);
        pane.add(bottomTextPanel, 2);
        if (controller.isDavieRunning()) {
            bottomText.setText(messageTextDavieOpened);
        } else {
            bottomText.setText(messageTextDavieClosed);
        }
        JDialog dialog = PopupSupport.getJDialog(null, pane, titleText);
        logMessage(update, pane.getMessage().toString());
        AtomicBoolean monitorThreadRunning = startMonitorForDavieProcessThread(messageTextDavieClosed, messageTextDavieOpened, bottomText,
                agreeAndInstallButton);
        dialog.setVisible(true);
        monitorThreadRunning.set(false);
        JButton clickButton = (JButton) pane.getValue();
        dialog.dispose();
        if (clickButton != null) {
            if (clickButton == agreeAndInstallButton) {
                controller.installUpdate(update);
            } else if (clickButton == noButton) {
                // Declining here postpones past the deadline instead of offering the postpone
                // options.
                controller.postponeUpdateAfterDeadline(update);
            }
        }
    }

    /**
     * Displays terms and conditions one more time.
     */
    protected void displaySilentInstallationEulaMessage(final UpdateDto update) {
        JButton agreeAndInstallButton = getAgreeAndInstallButton();
        setPrimaryButton(agreeAndInstallButton);
        JButton cancelButton = getCancelButton();
        JButton[] buttons = new JButton[] { agreeAndInstallButton, cancelButton };
        // The text for "DAVIE closed" is passed into the message as a formatted argument. No
        // status label or monitor thread is used, so the install button stays enabled whether or
        // not DAVIE is running.
        String messageText = translationService.getLocalizedMessage(ApplicationMessages.MSG0029_CODE, ApplicationMessages.MSG0029, update.title(),
                translationService.getLocalizedMessage(ApplicationMessages.MSG0027));
        String titleText = translationService.getLocalizedMessage(ApplicationConstants.INFORMATION);
        JOptionPane pane = PopupSupport.getJOptionPane(messageText, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, informationIcon,
                buttons, agreeAndInstallButton);
        pane.add(getTermsAndConditionsTextPane(), 1);
        JDialog dialog = PopupSupport.getJDialog(null, pane, titleText);
        logMessage(update, pane.getMessage().toString());
        dialog.setVisible(true);
        JButton clickedButton = (JButton) pane.getValue();
        dialog.dispose();
        // Only an explicit agree installs. Cancel or closing the window does nothing further.
        if ((clickedButton != null) && (clickedButton == agreeAndInstallButton)) {
            controller.installUpdate(update);
        }
    }

    /**
     * Display message to user asking to close DAVIE
     */
    protected void displayCloseDavieMessage(final UpdateDto update) {
        JButton continueButton = getContinueButton();
        setPrimaryButton(continueButton);
        String messageText = translationService.getLocalizedMessage(ApplicationMessages.MSG0023_CODE, ApplicationMessages.MSG0023);
        // Continue is the only button and also the initial one, so the only outcomes are
        // installing or closing the dialog without a choice.
        JButton clickedButton = displayInformationMessage(messageText, update, continueButton, continueButton);
        if (clickedButton == continueButton) {
            controller.installUpdate(update);
        }
    }

    /**
     * Inform the user that the silent installation failed and offer to install without silent mode
     */
    private void displaySilentInstallErrorMessage(final UpdateDto update) {
        JButton yesButton = getYesButton();
        JButton noButton = getNoButton();
        String messageText = translationService.getLocalizedMessage(ApplicationMessages.MSG0028_CODE, ApplicationMessages.MSG0028, update.title());
        // The buttons are Yes and No, with Yes focused first. Unlike the other Yes buttons here,
        // Yes is not styled as primary.
        JButton clickedButton = displayInformationMessage(messageText, update, yesButton, yesButton, noButton);
        if (clickedButton == yesButton) {
            // Silent mode is turned off for this update before installUpdate runs, so the retry
            // starts with that setting already changed.
            controller.disableSilentInstallationForUpdate(update);
            controller.installUpdate(update);
        }
    }

    /**
     * Display a message that the installation was successful
     */
    protected void displayInstallSuccessMessage(final UpdateDto update) {
        String messageText = translationService.getLocalizedMessage(ApplicationMessages.MSG0024_CODE, ApplicationMessages.MSG0024, update.title());
        // Passing a single null for the varargs gives a null button array, so
        // displayInformationMessage falls back to one OK button. The same holds for the other
        // one-line information messages below.
        displayInformationMessage(messageText, null, null);
    }

    /**
     * Display a message that the installation was successful but a reboot is necessary.
     */
    protected void displayInstallSuccessRebootRequiredMessage(final UpdateDto update) {
        String messageText = translationService.getLocalizedMessage(ApplicationMessages.MSG0025_CODE, ApplicationMessages.MSG0025, update.title());
        displayInformationMessage(messageText, null, null);
    }

    /**
     * Download in progress
     */
    protected void displayDownloadInProgress() {
        String messageText = translationService.getLocalizedMessage(ApplicationMessages.MSG0011_CODE, ApplicationMessages.MSG0011);
        displayInformationMessage(messageText, null, null);
    }

    /**
     * Update search has been finished without finding any update.
     */
    protected void displayNoUpdates() {
        String messageText = translationService.getLocalizedMessage(ApplicationMessages.MSG0010_CODE, ApplicationMessages.MSG0010);
        displayInformationMessage(messageText, null, null);
    }

    /**
     * Display Open Source Licenses
     */
    protected void displayOpenSourceLicensesMessage() {
        String messageText = translationService.getLocalizedMessage(ApplicationMessages.MSG0016_CODE, ApplicationMessages.MSG0016);
        displayInformationMessage(messageText, null, null);
    }

    /**
     * Cannot create a backup, no backup available error message
     */
    protected void displayCannotCreateBackErrorMessage() {
        // Each of these four goes through displayErrorMessage, whose switch appends the
        // davie-admin argument for MSG0017 to MSG0020.
        displayErrorMessage(ApplicationMessages.MSG0019_CODE, ApplicationMessages.MSG0019);
    }
    /**
     * Backup restored
     */
    protected void displayBackupRestoredMessage() {
        displayErrorMessage(ApplicationMessages.MSG0020_CODE, ApplicationMessages.MSG0020);
    }

    /**
     * Reset of product configuration and notifications failed
     */
    protected void displayResetProductDomainDataAndNotificationsErrorMessage() {
        displayErrorMessage(ApplicationMessages.MSG0017_CODE, ApplicationMessages.MSG0017);
    }

    /**
     * Reset notifications failed
     */
    protected void displayResetNotificationsErrorMessage() {
        displayErrorMessage(ApplicationMessages.MSG0018_CODE, ApplicationMessages.MSG0018);
    }

    /**
     * Display generic info message
     *
     * @param code    PDC message code
     * @param messageKey translation key of the message
     * @param args    dynamic parts of the message
     */
    protected void displayGenericInfoMessage(final String code, final String messageKey, final String... args) {
        String messageText = translationService.getLocalizedMessageWithFixedArgs(code, messageKey, args);
        displayInformationMessage(messageText, null, null);
    }

    /**
     * Renders information popup
     *
     * @param messageText text in the popup
     * @param initialButton a button to be set as initially focused
     * @param buttons can be empty/null - 'Ok' will be used as default
     * @return a button that was clicked
     */
    protected JButton displayInformationMessage(final String messageText, final UpdateDto update, final JButton initialButton,
            final JButton... buttons) {
        JButton[] popupButtons;
        JButton chosenInitOption;
        // When no buttons are given, a primary OK button is created and initialButton is ignored.
        // Otherwise the caller's array and initial button are used as given.
        if ((buttons == null) || (buttons.length == 0)) {
            JButton okButton = getOkButton();
            setPrimaryButton(okButton);
            popupButtons = new JButton[] { okButton };
            chosenInitOption = popupButtons[0];
        } else {
            popupButtons = buttons;
            chosenInitOption = initialButton;
        }

        // The overload that takes an update also logs the product code and title, which makes it
        // possible to trace a popup back to an update.
        if (update != null) {
            logMessage(update, messageText);
        } else {
            logMessage(messageText);
        }

        // Returns the button picked by PopupSupport, which the callers compare by identity or
        // equals against the buttons they created.
        return PopupSupport.showOptionDialog(messageText, getInformationTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
                informationIcon, popupButtons, chosenInitOption);
    }

    /**
     * Displays error message; MSG0001, MSG0003 and MSG0012 get the helpdesk argument,
     * MSG0017 to MSG0020 get the davie-admin argument
     */
    protected void displayErrorMessage(final String code, final String messageKey, final String... arguments) {
        String errorMessage;
        // The translated helpdesk or davie-admin text is appended as the last format argument. For
        // example, MSG0019 with no arguments is formatted with an array holding only the
        // davie-admin text.
        switch (messageKey) {
            case ApplicationMessages.MSG0001:
            case ApplicationMessages.MSG0012:
            case ApplicationMessages.MSG0003:
                // ArrayUtils.add returns a new array one longer than arguments and leaves the
                // caller's array untouched.
                errorMessage = translationService.getLocalizedMessageWithFixedArgs(code, messageKey, ArrayUtils
                        .add(arguments, translationService.getHelpdeskArgTranslation()));
                break;
            case ApplicationMessages.MSG0017:
            case ApplicationMessages.MSG0018:
            case ApplicationMessages.MSG0019:
            case ApplicationMessages.MSG0020:
                errorMessage = translationService.getLocalizedMessageWithFixedArgs(code, messageKey, ArrayUtils
                        .add(arguments, translationService.getDavieAdminArgTranslation()));
                break;
            default:
                errorMessage = translationService.getLocalizedMessageWithFixedArgs(code, messageKey, arguments);
        }
        // Every error shown is also logged at error level, with its text already translated.
        logger.error("Showing error: {}", errorMessage);
        JButton okButton = getOkButton();
        setPrimaryButton(okButton);
        JButton[] buttons = { okButton };
        PopupSupport.showOptionDialog(errorMessage, getErrorTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, errorIcon, buttons,
                buttons[0]);
    }

    /**
     * Using the update install-after deadline, generates a list of postpone options this way: if
     * currentTime + option < milestone then the option is inserted.
     * @return a list of postponed options
     */
    private PostponeOption[] getPostponeOption(UpdateDto update) {
        List<PostponeOption> postponeOptions = new ArrayList<>();
        // A single "now" is taken, so all options are measured from the same moment.
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime installationDeadline = update.installationDeadlineDate();

        // 1 hour is always allowed
        addOption(postponeOptions, ONE_HOUR, ChronoUnit.HOURS, ApplicationConstants.DATETIME_UNIT_HOUR);
        // if the postpone doesn't reach the deadline then add the option
        addOptionIfDoesExceedDeadline(postponeOptions, now, installationDeadline, TWO_HOURS, ChronoUnit.HOURS, ApplicationConstants.DATETIME_UNIT_HOURS);
        addOptionIfDoesExceedDeadline(postponeOptions, now, installationDeadline, FOUR_HOURS, ChronoUnit.HOURS, ApplicationConstants.DATETIME_UNIT_HOURS);
        addOptionIfDoesExceedDeadline(postponeOptions, now, installationDeadline, EIGHT_HOURS, ChronoUnit.HOURS, ApplicationConstants.DATETIME_UNIT_HOURS);
        addOptionIfDoesExceedDeadline(postponeOptions, now, installationDeadline, ONE_DAY, ChronoUnit.DAYS, ApplicationConstants.DATETIME_UNIT_DAY);
        return postponeOptions.toArray(new PostponeOption[postponeOptions.size() - 1]);
    }

    private void addOptionIfDoesExceedDeadline(final List<PostponeOption> postponeOptions, final LocalDateTime now,
            final LocalDateTime installationDeadline, final int postponeTime, final ChronoUnit postponeUnit, final String unitKeyToShow) {
        // The comparison is strict. For example, with now at 10:00 and a deadline at 15:00 the
        // same day, 2h (12:00) and 4h (14:00) are added, while 8h (18:00) and 1 day are not, which
        // leaves [1h, 2h, 4h]. If the deadline has already passed, only the 1h option remains.
        if (now.plus(postponeTime, postponeUnit).isBefore(installationDeadline)) {
            addOption(postponeOptions, postponeTime, postponeUnit, unitKeyToShow);
        }
    }

    private void addOption(final List<PostponeOption> postponeOptions, final int postponeTime, final ChronoUnit postponeUnit,
            final String unitKeyToShow) {
        // The display text is the number, a space and the translated unit, for example "4 " plus
        // the localized hours word.
        String displayText = postponeTime + " " + translationService.getLocalizedMessage(unitKeyToShow);
        postponeOptions.add(new PostponeOption(displayText, postponeTime, postponeUnit));
    }

    private AtomicBoolean startMonitorForDavieProcessThread(final String messageTextDavieClosed, final String messageTextDavieOpened,
            final JLabel messageTextLabel, final JButton agreeAndInstallButton) {
        // This flag is shared by the polling thread and the dialog method. Setting it to false
        // from outside is how the loop ends.
        AtomicBoolean running = new AtomicBoolean(true);
        Thread t = new Thread(() -> {
            boolean shouldChange = false;
            while (running.get()) {
                try {
                    boolean isDavieRunning = controller.isDavieRunning();
                    // A change is needed when the button disagrees with the process state. When
                    // DAVIE is running but the button is enabled, the button is disabled, and when
                    // DAVIE is not running but the button is disabled, it is enabled.
                    shouldChange = isDavieRunning == agreeAndInstallButton.isEnabled();
                    if (shouldChange) {
                        // Button and label are changed on the Swing event thread, because this
                        // loop runs on a background thread.
                        SwingUtilities.invokeLater(() -> {
                            agreeAndInstallButton.setEnabled(!isDavieRunning);
                            messageTextLabel.setText(isDavieRunning ? messageTextDavieOpened : messageTextDavieClosed);
                        });
                        shouldChange = false;
                    }
                    // Polls once per second. The same delay bounds how long the thread outlives
                    // the dialog after the flag is cleared.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop and sets the interrupt status again. Any other
                    // exception is logged and polling goes on.
                    running.set(false);
                    Thread.currentThread().interrupt();
                    logger.error("Error occured while monitoring for DAVIE process", e);
                } catch (Exception ex) {
                    logger.error("Error occured while monitoring for DAVIE process", ex);
                }
            }
        });
        // As a daemon thread it does not keep the JVM alive if the flag is never cleared.
        t.setDaemon(true);
        t.start();
        return running;
    }

    private JButton getOkButton() {
        // Each call makes a new button instance, so callers can tell buttons apart by identity.
        // The listener closes whichever JOptionPane contains the button, and the same holds for
        // the other button factories below.
        JButton button = new JButton(translationService.getLocalizedMessage(TextIds.TXT_OKAY));
        button.addActionListener(event -> setValueAndClose(button, event));
        return button;
    }

    private JButton getCancelButton() {
        JButton button = new JButton(translationService.getLocalizedMessage(TextIds.TXT_CANCEL));
        button.addActionListener(event -> setValueAndClose(button, event));
        return button;
    }

    private JButton getYesButton() {
        JButton button = new JButton(translationService.getLocalizedMessage(TextIds.TXT_YES));
        button.addActionListener(event -> setValueAndClose(button, event));
        return button;
    }

    private JButton getNoButton() {
        JButton button = new JButton(translationService.getLocalizedMessage(TextIds.TXT_NO));
        button.addActionListener(event -> setValueAndClose(button, event));
        return button;
    }

    private JButton getPostponeButton() {
        JButton button = new JButton(translationService.getLocalizedMessage(TextIds.TXT_POSTPONE_INSTALLATION));
        button.addActionListener(event -> setValueAndClose(button, event));
        return button;
    }

    private JButton getAgreeAndInstallButton() {
        JButton button = new JButton(translationService.getLocalizedMessage(TextIds.TXT_AGREE_AND_INSTALL));
        button.addActionListener(event -> setValueAndClose(button, event));
        return button;
    }

    private JButton getContinueButton() {
        JButton button = new JButton(translationService.getLocalizedMessage(TextIds.TXT_CONTINUE));
        button.addActionListener(event -> setValueAndClose(button, event));
        return button;
    }

    private JPanel getTermsAndConditionsTextPane() {
        JPanel eulaPanel = new JPanel(new BorderLayout());
        JTextPane textPane = new JTextPane();
        // Set to RTF so that the editor kit read below parses the EULA resource as RTF.
        textPane.setContentType("text/rtf");
        textPane.setEditable(false);

        // The EULA is loaded through the system class loader from the path EulaUtil gives. Any
        // read failure is only logged, and the panel then shows an empty text pane.
        try (InputStream is = ClassLoader.getSystemResourceAsStream(eulaUtil.getFullEulaFilePath())) {
            EditorKit kit = textPane.getEditorKit();
            kit.read(is, textPane.getDocument(), 0);
        } catch (Exception e) {
            logger.error("Exception occured while reading EULA file", e);
        }
        JScrollPane scrollPane = new JScrollPane(textPane);
        // Moves the caret to the start so that the scroll pane opens at the top of the terms, not
        // at the end of what was read.
        textPane.setCaretPosition(0);
        scrollPane.setPreferredSize(new Dimension(400, 300));
        eulaPanel.add(scrollPane);
        eulaPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        return eulaPanel;
    }

    private String getInformationTitle() {
        // Produces titles such as "<application name> - <localized Information>". getErrorTitle
        // follows the same pattern with the localized Error text.
        return configurationService.getApplicationName() + " - " + translationService.getLocalizedMessage(ApplicationConstants.INFORMATION);
    }

    private String getErrorTitle() {
        return configurationService.getApplicationName() + " - " + translationService.getLocalizedMessage(ApplicationConstants.ERROR);
    }

    private void logMessage(final UpdateDto update, final String messageText) {
        // Logs the product code and title next to the text, so a shown message can be matched to
        // its update.
        logger.info("Showing msg for product code: {}, title: {}, message: {}", update.productCode(), update.title(), messageText);
    }

    private void logMessage(final String messageText) {
        logger.info("Showing message: {}", messageText);
    }

    /**
     * Invoked to close the dialog when one of the Option is chosen either by the corresponding button being clicked
     * or by some keyboard shortcut.
     *
     * @param button clicked button
     * @param event Event for button click
     */
    public void setValueAndClose(final JButton button, final ActionEvent event) {
        // Expects the event source to be a component nested inside a JOptionPane. The stored
        // button becomes pane.getValue() for the dialog code, and hiding the pane ends the dialog.
        JOptionPane pane = getOptionPane((Container) event.getSource());
        pane.setValue(button);
        pane.setVisible(false);
    }

    /**
     * Walks up the parent chain until it reaches the enclosing JOptionPane.
     */
    private JOptionPane getOptionPane(final Container component) {
        if (component instanceof JOptionPane) {
            return (JOptionPane) component;
        }
        return getOptionPane(component.getParent());
    }

    private void setPrimaryButton(JButton button) {
        // Marks the default action only by colour. Focus is set separately through the
        // initial-option argument.
        button.setBackground(PdcStyle.Colors.PRIMARY);
    }
}
