/*
 * The four outcomes an installation attempt can report.
 */
package com.dranobex.download.client.model;

public enum InstallationResult {

	SUCCESS,
	USER_CANCEL,
	ERROR,
	REBOOT_REQUIRED;
}
