package com.dranobex.download.client.message.adapter.dto;

import java.util.List;

/**
 * Response wrapper used when retrieving the messages for a product. Provides the list of messages.
 * 
 */
public record FindMessagesForProductResponse(List<DranobexBackofficeMessage> messages) {
}
