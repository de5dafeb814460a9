/*
 * Spring Data repository for Message entities keyed by MessageId. Spring Data parses each method
 * name into a query, so renaming a method changes the query it runs.
 */
package com.dranobex.download.client.message.application.port.out;

import com.dranobex.download.client.message.domain.Message;
import com.dranobex.download.client.message.domain.MessageId;
import com.dranobex.download.client.product.domain.NotificationSource;
import com.dranobex.download.client.update.domain.Status;

import java.util.Collection;
import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CrudMessageRepository extends CrudRepository<Message, MessageId> {

    /**
     * Narrows the inherited Iterable return type to a Collection, so callers can use size and
     * streams directly.
     */
    @Override
    public Collection<Message> findAll();

    public boolean existsByStatus(Status status);

    public Collection<Message> findAllByStatus(Status status);

    /**
     * The ProductProductCode segment follows Message's product association to its productCode
     * property.
     */
    public Collection<Message> findAllByProductProductCode(String productCode);

    public Collection<Message> findAllByProductProductCodeAndStatus(String productCode, Status status);

    public Collection<Message> findAllByProductProductCodeAndSourceIn(String productCode, Collection<NotificationSource> messageSources);

    public Optional<Message> findByIdAndProductProductCode(String productId, String productCode);

}
