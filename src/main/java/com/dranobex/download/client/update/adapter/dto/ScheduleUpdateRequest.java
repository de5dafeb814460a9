/*
 * Request to schedule the given update's installation for a given date and time.
 */
package com.dranobex.download.client.update.adapter.dto;

import java.time.LocalDateTime;

public record ScheduleUpdateRequest(
    UpdateDto update,
    LocalDateTime scheduledInstallationDate
) {}
