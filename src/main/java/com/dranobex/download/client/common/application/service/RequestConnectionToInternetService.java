/*
 * Warns the user, at most once every 24 hours, when no back-office contact has been recorded for
 * longer than a configured limit. Callers report each contact through
 * setLastTimeCheckedForNotifications and call askUserToConnectComputerToInternetIfNecessary from
 * time to time. That method compares the current time with lastConnection plus the limit, and with
 * nextShowNoInternetMessageDeadline. When both are past, it moves the deadline 24 hours ahead and
 * publishes an ERROR alert with code MSG0003 as a ShowAlertMessageEvent.
 */
package com.dranobex.download.client.common.application.service;

import com.dranobex.download.client.common.application.port.in.RequestConnectionToInternetUseCase;
import com.dranobex.download.client.pushevent.ShowAlertMessageEvent;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.ApplicationMessages;
import com.dranobex.download.client.support.DateTimeAdapter;
import com.dranobex.download.client.ui.dto.AlertMessage;
import com.dranobex.download.client.ui.dto.AlertMessageType;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class RequestConnectionToInternetService implements RequestConnectionToInternetUseCase {

    private static final Logger logger = LoggerFactory.getLogger(RequestConnectionToInternetService.class);
    private static final int MAX_HOURS_BETWEEN_NOTIFYING_USER = 24;
    private ConfigurationService configurationService;
    private ApplicationEventPublisher eventPublisher;
    /**
     * Set to the construction time, so the first alert can come only after one full limit has
     * passed since startup.
     */
    private LocalDateTime lastConnection;
    /**
     * Starts at the current time, so it never blocks the first alert; after that it only moves
     * forward by MAX_HOURS_BETWEEN_NOTIFYING_USER.
     */
    private LocalDateTime nextShowNoInternetMessageDeadline;

    public RequestConnectionToInternetService(ConfigurationService configurationService, ApplicationEventPublisher eventPublisher) {
        this.configurationService = configurationService;
        this.eventPublisher = eventPublisher;
        lastConnection = LocalDateTime.now();
        nextShowNoInternetMessageDeadline = LocalDateTime.now();
    }

    @Override
    public void askUserToConnectComputerToInternetIfNecessary() {
        LocalDateTime currentTime = LocalDateTime.now();
        int maxTimeWithoutBackOfficeConnection = configurationService.getNoConnectionWithBackOfficeLimit();
        int maxTimeWithoutBackOfficeConnectionUnit = configurationService.getNoConnectionWithBackOfficeLimitUnit();
        // The limit and its unit are re-read from configuration on every call. Example: last
        // contact at 10:00 with a limit of 2, in a unit the adapter treats as hours, gives 12:00,
        // so a check at 12:01 passes the first test.
        LocalDateTime lastConnectionPlusThreshold = DateTimeAdapter.addValueToDateTime(lastConnection, maxTimeWithoutBackOfficeConnection, maxTimeWithoutBackOfficeConnectionUnit);
       
        // Both comparisons are strict, so a check landing exactly on either boundary does not
        // alert.
        if (currentTime.isAfter(lastConnectionPlusThreshold) && currentTime.isAfter(nextShowNoInternetMessageDeadline)) {
            logger.error("Exceeded max time without backoffice connection.");
            // The deadline is set before publishing, so later checks within 24 hours stay silent
            // even while the limit is still exceeded. For example, an alert at 12:01 means the
            // earliest next one is 12:01 the following day.
            nextShowNoInternetMessageDeadline = currentTime.plusHours(MAX_HOURS_BETWEEN_NOTIFYING_USER);
            logger.debug("Show no back-office communicate message only after: {}", nextShowNoInternetMessageDeadline);

            showErrorMessage(ApplicationMessages.MSG0003_CODE, ApplicationMessages.MSG0003, AlertMessageType.ERROR);
        }
    }

    @Override
    public void setLastTimeCheckedForNotifications(LocalDateTime lastTimeCheckedForNotifications) {
        // A null argument is ignored and the previous contact time is kept.
        if (lastTimeCheckedForNotifications != null) {
            this.lastConnection = lastTimeCheckedForNotifications;
        }
    }

    /**
     * These protected accessors let subclasses or same-package code read and preset both
     * timestamps without going through the timed check.
     */
    protected LocalDateTime getLastTimeCheckedForNotifications() {
        return lastConnection;
    }

    protected LocalDateTime getNextShowNoInternetMessageDeadline() {
        return nextShowNoInternetMessageDeadline;
    }

    protected void setNextShowNoInternetMessageDeadline(LocalDateTime nextShowNoInternetMessageDeadline) {
        this.nextShowNoInternetMessageDeadline = nextShowNoInternetMessageDeadline;
    }

    private void showErrorMessage(String code, String message, AlertMessageType type) {
        // An empty argument array is passed because MSG0003 is sent with no format arguments.
        AlertMessage alertMessage = new AlertMessage(type, code, message, new String[] {});
        eventPublisher.publishEvent(new ShowAlertMessageEvent(alertMessage));
    }

}
