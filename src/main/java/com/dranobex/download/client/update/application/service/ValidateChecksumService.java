/*
 * Checks downloaded installer files against the hashes their update metadata expects. An Update
 * with no signature type, or NONE, passes without reading any file. A DAVIE_MANIFEST installer is
 * checked through its manifest's task data and every listed file under the installer folder; any
 * other installer is checked through its single local file. Each file check ends in isValid(File,
 * SignatureType, String), which picks the digest algorithm, hashes the file and compares hex
 * strings without regard to case. Hashing and lookup errors are logged and turned into false.
 */
package com.dranobex.download.client.update.application.service;

import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.update.adapter.out.DavieManifestRepository;
import com.dranobex.download.client.update.application.port.in.ValidateChecksumUseCase;
import com.dranobex.download.client.update.domain.DavieFile;
import com.dranobex.download.client.update.domain.DavieManifest;
import com.dranobex.download.client.update.domain.Installer;
import com.dranobex.download.client.update.domain.InstallerType;
import com.dranobex.download.client.update.domain.SignatureType;
import com.dranobex.download.client.update.domain.Update;
import com.dranobex.download.client.update.exception.MetadataConversionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Base64;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ValidateChecksumService implements ValidateChecksumUseCase {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final String fileNotFoundExceptionMessage = "Could not find installer file %s for Update %s";
    /**
     * Read once from ConfigurationService at construction. Manifest file paths are resolved
     * against it, while single installers use their own local path.
     */
    private String installerFilesFolder;
    private DavieManifestRepository davieManifestRepository;

    public ValidateChecksumService(DavieManifestRepository davieManifestRepository, ConfigurationService configurationService) {
        this.davieManifestRepository = davieManifestRepository;
        this.installerFilesFolder = configurationService.getInstallerFilesFolder();
    }

    @Override
    public boolean isValid(Update update) {
        Installer installer = update.getInstaller();
        if (installer.getSignatureType() == null || installer.getSignatureType() == SignatureType.NONE) {
            return true;
        }

        return InstallerType.DAVIE_MANIFEST == installer.getInstallerType()
                ? isDavieManifestValid(update)
                : isUpdateValid(update);
    }

    public boolean isValid(DavieManifest davieManifest) {
        // && skips the file checks when the task data fails. allMatch stops at the first mismatch
        // and is true for an empty file list; the files may be hashed in parallel.
        return isValid(davieManifest.getTaskData())
                && davieManifest.getFiles().parallelStream().allMatch(this::isValid);
    }

    @Override
    public boolean isValid(DavieFile davieFile) {
        // Manifest files are always checked with SHA-256, whatever the Update's own signature
        // type, at the destination path joined to the installer folder.
        File file = Paths.get(installerFilesFolder, davieFile.getDestinationPath()).toFile();
        return isValid(file,
                SignatureType.SHA256,
                davieFile.getSignature());
    }

    @Override
    public boolean isValid(File file, SignatureType signatureType, String expectedHash) {
        try {
            if (signatureType == null || SignatureType.NONE == signatureType) {
                return true;
            }

            if (SignatureType.AZURE_MD5 == signatureType) {
                // Azure gives the MD5 as Base64 of the 16 raw digest bytes (24 characters).
                // Decoding and hex-encoding yields the 32-character form that the MD5 digest below
                // produces.
                String convertedExpectedHash = convertFromAzureMd5ToMd5(expectedHash);
                return validateFile(
                        file,
                        getMessageDigestAlgorithms(SignatureType.MD5),
                        convertedExpectedHash
                );
            }

            return validateFile(
                    file,
                    getMessageDigestAlgorithms(signatureType),
                    expectedHash
            );
        } catch (Exception e) {
            // Any exception lands here, including malformed Base64 in an AZURE_MD5 hash or an
            // unsupported signature type, and the file is reported invalid.
            logger.error(file + " failed checksum validation", e);
        }
        return false;
    }

    private boolean isUpdateValid(Update update) {
        try {
            File installerFile = getInstallerFileForUpdate(update);
            Installer installer = update.getInstaller();
            return isValid(installerFile, installer.getSignatureType(), installer.getSignature());
        } catch (IOException e) {
            logger.error("Failed to get installer for update", e);
        }
        return false;
    }

    private boolean isDavieManifestValid(Update update) {
        try {
            DavieManifest manifest = davieManifestRepository.getMetadata(update);
            // A null manifest counts as invalid rather than as nothing to check.
            return manifest != null && isValid(manifest);
        } catch (MetadataConversionException e) {
            logger.error("Failed to get DAVIE manifest", e);
        }
        return false;
    }

    private String convertFromAzureMd5ToMd5(String azureMd5Hash) {
        byte[] decodedSignature = Base64.getDecoder().decode(azureMd5Hash);
        return Hex.encodeHexString(decodedSignature);
    }

    /**
     * Maps a signature type to its Java digest algorithm name. AZURE_MD5 reaches here only as MD5,
     * after conversion, and any other unlisted type throws.
     */
    private String getMessageDigestAlgorithms(SignatureType signatureType) {
        switch (signatureType) {
            case SHA1: {
                return "SHA-1";
            }
            case SHA256: {
                return "SHA-256";
            }
            case MD5: {
                return "MD5";
            }
            default:
                throw new IllegalArgumentException("Unsupported signature type: " + signatureType);
        }
    }

    private File getInstallerFileForUpdate(Update update) throws IOException {
        // A blank path is a missing file, so isUpdateValid answers false.
        if (StringUtils.isBlank(update.getInstaller().getLocalPath())) {
            throw new FileNotFoundException("installerLocalPath is blank");
        }

        File installerFile = Paths.get(update.getInstaller().getLocalPath()).toFile();

        if (installerFile == null) {
            throw new NullPointerException("installerLocal is null");
        }

        // A path that names no existing file also throws FileNotFoundException, with the path and
        // update id in the message, which isUpdateValid turns into false.
        if (!installerFile.exists()) {
            throw new FileNotFoundException(String.format(fileNotFoundExceptionMessage, installerFile.toString(),
                    update.getId()));
        }
        return installerFile;
    }

    private boolean validateFile(File file, String messageDigestAlgorithm, String expectedHash) throws IOException {
        boolean isValid = false;
        // A null or missing file returns false without hashing or logging. Manifest files take
        // this route, since nothing checks that they exist beforehand.
        if (file != null && file.exists()) {
            String actualHash = new DigestUtils(messageDigestAlgorithm).digestAsHex(file);
            // Hex digests are compared ignoring case, so an expected hash in upper case still
            // matches; a null expected hash never matches.
            isValid = StringUtils.equalsIgnoreCase(expectedHash, actualHash);
            if (!isValid) {
                logger.debug(
                        "Checksum failed! Expected hash: {}, actual hash: {} at path {}",
                        expectedHash, actualHash, file.getAbsolutePath()
                );
            }
        }
        return isValid;
    }
}
