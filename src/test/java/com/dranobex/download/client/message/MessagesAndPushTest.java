/*
 * Checks message titles, the push socket and the kept database backups against the service shared
 * by the test JVM. The sample products are registered and the backoffice messages fetched once
 * before the tests.
 */
package com.dranobex.download.client.message;

import static com.dranobex.download.client.RunningService.CONTENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranobex.download.client.RunningService;
import com.dranobex.download.client.data.integrity.application.port.in.CreateDomainDataBackupUseCase;
import com.dranobex.download.client.message.adapter.dto.MessageDto;
import com.dranobex.download.client.pushevent.ArchiveMessageEvent;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.JsonSupport;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Messages, the push WebSocket, the user settings route and the database backups. */
class MessagesAndPushTest {

    @BeforeAll
    static void messages() throws Exception {
        RunningService.start();
        RunningService.registerSampleProducts();
        // Recent and archived counts are summed, since another class in the same JVM may already
        // have archived one of the messages.
        assertTrue(RunningService.refreshUntil(() -> titles("/api/1.0/message/getRecent").size() + titles("/api/1.0/message/getArchived").size() >= 2));
    }

    /** id to title of the messages a route lists. */
    private static Map<Object, Object> titles(String path) throws Exception {
        // Collectors.toMap throws on a duplicate id, so a route listing one message twice fails
        // the test.
        return JsonSupport.convertJsonToList(RunningService.get(path).body(), Map.class).stream()
                .collect(Collectors.toMap(m -> m.get("id"), m -> m.get("title")));
    }

    @Test
    void messagesFollowTheUserLocaleWithTheEnglishFallback() throws Exception {
        try {
            assertEquals(200, RunningService.post("/api/1.0/settings", "{\"locale\":\"nl-NL\"}").statusCode());

            Map<Object, Object> recent = titles("/api/1.0/message/getRecent");
            // 501 has a Dutch title, so it follows the nl-NL setting.
            assertEquals("Onderhoud", recent.get("501"));
            // 502 has no Dutch text
            assertEquals("New content", recent.get("502"));
        } finally {
            // Put back in finally so later tests get English titles whatever fails here.
            RunningService.post("/api/1.0/settings", "{\"locale\":\"en-GB\"}");
        }
    }

    @Test
    void pushSocketGreetsTheUiAndArchivesAMessageItSends() throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        // Connected here and not through RunningService.connect, because the Session is needed to
        // send frames.
        WebSocketClient client = new WebSocketClient();
        client.start();
        try {
            Session session = client.connect(new WebSocketAdapter() {
                @Override
                public void onWebSocketText(String message) {
                    frames.add(message);
                }
            }, URI.create("ws://127.0.0.1:8721/api/1.0/notification/push")).get(10, TimeUnit.SECONDS);

            // The first frame must be the greeting; poll gives null after 10 seconds without one.
            Map<String, String> greeting = JsonSupport.convertJsonToMap(frames.poll(10, TimeUnit.SECONDS), String.class, String.class);
            // The event type arrives JSON-encoded with its quotes, and the event is itself a JSON
            // string that is parsed a second time below.
            assertEquals("\"com.dranobex.download.client.pushevent.UserConnectedEvent\"", greeting.get("eventType"));
            assertEquals("EU", JsonSupport.convertJsonToMap(greeting.get("event"), String.class, Object.class).get("region"));

            MessageDto message = new MessageDto("DAVIE4", CONTENT, "502", "New content", "", null);
            // Sent again while a refresh running beside it saves its older copy of the message.
            assertTrue(RunningService.await(() -> {
                // Resent about once a second, for up to 30 seconds, until the archive lists 502.
                session.getRemote().sendString(JsonSupport.convertToJson(new ArchiveMessageEvent(message)));
                Thread.sleep(1000);
                return titles("/api/1.0/message/getArchived").containsKey("502");
            }));
            assertTrue(!titles("/api/1.0/message/getRecent").containsKey("502"));
            // The backoffice's event records must show 502 as a read announcement.
            assertTrue(RunningService.await(() -> RunningService.records("event").stream()
                    .anyMatch(e -> e.contains("\"eventType\":1,\"eventSourceId\":502") && e.contains("ANNOUNCEMENT_READ"))));
        } finally {
            client.stop();
        }
    }

    @Test
    void backupsKeepTheConfiguredNumber() throws Exception {
        ConfigurationService configuration = RunningService.bean(ConfigurationService.class);
        CreateDomainDataBackupUseCase backups = RunningService.bean(CreateDomainDataBackupUseCase.class);
        // With a maximum of 5, for example, seven backups are made, so at least two must be
        // pruned.
        for (int i = 0; i < configuration.getMaxNumberOfBackup() + 2; i++) {
            assertTrue(backups.create());
            // 5 ms apart, so consecutive backups get different creation times.
            Thread.sleep(5);
        }

        File[] folders = configuration.getBackupFolder().toFile().listFiles(File::isDirectory);
        // listFiles gives null if the folder is missing, and the length read then fails the test.
        assertEquals(configuration.getMaxNumberOfBackup(), folders.length);
        for (File folder : folders) {
            // Each kept folder must hold a non-empty database copy; the folder's file list is the
            // failure message.
            assertTrue(new File(folder, configuration.getBackupDatabaseFileName()).length() > 0, List.of(folder.list()).toString());
        }
    }
}
