/*
 * Holds the tray icon's colour and reports each change to listeners under PROPERTY_ICON_COLOR,
 * passing the old and new values.
 */
package com.dranobex.download.client.ui.mvc.trayicon;

import com.dranobex.download.client.ui.AbstractModel;

import org.springframework.stereotype.Component;

@Component
public class TrayIconModel extends AbstractModel {
    public static final String PROPERTY_ICON_COLOR = "iconColor";

    private IconColor iconColor;

    public IconColor getIconColor() {
        return iconColor;
    }

    public void setIconColor(IconColor iconColor) {
        IconColor oldIconColor = this.iconColor;
        this.iconColor = iconColor;

        firePropertyChange(PROPERTY_ICON_COLOR, oldIconColor, this.iconColor);
    }

    public enum IconColor {
        BLUE, RED
    }

    @Override
    public void reset() {
        iconColor = IconColor.BLUE;
    }

}
