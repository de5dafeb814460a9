/*
 * Spring Data repository for message translations, keyed here by a String id.
 */
package com.dranobex.download.client.message.application.port.out;

import com.dranobex.download.client.message.domain.Message;
import com.dranobex.download.client.message.domain.MessageTranslation;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CrudMessageTranslationRepository extends CrudRepository<MessageTranslation, String> {

    /**
     * Returns empty when the message has no translation for that exact locale string.
     */
    public Optional<MessageTranslation> findByMessageAndLocale(Message message, String locale);

}
