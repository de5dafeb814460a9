/*
 * Archives one message named by a DTO. It finds the message by product code and id, marks it
 * archived, saves it, and then publishes a MessageArchivedEvent. Spring's Assert throws
 * IllegalArgumentException for a null DTO or an unknown message, and in both cases nothing has
 * been changed yet.
 */
package com.dranobex.download.client.message.application.service;

import com.dranobex.download.client.message.adapter.dto.MessageDto;
import com.dranobex.download.client.message.application.event.MessageArchivedEvent;
import com.dranobex.download.client.message.application.port.in.ArchiveMessageUseCase;
import com.dranobex.download.client.message.application.port.out.MessageRepository;
import com.dranobex.download.client.message.domain.Message;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class ArchiveMessageService implements ArchiveMessageUseCase {

  private MessageRepository messageRepository;
  private ApplicationEventPublisher eventPublisher;

  @Autowired
  public ArchiveMessageService(MessageRepository messageRepository,
      ApplicationEventPublisher eventPublisher) {
    this.messageRepository = messageRepository;
    this.eventPublisher = eventPublisher;
  }

  public void archive(MessageDto messageDto) {
    Assert.notNull(messageDto, "Cannot archive a null message");

    Message message =
        messageRepository.findMessageById(messageDto.productCode(), messageDto.id());
    Assert.notNull(message, "Message not found, cannot archive unknown message");

    message.archive();
    // The save comes before the publish, so listeners that reload the message from the repository
    // see the archived state.
    messageRepository.save(message);
    eventPublisher.publishEvent(new MessageArchivedEvent(message));
  }
}
