/*
 * Keeps the system tray icon in step with update availability and sends tray actions to the main
 * window. The constructor links itself to the view and registers the view as a listener on the
 * model, so each icon colour set here reaches the view as a property change. showTrayIcon builds
 * the icon and must run before any colour is applied. It then shows RED when UpdateService reports
 * available updates and BLUE otherwise.
 */
package com.dranobex.download.client.ui.mvc.trayicon;

import com.dranobex.download.client.ui.model.Screen;
import com.dranobex.download.client.ui.mvc.Controller;
import com.dranobex.download.client.ui.mvc.Model;
import com.dranobex.download.client.ui.mvc.View;
import com.dranobex.download.client.ui.mvc.main.MainController;
import com.dranobex.download.client.ui.service.UpdateService;

import java.awt.event.MouseEvent;

import org.springframework.stereotype.Component;

@Component
public class TrayIconController implements Controller {

    private TrayIconModel model;
    private TrayIconView view;
    private MainController mainController;
    private UpdateService updateService;

    public TrayIconController(TrayIconModel model, TrayIconView view, MainController mainController, UpdateService updateService) {
        this.model = model;
        this.view = view;
        this.mainController = mainController;
        this.updateService = updateService;

        this.view.setController(this);
        this.model.addPropertyChangeListener(view);
    }

    /**
     * Called from the view's mouse-released listener. Only a double click (click count 2) opens
     * the main content screen; single clicks are ignored here, and the popup menu handles its own
     * items.
     */
    public void onTrayClick(MouseEvent event) {
        if (event.getClickCount() == 2) {
            mainController.showContentScreen();
        }
    }

    public void showOpenScreen(Screen screenToOpen) {
        mainController.showContentScreen(screenToOpen);
    }

    public void showTrayIcon() {
        view.init();
        updateTrayIconIfNecessary();
    }

    @Override
    public Model getModel() {
        return this.model;
    }

    @Override
    public View getView() {
        return this.view;
    }

    @Override
    public void reloadView() {
        // Detached while rebuilding so nothing is applied to a half-built icon. reset() sets BLUE
        // to match the new icon, then the update state is applied again through the model.
        model.removePropertyChangeListener(view);
        view.init();
        model.reset();
        model.addPropertyChangeListener(view);
        updateTrayIconIfNecessary();
    }

    /**
     * The colour goes through the model rather than straight to the view, so the view changes the
     * image in its property change handler. Calling this before showTrayIcon has built the icon
     * would reach a view whose trayIcon is still null.
     */
    public void updateTrayIconIfNecessary() {
        if (updateService.hasAvailableUpdates()) {
            model.setIconColor(TrayIconModel.IconColor.RED);
        } else {
            model.setIconColor(TrayIconModel.IconColor.BLUE);
        }
    }
}
