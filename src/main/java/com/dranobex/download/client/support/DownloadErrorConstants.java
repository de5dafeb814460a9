/*
 * Fixed message texts for download, file, checksum and server-response failures, held as constants
 * with no logic. Most are complete sentences, but a few are meant to be extended or filled in by
 * the caller.
 */
package com.dranobex.download.client.support;

public class DownloadErrorConstants {

	/**
	 * Private constructor: no instances, and no subclasses outside this class even though it is
	 * not final.
	 */
	private DownloadErrorConstants() {
	}
	
	public static final String ERROR_TO_HANDLE_EXCEPTION = "Failed to handle exception";
	public static final String ERROR_INVALID_UPDATE = "Update cannot be null";
	public static final String ERROR_INVALID_DOWNLOAD_URL = "Invalid download URL";
	public static final String ERROR_INVALID_LOCAL_FILE = "Invalid local file";
	/**
	 * Ends with a space so a type name can be appended directly: + "SHA256" gives "Invalid
	 * signature hash for type SHA256".
	 */
	public static final String ERROR_INVALID_SIGNATURE_HASH = "Invalid signature hash for type ";
	public static final String ERROR_INVALID_FILE_DOWNLOAD = "File download is null";
	public static final String ERROR_INVALID_DOWNLOAD_LISTENER = "File download listener is null";
	/**
	 * Uses {} placeholders, which SLF4J logging fills in order; String.format would leave them
	 * untouched. Example: "Invalid start range for a.msi, starting at 500 of 400 bytes".
	 */
	public static final String ERROR_INVALID_START_RANGE = "Invalid start range for {}, starting at {} of {} bytes";
	public static final String ERROR_INVALID_EXCEPTION = "Exception is null";

	public static final String ERROR_COULD_NOT_CREATE_PARTIAL_FILE = "Could not create partial file";
	public static final String ERROR_COULD_NOT_LOCK_PARTIAL_FILE = "Could not lock partial file";
	public static final String ERROR_COULD_NOT_RENAME_PARTIAL_FILE = "Could not rename partial file";
	public static final String ERROR_DOWNLOAD_FILE_PATH_EMPTY = "Download file path empty";
	public static final String ERROR_DOWNLOAD_INTERRUPTED = "Download interrupted";
	public static final String ERROR_DOWNLOAD_REQUEST_FAILED = "Download request has failed";
	public static final String ERROR_DOWNLOAD_START_TOO_BIG = "Download start value bigger than expected size";
	public static final String ERROR_DOWNLOADED_SIZE_TOO_BIG = "Downloaded size is bigger than expected size";

	public static final String ERROR_DOWNLOAD_WITH_MOBILE_DATA_IS_NOT_ENABLED = "Download with mobile data is not enabled in user settings.";
	public static final String ERROR_NOT_ENOUGH_DISK_SPACE = "There is not enough space on the disk.";
	public static final String ERROR_CHECKSUM_FAILED = "Signature check failed.";
	public static final String ERROR_UNSUPPORTED_METADATA_TYPE = "Unsupported metadata type. Please check the update configuration in the back-office.";
	public static final String ERROR_TO_READ_SERVER_RESPONSE = "Failed to read server response";
	public static final String ERROR_SERVER_RESPONSE_HAS_NO_BODY = "Server response has no body";
	public static final String ERROR_SERVER_RESPONSE_INVALID = "Failed to validate server response";
	/**
	 * Ends with ": " so the numeric code can be appended: + 503 gives "Server rejected request
	 * with HTTP code: 503".
	 */
	public static final String ERROR_SERVER_RESPONSE_NOT_SUCCESS = "Server rejected request with HTTP code: ";
	
}
