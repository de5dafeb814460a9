/*
 * Queues upload tasks for update and message profile data in response to application events. Each
 * send method takes a task from the Spring context, attaches the update or message and queues it
 * on the task handler. A notifications refresh queues a task for every active update and message
 * whose shouldSendProfileData is true. An update change or a message archive queues one task for
 * that item, and every listener logs and swallows its exceptions.
 */
package com.dranobex.download.client.profile.data.application.service;

import com.dranobex.download.client.event.NotificationsUpdatedEvent;
import com.dranobex.download.client.event.UpdateChangedEvent;
import com.dranobex.download.client.handler.TaskHandler;
import com.dranobex.download.client.message.application.event.MessageArchivedEvent;
import com.dranobex.download.client.message.application.port.out.MessageRepository;
import com.dranobex.download.client.message.domain.Message;
import com.dranobex.download.client.profile.data.application.port.in.SendProductProfileDataUseCase;
import com.dranobex.download.client.profile.data.application.task.SendMessageProfileDataTask;
import com.dranobex.download.client.profile.data.application.task.SendUpdateProfileDataTask;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Update;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class SendProductProfileDataService implements SendProductProfileDataUseCase {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private TaskHandler taskHandler;
	private ApplicationContext context;
	private UpdateRepository updateRepository;
	private MessageRepository messageRepository;

	@Autowired
	public SendProductProfileDataService(
			TaskHandler taskHandler,
			ApplicationContext context,
			UpdateRepository updateRepository,
			MessageRepository messageRepository
	) {
		this.taskHandler = taskHandler;
		this.context = context;
		this.updateRepository = updateRepository;
		this.messageRepository = messageRepository;
	}

	public void sendMessageProfileData(Message message) {
		// The task receives its message before it is queued, so it is complete when the handler
		// runs it.
		SendMessageProfileDataTask sendMessageProfileDataTask = context.getBean(SendMessageProfileDataTask.class);
		sendMessageProfileDataTask.setMessage(message);

		taskHandler.queueTask(sendMessageProfileDataTask);
		logger.debug("Queued SendProductProfileDataTask for message {}", message);
	}

	public void sendUpdateProfileData(Update update) {
		SendUpdateProfileDataTask sendUpdateProfileDataTask = context.getBean(SendUpdateProfileDataTask.class);
		sendUpdateProfileDataTask.setUpdate(update);

		taskHandler.queueTask(sendUpdateProfileDataTask);
		logger.debug("Queued SendProductProfileDataTask for update {}", update);
	}

	@EventListener
	public void when(NotificationsUpdatedEvent event) {
		try {
			// Updates are handled before messages, and an exception partway through ends the whole
			// listener, so the remaining updates and all messages are skipped for that event.
			updateRepository.findActive()
					.stream()
					.filter(u -> u.shouldSendProfileData())
					.forEach(u -> sendUpdateProfileData(u));

			messageRepository.findActive()
					.stream()
					.filter(m -> m.shouldSendProfileData())
					.forEach(m -> sendMessageProfileData(m));
		} catch (Exception e) {
			logger.error("Error to send product profile data", e);
		}
	}

	@EventListener
	public void when(UpdateChangedEvent updateChangedEvent) {
		try {
			// A null update is logged and skipped, so no task is queued for it.
			if (updateChangedEvent.getUpdate() != null) {
				// Unlike the notifications listener, this path queues a task without checking
				// shouldSendProfileData.
				sendUpdateProfileData(updateChangedEvent.getUpdate());
			} else {
				logger.error("Cannot send profile data of a null update.");
			}
		} catch (Exception e) {
			logger.error("Error to send product profile data", e);
		}
	}

	@EventListener
	public void when(MessageArchivedEvent messageArchivedEvent) {
		try {
			// A null message is logged and skipped; otherwise a task is queued without checking
			// shouldSendProfileData, unlike the notifications listener.
			if (messageArchivedEvent.getMessage() != null) {
				sendMessageProfileData(messageArchivedEvent.getMessage());
			} else {
				logger.error("Cannot send profile data of a null message.");
			}
		} catch (Exception e) {
			logger.error("Error to send product profile data", e);
		}
	}
}
