package com.dranobex.download.client.pushevent;

import com.dranobex.download.client.message.adapter.dto.MessageDto;

import java.util.Objects;

/**
 * This event doesn't create visible alert message as it's only used to trigger
 * use-case to set messageDto to archived
 */
public class ArchiveMessageEvent extends AbstractWebsocketEvent {

	private MessageDto messageDto;

	public ArchiveMessageEvent() {

	}
	
	public ArchiveMessageEvent(MessageDto messageDto) {
		this.messageDto = messageDto;
	}
	
	public MessageDto getMessageDto() {
		return messageDto;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality compares only messageDto and ignores any alert message, so events for the same
		// message are equal.
		return (obj instanceof ArchiveMessageEvent) && Objects.equals(((ArchiveMessageEvent)obj).messageDto, this.messageDto);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(messageDto);
	}
}
