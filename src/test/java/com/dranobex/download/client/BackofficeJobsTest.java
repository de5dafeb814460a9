package com.dranobex.download.client;

import static com.dranobex.download.client.RunningService.CONTENT;
import static com.dranobex.download.client.RunningService.TOOLSET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.settings.adapter.out.GetSettingsFromBackofficeDranobexAdapter;
import com.dranobex.download.client.support.JsonSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The service's backoffice jobs against the backoffice stand-in. */
class BackofficeJobsTest {

    private static Set<String> ids(String path) throws Exception {
        // Each item becomes id@productCode, so the same id under two products stays distinct; the
        // answer is read as a list of maps.
        return JsonSupport.convertJsonToList(RunningService.get(path).body(), Map.class).stream()
                .map(item -> item.get("id") + "@" + item.get("productCode")).collect(Collectors.toSet());
    }

    /** Recent and archived messages (another test may have archived one). */
    private static Set<String> messages() throws Exception {
        // Collectors.toSet makes no promise of mutability, so the recent ids are copied into a
        // HashSet before the archived ones are added.
        Set<String> messages = new HashSet<>(ids("/api/1.0/message/getRecent"));
        messages.addAll(ids("/api/1.0/message/getArchived"));
        return messages;
    }

    @Test
    void checkForUpdatesStoresTheRegisteredProductsItemsWhoseConditionsHold() throws Exception {
        RunningService.start();
        RunningService.registerSampleProducts();

        // The stored results are polled for below with refreshUntil rather than read once right
        // after this call.
        assertEquals(200, RunningService.get("/api/1.0/application/checkForUpdates/UPDATE").statusCode());

        // 102 fails its FILE_EXISTS condition, 301 and 503 belong to a product this client lacks.
        assertTrue(RunningService.refreshUntil(() -> messages().containsAll(Set.of("501@" + TOOLSET, "502@" + CONTENT))
                && ids("/api/1.0/update/getAvailable").containsAll(Set.of("101@" + TOOLSET, "201@" + CONTENT))));
        // Checked after the expected ids have arrived, so an absent 102 or 301 means it was
        // filtered out, not just late.
        assertTrue(ids("/api/1.0/update/getAvailable").stream().noneMatch(id -> id.startsWith("102@") || id.startsWith("301@")));
        assertTrue(messages().stream().noneMatch(id -> id.startsWith("503@")));
        // the change is reported as product profile events
        assertTrue(RunningService.await(() -> RunningService.records("event").stream().anyMatch(e -> e.contains("\"eventSourceId\":101"))));
    }

    @Test
    void unknownNotificationTypeIsRefused() throws Exception {
        RunningService.start();

        // A notification type outside the known names is a client error, 400.
        assertEquals(400, RunningService.get("/api/1.0/application/checkForUpdates/EVERYTHING").statusCode());
    }

    @Test
    void startPostsTheDeviceProfile() throws Exception {
        RunningService.start();

        assertTrue(RunningService.await(() -> !RunningService.records("device").isEmpty()));
        Map<String, Object> device = JsonSupport.convertJsonToMap(RunningService.records("device").get(0), String.class, Object.class);
        assertEquals("EU", device.get("region"));
    }

    @Test
    void settingsRefreshAppliesTheBackofficeValues() throws Exception {
        // settings.json of the stand-in sets max.retries to 5; the property file says 3. Refreshed
        // again while a request meets a connection the stand-in has closed.
        assertTrue(RunningService.await(() -> {
            // Each await attempt runs a new refresh, so one failed refresh only delays the match
            // to 5.
            RunningService.bean(ScheduledTasks.class).scheduledSettingsRefresh();
            return RunningService.bean(ConfigurationService.class).getMaxTriesCount() == 5;
        }));

        // A new settings folder keeps the file names behind it; a key no longer sent is restored.
        ConfigurationService configuration = RunningService.bean(ConfigurationService.class);
        String userSettings = configuration.getUserSettings();
        try {
            // The folder with the file name appended gives /elsewhere/UserSettings.xml.
            configuration.setServerSettings(Map.of("com.dranobex.download.client.settings.folder", "/elsewhere/"));
            assertEquals("/elsewhere/UserSettings.xml", configuration.getUserSettings());
            // An empty map drops every server value, so max tries falls back to the property
            // file's 3 and the settings path to its earlier value.
            configuration.setServerSettings(Map.of());
            assertEquals(3, configuration.getMaxTriesCount());
            assertEquals(userSettings, configuration.getUserSettings());
        } finally {
            // Runs even when an assertion fails, so later tests get the settings fetched from the
            // backoffice again.
            RunningService.bean(ScheduledTasks.class).refreshSettings();
        }

        // A response without settings gives none.
        Path settingsFile = RunningService.BACKOFFICE_DATA.resolve("settings.json");
        String settings = Files.readString(settingsFile);
        // An empty JSON object is a backoffice answer without settings; the original file is
        // written back in finally.
        Files.writeString(settingsFile, "{}");
        try {
            assertEquals(Map.of(), RunningService.bean(GetSettingsFromBackofficeDranobexAdapter.class).getSettings());
        } finally {
            Files.writeString(settingsFile, settings);
        }
    }

    @Test
    void healthCheckFollowsTheBackofficeConnection() throws Exception {
        RunningService.start();
        // The flag comes back as a JSON boolean, so it is compared with true, not with a string.
        assertEquals(true, RunningService.json(RunningService.get("/api/1.0/application/healthCheck")).get("hasDranobexBackOfficeConnection"));

        RunningService.stopBackoffice();
        try {
            assertEquals(false, RunningService.json(RunningService.get("/api/1.0/application/healthCheck")).get("hasDranobexBackOfficeConnection"));
        } finally {
            RunningService.startBackoffice();
        }
    }

    @Test
    void mobileDataIsNotActiveWithoutAMobileInterface() throws Exception {
        RunningService.start();

        // The body is the plain text of a boolean; parseBoolean reads anything other than true,
        // ignoring case, as false.
        assertFalse(Boolean.parseBoolean(RunningService.get("/api/1.0/application/mobileDataActive").body()));
    }
}
