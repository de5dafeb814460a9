/*
 * Fallback consumer for push events with no registered handler. It only logs the event's string
 * form as an error and takes no other action.
 */
package com.dranobex.download.client.ui.pushevent.consumer;

import com.dranobex.download.client.pushevent.AbstractWebsocketEvent;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UnknownEventConsumer implements Consumer<AbstractWebsocketEvent> {

    private final Logger logger = LoggerFactory.getLogger(UnknownEventConsumer.class);

    @Override
    public void accept(AbstractWebsocketEvent event) {
        logger.error(String.format("Unknown websocket event: %s", event));
    }
}
