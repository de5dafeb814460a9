/*
 * Refreshes notifications for every active product in one run, with the kind of notification
 * chosen by notificationType. setNotificationType must be called beforehand, since canExecute
 * rejects a null type. canExecute also rejects a run while another installation is in progress,
 * showing an info message when feedback is requested, and a run with no products. It then selects
 * which of four ports the shared FindNotificationsForProductCommand will query. doExecute fetches
 * each product in turn, stamps wifi dates, and stores updates and messages under the source mapped
 * from the same type. It then runs the orphan-update check and publishes
 * NotificationsUpdatedEvent. Because the port is chosen inside canExecute, the result of a run
 * depends on the type that canExecute last saw.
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
import com.dranobex.download.client.pushevent.ShowMessageNowEvent;
import com.dranobex.download.client.support.ApplicationMessages;
import com.dranobex.download.client.ui.dto.AlertMessage;
import com.dranobex.download.client.ui.dto.AlertMessageType;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Update;

import java.time.LocalDateTime;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(value="prototype", proxyMode = ScopedProxyMode.NO)
public class FindNotificationsForAllProductsCommand extends Command<Boolean, Boolean> {

	private static final Logger logger = LoggerFactory.getLogger(FindNotificationsForAllProductsCommand.class);

	private FindNotificationsForProductCommand findNotificationsForProductCommand;
	private CheckForRunningInstallationCommand checkForRunningInstallationCommand;
    private ApplicationEventPublisher eventPublisher;
    private CheckForOrphanUpdatesCommand checkForOrphanUpdatesCommand;
	private ProductRepository productRepository;
	private UpdateRepository updateRepository;
	private MessageRepository messageRepository;
	private CheckMobileConnectionUseCase checkMobileConnectionUseCase;
	private FindNotificationsForProductPort findUpdatesForProductDranobexAdapter;
	private FindNotificationsForProductPort findMessagesForProductDranobexAdapter;
	private FindNotificationsForProductPort findNotificationsForProductDranobexAdapter;
	private FindNotificationsForProductPort findAllNotificationsForProductAdapter;
	/**
	 * Left null until setNotificationType is called; it chooses both the port in canExecute and
	 * the NotificationSource used when disabling stale entries.
	 */
	private NotificationType notificationType;
	
	@Autowired
	public FindNotificationsForAllProductsCommand(FindNotificationsForProductCommand findNotificationsForProductCommand, 
			CheckForRunningInstallationCommand checkForRunningInstallationCommand, 
			ApplicationEventPublisher eventPublisher,
			CheckForOrphanUpdatesCommand checkForOrphanUpdatesCommand, 
			ProductRepository productRepository, UpdateRepository updateRepository,
			MessageRepository messageRepository, CheckMobileConnectionUseCase checkMobileConnectionUseCase,
			FindNotificationsForProductPort findUpdatesForProductDranobexAdapter,
			FindNotificationsForProductPort findMessagesForProductDranobexAdapter,
			FindNotificationsForProductPort findNotificationsForProductDranobexAdapter,
            FindNotificationsForProductPort findAllNotificationsForProductAdapter) {
		
		this.findNotificationsForProductCommand = findNotificationsForProductCommand; 
		this.checkForRunningInstallationCommand = checkForRunningInstallationCommand; 
		this.eventPublisher = eventPublisher;
		this.checkForOrphanUpdatesCommand = checkForOrphanUpdatesCommand;
		this.productRepository = productRepository;
		this.updateRepository = updateRepository;
		this.messageRepository = messageRepository;
		this.checkMobileConnectionUseCase = checkMobileConnectionUseCase;
		this.findUpdatesForProductDranobexAdapter = findUpdatesForProductDranobexAdapter;
		this.findMessagesForProductDranobexAdapter = findMessagesForProductDranobexAdapter;
		this.findNotificationsForProductDranobexAdapter = findNotificationsForProductDranobexAdapter;
		this.findAllNotificationsForProductAdapter = findAllNotificationsForProductAdapter;
	}
	
	@Override
	protected boolean canExecute(Boolean shouldGiveUserFeedback) {

		boolean canExecute = false;

		logger.debug("UpdateNotificationsForAllProductsCommand started - shouldGiveUserFeedback: {}", shouldGiveUserFeedback);

		try {
			// The installation check runs only after the flag and type are known to be non-null,
			// and before hasProducts, so the in-progress message can appear even when no products
			// are stored.
			canExecute = shouldGiveUserFeedback != null
					&& notificationType != null
					&& !isInstallationInProgress(shouldGiveUserFeedback)
					&& productRepository.hasProducts()
					&& findNotificationsForProductCommand != null;

			// Selecting the port here is a side effect of the guard: doExecute itself never sets
			// the port.
			if (canExecute) {
				switch (notificationType) {
					case UPDATE:
						findNotificationsForProductCommand.setFindNotificationsForProductPort(findUpdatesForProductDranobexAdapter);
						break;
					case MESSAGE:
						findNotificationsForProductCommand.setFindNotificationsForProductPort(findMessagesForProductDranobexAdapter);
						break;
					case DRANOBEX:
						findNotificationsForProductCommand.setFindNotificationsForProductPort(findNotificationsForProductDranobexAdapter);
						break;
					case ALL:
						findNotificationsForProductCommand.setFindNotificationsForProductPort(findAllNotificationsForProductAdapter);
						break;
					// Any type other than the four handled ones rejects the run.
					default:
						logger.error("Unknown notification type: {}", notificationType);
						canExecute = false;
						break;
				}
			}

		} catch (Exception e) {
			// An exception here leaves canExecute false, whatever step it came from.
			logger.error("Error while checking if the command can be executed.", e);
		}

		logger.debug("Can execute UpdateNotificationsForAllProductsCommand: {}", canExecute);

		return canExecute;
	}



	@Override
	protected Boolean doExecute(Boolean shouldGiveUserFeedback) {

		logger.debug("UpdateNotificationsForAllProductsCommand executing");

		// Starts true and is ANDed per product, so a null or empty product list returns true
		// without the orphan check or the event.
		boolean success = true;

		try {
			
			Collection<Product> products = productRepository.findActive();
			if (products != null && !products.isEmpty()) {
				for (Product product : products) {
					// The &= operator still evaluates the call after an earlier failure, so every
					// product is processed; e.g. results true, false, true give false overall.
					success &= updateNotificationsForProduct(product);
					logger.debug("------------------------------------------------------------------------------");
				}
				checkForOrphanUpdatesCommand.execute(null);
				eventPublisher.publishEvent(new NotificationsUpdatedEvent());
			}
		} catch (Exception e) {
			logger.error("Error to update notifications for all products.", e);
			// Unlike a single product's failure, an exception in this loop, in the orphan check or
			// in the publish forces the whole run to false.
			success = false;
		}

		logger.debug("UpdateNotificationsForAllProductsCommand finished - success: {}", success);

		return success;
	}

	private boolean updateNotificationsForProduct(Product product) {

		boolean success = false;

		try {
			NotificationsResult notificationsResult = findNotificationsForProductCommand.execute(product);
			// Nothing is stored for an ignored product or a failed fetch.
			if (notificationsResult != null && !notificationsResult.shouldIgnoreProduct() && notificationsResult.success()) {

				// Updates and messages are checked separately, so a result with messages but no
				// update list still saves its messages.
				if (notificationsResult.updates() != null) {
					updateLastConnectedToWifiDateForUpdates(notificationsResult.updates());
					saveUpdates(notificationsResult);
				}
				if (notificationsResult.messages() != null) {
					saveMessages(notificationsResult);
				}
			}
			
			// A null result counts as failure; an ignored product counts as success.
			success = notificationsResult != null && (notificationsResult.shouldIgnoreProduct() || notificationsResult.success());
			
		} catch (Throwable e) {
			// Throwable is caught so that one product's failure, even an Error, does not stop the
			// loop over the others.
			logger.error("Error to update notifications for product: " + product, e);
		}

		return success;
	}

	private void saveMessages(NotificationsResult notificationsResult) {
		// The source comes from notificationType, so only stored messages of that source are
		// disabled when absent from the fetched list; the fetched list is saved afterwards.
		messageRepository.disableMessagesNotActiveOnServer(notificationsResult.productCode(), 
				NotificationSource.getSourceForType(notificationType), notificationsResult.messages());
		messageRepository.save(notificationsResult.messages());
	}

	private void saveUpdates(NotificationsResult notificationsResult) {
		// Same disable-then-save sequence for updates, scoped to the source of the current type.
		updateRepository.disableUpdatesNotActiveOnServer(notificationsResult.productCode(), 
				NotificationSource.getSourceForType(notificationType), notificationsResult.updates());
		updateRepository.save(notificationsResult.updates());
	}
	
	private void updateLastConnectedToWifiDateForUpdates(Collection<Update> updates) {
		boolean isConnectedViaMobile = checkMobileConnectionUseCase.isConnectedViaMobile();
		for (Update update : updates) {
			// On a non-mobile connection all updates are stamped with now; on mobile only undated
			// updates are stamped, so existing dates survive.
			if (!isConnectedViaMobile || update.getLastConnectedToWifiDate() == null) { 
				update.setLastConnectedToWifiDate(LocalDateTime.now());
			}
		}
	}

	private boolean isInstallationInProgress(boolean shouldGiveUserFeedback) {

		// The running-installation command is executed with no input; its answer gates the whole
		// run.
		boolean anotherInstallationInProgress = checkForRunningInstallationCommand.execute(null);

		// The message is shown only when the caller asked for feedback; otherwise the run is
		// rejected silently.
		if (anotherInstallationInProgress && shouldGiveUserFeedback) {
			showMessage(ApplicationMessages.MSG0015_CODE, ApplicationMessages.MSG0015, AlertMessageType.GENERIC_INFO);
		}

		return anotherInstallationInProgress;
	}

	private void showMessage(String code, String message, AlertMessageType type) {
		// An empty argument array is passed, so the message carries no substitution values.
		AlertMessage alertMessage = new AlertMessage(type, code, message, new String[0]);
		eventPublisher.publishEvent(new ShowMessageNowEvent(alertMessage));
	}

	public void setNotificationType(NotificationType notificationType) {
		this.notificationType = notificationType;
	}
}
