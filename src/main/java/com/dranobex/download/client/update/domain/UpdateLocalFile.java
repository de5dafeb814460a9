package com.dranobex.download.client.update.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The local path of a downloaded update's file; JAXB binds the field directly.
 */
@XmlRootElement(name = "UpdateLocalFile")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdateLocalFile {

    private String localPath;

    public UpdateLocalFile() {
    }

    public UpdateLocalFile(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return this.localPath;
    }
}
