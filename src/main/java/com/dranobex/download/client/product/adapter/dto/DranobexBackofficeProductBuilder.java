/*
 * Converts a domain product into the back-office product DTO, removing every curly brace from the
 * product code (so {AB-12} becomes AB-12) and keeping the version.
 */
package com.dranobex.download.client.product.adapter.dto;

import com.dranobex.download.client.product.domain.Product;

import org.springframework.stereotype.Component;

@Component
public class DranobexBackofficeProductBuilder {

  public DranobexBackofficeProduct build(Product product){
     var productCode = product.getProductCode().replaceAll("[{}]", "");
     return new DranobexBackofficeProduct(productCode, product.getVersion());
  }

}
