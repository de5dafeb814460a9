/*
 * Holds the recent and archived message lists and announces each change as a property event named
 * by the two constants, which the view listens for. The getters create an empty list when none is
 * set, so readers never get null.
 */
package com.dranobex.download.client.ui.mvc.message;

import com.dranobex.download.client.message.adapter.dto.MessageDto;
import com.dranobex.download.client.ui.AbstractModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class MessageModel extends AbstractModel {

	public static final String PROPERTY_RECENT_MESSAGES = "recentMessages";
	public static final String PROPERTY_ARCHIVED_MESSAGES = "archivedMessages";

	private List<MessageDto> recentMessages;
	private List<MessageDto> archivedMessages;

	public List<MessageDto> getRecentMessages() {
		if (recentMessages == null) {
			recentMessages = new ArrayList<>();
		}
		return recentMessages;
	}

	/**
	 * A null argument is ignored and the current list kept; otherwise the event carries the old
	 * and the new list.
	 */
	public void setRecentMessages(List<MessageDto> recentMessages) {
		if (recentMessages != null) {
			List<MessageDto> oldRecentMessages = this.recentMessages;
			this.recentMessages = recentMessages;
			this.firePropertyChange(PROPERTY_RECENT_MESSAGES, oldRecentMessages, this.recentMessages);
		}
	}

	public List<MessageDto> getArchivedMessages() {
		if (archivedMessages == null) {
			archivedMessages = new ArrayList<>();
		}
		return archivedMessages;
	}

	public void setArchivedMessages(List<MessageDto> archivedMessages) {
		if (archivedMessages != null) {
			List<MessageDto> oldArchivedMessages = this.archivedMessages;
			this.archivedMessages = archivedMessages;
			this.firePropertyChange(PROPERTY_ARCHIVED_MESSAGES, oldArchivedMessages, this.archivedMessages);
		}
	}

	/**
	 * The message is removed from recent by equals, and archived is re-sorted so a later
	 * releaseDate comes before an earlier one. Both events pass null as the old value because the
	 * lists were changed in place.
	 */
	public void archiveMessage(MessageDto message) {
		recentMessages.remove(message);
		archivedMessages.add(message);
		Collections.sort(archivedMessages, (m1, m2) -> m2.releaseDate().compareTo(m1.releaseDate()));

		this.firePropertyChange(PROPERTY_RECENT_MESSAGES, null, recentMessages);
		this.firePropertyChange(PROPERTY_ARCHIVED_MESSAGES, null, archivedMessages);
	}

	/**
	 * Replaces both lists with empty ones without firing events, so listeners see the empty state
	 * only after the next setter or archive call.
	 */
	@Override
	public void reset() {
		this.archivedMessages = new ArrayList<>();
		this.recentMessages = new ArrayList<>();
	}

}
