/*
 * Inbound port whose single method returns device profile data as string key-value pairs.
 */
package com.dranobex.download.client.profile.data.application.port.in;

import java.util.Map;

public interface GetDeviceProfileDataUseCase {

	Map<String, String> getDeviceProfileData();

}
