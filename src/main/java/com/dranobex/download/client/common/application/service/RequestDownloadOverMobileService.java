/*
 * Asks the user whether to download over a mobile connection. The request is repeated only after a
 * configured no-WiFi limit has passed since the previous one.
 * askUserToDownloadOverMobileIfNecessary is synchronized, so the check, the ShowAlertMessageEvent
 * publish and the timestamp update happen as one step per caller. The first call always notifies,
 * because no earlier notification time exists.
 */
package com.dranobex.download.client.common.application.service;

import com.dranobex.download.client.common.application.port.in.RequestDownloadOverMobileUseCase;
import com.dranobex.download.client.pushevent.ShowAlertMessageEvent;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.DateTimeAdapter;
import com.dranobex.download.client.ui.dto.AlertMessage;
import com.dranobex.download.client.ui.dto.AlertMessageType;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class RequestDownloadOverMobileService implements RequestDownloadOverMobileUseCase {

    private static final Logger logger = LoggerFactory.getLogger(RequestDownloadOverMobileService.class);

    private ConfigurationService configurationService;
    private ApplicationEventPublisher eventPublisher;
    /**
     * This is null until the first notification. It is assigned only after publishEvent returns,
     * so an exception while publishing leaves the next call free to try again.
     */
    private LocalDateTime lastNotificationDateTime;

    public RequestDownloadOverMobileService(ConfigurationService configurationService, ApplicationEventPublisher eventPublisher) {
        this.configurationService = configurationService;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public synchronized void askUserToDownloadOverMobileIfNecessary() {
        LocalDateTime now = LocalDateTime.now();

        if (shouldNotify(now)) {

            logger.info("Requesting to download over mobile. Previous notification was at: {}",
                    lastNotificationDateTime == null ? "null" : lastNotificationDateTime.toString());

            askUserToDownloadOverMobile();

            lastNotificationDateTime = now;
        }
    }

    private boolean shouldNotify(LocalDateTime now) {
        if (lastNotificationDateTime == null) {
            return true;
        }
        // The limit and its unit are read on every check, so configuration changes apply to the
        // next call. Example: last request at 09:00 with a limit of 30, in a unit the adapter
        // treats as minutes, gives 09:30. A call at exactly 09:30 is not after that time and stays
        // silent.
        LocalDateTime noWiFiConnectionDeadline = DateTimeAdapter.addValueToDateTime(lastNotificationDateTime,
                configurationService.getNoWifiLimit(), configurationService.getNoWifiLimitUnit());

        return now.isAfter(noWiFiConnectionDeadline);
    }

    private void askUserToDownloadOverMobile() {
        AlertMessage alertMessage = new AlertMessage(AlertMessageType.ASK_USER_TO_DOWNLOAD_OVER_MOBILE);
        eventPublisher.publishEvent(new ShowAlertMessageEvent(alertMessage));
    }


    /**
     * Reading is public but writing is protected, so only subclasses or same-package code can
     * preset the time.
     */
    public LocalDateTime getLastNotificationDateTime() {
        return lastNotificationDateTime;
    }

    protected void setLastNotificationDateTime(LocalDateTime lastNotificationDateTime) {
        this.lastNotificationDateTime = lastNotificationDateTime;
    }
}
