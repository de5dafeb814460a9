package com.dranobex.download.client.api.dto;

import java.time.LocalDateTime;

/**
 * The JSON envelope of the local API's plain answers: when it was made and its text.
 */
public class SimpleResponse {

	private LocalDateTime timestamp;
	private String data;

	public LocalDateTime getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(LocalDateTime timestamp) {
		this.timestamp = timestamp;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
