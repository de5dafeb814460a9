/*
 * Extends Spring's JPA entity manager factory bean to check the H2 database in a @PostConstruct
 * hook that runs after both services are injected. If the database file is missing or unreachable,
 * a backup restore is tried. If a connection still fails after that, the database files are
 * deleted and the connection is tested again. The two resulting flags choose the alert and the
 * timestamped profile data entry.
 */
package com.dranobex.download.client.data.integrity.application.bean;

import com.dranobex.download.client.data.integrity.application.port.in.RestoreDomainDataBackupUseCase;
import com.dranobex.download.client.profile.data.domain.ProfileDataConstants;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.DateTimeAdapter;
import com.dranobex.download.client.ui.dto.AlertMessageType;

import jakarta.annotation.PostConstruct;

import java.nio.file.Files;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.h2.tools.DeleteDbFiles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;

public class DranobexEntityManagerFactoryBean extends LocalContainerEntityManagerFactoryBean {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private ConfigurationService configurationService;

	@Autowired
	private RestoreDomainDataBackupUseCase restoreDomainDataBackupUseCase;

	private boolean databaseWasReset;
	private boolean backupRestored;

	private Map<String, String> profileData;

	@PostConstruct
	public void initDatabase() {
		boolean databaseExists = Files.exists(configurationService.getDatabaseFilePath());

		// A restore is only attempted here. When the file is missing and the restore fails, the
		// next condition is false and no reset happens.
		if (!databaseExists || !hasDatabaseConnection()) {
			backupRestored = restoreDomainDataBackupUseCase.restore();
		}

		if ((backupRestored || databaseExists) && !hasDatabaseConnection()) {
			databaseWasReset = resetDatabase();
		}

		fillProfileDataMap();

		logger.debug("DranobexEntityManagerFactoryBean created");
	}

	/**
	 * A reset outranks a restored backup; with neither, null means no alert.
	 */
	public AlertMessageType getAlertMessageToBeShown() {
		return databaseWasReset ? AlertMessageType.RESET_NOTIFICATIONS :
			backupRestored ? AlertMessageType.BACKUP_RESTORED : null;
	}

	public void fillProfileDataMap() {
		profileData = new HashMap<>();
		// This uses the same precedence as the alert; the empty key means nothing is recorded,
		// leaving the map empty.
		String profileDataKey = databaseWasReset ? ProfileDataConstants.PROFILE_DATA_DATABASE_RESET : (backupRestored ? ProfileDataConstants.PROFILE_DATA_BACKUP_RESTORED : "");

		if (!profileDataKey.isEmpty()) {
			profileData.put(profileDataKey, DateTimeAdapter.nowFormattedToDateTime());
		}
	}

	public Map<String, String> getProfileData() {
		return profileData;
	}

	public boolean hasDatabaseBeenReset() {
		return databaseWasReset;
	}

	private boolean hasDatabaseConnection() {
		boolean success = false;

		try {
			// The connection is opened only as a probe and closed at once; an SQLException is
			// logged and reported as false.
			getDataSource().getConnection().close();
			success = true;
		} catch (SQLException e) {
			logger.error("Could not get connection to database", e);
		}

		return success;
	}

	private boolean resetDatabase() {
		// With a null database name, H2 deletes the files of every database in the folder; the
		// result is whether a fresh connection then succeeds.
		DeleteDbFiles.execute(configurationService.getDatabaseFolder(), null, false);

		return hasDatabaseConnection();
	}
}
