/*
 * Connects the message model, view and services. It wires the view to this controller and to the
 * model's change events, then loads the recent and archived lists from MessageService into the
 * model, and the model's change events make the view refill its tables. Archiving goes through
 * PushEventService first and only then moves the message within the model. The first load and each
 * archive request run later on the Swing event thread.
 */
package com.dranobex.download.client.ui.mvc.message;

import com.dranobex.download.client.message.adapter.dto.MessageDto;
import com.dranobex.download.client.ui.mvc.Controller;
import com.dranobex.download.client.ui.mvc.Model;
import com.dranobex.download.client.ui.mvc.PartialView;
import com.dranobex.download.client.ui.pushevent.PushEventService;
import com.dranobex.download.client.ui.service.MessageService;

import java.util.List;

import javax.swing.SwingUtilities;

import org.springframework.stereotype.Component;

@Component
public class MessageController implements Controller {

	private MessageModel model;
	private MessageView view;

	private MessageService messageService;
	private PushEventService pushEventService;

	public MessageController(MessageModel model, MessageView view, MessageService messageService) {
		this.model = model;
		this.view = view;
		this.messageService = messageService;
		// The controller must be set before init, because init builds the panel components that
		// keep this controller for archive requests.
		this.view.setController(this);
		this.view.init();
		this.model.addPropertyChangeListener(view);

		SwingUtilities.invokeLater(this::refreshMessages);
	}

	@Override
	public Model getModel() {
		return model;
	}

	@Override
	public PartialView getView() {
		return view;
	}

	public void setPushEventService(PushEventService pushEventService) {
		this.pushEventService = pushEventService;
	}

	public void refreshMessages() {
		model.setRecentMessages(messageService.getRecentMessages());
		model.setArchivedMessages(messageService.getArchivedMessages());
	}

	public void archiveMessage(MessageDto message) {
		SwingUtilities.invokeLater(() -> {
			// Needs setPushEventService to have been called first; the model changes only when
			// archive returns true, so a refused request leaves both lists as they were.
			if (pushEventService.archive(message)) {
				model.archiveMessage(message);
			}
		});
	}

	public List<MessageDto> getRecentMessages() {
		return model.getRecentMessages();
	}

	public List<MessageDto> getArchivedMessages() {
		return model.getArchivedMessages();
	}

	public boolean hasRecentMessages() {
		return !getRecentMessages().isEmpty();
	}

	@Override
	public void reloadView() {
		// The view is detached while it is rebuilt and the model emptied, then reattached before
		// refreshMessages so that the refresh's change events fill the newly built panels.
		this.model.removePropertyChangeListener(this.view);
		this.view.init();
		this.model.reset();
		this.model.addPropertyChangeListener(this.view);
		refreshMessages();
	}
}
