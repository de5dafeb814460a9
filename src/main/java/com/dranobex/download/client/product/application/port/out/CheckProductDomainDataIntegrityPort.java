package com.dranobex.download.client.product.application.port.out;

/**
 * This port provides the domain's business logic a way to check the integrity of the product data.
 *
 */
public interface CheckProductDomainDataIntegrityPort {

    /**
     * Returns nothing, so integrity problems can only be reported through exceptions or side
     * effects.
     */
    public void check();

}
