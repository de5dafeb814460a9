/*
 * Implements the product repository port by handing each call to the Spring Data
 * CrudProductRepository, and is marked @Primary so it is injected when more than one
 * ProductRepository bean exists. Lookups that return Optional are turned into null when nothing
 * matches, and the lookups by product code or upgrade code consider only enabled products.
 */
package com.dranobex.download.client.product.adapter.out;

import com.dranobex.download.client.product.application.port.out.CrudProductRepository;
import com.dranobex.download.client.product.application.port.out.ProductRepository;
import com.dranobex.download.client.product.domain.Product;
import com.dranobex.download.client.product.domain.ProductId;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class DatabaseProductRepository implements ProductRepository {

  private CrudProductRepository crudProductRepository;

  @Autowired
  public DatabaseProductRepository(CrudProductRepository crudProductRepository) {
    this.crudProductRepository = crudProductRepository;
  }

  @Override
  public Collection<Product> findAll() {
    return crudProductRepository.findAll();
  }

  @Override
  public Collection<Product> findActive() {
    return crudProductRepository.findAllByEnabledTrue();
  }

  @Override
  public boolean hasProducts() {
    // Counts every row, disabled ones included, so a store holding only disabled products still
    // reports true.
    return crudProductRepository.count() > 0;
  }

  @Override
  public Product findProductByProductCode(String productCode) {
    return crudProductRepository.findFirstByEnabledTrueAndProductCode(productCode)
                                .orElse(null);
  }

  /**
   * Looks up by the composite key of code and version without the enabled filter, so a disabled
   * product is returned too.
   */
  public Product findProductByProductCodeAndVersion(String productCode, String version) {
    return crudProductRepository.findById(new ProductId(productCode, version))
                                .orElse(null);
  }

  @Override
  public Product findProductByUpgradeCode(String upgradeCode) {
    return crudProductRepository.findFirstByEnabledTrueAndUpgradeCode(upgradeCode)
                                .orElse(null);
  }

  @Override
  public boolean existsByProductCode(String productCode) {
    return crudProductRepository.existsByEnabledTrueAndProductCode(productCode);
  }

  @Override
  public Product save(Product product) {
    return crudProductRepository.save(product);
  }

  @Override
  public boolean disableProduct(String productCode) {
    // True when the disable update touched at least one row; a code with no rows gives zero and
    // false.
    return crudProductRepository.disable(productCode) > 0;
  }
}
