/*
 * Polls for internet connectivity until a check succeeds, then publishes one
 * ConnectedToInternetEvent and returns. Between failed checks it sleeps for the configured
 * interval. A ShutdownEvent or an interrupt clears the volatile isMonitoringInternet flag, which
 * ends the loop after the current wait.
 */
package com.dranobex.download.client.task;

import com.dranobex.download.client.common.application.port.in.CheckInternetConnectionUseCase;
import com.dranobex.download.client.event.ConnectedToInternetEvent;
import com.dranobex.download.client.pushevent.ShutdownEvent;
import com.dranobex.download.client.service.ConfigurationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class MonitorInternetAvailabilityTask extends Task
{
    private static final Logger log = LoggerFactory.getLogger(MonitorInternetAvailabilityTask.class);

    private ApplicationEventPublisher eventPublisher;
    /**
     * In milliseconds, as passed to Thread.sleep; the log divides by 1000 to show seconds, e.g.
     * 30000 shows as 30.
     */
    private long internetMonitorInterval;
    /**
     * True while execute is looping; it may be cleared from another thread by the shutdown
     * listener, hence volatile.
     */
    private volatile boolean isMonitoringInternet;

    private CheckInternetConnectionUseCase checkInternetConnectionUseCase;

    @Autowired
    public MonitorInternetAvailabilityTask(final ApplicationEventPublisher eventPublisher, final ConfigurationService configurationService,
            final CheckInternetConnectionUseCase checkInternetConnectionUseCase)
    {
        this.eventPublisher = eventPublisher;
        this.internetMonitorInterval = configurationService.getInternetMonitorInterval();
        this.checkInternetConnectionUseCase = checkInternetConnectionUseCase;
    }

    @Override
    protected void execute()
    {
        log.info("Running MonitorInternetAvailabilityTask");

        isMonitoringInternet = true;
        boolean isConnected = false;
        do
        {
            isConnected = checkInternetConnectionUseCase.hasInternetConnection();

            if (isConnected)
            {
                log.debug("Got internet connection.");

                eventPublisher.publishEvent(new ConnectedToInternetEvent());
            }
            else
            {
                log.debug("No internet connection. Checking again in {} seconds.", internetMonitorInterval / 1000);
                waitInternetMonitorInterval(internetMonitorInterval);
            }
        }
        while (!isConnected && isMonitoringInternet);

        // Cleared on both exit paths, so isMonitoringInternet reports false once execute has
        // returned.
        isMonitoringInternet = false;

        log.info("Finished MonitorInternetAvailabilityTask");
    }

    /**
     * Ends the loop after the current sleep; a connectivity check already running finishes first.
     */
    @EventListener
    public void onShutdownEvent(final ShutdownEvent shutdownEvent)
    {
        isMonitoringInternet = false;
        log.info("Stopped monitoring internet availability");
    }

    public boolean isMonitoringInternet()
    {
        return isMonitoringInternet;
    }

    private void waitInternetMonitorInterval(final long internetMonitorInterval)
    {
        try
        {
            Thread.sleep(internetMonitorInterval);
        }
        catch (InterruptedException e)
        {
            log.error("MonitorInternetAvailabilityTask interrupted");
            // Clearing the flag ends the loop, and restoring the interrupt status lets callers
            // further up still see the interrupt.
            isMonitoringInternet = false;
            Thread.currentThread().interrupt();
        }
    }
}
