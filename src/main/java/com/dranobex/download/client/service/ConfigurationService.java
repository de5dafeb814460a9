/*
 * Holds the download client's settings in fields that Spring fills from the environment's
 * properties, exposes them through getters, and builds file and executable paths from them. The
 * autowired constructor first reads the Program Files folder from the process environment, and
 * Spring then injects the @Value fields. setServerSettings can later replace every "${...}" field
 * by reflection with values from a supplied map, falling back to the environment value when a map
 * value cannot be assigned. Unit names are turned into java.util.Calendar field numbers by
 * getUnit, and several getters turn stored relative paths into absolute ones on each call.
 */
package com.dranobex.download.client.service;

import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

@Component
public class ConfigurationService {
    /**
     * Returned by getInstallerExecutorTempName when no base name can be taken from the installer
     * path, for example for a null or blank path.
     */
    public static final String INSTALLER_EXECUTOR_FALLBACK_NAME = "DAVIE-Installer.exe";

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationService.class);

    private FileUtils fileUtils;
    private Environment environment;
    /**
     * Set once by setProgramFiles in the constructor and never changed;
     * getDownloadClientProgramFilesFolder puts it in front of the configured folder with no
     * separator added.
     */
    private String programFiles;

    @Autowired
    public ConfigurationService(final FileUtils fileUtils, final Environment environment) {
        this.fileUtils = fileUtils;
        this.environment = environment;

        // Runs before Spring injects the @Value fields, which works because it reads only process
        // environment variables; it throws IllegalArgumentException if both variables are blank,
        // and that stops creation of the bean.
        setProgramFiles();
    }

    public void setServerSettings(final Map<String, Object> serverSettings) {
        // Reads the fields declared on the runtime class of this object, so fields without @Value,
        // such as programFiles, databaseFileName and the executable full-path overrides, are never
        // touched.
        for(Field field : this.getClass().getDeclaredFields()) {
            final Value valueAnnotation = field.getAnnotation(Value.class);
            // The "#{...}" SpEL map fields localeSupported and localeFonts fail this check and are
            // skipped.
            if (valueAnnotation != null && valueAnnotation.value().startsWith("${")) {
                // Only the first ${...} key is taken, so a combined annotation such as "${a}${b}"
                // is looked up under "a", and what follows it (the value of b) is kept behind it.
                final String propertyKey = StringUtils.substringBetween(valueAnnotation.value(), "${", "}");
                // Any placeholders after the first key are resolved against the environment only,
                // never against the map; rest is empty for a single-key annotation.
                final String rest = environment.resolvePlaceholders(StringUtils.substringAfter(valueAnnotation.value(), "}"));
                // With a single key, Spring converts the property to the field type, boxed for
                // primitives: "30" for an int field becomes Integer 30, which Field.set can unbox.
                // With a combined key, the result is always a String made by joining the two
                // parts.
                final Object defaultValue = rest.isEmpty()
                        ? environment.getProperty(propertyKey, ClassUtils.resolvePrimitiveIfNecessary(field.getType()))
                        : environment.getProperty(propertyKey) + rest;
                Object newValue = defaultValue;
                // A key present in the map with a null value is still used: setting null on a
                // String field succeeds, while setting it on an int field fails, and the
                // environment value is applied instead.
                if(serverSettings.containsKey(propertyKey)) {
                    newValue = rest.isEmpty() ? serverSettings.get(propertyKey) : serverSettings.get(propertyKey) + rest;
                }
                // Field.set does not convert types, so a server value must already match the field
                // type (for example a boxed Integer for an int field). When the assignment fails,
                // the environment value is applied instead, as it is for a key the server no longer
                // sends.
                if(defaultValue != null) {
                    // Reached only when the environment has a value for the single key, or the
                    // value is a combined String. When a single-key property is missing, the field
                    // keeps its current value even if the map supplies one.
                    final boolean success = setFieldValue(field, newValue);
                    if(!success) {
                        setFieldValue(field, defaultValue);
                    }
                }
            }
        }
    }

    /**
     * Returns false instead of throwing for any failure, such as a type mismatch or a null for a
     * primitive, and logs both the value and the exception, so the caller can retry with a
     * different value.
     */
    private boolean setFieldValue(final Field field, final Object value) {
        boolean success = false;

        try {
            field.set(this, value);
            success = true;
        } catch (Exception e) {
            logger.error("Error occured while trying to apply value {} for field {}", value, field);
            logger.error("Exception: ", e);
        }

        return success;
    }

    public ConfigurationService() {
        logger.debug("Configuration Service initialized");
    }

    /**
     * Joins the raw profile data folder and file name with the platform separator; a relative
     * folder value gives a relative File.
     */
    public File getProfileData() {
        return Paths.get(getProfileDataFolder(), getProfileDataFileName()).toFile();
    }

    /**
     * Same absolute database folder as getDatabaseFolder, resolved again on every call.
     */
    public String getStorageLocation() {
        return getDatabaseFolder();
    }

    @Value("${com.dranobex.download.client.time.before.retry}")
    private long waitTimeBeforeRetry;
    public long getWaitTimeBeforeRetry() { return waitTimeBeforeRetry; }

    @Value("${com.dranobex.download.client.max.retries}")
    private int maxTriesCount;
    public int getMaxTriesCount() {
        return maxTriesCount;
    }

    @Value("${com.dranobex.download.client.application.version}")
    private String applicationVersion;
    public String getApplicationVersion() {
        return applicationVersion;
    }

    @Value("${com.dranobex.download.client.application.name}")
    private String applicationName;
    public String getApplicationName() {
        return applicationName;
    }

    @Value("${com.dranobex.download.client.settings.folder}")
    private String settingsFolder;
    public String getSettingsFolder() {
        return settingsFolder;
    }

    /**
     * Stores the absolute form, while the getter returns the stored string as it is, so an
     * injected relative value stays relative until this setter is called. appSettings and
     * userSettings were built from the injected folder and are not updated here.
     */
    public void setSettingsFolder(Path settingsFolder) {

        if(settingsFolder == null)
        {
            throw new IllegalArgumentException("Invalid settings path");
        }

        this.settingsFolder = settingsFolder.toAbsolutePath().toString();
    }

    @Value("${com.dranobex.download.client.database.folder}")
    private String databaseFolder;
    public String getDatabaseFolder() {
        // Made absolute on each call against the current working directory, so a relative value
        // can give different results if that directory changes.
        return  Paths.get(databaseFolder).toAbsolutePath().toString();
    }

    @Value("${com.dranobex.download.client.temp.folder}")
    private String tempFolder;
    public String getTempFolder() {
        return  Paths.get(tempFolder).toAbsolutePath().toString();
    }

    /**
     * Unlike the other folder setters there is no null check here, so a null argument throws
     * NullPointerException from toAbsolutePath.
     */
    public void setTempFolder(Path tempFolder) {
        this.tempFolder = tempFolder.toAbsolutePath().toString();
    }

    /**
     * Only this field changes; serviceLockFile keeps the folder that was injected, while
     * getDatabaseFilePath, getClientMessagesPath and getProductConfigPath follow the new folder.
     */
    public void setDatabaseFolder(Path databaseFolder) {
        if(databaseFolder == null)
        {
            throw new IllegalArgumentException("Invalid database path");
        }

        this.databaseFolder = databaseFolder.toAbsolutePath().toString();
    }

    @Value("${com.dranobex.download.client.installation.results.folder}")
    private String installationResultsFolder;
    /**
     * Creates the folder and its parents on first use and then opens it to all users through
     * fileUtils; access is granted only when the folder was just created. An IOException is logged
     * and not rethrown, and the configured string is returned as stored, not the absolute form.
     */
    public String getInstallationResultsFolder() {
        Path folder = Paths.get(installationResultsFolder).toAbsolutePath();
        if (!folder.toFile().exists()) {
            try {
                Files.createDirectories(folder);
                fileUtils.grantFullAccessToAllUsers(folder.toString());
            } catch (IOException e) {
                logger.error("Error to create installation results folder.", e);
            }
        }
        return installationResultsFolder;
    }

    @Value("${com.dranobex.download.client.logs.folder}")
    private String logsFolder;
    public String getLogsFolder() {
        return logsFolder;
    }

    @Value("${com.dranobex.download.client.profile.data.folder}")
    private String profileDataFolder;
    public String getProfileDataFolder() {
        return profileDataFolder;
    }

    @Value("${com.dranobex.download.client.installer.files.folder}")
    private String installerFilesFolder;
    public String getInstallerFilesFolder() { return installerFilesFolder; }

    @Value("${com.dranobex.download.client.dranobex.installer.folder}")
    private String dranobexInstallerFolder;


    @Value("${com.dranobex.download.client.installer.logging.folder}")
    private String installerLoggingFolder;
    public String getInstallerLoggingFolder() { return installerLoggingFolder; }


    /**
     * Spring joins the folder value and the file name exactly as written, so the result has a
     * separator between them only if one of the two values supplies it.
     */
    @Value("${com.dranobex.download.client.settings.folder}${com.dranobex.download.client.app.settings}")
    private String appSettings;
    public String getAppSettings() { return appSettings; }

    @Value("${com.dranobex.download.client.app.settings}")
    private String appSettingsFileName;
    public String getAppSettingsFileName() { return appSettingsFileName; }

    /**
     * Built the same way as appSettings: the settings folder value followed directly by the user
     * settings file name.
     */
    @Value("${com.dranobex.download.client.settings.folder}${com.dranobex.download.client.user.settings}")
    private String userSettings;
    public String getUserSettings() { return userSettings; }

    @Value("${com.dranobex.download.client.diagnostic.content}")
    private String diagnosticContentFileName;
    /**
     * Unlike the concatenated fields, Paths.get inserts the platform separator between the
     * settings folder and the file name.
     */
    public String getDiagnosticContent() { return Paths.get(getSettingsFolder(), diagnosticContentFileName).toString(); }

    @Value("${com.dranobex.download.client.client.messages}")
    private String clientMessagesFileName;
    public String getClientMessagesPath() {
        // Uses the absolute database folder, so the returned path is absolute even when the
        // configured folder is relative.
        return Paths.get(getDatabaseFolder(), clientMessagesFileName).toString();
    }
    public String getClientMessagesFileName() { return clientMessagesFileName; }

    @Value("${com.dranobex.download.client.product.config}")
    private String productConfigFileName;
    public String getProductConfigPath() {
        return Paths.get(getDatabaseFolder(), productConfigFileName).toString();
    }
    public String getProductConfigFileName() { return productConfigFileName; }

    @Value("${com.dranobex.download.client.profile.data}")
    private String profileDataFileName;
    public String getProfileDataFileName() { return profileDataFileName; }

    /**
     * Taken from the database folder as injected; setDatabaseFolder does not update it, but
     * setServerSettings does through the shared first key.
     */
    @Value("${com.dranobex.download.client.database.folder}${com.dranobex.download.client.service.lock.file}")
    private String serviceLockFile;
    public String getServiceLockFile() { return serviceLockFile; }

    /**
     * Joins the local app data folder value and the lock file name with no separator added.
     */
    @Value("${com.dranobex.download.client.local.appdata.folder}${com.dranobex.download.client.ui.lock.file}")
    private String uiLockFile;
    public String getUILockFile() { return uiLockFile; }


    /**
     * Kept as a string and turned into a Path only when read; the logging folder and file name are
     * joined with no separator added.
     */
    @Value("${com.dranobex.download.client.installer.logging.folder}${com.dranobex.download.client.setup.progress.file}")
    private String setupProgressFile;
    public Path getSetupProgressFilePath() { return Paths.get(setupProgressFile); }


    @Value("${com.dranobex.download.client.product.code.custom.profile}")
    private String productCodeCustomProfile;
    public String getProductCodeCustomProfile() { return productCodeCustomProfile; }

    @Value("${com.dranobex.download.client.product.code.ecu.software}")
    private String productCodeEcuSoftware;
    public String getProductCodeEcuSoftware() { return productCodeEcuSoftware; }

    @Value("${com.dranobex.download.client.davie.upgrade.code}")
    private String davieUpgradeCode;
    public String getDavieUpgradeCode() { return davieUpgradeCode; }

    @Value("${com.dranobex.download.client.content.upgrade.code}")
    private String davieContentUpgradeCode;
    public String getDavieContentUpgradeCode() { return davieContentUpgradeCode; }

    @Value("${com.dranobex.download.client.legacy.content.upgrade.code}")
    private String davieLegacyContentUpgradeCode;
    public String getDavieLegacyContentUpgradeCode() { return davieLegacyContentUpgradeCode; }

    @Value("${com.dranobex.download.client.due.installation.interval}")
    private int dueInstallationInterval;
    public int getDueInstallationInterval() { return dueInstallationInterval; }

    @Value("${com.dranobex.download.client.due.installation.interval.unit}")
    private String dueInstallationIntervalUnit;
    /**
     * Returns a Calendar field number meant to go with getDueInstallationInterval as the amount;
     * an unknown unit name gives -1.
     */
    public int getDueInstallationIntervalUnit() { return getUnit(dueInstallationIntervalUnit); }

    @Value("${com.dranobex.download.client.no.wifi.limit}")
    private int noWifiLimit;
    public int getNoWifiLimit() { return noWifiLimit; }

    @Value("${com.dranobex.download.client.no.wifi.limit.unit}")
    private String noWifiLimitUnit;
    /**
     * Calendar field number for the amount from getNoWifiLimit; the raw string stays in
     * noWifiLimitUnit and is what toString prints.
     */
    public int getNoWifiLimitUnit() { return getUnit(noWifiLimitUnit); }

    @Value("${com.dranobex.download.client.no.connection.with.backoffice.limit}")
    private int noConnectionWithBackOfficeLimit;
    public int getNoConnectionWithBackOfficeLimit() { return noConnectionWithBackOfficeLimit; }

    @Value("${com.dranobex.download.client.no.connection.with.backoffice.limit.unit}")
    private String noConnectionWithBackOfficeLimitUnit;
    public int getNoConnectionWithBackOfficeLimitUnit() { return getUnit(noConnectionWithBackOfficeLimitUnit); }

    @Value("${com.dranobex.download.client.due.date.expired.frequency}")
    private int dueDateExpiredFrequency;
    public int getDueDateExpiredFrequency() { return dueDateExpiredFrequency; }

    @Value("${com.dranobex.download.client.due.date.expired.frequency.unit}")
    private String dueDateExpiredFrequencyUnit;
    public int getDueDateExpiredFrequencyUnit() { return getUnit(dueDateExpiredFrequencyUnit); }

    @Value("${com.dranobex.download.client.first.postpone.delay}")
    private int firstPostponeDelay;
    public int getFirstPostponeDelay() { return firstPostponeDelay; }

    @Value("${com.dranobex.download.client.first.postpone.delay.unit}")
    private String firstPostponeDelayUnit;
    public int getFirstPostponeDelayUnit() { return getUnit(firstPostponeDelayUnit); }

    @Value("${com.dranobex.download.client.keystore.path}")
    private String keystorePath;
    public String getKeystorePath() { return keystorePath; }

    @Value("${com.dranobex.download.client.keystore.type}")
    private String keystoreType;
    public String getKeystoreType() { return keystoreType; }

    @Value("${com.dranobex.download.client.max.certificate.error.count}")
    private int maxCertificateErrorCount;
    public int getMaxCertificateErrorCount() { return maxCertificateErrorCount; }

    @Value("${com.dranobex.download.client.certificate.error.message.delay}")
    private int certificateErrorMessageDelay;
    public int getCertificateErrorMessageDelay() { return certificateErrorMessageDelay; }

    @Value("${com.dranobex.download.client.certificate.error.message.delay.unit}")
    private String certificateErrorMessageDelayUnit;
    public int getCertificateErrorMessageDelayUnit() { return getUnit(certificateErrorMessageDelayUnit); }

    @Value("${com.dranobex.download.client.default.update.size}")
    private String defaultUpdateSize;
    public String getDefaultUpdateSize() { return defaultUpdateSize; }

    @Value("${com.dranobex.download.client.default.update.size.unit}")
    private String defaultUpdateSizeUnit;
    /**
     * Returned as the raw configured string; unlike the other unit settings it is not passed
     * through getUnit.
     */
    public String getDefaultUpdateSizeUnit() { return defaultUpdateSizeUnit; }

    @Value("${com.dranobex.register.api.max.retry}")
    private int apiMaxRetry;
    public int getApiMaxRetry() { return apiMaxRetry; }

    @Value("${com.dranobex.register.api.retry.wait}")
    private int apiRetryWait;
    public int getApiRetryWait() { return apiRetryWait; }
    /**
     * A value set here is overwritten by the next setServerSettings call, because apiRetryWait
     * carries a "${...}" annotation.
     */
    public void setApiRetryWait(int apiRetryWait){
         this.apiRetryWait = apiRetryWait;
    }

    @Value("${com.dranobex.register.api.max.ping.count}")
    private int apiMaxPingCount;
    public int getApiMaxPingCount() { return apiMaxPingCount; }

    @Value("${com.dranobex.register.api.ping.interval}")
    private int apiPingInterval;
    public int getApiPingInterval() {
        return apiPingInterval;
    }
    /**
     * Like setApiRetryWait, this value is replaced by any later setServerSettings call.
     */
    public void setApiPingInterval(int apiPingInterval){
        this.apiPingInterval = apiPingInterval;
    }

    @Value("${com.dranobex.download.client.executable}")
    private String downloadClientExecutable;

    @Value("${com.dranobex.download.client.service.executable}")
    private String downloadClientServiceExecutable;

    @Value("${com.dranobex.download.client.service.wrapper.executable}")
    private String downloadClientServiceWrapperExecutable;

    @Value("${com.dranobex.download.client.open.source.licenses.file}")
    private String openSourceLicensesFile;
    public String getOpenSourceLicensesFile() { return openSourceLicensesFile; }

    @Value("${com.dranobex.download.client.sfx.installer.lock.file}")
    private String sfxInstallerLockFile;
    public String getSfxInstallerLockFile() { return sfxInstallerLockFile; }

    @Value("${com.dranobex.download.client.itd.installer.lock.file}")
    private String itdInstallerLockFile;
    public String getItdInstallerLockFile() { return itdInstallerLockFile; }

    @Value("${com.dranobex.download.client.installation.inprogress.delay}")
    private int installationInProgressDelay;
    public int getInstallationInProgressDelay() { return installationInProgressDelay; }

    @Value("${com.dranobex.download.client.installation.inprogress.delay.unit}")
    private String installationInProgressDelayUnit;
    public int getInstallationInProgressDelayUnit() { return getUnit(installationInProgressDelayUnit); }

    @Value("${com.dranobex.download.client.installation.failed.delay}")
    private int installationFailedDelay;
    public int getInstallationFailedDelay() { return installationFailedDelay; }

    @Value("${com.dranobex.download.client.installation.failed.delay.unit}")
    private String installationFailedDelayUnit;
    public int getInstallationFailedDelayUnit() { return getUnit(installationFailedDelayUnit); }

    @Value("${com.dranobex.download.client.installer.executor.executable}")
    private String installerExecutorExecutablePath;

    @Value("${com.dranobex.download.client.silent.installation.util.executable}")
    private String silentInstallationUtilExecutablePath;

    @Value("${com.dranobex.download.client.dranobex.installer.executable}")
    private String dranobexInstallerExecutable;

    /**
     * Optional absolute overrides; while one is null, its getter builds the path from the program
     * files folder or from dranobexInstallerFolder.
     */
    private String installerExecutorExecutableFullPath;
    private String silentInstallationUtilExecutableFullPath;
    private String dranobexInstallerExecutableFullPath;

    @Value("${com.dranobex.download.client.program.files.folder}")
    private String downloadClientProgramFilesFolder;
    /**
     * Plain string concatenation: "C:\Program Files (x86)" followed by "\App\" gives "C:\Program
     * Files (x86)\App\", so any separators must come from the configured folder value. The
     * executable getters below append their file names to this result in the same way.
     */
    public String getDownloadClientProgramFilesFolder() { return programFiles + downloadClientProgramFilesFolder; }
    public String getDownloadClientExecutable() { return getDownloadClientProgramFilesFolder() + downloadClientExecutable; }
    public String getDownloadClientServiceExecutable() { return getDownloadClientProgramFilesFolder() + downloadClientServiceExecutable; }
    public String getDownloadClientServiceWrapperExecutable() { return getDownloadClientProgramFilesFolder() + downloadClientServiceWrapperExecutable; }
    /**
     * An override set through setInstallerExecutorExecutableFullPath wins; otherwise the
     * configured relative executable is appended to the program files folder.
     */
    public String getInstallerExecutorExecutablePath() { return installerExecutorExecutableFullPath == null ? getDownloadClientProgramFilesFolder() + installerExecutorExecutablePath : installerExecutorExecutableFullPath; }
    public String getSilentInstallationUtilExecutablePath() { return silentInstallationUtilExecutableFullPath == null ? getDownloadClientProgramFilesFolder() + silentInstallationUtilExecutablePath : silentInstallationUtilExecutablePath; }
    /**
     * Built from dranobexInstallerFolder, not from the program files folder.
     */
    public String getDranobexInstallerExecutablePath() { return dranobexInstallerExecutableFullPath == null ? dranobexInstallerFolder + dranobexInstallerExecutable : dranobexInstallerExecutableFullPath; }
    public String getDranobexInstallerExecutable() { return dranobexInstallerExecutable; }
    public String getSilentInstallationUtilExecutable() { return silentInstallationUtilExecutablePath; }

    @Value("${com.dranobex.download.client.name}")
    private String downloadClientName;
    public String getDownloadClientName() { return downloadClientName; }

    @Value("${com.dranobex.download.client.process.name}")
    private String downloadClientProcessName;
    public String getDownloadClientProcessName() { return downloadClientProcessName; }

    @Value("${com.dranobex.download.client.service.process.name}")
    private String downloadClientServiceProcessName;
    public String getDownloadClientServiceProcessName() { return downloadClientServiceProcessName; }

    @Value("${com.dranobex.download.client.service.name}")
    private String downloadClientServiceName;
    public String getDownloadClientServiceName() { return downloadClientServiceName; }

    @Value("${com.dranobex.download.client.service.wrapper.process.name}")
    private String downloadClientServiceWrapperProcessName;
    public String getDownloadClientServiceWrapperProcessName() { return downloadClientServiceWrapperProcessName; }

    @Value("${com.dranobex.download.client.runtime.process.name}")
    private String runtimeProcessName;
    public String getRuntimeProcessName() { return runtimeProcessName; }

    @Value("${com.dranobex.download.client.internet.monitor.interval}")
    private long internetMonitorInterval;
    public long getInternetMonitorInterval() { return internetMonitorInterval; }


    @Value("${com.dranobex.download.client.davie4.registry.path}")
    private String davie4RegistryPath;
    public String getDavie4RegistryPath() { return davie4RegistryPath; }

    @Value("${com.dranobex.download.client.toolset.version.registry.key}")
    private String toolsetVersionRegistryKey;
    public String getToolsetVersionRegistryKey() { return toolsetVersionRegistryKey; }

    @Value("${com.dranobex.download.client.time.to.wait.stop}")
    private long timeToWaitForAnotherInstanceToStop;
    public long getTimeToWaitForAnotherInstanceToStop() { return timeToWaitForAnotherInstanceToStop; }

    @Value("${com.dranobex.download.client.time.to.wait.stop.between.retry}")
    private long timeToWaitForAnotherInstanceToStopBetweenRetries;
    public long getTimeToWaitForAnotherInstanceToStopBetweenRetries() { return timeToWaitForAnotherInstanceToStopBetweenRetries; }


    @Value("${com.dranobex.download.client.backup.folder}")
    private String backupFolder;
    public Path getBackupFolder() { return Paths.get(backupFolder).toAbsolutePath(); }

    public void setBackupFolder(Path backupFolder) {

        if(backupFolder == null)
        {
            throw new IllegalArgumentException("Invalid backup folder path");
        }

        String newPath = backupFolder.toAbsolutePath().toString();
        this.backupFolder = newPath.endsWith("//") ? newPath : newPath + "//";
    }


    @Value("${com.dranobex.download.client.backup.database.file.name}")
    private String backupDatabaseFileName;
    public String getBackupDatabaseFileName() { return backupDatabaseFileName; }


    @Value("${com.dranobex.download.client.backup.creation.max.retries}")
    private int backupCreationMaxRetries;
    public int getBackupCreationMaxRetries() { return backupCreationMaxRetries; }

    @Value("${com.dranobex.download.client.max.number.of.backups}")
    private int maxNumberOfBackup;
    public int getMaxNumberOfBackup() { return maxNumberOfBackup; }


    /**
     * The JDBC URL; getDatabaseFilePath takes the database file name from it.
     */
    @Value("${database.datasource.url}")
    private String databaseUrl;
    /**
     * Cached by getDatabaseFilePath on its first call and never cleared, so a later change to
     * databaseUrl through setServerSettings does not change it.
     */
    private String databaseFileName;
    /**
     * For a URL ending in "\data\store;CIPHER=AES", the text after the last backslash is
     * "store;CIPHER=AES", removing the cipher suffix leaves "store", and the name becomes
     * "store.mv.db". A URL with no backslash gives the bare ".mv.db". The name is joined with the
     * raw databaseFolder and then made absolute.
     */
    public Path getDatabaseFilePath() {
        if(databaseFileName ==  null) {
            databaseFileName = StringUtils.substringAfterLast(databaseUrl, "\\").replaceAll(";CIPHER=AES", "").concat(".mv.db");
        }
        return Paths.get(databaseFolder, databaseFileName).toAbsolutePath();
    }

    /**
     * The property text is evaluated as a SpEL expression, so it must hold an inline map such as
     * {'en':'English'}; setServerSettings skips this field.
     */
    @Value("#{${com.dranobex.download.client.locale.supported}}")
    private Map<String, String> localeSupported;

    /**
     * Public and filled the same way as localeSupported; toString calls toString on it directly.
     */
    @Value("#{${com.dranobex.download.client.locale.fonts}}")
    public Map<String, String> localeFonts;

    @Value("${com.dranobex.download.client.setup.log.file.pool.timeout.seconds}")
    private int setupLogFilePoolTimeoutInSec;

    @Value("${com.dranobex.download.client.max.queued.downloads}")
    private int maxQueuedDownloads;

    @Value("${com.dranobex.download.client.max.parallel.downloads}")
    private int maxParallelDownloads;

    @Value("${com.dranobex.download.client.download.buffer.size}")
    private int downloadBufferSize;

    /**
     * Copies the installer executor executable into the temp folder under a name taken from the
     * installer, replacing an earlier copy with the same name and keeping file attributes. Two
     * installers with the same base name share one temp file. Any failure, including an invalid
     * path, is logged and gives null, which callers have to handle.
     */
    public String copyAndGetInstallerExecutorTempPath(final String installerPath) {
        try {
            final Path dest = getInstallerExecutorTempPath(installerPath);
            Files.copy(Paths.get(getInstallerExecutorExecutablePath()), dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            // File.deleteOnExit removes the copy only when the JVM ends normally, not if the
            // process is killed.
            dest.toFile().deleteOnExit(); //will be deleted after the application exit
            return dest.toString();
        } catch (Exception e) {
            logger.error("Error to copy installer executor to temp", e);
            return null;
        }
    }

    public void setInstallerExecutorExecutableFullPath(final String installerExecutorExecutableFullPath) {
        this.installerExecutorExecutableFullPath = installerExecutorExecutableFullPath;
    }

    /**
     * Keeps only the file name and drops its last extension: "C:\dl\Setup.msi" gives "Setup.exe",
     * and "update.v2.zip" gives "update.v2.exe". A blank path gives
     * INSTALLER_EXECUTOR_FALLBACK_NAME.
     */
    public String getInstallerExecutorTempName(final String installerPath) {
        String installerExecutorName = null;
        if (StringUtils.isNotBlank(installerPath)) {
            String fileName = Paths.get(installerPath).getFileName().toString();
            fileName = FilenameUtils.removeExtension(fileName);
            installerExecutorName = fileName + ".exe";
        }
        return StringUtils.isBlank(installerExecutorName) ? INSTALLER_EXECUTOR_FALLBACK_NAME : installerExecutorName;
    }

    private Path getInstallerExecutorTempPath(final String installerPath) {
        final String installerExecutorName = getInstallerExecutorTempName(installerPath);
        // Uses the raw tempFolder string, so a relative temp folder gives a relative destination
        // and a relative path returned by copyAndGetInstallerExecutorTempPath.
        return Paths.get(tempFolder, installerExecutorName);
    }


    // Maps a unit name to the matching java.util.Calendar field, -1 if unknown
    private int getUnit(final String unitString) {
        int unit;
        // Upper-casing with Locale.ROOT keeps a default locale such as Turkish from changing "i";
        // a null unit string throws NullPointerException here.
        switch (unitString.toUpperCase(Locale.ROOT)) {
            case ApplicationConstants.DATETIME_UNIT_SECONDS:
                unit = Calendar.SECOND;
                break;
            case ApplicationConstants.DATETIME_UNIT_MINUTES:
                unit = Calendar.MINUTE;
                break;
            case ApplicationConstants.DATETIME_UNIT_HOURS:
                // Calendar.add treats HOUR the same as HOUR_OF_DAY, so an amount paired with this
                // unit is added as hours.
                unit = Calendar.HOUR;
                break;
            case ApplicationConstants.DATETIME_UNIT_DAYS:
                // Adding to DAY_OF_YEAR with Calendar.add moves whole days and rolls over into the
                // next year.
                unit = Calendar.DAY_OF_YEAR;
                break;
            default:
                unit = -1;
        }
        return unit;
    }

    public Map<String, String> getLocaleSupported() {
        return localeSupported;
    }

    public Map<String, String>  getLocaleFonts() { return localeFonts; }

    public int getSetupLogFilePoolTimeoutInSec() { return setupLogFilePoolTimeoutInSec; }

    public int getDownloadBufferSize() { return downloadBufferSize; }

    public int getMaxQueuedDownloads() { return maxQueuedDownloads; }

    public int getMaxParallelDownloads() { return maxParallelDownloads; }

    /**
     * Builds a multi-line dump for logging, using CRLF line ends; unit settings are shown as their
     * raw strings, not as the numbers that getUnit returns.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("\r\n");
        sb.append("------------------------------------------------------------------------------").append("\r\n");
        sb.append("### Configuration: ###").append("\r\n");
        sb.append("ApplicationName = ").append(getApplicationName()).append("\r\n");
        sb.append("ApplicationVersion = ").append(getApplicationVersion()).append("\r\n");
        sb.append("SettingsFolder = ").append(getSettingsFolder()).append("\r\n");
        sb.append("DatabaseFolder = ").append(getDatabaseFolder()).append("\r\n");
        // Reads the field directly instead of calling getInstallationResultsFolder, so building
        // this text never creates the folder.
        sb.append("InstallationResultsFolder = ").append(installationResultsFolder).append("\r\n");
        sb.append("LogsFolder = ").append(getLogsFolder()).append("\r\n");
        sb.append("BackupFolder = ").append(getBackupFolder()).append("\r\n");
        sb.append("ProfileData file = ").append(getProfileData()).append("\r\n");
        sb.append("ProfileDataFolder = ").append(getProfileDataFolder()).append("\r\n");
        sb.append("ProductCodeCustomProfile = ").append(getProductCodeCustomProfile()).append("\r\n");
        sb.append("WaitTimeBeforeRetry = ").append(getWaitTimeBeforeRetry()).append("\r\n");
        sb.append("MaxTriesCount = ").append(getMaxTriesCount()).append("\r\n");
        sb.append("DueInstallationInterval = ").append(getDueInstallationInterval()).append("\r\n");
        sb.append("DueInstallationIntervalUnit = ").append(dueInstallationIntervalUnit).append("\r\n");
        sb.append("NoWifiLimit = ").append(getNoWifiLimit()).append("\r\n");
        sb.append("NoWifiLimitUnit = ").append(noWifiLimitUnit).append("\r\n");
        sb.append("NoConnectionWithBackOfficeLimit = ").append(getNoConnectionWithBackOfficeLimit()).append("\r\n");
        sb.append("NoConnectionWithBackOfficeLimitUnit = ").append(noConnectionWithBackOfficeLimitUnit).append("\r\n");
        sb.append("DueDateExpiredFrequency = ").append(getDueDateExpiredFrequency()).append("\r\n");
        sb.append("DueDateExpiredFrequencyUnit = ").append(dueDateExpiredFrequencyUnit).append("\r\n");
        sb.append("FirstPostponeDelay = ").append(getFirstPostponeDelay()).append("\r\n");
        sb.append("FirstPostponeDelayUnit = ").append(firstPostponeDelayUnit).append("\r\n");
        sb.append("MaxCertificateErrorCount = ").append(maxCertificateErrorCount).append("\r\n");
        sb.append("SFX InstallerLockFile = ").append(sfxInstallerLockFile).append("\r\n");
        sb.append("ITD InstallerLockFile = ").append(itdInstallerLockFile).append("\r\n");
        sb.append("DownloadClientExecutable = ").append(getDownloadClientExecutable()).append("\r\n");
        sb.append("InstallerExecutorExecutablePath = ").append(getInstallerExecutorExecutablePath()).append("\r\n");
        sb.append("DownloadClientProgramFilesFolder = ").append(getDownloadClientProgramFilesFolder()).append("\r\n");
        sb.append("InternetMonitorInterval = ").append(getInternetMonitorInterval()).append("\r\n");
        sb.append("localeFonts = ").append(localeFonts.toString()).append("\r\n");
        sb.append("localeSupported = ").append(localeSupported.toString()).append("\r\n");
        sb.append("maxQueuedDownloads = ").append(getMaxQueuedDownloads()).append("\r\n");
        sb.append("maxParallelDownloads = ").append(getMaxParallelDownloads()).append("\r\n");
        sb.append("downloadBufferSize = ").append(getDownloadBufferSize()).append("\r\n");
        sb.append("------------------------------------------------------------------------------");
        return sb.toString();
    }

    /**
     * Prefers ProgramFiles(x86) and falls back to ProgramFiles; a blank variable counts as
     * missing.
     */
    private void setProgramFiles() {
        programFiles = System.getenv("ProgramFiles(x86)");
        if (StringUtils.isBlank(programFiles)) {
            programFiles = System.getenv("ProgramFiles");
            if (StringUtils.isBlank(programFiles)) {
                throw new IllegalArgumentException("Cannot determ program files folder.");
            }
        }
    }
}
