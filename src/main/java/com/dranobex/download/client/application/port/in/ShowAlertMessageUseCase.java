package com.dranobex.download.client.application.port.in;

import com.dranobex.download.client.ui.dto.AlertMessageType;

/**
 * Immediate counterpart of QueueAlertMessageUseCase, with the same type, title, message and args
 * parameters.
 */
public interface ShowAlertMessageUseCase {

	/**
	 * Shows an alert message immediately.
	 * 
	 * @param notificationType alert notification type
	 */
	void show(AlertMessageType notificationType);
	
	/**
	 * Shows an alert message immediately.
	 * 
	 * @param notificationType alert notification type
	 * @param title alert title
	 * @param message alert message
	 * @param args values to insert into the message
	 */
	void show(AlertMessageType notificationType, String title, String message, String ... args);
}
