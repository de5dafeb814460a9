/*
 * Update as delivered by the backoffice, nesting its product, installer and client condition
 * scripts alongside ids, category and type, title and description, and release, installation
 * deadline and expiration timestamps.
 */
package com.dranobex.download.client.update.adapter.dto;

import com.dranobex.download.client.conditions.adapter.dto.DranobexBackofficeClientCondition;
import com.dranobex.download.client.product.adapter.dto.DranobexBackofficeProduct;

import java.time.LocalDateTime;
import java.util.List;

public record DranobexBackofficeUpdate(
    DranobexBackofficeProduct product,
    DranobexBackofficeInstaller installer,
    List<DranobexBackofficeClientCondition> clientConditionsScripts,
    String id,
    String categoryId,
    int updateTypeId,
    String title,
    String description,
    LocalDateTime releaseDate,
    LocalDateTime installationDeadline,
    LocalDateTime expirationDate
) {}
