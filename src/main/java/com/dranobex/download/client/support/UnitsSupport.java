/*
 * Formats a byte count as human-readable text, picking gigabytes, megabytes, kilobytes or bytes by
 * 1024-based thresholds and rounding to one decimal, upward, through a shared DecimalFormat.
 */
package com.dranobex.download.client.support;

import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnitsSupport {
    private static final Logger logger = LoggerFactory.getLogger(UnitsSupport.class);
    private static final DecimalFormat downloadSizeDecimalFormat = new DecimalFormat("#.#");

    static {
        // Rounding UP moves away from zero, so 1025 bytes (about 1.001 KB) shows as 1.1, never
        // below the true size.
        downloadSizeDecimalFormat.setRoundingMode(RoundingMode.UP);
    }

    private UnitsSupport() {
    }

    public static String getFormattedFileSize(long fileSizeInBytes) {
        String formattedFileSize = "-";
        try {
            if (fileSizeInBytes >= 1073741824L) {
                formattedFileSize = getFormattedRoundedValue(fileSizeInBytes / 1073741824F) + ApplicationConstants.GIGABYTE_LABEL;
            } else if (fileSizeInBytes >= 1048576) {
                formattedFileSize = getFormattedRoundedValue(fileSizeInBytes / 1048576F) + ApplicationConstants.MEGABYTE_LABEL;
            } else if (fileSizeInBytes >= 1024) {
                formattedFileSize = getFormattedRoundedValue(fileSizeInBytes / 1024F) + ApplicationConstants.KILOBYTE_LABEL;
            } else {
                // Values under 1024, including negatives, are printed as whole bytes, such as 512
                // Bytes.
                formattedFileSize = fileSizeInBytes + " Bytes";
            }
        } catch (Exception e) {
            logger.error("Error occured while formatting download size: " + e.getMessage(), e);
        }

        return formattedFileSize;
    }

    private static String getFormattedRoundedValue(float value) {
        String formatted = downloadSizeDecimalFormat.format(value);

        // The #.# pattern drops a zero fraction, so exactly 1048576 bytes gives 1 followed by the
        // space and the megabyte label.
        return formatted.endsWith(".0") ? formatted.replaceAll(".0", " ") : formatted + " ";
    }
}
