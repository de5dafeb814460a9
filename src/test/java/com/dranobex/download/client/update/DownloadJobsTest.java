/*
 * Tests the service's file download queue and its REST download route against files served from
 * the backoffice data's cdn folder. The @BeforeAll step starts the shared service and waits for a
 * refresh to store update 101 of TOOLSET; the other tests read that shared state through the
 * static repository. The fetch helper pushes one FileDownload straight into the DownloadService
 * queue and turns the listener callbacks into one result, either the finished download or the
 * exception. Several tests overwrite or move the served MSI and put it back in a finally block, so
 * later tests see the original bytes.
 */
package com.dranobex.download.client.update;

import static com.dranobex.download.client.RunningService.BACKOFFICE_DATA;
import static com.dranobex.download.client.RunningService.TOOLSET;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranobex.download.client.RunningService;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.DownloadStatus;
import com.dranobex.download.client.update.domain.Installer;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.download.client.update.domain.Update;

import com.dranobex.download.client.download.adapter.in.DownloadService;
import com.dranobex.download.client.download.domain.FileDownload;
import com.dranobex.download.client.download.port.in.DownloadFileListener;
import com.dranobex.download.client.update.application.port.in.ValidateChecksumUseCase;
import com.dranobex.download.client.update.domain.SignatureType;
import com.dranobex.download.client.update.exception.ChecksumFailedException;
import com.dranobex.download.client.update.exception.DownloadException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The three download paths and the error branches of the download queue, against the CDN stand-in. */
class DownloadJobsTest {

    /**
     * The installer file served under /cdn/; the corruption, shrink and missing-file tests change
     * it on disk and restore it afterwards.
     */
    private static final Path MSI = BACKOFFICE_DATA.resolve("cdn/toolset-4.1.0.msi");

    private static final String MSI_NAME = "toolset-4.1.0.msi";

    /**
     * Set once in refresh() and shared by all tests; status() depends on it.
     */
    private static UpdateRepository updates;

    /**
     * If the refresh never yields update 101, refreshUntil returns false and the whole class fails
     * here.
     */
    @BeforeAll
    static void refresh() throws Exception {
        RunningService.start();
        RunningService.registerSampleProducts();
        updates = RunningService.bean(UpdateRepository.class);
        assertTrue(RunningService.refreshUntil(() -> updates.findUpdateById(TOOLSET, "101") != null));
    }

    /**
     * Throws NullPointerException when the repository has no such update, so call it only after
     * the update is known to exist.
     */
    private static Status status(String productCode, String id) {
        return updates.findUpdateById(productCode, id).getStatus();
    }

    /** Runs one file download through the service's download queue and returns how it ended. */
    private static Object fetch(File localFile, SignatureType signatureType, String signature) throws Exception {
        // Only the first complete() call takes effect, so whichever callback fires first decides
        // the result; progress callbacks leave it untouched.
        CompletableFuture<Object> result = new CompletableFuture<>();
        // The download URL is the backoffice base URL plus /cdn/ and the file name, and the
        // signature type and value are what the service checks the finished file against.
        FileDownload fileDownload = new FileDownload(RunningService.BACKOFFICE_URL + "/cdn/" + MSI_NAME, localFile, signatureType, signature);
        RunningService.bean(DownloadService.class).queueDownload(fileDownload, new DownloadFileListener() {
            public void downloadProgress(FileDownload download) {
            }

            public void downloadFailed(FileDownload download, DownloadException exception) {
                result.complete(exception);
            }

            public void downloadCompleted(FileDownload download) {
                result.complete(download);
            }
        });
        // Throws TimeoutException if neither downloadFailed nor downloadCompleted fires within 30
        // seconds.
        return result.get(30, TimeUnit.SECONDS);
    }

    /**
     * Hashes the MSI as it is on disk at call time, so the corruption test calls it before
     * changing the file.
     */
    private static String sha256() throws Exception {
        return new DigestUtils("SHA-256").digestAsHex(MSI.toFile());
    }

    @Test
    void installerDownloadsAndReportsItsStatus() throws Exception {
        // The download route is expected to save the file into the database folder under its own
        // name.
        Path local = Path.of(RunningService.bean(ConfigurationService.class).getDatabaseFolder(), MSI_NAME);

        // Asked again while a refresh running beside it saves its older copy of the update.
        assertTrue(RunningService.await(() -> {
            // Posts again only while the update is not yet PENDING_INSTALL, then waits two seconds
            // so the download can progress before the condition is checked again.
            if (status(TOOLSET, "101") != Status.PENDING_INSTALL) {
                assertEquals(200, RunningService.post("/api/1.0/update/download", "{\"productCode\":\"" + TOOLSET + "\",\"id\":\"101\"}").statusCode());
                Thread.sleep(2000);
            }
            // Requires both the stored status and the REST XML to agree.
            return status(TOOLSET, "101") == Status.PENDING_INSTALL
                    && RunningService.get("/api/1.0/update/get/101").body().contains("<status>PENDING_INSTALL</status>");
        }));
        assertArrayEquals(Files.readAllBytes(MSI), Files.readAllBytes(local));
        assertTrue(RunningService.get("/api/1.0/update/get/101/downloadedFiles").body().contains(local.toString()));
        // Only the start of the queue status JSON is checked, since its counts depend on what else
        // is running.
        assertTrue(RunningService.get("/api/1.0/application/downloadQueueStatus").body().startsWith("{\"inProgress\":"));
    }

    @Test
    void interruptedDownloadResumesWithRange(@TempDir Path folder) throws Exception {
        byte[] content = Files.readAllBytes(MSI);
        File local = folder.resolve(MSI_NAME).toFile();
        // A ".partial" file holding the first 10000 bytes stands in place of an interrupted
        // download next to the target file.
        Files.write(Path.of(local + ".partial"), Arrays.copyOf(content, 10000));

        assertTrue(fetch(local, SignatureType.SHA256, sha256()) instanceof FileDownload);

        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
        // The cdn request log must show a Range header starting at byte 10000, proving the
        // download resumed rather than restarted.
        assertTrue(RunningService.records("cdn").stream().anyMatch(line -> line.startsWith("{\"file\":\"" + MSI_NAME + "\",\"range\":\"bytes=10000-")));
    }

    @Test
    void partialFileOfADownloadWithinOneBufferIsWrittenOver(@TempDir Path folder) throws Exception {
        byte[] content = Files.readAllBytes(MSI);
        byte[] small = Arrays.copyOf(content, 100);
        // The served file is cut to 100 bytes, and the 50 zero bytes in the partial file are not a
        // prefix of it; the result must equal the 100 served bytes, so the partial content is
        // written over.
        Files.write(MSI, small);
        try {
            File local = folder.resolve(MSI_NAME).toFile();
            Files.write(Path.of(local + ".partial"), new byte[50]);

            assertTrue(fetch(local, SignatureType.SHA256, new DigestUtils("SHA-256").digestAsHex(small)) instanceof FileDownload);
            assertArrayEquals(small, Files.readAllBytes(local.toPath()));
        } finally {
            // Restores the full MSI even if an assertion fails.
            Files.write(MSI, content);
        }
    }

    @Test
    void progressIsZeroWhileTheSizeIsUnknownAndRemainingTimeCountsDays() {
        DownloadStatus status = new DownloadStatus();
        status.setBytesDownloaded(512);
        // No total size was set, so the percentage stays 0 instead of dividing by an unknown size.
        status.computePercentDownloaded();
        assertEquals(0, status.getPercentDownloaded());

        status.setRemainingTimeInSeconds(90061);
        // 90061 seconds is 25 × 3600 + 60 + 1, so hours are not wrapped at 24: "25:01:01".
        assertEquals("25:01:01", status.getRemainingTimeFormatted());
    }

    @Test
    void corruptedFileOnTheCdnFailsTheChecksum(@TempDir Path folder) throws Exception {
        // The signature is taken from the intact file before the corruption.
        String signature = sha256();
        byte[] content = Files.readAllBytes(MSI);
        byte[] corrupted = content.clone();
        // Flipping the lowest bit of byte 5 changes the hash without changing the size.
        corrupted[5] ^= 1;
        Files.write(MSI, corrupted);
        try {
            assertTrue(fetch(folder.resolve(MSI_NAME).toFile(), SignatureType.SHA256, signature) instanceof ChecksumFailedException);
            // A file that fails its checksum must not be left at the target path.
            assertFalse(Files.exists(folder.resolve(MSI_NAME)));
        } finally {
            Files.write(MSI, content);
        }
    }

    @Test
    void fileMissingOnTheCdnFailsTheDownload(@TempDir Path folder) throws Exception {
        Path away = MSI.resolveSibling("away.bin");
        // Moving the MSI away makes the server unable to find it; it is moved back with
        // REPLACE_EXISTING.
        Files.move(MSI, away);
        try {
            assertTrue(fetch(folder.resolve(MSI_NAME).toFile(), SignatureType.NONE, null) instanceof DownloadException);
        } finally {
            Files.move(away, MSI, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    void everySignatureTypeIsValidated() throws Exception {
        ValidateChecksumUseCase checksums = RunningService.bean(ValidateChecksumUseCase.class);
        byte[] content = Files.readAllBytes(MSI);

        assertTrue(checksums.isValid(MSI.toFile(), SignatureType.SHA1, DigestUtils.sha1Hex(content)));
        assertTrue(checksums.isValid(MSI.toFile(), SignatureType.SHA256, DigestUtils.sha256Hex(content)));
        assertTrue(checksums.isValid(MSI.toFile(), SignatureType.MD5, DigestUtils.md5Hex(content)));
        // AZURE_MD5 takes the Base64 of the raw MD5 bytes, unlike MD5, which takes hex.
        assertTrue(checksums.isValid(MSI.toFile(), SignatureType.AZURE_MD5, Base64.getEncoder().encodeToString(DigestUtils.md5(content))));
        assertTrue(checksums.isValid(MSI.toFile(), SignatureType.NONE, null));
        // an installer with a signature but no local file
        Update update = new Update();
        update.setInstaller(new Installer());
        update.getInstaller().setSignatureType(SignatureType.SHA256);
        // An empty local path with a SHA256 signature type must make validation fail.
        update.getInstaller().setLocalPath("");
        assertFalse(checksums.isValid(update));
        // A hash of other content must be rejected.
        assertFalse(checksums.isValid(MSI.toFile(), SignatureType.SHA256, DigestUtils.sha256Hex("other")));
    }

    @Test
    void downloadRouteRefusesBlankAndUnknownBodies() throws Exception {
        assertEquals(400, RunningService.post("/api/1.0/update/download", "").statusCode());
        assertEquals(404, RunningService.post("/api/1.0/update/download", "{\"productCode\":\"" + TOOLSET + "\",\"id\":\"999\"}").statusCode());
    }

    @Test
    void davieManifestDownloadsEveryListedFile() throws Exception {
        // The test posts nothing here, so update 103 must reach PENDING_INSTALL through the
        // service's own work.
        assertTrue(RunningService.await(() -> status(TOOLSET, "103") == Status.PENDING_INSTALL));

        // Manifest files land in the installer files folder under DAVIE4/4.2.0, next to the
        // matching cdn folder.
        Path folder = Path.of(RunningService.bean(ConfigurationService.class).getInstallerFilesFolder(), "DAVIE4/4.2.0");
        for (String file : new String[] { "TaskData.xml", "core.bin", "vehicles.bin" }) {
            assertArrayEquals(Files.readAllBytes(BACKOFFICE_DATA.resolve("cdn/davie/4.2.0/" + file)), Files.readAllBytes(folder.resolve(file)));
        }
    }
}
