/*
 * Runs at most one notification refresh across all products at a time and turns its result into UI
 * events. A call first claims the isRefreshingData flag, and a concurrent call that finds it
 * already claimed logs and returns without doing anything. The winning call fetches a command bean
 * from the context, executes it and publishes a data-refreshed event. It then reads message and
 * update state to decide whether to open the UI or show an alert. The flag is released in finally,
 * so a failed run does not block later refreshes.
 */
package com.dranobex.download.client.product.application.service;

import com.dranobex.download.client.command.impl.FindNotificationsForAllProductsCommand;
import com.dranobex.download.client.message.application.port.out.MessageRepository;
import com.dranobex.download.client.product.application.port.in.FindNotificationsForAllProductsUseCase;
import com.dranobex.download.client.product.domain.NotificationType;
import com.dranobex.download.client.pushevent.DataRefreshedEvent;
import com.dranobex.download.client.pushevent.OpenUIEvent;
import com.dranobex.download.client.pushevent.ShowAlertMessageEvent;
import com.dranobex.download.client.ui.dto.AlertMessage;
import com.dranobex.download.client.ui.dto.AlertMessageType;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class FindNotificationsForAllProductsService implements FindNotificationsForAllProductsUseCase {

	private final Logger logger = LoggerFactory.getLogger(FindNotificationsForAllProductsService.class);

	private ApplicationContext context;
	private ApplicationEventPublisher eventPublisher;

	private UpdateRepository updateRepository;
	private MessageRepository messageRepository;

	/**
	 * True only while a call sits between setRefreshingData and resetRefreshingData, which keeps
	 * refreshes from overlapping.
	 */
	private AtomicBoolean isRefreshingData;

	@Autowired
	public FindNotificationsForAllProductsService(ApplicationContext context,
			final ApplicationEventPublisher eventPublisher, UpdateRepository updateRepository, MessageRepository messageRepository) {
		this.context = context;
		this.eventPublisher = eventPublisher;
		this.updateRepository = updateRepository;
		this.messageRepository = messageRepository;
		this.isRefreshingData = new AtomicBoolean(false);
	}

	@Override
	public void findNotificationsForAllProducts(boolean shouldGiveUserFeedback, NotificationType notificationType) {
		if (!setRefreshingData()) {
			logger.info("Notification refresh already in progress.");
			return;
		}

		try {
			// The command is looked up from the context on each run rather than injected, so if
			// the bean is not a singleton each run gets its own instance. The notification type
			// must be set before execute.
			FindNotificationsForAllProductsCommand findNotificationsForAllProductsCommand = context.getBean(FindNotificationsForAllProductsCommand.class);
			findNotificationsForAllProductsCommand.setNotificationType(notificationType);
			Boolean executed = findNotificationsForAllProductsCommand.execute(shouldGiveUserFeedback);
			// Published before the null check below, so views refresh even when the command
			// returns null.
			eventPublisher.publishEvent(new DataRefreshedEvent());
			boolean hasNewAnnouncements = messageRepository.hasNewMessages();
			boolean hasUpdatesDownloading = updateRepository.hasAnyUpdatesDownloading();
			boolean hasUpdatesPendingInstallation = updateRepository.hasAnyUpdatesPendingInstall();
			this.logger.debug(
					"executed: {}, shouldGiveUserFeedback: {}, hasNewAnnouncements: {}, hasUpdatesDownloading: {}, hasUpdatesPendingInstallation: {}",
					executed == null ? "null" : executed, shouldGiveUserFeedback, hasNewAnnouncements, hasUpdatesDownloading,
					hasUpdatesPendingInstallation);
			// A null result ends the run here with no UI event. True and false both go on to the
			// checks below.
			if (executed == null)
				return;
			// New announcements open the UI whatever shouldGiveUserFeedback says. Otherwise
			// feedback is given only when asked for: for example, with no new messages, no
			// downloads and nothing pending, a user-triggered refresh shows the no-updates alert.
			if (hasNewAnnouncements) {
				eventPublisher.publishEvent(new OpenUIEvent());
			} else if (shouldGiveUserFeedback) {
				informUser(hasUpdatesDownloading, hasUpdatesPendingInstallation);
			}
		} catch (Exception e) {
			logger.error("Error occured while trying to update notifications for all products", e);
		} finally {
			resetRefreshingData();
		}
	}

	/**
	 * Picks one outcome by priority: pending installs open the UI, else downloads in progress show
	 * a download alert, else a no-updates alert is shown.
	 */
	private void informUser(boolean hasUpdateDownloading, boolean hasUpdatePendingInstallation) {
		if (hasUpdatePendingInstallation) {
			eventPublisher.publishEvent(new OpenUIEvent());
		} else if (hasUpdateDownloading) {
			AlertMessage alertMessage = new AlertMessage(AlertMessageType.DISPLAY_DOWNLOAD_IN_PROGRESS);
			eventPublisher.publishEvent(new ShowAlertMessageEvent(alertMessage));
		} else {
			AlertMessage alertMessage = new AlertMessage(AlertMessageType.DISPLAY_NO_UPDATES);
			eventPublisher.publishEvent(new ShowAlertMessageEvent(alertMessage));
		}
	}

	/**
	 * compareAndSet(false, true) succeeds only for the caller that flips the flag, so two
	 * concurrent calls cannot both proceed.
	 */
	private synchronized boolean setRefreshingData() {
		return isRefreshingData.compareAndSet(false, true);
	}
	
	/**
	 * The returned value is ignored by its only caller.
	 */
	private synchronized boolean resetRefreshingData() {
		return isRefreshingData.compareAndSet(true, false);
	}

}
