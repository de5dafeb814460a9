/*
 * Request body naming one device and the products whose notifications should be fetched.
 */
package com.dranobex.download.client.product.adapter.dto;

import com.dranobex.download.client.profile.data.adapter.dto.DranobexBackofficeDevice;

import java.util.List;

public record FindNotificationsForProductRequest(DranobexBackofficeDevice device,
        List<DranobexBackofficeProduct> products) {
}
