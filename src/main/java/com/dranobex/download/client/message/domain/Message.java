/*
 * JPA entity for a notification message owned by a product, with a composite key of the product
 * reference and the id, and a cascaded list of per-locale translations. The status decides the
 * archived and enabled state. setStatus and setProfileDataServerSyncDate together keep a dirty
 * flag that tells when the id and status built by getProfileData must be sent again. The expected
 * order is: change the status, send the profile data while shouldSendProfileData is true, then
 * record the sync date, which clears the flag.
 */
package com.dranobex.download.client.message.domain;

import com.dranobex.download.client.product.domain.NotificationSource;
import com.dranobex.download.client.product.domain.Product;
import com.dranobex.download.client.profile.data.domain.ProfileDataConstants;
import com.dranobex.download.client.update.domain.Status;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Persisted message keyed by (id, product) through MessageId. Status, sync date and profile data
 * follow the same rules as Update: NEW while active, ANNOUNCEMENT_READ once archived, INACTIVE
 * when disabled.
 */
@Entity
@Table(name = "message")
@IdClass(MessageId.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Part of the key, joined through the product's own composite key and loaded eagerly with the
     * message; it starts as an empty Product rather than null.
     */
    @Id
    @ManyToOne(optional = false, fetch = FetchType.EAGER)
    private Product product = new Product();

    @Id
    private String id;

    private String category;

    private LocalDateTime releaseDate;

    private LocalDateTime profileDataServerSyncDate;

    /**
     * Pending-send flag: raised by a real status change and cleared by recording a sync date.
     */
    private boolean shouldSendProfileData;

    @Enumerated(EnumType.STRING)
    private Status status;

    @Enumerated(EnumType.STRING)
    private NotificationSource source;

    /**
     * The translations own the relation through their message field; saving or deleting a message
     * cascades to them, and a translation dropped from this list is deleted as an orphan.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "message")
    private List<MessageTranslation> translations = new ArrayList<>();

    public boolean isArchived() {
        return this.status == Status.ANNOUNCEMENT_READ;
    }

    public boolean isEnabled() {
        // Any status other than INACTIVE counts as enabled, including a null status.
        return this.status != Status.INACTIVE;
    }

    public void archive() {
        setStatus(Status.ANNOUNCEMENT_READ);
    }

    public void disable() {
        setStatus(Status.INACTIVE);
    }

    /**
     * True if profile data was never synced, or if the status changed since the last sync.
     */
    public boolean shouldSendProfileData() {
        // A message never synced is due whatever the flag says.
        return this.profileDataServerSyncDate == null || this.shouldSendProfileData;
    }

    public Map<String, Object> getProfileData() {
        final Map<String, Object> profileData = new HashMap<>();
        profileData.put(ProfileDataConstants.PROFILE_DATA_MESSAGE_ID, this.id);
        // A null status is sent as the unknown marker rather than as null.
        profileData.put(ProfileDataConstants.PROFILE_DATA_MESSAGE_STATUS, this.status != null ? this.status.toString() : ProfileDataConstants.PROFILE_DATA_UNKNOWN);
        return profileData;
    }

    public String getProductCode() {
        return getProduct().getProductCode();
    }

    /**
     * Constant name, the same for every product, as for updates.
     */
    public String getProductDisplayName() {
        return "DAVIE4";
    }

    public Product getProduct() {
        // Replaces a product set to null, so callers such as getProductCode always get a Product
        // to ask.
        if (this.product == null) {
            this.product = new Product();
        }
        return this.product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public LocalDateTime getReleaseDate() {
        return this.releaseDate;
    }

    public void setReleaseDate(LocalDateTime releaseDate) {
        this.releaseDate = releaseDate;
    }

    public LocalDateTime getProfileDataServerSyncDate() {
        return this.profileDataServerSyncDate;
    }

    /**
     * Recording a sync clears the pending-send flag that setStatus raises.
     */
    public void setProfileDataServerSyncDate(LocalDateTime profileDataServerSyncDate) {
        this.profileDataServerSyncDate = profileDataServerSyncDate;
        this.shouldSendProfileData = false;
    }

    public Status getStatus() {
        return this.status;
    }

    /**
     * Only a real change flags profile data for sending.
     */
    public void setStatus(Status status) {
        // Enum constants compare by reference; setting NEW on a message already NEW leaves the
        // flag as it was, while NEW to ANNOUNCEMENT_READ raises it.
        if (status != this.status) {
            this.shouldSendProfileData = true;
        }
        this.status = status;
    }

    public NotificationSource getSource() {
        return this.source;
    }

    public void setSource(NotificationSource source) {
        this.source = source;
    }

    public List<MessageTranslation> getTranslations() {
        return this.translations;
    }

    public void setTranslations(List<MessageTranslation> translations) {
        this.translations = translations;
    }

    @Override
    public int hashCode() {
        // Hashes id and product code only; equals compares these plus source, so equal messages
        // still share a hash.
        return Objects.hash(this.id, getProductCode());
    }

    @Override
    public boolean equals(Object obj) {
        // The same id and product code with a different source are not equal, and the product
        // version is never compared, only the code.
        return obj instanceof Message other && Objects.equals(this.id, other.id)
                && Objects.equals(getProductCode(), other.getProductCode()) && Objects.equals(this.source, other.source);
    }

    @Override
    public String toString() {
        return "Message [product=" + this.product + ", id=" + this.id + ", status=" + this.status + ", source=" + this.source
                + "]";
    }
}
