package com.dranobex.download.client.ui.i18n;

/**
 * Contains the text ids from the property files that should be translated 
 */
public final class TextIds {
	private TextIds() {
		// empty for private constructor.
	}

	/**
	 * Values are keys in the DranobexClient_<locale>.properties files, not display text. A value
	 * with no matching key is shown as the key itself. Changing a value means changing the files
	 * to match.
	 */
	public static final String TXT_YES = "Yes";
	public static final String TXT_NO = "No";
	public static final String TXT_SILENT_INSTALLATION = "SilentInstallation";
	public static final String TXT_AGREE_AND_INSTALL = "AgreeAndInstall";
	public static final String TXT_POSTPONE_INSTALLATION = "PostponeInstallation";
	public static final String TXT_READ = "Read";
	public static final String TXT_DSG = "DSG";
	public static final String TXT_HELP_DESK = "Helpdesk";
	public static final String TXT_STATUS = "Status";
	public static final String TXT_AVAILABLE_SOFTWARE = "AvailableSoftware";
	public static final String TXT_INSTALLED_DATE = "InstalledDate";
	public static final String TXT_INSTALLATION_HISTORY = "InstallationHistory";
	public static final String TXT_MESSAGE = "Message";
	public static final String TXT_DATE = "Date";
	public static final String TXT_RECENT_ANNOUNCEMENTS = "RecentAnnouncements";
	public static final String TXT_DAVIE_ADMINISTRATOR = "DavieAdministrator";
	public static final String TXT_LANGUAGE = "Language";
	public static final String TXT_PRODUCT = "Product";
	public static final String TXT_RELEASE_NOTES = "ReleaseNotes";
	public static final String TXT_RELEASE_DATE = "ReleaseDate";
	public static final String TXT_MOBILE_DATA = "DataAdapter";
	/**
	 * Message ids use codes instead of names. The value must match the property key exactly.
	 */
	public static final String TXT_SILENT_INSTALLATION_DISCLAIMER = "MSG0021";
	public static final String TXT_MOBILE_DATA_WARNING = "MSG0007";

	public static final String TXT_CANCEL = "Cancel";
	public static final String TXT_SAVE = "Save";
	public static final String TXT_CONTINUE = "Continue";
	public static final String TXT_OKAY = "OK";
	public static final String TXT_UPDATE = "Update";
	public static final String TXT_INSTALL_NOW = "InstallNow";
	public static final String TXT_TERMS_AND_CONDITIONS = "TermsAndConditions";
	public static final String TXT_FORCE_INSTALLATION_DATE = "ForceInstallationDate";
	public static final String TXT_INSTALLATION_INSTRUCTIONS = "InstallationInstructions";
	public static final String TXT_OPEN_SOURCE_LICENSES = "OpenSourceLicenses";
	public static final String TXT_ARCHIVE = "Archive";
}
