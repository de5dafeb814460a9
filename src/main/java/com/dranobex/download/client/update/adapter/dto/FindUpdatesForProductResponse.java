/*
 * Wraps the list of backoffice updates returned for one product.
 */
package com.dranobex.download.client.update.adapter.dto;

import java.util.List;

public record FindUpdatesForProductResponse(
    List<DranobexBackofficeUpdate> updates
) {}
