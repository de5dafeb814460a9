/*
 * Request to postpone the given update by a number of hours.
 */
package com.dranobex.download.client.update.adapter.dto;

public record PostponeUpdateRequest(
    UpdateDto update,
    long hours
) {}
