/*
 * A flat, borderless menu button with its text under its icon, showing one of two images chosen by
 * an active flag. setActive swaps the icon at once by loading the matching image again.
 */
package com.dranobex.download.client.ui.mvc.main;

import com.dranobex.download.client.ui.style.PdcStyle;
import com.dranobex.download.client.ui.support.IconSupport;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.SwingConstants;

public class MenuButtonComponent extends JButton {

  private static final long serialVersionUID = 1L;

  private String activeIconPath;

  private String inactiveIconPath;

  private boolean isActive;

  public MenuButtonComponent(
      String text, String activeIconPath, String inactiveIconPath, boolean isActive) {
    this.activeIconPath = activeIconPath;
    this.inactiveIconPath = inactiveIconPath;
    this.isActive = isActive;

    this.setText(text);

    setButtonStyle();
    updateIcon();
  }

  private void setButtonStyle() {
    this.setBorder(BorderFactory.createEmptyBorder());
    this.setBackground(PdcStyle.Colors.TOP_BUTTON_BACKGROUND);
    this.setContentAreaFilled(false);

    this.setVerticalTextPosition(SwingConstants.BOTTOM);
    this.setHorizontalTextPosition(SwingConstants.CENTER);

    // Preferred and maximum sizes share one dimension, so a layout cannot grow the button past it.
    this.setPreferredSize(PdcStyle.TOP_BUTTON_MAX_DIMENSION);
    this.setMinimumSize(PdcStyle.TOP_BUTTON_MIN_DIMENSION);
    this.setMaximumSize(PdcStyle.TOP_BUTTON_MAX_DIMENSION);
  }

  private void updateIcon() {
    // Both paths may be the same, as for the mobile-data indicator; the flag then changes nothing
    // visible.
    this.setIcon(IconSupport.createIcon(this.isActive ? activeIconPath : inactiveIconPath));
  }

  public boolean isActive() {
    return this.isActive;
  }

  public void setActive(boolean isActive) {
    this.isActive = isActive;
    updateIcon();
  }
}
