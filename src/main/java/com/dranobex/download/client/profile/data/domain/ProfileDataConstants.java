/*
 * Holds static constants for profile data: two integer event type codes, string keys naming device
 * and product profile fields, and fixed strings used as field values such as CPU vendor ids and
 * architecture labels. Nothing here has behaviour of its own, and the private constructor means
 * the class is never instantiated, so every member is read through the class name.
 */
package com.dranobex.download.client.profile.data.domain;

public final class ProfileDataConstants {
	/**
	 * The codes 1 and 2 match the eventType values documented on SendProductProfileDataRequest,
	 * where 1 marks a message and 2 marks an update.
	 */
	public static final int PROFILE_DATA_EVENT_TYPE_MESSAGE = 1;
	public static final int PROFILE_DATA_EVENT_TYPE_UPDATE = 2;
	
    /**
     * Each constant from here to PROFILE_DATA_CUSTOM is the exact text of a key, so changing one
     * changes the key name used wherever that constant is read.
     */
    public static final String PROFILE_DATA_LICENSE_NUMBER = "LicenseNumber";
    public static final String PROFILE_DATA_COMPANY_NAME = "CompanyName";
    public static final String PROFILE_DATA_VCI_CONNECTION = "VCIConnectionType";
    public static final String PROFILE_DATA_DAVIE_UPTIME = "LatestDAVIEUptime";
    public static final String PROFILE_DATA_DAVIE_LANGUAGE = "DAVIELanguage";
    public static final String PROFILE_DATA_WIN_VERSION = "WinVersion";
    public static final String PROFILE_DATA_WIN_ARCHITECTURE = "WinArchitecture";
    public static final String PROFILE_DATA_WIN_BUILD = "WinBuild";
    public static final String PROFILE_DATA_INTERNET_TYPE = "InternetType";
    public static final String PROFILE_DATA_INTERNET_TYPE_WIFI = "WiFi";
    public static final String PROFILE_DATA_INTERNET_TYPE_MOBILE = "Mobile";
    public static final String PROFILE_DATA_TIME_ZONE = "TimeZone";
    /**
     * Unlike the keys around it, this starts with an underscore and is named as a suffix; joined
     * to TOOLSET_KEY_NAME it would give "Toolset_PresentVersion".
     */
    public static final String PROFILE_DATA_PRESENT_VERSION_SUFFIX = "_PresentVersion";
    public static final String PROFILE_DATA_BACKUP_RESTORED = "BackupRestored";
    public static final String PROFILE_DATA_PRODUCT_CONFIG_RESET = "ProductConfigReset";
    public static final String PROFILE_DATA_NOTIFICATIONS_RESET = "NotificationReset";
    public static final String PROFILE_DATA_DATABASE_RESET = "DatabaseReset";
    public static final String PROFILE_DATA_DIAGNOSTIC_CONTENT_RESET = "DiagnosticContentReset";
    public static final String PROFILE_DATA_CPU_ARCHITECTURE = "CPUArchitecture";
    public static final String PROFILE_DATA_CPU_NUMBER_OF_CORES = "CPUNumberOfCores";
    public static final String PROFILE_DATA_CPU_MODEL = "CPUModel";
    public static final String PROFILE_DATA_CPU_VENDOR = "CPUVendor";
    public static final String PROFILE_DATA_DEVICE_MODEL = "DeviceModel";
    public static final String PROFILE_DATA_DEVICE_TOTAL_PHYSICAL_MEMORY = "DeviceTotalPhysicalMemory";
    public static final String PROFILE_DATA_DEVICE_BIOS_SERIAL_NUMBER = "DeviceBiosSerialNumber";
    public static final String PROFILE_DATA_REGION = "Region";
    public static final String PROFILE_DATA_CUSTOM = "CustomProfileData";

    /**
     * Key names that appear as plain names rather than with the PROFILE_DATA_ prefix.
     */
    public static final String TOOLSET_KEY_NAME = "Toolset";
    public static final String PDC_KEY_NAME = "DRANOBEXDownloadClient";

    /**
     * Shared fallback text "Unknown" for a value that has no more specific form.
     */
    public static final String PROFILE_DATA_UNKNOWN = "Unknown";
    /**
     * Short vendor names paired with the vendor id strings that x86 processors report,
     * "AuthenticAMD" for AMD and "GenuineIntel" for Intel.
     */
    public static final String AMD = "AMD";
    public static final String AMD_VENDOR = "AuthenticAMD";
    public static final String INTEL = "Intel";
    public static final String INTEL_VENDOR = "GenuineIntel";
    /**
     * Each *_WMI_VALUE pairs with the constant that follows it, "32" with "x86" and "64" with
     * "x64"; the OS architecture constants below use the other labels, "32-bit" and "64-bit".
     */
    public static final String CPU_ARCH_32_BIT_WMI_VALUE = "32";
    public static final String CPU_ARCH_32_BIT = "x86";
    public static final String CPU_ARCH_64_BIT_WMI_VALUE = "64";
    public static final String CPU_ARCH_64_BIT = "x64";
    public static final String OS_ARCH_32_BIT = "32-bit";
    public static final String OS_ARCH_64_BIT = "64-bit";

    // Product profile data fields
    public static final String PROFILE_DATA_PACKAGE_DOWNLOAD_SPEED = "PackageDownloadSpeed";
    public static final String PROFILE_DATA_USER_POSTPONES_COUNT = "UserPostponesCount";
    public static final String PROFILE_DATA_DOWNLOADED = "Downloaded";
    public static final String PROFILE_DATA_LAST_DOWNLOAD_ERROR = "LastDownloadError";
    public static final String PROFILE_DATA_INSTALLED = "Installed";
    public static final String PROFILE_DATA_INSTALLATION_ERRORS = "InstallationErrors";
    public static final String PROFILE_DATA_INSTALLATION_FAILED_TASK = "InstallationFailedTask";
    public static final String PROFILE_DATA_INSTALLATION_EXIT_CODE = "InstallationExitCode";
    public static final String PROFILE_DATA_INSTALLATION_ATTEMPTS = "InstallationAttempts";
    /**
     * The update and message id and status keys line up with the two event type codes at the top,
     * 2 for updates and 1 for messages.
     */
    public static final String PROFILE_DATA_UPDATE_ID = "UpdateId";
    public static final String PROFILE_DATA_UPDATE_STATUS = "UpdateStatus";
    public static final String PROFILE_DATA_INSTALLED_DATE = "InstalledDate";
    public static final String PROFILE_DATA_MESSAGE_ID = "MessageId";
    public static final String PROFILE_DATA_MESSAGE_STATUS = "MessageStatus";

	private ProfileDataConstants() {
		// Prevent instantiation of this class
	}
}
