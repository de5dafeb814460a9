/*
 * Maps each push event class to the Spring-managed consumer that handles it, so the websocket
 * listener can hand any decoded event to a single lookup call. The constructor fills the map once
 * from the injected consumers. getConsumer then looks up the event's runtime class and falls back
 * to the unknown-event consumer when there is no entry.
 */
package com.dranobex.download.client.ui.pushevent;

import com.dranobex.download.client.pushevent.ActiveUpdateRefreshedEvent;
import com.dranobex.download.client.pushevent.DataRefreshedEvent;
import com.dranobex.download.client.pushevent.OpenUIEvent;
import com.dranobex.download.client.pushevent.ShowAlertMessageEvent;
import com.dranobex.download.client.pushevent.ShowMessageNowEvent;
import com.dranobex.download.client.pushevent.ShutdownEvent;
import com.dranobex.download.client.pushevent.StartProcessOnUIEvent;
import com.dranobex.download.client.pushevent.UserConnectedEvent;
import com.dranobex.download.client.pushevent.WebsocketEvent;
import com.dranobex.download.client.ui.pushevent.consumer.ActiveUpdateRefreshedEventConsumer;
import com.dranobex.download.client.ui.pushevent.consumer.DataRefreshedEventConsumer;
import com.dranobex.download.client.ui.pushevent.consumer.OpenUIEventConsumer;
import com.dranobex.download.client.ui.pushevent.consumer.ShowAlertMessageEventConsumer;
import com.dranobex.download.client.ui.pushevent.consumer.ShowMessageNowEventConsumer;
import com.dranobex.download.client.ui.pushevent.consumer.ShutdownEventConsumer;
import com.dranobex.download.client.ui.pushevent.consumer.StartProcessOnUIEventConsumer;
import com.dranobex.download.client.ui.pushevent.consumer.UnknownEventConsumer;
import com.dranobex.download.client.ui.pushevent.consumer.UserConnectedEventConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

@Component
public class PushEventConsumerFactory {

    /**
     * Fallback returned by getConsumer for any event class that has no entry in the map.
     */
    private final UnknownEventConsumer unknownEventConsumer;

    /**
     * Keys are exact concrete event classes and values are the consumers for those classes. The
     * map is written only in the constructor and read only by getConsumer.
     */
    private final Map<Class<? extends WebsocketEvent>, Consumer<? extends WebsocketEvent>> consumers = new HashMap<>();

    /**
     * Spring injects one instance of each consumer. A new event type needs both a parameter and a
     * put here; otherwise its events reach the unknown-event consumer.
     */
    public PushEventConsumerFactory(DataRefreshedEventConsumer dataRefreshedEventConsumer, ShowAlertMessageEventConsumer showAlertMessageEventConsumer, ShowMessageNowEventConsumer showMessageNowEventConsumer,
          ShutdownEventConsumer shutdownEventConsumer, StartProcessOnUIEventConsumer startProcessOnUIEventConsumer, OpenUIEventConsumer openUIEventConsumer,
          UserConnectedEventConsumer userConnectedEventConsumer, UnknownEventConsumer unknownEventConsumer, ActiveUpdateRefreshedEventConsumer activeUpdateRefreshedEventConsumer) {

        consumers.put(DataRefreshedEvent.class, dataRefreshedEventConsumer);
        consumers.put(ShowAlertMessageEvent.class, showAlertMessageEventConsumer);
        consumers.put(ShowMessageNowEvent.class, showMessageNowEventConsumer);
        consumers.put(ShutdownEvent.class, shutdownEventConsumer);
        consumers.put(StartProcessOnUIEvent.class, startProcessOnUIEventConsumer);
        consumers.put(OpenUIEvent.class, openUIEventConsumer);
        consumers.put(UserConnectedEvent.class, userConnectedEventConsumer);
        consumers.put(ActiveUpdateRefreshedEvent.class, activeUpdateRefreshedEventConsumer);
        this.unknownEventConsumer = unknownEventConsumer;
    }

    public Consumer<WebsocketEvent> getConsumer(WebsocketEvent event) {
        // The lookup matches the exact class, not by inheritance. For example, an event whose
        // class merely extends DataRefreshedEvent has no key and gets the unknown-event consumer.
        // The unchecked cast lets callers pass a plain WebsocketEvent, which works because each
        // key is paired with the consumer for that class.
        return (Consumer<WebsocketEvent>) consumers.getOrDefault(event.getClass(), unknownEventConsumer);
    }
}
