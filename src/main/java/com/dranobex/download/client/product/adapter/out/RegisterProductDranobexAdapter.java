/*
 * Outbound adapter that registers a product by saving it through the product repository and
 * reports the outcome as a boolean.
 */
package com.dranobex.download.client.product.adapter.out;

import com.dranobex.download.client.product.application.port.out.ProductRepository;
import com.dranobex.download.client.product.application.port.out.RegisterProductPort;
import com.dranobex.download.client.product.domain.Product;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RegisterProductDranobexAdapter implements RegisterProductPort {

	private ProductRepository productRepository;

	@Autowired
	public RegisterProductDranobexAdapter(ProductRepository productRepository) {
		this.productRepository = productRepository;
	}

	@Override
	public boolean register(Product product) {
		// Success means only that save returned a non-null result. A null return reads as failure,
		// and any exception from save reaches the caller.
		return productRepository.save(product) != null;
	}

}
