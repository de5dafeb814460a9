/*
 * Describes one installer run: product code, update id, package update id, installer path,
 * arguments and exit code. It is bound to an Installation XML root and is Serializable. isValid
 * gates the run by checking the ids, that the installer file exists and its extension. After the
 * run, the exit code decides isRebootRequired, and getFileName builds the ".pdc" name from product
 * code and update id.
 */
package com.dranobex.download.client.model;

import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.JsonSupport;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name = "Installation")
public class Installation implements Serializable 
{
  
  private static final Logger logger = LoggerFactory.getLogger(Installation.class);

	private static final long serialVersionUID = -1732622534012386026L;

	public static final String FILE_EXTENSION = ".pdc";
	
	/**
	 * DRANOBEX Product Code.
	 */
	private String productCode;
	
	/**
	 * DRANOBEX Update ID.
	 */
	private String updateId;
	
	/**
	 * DRANOBEX Update ID for package update.
	 */
	private String packageUpdateId;

	/**
	 * Full local path for the installer file (<code>.msi</code>, <code>.msp</code> or <code>.exe</code>).
	 */
	private String installerPath;
	
	/**
	 * Installer arguments used as is, when performing installation.
	 */
	private String installerArguments;
	
	/**
	 * Installation package exit code.
	 */
	private int exitCode;
	
	/**
	 * Leaves exitCode at 0, unlike the full constructor, which sets -1.
	 */
	public Installation() {
	}
	
	public Installation(String productCode, String updateId, String packageUpdateId, String installerPath, String installerArguments) {
		this.productCode = productCode;
		this.updateId = updateId;
		this.packageUpdateId = packageUpdateId;
		this.installerPath = installerPath;
		this.installerArguments = installerArguments;
		// -1 is neither 3010 nor 4010, so a fresh installation never reports that a reboot is
		// required.
		this.exitCode = -1;
	}
	
	public boolean isValid() {
		// All four checks must pass. They short-circuit, so the disk is only touched after the
		// product code and update id pass.
		return isProductCodeValid() 
		    && isUpdateIdValid() 
		    && isInstallerPathValid() 
		    && isInstallerExtensionValid();
	}
	
	private boolean isProductCodeValid() {
		return StringUtils.isNotBlank(productCode);
	}
	
	private boolean isInstallerPathValid() {
		boolean isInstallerPathValid = false;
		
		// A blank path fails without touching the disk, and a directory fails isFile.
		if (StringUtils.isNotBlank(getInstallerPath())) {
			File file = new File(getInstallerPath());
			
			isInstallerPathValid = file.exists() && file.isFile();
		}
		
		return isInstallerPathValid;
	}
	
	private boolean isUpdateIdValid() {
		// Uses the getUpdateId fallback. isDigits rejects null and empty text, so "1234" passes
		// while "12a" and "" fail.
		return NumberUtils.isDigits(getUpdateId());
	}
	
	private boolean isInstallerExtensionValid() {
		String fileExtension = getInstallerExtension();
		
		// The last three characters, lowercased, must equal one of the three installer type
		// constants. For example, "C:\\Setup.MSI" yields "msi".
		return ApplicationConstants.INSTALLATION_TYPE_MSI.equals(fileExtension) 
		    || ApplicationConstants.INSTALLATION_TYPE_MSP.equals(fileExtension) 
		    || ApplicationConstants.INSTALLATION_TYPE_EXE.equals(fileExtension);
	}
	
	public boolean isSilentInstallation() {
		// StringUtils.contains returns false when installerArguments is null.
		return StringUtils.contains(installerArguments, ApplicationConstants.SILENT_INSTALLATION_ARGUMENT);
	}

	public boolean isRebootRequired() {
		// Only exit codes 3010 and 4010 count as needing a reboot.
		return (exitCode == 3010) || (exitCode == 4010);
	}
	
	public String getInstallerExtension() {
		return getFileExtension(getInstallerPath());
	}
	
	public String getProductCode() {
		return productCode;
	}
	
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	
	public String getUpdateId() {
		// When updateId is blank, packageUpdateId is returned instead, so the validation and
		// file-name code may really be using the package id.
		return StringUtils.isNotBlank(updateId) ? updateId : packageUpdateId;
	}

	public void setUpdateId(String updateId) {
		this.updateId = updateId;
	}
	
	public String getPackageUpdateId() {
		return packageUpdateId;
	}
	
	public void setPackageUpdateId(String packageUpdateId) {
		this.packageUpdateId = packageUpdateId;
	}
	
	public String getInstallerPath() {
		return installerPath;
	}

	public void setInstallerPath(String installerPath) {
		this.installerPath = installerPath;
	}
	
	public String getInstallerArguments() {
		return installerArguments;
	}

	public void setInstallerArguments(String installerArguments) {
		// Null is stored as "", but the full constructor keeps null as given.
		this.installerArguments = installerArguments != null ? installerArguments : "";
	}

	public int getExitCode() {
		return exitCode;
	}

	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	public static String getFileName(String productCode, String updateId) {
		// For example, "ABC" and "42" give "ABC-42.pdc". A null part appears as the text "null".
		return productCode + "-" + updateId + FILE_EXTENSION;
	}

	private String getFileExtension(String installerPath) {
		// Takes the last three characters without looking for a dot. "setup.exe" gives "exe",
		// while "ab" or a blank path gives null.
		return StringUtils.isNotBlank(installerPath) && installerPath.length() >= 3 ? installerPath.substring(installerPath.length() - 3).toLowerCase(Locale.ROOT) : null;
	}

	@Override
	public int hashCode() {
		// Leaves out packageUpdateId, which equals does compare. Equal objects still hash alike
		// because every field hashed here is also compared there.
		return Objects.hash(exitCode, updateId, installerArguments, installerPath, productCode);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof Installation other)
    		&& (exitCode == other.exitCode
    				&& Objects.equals(updateId, other.updateId)
    				&& Objects.equals(packageUpdateId, other.packageUpdateId)
    				&& Objects.equals(installerArguments, other.installerArguments)
    				&& Objects.equals(installerPath, other.installerPath)
    				&& Objects.equals(productCode, other.productCode));
	}

	@Override
	public String toString() {
	  try {
      // JSON is tried first. The fallback text leaves out packageUpdateId.
      return "Installation: " + JsonSupport.convertToJson(this);
    } catch (Exception e) {
      logger.error("Failed to convert to JSON. Using fallback.", e);
      return "Installation [productCode=" + productCode + ", updateId=" + updateId
        + ", installerPath=" + installerPath + ", installerArguments=" + installerArguments + ", exitCode=" + exitCode
        + "]";
    }
	}
	
}
