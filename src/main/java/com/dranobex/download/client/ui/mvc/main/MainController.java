/*
 * Spring singleton that ties the main window's model and view to the update, message, settings and
 * alert controllers and turns their callbacks into screen changes. Every screen change goes
 * through showContentScreen into MainModel.setContentScreen, whose property events MainView turns
 * into card switches, hiding or focusing the frame. The constructor must pass itself to the view
 * before init, because building the view pulls the three panels and the menu listener back from
 * this controller. The model listener is added only after the frame exists.
 */
package com.dranobex.download.client.ui.mvc.main;

import com.dranobex.download.client.ui.model.Screen;
import com.dranobex.download.client.ui.mvc.Controller;
import com.dranobex.download.client.ui.mvc.PartialView;
import com.dranobex.download.client.ui.mvc.alert.AlertController;
import com.dranobex.download.client.ui.mvc.message.MessageController;
import com.dranobex.download.client.ui.mvc.settings.SettingsController;
import com.dranobex.download.client.ui.mvc.update.UpdateController;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
@Scope("singleton")
public class MainController implements Controller {

  private final MainModel model;

  private final MainView view;

  private UpdateController updateController;

  private MessageController messageController;

  private SettingsController settingsController;

  private AlertController alertController;

  @Autowired
  public MainController(
      MainModel model,
      MainView view,
      UpdateController updateController,
      MessageController messageController,
      SettingsController settingsController,
      AlertController alertController) {
    this.model = model;
    this.view = view;
    this.updateController = updateController;
    this.messageController = messageController;
    this.settingsController = settingsController;
    this.alertController = alertController;

    this.view.setController(this);
    this.view.init();

    this.model.addPropertyChangeListener(view);

    // Screen requests from the update panel open the screen named in the event. Settings closing
    // and the mobile-download choice from the alert go to the handlers below.
    this.updateController.setScreenActionListener(event -> showContentScreen(event.screen()));
    this.settingsController.setCloseSettings(this::handleCloseSettings);
    this.alertController.setDownloadOverMobileSettings(
        this::handleDownloadOverMobileSettingsChanged);
  }

  /**
   * Opens the default screen: messages when the message controller reports recent ones, updates
   * otherwise.
   */
  public void showContentScreen() {
    showContentScreen(getScreenToOpen());
  }

  public void showContentScreen(Screen screenToOpen) {
    getModel().setContentScreen(screenToOpen);
  }

  @Override
  public MainModel getModel() {
    return this.model;
  }

  @Override
  public MainView getView() {
    return this.view;
  }

  public ActionListener menuActionListener() {
    return this::handleMenuClicked;
  }

  public PartialView getUpdateView() {
    return updateController.getView();
  }

  public PartialView getMessageView() {
    return messageController.getView();
  }

  public PartialView getSettingsView() {
    return settingsController.getView();
  }

  /**
   * NONE makes the view only hide the frame, so a later showContentScreen makes the same window
   * visible again.
   */
  public void closeMainView() {
    showContentScreen(Screen.NONE);
  }

  private Screen getScreenToOpen() {
    return messageController.hasRecentMessages() ? Screen.MESSAGES : Screen.UPDATES;
  }

  private void handleMenuClicked(ActionEvent event) {
    Assert.notNull(event, "Menu ActionEvent cannot be null");
    Assert.notNull(event.getActionCommand(), "Menu action command cannot be null");
    // valueOf throws IllegalArgumentException when the command is not a Screen constant name; the
    // top menu sets each command from the matching constant.
    Screen screenToOpen = Screen.valueOf(event.getActionCommand());

    showContentScreen(screenToOpen);
  }

  /**
   * RELOAD_VIEW hides the window, rebuilds every subview and then the main frame, and reopens
   * the default screen. Any other command, including null, just returns to the default screen.
   */
  private void handleCloseSettings(ActionEvent event) {
    if (SettingsController.RELOAD_VIEW.equals(event.getActionCommand())) {
      // NONE comes first so the current frame is hidden before it is torn down. The main view
      // reloads last so that its new cards are fetched from the sub-controllers after their own
      // reloads.
      showContentScreen(Screen.NONE);
      updateController.reloadView();
      messageController.reloadView();
      settingsController.reloadView();
      reloadView();
      showContentScreen();
    } else {
      showContentScreen();
    }
  }

  private void handleDownloadOverMobileSettingsChanged(ActionEvent event) {
    // Any other command, null included, counts as disabled.
    boolean isEnabled = SettingsController.ENABLE_DOWNLOAD_OVER_MOBILE.equals(event.getActionCommand());
    settingsController.setDownloadOverMobile(isEnabled);
  }

  @Override
  public void reloadView() {
    // The view is detached while it is rebuilt and the model reset, so the NONE screen and false
    // mobile flag fired by reset never reach it. Afterwards the model sits at NONE, and only the
    // caller's next showContentScreen makes the new frame appear.
    model.removePropertyChangeListener(view);
    view.reload();
    model.reset();
    model.addPropertyChangeListener(view);
  }

  public boolean isShowingScreen() {
    return Screen.NONE != getModel().getContentScreen();
  }

  public void setMobileDataActive(boolean isMobileDataActive) {
    getModel().setIsMobileDataActive(isMobileDataActive);
  }
}
