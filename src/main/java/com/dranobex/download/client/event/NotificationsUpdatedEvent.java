/*
 * Holds no data; only the event's type tells a receiver what happened.
 */
package com.dranobex.download.client.event;

public class NotificationsUpdatedEvent {

}
