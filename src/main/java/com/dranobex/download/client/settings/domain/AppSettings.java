/*
 * Holds the region, API base URL, API key and a set of endpoint strings. JAXB binds these to an
 * XML document with root element AppSettings through the annotated setters. Instances are compared
 * and hashed by region and key alone.
 */
package com.dranobex.download.client.settings.domain;

import com.dranobex.download.client.support.ApplicationConstants;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Objects;

@XmlRootElement(name = "AppSettings")
public class AppSettings {
    private String region;
    private String dranobexApiUrl;
    private String apimKey;

    /**
     * The endpoint fields are set only through their setters, and both constructors leave them
     * null.
     */
    private String updateDranobexApiEndpoint;
    private String messageDranobexApiEndpoint;
    private String deviceDranobexApiEndpoint;
    private String eventDranobexApiEndpoint;
    private String versionDranobexApiEndpoint;
    private String pingDranobexApiEndpoint;
    private String settingsDranobexApiEndpoint;

    /**
     * JAXB needs this no-argument constructor to unmarshal. It presets only the region, so a
     * document without a Region element keeps the EU constant while URL and key stay null.
     */
    public AppSettings() {
        this.region = ApplicationConstants.REGION_EU;
    }

    /**
     * Unlike the no-argument constructor, this one sets URL and key to empty strings rather than
     * null, and it keeps a null region as given.
     */
    public AppSettings(String region) {
        this.region = region;
        this.dranobexApiUrl = "";
        this.apimKey = "";
    }

    public String getRegion() {
        return region;
    }

    /**
     * JAXB maps the Region element to this property through the annotation on the setter. The
     * other setters follow the same pattern with their own element names.
     */
    @XmlElement(name = "Region")
    public void setRegion(String region) {
        this.region = region;
    }

    public String getDranobexApiUrl() {
        return dranobexApiUrl;
    }

    @XmlElement(name = "DranobexApiUrl")
    public void setDranobexApiUrl(String dranobexApiUrl) {
        this.dranobexApiUrl = dranobexApiUrl;
    }

    public String getApimKey() {
        return apimKey;
    }

    @XmlElement(name = "ApimKey")
    public void setApimKey(String apimKey) {
        this.apimKey = apimKey;
    }

    public String getUpdateDranobexApiEndpoint() {
        return updateDranobexApiEndpoint;
    }

    @XmlElement(name = "UpdateDranobexApiEndpoint")
    public void setUpdateDranobexApiEndpoint(String updateDranobexApiEndpoint) {
        this.updateDranobexApiEndpoint = updateDranobexApiEndpoint;
    }

    public String getMessageDranobexApiEndpoint() {
        return messageDranobexApiEndpoint;
    }

    @XmlElement(name = "MessageDranobexApiEndpoint")
    public void setMessageDranobexApiEndpoint(String messageDranobexApiEndpoint) {
        this.messageDranobexApiEndpoint = messageDranobexApiEndpoint;
    }

    public String getDeviceDranobexApiEndpoint() {
        return deviceDranobexApiEndpoint;
    }

    @XmlElement(name = "DeviceDranobexApiEndpoint")
    public void setDeviceDranobexApiEndpoint(String deviceDranobexApiEndpoint) {
        this.deviceDranobexApiEndpoint = deviceDranobexApiEndpoint;
    }

    public String getEventDranobexApiEndpoint() {
        return eventDranobexApiEndpoint;
    }

    @XmlElement(name = "EventDranobexApiEndpoint")
    public void setEventDranobexApiEndpoint(String eventDranobexApiEndpoint) {
        this.eventDranobexApiEndpoint = eventDranobexApiEndpoint;
    }

    public String getVersionDranobexApiEndpoint() {
        return versionDranobexApiEndpoint;
    }

    @XmlElement(name = "VersionDranobexApiEndpoint")
    public void setVersionDranobexApiEndpoint(String versionDranobexApiEndpoint) {
        this.versionDranobexApiEndpoint = versionDranobexApiEndpoint;
    }

    public String getPingDranobexApiEndpoint() {
        return pingDranobexApiEndpoint;
    }

    @XmlElement(name = "PingDranobexApiEndpoint")
    public void setPingDranobexApiEndpoint(String pingDranobexApiEndpoint) {
        this.pingDranobexApiEndpoint = pingDranobexApiEndpoint;
    }

    public String getSettingsDranobexApiEndpoint() {
        return settingsDranobexApiEndpoint;
    }

    @XmlElement(name = "SettingsDranobexApiEndpoint")
    public void setSettingsDranobexApiEndpoint(String settingsDranobexApiEndpoint) {
        this.settingsDranobexApiEndpoint = settingsDranobexApiEndpoint;
    }

    /**
     * Hashes the same two fields that equals compares, so equal objects hash alike. Settings that
     * differ only in URL or endpoints compare equal and hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(region, apimKey);
    }

    @Override
    public boolean equals(Object obj) {
        // The pattern variable makes null or another type yield false. Objects.equals lets either
        // field be null, so two objects made by the no-argument constructor are equal: region
        // matches and both keys are null.
        return obj instanceof AppSettings other && (Objects.equals(region, other.region)
                && Objects.equals(apimKey, other.apimKey));
    }
}
