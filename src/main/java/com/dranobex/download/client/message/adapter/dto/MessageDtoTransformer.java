/*
 * Builds the display DTO for a message. Title and description come from the translation the
 * repository finds for the application's current locale, converted to a string, and the remaining
 * fields come from the message itself.
 */
package com.dranobex.download.client.message.adapter.dto;

import com.dranobex.download.client.message.application.port.out.MessageRepository;
import com.dranobex.download.client.message.domain.Message;
import com.dranobex.download.client.message.domain.MessageTranslation;
import com.dranobex.download.client.settings.service.UserSettingsService;

import org.springframework.stereotype.Component;

@Component
public class MessageDtoTransformer {

    private MessageRepository messageRepository;

    private UserSettingsService userSettingsService;

    public MessageDtoTransformer(MessageRepository messageRepository, UserSettingsService userSettingsService) {
        this.messageRepository = messageRepository;
        this.userSettingsService = userSettingsService;
    }

    public MessageDto transform(Message message) {
        String locale = userSettingsService.getApplicationLocale().toString();
        MessageTranslation messageTranslation = messageRepository.findTranslation(message, locale);
        return new MessageDto(
                message.getProductDisplayName(),
                message.getProductCode(),
                message.getId(),
                messageTranslation.getTitle(),
                messageTranslation.getDescription(),
                message.getReleaseDate()
        );
    }

}
