/*
 * Wraps a map of setting names to untyped values as a record.
 */
package com.dranobex.download.client.settings.adapter.dto;

import java.util.Map;

public record DranobexBackofficeSettings(
        Map<String, Object> settings
) {
}
