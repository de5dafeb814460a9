/*
 * Saves a product, an update and a message through the service's repositories and reads them back
 * by product code and id. The update carries its installer, download status, installation status,
 * an additional property and a started installation attempt, and the message carries two
 * translations. Each loaded value is compared with what was set, so a mapping that drops a nested
 * part fails here.
 */
package com.dranobex.download.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dranobex.download.client.message.application.port.out.MessageRepository;
import com.dranobex.download.client.message.domain.Message;
import com.dranobex.download.client.message.domain.MessageTranslation;
import com.dranobex.download.client.product.application.port.out.ProductRepository;
import com.dranobex.download.client.product.domain.NotificationSource;
import com.dranobex.download.client.product.domain.Product;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.InstallationAttemptResult;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.download.client.update.domain.Update;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Every entity saved and loaded through the service's own repositories, on the Liquibase schema. */
class EntityPersistenceTest {

    @Test
    void entitiesRoundTripThroughTheRepositories() throws Exception {
        // The instance returned by save is used below, so the update and the message point at the
        // persisted product.
        Product product = RunningService.bean(ProductRepository.class)
                .save(new Product("{7E570000-0000-4000-8000-000000000001}", "{7E570000-0000-4000-8000-0000000000FF}", "Persisted", "2.0.0", "1033", "WIN32", true));

        UpdateRepository updates = RunningService.bean(UpdateRepository.class);
        Update update = new Update();
        update.setId("9001");
        update.setProduct(product);
        update.setTitle("Persisted update");
        update.setStatus(Status.PENDING_INSTALL);
        update.setSource(NotificationSource.DRANOBEX);
        update.getInstaller().setLocalPath("/tmp/setup.msi");
        update.getDownloadStatus().setTotalSizeInBytes(1234L);
        update.getInstallationStatus().setCurrentTask("Copying");
        update.addAdditionalProperty("TargetFile", "/tmp/target.bin");
        // Starting an attempt before saving stores it with result IN_PROGRESS, as checked after
        // loading.
        update.startInstallationAttempt();
        updates.save(update);

        MessageRepository messages = RunningService.bean(MessageRepository.class);
        Message message = new Message();
        message.setId("9002");
        message.setProduct(product);
        message.setStatus(Status.NEW);
        message.setSource(NotificationSource.DRANOBEX);
        // Each translation points back at the message, matching the mappedBy side, so the cascade
        // saves both rows under the message's key.
        message.setTranslations(List.of(new MessageTranslation(message, "Title", "Text", "en_GB"), new MessageTranslation(message, "Titel", "Tekst", "nl_NL")));
        messages.save(message);

        // Looked up by product code and id; the version part of the product key is not passed.
        Update loaded = updates.findUpdateById(product.getProductCode(), "9001");
        assertEquals("Persisted update", loaded.getTitle());
        assertEquals("/tmp/setup.msi", loaded.getInstaller().getLocalPath());
        assertEquals(1234L, loaded.getDownloadStatus().getTotalSizeInBytes());
        assertEquals("Copying", loaded.getInstallationStatus().getCurrentTask());
        assertEquals("/tmp/target.bin", loaded.findAdditionalProperty("TargetFile"));
        assertEquals(InstallationAttemptResult.IN_PROGRESS, loaded.getInstallationAttempts().get(0).getResult());

        Message loadedMessage = messages.findMessageById(product.getProductCode(), "9002");
        assertEquals(Status.NEW, loadedMessage.getStatus());
        // Looked up by message and locale, so nl_NL gives the title Titel, not the en_GB one.
        assertEquals("Titel", messages.findTranslation(loadedMessage, "nl_NL").getTitle());
    }
}
