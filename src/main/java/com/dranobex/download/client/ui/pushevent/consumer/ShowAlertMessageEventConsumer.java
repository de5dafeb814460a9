/*
 * Queues the alert message carried by a push event on the alert controller through the normal
 * queue. A null event, or one without a message, is ignored.
 */
package com.dranobex.download.client.ui.pushevent.consumer;

import com.dranobex.download.client.pushevent.ShowAlertMessageEvent;
import com.dranobex.download.client.ui.mvc.alert.AlertController;

import java.util.function.Consumer;

import org.springframework.stereotype.Component;

@Component
public class ShowAlertMessageEventConsumer implements Consumer<ShowAlertMessageEvent> {

    private final AlertController alertController;

    public ShowAlertMessageEventConsumer(AlertController alertController) {
        this.alertController = alertController;
    }

    @Override
    public void accept(ShowAlertMessageEvent showAlertMessageEvent) {
        if (showAlertMessageEvent != null && showAlertMessageEvent.getAlertMessage() != null) {
            // Uses queueAlertMessage, whereas ShowMessageNowEventConsumer uses
            // queuePriorityAlertMessage for the same kind of message.
            alertController.queueAlertMessage(showAlertMessageEvent.getAlertMessage());
        }
    }
}
