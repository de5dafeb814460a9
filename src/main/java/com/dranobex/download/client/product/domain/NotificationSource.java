/*
 * Lists where notifications come from and maps a requested notification type to the sources to
 * query.
 */
package com.dranobex.download.client.product.domain;

import java.util.Arrays;
import java.util.Collection;

/**
 * Enum with the possible sources of notifications.
 * 
 *
 */
public enum NotificationSource {
    DRANOBEX, FLEXNET;

    /**
     * Fixed-size lists from Arrays.asList, shared by every caller, so add or remove throws.
     */
    public static final Collection<NotificationSource> ALL_SOURCES = Arrays.asList(NotificationSource.DRANOBEX, NotificationSource.FLEXNET);
    public static final Collection<NotificationSource> DRANOBEX_SOURCE = Arrays.asList(NotificationSource.DRANOBEX);

    public static Collection<NotificationSource> getSourceForType(final NotificationType notificationType) {
        // ALL queries both sources; every narrower type, including UPDATE and MESSAGE, queries
        // only DRANOBEX.
        return switch (notificationType) {
        case ALL -> ALL_SOURCES;
        case DRANOBEX, UPDATE, MESSAGE -> DRANOBEX_SOURCE;
        };
    }
}
