/*
 * Builds the header strip of the main window: a logo on the left and, on the right, a mobile-data
 * indicator and three screen buttons. Each screen button's action command is its Screen's string.
 * A click first highlights the chosen button and then forwards the unchanged event to
 * screenSelectedListener, which MainView sets to the controller's menu handler. getComponent
 * creates a new panel and new buttons on every call, so after MainView rebuilds its frame these
 * fields point to the new buttons. Highlighting and the mobile icon are also driven from outside
 * through updateButtonsState, showMobileIcon and hideMobileIcon.
 */
package com.dranobex.download.client.ui.mvc.main;

import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.ui.i18n.TranslationService;
import com.dranobex.download.client.ui.model.Screen;
import com.dranobex.download.client.ui.style.PdcStyle;
import com.dranobex.download.client.ui.support.IconSupport;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.springframework.stereotype.Component;

@Component
public class TopMenuComponent {

  private TranslationService translationService;

  private JPanel menuPanel;

  private MenuButtonComponent mobileDataActive;

  private MenuButtonComponent messagesButton;

  private MenuButtonComponent updatesButton;

  private MenuButtonComponent settingsButton;

  private ActionListener screenSelectedListener;

  public TopMenuComponent(TranslationService translationService) {
    this.translationService = translationService;
  }

  public ActionListener getScreenSelectedListener() {
    return screenSelectedListener;
  }

  public void setScreenSelectedListener(ActionListener screenSelectedListener) {
    this.screenSelectedListener = screenSelectedListener;
  }

  public JComponent getComponent() {
    menuPanel = new JPanel(new BorderLayout());
    // Buttons are created first because setMenuButtons adds these fields to the panel.
    buildButtons();

    setMenuStyle();
    setLogo();
    setMenuButtons();

    return menuPanel;
  }

  public void showMobileIcon() {
    mobileDataActive.setVisible(true);
  }

  public void hideMobileIcon() {
    mobileDataActive.setVisible(false);
  }

  private void buildButtons() {
    // The indicator has no text, uses one image for both states, starts hidden and gets no
    // listener; only showMobileIcon and hideMobileIcon change it.
    mobileDataActive =
        new MenuButtonComponent(
            "", PdcStyle.Images.MOBILE, PdcStyle.Images.MOBILE, false);
    mobileDataActive.setVisible(false);

    messagesButton =
        new MenuButtonComponent(
            translationService.getLocalizedMessage(ApplicationConstants.MESSAGES),
            PdcStyle.Images.MESSAGE_ACTIVE,
            PdcStyle.Images.MESSAGE_INACTIVE,
            false);
    messagesButton.setActionCommand(Screen.MESSAGES.toString());
    messagesButton.addActionListener(this::handleButtonClick);

    // Updates is the only button created active, matching the first card MainView's content shows.
    updatesButton =
        new MenuButtonComponent(
            translationService.getLocalizedMessage(ApplicationConstants.UPDATES),
            PdcStyle.Images.UPDATE_ACTIVE,
            PdcStyle.Images.UPDATE_INACTIVE,
            true);
    updatesButton.setActionCommand(Screen.UPDATES.toString());
    updatesButton.addActionListener(this::handleButtonClick);

    settingsButton =
        new MenuButtonComponent(
            translationService.getLocalizedMessage(ApplicationConstants.SETTINGS),
            PdcStyle.Images.SETTINGS_ACTIVE,
            PdcStyle.Images.SETTINGS_INACTIVE,
            false);
    settingsButton.setActionCommand(Screen.SETTINGS.toString());
    settingsButton.addActionListener(this::handleButtonClick);
  }

  private void handleButtonClick(ActionEvent event) {
    Screen screenToOpen = Screen.valueOf(event.getActionCommand());

    // The highlight changes before the listener runs. screenSelectedListener must already be set,
    // since it is called without a check.
    updateButtonsState(screenToOpen);

    // Notify the controller
    screenSelectedListener.actionPerformed(event);
  }

  /**
   * At most one button ends up active, and for Screen.NONE all three are inactive.
   */
  public void updateButtonsState(Screen screenToOpen) {
    // Update button icons
    messagesButton.setActive(Screen.MESSAGES == screenToOpen);
    updatesButton.setActive(Screen.UPDATES == screenToOpen);
    settingsButton.setActive(Screen.SETTINGS == screenToOpen);
  }

  private void setLogo() {
    JLabel logo = new JLabel(IconSupport.createIcon(PdcStyle.Images.DRANOBEX_LOGO));
    logo.setSize(PdcStyle.LOGO_DIMENSION);
    menuPanel.add(logo, BorderLayout.WEST);
  }

  private void setMenuButtons() {
    final JPanel buttonsPanel = new JPanel();
    final GridBagConstraints gbc = new GridBagConstraints();

    // Buttons container
    gbc.weightx = 1;
    gbc.insets = new Insets(15, 15, 15, 15);
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.LINE_END;
    // The panel keeps JPanel's default flow layout, so the buttons appear left to right in the
    // order added: indicator, messages, updates, settings.
    buttonsPanel.add(mobileDataActive);
    gbc.gridx = 2;
    buttonsPanel.add(messagesButton);
    gbc.gridx = 3;
    buttonsPanel.add(updatesButton);
    gbc.gridx = 4;
    buttonsPanel.add(settingsButton);

    menuPanel.add(buttonsPanel, BorderLayout.EAST);
  }

  private void setMenuStyle() {
    menuPanel.setMinimumSize(PdcStyle.MENU_DIMENSION);
  }
}
