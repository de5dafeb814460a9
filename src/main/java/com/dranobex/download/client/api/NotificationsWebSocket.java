/*
 * Pushes application events to the UI clients over a Jetty WebSocket and passes incoming client
 * messages to an archive consumer. Spring delivers the listed events to onWebsocketEvent, which
 * wraps each one in a JSON envelope and sends it to every open session. While no session is open,
 * only events that carry an alert message are kept, in a bounded queue with duplicates removed by
 * message hash code. The next connection first gets a UserConnectedEvent and then drains that
 * queue in order. The session set, event queue and hash set are shared between Jetty threads and
 * application threads.
 */
package com.dranobex.download.client.api;

import com.dranobex.download.client.common.application.service.AppSettingsService;
import com.dranobex.download.client.pushevent.AbstractWebsocketEvent;
import com.dranobex.download.client.pushevent.ActiveUpdateRefreshedEvent;
import com.dranobex.download.client.pushevent.ArchiveMessageEvent;
import com.dranobex.download.client.pushevent.DataRefreshedEvent;
import com.dranobex.download.client.pushevent.OpenUIEvent;
import com.dranobex.download.client.pushevent.ShowAlertMessageEvent;
import com.dranobex.download.client.pushevent.ShowMessageNowEvent;
import com.dranobex.download.client.pushevent.ShutdownEvent;
import com.dranobex.download.client.pushevent.StartProcessOnUIEvent;
import com.dranobex.download.client.pushevent.UserConnectedEvent;
import com.dranobex.download.client.pushevent.consumer.ArchiveMessageEventConsumer;
import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.JsonSupport;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

@Component
@WebSocket(maxIdleTime = 0)
public class NotificationsWebSocket {

    private static final Logger logger = LoggerFactory.getLogger(NotificationsWebSocket.class);

    /**
     * One lock for all sessions, so only one send runs at a time across the whole socket. The
     * blocking sendString means a slow client holds up sends to the others.
     */
    private final Object lock = new Object();

    /**
     * Sessions are added on connect and removed on close. An empty set means no UI is listening,
     * so alerts are queued instead of sent.
     */
    private Queue<Session> sessions = new ConcurrentLinkedQueue<Session>();
    /**
     * Holds at most 100 alert events while no session is open. An offer on a full queue fails, and
     * the event is dropped with only a debug log.
     */
    private Queue<AbstractWebsocketEvent> eventQueue = new ArrayBlockingQueue<>(100);
    /**
     * Hash codes of queued alert messages, so the same message is not queued twice while nobody is
     * connected. Different messages with equal hash codes also count as duplicates. Application
     * threads add to it while a connecting session's thread removes from it.
     */
    private Set<Integer> messageHashCodes = ConcurrentHashMap.newKeySet(100);

    private TaskExecutor taskExecutor;
    private ArchiveMessageEventConsumer archiveMessageEventConsumer;
    /**
     * The autowired constructor overwrites this value, so the default stays only when the
     * no-argument constructor is used. It is sent to clients in the UserConnectedEvent.
     */
    private String region = ApplicationConstants.REGION_EU; // Default region is EU.

    public NotificationsWebSocket() {
    }

    @Autowired
    public NotificationsWebSocket(AppSettingsService appSettingsService, TaskExecutor taskExecutor, ArchiveMessageEventConsumer archiveMessageEventConsumer) {
        this();
        this.taskExecutor = taskExecutor;
        this.archiveMessageEventConsumer = archiveMessageEventConsumer;
        this.region = appSettingsService.getRegion();
    }

    @OnWebSocketMessage
    public void onMessage(String message) {
        try {
            // Every incoming text is read as an ArchiveMessageEvent. If parsing fails, the first
            // catch logs it and nothing is dispatched.
            ArchiveMessageEvent archiveMessageEvent = JsonSupport.convertFromJson(message, ArchiveMessageEvent.class);
            // Consumption runs on the executor, so the Jetty thread that delivered the message
            // returns at once. A failure inside the consumer never reaches these catches.
            taskExecutor.execute(() -> archiveMessageEventConsumer.accept(archiveMessageEvent));
        } catch (RuntimeException e) {
            logger.error("Could not deserialize websocket event", e);
        } catch (Exception e) {
            logger.error("Error occured on websocket event", e);
        }
    }

    @OnWebSocketConnect
    public void connected(Session session) {
        session.setIdleTimeout(0);
        sessions.add(session);

        // First event when user is connected to the websocket.
        String userConnectedEventJson = serializeWebsocketEventToJsonString(new UserConnectedEvent(region));
        // Sent before any queued events, so the client gets the region before the backlog.
        sendNotificationToSession(session, userConnectedEventJson);

        // If there are queued events, push them.
        if (!eventQueue.isEmpty()) {
            // Polls until null instead of iterating, so events offered by other threads during the
            // drain are also sent. The session is already registered here, so each call sends the
            // event rather than queuing it again.
            for (AbstractWebsocketEvent event = eventQueue.poll(); event != null; event = eventQueue.poll()) {
                if (event.hasAlertMessage()) {
                    // The hash is removed first so that the same alert can be queued again after a
                    // later disconnect.
                    messageHashCodes.remove(event.getAlertMessage().hashCode());
                }
                onWebsocketEvent(event);
            }
        }
    }

    @OnWebSocketClose
    public void closed(Session session, int statusCode, String reason) {
        sessions.remove(session);
    }

    @EventListener({ShowAlertMessageEvent.class, ShowMessageNowEvent.class, OpenUIEvent.class, DataRefreshedEvent.class, ShutdownEvent.class,
            StartProcessOnUIEvent.class, ActiveUpdateRefreshedEvent.class})
    @Order(0)
    public void onWebsocketEvent(AbstractWebsocketEvent event) {
        // The event is serialized once, and that one string goes to every session.
        pushNotification(event, serializeWebsocketEventToJsonString(event));
    }

    private void pushNotification(AbstractWebsocketEvent event, String notification) {
        try {
            if (!sessions.isEmpty()) {
                sessions.forEach(session -> sendNotificationToSession(session, notification));
            } else if (event.hasAlertMessage() && !messageHashCodes.contains(event.getAlertMessage().hashCode())) {
                boolean offered = eventQueue.offer(event);
                if (offered) {
                    // The hash is recorded only after a successful offer, so an event the full
                    // queue rejected can still be queued on a later try.
                    messageHashCodes.add(event.getAlertMessage().hashCode());
                    logger.debug("Queued websocket event {} containing message of type {}, queue size is {}", event, event.getAlertMessage().getAlertMessageType(),
                            eventQueue.size());
                } else {
                    logger.debug("Failed to queue websocket event {} containing message of type {}, queue size is {}", event,
                            event.getAlertMessage().getAlertMessageType(), eventQueue.size());
                }
            }
        } catch (Exception ex) {
            logger.error("Error occured while pushing notification", ex);
        }
    }

    @SuppressWarnings("unchecked")
    private String serializeWebsocketEventToJsonString(AbstractWebsocketEvent event) {
        // Builds an object with eventType and event, where both values are JSON text themselves,
        // so the client parses the outer object and then each inner string. eventType carries the
        // concrete subclass.
        Map<String, String> eventMap = new HashMap<>();
        Class<AbstractWebsocketEvent> eventType = (Class<AbstractWebsocketEvent>) event.getClass();
        eventMap.put("eventType", JsonSupport.convertToJson(eventType));
        eventMap.put("event", JsonSupport.convertToJson(event));
        return JsonSupport.convertToJson(eventMap);
    }

    private void sendNotificationToSession(Session session, String notification) {
        synchronized (lock) {
            try {
                session.getRemote().sendString(notification);
            } catch (IOException e) {
                // The failure is only logged. The session stays in the set until Jetty reports it
                // closed.
                logger.error("Failed to push message client UI.", e);
            }
        }
    }
}
