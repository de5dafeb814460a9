/*
 * Makes sure the product store holds the entries the client relies on when the data-integrity
 * check runs. It first saves a default product for the configured custom-profile code and for the
 * ECU software code when the repository reports no such product. Then, only if the database has
 * been reset, it asks the installer wrapper for the product code and installed version under each
 * of three configured upgrade codes. Each product found is saved, so installed products are
 * registered again after the reset.
 */
package com.dranobex.download.client.product.adapter.out;

import com.dranobex.download.client.common.jna.wrappers.MsiWrapper;
import com.dranobex.download.client.data.integrity.application.bean.DranobexEntityManagerFactoryBean;
import com.dranobex.download.client.product.application.port.out.CheckProductDomainDataIntegrityPort;
import com.dranobex.download.client.product.application.port.out.ProductRepository;
import com.dranobex.download.client.product.domain.Product;
import com.dranobex.download.client.service.ConfigurationService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CheckProductDomainDataIntegrityDranobexAdapter implements CheckProductDomainDataIntegrityPort {

  public static final String CUSTOM_PRODUCT_TITLE = "Custom Product";
  public static final String ECU_SOFTWARE_PRODUCT_TITLE = "ECU Software Product";
  public static final String DEFAULT_PRODUCT_VERSION = "1.0.0.0";
  public static final String DEFAULT_PRODUCT_PLATFORM = "WIN32";
  public static final String DEFAULT_PRODUCT_LANGUAGE = "1033";

  private ProductRepository productRepository;
  private ConfigurationService configurationService;
  private DranobexEntityManagerFactoryBean dranobexEntityManagerFactoryBean;
  private MsiWrapper msiWrapper;

  @Autowired
  public CheckProductDomainDataIntegrityDranobexAdapter(ProductRepository productRepository,
                                                      ConfigurationService configurationService,
                                                      DranobexEntityManagerFactoryBean dranobexEntityManagerFactoryBean,
                                                      MsiWrapper msiWrapper) {
    this.productRepository = productRepository;
    this.configurationService = configurationService;
    this.dranobexEntityManagerFactoryBean = dranobexEntityManagerFactoryBean;
    this.msiWrapper = msiWrapper;
  }

  @Override
  public void check() {
    // With DatabaseProductRepository this existence check counts only enabled rows, so a disabled
    // default product leads to the default being saved again as enabled.
    if (!productRepository.existsByProductCode(configurationService.getProductCodeCustomProfile())) {
      productRepository.save(createDefaultProduct(configurationService.getProductCodeCustomProfile(), CUSTOM_PRODUCT_TITLE));
    }
    if (!productRepository.existsByProductCode(configurationService.getProductCodeEcuSoftware())) {
      productRepository.save(createDefaultProduct(configurationService.getProductCodeEcuSoftware(), ECU_SOFTWARE_PRODUCT_TITLE));
    }

    // Installed products are re-registered only after a reset; on a normal start their rows are
    // left as they are.
    if (dranobexEntityManagerFactoryBean.hasDatabaseBeenReset()) {
      var davieProduct = getProductForUpgradeCode(configurationService.getDavieUpgradeCode());
      var davieContentProduct = getProductForUpgradeCode(configurationService.getDavieContentUpgradeCode());
      var davieLegacyContentProduct = getProductForUpgradeCode(configurationService.getDavieLegacyContentUpgradeCode());
      // A null result means the upgrade code has no installed product or no readable version, and
      // that product is simply skipped.
      if (davieProduct != null) {
        productRepository.save(davieProduct);
      }
      if (davieContentProduct != null) {
        productRepository.save(davieContentProduct);
      }
      if (davieLegacyContentProduct != null) {
        productRepository.save(davieLegacyContentProduct);
      }
    }
  }

  private Product createDefaultProduct(String productCode, String name) {
    // The product code is reused as the upgrade code and the version is fixed, so code X gives
    // upgrade code X and version 1.0.0.0.
    var product = createProduct(productCode, productCode, DEFAULT_PRODUCT_VERSION);
    product.setName(name);
    return product;
  }

  private Product getProductForUpgradeCode(String upgradeCode) {
    // Two lookups run in order: upgrade code to product code, then product code to installed
    // version; a blank answer at either step returns null.
    var productCode = msiWrapper.getProductCodeForUpgradeCode(upgradeCode);
    if (StringUtils.isBlank(productCode)) {
      return null;
    }

    var version = msiWrapper.getInstalledVersion(productCode);
    if (StringUtils.isBlank(version)) {
      return null;
    }

    return createProduct(productCode, upgradeCode, version);
  }

  private Product createProduct(String productCode, String upgradeCode, String version) {
    var product = new Product();
    product.setProductCode(productCode);
    product.setUpgradeCode(upgradeCode);
    // The name starts empty; createDefaultProduct overwrites it with a title, while products built
    // from upgrade codes keep the empty name.
    product.setName("");
    product.setVersion(version);
    product.setLanguage(DEFAULT_PRODUCT_LANGUAGE);
    product.setPlatform(DEFAULT_PRODUCT_PLATFORM);
    product.setEnabled(true);
    return product;
  }

}
