package com.dranobex.download.client.product.adapter.dto;

import com.dranobex.download.client.message.domain.Message;
import com.dranobex.download.client.update.domain.Update;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Response wrapper used when retrieving all notifications for a product. Provides a collection with updates and a collection with
 * messages.
 * 
 */
public record NotificationsResult(String productCode, Collection<Update> updates, Collection<Message> messages, boolean success,
        boolean shouldIgnoreProduct) {

    /**
     * Failure shortcut: success is false, and both lists are new empty ArrayLists that callers may
     * still add to.
     */
    public NotificationsResult(final String productCode, final boolean shouldIgnoreProduct) {
        this(productCode, new ArrayList<>(), new ArrayList<>(), false, shouldIgnoreProduct);
    }
}
