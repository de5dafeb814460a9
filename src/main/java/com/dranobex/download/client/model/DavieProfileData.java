/*
 * JAXB binding for a Profiledata XML element that holds five plain string values: license number,
 * company name, VCI connection type, start time and language. The element names are given by
 * @XmlElement on the setters, and the getters just return the stored fields. No value is parsed or
 * checked, so StartTime stays whatever text arrived.
 */
package com.dranobex.download.client.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Profiledata")
public class DavieProfileData {

	private String licenseNumber;

	private String companyName;

	private String vciConnectionType;

	private String startTime;

	private String language;


	public String getLicenseNumber() {
		return licenseNumber;
	}

	@XmlElement(name = "LicenseNumber")
	public void setLicenseNumber(String licenseNumber) {
		this.licenseNumber = licenseNumber;
	}

	public String getCompanyName() {
		return companyName;
	}

	@XmlElement(name = "CompanyName")
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getVCIConnectionType() {
		return vciConnectionType;
	}

	@XmlElement(name = "VCIConnectionType")
	public void setVCIConnectionType(String vciConnectionType) {
		this.vciConnectionType = vciConnectionType;
	}

	public String getStartTime() {
		return startTime;
	}

	@XmlElement(name = "StartTime")
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getLanguage() {
		return language;
	}

	@XmlElement(name = "Language")
	public void setLanguage(String language) {
		this.language = language;
	}

	@Override
	public String toString() {
		// Prints every raw field, including the license number, under the label "ProfileData".
		return "ProfileData [LicenseNumber=" + licenseNumber + ", CompanyName=" + companyName + ", VCIConnectionType="
				+ vciConnectionType + ", StartTime=" + startTime + ", Language=" + language + "]";
	}
}
