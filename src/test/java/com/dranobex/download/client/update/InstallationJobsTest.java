/*
 * Drives installations through the REST routes and checks the status, current task and result code
 * each path leaves on the stored update. Setup saves two products: PRODUCT, whose updates are
 * built locally by stored(), and INSTALLING, whose five updates are appended to the backoffice's
 * updates.json. Each INSTALLING update is then read back through the backoffice adapter with its
 * file copied into place and stored as PENDING_INSTALL. install() posts the start request and
 * polls the repository for a given status and task. result() waits for the executor's result file
 * to be processed, and installThroughTheUi() listens on the WebSocket for the command the service
 * hands to the UI and runs it. Tests that stop the backoffice or leave an update INSTALLING undo
 * that in finally blocks, because every test shares one running service.
 */
package com.dranobex.download.client.update;

import static com.dranobex.download.client.RunningService.BACKOFFICE_DATA;
import static com.dranobex.download.client.RunningService.MACHINE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranobex.download.client.RunningService;
import com.dranobex.download.client.command.impl.CheckForFailedInstallationCommand;
import com.dranobex.download.client.command.impl.CheckForMissedInstallationResultCommand;
import com.dranobex.download.client.product.adapter.out.FindUpdatesForProductDranobexAdapter;
import com.dranobex.download.client.product.application.port.out.ProductRepository;
import com.dranobex.download.client.product.domain.NotificationSource;
import com.dranobex.download.client.product.domain.Product;
import com.dranobex.download.client.pushevent.StartProcessOnUIEvent;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.CommandLineSupport;
import com.dranobex.download.client.support.JsonSupport;
import com.dranobex.download.client.task.CheckPendingInstallationTask;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.InstallationAttemptResult;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.download.client.update.domain.Update;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Installing through the installer executor stand-in, its refusals, and postponing and scheduling.
 * The updates are stored ready to install (their files in place, as a download leaves them) on
 * products of their own, so no background refresh or download of the service touches them.
 */
class InstallationJobsTest {

    /** A product the backoffice stand-in does not know. */
    private static final String PRODUCT = "{7E570000-0000-4000-8000-000000000002}";

    /** A product whose updates the tests add to the backoffice stand-in's data. */
    private static final String INSTALLING = "{7E570000-0000-4000-8000-000000000003}";

    /**
     * Local copies of installer files live here, one per update id, so updates can share a cdn
     * file without clashing.
     */
    private static final Path INSTALLERS = MACHINE.resolve("installers");

    /**
     * Set in pendingUpdates() and used by every helper and test.
     */
    private static UpdateRepository updates;

    /**
     * The saved PRODUCT entity that stored() attaches to each update it builds.
     */
    private static Product product;

    /**
     * Order matters: updates.json and the MSI must be written before the adapter asks the
     * backoffice for INSTALLING's updates, and the products must be saved before updates refer to
     * them.
     */
    @BeforeAll
    static void pendingUpdates() throws Exception {
        RunningService.start();
        updates = RunningService.bean(UpdateRepository.class);
        ProductRepository products = RunningService.bean(ProductRepository.class);
        product = products.save(new Product(PRODUCT, PRODUCT, "Installation", "1.0", "1033", "WIN32", true));
        Files.createDirectories(INSTALLERS);
        // Update 9101 is the one the postpone and schedule test moves.
        stored("9101", Status.PENDING_INSTALL);

        // A stand-in MSI of the product.
        Files.writeString(BACKOFFICE_DATA.resolve("cdn/installing-1.0.1.msi"), "ProductCode=" + INSTALLING + "\nProductVersion=1.0.1\n");
        // id, CDN file, silent installation, installer arguments
        Path data = BACKOFFICE_DATA.resolve("updates.json");
        // updates.json must already contain an item with id "201"; the loop keeps the last such
        // item as the template.
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode items = (ArrayNode) mapper.readTree(data.toFile());
        ObjectNode sample = null;
        for (JsonNode item : items) {
            sample = item.path("id").asText().equals("201") ? (ObjectNode) item : sample;
        }
        // Each row is id, cdn file, silent flag and installer arguments; 9201 and 9203 share one
        // cdn file, and 9206 points at a manifest.
        for (String[] item : new String[][] { { "9201", "content-1.1.0.exe", "true", "--Type EXE" }, { "9202", "content-broken-1.2.0.exe", "true", "--Type EXE" },
                { "9203", "content-1.1.0.exe", "true", "--Type EXE" }, { "9205", "installing-1.0.1.msi", "false", "" },
                { "9206", "davie/4.2.0/manifest.xml", "false", "--Type DAVIE_MANIFEST" } }) {
            // deepCopy keeps each new entry independent of the template and of the others.
            ObjectNode update = sample.deepCopy().put("id", item[0]);
            ((ObjectNode) update.get("product")).put("code", INSTALLING.substring(1, 37));
            ((ObjectNode) update.get("installer")).put("file", item[1]).put("silentInstallation", Boolean.parseBoolean(item[2])).put("arguments", item[3]);
            items.add(update);
        }
        // Written back so the backoffice serves the five new updates from then on.
        mapper.writeValue(data.toFile(), items);

        Product installing = products.save(new Product(INSTALLING, INSTALLING, "Installing", "1.0", "1033", "WIN32", true));
        ConfigurationService configuration = RunningService.bean(ConfigurationService.class);
        // The backoffice is asked for INSTALLING's updates through the same adapter the service
        // uses, so the stored updates match what a download would record.
        for (Update update : RunningService.bean(FindUpdatesForProductDranobexAdapter.class).findNotificationsForProduct(installing).updates()) {
            String file = update.getInstaller().getFileName();
            // Prefixing the id keeps 9201 and 9203, which share content-1.1.0.exe, in separate
            // local files.
            Path local = INSTALLERS.resolve(update.getId() + "-" + file);
            if (file.equals("manifest.xml")) {
                // The manifest where the service reads it, its files where they are installed from.
                local = Path.of(configuration.getDatabaseFolder(), file);
                // The manifest is fetched from its download URL into the database folder,
                // replacing any earlier copy.
                try (InputStream manifest = URI.create(update.getInstaller().getDownloadUrl()).toURL().openStream()) {
                    Files.copy(manifest, local, StandardCopyOption.REPLACE_EXISTING);
                }
                // The manifest's listed files go into the installer files folder; the filter skips
                // the manifest itself, which already has its place.
                FileUtils.copyDirectory(BACKOFFICE_DATA.resolve("cdn/davie/4.2.0").toFile(), Path.of(configuration.getInstallerFilesFolder(), "DAVIE4/4.2.0").toFile(),
                        candidate -> !candidate.getName().equals(file));
            } else {
                // Files.copy without options throws FileAlreadyExistsException if the target
                // already exists.
                Files.copy(BACKOFFICE_DATA.resolve("cdn").resolve(file), local);
            }
            // Setting the local path and PENDING_INSTALL matches what a finished download leaves
            // behind.
            update.getInstaller().setLocalPath(local.toString());
            update.setStatus(Status.PENDING_INSTALL);
            updates.save(update);
        }
    }

    /** Stores an update of the product the backoffice does not know, with a file in place. */
    private static Update stored(String id, Status status) throws Exception {
        Update update = new Update();
        update.setId(id);
        update.setProduct(product);
        update.setTitle("Update " + id);
        update.setSource(NotificationSource.DRANOBEX);
        update.setStatus(status);
        // Files.writeString truncates an existing file, so storing the same id again resets the
        // file and saves the update anew.
        Path local = Files.writeString(INSTALLERS.resolve(id + ".exe"), "exit 0\n");
        update.getInstaller().setLocalPath(local.toString());
        return updates.save(update);
    }

    private static String body(String productCode, String id) {
        return "{\"productCode\":\"" + productCode + "\",\"id\":\"" + id + "\"}";
    }

    /** Starts the installation and waits until the update is in the status and at the step. */
    private static Update install(String productCode, String id, Status status, String currentTask) throws Exception {
        // The start route must answer 200; the outcome is then read from the repository, not from
        // the response.
        assertEquals(200, RunningService.post("/api/1.0/installation/start", body(productCode, id)).statusCode());
        assertTrue(RunningService.await(() -> {
            Update update = updates.findUpdateById(productCode, id);
            // Objects.equals lets a null expected task match an update whose current task is null.
            return update.getStatus() == status && Objects.equals(currentTask, update.getInstallationStatus().getCurrentTask());
        }), () -> updates.findUpdateById(productCode, id).toString());
        return updates.findUpdateById(productCode, id);
    }

    /** Asks for the results until the executor's result file has turned into the final status. */
    private static Update result(String id, Status expected) throws Exception {
        assertTrue(RunningService.awaitResult(INSTALLING, id, expected));
        return updates.findUpdateById(INSTALLING, id);
    }

    @Test
    void commandsWithMuchOutputEndAndAProgramIsFoundByItsPath() throws Exception {
        CommandLineSupport commandLine = RunningService.bean(CommandLineSupport.class);

        // 100000 output lines must all be returned, and the one-million-line run must end within a
        // minute with exit code 0.
        assertEquals(100000, commandLine.runPromptCommand("seq 100000").size());
        assertEquals(0, assertTimeoutPreemptively(Duration.ofMinutes(1), () -> commandLine.startNewProcessAndReturnExitCode("seq 1000000")));
        // this JVM runs as "java"
        assertTrue(commandLine.isProcessNameRunningOnWindows("C:\\Program Files\\Java\\bin\\java"));
    }

    @Test
    void silentInstallerRunsThroughTheExecutorAndEndsInstalled() throws Exception {
        install(INSTALLING, "9201", Status.INSTALLING, "runInstallerExecutor");
        assertTrue(RunningService.get("/api/1.0/installation/checkForInstallingUpdate").body().contains("\"isInstallingUpdate\":true"));

        Update update = result("9201", Status.INSTALLED);
        assertEquals("0", update.getInstallationStatus().getResultCode());
        assertEquals(InstallationAttemptResult.SUCCESS, update.getInstallationAttempts().get(0).getResult());
        // A silent installer gets /quiet appended after its own arguments.
        assertTrue(Files.readString(MACHINE.resolve("installer.log")).contains("Installing DAVIE4 Content 1.1.0 --Type EXE /quiet"));
        assertTrue(RunningService.get("/api/1.0/update/getInstalled").body().contains("\"id\":\"9201\""));
    }

    @Test
    void failingInstallerEndsFailedWithItsResultCode() throws Exception {
        install(INSTALLING, "9202", Status.INSTALLING, "runInstallerExecutor");

        Update update = result("9202", Status.INSTALLATION_FAILED);
        // The broken installer exits with 13, which is stored as the result code, and a later
        // installation date is set.
        assertEquals("13", update.getInstallationStatus().getResultCode());
        assertEquals(InstallationAttemptResult.FAILED, update.getInstallationAttempts().get(0).getResult());
        assertTrue(update.getScheduledInstallationDate().isAfter(LocalDateTime.now()));
    }

    /** Connects as the UI does, installs, and starts what the service hands to the UI. */
    private static StartProcessOnUIEvent installThroughTheUi(String id) throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        // The WebSocket client pushes every frame into the queue, which the loop below reads.
        WebSocketClient client = RunningService.connect(frames);
        try {
            install(INSTALLING, id, Status.INSTALLING, "runInstallerExecutor");
            StartProcessOnUIEvent event = null;
            // Frames for other updates or other event types are skipped until a
            // StartProcessOnUIEvent for this id arrives; each poll waits up to 30 seconds.
            while (event == null || !event.getUpdate().id().equals(id)) {
                Map<String, String> push = JsonSupport.convertJsonToMap(frames.poll(30, TimeUnit.SECONDS), String.class, String.class);
                if (push.get("eventType").contains("StartProcessOnUIEvent")) {
                    event = JsonSupport.convertFromJson(push.get("event"), StartProcessOnUIEvent.class);
                }
            }
            // A non-silent installation must not get /quiet.
            assertFalse(event.getArguments().contains("/quiet"));

            // What the UI does with it.
            assertEquals(0, RunningService.bean(CommandLineSupport.class).startProcessWithElevatedRights(event.getCommand(), event.getArguments()));
            result(id, Status.INSTALLED);
            return event;
        } finally {
            // Stops the client even when an assertion fails, so the connection does not outlive
            // the test.
            client.stop();
        }
    }

    @Test
    void nonSilentMsiIsHandedToTheConnectedUiAndInstalled() throws Exception {
        installThroughTheUi("9205");

        // The MSI's ProductCode and ProductVersion lines are recorded as installed.
        assertTrue(Files.readString(MACHINE.resolve("msi-products.txt")).contains(INSTALLING + "\t\t1.0.1"));
    }

    @Test
    void davieManifestIsInstalledByItsSetupWithTheTaskFile() throws Exception {
        StartProcessOnUIEvent event = installThroughTheUi("9206");

        assertTrue(event.getArguments().contains("DAVIE4Setup.exe"));
        // The setup run reports the task file from the installer files folder.
        assertTrue(Files.readString(MACHINE.resolve("installer.log")).contains("DAVIE4 4.2.0 installed with tasks from "
                + Path.of(RunningService.bean(ConfigurationService.class).getInstallerFilesFolder(), "DAVIE4/4.2.0/TaskData.xml")));
    }

    @Test
    void startUpChecksSettleInstallationsLeftOpen() throws Exception {
        // A result the executor wrote while the service was not running.
        stored("9307", Status.INSTALLING);
        // The result file is named after product code and update id, with exit code 0, so the
        // check should settle 9307 as INSTALLED and remove the file.
        Path results = Files.createDirectories(Path.of(RunningService.bean(ConfigurationService.class).getInstallationResultsFolder()));
        Path result = Files.writeString(results.resolve(PRODUCT + "-9307.pdc"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Installation><productCode>"
                + PRODUCT + "</productCode><updateId>9307</updateId><exitCode>0</exitCode></Installation>");
        // An installation whose executor is no longer running.
        stored("9308", Status.INSTALLING);

        // Passing null runs each check on its own, outside the service's schedule.
        RunningService.bean(CheckForMissedInstallationResultCommand.class).execute(null);
        RunningService.bean(CheckForFailedInstallationCommand.class).execute(null);

        // 9308 has no result file and no running executor, so the failed-installation check marks
        // it INSTALLATION_FAILED.
        assertTrue(RunningService.await(() -> updates.findUpdateById(PRODUCT, "9307").getStatus() == Status.INSTALLED && !Files.exists(result)));
        assertEquals(Status.INSTALLATION_FAILED, updates.findUpdateById(PRODUCT, "9308").getStatus());
    }

    @Test
    void pendingInstallationCheckAlertsByDeadlineAndSchedule() throws Exception {
        Update expired = stored("9309", Status.PENDING_INSTALL);
        // A deadline already passed should trigger the install-now message and set the
        // expired-message flag.
        expired.setInstallationDeadlineDate(LocalDateTime.now().minusDays(1));
        updates.save(expired);
        Update scheduled = stored("9310", Status.PENDING_INSTALL);
        scheduled.setInstallationDeadlineDate(LocalDateTime.now().plusDays(30));
        // The deadline is 30 days off but the schedule is an hour past, so a postpone message is
        // expected instead.
        scheduled.setScheduledInstallationDate(LocalDateTime.now().minusHours(1));
        updates.save(scheduled);
        Update missing = stored("9311", Status.PENDING_INSTALL);
        // With its file deleted, 9311 is expected to end DOWNLOAD_FAILED.
        Files.delete(Path.of(missing.getInstaller().getLocalPath()));

        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocketClient client = RunningService.connect(frames);
        try {
            RunningService.bean(CheckPendingInstallationTask.class).run();

            List<String> alerts = new ArrayList<>();
            assertTrue(RunningService.await(() -> {
                // drainTo moves frames into alerts on every poll, so frames received in earlier
                // iterations still count.
                frames.drainTo(alerts);
                return alerts.stream().anyMatch(a -> a.contains("DISPLAY_INSTALL_NOW_MESSAGE") && a.contains("9309"))
                        && alerts.stream().anyMatch(a -> a.contains("DISPLAY_POSTPONE_MESSAGE") && a.contains("9310"));
            }));
        } finally {
            client.stop();
        }
        assertTrue(updates.findUpdateById(PRODUCT, "9309").getInstallationStatus().wasFirstDueDateExpiredMessageDisplayed());
        assertEquals(Status.DOWNLOAD_FAILED, updates.findUpdateById(PRODUCT, "9311").getStatus());
    }

    @Test
    void missingInstallerFileIsDownloadedAgain() throws Exception {
        Update update = stored("9301", Status.PENDING_INSTALL);
        Files.delete(Path.of(update.getInstaller().getLocalPath()));

        // A missing local file sends the update back to NEW with no current task, so the service
        // can download it again.
        install(PRODUCT, "9301", Status.NEW, null);
    }

    @Test
    void installationIsRefusedWhileAnotherRuns() throws Exception {
        stored("9302", Status.PENDING_INSTALL);
        // An update left INSTALLING blocks the next start; the finally block sets it INSTALLED so
        // later tests are not refused.
        Update running = stored("9303", Status.INSTALLING);
        try {
            install(PRODUCT, "9302", Status.INSTALLATION_FAILED, "checkAnotherInstallationInProgress");
        } finally {
            running.setStatus(Status.INSTALLED);
            updates.save(running);
        }
    }

    @Test
    void installationIsRefusedWhenTheBackofficeCannotBeAsked() throws Exception {
        stored("9304", Status.PENDING_INSTALL);
        // With the backoffice down, the notification check fails the installation; it is restarted
        // in finally for the other tests.
        RunningService.stopBackoffice();
        try {
            install(PRODUCT, "9304", Status.INSTALLATION_FAILED, "checkUpdateNotifications");
        } finally {
            RunningService.startBackoffice();
        }
    }

    @Test
    void updateNoLongerOnTheBackofficeIsNotInstalled() throws Exception {
        stored("9305", Status.PENDING_INSTALL);
        RunningService.post("/api/1.0/installation/start", body(PRODUCT, "9305"));

        assertTrue(RunningService.await(() -> {
            Update update = updates.findUpdateById(PRODUCT, "9305");
            // INACTIVE with no current task means the update was disabled before installing began,
            // so it is stored and started again until the installation's own status check disables
            // it.
            if (update.getStatus() == Status.INACTIVE && update.getInstallationStatus().getCurrentTask() == null) {
                // A refresh running beside the test disabled it before the installation began.
                stored("9305", Status.PENDING_INSTALL);
                RunningService.post("/api/1.0/installation/start", body(PRODUCT, "9305"));
            }
            return update.getStatus() == Status.INACTIVE && "checkUpdateStatus".equals(update.getInstallationStatus().getCurrentTask());
        }));
    }

    @Test
    void changedInstallerFileFailsTheChecksum() throws Exception {
        // Writing different content into the local file makes the checksum step fail with
        // FAIL_CHECKSUM.
        Files.writeString(Path.of(updates.findUpdateById(INSTALLING, "9203").getInstaller().getLocalPath()), "exit 0\n");

        install(INSTALLING, "9203", Status.FAIL_CHECKSUM, "checksum");
    }

    @Test
    void installerReportsChangeTheStoredUpdate() throws Exception {
        stored("9306", Status.INITIALIZING);

        // A progress report moves an INITIALIZING update to INSTALLING and stores its task
        // counter.
        assertEquals(200, RunningService.post("/api/1.0/installation/updateInstallationStatus", "{\"productCode\":\"" + PRODUCT
                + "\",\"updateId\":\"9306\",\"totalNrOfTasks\":8,\"taskCounter\":3,\"currentTask\":\"copy\"}").statusCode());
        Update update = updates.findUpdateById(PRODUCT, "9306");
        assertEquals(Status.INSTALLING, update.getStatus());
        assertEquals(3, update.getInstallationStatus().getTaskCounter());

        // The failure report stores returnCode 5 as the result code "5".
        assertEquals(200, RunningService.post("/api/1.0/installation/setAndSaveFailedInstallationStatus", "{\"update\":" + body(PRODUCT, "9306")
                + ",\"installationStep\":\"StartProcessOnUI\",\"installationError\":\"refused\",\"returnCode\":5}").statusCode());
        update = updates.findUpdateById(PRODUCT, "9306");
        assertEquals(Status.INSTALLATION_FAILED, update.getStatus());
        assertEquals("5", update.getInstallationStatus().getResultCode());
    }

    @Test
    void postponeAndScheduleMoveTheInstallationDate() throws Exception {
        // The counter is read first because other runs may already have postponed 9101.
        int postponed = updates.findUpdateById(PRODUCT, "9101").getInstallationStatus().getPostponeCounter();

        assertEquals(200, RunningService.post("/api/1.0/installation/postpone", "{\"update\":" + body(PRODUCT, "9101") + ",\"hours\":4}").statusCode());

        Update update = updates.findUpdateById(PRODUCT, "9101");
        // Postponing by 4 hours sets the date to about now plus 4 hours; a two-minute tolerance
        // absorbs request time.
        assertTrue(Duration.between(LocalDateTime.now().plusHours(4), update.getScheduledInstallationDate()).abs().toMinutes() < 2);
        assertEquals(postponed + 1, update.getInstallationStatus().getPostponeCounter());

        assertEquals(200, RunningService.post("/api/1.0/installation/schedule",
                "{\"update\":" + body(PRODUCT, "9101") + ",\"scheduledInstallationDate\":\"2027-01-02T10:00:00\"}").statusCode());
        // Scheduling stores the given local date and time exactly.
        assertEquals(LocalDateTime.of(2027, 1, 2, 10, 0), updates.findUpdateById(PRODUCT, "9101").getScheduledInstallationDate());
    }
}
