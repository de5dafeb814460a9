/*
 * Urgency levels of an update, mapped from numeric backoffice type ids.
 */
package com.dranobex.download.client.update.domain;

public enum UpdateType {

	CRITICAL,
	MANDATORY,
	OPTIONAL;

	public static UpdateType getUpdateTypeFromDranobexBackofficeId(final int dranobexBackofficeId) {
		UpdateType type;
		switch (dranobexBackofficeId) {
			case 1:
				type = CRITICAL;
				break;
			case 2:
				type = MANDATORY;
				break;
			case 3:
				type = OPTIONAL;
				break;
			// Any other id, such as 0 or 4, falls back to MANDATORY.
			default:
				type = MANDATORY;
		}

		return type;
	}
}
