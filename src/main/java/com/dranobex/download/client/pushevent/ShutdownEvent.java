package com.dranobex.download.client.pushevent;

/**
 * This event doesn't create visible alert message as it's only used to trigger
 * UI shutdown
 */
public class ShutdownEvent extends AbstractWebsocketEvent {

}
