/*
 * Outbound port through which settings are fetched as a name-to-value map.
 */
package com.dranobex.download.client.settings.application.port.out;

import java.util.Map;

public interface GetSettingsFromBackofficePort {

    Map<String, Object> getSettings();

}
