package com.dranobex.download.client.pushevent;

/**
 * First event a UI gets when it connects; it carries the region from the app settings.
 */
public class UserConnectedEvent extends AbstractWebsocketEvent {

	private String region;

	public UserConnectedEvent() {

	}

	public UserConnectedEvent(String region) {
		this.region = region;
	}

	public String getRegion() {
		return this.region;
	}
}
