/*
 * Outbound port that takes device profile data as a string map and returns a boolean.
 */
package com.dranobex.download.client.profile.data.application.port.out;

import java.util.Map;

public interface SendDeviceProfileDataPort {

	boolean sendDeviceProfileData(Map<String, String> deviceProfileData);

}
