/*
 * Lifecycle states of an update, with fixed groups that callers can test membership against. The
 * groups overlap: NEW, DOWNLOAD_FAILED, DOWNLOAD_PAUSED and FAIL_CHECKSUM are both pending
 * download and downloading. Each group is a fixed-size list from Arrays.asList, so add or remove
 * throws while set still changes the shared list.
 */
package com.dranobex.download.client.update.domain;

import java.util.Arrays;
import java.util.Collection;

public enum Status {
    NEW,
    ANNOUNCEMENT_READ,
    DOWNLOADING,
    DOWNLOAD_PAUSED,
    DOWNLOAD_FAILED,
    PENDING_INSTALL,
    INITIALIZING,
    INSTALLING,
    INSTALLED,
    INSTALLATION_FAILED,
    INSTALLATION_CANCELED,
    FAIL_CHECKSUM,
    INACTIVE;

    public static final Collection<Status> PENDING_DOWNLOAD_STATUSES = Arrays.asList(
            NEW,
            DOWNLOAD_FAILED,
            DOWNLOAD_PAUSED,
            FAIL_CHECKSUM
    );

    /**
     * The pending-download states plus DOWNLOADING.
     */
    public static final Collection<Status> DOWNLOADING_STATUSES = Arrays.asList(
            NEW,
            DOWNLOADING,
            DOWNLOAD_FAILED,
            DOWNLOAD_PAUSED,
            FAIL_CHECKSUM
    );

    /**
     * Failed or canceled installations count as still pending, which lets them be retried.
     */
    public static final Collection<Status> PENDING_INSTALL_STATUSES = Arrays.asList(
            PENDING_INSTALL,
            INSTALLATION_CANCELED,
            INSTALLATION_FAILED
    );

    public static final Collection<Status> INSTALLING_STATUSES = Arrays.asList(
            INITIALIZING,
            INSTALLING
    );

    /**
     * INSTALLED is here but INSTALLATION_FAILED is not.
     */
    public static final Collection<Status> CANNOT_DISABLE_STATUSES = Arrays.asList(
            INACTIVE,
            INSTALLING,
            INSTALLED
    );

}
