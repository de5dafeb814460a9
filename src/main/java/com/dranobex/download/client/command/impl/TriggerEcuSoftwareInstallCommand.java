/*
 * Marks an ECU software metadata update as installed after a chain of checks, recording the step
 * reached and any error on its installation status. canExecute starts an installation attempt with
 * status INITIALIZING. It then checks, in order, the target file, the validity command, whether
 * the stored update is still enabled, and the installer type. Each failed check records its step
 * name and error and ends the attempt. doExecute reloads the update, stores INSTALLING, removes
 * the local installer file, then stores INSTALLED with the current date and result code 0.
 * Prototype scope gives each lookup a fresh instance, so the targetFile field is not shared
 * between installs.
 */
package com.dranobex.download.client.command.impl;

import com.dranobex.download.client.command.Command;
import com.dranobex.download.client.event.UpdateChangedEvent;
import com.dranobex.download.client.pushevent.DataRefreshedEvent;
import com.dranobex.download.client.pushevent.ShowAlertMessageEvent;
import com.dranobex.download.client.support.ApplicationMessages;
import com.dranobex.download.client.support.FileUtils;
import com.dranobex.download.client.ui.dto.AlertMessage;
import com.dranobex.download.client.ui.dto.AlertMessageType;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.CdnFileMetadataConstants;
import com.dranobex.download.client.update.domain.InstallationStatus;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.download.client.update.domain.Update;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE, proxyMode = ScopedProxyMode.NO)
public class TriggerEcuSoftwareInstallCommand extends Command<Update, Boolean> {
	/**
	 *  Installation steps
	 */
	public static final String CAN_EXECUTE = "CanExecute";
	public static final String DO_EXECUTE = "doExecute";
	public static final String CHECK_UPDATE_BACK_OFFICE_STATUS = "checkUpdateBackOfficeStatus";
	public static final String CHECK_TARGET_FILE = "checkTargetFile";
	public static final String CHECK_IS_ECU_SOFTWARE_METADATA = "checkIsEcuSoftwareMetadata";
	public static final String CHECK_UPDATED_NOTIFICATIONS = "checkUpdateNotifications";

	/**
	 * Error texts stored on the installation status with the failing step.
	 */
	public static final String ERROR_NOTIFICATIONS_WERE_NOT_UPDATED = "Notifications were not updated";
	public static final String ERROR_UPDATE_NO_LONGER_ACTIVE_IN_BO = "Update no longer active in BO";
	public static final String ERROR_TARGET_FILE_NOT_FOUND = "Target file not found";
	public static final String ERROR_UPDATE_IS_NOT_AN_ECU_SOFTWARE_METADATA = "Update is not an ECU Software Metadata";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private UpdateRepository updateRepository;
	private CheckIfUpdateStillValidCommand checkIfUpdateStillValidCommand;
	private ApplicationEventPublisher eventPublisher;
	private FileUtils fileUtils;

	/**
	 * Read from the update's additional properties during canExecute.
	 */
	private String targetFile;

	public TriggerEcuSoftwareInstallCommand(UpdateRepository updateRepository,
											CheckIfUpdateStillValidCommand checkIfUpdateStillValidCommand,
											ApplicationEventPublisher eventPublisher,
											FileUtils fileUtils) {
		this.updateRepository = updateRepository;
		this.checkIfUpdateStillValidCommand = checkIfUpdateStillValidCommand;
		this.eventPublisher = eventPublisher;
		this.fileUtils = fileUtils;

	}
	@Override
	protected boolean canExecute(Update update) {
		logger.info("Starting TriggerEcuSoftwareInstallCommand");
		// Null, installed or disabled updates are rejected before anything is changed or saved.
		if (update == null || hasInvalidStatus(update)) {
			return false;
		}

		// Result code -1000 marks an attempt that has started but not finished.
		updateInstallationStatus(update, CAN_EXECUTE, StringUtils.EMPTY, -1000);
		update.setStatus(Status.INITIALIZING);
		update.startInstallationAttempt();
		updateRepository.save(update);

		targetFile = update.findAdditionalProperty(CdnFileMetadataConstants.TARGET_FILE);

		if (isTargetFileInvalid(targetFile)) {
			failInstallationAttempt(update, CHECK_TARGET_FILE, ERROR_TARGET_FILE_NOT_FOUND);
			return false;
		}

		// On success this also publishes the update-changed and refresh events.
		if (!notificationsWereUpdated(update)) {
			failInstallationAttempt(update, CHECK_UPDATED_NOTIFICATIONS, ERROR_NOTIFICATIONS_WERE_NOT_UPDATED);
			return false;
		}

		// Reloaded because the validity command may have changed the stored update; the lookup can
		// return null.
		update = updateRepository.findUpdateById(update.getProductCode(), update.getId());
		if (!isUpdateActiveInServer(update)) {
			// The target file is removed whether or not the update is still stored; the installer
			// file and download state are reset only when it is.
			fileUtils.removeFile(targetFile);
			if (update != null) {
				fileUtils.removeFile(update.getInstaller().getLocalPath());
				update.resetDownloadStatus();
				// Finished with -1001 rather than failed, so the status is not set to
				// DOWNLOAD_FAILED.
				finishInstallationAttempt(update, CHECK_UPDATE_BACK_OFFICE_STATUS, ERROR_UPDATE_NO_LONGER_ACTIVE_IN_BO, -1001);
			}

			return false;
		}

		if (update.getInstaller().isEcuSoftwareMetadata()) {
			return true;
		}

		failInstallationAttempt(update, CHECK_IS_ECU_SOFTWARE_METADATA, ERROR_UPDATE_IS_NOT_AN_ECU_SOFTWARE_METADATA);
		return false;
	}

	@Override
	protected Boolean doExecute(Update update) {
		logger.info("Starting installation");
		boolean success;

		try {
			// If the update is no longer stored, the reload gives null and the next line throws
			// into the catch below.
			update = updateRepository.findUpdateById(update.getProductCode(), update.getId());
			update.setStatus(Status.INSTALLING);
			update.getInstallationStatus().setCurrentTask(DO_EXECUTE);
			// INSTALLING is saved before the installer file is removed, so that intermediate state
			// is stored.
			updateRepository.save(update);

			fileUtils.removeFile(update.getInstaller().getLocalPath());
			update.setStatus(Status.INSTALLED);
			update.setInstallationDate(LocalDateTime.now());

			finishInstallationAttempt(update, DO_EXECUTE, StringUtils.EMPTY, 0);

			success = true;
		} catch (Exception e) {
			logger.error("Failed to install ECU Software", e);
			// An update that is no longer stored has no attempt to record.
			if (update != null) {
				failInstallationAttempt(update, DO_EXECUTE, e.getMessage());
			}

			success = false;
		} finally {
			logger.info("Finished TriggerEcuSoftwareInstallCommand");
		}
		return success;
	}

	/**
	 * Leaves the result code as it was and marks the update DOWNLOAD_FAILED.
	 */
	private void failInstallationAttempt(Update update, String installationStep, String installationError) {
		updateInstallationStatus(update, installationStep, installationError);
		update.finishInstallationAttempt();
		setAndSaveFailedInstallationStatus(update);
	}

	/**
	 * Sets the result code and saves without changing the status, which the caller sets
	 * beforehand.
	 */
	private void finishInstallationAttempt(Update update, String installationStep, String installationError, int returnCode) {
		updateInstallationStatus(update, installationStep, installationError, returnCode);
		update.finishInstallationAttempt();
		updateRepository.save(update);
		notifyUpdateChanged(update);
	}

	private boolean hasInvalidStatus(Update update) {
		// Installed or disabled updates are not installed again.
		return update.isInstalled() || !update.isEnabled();
	}

	private boolean isTargetFileInvalid(String targetFile) {
		// Blank paths and paths with no file on disk both count as invalid.
		return StringUtils.isBlank(targetFile) || !Files.exists(Paths.get(targetFile));
	}

	private boolean isUpdateActiveInServer(Update update) {
		if (update != null && update.isEnabled()) {
			return true;
		} else {
			// For a missing or disabled update, clients are told to refresh and shown message
			// MSG0014 before false is returned.
			eventPublisher.publishEvent(new DataRefreshedEvent());
			showMessage(ApplicationMessages.MSG0014_CODE, ApplicationMessages.MSG0014, AlertMessageType.GENERIC_INFO);
			logger.info("Package update no longer valid on the server: " + ((update == null) ? "null" : update));
			return false;
		}
	}

	private boolean notificationsWereUpdated(Update update) {
		boolean notificationsWereUpdated = false;

		// Without the validity command, or when it returns null or false, the check fails.
		if (checkIfUpdateStillValidCommand != null) {
			Boolean success = checkIfUpdateStillValidCommand.execute(update);

			notificationsWereUpdated = success != null && success;
		}

		if (notificationsWereUpdated) {
			notifyUpdateChanged(update);
		}

		return notificationsWereUpdated;
	}

	private void showMessage(String code, String message, AlertMessageType type) {
		AlertMessage alertMessage = new AlertMessage(type, code, message);
		eventPublisher.publishEvent(new ShowAlertMessageEvent(alertMessage));
	}

	private void setAndSaveFailedInstallationStatus(Update update) {
		// Errors here are logged and swallowed, so the failure path never throws out of canExecute
		// or doExecute.
		try {
			update.setStatus(Status.DOWNLOAD_FAILED);
			updateRepository.save(update);
			notifyUpdateChanged(update);
		} catch (Exception e) {
			logger.error("Error to set and save failed installation status.", e);
		}
	}

	private void updateInstallationStatus(Update update, String installationStep, String installationError, int resultCode) {
		InstallationStatus installationStatus = update.getInstallationStatus();

		installationStatus.setCurrentTask(installationStep);
		installationStatus.setExceptions(installationError);
		installationStatus.setResultCode(resultCode);
	}

	/**
	 * Same as the overload above but keeps the existing result code.
	 */
	private void updateInstallationStatus(Update update, String installationStep, String installationError) {
		InstallationStatus installationStatus = update.getInstallationStatus();

		installationStatus.setCurrentTask(installationStep);
		installationStatus.setExceptions(installationError);
	}

    /**
     * Publishes an event with the update that changed, followed by a data
     * refresh event.
     * 
     * @param update Update.
     */
    protected void notifyUpdateChanged(Update update) {
        eventPublisher.publishEvent(new UpdateChangedEvent(update));
        eventPublisher.publishEvent(new DataRefreshedEvent());
    }
}
