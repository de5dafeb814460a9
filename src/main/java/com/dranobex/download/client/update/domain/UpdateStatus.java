/*
 * Summary states for the set of available or expired updates.
 */
package com.dranobex.download.client.update.domain;

public enum UpdateStatus {

	NO_UPDATES,
	UPDATES_AVAILABLE,
	UPDATES_EXPIRED,
	OPTIONAL_UPDATES_AVAILABLE,
	OPTIONAL_UPDATES_EXPIRED
}
