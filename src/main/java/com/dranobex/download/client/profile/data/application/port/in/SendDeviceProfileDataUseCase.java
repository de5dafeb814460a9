/*
 * Inbound port whose one no-argument method triggers sending device profile data.
 */
package com.dranobex.download.client.profile.data.application.port.in;

public interface SendDeviceProfileDataUseCase {

	void sendDeviceProfileData();

}
