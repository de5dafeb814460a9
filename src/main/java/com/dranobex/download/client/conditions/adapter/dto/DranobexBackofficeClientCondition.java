package com.dranobex.download.client.conditions.adapter.dto;

/**
 * In this domain, condition.parameters is just a raw string that needs to be parsed yet.
 */
public record DranobexBackofficeClientCondition(String pdcIdentifier, String parameters) {
}
