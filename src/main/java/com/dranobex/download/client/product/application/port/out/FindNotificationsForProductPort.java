package com.dranobex.download.client.product.application.port.out;

import com.dranobex.download.client.product.adapter.dto.NotificationsResult;
import com.dranobex.download.client.product.domain.Product;

/**
 * Port to retrieve updates and/or messages from the notification servers (FlexNet / Dranobex Portal) for the input product.
 * 
 */
public interface FindNotificationsForProductPort {

    /**
     * On failure the short NotificationsResult constructor gives empty lists with success false.
     */
    public NotificationsResult findNotificationsForProduct(final Product product);

}
