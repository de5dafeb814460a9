/*
 * Terminates the JVM with status 0 on a shutdown push; the push service has already called dispose
 * before queuing this consumer.
 */
package com.dranobex.download.client.ui.pushevent.consumer;

import com.dranobex.download.client.pushevent.ShutdownEvent;

import java.util.function.Consumer;

import org.springframework.stereotype.Component;

@Component
public class ShutdownEventConsumer implements Consumer<ShutdownEvent> {
    @Override
    public void accept(ShutdownEvent shutdownEvent) {
        System.exit(0);
    }
}
