/*
 * Keeps a Jetty websocket connection from the UI to the notification push endpoint, decodes each
 * incoming text message into an event, and runs the matching consumer on the shared task executor.
 * The constructor starts the client but does not connect. connect() retries on the executor until
 * onOpen has stored a session. onClose clears the session and reconnects unless dispose or
 * stopWebsocketClient has cleared shouldReconnect. The only outbound traffic is archive, which
 * sends over the current session and returns false when there is none.
 */
package com.dranobex.download.client.ui.pushevent;

import com.dranobex.download.client.api.support.ApiConstants;
import com.dranobex.download.client.message.adapter.dto.MessageDto;
import com.dranobex.download.client.pushevent.ArchiveMessageEvent;
import com.dranobex.download.client.pushevent.ShutdownEvent;
import com.dranobex.download.client.pushevent.WebsocketEvent;
import com.dranobex.download.client.support.JsonSupport;
import com.dranobex.download.client.ui.mvc.message.MessageController;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
@WebSocket(maxIdleTime = 0)
// need to set the idle time to 0 for indefinite wait time
public class PushEventService {

    /**
     * Keys of the JSON envelope. "eventType" holds the JSON form of the event's class, and "event"
     * holds the event itself as a JSON string.
     */
    private static final String MESSAGE_EVENT = "event";

    private static final String MESSAGE_EVENT_TYPE = "eventType";
    private final Logger logger = LoggerFactory.getLogger(PushEventService.class);
    private final WebSocketClient client;
    private final PushEventConsumerFactory pushEventConsumerFactory;
    private URI endpointURI;
    /**
     * Volatile because Jetty callbacks write it while the reconnect loop and archive read it from
     * other threads.
     */
    private volatile Session userSession;
    private ThreadPoolTaskExecutor taskExecutor;
    /**
     * Cleared by dispose and stopWebsocketClient and never set back to true. Once it is false, a
     * closed session is not reopened.
     */
    private volatile boolean shouldReconnect = true;

    @Autowired
    public PushEventService(ThreadPoolTaskExecutor taskExecutor, PushEventConsumerFactory pushEventConsumerFactory, MessageController messageController) {
        this.taskExecutor = taskExecutor;
        this.pushEventConsumerFactory = pushEventConsumerFactory;
        this.client = new WebSocketClient();
        // If building the URI fails, the error is only logged and endpointURI stays null.
        setEndpointURI();
        startWebsocketClient();
        // Registers this instance with the message controller.
        messageController.setPushEventService(this);
    }


    public boolean archive(MessageDto message) {
        boolean success = false;
        try {
            ArchiveMessageEvent archiveMessageEvent = new ArchiveMessageEvent(message);
            // Reads the volatile field once into a local, so that onClose nulling it between the
            // check and the send cannot affect this call.
            Session session = userSession;
            if (session != null) {
                // success becomes true only if sendString returns without an IOException. With no
                // session, nothing is sent and false is returned.
                session.getRemote().sendString(JsonSupport.convertToJson(archiveMessageEvent));
                success = true;
            }
        } catch (IOException e) {
            logger.error("Could not archive message", e);
        }

        return success;
    }

    public void connect() {
        try {
            // The retry loop runs on the executor, so the caller, including onClose on a Jetty
            // thread, returns immediately.
            taskExecutor.execute(() -> {
                do {
                    try {
                        // Jetty's connect returns before the handshake completes, so the loop
                        // waits a second and then checks whether onOpen has set userSession. It
                        // keeps attempting while the session is still null.
                        client.connect(this, endpointURI);
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and ends the loop without further attempts.
                        logger.error("UI service websocket thread interrupted");
                        Thread.currentThread().interrupt();
                        return;
                    } catch (Exception ex) {
                        // Any other connect failure is logged, and the loop tries again as long as
                        // no session exists.
                        logger.error("UI failed to connect to service websocket.", ex);
                    }
                } while (userSession == null);
            });

        } catch (Exception ex) {
            logger.error("Exception occured while trying to connect to websocket", ex);
        }
    }

    @OnWebSocketConnect
    public void onOpen(Session userSession) {
        this.userSession = userSession;
        this.userSession.setIdleTimeout(0); // need to set the idle time to 0 for indefinite wait time
        if (logger.isInfoEnabled()) {
            logger.info("Opened websocket to PDC service: Session {}", userSession.hashCode());
        }
    }

    @OnWebSocketClose
    public void onClose(Session session, int statusCode, String reason) {
        logger.info("Websocket session {} to PDC service was closed with code {}: {}", this.userSession.hashCode(), statusCode, reason);
        // Clearing userSession makes archive return false and lets a new connect loop run until
        // the next onOpen.
        userSession.close(statusCode, reason);
        this.userSession = null;
        if (shouldReconnect) {
            connect();
        }
    }

    @OnWebSocketMessage
    public void onMessage(String message) {
        // The envelope is parsed as a flat string map; both of its values are themselves JSON
        // strings decoded below.
        Map<String, String> eventMap = JsonSupport.convertJsonToMap(message, String.class, String.class);

        Class<?> eventClass = JsonSupport.convertFromJson(eventMap.get(MESSAGE_EVENT_TYPE), Class.class);
        // A type that does not decode, or is not a WebsocketEvent subtype, is logged and the
        // message is dropped.
        if (eventClass == null || !WebsocketEvent.class.isAssignableFrom(eventClass)) {
            logger.error("UI got push event with unsupported event type: {}", eventClass);
            return;
        }
        Class<? extends WebsocketEvent> eventType = eventClass.asSubclass(WebsocketEvent.class);
        WebsocketEvent event = JsonSupport.convertFromJson(eventMap.get(MESSAGE_EVENT), eventType);
        // A consumer is looked up only when the event body decoded to a non-null value.
        Consumer<WebsocketEvent> consumer = event != null ? pushEventConsumerFactory.getConsumer(event) : null;
        if (event != null && consumer != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("UI got push event: {}, consumer: {}", event.getClass().getCanonicalName(), consumer.getClass());
            }
            // dispose runs on this thread before the consumer is queued. By the time the close
            // callback fires, shouldReconnect is already false, so no reconnect starts.
            if (event.getClass().getCanonicalName().equals(ShutdownEvent.class.getCanonicalName())) {
                dispose();
            }
            // Consumers run on the executor, which keeps the websocket listener free for the next
            // message.
            taskExecutor.execute(() -> consumer.accept(event));
        }

    }

    private void setEndpointURI() {
        try {
            endpointURI = new URI(ApiConstants.COMPLETE_NOTIFICATION_PUSH_URL);
        } catch (Exception e) {
            logger.error("Error occured while setting endpoint URI", e);
        }
    }

    private void startWebsocketClient() {
        try {
            client.start();
        } catch (Exception ex) {
            logger.error("Exception occured while trying to start the websocket client", ex);
        }
    }

    /**
     * Clears shouldReconnect, then closes an open session with the SHUTDOWN status. Unlike the
     * other methods here, it rethrows failures wrapped in a RuntimeException.
     */
    @PreDestroy
    public void dispose() {
        try {
            shouldReconnect = false;
            if (userSession != null && userSession.isOpen()) {
                userSession.close(StatusCode.SHUTDOWN, null);
                logger.info("Disconnected websocket client");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Also clears shouldReconnect before stopping the Jetty client, so a close during the stop
     * does not start a new connect loop. A failure to stop is only logged.
     */
    @PreDestroy
    public void stopWebsocketClient() {
        shouldReconnect = false;
        try {
            client.stop();
        } catch (Exception ex) {
            logger.error("Exception occured while trying to stop the websocket client", ex);
        }
    }
}
