/*
 * Unregisters a product inside one transaction. It collects the product's updates and messages to
 * disable, disables the product through the port, then disables those updates and messages. A
 * change event goes out for each update only when every step succeeds, while a data-refreshed
 * event is published whenever the method reaches its end.
 */
package com.dranobex.download.client.product.application.service;

import com.dranobex.download.client.event.UpdateChangedEvent;
import com.dranobex.download.client.message.application.port.out.MessageRepository;
import com.dranobex.download.client.message.domain.Message;
import com.dranobex.download.client.product.application.port.in.UnregisterProductUseCase;
import com.dranobex.download.client.product.application.port.out.UnregisterProductPort;
import com.dranobex.download.client.pushevent.DataRefreshedEvent;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Update;

import java.util.Collection;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class UnregisterProductService implements UnregisterProductUseCase {

	private UpdateRepository updateRepository;
	private MessageRepository messageRepository;

	private ApplicationEventPublisher eventPublisher;

	private UnregisterProductPort unregisterProductDranobexAdapter;

	public UnregisterProductService(UpdateRepository updateRepository, MessageRepository messageRepository,
			ApplicationEventPublisher eventPublisher, UnregisterProductPort unregisterProductDranobexAdapter) {
		this.updateRepository = updateRepository;
		this.messageRepository = messageRepository;
		this.eventPublisher = eventPublisher;
		this.unregisterProductDranobexAdapter = unregisterProductDranobexAdapter;
	}

	@Override
	@Transactional
	public boolean unregister(String productCode, boolean removeInstallers) {
		// Both collections are read before the product is disabled, so the lookups see the
		// product's state before any change.
		Collection<Update> updatesToBeDisabled = updateRepository.findToBeDisabledForProduct(productCode);
		Collection<Message> messagesToBeDisabled = messageRepository.findToBeDisabledForProduct(productCode);

		// Short-circuit order matters: if the port reports failure, updates and messages are left
		// untouched, and if disabling updates fails, messages are skipped.
		boolean success = unregisterProductDranobexAdapter.unregister(productCode)
				&& updateRepository.disableUpdates(updatesToBeDisabled, removeInstallers)
				&& messageRepository.disableMessages(messagesToBeDisabled);

		if (success) {
			updatesToBeDisabled.forEach(u -> eventPublisher.publishEvent(new UpdateChangedEvent(u)));
		}

		eventPublisher.publishEvent(new DataRefreshedEvent());

		return success;
	}

}
