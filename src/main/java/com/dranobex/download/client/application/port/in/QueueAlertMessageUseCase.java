package com.dranobex.download.client.application.port.in;

import com.dranobex.download.client.ui.dto.AlertMessageType;

/**
 * Implementations defer display, unlike ShowAlertMessageUseCase, which shows immediately. Both
 * interfaces take the same overload parameters.
 */
public interface QueueAlertMessageUseCase {
    /**
     * Queue an alert message of the given type to be shown later.
     * 
     * @param notificationType alert notification type
     */
    void queue(AlertMessageType notificationType);
    
    /**
     * Queue an alert message of the given type to be shown later.
     * 
     * @param notificationType alert notification type
     * @param title alert title
     * @param message alert message
     * @param args values to insert into the message
     */
    void queue(AlertMessageType notificationType, String title, String message, String... args);
}
