/*
 * Port the application uses to look up, save and disable products. Lookups return a Product rather
 * than an Optional, so what a miss yields depends on the implementation.
 */
package com.dranobex.download.client.product.application.port.out;

import com.dranobex.download.client.product.domain.Product;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public interface ProductRepository {

    public Collection<Product> findAll();

    public Collection<Product> findActive();

    public boolean hasProducts();

    /**
     * Both parts of the product's composite key are needed for an exact match.
     */
    public Product findProductByProductCodeAndVersion(final String productCode, final String version);

    public Product findProductByProductCode(final String productCode);

    public Product findProductByUpgradeCode(final String upgradeCode);

    public boolean existsByProductCode(final String productCode);

    public Product save(final Product product);

    public boolean disableProduct(final String productCode);

}
