/*
 * Implements the message repository on top of two CRUD repositories, one for messages and one for
 * translations. It is marked @Primary, so Spring picks it when several MessageRepository beans
 * exist. Active and to-be-disabled messages are those with status NEW, and archived ones are those
 * with status ANNOUNCEMENT_READ. Lookups turn empty Optionals into null. Disabling runs from
 * disableMessagesNotActiveOnServer through disableMessages into save(Collection).
 */
package com.dranobex.download.client.message.adapter.out;

import com.dranobex.download.client.message.application.port.out.CrudMessageRepository;
import com.dranobex.download.client.message.application.port.out.CrudMessageTranslationRepository;
import com.dranobex.download.client.message.application.port.out.MessageRepository;
import com.dranobex.download.client.message.domain.Message;
import com.dranobex.download.client.message.domain.MessageTranslation;
import com.dranobex.download.client.product.domain.NotificationSource;
import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.update.domain.Status;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.StreamSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class DatabaseMessageRepository implements MessageRepository {

  private CrudMessageRepository crudMessageRepository;
  private CrudMessageTranslationRepository crudMessageTranslationRepository;

  @Autowired
  public DatabaseMessageRepository(CrudMessageRepository crudMessageRepository,
      CrudMessageTranslationRepository crudMessageTranslationRepository) {
    this.crudMessageRepository = crudMessageRepository;
    this.crudMessageTranslationRepository = crudMessageTranslationRepository;
  }

  @Override
  public Message findMessageById(String productCode, String messageId) {
    // The CRUD method takes the id first and the product code second, the reverse of this method's
    // parameters. It returns null when nothing matches.
    return crudMessageRepository.findByIdAndProductProductCode(messageId, productCode).orElse(null);
  }

  /**
   * Not part of the interface, so it is only reachable through this concrete type.
   */
  public Collection<Message> findAll() {
    return crudMessageRepository.findAll();
  }

  @Override
  public Collection<Message> findActive() {
    return crudMessageRepository.findAllByStatus(Status.NEW);
  }

  @Override
  public Collection<Message> findToBeDisabledForProduct(String productCode) {
    return crudMessageRepository.findAllByProductProductCodeAndStatus(productCode, Status.NEW);
  }

  @Override
  public Collection<Message> findArchived() {
    return crudMessageRepository.findAllByStatus(Status.ANNOUNCEMENT_READ);
  }

  @Override
  public MessageTranslation findTranslation(Message message, String locale) {
    MessageTranslation translation =
        crudMessageTranslationRepository.findByMessageAndLocale(message, locale).orElse(null);

    // Falls back to DEFAULT_LOCALE when the requested locale has no translation. For example, a
    // missing "de" row leads to a second lookup for the default, and if that is missing too the
    // result is null.
    if (translation == null) {
      translation =
          crudMessageTranslationRepository.findByMessageAndLocale(message, ApplicationConstants.DEFAULT_LOCALE).orElse(null);
    }

    return translation;
  }

  @Override
  public Message save(Message message) {
    Message saved = null;

    // A null message is not saved, and the method returns null.
    if (message != null) {
      saved = crudMessageRepository.save(message);
    }

    return saved;
  }

  @Override
  public Collection<Message> save(Collection<Message> messages) {
    Iterable<Message> saved = Collections.emptyList();

    // Null or empty input skips the database, so the result is an empty list.
    if (messages != null && !messages.isEmpty()) {
      saved = crudMessageRepository.saveAll(messages);
    }

    // The stream is parallel, and toList returns an unmodifiable list.
    return StreamSupport.stream(saved.spliterator(), true).toList();
  }

  @Override
  public boolean hasNewMessages() {
    return crudMessageRepository.existsByStatus(Status.NEW);
  }

  @Override
  public boolean disableMessages(Collection<Message> messages) {
    // Null or empty input counts as success because there is nothing to disable.
    boolean success = messages == null || messages.isEmpty();

    if (messages != null && !messages.isEmpty()) {
      Collection<Message> toBeDisabled =
          messages.stream().filter(m -> m.isEnabled() && !m.isArchived()).toList();
      toBeDisabled.forEach(m -> m.disable());

      // Succeeds when nothing needed disabling or the save returned rows. For example, three
      // messages with only one enabled and unarchived give one disable, then true if save returns
      // it.
      success = toBeDisabled.isEmpty() || !save(toBeDisabled).isEmpty();
    }

    return success;
  }

  @Override
  public boolean disableMessagesNotActiveOnServer(String productCode,
      Collection<NotificationSource> sources, Collection<Message> messagesActiveOnServer) {
    Collection<Message> toBeDisabled =
        crudMessageRepository.findAllByProductProductCodeAndSourceIn(productCode, sources);
    // removeAll relies on Message.equals and changes the collection returned by the query, so that
    // collection must be mutable. Messages the server still reports stay enabled.
    toBeDisabled.removeAll(messagesActiveOnServer);

    return disableMessages(toBeDisabled);
  }
}
