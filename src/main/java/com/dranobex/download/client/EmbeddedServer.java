/*
 * Runs the application's local HTTP and WebSocket server through Spark's static API, binding each
 * handler exposed by the injected API adapters to a path taken from ApiConstants.
 * configureAndStart first prepares the server on the configured port and installs a
 * startup-failure handler, then registers every route, and stopServer shuts the server down. Spark
 * keeps its server in static state, so these methods act on one server shared by the whole
 * process, and the order of calls inside configureAndStart matters.
 */
package com.dranobex.download.client;

import com.dranobex.download.client.api.NotificationsWebSocket;
import com.dranobex.download.client.api.support.ApiConstants;
import com.dranobex.download.client.common.adapter.in.ApplicationApi;
import com.dranobex.download.client.message.adapter.in.MessageApi;
import com.dranobex.download.client.product.adapter.in.ProductApi;
import com.dranobex.download.client.settings.api.UserSettingsApi;
import com.dranobex.download.client.support.SparkUtils;
import com.dranobex.download.client.update.adapter.in.InstallationApi;
import com.dranobex.download.client.update.adapter.in.UpdateApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import spark.Spark;

/**
 * Spring bean that only keeps the injected adapters until configureAndStart is called; nothing is
 * served before then.
 */
@Component
public class EmbeddedServer {
    private static final Logger logger = LoggerFactory.getLogger(EmbeddedServer.class);

    /**
     * The adapters expose their route handlers as fields, and those fields are read once, in
     * configureRoutes, when each route is registered.
     */
    private MessageApi messageApi;
    private ApplicationApi applicationApi;
    private InstallationApi installationApi;
    private ProductApi productApi;
    private UpdateApi updateApi;
    private UserSettingsApi userSettingsApi;
    private NotificationsWebSocket notificationsWebSocket;

    @Autowired
    public EmbeddedServer(MessageApi messageApi,
                          ApplicationApi applicationApi,
                          InstallationApi installationApi,
                          ProductApi productApi,
                          UpdateApi updateApi,
                          UserSettingsApi userSettingsApi,
                          NotificationsWebSocket notificationsWebSocket) {
        this.messageApi = messageApi;
        this.applicationApi = applicationApi;
        this.installationApi = installationApi;
        this.productApi = productApi;
        this.updateApi = updateApi;
        this.userSettingsApi = userSettingsApi;
        this.notificationsWebSocket = notificationsWebSocket;
    }

    /**
     * The server must be configured before any route is mapped, because Spark starts its embedded
     * server once the first route is registered and then uses whatever port is set at that moment.
     * The log line is written right after mapping and does not wait for that startup to finish.
     */
    public void configureAndStart() {
        configureServer(ApiConstants.Configs.PORT);
        configureRoutes();
        logger.info("Server configured and listening at: http://localhost:{}", ApiConstants.Configs.PORT);
    }

    private static void configureServer(int port) {
        SparkUtils.createServerWithRequestLog(port);
        // If the server cannot start, for example because the port is already taken, this handler
        // logs the error and ends the whole process with status -1.
        Spark.initExceptionHandler(e -> {
            logger.error("Error on server initialization", e);
            System.exit(-1);
        });
    }

    private void configureRoutes() {
        // Spark requires WebSocket paths to be mapped before any HTTP route, so this line has to
        // stay first.
        Spark.webSocket(ApiConstants.NOTIFICATION_PUSH, notificationsWebSocket);

        Spark.get(ApiConstants.MESSAGE_GET_RECENT, messageApi.getRecent);
        Spark.get(ApiConstants.MESSAGE_GET_ARCHIVED, messageApi.getArchived);
        Spark.get(ApiConstants.MESSAGE_HAS_NEW, messageApi.hasNewMessages);

        Spark.get(ApiConstants.APPLICATION_PING, applicationApi.ping);

        // This path and the NOTIFICATIONTYPE path below are both served by checkForUpdates, while
        // the silent variant has its own handler.
        Spark.get(ApiConstants.APPLICATION_CHECK_FOR_UPDATES, applicationApi.checkForUpdates);
        Spark.get(ApiConstants.APPLICATION_CHECK_FOR_UPDATES_SILENTLY, applicationApi.checkForUpdatesSilently);
        Spark.get(ApiConstants.APPLICATION_CHECK_FOR_UPDATES_NOTIFICATIONTYPE, applicationApi.checkForUpdates);
        Spark.get(ApiConstants.APPLICATION_SHUTDOWN, applicationApi.shutdown);
        Spark.get(ApiConstants.APPLICATION_HEALTH_CHECK, applicationApi.getHealthCheck);
        Spark.get(ApiConstants.APPLICATION_MOBILE_DATA_CHECK, applicationApi.checkMobileDataActive);
        Spark.get(ApiConstants.APPLICATION_GET_DOWNLOAD_QUEUE_STATUS, applicationApi.getDownloadQueueStatus);

        Spark.get(ApiConstants.INSTALLATION_CHECK_FOR_RESULTS, installationApi.checkForResults);
        Spark.post(ApiConstants.INSTALLATION_START, installationApi.install);
        Spark.post(ApiConstants.INSTALLATION_POSTPONE, installationApi.postpone);
        Spark.post(ApiConstants.INSTALLATION_SCHEDULE, installationApi.schedule);
        Spark.post(ApiConstants.INSTALLATION_SET_AND_SAVE_FAILED_INSTALLATION_STATUS, installationApi.setAndSaveFailedInstallationStatus);
        Spark.get(ApiConstants.INSTALLATION_CHECK_FOR_INSTALLING_UPDATE , installationApi.checkForInstallingUpdate);
        Spark.post(ApiConstants.INSTALLATION_UPDATE_INSTALLATION_STATUS, installationApi.updateInstallationStatus);

        Spark.get(ApiConstants.UPDATE_HAS_AVAILABLE, updateApi.hasAvailable);
        Spark.get(ApiConstants.UPDATE_SHOW_AVAILABLE, updateApi.showAvailable);
        Spark.get(ApiConstants.UPDATE_GET_AVAILABLE, updateApi.getAvailable);
        Spark.get(ApiConstants.UPDATE_GET_INSTALLED, updateApi.getInstalled);
        Spark.get(ApiConstants.UPDATE_GET_STATUS, updateApi.getStatus);
        // UPDATE_DOWNLOAD answers both GET and POST with the same download handler.
        Spark.get(ApiConstants.UPDATE_DOWNLOAD, updateApi.download);
        Spark.post(ApiConstants.UPDATE_DOWNLOAD, updateApi.download);
        // UPDATE_BY_ID serves GET here for the update status and DELETE further down to invalidate
        // the update.
        Spark.get(ApiConstants.UPDATE_BY_ID, updateApi.getUpdateStatus);
        // UPDATE_DOWNLOADED_FILES serves GET here for the downloaded file and DELETE further down
        // to reset.
        Spark.get(ApiConstants.UPDATE_DOWNLOADED_FILES, updateApi.getDownloadedFile);
        Spark.post(ApiConstants.UPDATE_GET, updateApi.getUpdate);
        Spark.post(ApiConstants.UPDATE_DISABLE_SILENT_INSTALL, updateApi.disableSilentInstallation);
        Spark.post(ApiConstants.UPDATE_GET_ID, updateApi.getId);
        Spark.delete(ApiConstants.UPDATE_BY_ID, updateApi.invalidate);
        Spark.delete(ApiConstants.UPDATE_DOWNLOADED_FILES, updateApi.reset);

        Spark.post(ApiConstants.PRODUCT_REGISTER, productApi.registerProduct);
        Spark.post(ApiConstants.PRODUCT_UNREGISTER, productApi.unregisterProduct);

        Spark.post(ApiConstants.SETTINGS, userSettingsApi.refreshSettings);
    }

    /**
     * Stops the shared Spark server; to serve again, configureAndStart must run again so the
     * routes are mapped anew.
     */
    public void stopServer() {
        Spark.stop();
        logger.info("Server stopped");
    }
}
