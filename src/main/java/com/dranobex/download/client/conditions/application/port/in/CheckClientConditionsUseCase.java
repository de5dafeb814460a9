package com.dranobex.download.client.conditions.application.port.in;

import com.dranobex.download.client.conditions.adapter.dto.DranobexBackofficeClientCondition;

import java.util.List;

/**
 * Port for asking whether every backoffice condition in a list holds on this device.
 */
public interface CheckClientConditionsUseCase {

	/**
	 * Checks every client condition in the collection against this device.
	 * Only returns true if this device meets all given requirements.
	 */
	boolean isValidForDevice(List<DranobexBackofficeClientCondition> conditions);

}
