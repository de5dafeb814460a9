package com.dranobex.download.client.event;

/**
 * notifies that the iUpdater needs to reload the key pin and reset rest template
 */
public class ReloadKeyManagerEvent {

}
