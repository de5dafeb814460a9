/*
 * Base class for push events: it holds an optional AlertMessage that stays null unless passed to
 * the constructor or to setAlertMessage, and hasAlertMessage reports whether one is set.
 */
package com.dranobex.download.client.pushevent;

import com.dranobex.download.client.ui.dto.AlertMessage;

public abstract class AbstractWebsocketEvent implements WebsocketEvent {
	
	private AlertMessage alertMessage = null;
	
	public boolean hasAlertMessage() {
		return this.alertMessage != null;
	}

	public AbstractWebsocketEvent() {
		
	}

	public AbstractWebsocketEvent(AlertMessage alertMessage) {
		this.alertMessage = alertMessage;
	}

	public AlertMessage getAlertMessage() {
		return alertMessage;
	}

	public void setAlertMessage(AlertMessage alertMessage) {
		this.alertMessage = alertMessage;
	}
}
