/*
 * Outbound port that unregisters a product by its code and reports success.
 */
package com.dranobex.download.client.product.application.port.out;

public interface UnregisterProductPort {

    public boolean unregister(final String productCode);
}
