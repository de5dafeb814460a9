/*
 * Loads two XML documents through JAXB and keeps the results in memory: the profile data and the
 * diagnostic content types, each read from a location supplied by ConfigurationService. The
 * getters read lazily, so the first call that finds its field still null unmarshals the file, and
 * a failed read leaves the field null so the next call tries again. Writing diagnostic content
 * marshals straight to the file and does not touch the cached field, so a getter returns the new
 * content only if nothing was cached before. A separate in-memory map collects key/value profile
 * entries that this class does not write to disk.
 */
package com.dranobex.download.client.dao;

import com.dranobex.download.client.model.DavieProfileData;
import com.dranobex.download.client.model.DiagnosticContent;
import com.dranobex.download.client.service.ConfigurationService;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CustomProfileDataDAO {

    private final Logger log = LoggerFactory.getLogger(CustomProfileDataDAO.class);
    /**
     * Both root types are registered in every JAXBContext built here, so the same context setup
     * serves either document; a new context is built on each read and write.
     */
    private static Class[] classes = {DavieProfileData.class, DiagnosticContent.class};
    private DavieProfileData davieProfileData;
    private DiagnosticContent diagnosticContentTypes;
    private ConfigurationService configurationService;

    /**
     * Holds entries added through addProfileData. getProfileData hands out this same map, so
     * callers see later additions and can change it. A repeated key replaces its earlier value.
     */
    private Map<String, String> profileData;

    public CustomProfileDataDAO(ConfigurationService configurationService) {
        this.configurationService = configurationService;
        this.profileData = new HashMap<>();
    }

    /**
     * The file is never created here: if it does not exist or setWritable fails, nothing is
     * written and only an error is logged. The cached diagnosticContentTypes field is left as it
     * was. Synchronized on this instance, so two calls cannot marshal into the file at the same
     * time.
     */
    public synchronized boolean writeDiagnosticContentTypesToFile(DiagnosticContent diagnosticContent) {
        boolean success = true;

        try {
            JAXBContext context = JAXBContext.newInstance(classes);
            Marshaller m = context.createMarshaller();

            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

            File file = new File(configurationService.getDiagnosticContent());
            // setWritable(true) both tries to grant write permission and reports whether that
            // worked, so a file whose permission cannot be changed is skipped.
            if (file.exists() && file.setWritable(true)) {
                m.marshal(diagnosticContent, file);
            } else {
                log.error("Either file does not exist or cannot be written.");
            }
        } catch (Exception e) {
            log.error("Error occured while trying to write Diagnostic Content Types:" + e.getMessage(), e);
            success = false;
        }

        return success;
    }

    public void addProfileData(String key, String value) {
        profileData.put(key, value);
    }

    public Map<String, String> getProfileData() { return profileData; }

    /**
     * Reads the file only while the field is null. Once a read succeeds, later calls return the
     * cached object even if the file changes.
     */
    public DavieProfileData getDavieProfileData() {
        if (davieProfileData == null) {
            readDavieProfileDataFromFile();
        }

        return davieProfileData;
    }
    public DiagnosticContent getDiagnosticContentTypes() {
        if (diagnosticContentTypes == null) {
            readDiagnosticContentTypesFromFile();
        }

        return diagnosticContentTypes;
    }

    /**
     * The getter ignores the return value, so success is visible only through the field being set.
     * The profile data location arrives from ConfigurationService as a File, while the diagnostic
     * content path arrives as a String.
     */
    private boolean readDavieProfileDataFromFile() {
        try {
            JAXBContext jc = JAXBContext.newInstance(classes);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            File file = configurationService.getProfileData();
            if (file.exists() && file.setReadable(true)) {
                // Bytes are decoded as UTF-8 before JAXB sees them, so any encoding declared in
                // the XML does not apply. try-with-resources closes both streams.
                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                     Reader reader = new InputStreamReader(bis, StandardCharsets.UTF_8)) {

                    davieProfileData = (DavieProfileData) unmarshaller.unmarshal(reader);
                }

                return true;
            }
            log.error("Error to read Profile Data: "+file.getAbsolutePath()+" not found or cannot be read");
            return false;
        } catch (Exception e) {
            log.error("Error to read Profile Data: "+e.getMessage(), e);
            return false;
        }
    }


    /**
     * Same steps as readDavieProfileDataFromFile, applied to the diagnostic content file. Any
     * exception, including a ClassCastException when the root element is a DavieProfileData, is
     * logged and leaves the field null.
     */
    private boolean readDiagnosticContentTypesFromFile() {
        try {
            JAXBContext jc = JAXBContext.newInstance(classes);
            Unmarshaller unmarshaller = jc.createUnmarshaller();

            File file = new File(configurationService.getDiagnosticContent());
            if (file.exists() && file.setReadable(true)) {
                try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                    Reader reader = new InputStreamReader(bis, StandardCharsets.UTF_8)) {

                    diagnosticContentTypes = (DiagnosticContent) unmarshaller.unmarshal(reader);
                }

                log.debug("Read {}", file);

                return true;
            }
            log.error("Error to read Diagnostic Content Types: "+file.getAbsolutePath()+" not found or cannot be read");
            return false;
        } catch (Exception e) {
            log.error("Error to read Diagnostic Content Types:" + e.getMessage(),e);
            return false;
        }

    }
}
