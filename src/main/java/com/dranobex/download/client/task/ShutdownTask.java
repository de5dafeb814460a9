/*
 * Publishes a ShutdownEvent when run; MonitorInternetAvailabilityTask listens for it to stop its
 * connectivity polling.
 */
package com.dranobex.download.client.task;

import com.dranobex.download.client.pushevent.ShutdownEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class ShutdownTask extends Task
{
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    public ShutdownTask(final ApplicationEventPublisher eventPublisher)
    {
        this.eventPublisher = eventPublisher;
    }

    @Override
    protected void execute()
    {
        eventPublisher.publishEvent(new ShutdownEvent());
    }
}
