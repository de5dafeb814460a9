package com.dranobex.download.client.event;

import com.dranobex.download.client.update.domain.Update;

/**
 * Published after an update has changed. It carries that update.
 */
public class UpdateChangedEvent {

    private Update update;

    public UpdateChangedEvent(Update update) {
        this.update = update;
    }

    public Update getUpdate() {
        return update;
    }
}
