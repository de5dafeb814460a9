package com.dranobex.download.client.product.application.port.in;

/**
 * Unregisters a product locally and on the notifications server.
 * 
 */
public interface UnregisterProductUseCase {

    /**
     * shouldDisable is an extra choice, because UnregisterProductPort.unregister takes only the
     * code.
     */
    public boolean unregister(final String productCode, final boolean shouldDisable);
}
