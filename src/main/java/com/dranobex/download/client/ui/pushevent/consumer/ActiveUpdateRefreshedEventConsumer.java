/*
 * Reacts to an active-update refresh push by asking the update controller to reload its active
 * updates. The event's contents are never read, so the event acts only as a signal.
 */
package com.dranobex.download.client.ui.pushevent.consumer;

import com.dranobex.download.client.pushevent.ActiveUpdateRefreshedEvent;
import com.dranobex.download.client.ui.mvc.update.UpdateController;

import java.util.function.Consumer;

import org.springframework.stereotype.Component;

@Component
public class ActiveUpdateRefreshedEventConsumer implements Consumer<ActiveUpdateRefreshedEvent> {
    private UpdateController updateController;

    public ActiveUpdateRefreshedEventConsumer(UpdateController updateController) {
        this.updateController = updateController;
    }

    @Override
    public void accept(ActiveUpdateRefreshedEvent activeUpdateRefreshedEvent) {
        updateController.refreshActiveUpdates();

    }
}
