/*
 * Shared string constants for the download client: file names, UI and status labels, format
 * patterns, installer types and arguments, size labels and the names of the proxy system
 * properties. The class holds no state and no logic, and every member is a compile-time constant.
 * Changing a value changes what every comparing or formatting site sees, so text produced
 * elsewhere under the old value no longer matches.
 */
package com.dranobex.download.client.support;

public final class ApplicationConstants {

	/**
	 * Private, so the class is never instantiated.
	 */
	private ApplicationConstants() {
	}
	
	public static final String TASK_ID = "taskId";
	public static final String SYSTEM_SETTING_FILE = "SystemSetting.xml";
	public static final String LANGUAGE_PROPERTIES_FILE = "properties/DranobexClient_XXXX.properties";

	public static final String ERROR = "Error";
	public static final String INFORMATION = "Information";
	public static final String INSTALLATION_PROGRESS = "InstallationProgress";
	/**
	 * Two %s slots: String.format(INSTALLATION_PROGRESS_FORMAT, "Installing", "app.msi") gives
	 * "Installing: app.msi".
	 */
	public static final String INSTALLATION_PROGRESS_FORMAT = "%s: %s";
	/**
	 * The %% prints a literal percent sign: String.format(DOWNLOAD_PROGRESS_FORMAT, "app.msi", 42)
	 * gives "app.msi (42%)".
	 */
	public static final String DOWNLOAD_PROGRESS_FORMAT = "%s (%s%%)";

	public static final String DEFAULT_LOCALE = "en_GB";
	public static final String DEFAULT_FONT = "default";
	/**
	 * DateTimeAdapter formats and parses date-times with this pattern; DATE_FORMAT_WITHOUT_TIME is
	 * its date part alone.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_FORMAT_WITHOUT_TIME = "yyyy-MM-dd";
	public static final String UNKNOWN = "Unknown";
	/**
	 * A single space, not an empty string.
	 */
	public static final String BLANK = " ";

	// XML Element Values
	public static final String DATETIME_UNIT_SECONDS = "SECONDS";
	/**
	 * Hours and days have both a singular and a plural value, while seconds and minutes have only
	 * the plural.
	 */
	public static final String DATETIME_UNIT_MINUTES = "MINUTES";
	public static final String DATETIME_UNIT_HOUR = "HOUR";
	public static final String DATETIME_UNIT_HOURS = "HOURS";
	public static final String DATETIME_UNIT_DAY = "DAY";
	public static final String DATETIME_UNIT_DAYS = "DAYS";
	public static final String INSTALLATION_TYPE_MSI = "msi";
	public static final String INSTALLATION_TYPE_MSP = "msp";
	public static final String INSTALLATION_TYPE_EXE = "exe";
	public static final String SILENT_INSTALLATION_ARGUMENT = "/quiet";
	/**
	 * The %s sits inside escaped double quotes so a path with spaces stays one argument, e.g.
	 * /taskfile:"C:\My Tasks\t.xml".
	 */
	public static final String TASK_DATA_ARGUMENT = "/taskfile:\"%s\"";

	// Task Data Name Values
	public static final String MESSAGES = "Announcements";
	public static final String MESSAGES_ICON = "com/dranobex/images/announcement-icon.jpg";
	public static final String SETTINGS = "Settings";
	public static final String UPDATES = "Updates";
	public static final String UPDATES_ICON = "com/dranobex/images/update-icon.jpg";

	// Task Data Argument Values
	public static final String APP_ARGS_FIX_CONFIGURATION = "FixConfiguration";
	public static final String STATUS_DOWNLOADING = "Downloading";
	public static final String STATUS_INITIALIZING = "Initializing";
	public static final String STATUS_INSTALLATION_CANCELED = "InstallationCancelled";
	public static final String STATUS_INSTALLATION_FAILED = "InstallationFailed";
	public static final String STATUS_INSTALLATION_PENDING = "InstallationPending";
	public static final String STATUS_INSTALLING = "Installing";
	/**
	 * Same value as UNKNOWN.
	 */
	public static final String STATUS_UNKNOWN = "Unknown";
	public static final String INSTALL_AFTER = "InstallAfter";

	public static final String REGION_EU = "EU";
	public static final String REGION_NA = "NA";

	// Size labels
	public static final String GIGABYTE_LABEL = "GB";
	public static final String MEGABYTE_LABEL = "MB";
	public static final String KILOBYTE_LABEL = "KB";
	public static final String BYTES_LABEL = "Bytes";
	public static final String DEFAULT_SIZE_STRING = "-";

	// PROXY Parameters
	public static final String PROPERTY_PROXY_HOST_HTTP = "http.proxyHost";
	public static final String PROPERTY_PROXY_PORT_HTTP = "http.proxyPort";
	public static final String PROPERTY_PROXY_HOST_HTTPS = "https.proxyHost";
	public static final String PROPERTY_PROXY_PORT_HTTPS = "https.proxyPort";

}
