/*
 * Builds the update screen as a tabbed panel with an available-software tab and an
 * installation-history tab, and keeps both tabs in step with the model by listening for its
 * property changes. The controller must be set before init, because init creates the
 * available-software component with it. init must run before any property change arrives, since
 * the handler writes into the components that init builds. On a change the view ignores the
 * event's new value and asks the controller for the current list.
 */
package com.dranobex.download.client.ui.mvc.update;

import com.dranobex.download.client.ui.i18n.TextIds;
import com.dranobex.download.client.ui.i18n.TranslationService;
import com.dranobex.download.client.ui.mvc.Controller;
import com.dranobex.download.client.ui.mvc.PartialView;
import com.dranobex.download.client.ui.style.PdcStyle;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UpdateView implements PartialView, PropertyChangeListener {
	private static final Logger logger = LoggerFactory.getLogger(UpdateView.class);
	private JPanel updateScreenPanel;
	private UpdateAvailableSoftwareComponent availableSoftwareComponent;
	private UpdateInstallationHistoryComponent installationHistoryComponent;
	private UpdateController controller;
	private TranslationService translationService;

	public UpdateView(TranslationService translationService) {
		this.translationService = translationService;
	}

	@Override
	public Controller getController() {
		return controller;
	}

	@Override
	public void setController(Controller controller) {
		// The cast requires an UpdateController, and any other Controller type fails here with
		// ClassCastException.
		this.controller = (UpdateController) controller;
	}

	@Override
	public void init() {
		buildScreen();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Property names other than the two update properties are ignored without logging.
		if (event == null) {
			logger.error("Null event received");
		} else if (UpdateModel.PROPERTY_AVAILABLE_UPDATES.equals(event.getPropertyName())) {
			availableSoftwareComponent.setUpdates(controller.getAvailableUpdates());
		} else if (UpdateModel.PROPERTY_INSTALLED_UPDATES.equals(event.getPropertyName())) {
			installationHistoryComponent.setUpdates(controller.getInstalledUpdates());
		}
	}

	private void buildScreen() {
		updateScreenPanel = new JPanel();
		updateScreenPanel.setBorder(BorderFactory.createEmptyBorder());
		updateScreenPanel.setMinimumSize(PdcStyle.CONTENT_DIMENSION);
		updateScreenPanel.setPreferredSize(PdcStyle.CONTENT_DIMENSION);
		updateScreenPanel.setLayout(new BorderLayout(PdcStyle.SIZE_HORIZONTAL_GAP, PdcStyle.SIZE_VERTICAL_GAP));

		JTabbedPane tabbedPane = createTabs();
		updateScreenPanel.add(tabbedPane);
	}

	private JTabbedPane createTabs() {
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setBorder(BorderFactory.createEmptyBorder());

		String availableSoftware = translationService.getLocalizedMessage(TextIds.TXT_AVAILABLE_SOFTWARE);
		JComponent availableSoftwarePanel = makeAvailableSoftwarePanel();
		tabbedPane.addTab(availableSoftware, null, availableSoftwarePanel, availableSoftware);
		// Mnemonic keys 1 and 2 map to tab indices 0 and 1, which depend on the addTab order
		// above.
		tabbedPane.setMnemonicAt(0, KeyEvent.VK_1);

		String installationHistoryText = translationService.getLocalizedMessage(TextIds.TXT_INSTALLATION_HISTORY);
		JComponent installationHistoryPanel = makeInstallationHistoryPanel();
		tabbedPane.addTab(installationHistoryText, null, installationHistoryPanel, installationHistoryText);
		tabbedPane.setMnemonicAt(1, KeyEvent.VK_2);
		// Tabs that do not fit stay on one row and scroll rather than wrapping onto extra rows.
		tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

		return tabbedPane;
	}

	private JPanel makeAvailableSoftwarePanel() {
		availableSoftwareComponent = new UpdateAvailableSoftwareComponent(translationService, controller);
		return availableSoftwareComponent.getComponent();
	}

	private JPanel makeInstallationHistoryPanel() {
		installationHistoryComponent = new UpdateInstallationHistoryComponent(translationService);
		return installationHistoryComponent.getComponent();
	}

	@Override
	public JComponent getComponent() {
		return updateScreenPanel;
	}

	/**
	 * Tries to open text as a URI in the system browser, and otherwise shows the text itself in an
	 * information dialog with the given title. The dialog is used when the desktop cannot browse,
	 * when text is not valid URI syntax, or when browsing throws IOException. For example, "not a
	 * uri" contains spaces, so URI.create throws IllegalArgumentException and the dialog appears.
	 */
	public void openOnBrowserOrShowPopup(String text, String title) {
		try {
			URI uri = URI.create(text);
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(uri);
			} else {
				JOptionPane.showMessageDialog(updateScreenPanel.getRootPane(), text, title, JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (IllegalArgumentException | IOException ex) {
			// Text is not a browsable URI: show it to the user instead
			JOptionPane.showMessageDialog(updateScreenPanel.getRootPane(), text, title, JOptionPane.INFORMATION_MESSAGE);
		}
	}
}
