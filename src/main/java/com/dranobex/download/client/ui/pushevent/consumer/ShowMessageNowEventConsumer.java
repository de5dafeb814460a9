/*
 * Queues the alert message carried by a "show now" push event through the alert controller's
 * priority queue. A null event, or one without a message, is ignored.
 */
package com.dranobex.download.client.ui.pushevent.consumer;

import com.dranobex.download.client.pushevent.ShowMessageNowEvent;
import com.dranobex.download.client.ui.mvc.alert.AlertController;

import java.util.function.Consumer;

import org.springframework.stereotype.Component;

@Component
public class ShowMessageNowEventConsumer implements Consumer<ShowMessageNowEvent> {

    private final AlertController alertController;

    public ShowMessageNowEventConsumer(AlertController alertController) {
        this.alertController = alertController;
    }

    @Override
    public void accept(ShowMessageNowEvent showMessageNowEvent) {
        if (showMessageNowEvent != null && showMessageNowEvent.getAlertMessage() != null) {
            // This differs from ShowAlertMessageEventConsumer only in calling
            // queuePriorityAlertMessage.
            alertController.queuePriorityAlertMessage(showMessageNowEvent.getAlertMessage());
        }
    }
}
