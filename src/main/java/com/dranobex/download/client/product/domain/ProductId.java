/*
 * Composite key value for Product that pairs product code and version, so the same code with a
 * different version is a different key. It is the product part of MessageId and UpdateId, with
 * field-wise equality and hash.
 */
package com.dranobex.download.client.product.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a product: product code plus version, the two @Id fields of Product.
 */
public class ProductId implements Serializable {

    private static final long serialVersionUID = 1L;

    private String productCode;
    private String version;

    public ProductId() {
    }

    public ProductId(String productCode, String version) {
        this.productCode = productCode;
        this.version = version;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        return Objects.hash(productCode, version);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ProductId other && Objects.equals(productCode, other.productCode)
                && Objects.equals(version, other.version);
    }
}
