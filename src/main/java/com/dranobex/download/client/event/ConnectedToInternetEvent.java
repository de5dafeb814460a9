package com.dranobex.download.client.event;

/**
 * notifies that the update service is ready to download packages
 */
public class ConnectedToInternetEvent {

}
