/*
 * Outbound adapter that unregisters a product by its code, delegating the work to the repository's
 * disableProduct.
 */
package com.dranobex.download.client.product.adapter.out;

import com.dranobex.download.client.product.application.port.out.ProductRepository;
import com.dranobex.download.client.product.application.port.out.UnregisterProductPort;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UnregisterProductDranobexAdapter implements UnregisterProductPort {

	private ProductRepository productRepository;

	@Autowired
	public UnregisterProductDranobexAdapter(ProductRepository productRepository) {
		this.productRepository = productRepository;
	}

	@Override
	public boolean unregister(String productCode) {
		// Returns the repository's result unchanged, so callers see whatever disableProduct
		// reports, including for an unknown code.
		return productRepository.disableProduct(productCode);
	}

}
