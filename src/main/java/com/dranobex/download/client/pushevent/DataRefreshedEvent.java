/*
 * Push event with no fields of its own, carrying only the optional inherited alert message.
 */
package com.dranobex.download.client.pushevent;

public class DataRefreshedEvent extends AbstractWebsocketEvent {

}
