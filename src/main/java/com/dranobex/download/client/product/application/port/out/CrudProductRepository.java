/*
 * Spring Data repository for Product entities keyed by the composite ProductId. The
 * interface-level annotation runs every method in a transaction.
 */
package com.dranobex.download.client.product.application.port.out;

import com.dranobex.download.client.product.domain.Product;
import com.dranobex.download.client.product.domain.ProductId;

import java.util.Collection;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface CrudProductRepository extends CrudRepository<Product, ProductId> {

    @Override
    public Collection<Product> findAll();

    public Collection<Product> findAllByEnabledTrue();

    /**
     * Enabled rows store their code in the unique uniqueActiveProductCode column, so at most one
     * enabled row per code should match.
     */
    public Optional<Product> findFirstByEnabledTrueAndProductCode(final String productCode);

    public Optional<Product> findByEnabledTrueAndProductCodeAndVersion(final String productCode, final String version);

    public Optional<Product> findFirstByEnabledTrueAndUpgradeCode(final String upgradeCode);

    public boolean existsByEnabledTrueAndProductCode(final String productCode);

    public boolean existsByEnabledTrueAndProductCodeAndVersion(final String productCode, final String version);

    /**
     * Bulk JPQL update across all versions of the code. It bypasses the entity lifecycle hooks, so
     * the query clears uniqueActiveProductCode and stamps the disable time itself. Returns the
     * number of rows changed.
     */
    @Modifying
    @Query("UPDATE Product p SET p.enabled = false, p.disabledDateTime = CURRENT_TIMESTAMP, p.uniqueActiveProductCode = null WHERE p.productCode = :productCode")
    public int disable(final String productCode);

}
