package com.dranobex.download.client.product.application.service;

import com.dranobex.download.client.event.SendDeviceProfileDataEvent;
import com.dranobex.download.client.product.application.port.in.RegisterProductUseCase;
import com.dranobex.download.client.product.application.port.in.UnregisterProductUseCase;
import com.dranobex.download.client.product.application.port.out.ProductRepository;
import com.dranobex.download.client.product.application.port.out.RegisterProductPort;
import com.dranobex.download.client.product.domain.Product;
import com.dranobex.download.client.pushevent.DataRefreshedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Component
public class RegisterProductService implements RegisterProductUseCase {

	private static final Logger logger = LoggerFactory.getLogger(RegisterProductService.class);

	private ProductRepository productRepository;
	private UnregisterProductUseCase unregisterProductUseCase;
	private ApplicationEventPublisher eventPublisher;
	private RegisterProductPort registerProductDranobexAdapter;

	@Autowired
	public RegisterProductService(ProductRepository productRepository, UnregisterProductUseCase unregisterProductUseCase,
			ApplicationEventPublisher eventPublisher, RegisterProductPort registerProductDranobexAdapter) {
		this.productRepository = productRepository;
		this.unregisterProductUseCase = unregisterProductUseCase;
		this.eventPublisher = eventPublisher;
		this.registerProductDranobexAdapter = registerProductDranobexAdapter;
	}

	/**
	 * Returns false for a null product or for any failure. Exceptions are logged here and not
	 * rethrown.
	 */
	@Override
	@Transactional
	public boolean register(final Product product) {
		boolean success = false;
		try {
			if (product != null) {
				// Short-circuits: the new product is saved only after any earlier product with the
				// same product code or upgrade code has been unregistered.
				success = unregisterPreviousProduct(product) && registerProductDranobexAdapter.register(product);

				// Device profile data is sent only after a successful registration.
				if (success) {
					eventPublisher.publishEvent(new SendDeviceProfileDataEvent());
				}

				// The refresh event fires whether registration succeeded or failed, but never for
				// a null product.
				eventPublisher.publishEvent(new DataRefreshedEvent());
			}
		} catch (Exception e) {
			logger.error("Error occured while trying to register product", e);
			// Rolled back here, so a nested call that marked the transaction rollback-only does
			// not make its commit throw after false is returned.
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
		}
		return success;
	}

	/**
	 * Unregisters a previously registered product with the same product code or,
	 * failing that, the same upgrade code, unless it equals the given product.
	 * 
	 * @param product instance of {@link Product} to check for previous registration
	 * @return true if there was nothing to unregister or unregistering was
	 *         successful, false otherwise
	 */
	private boolean unregisterPreviousProduct(final Product product) {
		boolean success = false;

		boolean removeInstallers = false;

		// A product code match is preferred. The upgrade code is tried only when no product has
		// this product code.
		Product existing = productRepository.findProductByProductCode(product.getProductCode());
		if (existing == null) {
			existing = productRepository.findProductByUpgradeCode(product.getUpgradeCode());
			removeInstallers = true; // Matched by upgrade code only, so remove installers
		}

		// An existing product equal to the new one is left alone, so registering the same product
		// again never disables it.
		success = existing == null || product.equals(existing) ? true
				: unregisterProductUseCase.unregister(existing.getProductCode(), removeInstallers);

		return success;
	}

}
