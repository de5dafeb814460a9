/*
 * Port the application layer uses to read, save and disable messages without calling the Spring
 * Data interfaces. Lookups return plain entities or collections rather than Optional, and both
 * disable operations return a boolean.
 */
package com.dranobex.download.client.message.application.port.out;

import com.dranobex.download.client.message.domain.Message;
import com.dranobex.download.client.message.domain.MessageTranslation;
import com.dranobex.download.client.product.domain.NotificationSource;

import java.util.Collection;

public interface MessageRepository {

    public Message findMessageById(final String productCode, final String messageId);

    public Collection<Message> findAll();

    public Collection<Message> findActive();

    public Collection<Message> findToBeDisabledForProduct(final String productCode);

    public Collection<Message> findArchived();

    public MessageTranslation findTranslation(final Message message, final String locale);

    public Message save(final Message message);

    public Collection<Message> save(final Collection<Message> messages);

    public boolean hasNewMessages();

    public boolean disableMessages(final Collection<Message> messages);

    /**
     * Takes the product code, the sources to consider, and the messages the server still reports
     * as active.
     */
    public boolean disableMessagesNotActiveOnServer(final String productCode, final Collection<NotificationSource> messageSources,
            final Collection<Message> activeMessagesOnServer);
}
