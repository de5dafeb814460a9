/*
 * Composite identifier that pairs a message identifier with a locale string. Two ids are equal
 * only when both parts are equal, and null parts are compared without throwing.
 */
package com.dranobex.download.client.message.domain;

import java.util.Objects;

public class MessageTranslationId {

    private MessageId message;
    private String locale;

    /**
     * Leaves both parts null until the setters fill them.
     */
    public MessageTranslationId() {
    }

    public MessageTranslationId(MessageId message, String locale) {
        this.message = message;
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public MessageId getMessage() {
        return message;
    }

    public void setMessage(MessageId message) {
        this.message = message;
    }

    /**
     * Hashes the same two fields that equals compares, so equal ids always land in the same hash
     * bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(locale, message);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MessageTranslationId other && Objects.equals(locale, other.locale)
                && Objects.equals(message, other.message);
    }

}
