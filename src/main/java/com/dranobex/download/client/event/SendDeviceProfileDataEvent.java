package com.dranobex.download.client.event;

/**
 * send the device profile to the INAD
 */
public class SendDeviceProfileDataEvent {

}
