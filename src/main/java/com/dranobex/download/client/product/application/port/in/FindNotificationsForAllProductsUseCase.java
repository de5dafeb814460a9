package com.dranobex.download.client.product.application.port.in;

import com.dranobex.download.client.product.domain.NotificationType;

/**
 * Triggers the retrieval of updates and/or messages depending on the value of the notificationType parameter for all the active products.
 *
 */
public interface FindNotificationsForAllProductsUseCase {

    /**
     * checkAllUpdates is a flag separate from notificationType, so passing UPDATE alone does not
     * set it.
     */
    public void findNotificationsForAllProducts(final boolean checkAllUpdates, final NotificationType notificationType);
}
