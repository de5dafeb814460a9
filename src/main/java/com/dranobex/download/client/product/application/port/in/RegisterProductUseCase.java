package com.dranobex.download.client.product.application.port.in;

import com.dranobex.download.client.product.domain.Product;

/**
 * Registers a product and returns true if it was registered or false otherwise.
 *
 */
public interface RegisterProductUseCase {

    public boolean register(final Product product);

}
