/*
 * Holds fixed event-name strings as public constants that other code can reference instead of
 * repeating the literals; being final with a private constructor, the class is never instantiated
 * or extended.
 */
package com.dranobex.download.client.support;

public final class WebsocketEventConstants {

    public static final String SHOW_MESSAGE_NOW_EVENT = "ShowMessageNowEvent";
    public static final String SHOW_ALERT_MESSAGE_EVENT = "ShowAlertMessageEvent";
    public static final String DATA_REFRESHED_EVENT = "DataRefreshedEvent";
    public static final String OPEN_UI_EVENT = "OpenUIEvent";
    public static final String SHUTDOWN_EVENT = "ShutdownEvent";
    public static final String START_PROCESS_ON_UI_EVENT = "StartProcessOnUIEvent";
    public static final String START_SILENT_INSTALLATION_UTIL_ON_UI_EVENT = "StartSilentInstallationUtilOnUIEvent";
    public static final String CHANGE_TRAY_ICON_EVENT = "ChangeTrayIconEvent";

    private WebsocketEventConstants() {
    }
}
