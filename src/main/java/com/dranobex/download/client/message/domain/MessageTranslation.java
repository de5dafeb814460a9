/*
 * JPA entity holding one locale's title and description of a Message, keyed by the owning message
 * and the locale string, so a message has at most one row per locale. The message's translation
 * list is mapped by this entity's message field, which is what the cascade from Message saves and
 * deletes.
 */
package com.dranobex.download.client.message.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Objects;

/**
 * One language's title and description of a message, keyed by the message and the locale.
 */
@Entity
@Table(name = "messagetranslation")
@IdClass(MessageTranslationId.class)
public class MessageTranslation {

    @Id
    @ManyToOne(optional = false)
    @JoinColumns({
            // The join uses every column of the message's key: the message id plus the product
            // code and version that make up the product key.
            @JoinColumn(name = "messageid", referencedColumnName = "id"),
            @JoinColumn(name = "version", referencedColumnName = "version"),
            @JoinColumn(name = "productcode", referencedColumnName = "productcode") })
    private Message message;

    @Id
    private String locale;

    private String title;

    /**
     * Long length limit for the description text; the title keeps the provider's default length.
     */
    @Column(length = 100000)
    private String description;

    public MessageTranslation() {
    }

    public MessageTranslation(Message message, String title, String description, String locale) {
        this.message = message;
        this.title = title;
        this.description = description;
        this.locale = locale;
    }

    public Message getMessage() {
        return message;
    }

    public String getLocale() {
        return locale;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int hashCode() {
        // Hashes through Message.hashCode, which uses id and product code, so the hash changes if
        // the owning message's id or product changes.
        return Objects.hash(locale, message);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MessageTranslation other && Objects.equals(locale, other.locale)
                && Objects.equals(message, other.message);
    }
}
