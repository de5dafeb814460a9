package com.dranobex.download.client.update.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Transient;

import java.text.DecimalFormat;
import java.time.Duration;
import java.util.Objects;

/**
 * Embedded into its owning entity's table. Every non-transient field becomes a column there.
 */
@Embeddable
public class DownloadStatus {

    public static final String DEFAULT_REMAINING_TIME_FORMATTED = "00:00:00";

    /**
     * Store the last download error.
     */
    @Column(length = 100000)
    private String lastDownloadError;
    /**
     * Store the value after it has been formated.
     */
    @Column(length = 100)
    private String remainingTimeFormatted;
    private double currentDownloadSpeedInBytesPerSec;
    private long totalSizeInBytes;
    private long bytesDownloaded;
    private int percentDownloaded;
    private long remainingTimeInSeconds;
    /**
     * Not persisted. It is rebuilt by setInitialValues, which the constructor runs on every
     * instance, including ones loaded by JPA.
     */
    @Transient
    private DecimalFormat decimalFormat;
    
    /**
     * No args constructor; sets the initial values.
     */
    public DownloadStatus() {
        // The formatter must exist before any call to setRemainingTimeInSeconds, because that call
        // formats the time.
        setInitialValues();
    }
    
    /**
     * Set the values into their initial state.
     */
    public void setInitialValues() {
        // This must run before formatEstimatedTime at the end. The pattern "00" pads to two
        // digits, so 5 becomes "05".
        this.decimalFormat = new DecimalFormat("00");
        this.lastDownloadError = "";
        this.currentDownloadSpeedInBytesPerSec = 0D;
        this.totalSizeInBytes = 0L;
        this.bytesDownloaded = 0L;
        this.percentDownloaded = 0;
        this.remainingTimeInSeconds = 0L;
        // With zero seconds this sets the formatted time to "00:00:00", the same as
        // DEFAULT_REMAINING_TIME_FORMATTED.
        this.formatEstimatedTime();
    }

    /**
     * Computes the percentage of the downloaded bytes size.
     * 
     */
    public void computePercentDownloaded() {
        // Float division: 512 of 2048 bytes gives 25. While the total is still unknown (0), the
        // percentage is 0.
        float perc = this.getTotalSizeInBytes() > 0 ? (((float) this.getBytesDownloaded() / this.getTotalSizeInBytes()) * 100) : 0;
        this.setPercentDownloaded(Math.round(perc));
    }
    
    /**
     * Computes the remaining time to finish the download.
     * 
     */
    public void computeRemainingTime() {
        long remainingBytes = this.totalSizeInBytes - this.bytesDownloaded;
        // Nothing left to fetch, or a speed under 1 byte per second, gives 0 instead of dividing
        // by zero or producing a huge estimate.
        if (remainingBytes < 1 || this.currentDownloadSpeedInBytesPerSec < 1D) {
            this.setRemainingTimeInSeconds(0L);
            return;
        }

        // Partial seconds round up: 1,000,000 bytes at 300,000 bytes/s is 3.33 seconds, reported
        // as 4.
        double estimatedSeconds = remainingBytes / this.currentDownloadSpeedInBytesPerSec;
        this.setRemainingTimeInSeconds((long) Math.ceil(estimatedSeconds));
    }

    /**
     * @return the lastDownloadError
     */
    public String getLastDownloadError() {
        return lastDownloadError;
    }

    /**
     * @param lastDownloadError the lastDownloadError to set
     */
    public void setLastDownloadError(String lastDownloadError) {
        this.lastDownloadError = lastDownloadError;
    }

    /**
     * @return the currentDownloadSpeedInBytesPerSec
     */
    public double getCurrentDownloadSpeedInBytesPerSec() {
        return currentDownloadSpeedInBytesPerSec;
    }

    /**
     * @param currentDownloadSpeedInBytesPerSec the currentDownloadSpeedInBytesPerSec to set
     */
    public void setCurrentDownloadSpeedInBytesPerSec(double currentDownloadSpeedInBytesPerSec) {
        // Negative speeds are clamped to 0.
        this.currentDownloadSpeedInBytesPerSec = (currentDownloadSpeedInBytesPerSec < 0D)
                        ? 0D : currentDownloadSpeedInBytesPerSec;
    }

    /**
     * @return the totalSizeInBytes
     */
    public long getTotalSizeInBytes() {
        return totalSizeInBytes;
    }

    /**
     * @param totalSizeInBytes the totalSizeInBytes to set
     */
    public void setTotalSizeInBytes(long totalSizeInBytes) {
        this.totalSizeInBytes = totalSizeInBytes;
    }

    /**
     * @return the bytesDownloaded
     */
    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    /**
     * @param bytesDownloaded the bytesDownloaded to set
     */
    public void setBytesDownloaded(long bytesDownloaded) {
        this.bytesDownloaded = bytesDownloaded;
    }

    /**
     * @return the percentDownloaded
     */
    public int getPercentDownloaded() {
        return percentDownloaded;
    }

    /**
     * @param percentDownloaded the percentDownloaded to set
     */
    public void setPercentDownloaded(int percentDownloaded) {
        this.percentDownloaded = percentDownloaded;
    }

    /**
     * @return the remainingTimeInSeconds
     */
    public long getRemainingTimeInSeconds() {
        return remainingTimeInSeconds;
    }

    /**
     * @param remainingTimeInSeconds the remainingTimeInSeconds to set
     */
    public void setRemainingTimeInSeconds(long remainingTimeInSeconds) {
        this.remainingTimeInSeconds = remainingTimeInSeconds;
        // Keeps the formatted text in step with the seconds. Setting remainingTimeFormatted
        // directly does not change the seconds.
        this.formatEstimatedTime();
    }    

    /**
     * @return the remainingTimeFormatted
     */
    public String getRemainingTimeFormatted() {
        return remainingTimeFormatted;
    }

    /**
     * @param remainingTimeFormatted the remainingTimeFormatted to set
     */
    public void setRemainingTimeFormatted(String remainingTimeFormatted) {
        this.remainingTimeFormatted = remainingTimeFormatted;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // decimalFormat is left out of both hashCode and equals.
        return Objects.hash(bytesDownloaded, currentDownloadSpeedInBytesPerSec, lastDownloadError, percentDownloaded,
                        remainingTimeFormatted, remainingTimeInSeconds, totalSizeInBytes);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DownloadStatus other = (DownloadStatus) obj;
        return bytesDownloaded == other.bytesDownloaded
                        && currentDownloadSpeedInBytesPerSec == other.currentDownloadSpeedInBytesPerSec
                        && Objects.equals(lastDownloadError, other.lastDownloadError)
                        && percentDownloaded == other.percentDownloaded
                        && Objects.equals(remainingTimeFormatted, other.remainingTimeFormatted)
                        && remainingTimeInSeconds == other.remainingTimeInSeconds
                        && totalSizeInBytes == other.totalSizeInBytes;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "DownloadStatus [lastDownloadError=" + lastDownloadError + ", currentDownloadSpeedInMbps="
                        + currentDownloadSpeedInBytesPerSec
                        + ", totalSizeInBytes=" + totalSizeInBytes + ", bytesDownloaded=" + bytesDownloaded
                        + ", percentDownloaded=" + percentDownloaded + ", remainingTimeInSeconds="
                        + remainingTimeInSeconds + ", remainingTimeFormatted=" + remainingTimeFormatted + "]";
    }
    
    /**
     * Format the estimated time.
     * 
     */
    private void formatEstimatedTime() {
        // Whole days count as hours, so 90061 seconds (1 day, 1 hour, 1 minute, 1 second) is
        // shown as "25:01:01".
        Duration remainingTimeDuration = Duration.ofSeconds(this.remainingTimeInSeconds);
        String remainingTimeFormatted = String.format("%s:%s:%s", 
                this.decimalFormat.format(remainingTimeDuration.toHours()),
                this.decimalFormat.format(remainingTimeDuration.toMinutesPart()),
                this.decimalFormat.format(remainingTimeDuration.toSecondsPart()));
        this.setRemainingTimeFormatted(remainingTimeFormatted);
    }

}
