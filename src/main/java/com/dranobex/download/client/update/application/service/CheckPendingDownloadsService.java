/*
 * Decides whether pending updates may be downloaded now and, if so, starts a download for each one
 * that needs it. A NotificationsUpdatedEvent triggers check() through when(), and check() can also
 * be called directly through CheckPendingDownloadsUseCase. Downloading is allowed unless the
 * device is on a mobile connection and the user has not enabled downloads over mobile. In that
 * blocked case nothing is downloaded and the user is asked instead.
 */
package com.dranobex.download.client.update.application.service;

import com.dranobex.download.client.common.application.port.in.CheckMobileConnectionUseCase;
import com.dranobex.download.client.common.application.port.in.RequestDownloadOverMobileUseCase;
import com.dranobex.download.client.event.NotificationsUpdatedEvent;
import com.dranobex.download.client.settings.service.UserSettingsService;
import com.dranobex.download.client.update.application.port.in.CheckPendingDownloadsUseCase;
import com.dranobex.download.client.update.application.port.in.DownloadUpdateUseCase;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Service class is responsible for triggering background downloads of pending updates.
 */
@Component
public class CheckPendingDownloadsService implements CheckPendingDownloadsUseCase {
    private static final Logger logger = LoggerFactory.getLogger(CheckPendingDownloadsService.class);
    private UpdateRepository updateRepository;
    private CheckMobileConnectionUseCase checkMobileConnectionUseCase;
    private UserSettingsService userSettingsService;
    private DownloadUpdateUseCase downloadUpdateUseCase;
    private RequestDownloadOverMobileUseCase requestDownloadOverMobileUseCase;

    @Autowired
    public CheckPendingDownloadsService(UpdateRepository updateRepository,
                                        CheckMobileConnectionUseCase checkMobileConnectionUseCase,
                                        UserSettingsService userSettingsService,
                                        DownloadUpdateUseCase downloadUpdateUseCase,
                                        RequestDownloadOverMobileUseCase requestDownloadOverMobileUseCase) {
        this.updateRepository = updateRepository;
        this.checkMobileConnectionUseCase = checkMobileConnectionUseCase;
        this.userSettingsService = userSettingsService;
        this.downloadUpdateUseCase = downloadUpdateUseCase;
        this.requestDownloadOverMobileUseCase = requestDownloadOverMobileUseCase;
    }

    @EventListener
    public void when(NotificationsUpdatedEvent event) {
        // Any exception from check() is logged here instead of reaching the code that published
        // the event.
        try {
            check();
        } catch (Exception e) {
            logger.error("Error to send product profile data", e);
        }
    }

    @Override
    public void check() {
        // Short-circuit: the user setting is only read when on mobile. Not on mobile gives true;
        // on mobile with the setting on gives true; on mobile with it off gives false.
        boolean canDownload = !checkMobileConnectionUseCase.isConnectedViaMobile()
                || userSettingsService.isDownloadOverMobileEnabled();

        if (canDownload) {
            // Only active updates whose needsToBeDownloaded() is true get a download request, one
            // each; with no active updates nothing happens.
            updateRepository.findActive().stream()
                    .filter(update -> update.needsToBeDownloaded())
                    .forEach(update -> {
                        downloadUpdateUseCase.download(update);
                    });
        } else {
            logger.error("Cannot download update(s) over mobile");
            // Whether the user is actually prompted is decided inside
            // askUserToDownloadOverMobileIfNecessary, not here.
            requestDownloadOverMobileUseCase.askUserToDownloadOverMobileIfNecessary();
        }
    }

}
