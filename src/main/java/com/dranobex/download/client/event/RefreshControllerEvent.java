package com.dranobex.download.client.event;

/**
 * Holds no data; only the event's type tells a receiver what happened.
 */
public class RefreshControllerEvent {

}
