/*
 * Turns alert requests into Spring application events: each show overload wraps an AlertMessage in
 * a ShowMessageNowEvent, and each queue overload wraps one in a ShowAlertMessageEvent. All four go
 * through the one injected publisher. Whatever listens for those two event types decides how the
 * message is displayed or held back.
 */
package com.dranobex.download.client.common.application.service;

import com.dranobex.download.client.application.port.in.QueueAlertMessageUseCase;
import com.dranobex.download.client.application.port.in.ShowAlertMessageUseCase;
import com.dranobex.download.client.pushevent.ShowAlertMessageEvent;
import com.dranobex.download.client.pushevent.ShowMessageNowEvent;
import com.dranobex.download.client.ui.dto.AlertMessage;
import com.dranobex.download.client.ui.dto.AlertMessageType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class AlertMessageService implements ShowAlertMessageUseCase, QueueAlertMessageUseCase {

    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private AlertMessageService(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void show(AlertMessageType type) {
        eventPublisher.publishEvent(new ShowMessageNowEvent(new AlertMessage(type)));
    }

    /**
     * When called with no trailing arguments, args arrives at AlertMessage as an empty array
     * rather than null.
     */
    public void show(AlertMessageType type, String code, String messageKey, String... args) {
        eventPublisher.publishEvent(new ShowMessageNowEvent(new AlertMessage(type, code, messageKey, args)));
    }

    @Override
    public void queue(AlertMessageType type) {
        eventPublisher.publishEvent(new ShowAlertMessageEvent(new AlertMessage(type)));
    }

    /**
     * Takes the same code, message key and arguments as the matching show overload, but publishes
     * a ShowAlertMessageEvent instead of a ShowMessageNowEvent.
     */
    public void queue(AlertMessageType type, String code, String messageKey, String... args) {
        eventPublisher.publishEvent(new ShowAlertMessageEvent(new AlertMessage(type, code, messageKey, args)));
    }

}
