/*
 * Sends one map of device profile data through a port that the caller supplies, as a retryable
 * task. Each prototype instance holds its own data and port. The caller must get a fresh instance
 * and call both setters before executeWithRetry runs. That method turns any exception from the
 * send into a false result rather than letting it propagate.
 */
package com.dranobex.download.client.profile.data.application.task;

import com.dranobex.download.client.common.application.port.in.CheckInternetConnectionUseCase;
import com.dranobex.download.client.handler.InternetConnectionMonitorHandler;
import com.dranobex.download.client.handler.TaskHandler;
import com.dranobex.download.client.profile.data.application.port.out.SendDeviceProfileDataPort;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.task.TaskWithRetryAndConnectionCheck;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE, proxyMode = ScopedProxyMode.NO)
public class SendDeviceProfileDataTask extends TaskWithRetryAndConnectionCheck {

    private static final Logger logger = LoggerFactory.getLogger(SendDeviceProfileDataTask.class);

    /**
     * This port is not injected. It stays null until setSendDeviceProfileDataPort is called, so
     * the caller chooses the adapter for each task.
     */
    private SendDeviceProfileDataPort sendDeviceProfileDataAdapter;
    private Map<String, String> deviceProfileData;

    @Autowired
    public SendDeviceProfileDataTask(final InternetConnectionMonitorHandler internetConnectionMonitorService,
                                     final CheckInternetConnectionUseCase checkInternetConnectionService,
                                     final ConfigurationService configurationService,
                                     final TaskHandler taskHandler) {

        super(internetConnectionMonitorService, checkInternetConnectionService, configurationService, taskHandler);
    }

    @Override
    public boolean executeWithRetry() {
        // These asserts throw IllegalArgumentException before the try block, so a missed setter
        // call escapes as an exception instead of a logged false.
        Assert.notNull(deviceProfileData, "Device profile data cannot be null");
        Assert.notNull(sendDeviceProfileDataAdapter, "SendDeviceProfileDataAdapter cannot be null");

        boolean success = false;

        try {
            success = sendDeviceProfileDataAdapter.sendDeviceProfileData(deviceProfileData);
            logger.info("Sent profile data using {}. Success: {}",
                        sendDeviceProfileDataAdapter.getClass().getSimpleName(),
                        success);
        } catch (Exception e) {
            // A thrown exception leaves success false, so the task reports a failure exactly as it
            // does when the adapter returns false.
            logger.error("Error occured while trying to send device profile data", e);
        }

        return success;
    }

    public void setDeviceProfileData(final Map<String, String> deviceProfileData) {
        this.deviceProfileData = deviceProfileData;
    }

    public void setSendDeviceProfileDataPort(final SendDeviceProfileDataPort sendDeviceProfileDataAdapter) {
        this.sendDeviceProfileDataAdapter = sendDeviceProfileDataAdapter;
    }
}
