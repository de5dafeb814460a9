/*
 * Runs one attempt to install a downloaded update: canExecute gates the attempt and doExecute
 * launches the installer. canExecute records each step in the update's InstallationStatus and
 * starts an installation attempt. It then checks, in order, the local path, any other running
 * installation, the internet connection, the notification refresh, the re-read update's enabled
 * and installing state, and finally the checksum. Each failure saves a failed status, sometimes
 * with a delay, and publishes UI events. For a DAVIE manifest installer, canExecute keeps the
 * manifest in a field that the launch methods read, so it must run before doExecute on the same
 * instance. doExecute marks the update INSTALLING and either starts the installer with elevated
 * rights for an allowed silent install or hands it to the UI through an event.
 */
package com.dranobex.download.client.command.impl;

import com.dranobex.download.client.command.Command;
import com.dranobex.download.client.common.application.port.in.CheckInternetConnectionUseCase;
import com.dranobex.download.client.event.UpdateChangedEvent;
import com.dranobex.download.client.pushevent.DataRefreshedEvent;
import com.dranobex.download.client.pushevent.ShowAlertMessageEvent;
import com.dranobex.download.client.pushevent.ShowMessageNowEvent;
import com.dranobex.download.client.pushevent.StartProcessOnUIEvent;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.settings.service.UserSettingsService;
import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.ApplicationMessages;
import com.dranobex.download.client.support.CommandLineSupport;
import com.dranobex.download.client.support.DownloadErrorConstants;
import com.dranobex.download.client.ui.dto.AlertMessage;
import com.dranobex.download.client.ui.dto.AlertMessageType;
import com.dranobex.download.client.update.adapter.dto.UpdateDtoTransformer;
import com.dranobex.download.client.update.adapter.out.DavieManifestRepository;
import com.dranobex.download.client.update.application.port.in.ValidateChecksumUseCase;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.DavieManifest;
import com.dranobex.download.client.update.domain.InstallationStatus;
import com.dranobex.download.client.update.domain.Installer;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.download.client.update.domain.Update;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, which matters because davieManifest holds
 * state for a single update between canExecute and doExecute.
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE, proxyMode = ScopedProxyMode.NO)
public class TriggerUpdateInstallationCommand extends Command<Update, Boolean> {

	// Installation steps
	public static final String CAN_EXECUTE = "canExecute";
	public static final String CHECKSUM = "checksum";
	public static final String RUN_INSTALLER_EXECUTOR = "runInstallerExecutor";
	public static final String TRIGGER_INSTALLATION = "triggerInstallation";
	public static final String CHECK_UPDATE_STATUS = "checkUpdateStatus";
	public static final String CHECK_UPDATED_NOTIFICATIONS = "checkUpdateNotifications";
	public static final String CHECK_ANOTHER_INSTALLATION_IN_PROGRESS = "checkAnotherInstallationInProgress";
	public static final String CHECK_ONLINE = "checkOnline";
	public static final String CHECK_LOCAL_FILE_AVAILABLE = "checkLocalFileAvailable";
	
	// Install error messages
	public static final String ERROR_UPDATE_NO_LONGER_ACTIVE_IN_BO_OR_NO_LONGER_INSTALLING = "Update no longer active in BO or no longer installing";
	public static final String ERROR_NOTIFICATIONS_WERE_NOT_UPDATED = "Notifications were not updated";
	public static final String ERROR_ANOTHER_INSTALLATION_IS_IN_PROGRESS = "Another installation is in-progress";
	public static final String ERROR_COMPUTER_IS_OFFLINE = "Computer is offline";
	public static final String ERROR_CHECKSUM_MISMATCH = "checksum mismatch";
	public static final String ERROR_INVALID_PDC_INSTALLER_EXECUTOR_PATH = "Invalid PDC Installer Executor path.";
	public static final String ERROR_PACKAGE_UPDATE_LOCAL_PATH_CANNOT_BE_NULL_OR_BLANK = "Package update local path cannot be null or blank";
	
	// Installer arguments format
	public static final String INSTALLATION_WITHOUT_ARGS = "\"\"\"%s\"\"\" \"\"\"%s\"\"\" \"\"\"%s\"\"\"";
	/**
	 * Both formats wrap each value in three double quotes and join the values with spaces: product
	 * code, update id and local path, then the installer arguments in the longer form. For
	 * example, product P1, id 7 and path C:\a.exe give """P1""" """7""" """C:\a.exe""".
	 */
	public static final String INSTALLATION_WITH_ARGS = "\"\"\"%s\"\"\" \"\"\"%s\"\"\" \"\"\"%s\"\"\" \"\"\"%s\"\"\"";
	private static final Logger logger = LoggerFactory.getLogger(TriggerUpdateInstallationCommand.class);
	private UpdateRepository updateRepository;
	private CheckIfUpdateStillValidCommand checkIfUpdateStillValidCommand;
	private CheckForRunningInstallationCommand checkForRunningInstallationCommand;
	private ApplicationEventPublisher eventPublisher;
	private UserSettingsService userSettingsService;
	private ConfigurationService configurationService;
	private CommandLineSupport commandLineHandler;
	private CheckInternetConnectionUseCase checkInternetConnectionUseCase;
	private UpdateDtoTransformer updateDtoTransformer;
	private ValidateChecksumUseCase validateChecksumService;
	private DavieManifestRepository davieManifestRepository;
	/**
	 * Set by canExecute only when the installer is a DAVIE manifest; when non-null it switches
	 * both the executable path and the argument building.
	 */
	private DavieManifest davieManifest;

	@Autowired
	public TriggerUpdateInstallationCommand(UpdateRepository updateRepository,
			CheckIfUpdateStillValidCommand checkIfUpdateStillValidCommand,
			CheckForRunningInstallationCommand checkForRunningInstallationCommand,
			ApplicationEventPublisher eventPublisher, UserSettingsService userSettingsService,
			ConfigurationService configurationService, CommandLineSupport commandLineHandler,
			CheckInternetConnectionUseCase checkInternetConnectionUseCase, UpdateDtoTransformer updateDtoTransformer,
			ValidateChecksumUseCase validateChecksumService, DavieManifestRepository davieManifestRepository) {
		this.updateRepository = updateRepository;
		this.checkIfUpdateStillValidCommand = checkIfUpdateStillValidCommand;
		this.checkForRunningInstallationCommand = checkForRunningInstallationCommand;
		this.eventPublisher = eventPublisher;
		this.userSettingsService = userSettingsService;
		this.configurationService = configurationService;
		this.commandLineHandler = commandLineHandler;
		this.checkInternetConnectionUseCase = checkInternetConnectionUseCase;
		this.updateDtoTransformer = updateDtoTransformer;
		this.validateChecksumService = validateChecksumService;
		this.davieManifestRepository = davieManifestRepository;
	}

	@Override
	protected boolean canExecute(Update update) {
		
		// Tags log lines written on this thread with this command's id.
		MDC.put(ApplicationConstants.TASK_ID, getId());
		
		try {
			if (update == null) {
				logger.error(DownloadErrorConstants.ERROR_INVALID_UPDATE);
				return false;
			}

			// Result code -1 is recorded before any check runs, so a failed check leaves -1 unless
			// a later step sets a code.
			updateInstallationStatus(update, CAN_EXECUTE, "", -1);
			// The attempt is started and saved before the checks, so every failure path below ends
			// it again, either through failInstallation or through finishInstallationAttempt
			// directly.
			update.startInstallationAttempt();
			updateRepository.save(update);

			// Check if local path is empty
			if (StringUtils.isBlank(update.getInstaller().getLocalPath())) {
				logger.error(ERROR_PACKAGE_UPDATE_LOCAL_PATH_CANNOT_BE_NULL_OR_BLANK);
				updateInstallationStatus(update, CHECK_LOCAL_FILE_AVAILABLE,
						ERROR_PACKAGE_UPDATE_LOCAL_PATH_CANNOT_BE_NULL_OR_BLANK);
				failAndDelayInstallation(update);
				showErrorMessage(ApplicationMessages.MSG0001_CODE, ApplicationMessages.MSG0001, update.getTitle());
				return false;
			}
			
			// Another installation in-progress
			if (anotherInstallationInProgress(update)) {
				// anotherInstallationInProgress has already applied the in-progress delay, so
				// failInstallation is used here and no failed-installation delay is set on top of
				// it.
				updateInstallationStatus(update, CHECK_ANOTHER_INSTALLATION_IN_PROGRESS, ERROR_ANOTHER_INSTALLATION_IS_IN_PROGRESS);
				failInstallation(update);
				return false;
			}
			
			// Machine is offline
			if (!isOnline()) {
				updateInstallationStatus(update, CHECK_ONLINE, ERROR_COMPUTER_IS_OFFLINE);
				failAndDelayInstallation(update);
				return false;
			}
			
			// Check notifications
			if (!notificationsWereUpdated(update)) {
				updateInstallationStatus(update, CHECK_UPDATED_NOTIFICATIONS, ERROR_NOTIFICATIONS_WERE_NOT_UPDATED);
				failAndDelayInstallation(update);
				return false;
			}

			// Check if update is still valid
			update = updateRepository.findUpdateById(update.getProductCode(), update.getId());
			// Short-circuit: isUpdateStillInstalling, and its message, only run when the update is
			// active.
			boolean canExecute = isUpdateActiveInServer(update) && isUpdateStillInstalling(update);
			
			if (canExecute) {
				// A successful checksum validation should allow for installation to proceed 
				if(!validateChecksumService.isValid(update)) {
					// A checksum mismatch marks the update FAIL_CHECKSUM without any delay, unlike
					// the other failures.
					setAndSaveFailedChecksumStatus(update);
					showErrorMessage(ApplicationMessages.MSG0001_CODE, ApplicationMessages.MSG0001, update.getTitle());
					return false;
				}
				// For DAVIE manifest updates, gets the manifest metadata
				if(update.getInstaller().isDavieManifest()) {
					// Kept in the field so that runInstallerExecutor and formatInstallerArguments
					// can use the manifest version and task data path.
					davieManifest = davieManifestRepository.getMetadata(update);
				}
				return true;
			} else if (update != null) {
				updateInstallationStatus(update, CHECK_UPDATE_STATUS, ERROR_UPDATE_NO_LONGER_ACTIVE_IN_BO_OR_NO_LONGER_INSTALLING);
				update.finishInstallationAttempt();
				updateRepository.save(update);
				publishUpdateChangedEvent(update);
			}

		} catch (Exception e) {
			// Any exception from the checks is recorded under the canExecute step and handled as a
			// failure with the failed-installation delay.
			logger.error("Error while checking if the command can be executed.", e);
			updateInstallationStatus(update, CAN_EXECUTE, e.getMessage());
			failAndDelayInstallation(update);
			showErrorMessage(ApplicationMessages.MSG0001_CODE, ApplicationMessages.MSG0001, update != null ? update.getTitle() : "");
		}

		// Reached after the catch or the else-if branch; both mean the installation must not run.
		return false;
	}

	@Override
	protected Boolean doExecute(Update update) {
		
		MDC.put(ApplicationConstants.TASK_ID, getId());
		
		logger.debug("TriggerUpdateInstallationCommand started - package update: {}", update != null ? update.toString() : "null");

		boolean success = false;

		// A null update returns false with nothing saved.
		if (update != null) {
			try {
				// INSTALLING is saved before the installer is launched, so the stored status shows
				// the attempt while it runs.
				update.setStatus(Status.INSTALLING);
				updateRepository.save(update);
				logger.info("Trying to install package update: " + update);
				success = triggerInstallation(update);
			} catch (Exception e) {
				String error = "Failed to trigger installation: " + e.getMessage();
				logger.error(error, e);
				success = false;
				updateInstallationStatus(update, TRIGGER_INSTALLATION, error);
				failAndDelayInstallation(update);
				showErrorMessage(ApplicationMessages.MSG0001_CODE, ApplicationMessages.MSG0001, update.getTitle());
			}
		}

		logger.debug("TriggerUpdateInstallationCommand finished - success: {}", success);

		return success;
	}

	private boolean triggerInstallation(Update update) {
		int resultCode = runInstallerExecutor(update);
		
		// Only result code 0 counts as success. runInstallerExecutor returns -1 when no executor
		// command could be prepared, and that is treated like any other non-zero code.
		if (resultCode == 0) {
			return true;
		} else {
			String error = "Failed to run installer executor. Result code: " + resultCode;
			logger.error(error);
			// The four-argument overload also stores the failing code, for example 1603 if the
			// elevated process returned it.
			updateInstallationStatus(update, RUN_INSTALLER_EXECUTOR, error, resultCode);
			failAndDelayInstallation(update);
			showErrorMessage(ApplicationMessages.MSG0001_CODE, ApplicationMessages.MSG0001, update.getTitle());
			return false;
		}
	}

	private void publishUpdateChangedEvent(Update update) {
		eventPublisher.publishEvent(new UpdateChangedEvent(update));
	}

	/**
	 * Marks the update visible and INSTALLATION_FAILED, ends the attempt, saves it and publishes
	 * the change and refresh events. Exceptions are only logged, so the failure handling itself
	 * does not throw.
	 */
	private void failInstallation(Update update) {
		try {
			update.setVisible(true);
			update.setStatus(Status.INSTALLATION_FAILED);
			update.finishInstallationAttempt();
			updateRepository.save(update);
			notifyUpdateChanged(update);
		} catch (Exception e) {
			logger.error("Error to set and save failed installation status.", e);
		}
	}
	
	/**
	 * Applies the configured failed-installation delay before failing. If delayInstallation
	 * throws, failInstallation is skipped and only the log entry remains.
	 */
	private void failAndDelayInstallation(Update update) {
		try {
			update.delayInstallation(configurationService.getInstallationFailedDelay(), 
					configurationService.getInstallationFailedDelayUnit());
			this.failInstallation(update);
		} catch (Exception e) {
			logger.error("Error to set and save failed installation status.", e);
		}
	}

	/**
	 * Changes only the in-memory status; a later save persists it. This overload also sets the
	 * result code.
	 */
	private void updateInstallationStatus(Update update, String installationStep, String installationError, int resultCode) {
		InstallationStatus installationStatus = update.getInstallationStatus();
		installationStatus.setCurrentTask(installationStep);
		installationStatus.setExceptions(installationError);
		installationStatus.setResultCode(resultCode);
	}
	
	/**
	 * Leaves the previously stored result code unchanged.
	 */
	private void updateInstallationStatus(Update update, String installationStep, String installationError) {
		InstallationStatus installationStatus = update.getInstallationStatus();
		installationStatus.setCurrentTask(installationStep);
		installationStatus.setExceptions(installationError);
	}
	
	/**
	 * Same flow as failInstallation, but with the FAIL_CHECKSUM status and the checksum step
	 * recorded, and no delay.
	 */
	private void setAndSaveFailedChecksumStatus(Update update) {
		try {
			update.setVisible(true);
			update.setStatus(Status.FAIL_CHECKSUM);
			updateInstallationStatus(update, CHECKSUM, ERROR_CHECKSUM_MISMATCH);
			update.finishInstallationAttempt();
			updateRepository.save(update);
			notifyUpdateChanged(update);
		} catch (Exception e) {
			logger.error("Error to set and save failed installation status.", e);
		}
	}
	
	private int runInstallerExecutor(Update update) {
		update.getInstallationStatus().setCurrentTask(RUN_INSTALLER_EXECUTOR);
		// Saved before launch so the stored current task shows the executor step even if the
		// launch fails.
		updateRepository.save(update);
		
		int resultCode = -1;
		// For a DAVIE manifest the path comes from the configured executable path template filled
		// with the manifest version; otherwise it is the installer's downloaded local path.
		String localPath = davieManifest != null ? configurationService.getDranobexInstallerExecutablePath().formatted(davieManifest.getVersion()) : update.getInstaller().getLocalPath();
		// Copies the executor to a temporary location and returns the command to run; a blank
		// result means there is no valid executor, and the result code stays -1.
		String command = configurationService.copyAndGetInstallerExecutorTempPath(localPath);

		if (StringUtils.isNotBlank(command)) {

			String installerArguments = formatInstallerArguments(update);
			
			// The shorter format is chosen when there are no installer arguments, so no empty
			// quoted argument is passed.
			String arguments = StringUtils.isBlank(installerArguments)
					? String.format(INSTALLATION_WITHOUT_ARGS, 
							update.getProductCode(), update.getId(), localPath).trim()
					: String.format(INSTALLATION_WITH_ARGS,
							update.getProductCode(), update.getId(), localPath, installerArguments).trim();
			
			// User enabled silent installation and the installer can be silently installed
			if (update.getInstaller().isSilentInstallation() && userSettingsService.isSilentInstallationEnabled()) {

				// Start the installer without UI
				resultCode = commandLineHandler.startProcessWithElevatedRights(command, arguments);
				
			} else {
				// Execute the installer action on UI
				eventPublisher.publishEvent(
						new StartProcessOnUIEvent(command, arguments, updateDtoTransformer.transform(update))
				);
				
				// On the UI path, success only means the start event was published; the
				// installer's own exit code is not seen here.
				resultCode = 0;
			}
		} else { // Invalid Installer's Executor path
			logger.error(ERROR_INVALID_PDC_INSTALLER_EXECUTOR_PATH);
		}
		
		// Stored on the in-memory status only; this method does not save again afterwards.
		update.getInstallationStatus().setResultCode(resultCode);
		return resultCode;
	}
	
	/**
	 * Returns the arguments to the run the installer. If the installer arguments
	 * contains '/quiet' option, and the silent installation is disabled, it removes
	 * the '/quiet' option. If the installer arguments does not contain the option
	 * '/quiet', and the silent installation is enabled, it adds '/quiet' to the
	 * arguments.
	 * 
	 * @param update update to be installed
	 * @return the formatted arguments with the correct silent option
	 */
	private String formatInstallerArguments(Update update) {
		
		Installer installer = update.getInstaller();
		
		// For a DAVIE manifest the configured installer arguments are ignored and building starts
		// from an empty string.
		String installerArguments = davieManifest != null ? "" :  installer.getArguments().trim();
		
		boolean isSilentInstallEnabled = installer.isSilentInstallation() && userSettingsService.isSilentInstallationEnabled();
		
		boolean shouldAddSilentInstallArgs = isSilentInstallEnabled
				&& !StringUtils.contains(installerArguments, ApplicationConstants.SILENT_INSTALLATION_ARGUMENT);
		
		boolean shouldRemoveSilentInstallArgs = !isSilentInstallEnabled
				&& StringUtils.contains(installerArguments, ApplicationConstants.SILENT_INSTALLATION_ARGUMENT);
		
		if (shouldAddSilentInstallArgs) {
			
			// For example, arguments "  -a  " trim to "-a"; with silent install enabled and the
			// marker absent, the result is "-a", a space, then the marker. With empty arguments
			// the leading space is trimmed at the end.
			installerArguments = installerArguments + " " + ApplicationConstants.SILENT_INSTALLATION_ARGUMENT;
			
		} else if (shouldRemoveSilentInstallArgs) {
			
			// StringUtils.remove drops every occurrence of the marker, not just the first.
			installerArguments = StringUtils.remove(installerArguments, ApplicationConstants.SILENT_INSTALLATION_ARGUMENT)
					.trim();
		}
		
		if(davieManifest != null) {
			// The manifest's task data path is appended through the TASK_DATA_ARGUMENT format
			// after the silent option is handled.
			String taskDataPath = davieManifestRepository.getTaskDataPathForDavieManifest(davieManifest).toString();
			installerArguments = installerArguments + " " + String.format(ApplicationConstants.TASK_DATA_ARGUMENT, taskDataPath);
		}
		
		return installerArguments.trim();
	}
	
	/**
	 * A null or disabled update triggers a data refresh and an info message before returning
	 * false.
	 */
	private boolean isUpdateActiveInServer(Update update) {
		if (update == null || !update.isEnabled()) {
			eventPublisher.publishEvent(new DataRefreshedEvent());
			showMessage(ApplicationMessages.MSG0014_CODE, ApplicationMessages.MSG0014, AlertMessageType.GENERIC_INFO);
			logger.info("Package update no longer valid on the server: " + (update == null ? "null" : (Serializable) update));
			return false;
		}

		return true;
	}

	/**
	 * A null update returns false quietly, since isUpdateActiveInServer has already reported it on
	 * the canExecute path.
	 */
	private boolean isUpdateStillInstalling(Update update) {
		if (update == null) {
			return false;
		}

		// An update still present but no longer installing refreshes data and shows the
		// in-progress message type.
		if (!update.isInstalling()) {
			eventPublisher.publishEvent(new DataRefreshedEvent());
			showMessage(ApplicationMessages.MSG0011_CODE, ApplicationMessages.MSG0011, AlertMessageType.DISPLAY_DOWNLOAD_IN_PROGRESS);
			logger.info("Package update no longer installing: " + update);
			return false;
		}
		
		return true;
	}
	
	private boolean anotherInstallationInProgress(Update update) {
		// Delegates the check to another command. On true, the update is delayed in memory, and
		// canExecute's call to failInstallation saves that delay.
		boolean anotherInstallationInProgress = checkForRunningInstallationCommand.execute(update);
		
		if(anotherInstallationInProgress) {
			// Postpone the installation for the configured delay
			update.delayInstallation(configurationService.getInstallationInProgressDelay(), 
					configurationService.getInstallationInProgressDelayUnit());
			logger.info("Another installation is in progress. Postponed installation: " + update);
			// Shown through ShowMessageNowEvent, unlike showMessage's alert event.
			showMessageNow(ApplicationMessages.MSG0015_CODE, ApplicationMessages.MSG0015, AlertMessageType.GENERIC_INFO);
		}
		
		return anotherInstallationInProgress;
	}
	
	private boolean isOnline() {
		
		// When offline, the error is shown here; canExecute then records the step and applies the
		// failed delay.
		boolean isOnline = checkInternetConnectionUseCase.hasInternetConnection();
		
		if (!isOnline) {
			showErrorMessage(ApplicationMessages.MSG0013_CODE, ApplicationMessages.MSG0013);
		}
		
		return isOnline;
	}
	
	private boolean notificationsWereUpdated(Update update) {
		boolean notificationsWereUpdated = false;
		
		// A missing command or a null result both count as not updated, so the installation is
		// failed and delayed.
		if (checkIfUpdateStillValidCommand != null) {
			Boolean success = checkIfUpdateStillValidCommand.execute(update);
			notificationsWereUpdated = (success != null && success.booleanValue());
		}
		
		if (!notificationsWereUpdated) {
			logger.error("Notifications were not updated.");
			showErrorMessage(ApplicationMessages.MSG0001_CODE, ApplicationMessages.MSG0001, update.getTitle());
		} else {
			// Notify changes
			notifyUpdateChanged(update);
		}
		
		return notificationsWereUpdated;
	}
	
	/**
	 * Protected so subclasses can change the notification; it publishes both the change of this
	 * update and a general refresh.
	 */
	protected void notifyUpdateChanged(Update update) {
		eventPublisher.publishEvent(new UpdateChangedEvent(update));
		eventPublisher.publishEvent(new DataRefreshedEvent());
	}
	
	/*
	 * UI messages helper.
	 */
	private void showMessage(String code, String message, AlertMessageType type) {
		// Non-error messages carry no format arguments; this helper publishes a
		// ShowAlertMessageEvent, while the two helpers below publish ShowMessageNowEvent.
		AlertMessage alertMessage = new AlertMessage(type, code, message, new String[0]);
		eventPublisher.publishEvent(new ShowAlertMessageEvent(alertMessage));
	}

	private void showMessageNow(String code, String message, AlertMessageType type) {
		AlertMessage alertMessage = new AlertMessage(type, code, message, new String[0]);
		eventPublisher.publishEvent(new ShowMessageNowEvent(alertMessage));
	}

	private void showErrorMessage(String code, String message, String... arguments) {
		// Error messages pass their arguments through, for example the update title, to fill the
		// message text.
		AlertMessage alertMessage = new AlertMessage(AlertMessageType.ERROR, code, message, arguments);
		eventPublisher.publishEvent(new ShowMessageNowEvent(alertMessage));
	}
}
