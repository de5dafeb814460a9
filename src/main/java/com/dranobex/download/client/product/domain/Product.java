/*
 * JPA entity for a managed product, identified by product code plus version, that records whether
 * it is enabled and when it was disabled. A lifecycle hook copies the code into a uniquely
 * constrained column whenever the row is enabled, so the database allows one enabled version per
 * product code. Disabled rows store null there, which most databases allow in any number of rows.
 * Equality and hashing use only the two key fields.
 */
package com.dranobex.download.client.product.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.LocalDateTime;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Entity with the details of a product the application manages. The product has an upgrade code and a name.
 * 
 *
 */
@Entity
@Table(name = "product", uniqueConstraints = { @UniqueConstraint(columnNames = "uniqueActiveProductCode") })
@IdClass(ProductId.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Product {

    // First half of the composite key declared through ProductId; version is the second half.
    @Id
    private String productCode;
    private String upgradeCode;
    private String name;
    @Id
    private String version;
    private String language;
    private String platform;
    // Nothing outside this class sets this field; the lifecycle hook derives it from enabled and
    // productCode.
    @Column(unique = true)
    private String uniqueActiveProductCode;
    private boolean enabled;
    private LocalDateTime disabledDateTime;

    public Product() {
    }

    // Leaves disabledDateTime null and uniqueActiveProductCode unset until the entity is first
    // persisted.
    public Product(final String productCode, final String upgradeCode, final String name, final String version, final String language,
            final String platform, final boolean enabled) {
        this.productCode = productCode;
        this.upgradeCode = upgradeCode;
        this.name = name;
        this.version = version;
        this.language = language;
        this.platform = platform;
        this.enabled = enabled;
    }

    // Copies every field except uniqueActiveProductCode, which the hook recomputes from the copied
    // enabled flag on the next save. Copying productCode and version also changes this entity's
    // key and equality.
    public void setValuesFromProduct(final Product product) {
        this.productCode = product.productCode;
        this.upgradeCode = product.upgradeCode;
        this.name = product.name;
        this.version = product.version;
        this.language = product.language;
        this.platform = product.platform;
        this.enabled = product.enabled;
        this.disabledDateTime = product.disabledDateTime;
    }

    // Runs before insert and update. For example, an enabled product with code P1 stores P1 and a
    // disabled one stores null, which lets another version of P1 become the enabled one.
    @PrePersist
    @PreUpdate
    public void setUniqueActiveProductCode() {
        this.uniqueActiveProductCode = enabled ? productCode : null;
    }

    // StringUtils.isNoneBlank rejects null, empty and whitespace-only values, so both key parts
    // must contain text.
    public boolean isValid() {
        return StringUtils.isNoneBlank(this.productCode) && StringUtils.isNoneBlank(this.version);
    }

    // Changes only the in-memory state; the hook clears the unique column when the entity is next
    // saved.
    public void disable() {
        this.enabled = false;
        this.disabledDateTime = LocalDateTime.now();
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(final String productCode) {
        this.productCode = productCode;
    }

    public String getUpgradeCode() {
        return upgradeCode;
    }

    public void setUpgradeCode(final String upgradeCode) {
        this.upgradeCode = upgradeCode;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    public String getPlatform() {
        return this.platform;
    }

    public void setPlatform(final String platform) {
        this.platform = platform;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public LocalDateTime getDisabledDateTime() {
        return disabledDateTime;
    }

    public void setDisabledDateTime(final LocalDateTime disabledDateTime) {
        this.disabledDateTime = disabledDateTime;
    }

    // Matches equals: both use only productCode and version, so two versions of one code are
    // distinct objects.
    @Override
    public int hashCode() {
        return Objects.hash(productCode, version);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Product other && Objects.equals(productCode, other.productCode)
                && Objects.equals(version, other.version);
    }

    @Override
    public String toString() {
        return "Product [productCode=" + productCode + ", upgradeCode=" + upgradeCode + ", version=" + version + ", enabled=" + enabled
                + "]";
    }

}
