/*
 * Immutable record holding one health-check snapshot: when it was taken, region, back-office
 * connectivity, mobile-data flags, version strings, the active products and who started it.
 */
package com.dranobex.download.client.common.application.dto;

import com.dranobex.download.client.product.domain.Product;

import java.time.LocalDateTime;
import java.util.Collection;

public record HealthCheckStatus(
		LocalDateTime timestamp,
		String region,
		String dranobexBackOfficeUrl,
		boolean hasDranobexBackOfficeConnection,
		boolean isMobileDataEnabled,
		boolean isMobileDataActive,
		String applicationVersion,
		String apiVersion,
		Collection<Product> activeProducts,
		String startedBy) {}
