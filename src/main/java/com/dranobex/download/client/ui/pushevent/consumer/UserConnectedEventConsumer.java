/*
 * Passes the region carried by a user-connected push event unchanged to the translation service's
 * setRegion. No other field of the event is read.
 */
package com.dranobex.download.client.ui.pushevent.consumer;

import com.dranobex.download.client.pushevent.UserConnectedEvent;
import com.dranobex.download.client.ui.i18n.TranslationService;

import java.util.function.Consumer;

import org.springframework.stereotype.Component;

@Component
public class UserConnectedEventConsumer implements Consumer<UserConnectedEvent> {
    private TranslationService translationService;

    public UserConnectedEventConsumer(TranslationService translationService) {
        this.translationService = translationService;
    }

    @Override
    public void accept(UserConnectedEvent event) {
        translationService.setRegion(event.getRegion());
    }
}
