/*
 * Builds the endpoints of a local HTTP API in two layers: relative paths that start with a version
 * prefix, and complete URLs that put an http or ws base on localhost in front of those paths. Each
 * value is a concatenation of constants, so the compiler turns it into a compile-time constant and
 * inlines it into each class that reads it. A change to the port or version therefore reaches
 * callers only once they are recompiled. The class cannot be instantiated and holds no state.
 */
package com.dranobex.download.client.api.support;

public final class ApiConstants {

    /**
     * Holds the raw settings the paths are built from; as constant variables they are allowed in
     * this inner class and are folded into the strings below.
     */
    public final class Configs {
        public static final int PORT = 8721;
        public static final String API_VERSION = "1.0";
    }

    public static final String API_BASE_URL = "http://localhost:" + Configs.PORT;
    public static final String WS_BASE_URL = "ws://localhost:" + Configs.PORT;
    /**
     * This is not the same value as Configs.API_VERSION: it is the full prefix, /api/1.0, that the
     * grouped paths below begin with.
     */
    public static final String API_VERSION = "/api/" + Configs.API_VERSION;

    public static final String MESSAGE_GET_RECENT = API_VERSION + "/message/getRecent";
    public static final String MESSAGE_GET_ARCHIVED = API_VERSION + "/message/getArchived";
    public static final String MESSAGE_HAS_NEW = API_VERSION + "/message/hasNew";

    public static final String APPLICATION_PING = "/";
    public static final String APPLICATION_SHUTDOWN = API_VERSION + "/application/shutdown";
    public static final String APPLICATION_HEALTH_CHECK = API_VERSION + "/application/healthCheck";
    public static final String APPLICATION_CHECK_FOR_UPDATES = API_VERSION + "/application/checkForUpdates";
    public static final String APPLICATION_CHECK_FOR_UPDATES_SILENTLY = API_VERSION + "/application/checkForUpdatesSilently";
    /**
     * The :notificationType segment stays in the string literally, as :id does further down; any
     * code that builds a real request has to substitute it itself.
     */
    public static final String APPLICATION_CHECK_FOR_UPDATES_NOTIFICATIONTYPE = API_VERSION + "/application/checkForUpdates/:notificationType";
    public static final String APPLICATION_MOBILE_DATA_CHECK = API_VERSION + "/application/mobileDataActive";
    public static final String APPLICATION_GET_DOWNLOAD_QUEUE_STATUS = API_VERSION + "/application/downloadQueueStatus";

    public static final String INSTALLATION_CHECK_FOR_RESULTS = API_VERSION + "/installation/checkForResults";
    public static final String INSTALLATION_START = API_VERSION + "/installation/start";
    public static final String INSTALLATION_POSTPONE = API_VERSION + "/installation/postpone";
    public static final String INSTALLATION_SET_AND_SAVE_FAILED_INSTALLATION_STATUS = API_VERSION + "/installation/setAndSaveFailedInstallationStatus";
    public static final String INSTALLATION_SCHEDULE = API_VERSION + "/installation/schedule";
    public static final String INSTALLATION_CHECK_FOR_INSTALLING_UPDATE = API_VERSION + "/installation/checkForInstallingUpdate";
    public static final String INSTALLATION_UPDATE_INSTALLATION_STATUS = API_VERSION + "/installation/updateInstallationStatus";

    public static final String NOTIFICATION_PUSH = API_VERSION + "/notification/push";

    public static final String PRODUCT_REGISTER = API_VERSION + "/product/register";
    public static final String PRODUCT_UNREGISTER = API_VERSION + "/product/unregister";

    /**
     * Each update path derives from UPDATE_BASE, so changing it moves all of them, including the
     * :id paths built on UPDATE_GET.
     */
    public static final String UPDATE_BASE = API_VERSION + "/update";
    public static final String UPDATE_GET = UPDATE_BASE + "/get";
    public static final String UPDATE_SHOW_AVAILABLE = UPDATE_BASE + "/showAvailable";
    public static final String UPDATE_HAS_AVAILABLE = UPDATE_BASE + "/hasAvailable";
    public static final String UPDATE_GET_AVAILABLE = UPDATE_BASE + "/getAvailable";
    public static final String UPDATE_GET_INSTALLED = UPDATE_BASE + "/getInstalled";
    public static final String UPDATE_GET_STATUS = UPDATE_BASE + "/getStatus";
    public static final String UPDATE_DOWNLOAD = UPDATE_BASE + "/download";
    public static final String UPDATE_DISABLE_SILENT_INSTALL = UPDATE_BASE + "/disableSilentInstallation";
    public static final String UPDATE_GET_ID = UPDATE_BASE + "/getId";
    /**
     * Built on UPDATE_GET rather than UPDATE_BASE, which gives /api/1.0/update/get/:id.
     */
    public static final String UPDATE_BY_ID = UPDATE_GET + "/:id";
    /**
     * Traced through, this is /api/1.0/update/get/:id/downloadedFiles, so the id sits in the
     * middle of the path and not at its end.
     */
    public static final String UPDATE_DOWNLOADED_FILES = UPDATE_BY_ID + "/downloadedFiles";

    public static final String SETTINGS = API_VERSION + "/settings";

    public static final String COMPLETE_APPLICATION_HEALTH_CHECK_URL = API_BASE_URL + APPLICATION_HEALTH_CHECK;
    public static final String COMPLETE_APPLICATION_MOBILE_DATA_CHECK_URL = API_BASE_URL + APPLICATION_MOBILE_DATA_CHECK;
    public static final String COMPLETE_APPLICATION_SHUTDOWN_URL = API_BASE_URL + APPLICATION_SHUTDOWN;
    public static final String COMPLETE_APPLICATION_CHECK_FOR_UPDATES = API_BASE_URL + APPLICATION_CHECK_FOR_UPDATES;

    public static final String COMPLETE_MESSAGE_GET_RECENT_URL = API_BASE_URL + MESSAGE_GET_RECENT;
    public static final String COMPLETE_MESSAGE_GET_ARCHIVED_URL = API_BASE_URL + MESSAGE_GET_ARCHIVED;
    public static final String COMPLETE_MESSAGE_HAS_NEW_URL = API_BASE_URL + MESSAGE_HAS_NEW;

    public static final String COMPLETE_INSTALLATION_START_URL = API_BASE_URL + INSTALLATION_START;
    public static final String COMPLETE_INSTALLATION_POSTPONE_URL = API_BASE_URL + INSTALLATION_POSTPONE;
    public static final String COMPLETE_INSTALLATION_SCHEDULE_URL = API_BASE_URL + INSTALLATION_SCHEDULE;
    public static final String COMPLETE_INSTALLATION_SET_AND_SAVE_FAILED_INSTALLATION_STATUS = API_BASE_URL + INSTALLATION_SET_AND_SAVE_FAILED_INSTALLATION_STATUS;
    public static final String COMPLETE_INSTALLATION_CHECK_FOR_INSTALLING_UPDATE = API_BASE_URL + INSTALLATION_CHECK_FOR_INSTALLING_UPDATE;
    public static final String COMPLETE_INSTALLATION_UPDATE_INSTALLATION_STATUS = API_BASE_URL + INSTALLATION_UPDATE_INSTALLATION_STATUS;

    public static final String COMPLETE_UPDATE_GET = API_BASE_URL + UPDATE_GET;
    public static final String COMPLETE_UPDATE_HAS_AVAILABLE = API_BASE_URL + UPDATE_HAS_AVAILABLE;
    public static final String COMPLETE_UPDATE_GET_AVAILABLE = API_BASE_URL + UPDATE_GET_AVAILABLE;
    public static final String COMPLETE_UPDATE_GET_INSTALLED = API_BASE_URL + UPDATE_GET_INSTALLED;
    public static final String COMPLETE_UPDATE_DOWNLOAD_URL = API_BASE_URL + UPDATE_DOWNLOAD;
    public static final String COMPLETE_UPDATE_DISABLE_SILENT_INSTALLATION = API_BASE_URL + UPDATE_DISABLE_SILENT_INSTALL;
    public static final String COMPLETE_UPDATE_GET_ID = API_BASE_URL + UPDATE_GET_ID;
    /**
     * This and COMPLETE_UPDATE_STATUS hold the identical string, and both still end in the :id
     * placeholder.
     */
    public static final String COMPLETE_UPDATE_INVALIDATE = API_BASE_URL + UPDATE_BY_ID;
    public static final String COMPLETE_UPDATE_DOWNLOADED_FILES = API_BASE_URL + UPDATE_DOWNLOADED_FILES;
    public static final String COMPLETE_UPDATE_STATUS = API_BASE_URL + UPDATE_BY_ID;

    public static final String COMPLETE_SETTINGS = API_BASE_URL + SETTINGS;

    public static final String COMPLETE_NOTIFICATION_PUSH_URL = WS_BASE_URL + NOTIFICATION_PUSH;

    public static final String COMPLETE_PING_URL = API_BASE_URL + APPLICATION_PING;

    private ApiConstants() {
        // utility class: prevent (re)instantiation
    }

}
