/*
 * Handles a data refresh push by reloading updates, then messages, and then letting the tray icon
 * controller change the icon if needed. No data from the event itself is used.
 */
package com.dranobex.download.client.ui.pushevent.consumer;

import com.dranobex.download.client.pushevent.DataRefreshedEvent;
import com.dranobex.download.client.ui.mvc.message.MessageController;
import com.dranobex.download.client.ui.mvc.trayicon.TrayIconController;
import com.dranobex.download.client.ui.mvc.update.UpdateController;

import java.util.function.Consumer;

import org.springframework.stereotype.Component;

@Component
public class DataRefreshedEventConsumer implements Consumer<DataRefreshedEvent> {
    private UpdateController updateController;
    private MessageController messageController;
    private TrayIconController trayIconController;

    public DataRefreshedEventConsumer(UpdateController updateController, MessageController messageController, TrayIconController trayIconController) {
        this.updateController = updateController;
        this.messageController = messageController;
        this.trayIconController = trayIconController;
    }

    @Override
    public void accept(DataRefreshedEvent dataRefreshedEvent) {
        // Runs on the push service's task executor, not on the websocket listener thread, so these
        // refreshes do not hold up later push messages.
        updateController.refreshUpdates();
        messageController.refreshMessages();
        trayIconController.updateTrayIconIfNecessary();
    }
}
