/*
 * Builds and drives the Swing main window: a JFrame with the top menu in grid row 0 and, in row 1,
 * a CardLayout panel holding the update, message and settings panels keyed by their Screen
 * strings. MainModel events arrive through propertyChange and either switch the card and bring the
 * frame up, hide it, request focus or toggle the mobile-data icon. A controller must be set before
 * init, since building the content and listeners calls back into it; reload drops the frame and
 * repeats the same build steps. Static helpers find the screen device a window mostly lies on and
 * its scale factor.
 */
package com.dranobex.download.client.ui.mvc.main;

import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.ui.model.Screen;
import com.dranobex.download.client.ui.mvc.Controller;
import com.dranobex.download.client.ui.mvc.View;
import com.dranobex.download.client.ui.style.PdcStyle;
import com.dranobex.download.client.ui.support.IconSupport;

import jakarta.annotation.PreDestroy;

import java.awt.CardLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MainView implements View, PropertyChangeListener {

  private static final Logger logger = LoggerFactory.getLogger(MainView.class);

  private JFrame mainFrame;

  private TopMenuComponent topMenuComponent;

  private JPanel content;

  private MainController controller;

  private ConfigurationService configurationService;

  public MainView(TopMenuComponent topMenuComponent, ConfigurationService configurationService) {
    this.topMenuComponent = topMenuComponent;
    this.configurationService = configurationService;
  }

  @Override
  public void init() {
    buildMainFrame();
    addTopMenu();
    addContent();
    addListeners();
  }

  public void reload() {
    // The menu listener is cleared here and set again by addListeners once the new frame is built.
    topMenuComponent.setScreenSelectedListener(null);

    // Remove
    content.removeAll();
    content = null;
    mainFrame.removeAll();

    // Clean main frame
    mainFrame.setVisible(false);
    mainFrame.dispose();
    // The old frame is hidden, disposed and dropped. buildMainFrame creates a new one, and
    // getComponent builds a fresh menu panel.
    mainFrame = null;

    buildMainFrame();
    addTopMenu();
    addContent();
    addListeners();
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    if (event == null) {
      logger.error("Null event received");
      return;
    }
    // Unknown property names fall to the empty default and are ignored.
    switch (event.getPropertyName()) {
      case MainModel.PROPERTY_CONTENT_SCREEN -> onScreenChanged((Screen) event.getNewValue());
      case MainModel.PROPERTY_REQUEST_FOCUS -> requestFocus();
      case MainModel.PROPERTY_IS_MOBILE_DATA_ACTIVE ->
          onMobileDataActiveChanged((Boolean) event.getNewValue());
      default -> {
      }
    }
  }

  @Override
  public MainController getController() {
    return controller;
  }

  @Override
  public void setController(Controller controller) {
    this.controller = (MainController) controller;
  }

  public void onScreenChanged(Screen screen) {
    if (screen == Screen.NONE) {
      mainFrame.setVisible(false);
    } else {
      show(screen);
    }
  }

  /**
   * Updates the menu highlight, switches the card, then restores a minimized frame, shows it and
   * raises it.
   */
  public void show(Screen screenToOpen) {
    // Update handle menu button state
    topMenuComponent.updateButtonsState(screenToOpen);

    // Get layout manager for the content and change card
    CardLayout cardLayout = (CardLayout) content.getLayout();
    // The card name must match the constraint buildContent used for that screen's panel, the
    // Screen's toString.
    cardLayout.show(content, screenToOpen.toString());

    // Bring on top
    mainFrame.setState(java.awt.Frame.NORMAL);
    mainFrame.setVisible(true);
    mainFrame.toFront();
    mainFrame.repaint();
  }

  private void requestFocus() {
    mainFrame.requestFocus();
  }

  private void buildMainFrame() {
    mainFrame =
        new JFrame(
            configurationService.getApplicationName()
                + " - "
                + configurationService.getApplicationVersion());

    // The close button does not dispose the frame; windowClosing asks the controller for NONE,
    // which only hides it, so the window can be shown again later.
    mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    mainFrame.addWindowListener(getMainFrameWindowAdapter());
    mainFrame.setMinimumSize(PdcStyle.WINDOW_DIMENSION);
    mainFrame.setPreferredSize(PdcStyle.WINDOW_DIMENSION);
    mainFrame.setResizable(false);
    mainFrame.setIconImage(IconSupport.createIcon(PdcStyle.Images.UPDATE_ACTIVE).getImage());
    mainFrame.setLayout(new GridBagLayout());
  }

  private WindowListener getMainFrameWindowAdapter() {
    return new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        controller.closeMainView();
      }

      @Override
      public void windowActivated(WindowEvent e) {
        mainFrame.setState(java.awt.Frame.NORMAL);
        mainFrame.repaint();
      }

      @Override
      public void windowGainedFocus(WindowEvent e) {
        mainFrame.repaint();
      }
    };
  }

  private void addTopMenu() {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.FIRST_LINE_START;
    // Weight 0 keeps the menu at its own height, while the content row has weight 1 and takes the
    // remaining vertical space.
    gbc.weighty = 0;

    mainFrame.add(topMenuComponent.getComponent(), gbc);
  }

  private void addContent() {
    buildContent();

    final GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.anchor = GridBagConstraints.FIRST_LINE_START;
    gbc.weighty = 1;

    mainFrame.add(content, gbc);
  }

  private void buildContent() {
    // CardLayout shows the first card added, the updates panel, until show switches it.
    content = new JPanel(new CardLayout());
    content.add(getController().getUpdateView().getComponent(), Screen.UPDATES.toString());
    content.add(getController().getMessageView().getComponent(), Screen.MESSAGES.toString());
    content.add(getController().getSettingsView().getComponent(), Screen.SETTINGS.toString());
  }

  private void addListeners() {
    // Menu clicks go straight to the controller's handler, which turns the button's action command
    // into a Screen.
    topMenuComponent.setScreenSelectedListener(getController().menuActionListener());
  }

  private void onMobileDataActiveChanged(boolean isMobileDataActive) {
    if (isMobileDataActive) {
      topMenuComponent.showMobileIcon();
    } else {
      topMenuComponent.hideMobileIcon();
    }
  }

  /**
   * Spring calls this on context shutdown, and it only hides the frame.
   */
  @PreDestroy
  private void dispose() {
    mainFrame.setVisible(false);
  }

  /**
   * Width of the device's display mode divided by the width of its configuration bounds, e.g. a
   * 3840-pixel mode on bounds 1920 wide gives 2.0.
   */
  public static double getWindowScale(Window window) {
    var device = getWindowDevice(window);
    return device.getDisplayMode().getWidth() / (double) device.getDefaultConfiguration().getBounds().width;
  }

  /**
   * Overlapping devices are sorted by intersection area, ascending, and reduce keeps the last, so
   * the largest overlap wins. With equal areas, the later device in the environment's list wins.
   * With no overlap, the window's own configuration device is used. Example: overlaps of 100x100
   * and 50x100 choose the first device, area 10000 against 5000.
   */
  public static GraphicsDevice getWindowDevice(final Window window) {
    Rectangle windowRectangle = window.getBounds();
    return Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()).stream()
        .filter(device -> device.getDefaultConfiguration().getBounds().intersects(windowRectangle))
        .sorted((d1, d2) -> Long.compare(
            area(d1.getDefaultConfiguration().getBounds().intersection(windowRectangle)),
            area(d2.getDefaultConfiguration().getBounds().intersection(windowRectangle))))
        .reduce((d1, d2) -> d2)
        .orElse(window.getGraphicsConfiguration().getDevice());
  }

  /**
   * Width times height, made non-negative.
   */
  public static long area(Rectangle rec) {
    return Math.abs(rec.width * rec.height);
  }
}
