package com.dranobex.download.client.product.domain;

/**
 * Contains the possible values to indicate the type of notification for products.
 * 
 *
 */
public enum NotificationType {
    /**
     * A new constant must also be mapped in NotificationSource.getSourceForType, or that class
     * will not compile.
     */
    UPDATE, MESSAGE, DRANOBEX, ALL;
}
