/*
 * Inbound port that archives one message described by a MessageDto.
 */
package com.dranobex.download.client.message.application.port.in;

import com.dranobex.download.client.message.adapter.dto.MessageDto;

public interface ArchiveMessageUseCase {
    void archive(MessageDto messageDto);
}
