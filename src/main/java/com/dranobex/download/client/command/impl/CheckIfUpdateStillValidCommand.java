/*
 * Re-fetches the notifications of the product that a given update belongs to, and stores what the
 * server now reports, so that an update about to be installed can be checked against current data.
 * canExecute accepts only a non-null update whose product code is non-blank and stored in the
 * product repository. doExecute loads that product and points the shared
 * FindNotificationsForProductCommand at the all-notifications port. It then saves the fetched
 * updates and messages, runs the orphan-update check and publishes NotificationsUpdatedEvent. The
 * Boolean result reports whether the fetch succeeded or the product was to be ignored; it does not
 * look at the given update itself.
 */
package com.dranobex.download.client.command.impl;

import com.dranobex.download.client.command.Command;
import com.dranobex.download.client.common.application.port.in.CheckMobileConnectionUseCase;
import com.dranobex.download.client.event.NotificationsUpdatedEvent;
import com.dranobex.download.client.message.application.port.out.MessageRepository;
import com.dranobex.download.client.product.adapter.dto.NotificationsResult;
import com.dranobex.download.client.product.application.port.out.FindNotificationsForProductPort;
import com.dranobex.download.client.product.application.port.out.ProductRepository;
import com.dranobex.download.client.product.domain.NotificationSource;
import com.dranobex.download.client.product.domain.NotificationType;
import com.dranobex.download.client.product.domain.Product;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Update;

import java.time.LocalDateTime;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(value="prototype", proxyMode = ScopedProxyMode.NO)
public class CheckIfUpdateStillValidCommand extends Command<Update, Boolean> {

	private static final Logger logger = LoggerFactory.getLogger(CheckIfUpdateStillValidCommand.class);
	
    private ApplicationEventPublisher eventPublisher;
	private ProductRepository productRepository;
	private UpdateRepository updateRepository;
	private MessageRepository messageRepository;
	private FindNotificationsForProductCommand findNotificationsForProductCommand;
	private CheckForOrphanUpdatesCommand checkForOrphanUpdatesCommand;
	/**
	 * Port handed to the find command on every run; it is the only port this command ever uses.
	 */
	private FindNotificationsForProductPort findAllNotificationsForProductAdapter;
	/**
	 * Consulted once per save to decide which updates get their last-connected-to-wifi date
	 * refreshed.
	 */
	private CheckMobileConnectionUseCase checkMobileConnectionUseCase;

	@Autowired
	public CheckIfUpdateStillValidCommand(UpdateRepository updateRepository, MessageRepository messageRepository,
			FindNotificationsForProductCommand findNotificationsForProductCommand,
			ApplicationEventPublisher eventPublisher, CheckForOrphanUpdatesCommand checkForOrphanUpdatesCommand,
			ProductRepository productRepository, FindNotificationsForProductPort findAllNotificationsForProductAdapter,
			CheckMobileConnectionUseCase checkMobileConnectionUseCase) {

		this.updateRepository = updateRepository;
		this.messageRepository = messageRepository;
		this.findNotificationsForProductCommand = findNotificationsForProductCommand;
		this.eventPublisher = eventPublisher;
		this.checkForOrphanUpdatesCommand = checkForOrphanUpdatesCommand;
		this.productRepository = productRepository;
		this.findAllNotificationsForProductAdapter = findAllNotificationsForProductAdapter;
		this.checkMobileConnectionUseCase = checkMobileConnectionUseCase;
	}

	@Override
	protected boolean canExecute(Update updateTryingToInstall) {

		boolean canExecute = false;

		logger.debug("CheckIfUpdateStillValidCommand started - updateTryingToInstall: {}", updateTryingToInstall);

		try {
			// The code is read null-safely before the condition chain because the repository call
			// below needs it as a separate variable.
			String productCode = updateTryingToInstall != null ? updateTryingToInstall.getProductCode() : null;
			// Short-circuit order matters: the repository is queried only for a non-null update
			// with a non-blank code, so a code of "  " yields false without any lookup.
			canExecute = updateTryingToInstall != null
					&& StringUtils.isNotBlank(updateTryingToInstall.getProductCode())
					&& productRepository.existsByProductCode(productCode) 
					&& findNotificationsForProductCommand != null
					&& checkForOrphanUpdatesCommand != null;

		} catch (Exception e) {
			// A repository failure is logged and leaves canExecute false rather than propagating.
			logger.error("Error while checking if the command can be executed.", e);
		}

		logger.debug("Can execute CheckIfUpdateStillValidCommand: {}", canExecute);

		return canExecute;
	}

	@Override
	protected Boolean doExecute(Update updateTryingToInstall) {

		logger.debug("CheckIfUpdateStillValidCommand executing");

		boolean success = false;

		try {
			Product product = productRepository.findProductByProductCode(updateTryingToInstall.getProductCode());
			// The outcome of the fetch is kept, but the orphan check and the event below run
			// whether it succeeded or not.
			success = updateNotificationsForProduct(product);
			// If the orphan check or the publish throws, the catch logs it and success keeps the
			// value already set from the fetch.
			checkForOrphanUpdatesCommand.execute(null);
			eventPublisher.publishEvent(new NotificationsUpdatedEvent());

		} catch (Exception e) {
			logger.error("Error to check if package update still available.", e);
		}

		logger.debug("CheckIfUpdateStillValidCommand finished - success: {}", success);

		return success;
	}

	private boolean updateNotificationsForProduct(Product product) {

		boolean success = false;

		try {
			// The find command's port is mutable and its canExecute rejects a null port, so it is
			// set before every execute.
			findNotificationsForProductCommand.setFindNotificationsForProductPort(findAllNotificationsForProductAdapter);
			NotificationsResult notificationsResult = findNotificationsForProductCommand.execute(product);
			// Nothing is stored when the product is to be ignored or the fetch failed; stored
			// updates and messages stay as they were.
			if (notificationsResult != null && !notificationsResult.shouldIgnoreProduct() && notificationsResult.success()) {
				// The wifi dates are stamped before saveUpdates so that the new dates are
				// persisted along with the updates.
				updateLastConnectedToWifiDateForUpdates(notificationsResult.updates());
				saveUpdates(notificationsResult);
				saveMessages(notificationsResult);
			}
			
			// A null result counts as failure; an ignored product counts as success even though
			// nothing was saved.
			success = notificationsResult != null && (notificationsResult.shouldIgnoreProduct() || notificationsResult.success());
			
		} catch (Throwable e) {
			// Throwable is caught so that even an Error from the fetch or the saves becomes a
			// false result instead of escaping doExecute.
			logger.error("Error to update notifications for product: " + product, e);
		}
		return success;
	}
	
	private void saveMessages(NotificationsResult notificationsResult) {
		// Stored messages for this product that are missing from the fetched list are disabled
		// first, and then the fetched list is saved; the source is always the one mapped from ALL.
		messageRepository.disableMessagesNotActiveOnServer(notificationsResult.productCode(), 
				NotificationSource.getSourceForType(NotificationType.ALL), notificationsResult.messages());
		messageRepository.save(notificationsResult.messages());
	}

	private void saveUpdates(NotificationsResult notificationsResult) {
		// Same disable-then-save sequence as for messages, applied to updates under the source
		// mapped from ALL.
		updateRepository.disableUpdatesNotActiveOnServer(notificationsResult.productCode(), 
				NotificationSource.getSourceForType(NotificationType.ALL), notificationsResult.updates());
		updateRepository.save(notificationsResult.updates());
	}
	
	private void updateLastConnectedToWifiDateForUpdates(Collection<Update> updates) {
		// Read once, so every update in the batch is judged against the same connection state.
		boolean isConnectedViaMobile = checkMobileConnectionUseCase.isConnectedViaMobile();
		for (Update update : updates) {
			// On a non-mobile connection every update is stamped with now; on mobile only updates
			// without a date get one, e.g. an update already dated keeps its date and an undated
			// one receives now.
			if (!isConnectedViaMobile || update.getLastConnectedToWifiDate() == null) { 
				update.setLastConnectedToWifiDate(LocalDateTime.now());
			}
		}
	}
}
