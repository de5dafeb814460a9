/*
 * Carries one message as received from the backoffice: the product it targets, client condition
 * scripts, per-language translations, its identifiers and a release timestamp.
 */
package com.dranobex.download.client.message.adapter.dto;

import com.dranobex.download.client.conditions.adapter.dto.DranobexBackofficeClientCondition;
import com.dranobex.download.client.product.adapter.dto.DranobexBackofficeProduct;

import java.time.LocalDateTime;
import java.util.List;

public record DranobexBackofficeMessage(DranobexBackofficeProduct product,
        List<DranobexBackofficeClientCondition> clientConditionsScripts, List<DranobexBackofficeMessageTranslation> translations, String id,
        String categoryId, LocalDateTime releaseDate) {
}
