/*
 * Outgoing port for storing and querying domain updates without exposing Spring Data: lookups by
 * id with or without product code, single and batch saves, disabling by product or server state,
 * checks for downloading, pending and installing updates, and bulk state changes such as pausing
 * downloads.
 */
package com.dranobex.download.client.update.application.port.out;

import com.dranobex.download.client.product.domain.NotificationSource;
import com.dranobex.download.client.update.domain.Update;

import java.time.LocalDateTime;
import java.util.Collection;

public interface UpdateRepository {

    Update findUpdateById(final String id);

    /**
     * Narrows the lookup to the given product as well as the id.
     */
    Update findUpdateById(final String id, final String productCode);

    Collection<Update> findAll();

    Collection<Update> findActive();

    Collection<Update> findToBeDisabledForProduct(final String productCode);

    Update save(Update update);

    /**
     * Kept apart from save, so only the sync date is written for this update.
     */
    void setProfileDataServerSyncDate(Update update, LocalDateTime syncDate);

    Update save(final Update update, boolean forceOverrideTitle);

    Collection<Update> save(final Collection<Update> allUpdates);

    boolean disableUpdates(final Collection<Update> updates, boolean forceSet);

    boolean hasAnyUpdatesDownloading();

    boolean hasAnyUpdatesPendingInstall();

    boolean hasAnyUpdatesInstalling();

    boolean disableUpdatesNotActiveOnServer(final String productCode, final Collection<NotificationSource> source, final Collection<Update> updates);

    void resetWasFirstDueDateExpiredMessageDisplayedFlagForAllUpdates();

    void pauseDownloads();

    Collection<Update> findAllByAdditionalPropertyNameAndPropertyValue(String vcuId, String injectorId);

    void setInitializingUpdatesToInstalling();
}
