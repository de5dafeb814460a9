/*
 * Spring component that handles ArchiveMessageEvent as a Consumer: accept passes the event's
 * MessageDto directly to the injected ArchiveMessageUseCase.archive and makes no checks of its
 * own.
 */
package com.dranobex.download.client.pushevent.consumer;

import com.dranobex.download.client.message.application.port.in.ArchiveMessageUseCase;
import com.dranobex.download.client.pushevent.ArchiveMessageEvent;

import java.util.function.Consumer;

import org.springframework.stereotype.Component;

@Component
public class ArchiveMessageEventConsumer implements Consumer<ArchiveMessageEvent>{
	
	private ArchiveMessageUseCase archiveMessageUseCase;
	
	public ArchiveMessageEventConsumer(ArchiveMessageUseCase archiveMessageUseCase) {
		this.archiveMessageUseCase = archiveMessageUseCase;
	}

	@Override
	public void accept(ArchiveMessageEvent archiveMessageEvent) {
		// A null dto, which is what the event's no-argument constructor leaves, is passed on to
		// archive unchanged.
		this.archiveMessageUseCase.archive(archiveMessageEvent.getMessageDto());
	}
	
}
