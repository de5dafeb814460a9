/*
 * Converts a backoffice message for a product into the domain Message. It reuses the stored
 * message with the same product code and id if the repository has one; otherwise it creates a new
 * message with status NEW. Category, product, release date and translations are overwritten only
 * for messages that are not archived. The source is set to DRANOBEX in every case, and any
 * disabled message is reset to NEW. The message is returned to the caller and not saved here.
 */
package com.dranobex.download.client.message.adapter.dto;

import com.dranobex.download.client.message.application.port.out.MessageRepository;
import com.dranobex.download.client.message.domain.Message;
import com.dranobex.download.client.message.domain.MessageTranslation;
import com.dranobex.download.client.product.domain.NotificationSource;
import com.dranobex.download.client.product.domain.Product;
import com.dranobex.download.client.update.domain.Status;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DranobexBackofficeMessageTransformer {

    private MessageRepository messageRepository;

    @Autowired
    private DranobexBackofficeMessageTransformer(MessageRepository messageRepository) {
        this.messageRepository = messageRepository;
    }

    public Message transform(DranobexBackofficeMessage dranobexBackofficeMessage, Product product) {
        Message message = messageRepository.findMessageById(product.getProductCode(), dranobexBackofficeMessage.id());
        if (message == null) {
            message = new Message();
            message.setId(dranobexBackofficeMessage.id());
            message.setStatus(Status.NEW);
        }
        // Archived messages keep their stored category, release date and translations, so
        // backoffice changes do not alter them.
        if (!message.isArchived()) {
            message.setCategory(dranobexBackofficeMessage.categoryId());
            message.setProduct(product);
            message.setReleaseDate(dranobexBackofficeMessage.releaseDate());

            // The translation list is rebuilt from scratch, replacing earlier translations rather
            // than merging with them. Each new translation refers back to this message.
            List<MessageTranslation> translations = new ArrayList<>();
            for (DranobexBackofficeMessageTranslation translation : dranobexBackofficeMessage.translations()) {
                translations.add(new MessageTranslation(
                        message,
                        translation.title(),
                        translation.description(),
                        translation.languageName()
                ));
            }

            message.setTranslations(translations);

        }
        message.setSource(NotificationSource.DRANOBEX);
        // This check sits outside the archived branch, so it also applies to archived messages.
        if (!message.isEnabled()) {
            // a disabled message goes back to NEW
            message.setStatus(Status.NEW);
        }
        return message;
    }
}
