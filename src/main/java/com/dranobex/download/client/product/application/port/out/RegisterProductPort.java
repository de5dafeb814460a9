package com.dranobex.download.client.product.application.port.out;

import com.dranobex.download.client.product.domain.Product;

/**
 * Registers a product and returns true if it was registered or false otherwise.
 *
 */
public interface RegisterProductPort {

    /**
     * Outbound counterpart of RegisterProductUseCase with the same contract.
     */
    public boolean register(final Product product);

}
