/*
 * Holds a user's locale tag and two feature flags. JAXB serializes them under a UserSettings root
 * element from the public getter and setter pairs, and equality is value-based over all three
 * fields.
 */
package com.dranobex.download.client.settings.domain;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Locale;
import java.util.Objects;

@XmlRootElement(name = "UserSettings")
public class UserSettings {
    private String locale;
    private boolean isDownloadOverMobileEnabled;
    private boolean isSilentInstallationEnabled;

    /**
     * These are the defaults used when no stored settings exist: locale tag en-GB from Locale.UK
     * and both flags off. JAXB also needs this no-argument constructor.
     */
    public UserSettings() {
        this.locale = Locale.UK.toLanguageTag();
        this.isDownloadOverMobileEnabled = false;
        this.isSilentInstallationEnabled = false;
    }

    /**
     * Stores the locale string as given, without checking that it is a valid language tag.
     */
    public UserSettings(String locale, boolean isDownloadOverMobileEnabled, boolean isSilentInstallationEnabled) {
        this.locale = locale;
        this.isDownloadOverMobileEnabled = isDownloadOverMobileEnabled;
        this.isSilentInstallationEnabled = isSilentInstallationEnabled;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public boolean isDownloadOverMobileEnabled() {
        return isDownloadOverMobileEnabled;
    }

    public void setDownloadOverMobileEnabled(boolean isDownloadOverMobileEnabled) {
        this.isDownloadOverMobileEnabled = isDownloadOverMobileEnabled;
    }

    public boolean isSilentInstallationEnabled() {
        return isSilentInstallationEnabled;
    }

    public void setSilentInstallationEnabled(boolean isSilentInstallationEnabled) {
        this.isSilentInstallationEnabled = isSilentInstallationEnabled;
    }

    /**
     * Hashes exactly the fields that equals compares, keeping the two consistent in hash-based
     * collections.
     */
    @Override
    public int hashCode() {
        return Objects.hash(isDownloadOverMobileEnabled,isSilentInstallationEnabled, locale);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UserSettings other && (isDownloadOverMobileEnabled == other.isDownloadOverMobileEnabled
                && isSilentInstallationEnabled == other.isSilentInstallationEnabled
                && Objects.equals(locale, other.locale));
    }

    /**
     * The repository logs objects through this text after reads and writes.
     */
    @Override
    public String toString() {
        return "UserSettings [locale=" + locale + ", isDownloadOverMobileEnabled=" + isDownloadOverMobileEnabled + ", isSilentInstallationEnabled="
                + isSilentInstallationEnabled + "]";
    }
}
