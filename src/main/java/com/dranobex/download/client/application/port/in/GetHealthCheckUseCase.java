package com.dranobex.download.client.application.port.in;

import com.dranobex.download.client.common.application.dto.HealthCheckStatus;

/**
 * Input port that returns a HealthCheckStatus; that record lists the reported fields.
 */
public interface GetHealthCheckUseCase {
	/* Get the Health Check Status */
	HealthCheckStatus getHealthCheckStatus();
}
