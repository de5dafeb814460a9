package com.dranobex.download.client.pushevent;

import com.dranobex.download.client.ui.dto.AlertMessage;

/**
 * This event creates a visible alert message
 */
public class ShowAlertMessageEvent extends AbstractWebsocketEvent {
	
	/**
	 * With this constructor hasAlertMessage() is false until setAlertMessage is called.
	 */
	public ShowAlertMessageEvent() {
		
	}

	public ShowAlertMessageEvent(AlertMessage alertMessage) {
		super(alertMessage);
	}
}
