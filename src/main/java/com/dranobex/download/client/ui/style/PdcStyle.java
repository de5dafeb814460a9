/*
 * Collects constants for window and panel sizes, AWT colors and image resource paths used across
 * the UI. The outer class and its nested Colors and Images holders have private constructors and
 * only static fields, so they are referenced directly and never instantiated. Several sizes are
 * derived from others, so changing the window size, gaps or margins also moves the child panel and
 * content dimensions.
 */
package com.dranobex.download.client.ui.style;

import java.awt.Color;
import java.awt.Dimension;

/**
 * PDC UI style includes setup for colors, sizes and images.
 */
public final class PdcStyle {
    private PdcStyle() {
    }

    public static final int SIZE_WINDOW_TITLE_PANEL = 39;
    public static final int SIZE_WINDOW_WIDTH = 1024;
    public static final int SIZE_WINDOW_HEIGHT = 638;
    public static final int SIZE_VERTICAL_GAP = 15;
    public static final int SIZE_HORIZONTAL_GAP = 15;
    public static final int SIZE_TOP_MENU_HEIGHT = 90;
    public static final int SIZE_CONTENT_BOTTOM_MARGIN = 20;
    /**
     * Width left after a horizontal gap on each side: 1024 - 15 * 2 = 994 pixels.
     */
    public static final int CHILD_PANEL_WIDTH = SIZE_WINDOW_WIDTH - (SIZE_HORIZONTAL_GAP * 2);
    /**
     * Height left below the title panel and top menu, less the bottom margin: 638 - 39 - 90 - 20 =
     * 489 pixels.
     */
    public static final int CONTENT_HEIGHT = SIZE_WINDOW_HEIGHT - SIZE_WINDOW_TITLE_PANEL - SIZE_TOP_MENU_HEIGHT -
            SIZE_CONTENT_BOTTOM_MARGIN;

    /**
     * java.awt.Dimension has public mutable fields. Changing one of these shared instances changes
     * it for every user of the constant.
     */
    public static final Dimension WINDOW_DIMENSION = new Dimension(SIZE_WINDOW_WIDTH, SIZE_WINDOW_HEIGHT);
    /**
     * The menu and content panels share the derived 994-pixel width: 994 x 90 for the menu and 994
     * x 489 for the content.
     */
    public static final Dimension MENU_DIMENSION = new Dimension(CHILD_PANEL_WIDTH, SIZE_TOP_MENU_HEIGHT);
    public static final Dimension CONTENT_DIMENSION = new Dimension(CHILD_PANEL_WIDTH, CONTENT_HEIGHT);
    public static final Dimension POPUP_MIN_DIMENSION = new Dimension(341, 159);
    /**
     * Buttons at the top may range from 110 to 160 pixels wide, always at a fixed height of 80.
     */
    public static final Dimension TOP_BUTTON_MIN_DIMENSION = new Dimension(110, 80);
    public static final Dimension TOP_BUTTON_MAX_DIMENSION = new Dimension(160, 80);
    public static final Dimension LOGO_DIMENSION = new Dimension(300, 59);
    public static final Dimension TABLE_DIMENSION = new Dimension(500, 150);
    public static final Dimension SETTINGS_PANEL_DIMENSION = new Dimension(894, 105);
    public static final Dimension SETTINGS_LABEL_DIMENSION = new Dimension(200, 25);
    public static final Dimension SETTINGS_DROPDOWN_DIMENSION = new Dimension(200, 25);
    public static final Dimension SETTINGS_CHECKBOX_DIMENSION = new Dimension(200, 25);
    public static final Dimension SETTINGS_ADDITIONAL_TEXT_DIMENSION = new Dimension(200, 25);

    public static final class Colors {
        private Colors() {
        }

        /**
         * A custom RGB value; the other colors reuse predefined java.awt.Color constants.
         */
        public static final Color PRIMARY = new Color(30, 144, 255);
        public static final Color BORDER = Color.LIGHT_GRAY;
        public static final Color CONTAINER_BACKGROUND = Color.WHITE;
        public static final Color TOP_BUTTON_BACKGROUND = Color.WHITE;
    }

    public static final class Images {
        private Images() {
        }

        /**
         * Relative paths under images/. How they are resolved depends on the code that loads them.
         */
        public static final String MESSAGE_ACTIVE = "images/Announcementsblue.png";
        public static final String MESSAGE_INACTIVE = "images/Announcements.png";
        public static final String MESSAGE_ICON = "images/announcement-icon.jpg";
        public static final String UPDATE_ACTIVE = "images/updateblue.png";
        public static final String UPDATE_INACTIVE = "images/update.png";
        public static final String UPDATE_ICON = "images/update-icon.jpg";
        public static final String SETTINGS_ACTIVE = "images/settingblue.png";
        public static final String SETTINGS_INACTIVE = "images/setting.png";
        public static final String TRAY_ICON_NO_UPDATES = "images/trayiconblue.png";
        public static final String TRAY_ICON_WITH_UPDATES = "images/trayiconred.png";
        public static final String WIFI = "images/wifi.png";
        public static final String MOBILE = "images/MobileConnection.png";
        public static final String APPLICATION_INFORMATION = "images/information.png";
        public static final String APPLICATION_ERROR = "images/Error.png";
        public static final String DRANOBEX_LOGO = "images/paccarlogo2.png";
    }
}
