/*
 * Schedulable task that runs one notification refresh for all products through the use case. Being
 * prototype-scoped, each bean lookup yields a new instance, so the feedback flag and notification
 * type set on one task do not carry over to another. Callers set them after obtaining the task and
 * before it runs. Feedback defaults to off, and an unset notification type is passed on as null.
 */
package com.dranobex.download.client.product.application.task;

import com.dranobex.download.client.product.application.port.in.FindNotificationsForAllProductsUseCase;
import com.dranobex.download.client.product.domain.NotificationType;
import com.dranobex.download.client.task.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE, proxyMode = ScopedProxyMode.NO)
public class FindNotificationsForAllProductsTask extends Task {

	private static final Logger log = LoggerFactory.getLogger(FindNotificationsForAllProductsTask.class);

	private FindNotificationsForAllProductsUseCase findNotificationsForAllProductsUseCase;
	private boolean shouldGiveUserFeedback;

	private NotificationType notificationType;

	@Autowired
	public FindNotificationsForAllProductsTask(FindNotificationsForAllProductsUseCase findNotificationsForAllProductsUseCase) {
		this.findNotificationsForAllProductsUseCase = findNotificationsForAllProductsUseCase;
		this.shouldGiveUserFeedback = false; // Default to no user feedback
	}

	@Override
	protected void execute() {
		log.info("Running FindNotificationsForAllProductsTask, {}", notificationType);
		try {
			// Any exception from the use case is logged here rather than propagated, so the task
			// always reaches its finished log line.
			findNotificationsForAllProductsUseCase.findNotificationsForAllProducts(shouldGiveUserFeedback, notificationType);
		} catch (Exception e) {
			log.error("Error to refresh notifications: " + e.getMessage(), e);
		}
		log.info("Finished FindNotificationsForAllProductsTask, {}", notificationType);
	}

	public void setShouldGiveUserFeedback(boolean shouldGiveUserFeedback) {
		this.shouldGiveUserFeedback = shouldGiveUserFeedback;
	}
	
	 public void setNotificationType(NotificationType notificationType) {
		this.notificationType = notificationType;
	}

	@Override
	public String toString() {
		// Identifies the task only by its id, not by its notification type or feedback flag.
		return "FindNotificationsForAllProductsTask [taskId=" + getTaskId() + "]";
	}

}
