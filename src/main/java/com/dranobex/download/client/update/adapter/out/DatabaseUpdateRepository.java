/*
 * Spring Data-backed UpdateRepository, marked @Primary so it is the bean chosen wherever several
 * UpdateRepository beans could be injected. Most methods delegate to derived queries on
 * CrudUpdateRepository. The others add null and empty guards, optional save logging, bulk status
 * changes in transactions, and disabling that can remove installer files and publishes an
 * UpdateChangedEvent per disabled update.
 */
package com.dranobex.download.client.update.adapter.out;

import com.dranobex.download.client.event.UpdateChangedEvent;
import com.dranobex.download.client.product.application.port.out.ProductRepository;
import com.dranobex.download.client.product.domain.NotificationSource;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.FileUtils;
import com.dranobex.download.client.update.application.port.out.CrudUpdateRepository;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Status;
import com.dranobex.download.client.update.domain.Update;

import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Primary;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Primary
public class DatabaseUpdateRepository implements UpdateRepository {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private CrudUpdateRepository crudUpdateRepository;
    private ApplicationEventPublisher eventPublisher;
    private FileUtils fileUtils;

    @Autowired
    public DatabaseUpdateRepository(CrudUpdateRepository crudUpdateRepository, ProductRepository productRepository, ApplicationEventPublisher eventPublisher,
                                    FileUtils fileUtils, ConfigurationService configurationService) {
        this.crudUpdateRepository = crudUpdateRepository;
        this.eventPublisher = eventPublisher;
        this.fileUtils = fileUtils;
    }

    @Override
    public Update findUpdateById(String updateId) {
        // Not-found yields null rather than an Optional, so callers must null-check.
        return crudUpdateRepository.findById(updateId).orElse(null);
    }

    @Override
    public Update findUpdateById(String productCode, String updateId) {
        return crudUpdateRepository.findByIdAndProductProductCode(updateId, productCode).orElse(null);
    }

    public Collection<Update> findAll() {
        // Collects the Iterable into an unmodifiable list through a parallel stream.
        return StreamSupport.stream(crudUpdateRepository.findAll().spliterator(), true).toList();
    }

    @Override
    public Collection<Update> findActive() {
        return crudUpdateRepository.findAllByStatusNot(Status.INACTIVE);
    }

    @Override
    public Collection<Update> findToBeDisabledForProduct(String productCode) {
        // Excludes updates that are INSTALLING or INSTALLED.
        return crudUpdateRepository.findAllByProductProductCodeAndStatusNotIn(productCode, Arrays.asList(Status.INSTALLING, Status.INSTALLED));
    }

    @Override
    public Update save(Update update, boolean logSavedUpdate) {
        Update saved = null;

        if (update != null) {
            saved = crudUpdateRepository.save(update);
            if (logSavedUpdate) {
                logger.info("Saved: {}", saved);
            }
        }

        return saved;
    }

    @Override
    public Update save(Update update) {
        return save(update, true);
    }

    @Override
    public void setProfileDataServerSyncDate(Update update, LocalDateTime syncDate) {
        // Writes the sync date through a query keyed by the update's product code and id.
        crudUpdateRepository.setProfileDataServerSyncDate(update.getProductCode(), update.getId(), syncDate);
    }

    @Override
    public Collection<Update> save(Collection<Update> updates) {
        Iterable<Update> saved = Collections.emptyList();
        if (updates != null && !updates.isEmpty()) {
            saved = crudUpdateRepository.saveAll(updates);
            logger.debug("Saved: {}", saved);
        }

        return StreamSupport.stream(saved.spliterator(), true).toList();
    }

    @Override
    public boolean disableUpdates(Collection<Update> updates, boolean removeInstallers) {
        boolean success = (updates == null || updates.isEmpty());
        if (updates != null && !updates.isEmpty()) {
            Collection<Update> disabled = new ArrayList<>();
            updates.stream()
                    .filter(Update::canBeDisabled)
                    .forEach(u -> {
                        if (removeInstallers) {
                            fileUtils.removeUpdateFiles(u);
                        }
                        u.disable();
                        disabled.add(u);
                    });
            save(disabled);

            // Only UpdateChangedEvent is published here, with no DataRefreshedEvent.
            disabled.forEach(u -> eventPublisher.publishEvent(new UpdateChangedEvent(u)));

            success = !disabled.isEmpty();
        }

        return success;
    }

    @Override
    public boolean hasAnyUpdatesDownloading() {
        // Each has* check tests for the existence of a status in one of the Status group
        // constants.
        return crudUpdateRepository.existsByStatusIn(Status.DOWNLOADING_STATUSES);
    }

    @Override
    public boolean hasAnyUpdatesPendingInstall() {
        return crudUpdateRepository.existsByStatusIn(Status.PENDING_INSTALL_STATUSES);
    }

    @Override
    public boolean hasAnyUpdatesInstalling() {
        return crudUpdateRepository.existsByStatusIn(Status.INSTALLING_STATUSES);
    }

    @Override
    public boolean disableUpdatesNotActiveOnServer(String productCode, Collection<NotificationSource> sources, Collection<Update> updatesActiveOnServer) {
        // Takes all updates of the product from the given sources and removes those still active
        // on the server, which depends on Update equality. The rest are disabled while their
        // installer files are kept.
        Collection<Update> toBeDisabled = crudUpdateRepository.findAllByProductProductCodeAndSourceIn(productCode, sources);
        toBeDisabled.removeAll(updatesActiveOnServer);

        return disableUpdates(toBeDisabled, false);
    }

    @Transactional
    @Override
    public void resetWasFirstDueDateExpiredMessageDisplayedFlagForAllUpdates() {
        // Runs in one transaction: every update whose first-due-date-expired message was shown
        // gets the flag cleared and is saved back.
        Collection<Update> updates = crudUpdateRepository
                .findAllByInstallationStatus_WasFirstDueDateExpiredMessageDisplayed(true);

        updates.forEach(update -> update.getInstallationStatus().setWasFirstDueDateExpiredMessageDisplayed(false));
        crudUpdateRepository.saveAll(updates);
    }

    @Transactional
    @Override
    public void pauseDownloads() {
        // Only plain DOWNLOADING updates are paused. Other statuses in DOWNLOADING_STATUSES are
        // left as they are.
        Collection<Update> updates = crudUpdateRepository.findAllByStatus(Status.DOWNLOADING);

        if (updates != null && !updates.isEmpty()) {
            updates.forEach(update -> update.setStatus(Status.DOWNLOAD_PAUSED));
            crudUpdateRepository.saveAll(updates);

            logger.debug("Updates set to DOWNLOAD_PAUSED: {}", updates.size());
        }
    }

    @Transactional
    @Override
    public void setInitializingUpdatesToInstalling() {
        // Moves every INITIALIZING update to INSTALLING in one transaction.
        Collection<Update> updates = crudUpdateRepository.findAllByStatus(Status.INITIALIZING);

        if (updates != null && !updates.isEmpty()) {
            updates.forEach(update -> update.setStatus(Status.INSTALLING));
            crudUpdateRepository.saveAll(updates);

            logger.debug("Updates set to INSTALLING: {}", updates.size());
        }
    }

    @Override
    public Collection<Update> findAllByAdditionalPropertyNameAndPropertyValue(String propertyName, String propertyValue) {
        // Matches are returned ordered by id, descending.
        return crudUpdateRepository.findAllByAdditionalPropertiesKeyAndValue(propertyName, propertyValue, Sort.by("id").descending());
    }
}
