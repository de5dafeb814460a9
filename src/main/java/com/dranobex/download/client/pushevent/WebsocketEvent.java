/*
 * Empty marker interface that AbstractWebsocketEvent implements, giving the push events shown here
 * one shared type.
 */
package com.dranobex.download.client.pushevent;

public interface WebsocketEvent {
	
}
