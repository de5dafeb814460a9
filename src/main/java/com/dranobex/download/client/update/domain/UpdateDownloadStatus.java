/*
 * Pairs an update's status with its download progress as a JAXB root element. Binding is on the
 * private fields, not through the getters.
 */
package com.dranobex.download.client.update.domain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Objects;

@XmlRootElement(name = "UpdateDownloadStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdateDownloadStatus {

    private Status status;

    private DownloadStatus downloadStatus;

    /**
     * JAXB needs a no-argument constructor to create instances when unmarshalling.
     */
    public UpdateDownloadStatus() {
    }

    public UpdateDownloadStatus(Status status, DownloadStatus downloadStatus) {
        this.status = status;
        this.downloadStatus = downloadStatus;
    }

    public Status getStatus() {
        return this.status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public DownloadStatus getDownloadStatus() {
        return this.downloadStatus;
    }

    public void setDownloadStatus(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.downloadStatus, this.status);
    }

    @Override
    public boolean equals(Object obj) {
        // Enum statuses are compared by identity; download progress is compared with
        // DownloadStatus.equals, which is null-tolerant through Objects.equals.
        return obj instanceof UpdateDownloadStatus other &&
                ((this.status == other.status) && Objects.equals(this.downloadStatus, other.downloadStatus));
    }
}
