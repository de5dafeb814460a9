/*
 * Fills a SimpleResponse through chained setters, each returning this same builder, and build()
 * serializes the response's current state to a JSON string with JsonSupport.
 */
package com.dranobex.download.client.common.adapter.dto;

import com.dranobex.download.client.api.dto.SimpleResponse;
import com.dranobex.download.client.support.JsonSupport;

import java.time.LocalDateTime;

public class ResponseBuilder {

	private SimpleResponse simpleResponse;

	public ResponseBuilder() {
		simpleResponse = new SimpleResponse();
	}

	public String build() {
		return JsonSupport.convertToJson(simpleResponse);
	}

	public ResponseBuilder setTimestamp(LocalDateTime timestamp) {
		simpleResponse.setTimestamp(timestamp);
		return this;
	}

	public ResponseBuilder setData(String data) {
		simpleResponse.setData(data);
		return this;
	}
}
