package com.dranobex.download.client;

import com.dranobex.download.client.api.NotificationsWebSocket;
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
 * Spring component that registers every HTTP and WebSocket route on Spark's single static server,
 * listening on the fixed port 8721.
 */
@Component
public class EmbeddedServer {
    private static final Logger logger = LoggerFactory.getLogger(EmbeddedServer.class);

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
     * The server is created before any route is mapped, and the port in the log message must match
     * the one passed to configureServer.
     */
    public void configureAndStart() {
        configureServer(8721);
        configureRoutes();
        logger.info("Server configured and listening at: http://localhost:{}", 8721);
    }

    private static void configureServer(int port) {
        SparkUtils.createServerWithRequestLog(port);
        // If the server cannot start, for example because port 8721 is already taken, the whole
        // process exits with status -1 instead of running without its local API.
        Spark.initExceptionHandler(e -> {
            logger.error("Error on server initialization", e);
            System.exit(-1);
        });
    }

    private void configureRoutes() {
        // Spark rejects WebSocket mappings made after any HTTP route, so this registration has to
        // stay first.
        Spark.webSocket("/api/1.0/notification/push", notificationsWebSocket);

        Spark.get("/api/1.0/message/getRecent", messageApi.getRecent);
        Spark.get("/api/1.0/message/getArchived", messageApi.getArchived);
        Spark.get("/api/1.0/message/hasNew", messageApi.hasNewMessages);

        Spark.get("/", applicationApi.ping);

        // checkForUpdates is mapped both with and without the notificationType path parameter, so
        // the handler has to cope with that parameter being absent.
        Spark.get("/api/1.0/application/checkForUpdates", applicationApi.checkForUpdates);
        Spark.get("/api/1.0/application/checkForUpdatesSilently", applicationApi.checkForUpdatesSilently);
        Spark.get("/api/1.0/application/checkForUpdates/:notificationType", applicationApi.checkForUpdates);
        Spark.get("/api/1.0/application/shutdown", applicationApi.shutdown);
        Spark.get("/api/1.0/application/healthCheck", applicationApi.getHealthCheck);
        Spark.get("/api/1.0/application/mobileDataActive", applicationApi.checkMobileDataActive);
        Spark.get("/api/1.0/application/downloadQueueStatus", applicationApi.getDownloadQueueStatus);

        Spark.get("/api/1.0/installation/checkForResults", installationApi.checkForResults);
        Spark.post("/api/1.0/installation/start", installationApi.install);
        Spark.post("/api/1.0/installation/postpone", installationApi.postpone);
        Spark.post("/api/1.0/installation/schedule", installationApi.schedule);
        Spark.post("/api/1.0/installation/setAndSaveFailedInstallationStatus", installationApi.setAndSaveFailedInstallationStatus);
        Spark.get("/api/1.0/installation/checkForInstallingUpdate" , installationApi.checkForInstallingUpdate);
        Spark.post("/api/1.0/installation/updateInstallationStatus", installationApi.updateInstallationStatus);

        Spark.get("/api/1.0/update/hasAvailable", updateApi.hasAvailable);
        Spark.get("/api/1.0/update/showAvailable", updateApi.showAvailable);
        Spark.get("/api/1.0/update/getAvailable", updateApi.getAvailable);
        Spark.get("/api/1.0/update/getInstalled", updateApi.getInstalled);
        Spark.get("/api/1.0/update/getStatus", updateApi.getStatus);
        Spark.get("/api/1.0/update/download", updateApi.download);
        Spark.post("/api/1.0/update/download", updateApi.download);
        // The same path serves GET here and DELETE below with different handlers, and POST uses
        // the bare path without an id.
        Spark.get("/api/1.0/update/get/:id", updateApi.getUpdateStatus);
        Spark.get("/api/1.0/update/get/:id/downloadedFiles", updateApi.getDownloadedFile);
        Spark.post("/api/1.0/update/get", updateApi.getUpdate);
        Spark.post("/api/1.0/update/disableSilentInstallation", updateApi.disableSilentInstallation);
        Spark.post("/api/1.0/update/getId", updateApi.getId);
        Spark.delete("/api/1.0/update/get/:id", updateApi.invalidate);
        Spark.delete("/api/1.0/update/get/:id/downloadedFiles", updateApi.reset);

        Spark.post("/api/1.0/product/register", productApi.registerProduct);
        Spark.post("/api/1.0/product/unregister", productApi.unregisterProduct);

        Spark.post("/api/1.0/settings", userSettingsApi.refreshSettings);
    }

    /**
     * Stops the static Spark instance, which drops every route registered in configureRoutes.
     */
    public void stopServer() {
        Spark.stop();
        logger.info("Server stopped");
    }
}
