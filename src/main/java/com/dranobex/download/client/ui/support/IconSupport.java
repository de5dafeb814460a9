/*
 * Builds Swing icons from image resources on the system classpath, with a scaled variant layered
 * on the plain one.
 */
package com.dranobex.download.client.ui.support;

import com.formdev.flatlaf.util.ScaledImageIcon;

import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IconSupport {

    private static final Logger logger = LoggerFactory.getLogger(IconSupport.class);

    private IconSupport() {
    }

    /**
     * Returns null after logging when reading the image throws an IOException, so callers must
     * cope with a null icon.
     */
    public static ImageIcon createIcon(String iconPath) {
        ImageIcon icon = null;

        try {
            URL iconURL = ClassLoader.getSystemResource(iconPath);
            icon = new ImageIcon(ImageIO.read(iconURL));
        } catch (IOException e) {
            logger.error("Failed to create icon", e);
        }

        return icon;
    }

    /**
     * Size comes from the given dimension, e.g. 16x16, and the wrapped icon is whatever createIcon
     * returns, possibly null.
     */
    public static Icon createScaledIcon(String iconPath, Dimension dimension) {
        return new ScaledImageIcon(createIcon(iconPath), dimension.width, dimension.height);
    }
}
