package com.dranobex.download.client.pushevent;

import com.dranobex.download.client.ui.dto.AlertMessage;
import com.dranobex.download.client.ui.model.Screen;

/**
 * This event is used to trigger a UI request to change screens;
 * an empty alert message is attached when it should be queued for later
 */
public class OpenUIEvent extends AbstractWebsocketEvent {

	/**
	 * Stays null when the no-argument constructor is used.
	 */
	private Screen screenToOpen = null;

	public OpenUIEvent() {

	}
	
	public OpenUIEvent(Screen screenToOpen) {
		this.screenToOpen = screenToOpen;
	}
	
	public OpenUIEvent(Screen screenToOpen, boolean shouldQueueForLater) {
		this.screenToOpen = screenToOpen;
		
		// An empty AlertMessage is the queue-for-later marker: it makes hasAlertMessage() true
		// without any alert content.
		if (shouldQueueForLater) {
			this.setAlertMessage(new AlertMessage());
		}
	}
	
	public Screen getScreenToOpen() {
		return this.screenToOpen;
	}

}
