/*
 * Fetches the notifications of one product through a port that callers inject with
 * setFindNotificationsForProductPort. canExecute requires both a product and that port. doExecute
 * first validates: with no internet connection it asks the user to connect and returns a failed
 * result, and for a product code not in the repository it returns a result built with true.
 * Otherwise it queries the port and records the last check time on success. Null port replies and
 * any Throwable are turned into results too, so doExecute never returns null.
 */
package com.dranobex.download.client.command.impl;

import com.dranobex.download.client.command.Command;
import com.dranobex.download.client.common.application.port.in.CheckInternetConnectionUseCase;
import com.dranobex.download.client.common.application.port.in.RequestConnectionToInternetUseCase;
import com.dranobex.download.client.product.adapter.dto.NotificationsResult;
import com.dranobex.download.client.product.application.port.out.FindNotificationsForProductPort;
import com.dranobex.download.client.product.application.port.out.ProductRepository;
import com.dranobex.download.client.product.domain.Product;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(value="prototype", proxyMode = ScopedProxyMode.NO)
public class FindNotificationsForProductCommand extends Command<Product, NotificationsResult> {

	private final Logger logger = LoggerFactory.getLogger(FindNotificationsForProductCommand.class);
	private ProductRepository productRepository;
	/**
	 * Not set by the constructor; stays null, and canExecute stays false, until a caller injects a
	 * port.
	 */
	private FindNotificationsForProductPort findNotificationsForProductPort;
 	private CheckInternetConnectionUseCase checkInternetConnectionUseCase;
	private RequestConnectionToInternetUseCase requestConnectionToInternetUseCase;
	
 	@Autowired
 	public FindNotificationsForProductCommand(ProductRepository productRepository, 
 			CheckInternetConnectionUseCase checkInternetConnectionUseCase,
 			RequestConnectionToInternetUseCase requestConnectionToInternetUseCase) {
 		
 		this.productRepository = productRepository;
		this.checkInternetConnectionUseCase = checkInternetConnectionUseCase;
 		this.requestConnectionToInternetUseCase = requestConnectionToInternetUseCase;
 	}
	
 	@Override
	protected boolean canExecute(Product product) {
		return product != null && findNotificationsForProductPort != null;
	}

	@Override
	protected NotificationsResult doExecute(Product product) {
		
		// The port's class name is read here and would fail on a null port, which canExecute
		// excludes.
		logger.debug("FindNotificationsForProductCommand started - Adapter: {}, Product: {}", findNotificationsForProductPort.getClass().getSimpleName(), product.toString());

		try {
			NotificationsResult result = validate(product);
			// A null from validate means both checks passed and the port may be queried.
			return result != null ? result : findNotifications(product);
		} catch(Throwable e) {
			logger.error("Failed to get data for product: " + product.getProductCode() + " - " + product.getName(), e);
			// Any failure, including an Error, becomes a result built with false for this product
			// code.
			return new NotificationsResult(product.getProductCode(), false);
		} finally {
			logger.debug("FindNotificationsForProductCommand finished");
		}
	}

	private NotificationsResult validate(Product product) {
		if (!checkInternetConnectionUseCase.hasInternetConnection()) {
			logger.debug("Cannot find notifications without internet connection");
			// The user is asked to connect only when the connection check fails, and the port is
			// not queried in that case.
			requestConnectionToInternetUseCase.askUserToConnectComputerToInternetIfNecessary();
			return new NotificationsResult(product.getProductCode(), false);
		}
		if (!productRepository.existsByProductCode(product.getProductCode())) {
			logger.error("Product id: " + product.getProductCode() + " is not registered. Please check if the product is registered correctly in the server.");
			// Built with true rather than the false used for the offline and failure results, so
			// callers can tell this case apart.
			return new NotificationsResult(product.getProductCode(), true);
		}
		return null;
	}

	private NotificationsResult findNotifications(Product product) {		
		NotificationsResult result = findNotificationsForProductPort.findNotificationsForProduct(product);
		if (result == null) {
			// A null from the port is reported as a failed result, as if the fetch had thrown.
			return new NotificationsResult(product.getProductCode(), false);
		}

		if (result.success()) {
			// Only a successful fetch advances the last-checked time; failed attempts leave it
			// unchanged.
			requestConnectionToInternetUseCase.setLastTimeCheckedForNotifications(LocalDateTime.now());
		}

		logger.debug("NotificationResult: {}", result.toString());

		return result;
	}
	
	public void setFindNotificationsForProductPort(FindNotificationsForProductPort findNotificationsForProductPort) {
		this.findNotificationsForProductPort = findNotificationsForProductPort;
	}
}
