/*
 * Brings up the main content screen on a push request. The screen named by the event is shown; if
 * it is null, the controller's default screen is shown.
 */
package com.dranobex.download.client.ui.pushevent.consumer;

import com.dranobex.download.client.pushevent.OpenUIEvent;
import com.dranobex.download.client.ui.mvc.main.MainController;

import java.util.function.Consumer;

import org.springframework.stereotype.Component;

@Component
public class OpenUIEventConsumer implements Consumer<OpenUIEvent> {
    private MainController mainController;

    public OpenUIEventConsumer(MainController mainController) {
        this.mainController = mainController;
    }

    @Override
    public void accept(OpenUIEvent event) {
        if (event.getScreenToOpen() != null) {
            mainController.showContentScreen(event.getScreenToOpen());
        } else {
            mainController.showContentScreen();
        }
    }
}
