package com.dranobex.download.client.profile.data.adapter.dto;

import com.dranobex.download.client.product.adapter.dto.DranobexBackofficeProduct;

import java.util.Map;

/**
 * DranobexBackofficeEvent contains custom event information
 * 
 * @param product - see DranobexBackofficeProduct
 * @param properties - properties and their value for the event
 */
public record DranobexBackofficeEvent(DranobexBackofficeProduct product, Map<String, Object> properties) {
}
