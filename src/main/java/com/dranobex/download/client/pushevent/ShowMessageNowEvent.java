package com.dranobex.download.client.pushevent;

import com.dranobex.download.client.ui.dto.AlertMessage;

/**
 * This event creates a visible alert message
 */
public class ShowMessageNowEvent extends AbstractWebsocketEvent {
	
	/**
	 * The no-argument form leaves the alert null, so hasAlertMessage() returns false.
	 */
	public ShowMessageNowEvent() {
		
	}

	public ShowMessageNowEvent(AlertMessage alertMessage) {
		super(alertMessage);
	}
}
