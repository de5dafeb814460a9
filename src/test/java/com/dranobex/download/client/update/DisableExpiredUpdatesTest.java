package com.dranobex.download.client.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranobex.download.client.RunningService;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.application.task.DisableExpiredUpdatesTask;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.download.client.update.domain.Update;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class DisableExpiredUpdatesTest {

    @Test
    void expiredEcuSoftwareIsDisabledAndItsFileRemoved() throws Exception {
        String ecu = RunningService.bean(ConfigurationService.class).getProductCodeEcuSoftware();
        UpdateRepository updates = RunningService.bean(UpdateRepository.class);
        assertTrue(RunningService.refreshUntil(() -> updates.findUpdateById(ecu, "601") != null
                && updates.findUpdateById(ecu, "601").isInstalled()));
        Update update = updates.findUpdateById(ecu, "601");
        Path target = Path.of(update.findAdditionalProperty("TargetFile"));
        update.setExpirationDate(LocalDateTime.now().minusDays(1));
        updates.save(update);

        RunningService.bean(DisableExpiredUpdatesTask.class).run();

        assertEquals(Status.INACTIVE, updates.findUpdateById(ecu, "601").getStatus());
        assertFalse(Files.exists(target));
    }
}
