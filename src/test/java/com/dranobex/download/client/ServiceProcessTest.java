/*
 * Runs the client as a separate JVM against a backoffice server on BACKOFFICE_PORT, with all files
 * under target/process-machine, and checks it through its HTTP API, its push socket, its output
 * file and the files it keeps. The four tests share one process and one folder, so their order
 * matters. The first starts the service with short triggers. The second reads the defaults that
 * run wrote. The third shuts the service down. The fourth damages its files, starts it again and
 * expects them restored.
 */
package com.dranobex.download.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranobex.download.client.ui.ClientUIStartup;
import com.dranobex.stubs.backoffice.BackofficeServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The service as a process of its own, started as stubs/run starts it, in a machine folder of its
 * own: scheduled jobs on short triggers, shutdown (with the tray UI beside it where there is a
 * display), and the restore of the database at the next start. Runs before the other classes, whose in-process service takes the same port.
 */
@Order(1)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceProcessTest {

    /**
     * Wiped and refilled in backoffice(), so each run begins from the copied backoffice data and
     * an empty client folder.
     */
    private static final Path MACHINE = Path.of("target/process-machine").toAbsolutePath();

    /**
     * The client's data root inside the machine folder: the database, backups and settings files
     * are read and damaged under it.
     */
    private static final Path PROGRAM_DATA = MACHINE.resolve("ProgramData/PACCAR Inc/DranobexDownloadClient");

    /**
     * Both service runs append here, so lines logged by the first run can still be found after the
     * restart.
     */
    private static final Path OUTPUT = MACHINE.resolve("service.out");

    private static final String PRODUCT = "{66666666-6666-4666-8666-666666666666}";

    private static BackofficeServer backoffice;

    private static Process service;

    @BeforeAll
    static void backoffice() throws Exception {
        // Deleting first removes any database and backups left by an earlier run, which would
        // otherwise change what newestBackup and the restore test find.
        FileUtils.deleteDirectory(MACHINE.toFile());
        Path data = MACHINE.resolve("backoffice-data");
        FileUtils.copyDirectory(new File("stubs/backoffice/data"), data.toFile());
        // The profile upload schedule comes from the backoffice's settings.
        Path settings = data.resolve("settings.json");
        // Turns the daily six-field cron into one that fires every two seconds, so profile uploads
        // reach the records within the tests' 20-second waits.
        Files.writeString(settings, Files.readString(settings).replace("0 30 11 * * *", "*/2 * * * * *"));
        backoffice = new BackofficeServer(Integer.parseInt(System.getenv("BACKOFFICE_PORT")), data, MACHINE.resolve("backoffice-records"));
        backoffice.start();
    }

    @AfterAll
    static void stop() {
        backoffice.stop();
        // Null if the @BeforeAll failed before a test started the service; after the last test's
        // shutdown the process has already exited.
        if (service != null) {
            service.destroyForcibly();
        }
    }

    /** Starts a program of this project as stubs/run does, in this class's machine folder. */
    private static Process program(Path output, Class<?> mainClass, String... options) throws Exception {
        // The launcher comes first, then the -D options so they become system properties of the
        // child, then the class path and the main class name.
        List<String> command = new ArrayList<>(List.of("stubs/bin/java"));
        command.addAll(List.of(options));
        command.addAll(List.of("-cp", "target/stubs/classes:target/classes:target/lib/*", mainClass.getName()));
        // Standard error is merged into the appended output file, so tests can wait for log lines
        // by reading that one file.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(output.toFile()));
        builder.environment().put("DRANOBEX_MACHINE", MACHINE.toString());
        // Removed so the child does not inherit this variable from the test JVM's environment.
        builder.environment().remove("DRANOBEX_FRESH_MACHINE");
        // The appended output file can only be opened once its folder exists.
        Files.createDirectories(MACHINE);
        return builder.start();
    }

    private static void start(String... options) throws Exception {
        service = program(OUTPUT, ClientStartup.class, options);
        // Polls the root route every 200 ms for up to 60 seconds, 300 tries, before failing.
        assertTrue(RunningService.await(RunningService::isAnswering, 60), "service did not answer");
    }

    /** Shuts the service down through its API and returns what the connected UI received. */
    private static List<String> shutdown() throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        // Connected before the shutdown request, so frames pushed while the service stops are
        // caught.
        WebSocketClient client = RunningService.connect(frames);
        try {
            assertEquals(200, RunningService.get("/api/1.0/application/shutdown").statusCode());
            // waitFor comes first because exitValue throws for a process that has not ended.
            assertTrue(service.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, service.exitValue());
        } finally {
            client.stop();
        }
        // Copied after the client has stopped, so no frame arrives while the list is built.
        return new ArrayList<>(frames);
    }

    /** Backup folders are named by their creation time in milliseconds. */
    private static String newestBackup() {
        // listFiles gives null while the backup folder does not exist yet, which maps to "".
        File[] backups = PROGRAM_DATA.resolve("backup").toFile().listFiles(File::isDirectory);
        // Names compare as strings, which matches time order while they have the same number of
        // digits; any name sorts after "", so even a first backup counts as newer.
        return backups == null ? "" : Arrays.stream(backups).map(File::getName).max(Comparator.naturalOrder()).orElse("");
    }

    @Test
    @Order(1)
    void scheduledJobsRunOnTheirTriggers() throws Exception {
        // PT2S is an ISO-8601 duration of two seconds for the backup rate; the key store watch
        // cron fires every second.
        start("-Dcom.dranobex.download.client.scheduled.domain.data.backup.rate=PT2S",
                "-Dcom.dranobex.download.client.scheduled.keystore.file.watch.cron=*/1 * * * * *",
                "-Dcom.dranobex.download.client.scheduled.profile.upload.cron.range=PT1S");
        // This row is what the fourth test later expects to find again after the restore.
        assertEquals(200, RunningService.register(PRODUCT, "Process test", "1.0").statusCode());
        // Changing the key store file is what the watch job should notice and log as a reload.
        Files.writeString(PROGRAM_DATA.resolve("settings/client.p12"), "a changed key store");

        String backup = newestBackup();
        // The name captured before the wait means only a backup made afterwards passes.
        assertTrue(RunningService.await(() -> newestBackup().compareTo(backup) > 0, 20));
        assertTrue(RunningService.await(() -> Files.readString(OUTPUT).contains("KeyStore file was reloaded."), 20));
        // The line count now is the baseline; the file must already exist, since readAllLines
        // throws otherwise and that exception ends the wait.
        long uploads = Files.readAllLines(MACHINE.resolve("backoffice-records/device.jsonl")).size();
        assertTrue(RunningService.await(() -> Files.readAllLines(MACHINE.resolve("backoffice-records/device.jsonl")).size() > uploads, 20));
    }

    @Test
    @Order(2)
    void deviceProfileCarriesTheRegistryVersionsOfTheDiagnosticContent() throws Exception {
        // The service wrote this file with its defaults during the first test's start.
        assertTrue(Files.readString(PROGRAM_DATA.resolve("settings/DiagnosticContent.xml")).contains("<Content>DAVIE4 Workshop Content</Content>"));
        // Each registry.txt line is tab-separated: key, value name, type and data.
        Files.writeString(MACHINE.resolve("registry.txt"), "HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\PACCAR Inc\\DAVIE4\tDAVIE4 Workshop Content\tREG_SZ\t3.1.0\n");

        // The profile sits in the record as an escaped JSON string, hence the backslashes before
        // the quotes around the version.
        assertTrue(RunningService.await(() -> Files.readString(MACHINE.resolve("backoffice-records/device.jsonl")).contains("DAVIE4 Workshop Content_PresentVersion\\\":\\\"3.1.0"), 20));
    }

    @Test
    @Order(3)
    void shutdownTellsTheUiAndEndsTheProcessWithCodeZero() throws Exception {
        // Where there is a display, the tray UI runs beside it as its own process too.
        Process ui = null;
        Path uiOutput = MACHINE.resolve("ui.out");
        // Exit code 0 from the display script means a display is there; otherwise only the service
        // is shut down.
        if (new ProcessBuilder("bash", "stubs/display").start().waitFor() == 0) {
            ui = program(uiOutput, ClientUIStartup.class);
            assertTrue(RunningService.await(() -> Files.readString(uiOutput).contains("Opened websocket to PDC service"), 60));
            // A second UI leaves at once.
            Process second = program(uiOutput, ClientUIStartup.class);
            // The second UI must end within 60 seconds, with code 0.
            assertTrue(second.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, second.exitValue());
        }

        List<String> frames = shutdown();

        assertTrue(frames.stream().anyMatch(frame -> frame.contains("pushevent.ShutdownEvent")), frames.toString());
        // With one second, await polls five times, and the service must answer none of them.
        assertTrue(!RunningService.await(RunningService::isAnswering, 1));
        if (ui != null) {
            assertTrue(ui.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, ui.exitValue());
        }
    }

    @Test
    @Order(4)
    void corruptedDatabaseAndAppSettingsAreRestoredFromTheirBackupsAtTheNextStart() throws Exception {
        // Seed 1 gives the same 64 KiB of bytes on every run, so a failure repeats.
        byte[] garbage = new byte[65536];
        new Random(1).nextBytes(garbage);
        Files.write(PROGRAM_DATA.resolve("database/client.mv.db"), garbage);
        // AppSettings.xml cut off within its IV.
        Path appSettings = PROGRAM_DATA.resolve("settings/AppSettings.xml");
        String settings = Files.readString(appSettings);
        Files.writeString(appSettings, settings.substring(0, 10));
        Path diagnosticContent = PROGRAM_DATA.resolve("settings/DiagnosticContent.xml");
        // An unclosed root element, which cannot parse as XML.
        Files.writeString(diagnosticContent, "<DiagnosticContentTypes>");

        // Started without the short triggers, so only what happens at startup is checked.
        start();
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocketClient client = RunningService.connect(frames);
        try {
            List<String> received = new ArrayList<>();
            // Frames gather in received across polls; the message argument is built only after
            // await returns, so a failure lists all of them.
            assertTrue(RunningService.await(() -> {
                frames.drainTo(received);
                return received.stream().anyMatch(frame -> frame.contains("BACKUP_RESTORED"));
            }, 20), received.toString());
        } finally {
            client.stop();
        }
        // The product registered in the first test is back, so the restored database came from a
        // backup taken after that registration.
        assertTrue(RunningService.get("/api/1.0/application/healthCheck").body().contains(PRODUCT));
        assertEquals(settings, Files.readString(appSettings));
        // the corrupt diagnostic content is written over with the defaults
        assertTrue(Files.readString(diagnosticContent).contains("<Content>DAVIE4 Workshop Content</Content>"));
        // Leaves no process holding the port for the classes that run after this one.
        shutdown();
    }
}
