/*
 * Holds the main window's state, the open screen and whether mobile data is active, and reports
 * each change as a property event that MainView listens for.
 */
package com.dranobex.download.client.ui.mvc.main;

import com.dranobex.download.client.ui.AbstractModel;
import com.dranobex.download.client.ui.model.Screen;

import org.springframework.stereotype.Component;

@Component
public class MainModel extends AbstractModel {

  public static final String PROPERTY_CONTENT_SCREEN = "contentScreen";

  public static final String PROPERTY_IS_MOBILE_DATA_ACTIVE = "isMobileDataActive";

  public static final String PROPERTY_REQUEST_FOCUS = "requestFocus";

  private Screen contentScreen = Screen.NONE;
  private boolean isMobileDataActive;
  private boolean requestFocus = false;

  public MainModel() {
    this.isMobileDataActive = false;
  }

  public Screen getContentScreen() {
    return contentScreen;
  }

  public void setContentScreen(Screen contentScreen) {
    Screen oldContentScreen = this.contentScreen;
    this.contentScreen = contentScreen;
    // Choosing the screen already open fires requestFocus instead. The flag is flipped inside the
    // call, so old and new always differ, e.g. false then true, and the view asks for focus.
    if (oldContentScreen != contentScreen) {
      firePropertyChange(PROPERTY_CONTENT_SCREEN, oldContentScreen, this.contentScreen);
    } else {
      firePropertyChange(PROPERTY_REQUEST_FOCUS, requestFocus, requestFocus = !requestFocus);
    }
  }

  public Boolean getIsMobileDataActive() {
    return isMobileDataActive;
  }

  public void setIsMobileDataActive(boolean isMobileDataActive) {
    Boolean oldIsMobileDataActive = this.isMobileDataActive;
    this.isMobileDataActive = isMobileDataActive;
    firePropertyChange(PROPERTY_IS_MOBILE_DATA_ACTIVE, oldIsMobileDataActive,
        this.isMobileDataActive);
  }

  @Override
  public void reset() {
    // Back to NONE and no mobile data; MainController detaches the view while this runs.
    setContentScreen(Screen.NONE);
    setIsMobileDataActive(false);
  }
}
