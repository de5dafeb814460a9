/*
 * A message's id, text and release time, together with its product's name and code.
 */
package com.dranobex.download.client.message.adapter.dto;

import java.time.LocalDateTime;

public record MessageDto(String productName, String productCode, String id, String title, String description,
        LocalDateTime releaseDate) {

}
