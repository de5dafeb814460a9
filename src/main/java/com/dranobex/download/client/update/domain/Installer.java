/*
 * Describes one downloadable installer as a JPA embeddable value that Jackson can also read,
 * ignoring unknown JSON properties. Its fields are filled by setters, by JSON, or by copying from
 * a backoffice record in setValuesFromDranobexBackofficeInstaller. The raw arguments string is
 * parsed again on every call to getArgumentsMap. getInstallerType, findArgumentValue and the
 * manifest checks all read from that parsed map. Silent installation needs two flags to both be
 * true, and equality covers only six fields.
 */
package com.dranobex.download.client.update.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dranobex.download.client.support.ArgumentsProcessor;
import com.dranobex.download.client.update.adapter.dto.DranobexBackofficeInstaller;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Embeddable
@JsonIgnoreProperties(ignoreUnknown = true)
public class Installer {

    /**
     * Key whose value in the parsed arguments picks the installer type; the value must exactly
     * match an InstallerType constant name.
     */
    public static final String ARG_TYPE = "Type";
    public static final String ARG_DECRYPTION_KEY = "DecryptionKey";

    private static final Logger logger = LoggerFactory.getLogger(Installer.class);


    private String downloadUrl;
    private long fileSize;
    private String signature;

    /**
     * Persisted as the constant name, so renaming a SignatureType constant breaks stored rows,
     * while reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    @JsonProperty("signatureTypeId")
    private SignatureType signatureType;

    /**
     * Kept unparsed; nothing is cached, so a change made through setArguments shows up at once in
     * every map-based lookup.
     */
    private String arguments;

    private String localPath;

    private String informationUrl;

    @Column(length = 100_000)
    private String instructions;

    private boolean silentDownload;
    private boolean silentInstallation;

    /**
     * Not touched by the backoffice copy and false by default, so isSilentInstallation stays false
     * until setSilentInstallationEnabled(true) is called.
     */
    private boolean silentInstallationEnabled;

    private boolean forceInstallationAfterDeadline;

    /**
     * Leaves localPath and silentInstallationEnabled as they were and always resets the
     * forced-install flag. It assigns fileSize directly, without the clamp in setFileSize. An
     * unrecognised signature id becomes NONE.
     */
    public void setValuesFromDranobexBackofficeInstaller(DranobexBackofficeInstaller dranobexBackofficeInstaller) {
        this.downloadUrl = dranobexBackofficeInstaller.downloadUrl();
        this.fileSize = dranobexBackofficeInstaller.fileSize();
        this.signature = dranobexBackofficeInstaller.signature();
        this.signatureType = SignatureType.getSignatureTypeForId(dranobexBackofficeInstaller.signatureTypeId());
        this.arguments = dranobexBackofficeInstaller.arguments();
        this.informationUrl = dranobexBackofficeInstaller.informationUrl();
        this.instructions = dranobexBackofficeInstaller.instructions();
        this.silentDownload = dranobexBackofficeInstaller.silentDownload();
        this.silentInstallation = dranobexBackofficeInstaller.silentInstallation();
        this.forceInstallationAfterDeadline = false;
    }

    /**
     * Case-sensitive suffix test on the whole URL, so "SETUP.EXE" or "setup.exe?v=1" give false; a
     * null URL also gives false.
     */
    public boolean isSfxArchive() {
        return StringUtils.endsWith(downloadUrl, ".exe");
    }

    public boolean isManifest() {
        return StringUtils.endsWith(downloadUrl, ".xml");
    }

    public boolean isDavieManifest() {
        return getInstallerType() == InstallerType.DAVIE_MANIFEST;
    }

    public boolean isEcuSoftwareMetadata() {
        return getInstallerType() == InstallerType.ECU_SOFTWARE_METADATA;
    }

    /**
     * A Type argument always wins, and the URL suffix is checked only when no Type key exists. For
     * example, Type=MSI with a URL ending ".msp" yields MSI. An invalid Type value is logged and
     * yields UNKNOWN without falling back to the suffix. EXE, DAVIE_INSTALLER and both manifest
     * kinds come only from the Type argument.
     */
    public InstallerType getInstallerType() {
        Map<String, String> arguments = getArgumentsMap();
        if (arguments.containsKey(ARG_TYPE)) {
            String type = arguments.get(ARG_TYPE);
            try {
                return InstallerType.valueOf(type);
            } catch (Exception e) {
                logger.error("Invalid manifest type", e);
            }
        } else {
            if (StringUtils.endsWith(this.downloadUrl, ".msi")) {
                return InstallerType.MSI;
            }
            if (StringUtils.endsWith(this.downloadUrl, ".msp")) {
                return InstallerType.MSP;
            }
        }
        return InstallerType.UNKNOWN;
    }

    /**
     * Returns "" for both a missing key and a blank value such as "  ", so callers cannot tell the
     * two apart.
     */
    public String findArgumentValue(String argumentName) {
        String argumentValue = getArgumentsMap().get(argumentName);
        return StringUtils.isNotBlank(argumentValue) ? argumentValue : "";
    }

    /**
     * @return Parsed arguments in a key-value map.
     */
    public Map<String, String> getArgumentsMap() {
        return ArgumentsProcessor.parseParameters(this.arguments);
    }

    public String getFileName() {
        if (StringUtils.isBlank(this.downloadUrl)) {
            throw new IllegalArgumentException("Download URL cannot be blank");
        }
        try {
            URL url = new URL(downloadUrl);
            return FilenameUtils.getName(url.getPath());
        } catch (MalformedURLException ex) {
            logger.error("Invalid URL: {}", downloadUrl, ex);
            throw new IllegalArgumentException("Download URL is malformed", ex);
        }
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(final String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Clamps negative values to zero, so -1 is stored as 0.
     */
    public void setFileSize(long fileSize) {
        if (fileSize > 0) {
            this.fileSize = fileSize;
        } else {
            this.fileSize = 0;
        }
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public SignatureType getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(SignatureType signatureType) {
        this.signatureType = signatureType;
    }

    /**
     * Null is shown to callers as "", but the map lookups, equals and hashCode use the raw field,
     * so null and "" arguments compare as unequal.
     */
    public String getArguments() {
        return arguments != null ? arguments : "";
    }

    public void setArguments(final String arguments) {
        this.arguments = arguments;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(final String localPath) {
        this.localPath = localPath;
    }

    public String getInformationUrl() {
        return informationUrl;
    }

    public void setInformationUrl(String informationUrl) {
        this.informationUrl = informationUrl;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public boolean isSilentDownload() {
        return silentDownload;
    }

    public void setSilentDownload(boolean silentDownload) {
        this.silentDownload = silentDownload;
    }

    public boolean isSilentInstallation() {
        return silentInstallation && silentInstallationEnabled;
    }

    public void setSilentInstallation(boolean silentInstallation) {
        this.silentInstallation = silentInstallation;
    }

    /**
     * Clears only the enabling switch and keeps the requested silentInstallation flag, so
     * re-enabling restores the earlier behaviour.
     */
    public void disableSilentInstallation() {
        this.silentInstallationEnabled = false;
    }

    public void setSilentInstallationEnabled(boolean silentInstallationEnabled) {
        this.silentInstallationEnabled = silentInstallationEnabled;
    }

    public boolean shouldForceInstallationAfterDeadline() {
        return forceInstallationAfterDeadline;
    }

    public void setForceInstallationAfterDeadline(boolean forceInstallationAfterDeadline) {
        this.forceInstallationAfterDeadline = forceInstallationAfterDeadline;
    }

    /**
     * Built from the same six fields as equals, so installers differing only in instructions,
     * informationUrl or the silent or deadline flags are equal.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                fileSize,
                arguments,
                downloadUrl,
                signature,
                signatureType,
                localPath);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof Installer other && (fileSize == other.fileSize &&
                Objects.equals(arguments, other.arguments) &&
                Objects.equals(downloadUrl, other.downloadUrl) &&
                Objects.equals(signature, other.signature) &&
                Objects.equals(signatureType, other.signatureType) &&
                Objects.equals(localPath, other.localPath));
    }
}
