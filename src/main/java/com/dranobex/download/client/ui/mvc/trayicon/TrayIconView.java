/*
 * Builds the AWT tray icon, its two-item popup menu and a hidden frame that holds that menu, and
 * swaps the icon image when the model's colour changes. init builds the popup first, then the
 * frame, then the icon, because both the frame and the icon use the popup. init can be called
 * again to rebuild, and the old icon is removed from the tray first. Menu choices and mouse
 * releases are passed to the controller, which must be set before any user event arrives. On
 * shutdown, dispose removes the icon on the Swing event thread.
 */
package com.dranobex.download.client.ui.mvc.trayicon;

import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.ui.i18n.TranslationService;
import com.dranobex.download.client.ui.model.Screen;
import com.dranobex.download.client.ui.mvc.Controller;
import com.dranobex.download.client.ui.mvc.View;
import com.dranobex.download.client.ui.style.PdcStyle;

import jakarta.annotation.PreDestroy;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TrayIconView implements View, PropertyChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(TrayIconView.class);

    /**
     * Both images are obtained once in the constructor from system class path resources and reused
     * on every rebuild and colour change.
     */
    private final Image blueTrayImage;
    private final Image redTrayImage;

    private PopupMenu popup;
    private SystemTray systemTray;
    private TrayIcon trayIcon;
    private TrayIconController controller;

    private final ConfigurationService configurationService;
    private final TranslationService translationService;

    public TrayIconView(ConfigurationService configurationService, TranslationService translationService) {
        this.configurationService = configurationService;
        this.translationService = translationService;

        this.blueTrayImage = Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource(PdcStyle.Images.TRAY_ICON_NO_UPDATES));
        this.redTrayImage = Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource(PdcStyle.Images.TRAY_ICON_WITH_UPDATES));
    }

    @Override
    public Controller getController() {
        return controller;
    }

    @Override
    public void setController(Controller controller) {
        this.controller = (TrayIconController) controller;
    }

    @Override
    public void init() {
        try {
            buildPopupMenu();
            buildTrayIconMenuFrame();
            buildTrayIcon();
            logger.debug("TrayIcon initialized");
        } catch (Exception e) {
            logger.error("Error to initialize the tray icon: " + e.getMessage(), e);
        }
    }

    public void showTrayMenu(int xOnScreen, int yOnScreen) {
        this.popup.show(null, xOnScreen, yOnScreen);
    }

    private void buildTrayIcon() throws AWTException {
        // An icon built before is taken out of the tray first, so a rebuild leaves one icon.
        if (systemTray != null) {
            systemTray.remove(trayIcon);
        }
        // Each new icon starts with the blue image. The real colour is applied afterwards through
        // the model by the controller.
        trayIcon = new TrayIcon(blueTrayImage, configurationService.getApplicationName());
        trayIcon.setImageAutoSize(true);
        trayIcon.setPopupMenu(popup);
        trayIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent event) {
                controller.onTrayClick(event);
            }
        });

        // Without tray support the icon is still created but never added. On a first build
        // systemTray then stays null, so later rebuilds and dispose skip the removal.
        if (SystemTray.isSupported()) {
            systemTray = SystemTray.getSystemTray();
            systemTray.add(trayIcon);
        } else {
            logger.error("System tray not supported.");
        }
    }

    /**
     * The popup is rebuilt on every init, so labels are translated again on each rebuild.
     */
    private void buildPopupMenu() {
        popup = new PopupMenu();
        MenuItem announcements = makeTrayIconMenuItem(ApplicationConstants.MESSAGES, event -> controller.showOpenScreen(Screen.MESSAGES));
        popup.add(announcements);
        MenuItem updates = makeTrayIconMenuItem(ApplicationConstants.UPDATES, event -> controller.showOpenScreen(Screen.UPDATES));
        popup.add(updates);
    }

    /**
     * The label is the localized text, while the action command keeps the untranslated message
     * key.
     */
    private MenuItem makeTrayIconMenuItem(String itemName, ActionListener actionListener) {
        MenuItem menuItem = new MenuItem();
        menuItem.setLabel(translationService.getLocalizedMessage(itemName));
        menuItem.setActionCommand(itemName);
        menuItem.addActionListener(actionListener);
        return menuItem;
    }

    /**
     * An invisible, undecorated, non-resizable utility frame is created to host the popup. It is
     * not kept in a field.
     */
    private void buildTrayIconMenuFrame() {
        Frame frame = new Frame();
        frame.setType(Window.Type.UTILITY);
        frame.setUndecorated(true);
        frame.setResizable(false);
        frame.setVisible(false);
        frame.add(popup);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Property names are compared ignoring case. Any new value other than RED, including null,
        // shows the blue image. init must have run first, because trayIcon is used without a null
        // check.
        if (TrayIconModel.PROPERTY_ICON_COLOR.equalsIgnoreCase(event.getPropertyName())) {
            TrayIconModel.IconColor iconColor = (TrayIconModel.IconColor) event.getNewValue();
            if (TrayIconModel.IconColor.RED == iconColor) {
                trayIcon.setImage(redTrayImage);
            } else {
                trayIcon.setImage(blueTrayImage);
            }
        }
    }

    @PreDestroy
    public void dispose() throws InvocationTargetException, InterruptedException {
        if (systemTray != null && trayIcon != null) {
            SwingUtilities.invokeAndWait(() -> systemTray.remove(trayIcon));
            systemTray = null;
            trayIcon = null;
        }
        
        logger.debug("Removed trayicon");
    }

}
