/*
 * Composite key class that JPA uses for Message through @IdClass; its field names product and id
 * match the entity's @Id fields, with product holding the key of the referenced Product rather
 * than the entity. Equality and hash cover both parts.
 */
package com.dranobex.download.client.message.domain;

import com.dranobex.download.client.product.domain.ProductId;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a message: its id plus the key of its product.
 */
public class MessageId implements Serializable {

    private static final long serialVersionUID = 1L;

    private ProductId product;
    private String id;

    /**
     * No-argument constructor for JPA.
     */
    public MessageId() {
    }

    public MessageId(ProductId product, String id) {
        this.product = product;
        this.id = id;
    }

    public ProductId getProduct() {
        return product;
    }

    public String getId() {
        return id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, product);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MessageId other && Objects.equals(id, other.id) && Objects.equals(product, other.product);
    }
}
