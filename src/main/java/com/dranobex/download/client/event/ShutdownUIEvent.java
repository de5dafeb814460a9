package com.dranobex.download.client.event;

/**
 * notifies that the iUpdater should shutdown, triggered when flow is unable to recover from errors
 */
public class ShutdownUIEvent {

}
