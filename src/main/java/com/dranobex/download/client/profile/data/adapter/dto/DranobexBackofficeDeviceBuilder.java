/*
 * Builds the device payload for the backoffice from two values fixed at construction, the
 * hardware-derived client id and the configured region, plus values read on each call: the
 * application locale tag, an event date and the caller's properties serialised to JSON. The
 * no-argument build passes an empty map, so both overloads produce the same shape.
 */
package com.dranobex.download.client.profile.data.adapter.dto;

import com.dranobex.download.client.common.application.service.AppSettingsService;
import com.dranobex.download.client.settings.service.UserSettingsService;
import com.dranobex.download.client.support.DateTimeAdapter;
import com.dranobex.download.client.support.HardwareId;
import com.dranobex.download.client.support.JsonSupport;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DranobexBackofficeDeviceBuilder {

	private final String clientId;
	private final String region;
	private UserSettingsService userSettingsService;

	@Autowired
	public DranobexBackofficeDeviceBuilder(
			UserSettingsService userSettingsService,
			HardwareId hardwareId,
			AppSettingsService appSettingsService
	) {
		this.userSettingsService = userSettingsService;

		// Client id and region are read once when the bean is created and kept in final fields, so
		// each payload from this builder repeats them.
		clientId = hardwareId.getHardwareIdGuid();
		region = appSettingsService.getRegion();
	}

	public DranobexBackofficeDevice build() {
		return build(Collections.emptyMap());
	}

	public DranobexBackofficeDevice build(Map<String, String> properties) {
		// The language is read on every call rather than cached, so each payload uses whatever the
		// settings service returns at that moment.
		String clientLanguage = userSettingsService.getApplicationLocaleLanguageTag();
		String eventDate = DateTimeAdapter.getEventDate();
		String propertiesJson = JsonSupport.convertToJson(properties);
		return new DranobexBackofficeDevice(clientId, region, clientLanguage, eventDate, propertiesJson);
	}
}
