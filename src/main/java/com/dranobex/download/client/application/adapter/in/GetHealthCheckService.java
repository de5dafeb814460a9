/*
 * Builds a health snapshot of the client on each call by asking its collaborators for their
 * current values. These are the region and API URL from app settings, whether the backoffice is
 * reachable, the mobile-download setting, whether the connection is mobile, the application and
 * API versions, the active products and the account the JVM runs as. Nothing is cached, so every
 * call repeats the reachability check and the product lookup.
 */
package com.dranobex.download.client.application.adapter.in;

import com.dranobex.download.client.api.support.ApiConstants;
import com.dranobex.download.client.application.port.in.GetHealthCheckUseCase;
import com.dranobex.download.client.common.application.dto.HealthCheckStatus;
import com.dranobex.download.client.common.application.port.in.CheckMobileConnectionUseCase;
import com.dranobex.download.client.common.application.port.out.PingBackofficePort;
import com.dranobex.download.client.common.application.service.AppSettingsService;
import com.dranobex.download.client.product.application.port.out.ProductRepository;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.settings.service.UserSettingsService;

import java.time.LocalDateTime;

import org.springframework.stereotype.Component;

/**
 * Implementation for {@code GetHealthCheckUseCase} for getting the client status.
 */
@Component
public class GetHealthCheckService implements GetHealthCheckUseCase {

    private UserSettingsService userSettingsService;
    private ProductRepository productRepository;
    /**
     * Held as the port type; only isReachable is used.
     */
    private PingBackofficePort pingBackofficeDranobexAdapter;
    private CheckMobileConnectionUseCase checkMobileConnectionUseCase;
    private ConfigurationService configurationService;
    private AppSettingsService appSettingsService;

    public GetHealthCheckService(UserSettingsService userSettingsService, ProductRepository productRepository, PingBackofficePort pingBackofficeDranobexAdapter,
            CheckMobileConnectionUseCase checkMobileConnectionUseCase, ConfigurationService configurationService, AppSettingsService appSettingsService) {
        this.userSettingsService = userSettingsService;
        this.productRepository = productRepository;
        this.pingBackofficeDranobexAdapter = pingBackofficeDranobexAdapter;
        this.checkMobileConnectionUseCase = checkMobileConnectionUseCase;
        this.configurationService = configurationService;
        this.appSettingsService = appSettingsService;
    }

    @Override
    public HealthCheckStatus getHealthCheckStatus() {
        // The argument order must match the HealthCheckStatus constructor. The timestamp is taken
        // first, so it marks when assembly began and not when the last check returned. user.name
        // is the operating-system account running the JVM.
        HealthCheckStatus status = new HealthCheckStatus(LocalDateTime.now(), appSettingsService.getRegion(), appSettingsService.getDranobexApiUrl(),
                pingBackofficeDranobexAdapter.isReachable(), userSettingsService.isDownloadOverMobileEnabled(), checkMobileConnectionUseCase.isConnectedViaMobile(),
                configurationService.getApplicationVersion(), ApiConstants.Configs.API_VERSION, productRepository.findActive(), System.getProperty("user.name"));
        return status;
    }
}
