/*
 * Outcomes of an installation attempt, persisted by constant name.
 */
package com.dranobex.download.client.update.domain;

public enum InstallationAttemptResult {
	IN_PROGRESS,
	CANCELED,
	FAILED,
	SUCCESS,
	UNKNOWN,
}
