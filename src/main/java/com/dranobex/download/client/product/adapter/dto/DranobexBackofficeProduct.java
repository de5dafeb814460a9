/*
 * A product's code and version as exchanged with the backoffice.
 */
package com.dranobex.download.client.product.adapter.dto;

public record DranobexBackofficeProduct(String code, String version) {
}
