package com.dranobex.download.client.update;

import static com.dranobex.download.client.RunningService.BACKOFFICE_DATA;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranobex.download.client.RunningService;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.application.task.DisableExpiredUpdatesTask;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.download.client.update.domain.Update;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * ECU software: the encrypted metadata, the bearer-token call for the SAS URL and the target file,
 * then its expiry. Runs after the other service test classes (see junit-platform.properties): the service
 * installs ECU software on its download thread, which can race a refresh and leave it initializing.
 */
@Order(Integer.MAX_VALUE - 1)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EcuSoftwareTest {

    /** The sample ECU software belongs to a product only this test registers. */
    private static final String ECU_TOOL = "{88888888-8888-4888-8888-888888888888}";

    private static Update ecuUpdate() throws Exception {
        return RunningService.bean(UpdateRepository.class).findUpdateById(ECU_TOOL, "601");
    }

    private static Path targetFile() throws Exception {
        String target = ecuUpdate().findAdditionalProperty("TargetFile");
        return target.isEmpty() ? null : Path.of(target);
    }

    @Test
    @Order(1)
    void ecuSoftwareIsDecryptedAuthorizedAndPlacedInItsTargetDirectory() throws Exception {
        RunningService.start();
        RunningService.register(ECU_TOOL, "ECU tool", "1.0.0");
        assertTrue(RunningService.refreshUntil(() -> ecuUpdate() != null));

        assertEquals(200, RunningService.post("/api/1.0/update/download", "{\"productCode\":\"" + ECU_TOOL + "\",\"id\":\"601\"}").statusCode());

        assertTrue(RunningService.await(() -> targetFile() != null && Files.exists(targetFile()) && Files.size(targetFile()) == 64000));
        assertEquals(RunningService.MACHINE.resolve("ProgramData/PACCAR Inc/ECU Software/ECU-SW-1.0.bin"), targetFile());
        assertArrayEquals(Files.readAllBytes(BACKOFFICE_DATA.resolve("cdn/ecu/ECU-SW-1.0.bin")), Files.readAllBytes(targetFile()));
    }

    @Test
    @Order(2)
    void expiredEcuSoftwareIsDisabledAndItsFileRemoved() throws Exception {
        UpdateRepository updates = RunningService.bean(UpdateRepository.class);
        Path target = targetFile();
        // The service installs it on the download thread once the file is in place.
        assertTrue(RunningService.await(() -> ecuUpdate().getStatus() == Status.INSTALLED));

        // Expired again while a refresh running beside it saves the backoffice's date back.
        assertTrue(RunningService.await(() -> {
            Update update = ecuUpdate();
            update.setExpirationDate(LocalDateTime.now().minusDays(1));
            updates.save(update);
            RunningService.bean(DisableExpiredUpdatesTask.class).run();
            return ecuUpdate().getStatus() == Status.INACTIVE;
        }));
        assertFalse(Files.exists(target));
    }
}
