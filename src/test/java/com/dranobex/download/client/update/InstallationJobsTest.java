package com.dranobex.download.client.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranobex.download.client.RunningService;
import com.dranobex.download.client.product.application.port.out.ProductRepository;
import com.dranobex.download.client.product.domain.NotificationSource;
import com.dranobex.download.client.product.domain.Product;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.download.client.update.domain.Update;

import java.time.Duration;
import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Postponing and scheduling an installation, on an update the backoffice stand-in does not know, so
 * no background refresh, download or installation of the service touches it.
 */
class InstallationJobsTest {

    private static final String PRODUCT = "{7E570000-0000-4000-8000-000000000002}";

    private static UpdateRepository updates;

    @BeforeAll
    static void pendingUpdate() throws Exception {
        RunningService.start();
        Product product = RunningService.bean(ProductRepository.class)
                .save(new Product(PRODUCT, PRODUCT, "Installation", "1.0", "1033", "WIN32", true));
        updates = RunningService.bean(UpdateRepository.class);
        Update update = new Update();
        update.setId("9101");
        update.setProduct(product);
        update.setTitle("Pending installation");
        update.setSource(NotificationSource.DRANOBEX);
        update.setStatus(Status.PENDING_INSTALL);
        updates.save(update);
    }

    private static String body() {
        return "{\"productCode\":\"" + PRODUCT + "\",\"id\":\"9101\"}";
    }

    @Test
    void postponeAndScheduleMoveTheInstallationDate() throws Exception {
        int postponed = updates.findUpdateById(PRODUCT, "9101").getInstallationStatus().getPostponeCounter();

        assertEquals(200, RunningService.post("/api/1.0/installation/postpone", "{\"update\":" + body() + ",\"hours\":4}").statusCode());

        Update update = updates.findUpdateById(PRODUCT, "9101");
        assertTrue(Duration.between(LocalDateTime.now().plusHours(4), update.getScheduledInstallationDate()).abs().toMinutes() < 2);
        assertEquals(postponed + 1, update.getInstallationStatus().getPostponeCounter());

        assertEquals(200, RunningService.post("/api/1.0/installation/schedule",
                "{\"update\":" + body() + ",\"scheduledInstallationDate\":\"2027-01-02T10:00:00\"}").statusCode());
        assertEquals(LocalDateTime.of(2027, 1, 2, 10, 0), updates.findUpdateById(PRODUCT, "9101").getScheduledInstallationDate());
    }
}
