package com.dranobex.download.client.profile.data.adapter.dto;

/**
 * SendProductProfileDataRequest delivers profile data event to the server
 * 
 * @param clientId The id of the pdc
 * @param eventDate string formatted timestamp
 * @param eventType the event type, 1= message, 2= update
 * @param eventSourceId the productId (updateId/ messageId) 
 * @param event the JSON payload as string
 */
public record SendProductProfileDataRequest(String clientId, String eventDate, int eventType, int eventSourceId,
		String event) {
}
