/*
 * Builds the message screen as a hidden panel with two tabs, recent and archive, each a
 * MessagePanelComponent, and keeps them in step with MessageModel by listening for its property
 * events. Each event names the list that changed; the view then asks the controller for that list
 * and passes it to the matching tab. setController must come before init, because the tab
 * components keep the controller they are given when built.
 */
package com.dranobex.download.client.ui.mvc.message;

import com.dranobex.download.client.ui.i18n.TextIds;
import com.dranobex.download.client.ui.i18n.TranslationService;
import com.dranobex.download.client.ui.mvc.Controller;
import com.dranobex.download.client.ui.mvc.PartialView;
import com.dranobex.download.client.ui.style.PdcStyle;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MessageView implements PartialView, PropertyChangeListener {
	
	private static final Logger logger = LoggerFactory.getLogger(MessageView.class);

	private JPanel messageScreenPanel;
	
	private MessagePanelComponent recentMessagesComponent;
	private MessagePanelComponent archivedMessagesComponent;
	
	private MessageController controller;
	private TranslationService translationService;
	
	public MessageView(TranslationService translationService) {
		this.translationService = translationService;
	}

	@Override
	public Controller getController() {
		return controller;
	}

	@Override
	public void setController(Controller controller) {
		// Throws ClassCastException for any controller that is not a MessageController.
		this.controller = (MessageController) controller;
	}

	@Override
	public void init() {
		// Each call builds a new panel and new tab components that replace the earlier ones;
		// getComponent returns only the latest panel.
		buildScreen();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event == null) {
			logger.error("Null event received");
		} else if (MessageModel.PROPERTY_RECENT_MESSAGES.equals(event.getPropertyName())) {
			// The event's own values go unused; the lists are read back through the controller,
			// which takes them from the model.
			recentMessagesComponent.setMessages(controller.getRecentMessages());
		} else if (MessageModel.PROPERTY_ARCHIVED_MESSAGES.equals(event.getPropertyName())) {
			archivedMessagesComponent.setMessages(controller.getArchivedMessages());
		}
	}

	public void setVisible(Boolean visible) {
		messageScreenPanel.setVisible(visible);
	}

	@Override
	public JComponent getComponent() {
		return messageScreenPanel;
	}

	private void buildScreen() {
		messageScreenPanel = new JPanel();
		messageScreenPanel.setBorder(BorderFactory.createEmptyBorder());
		messageScreenPanel.setMinimumSize(PdcStyle.CONTENT_DIMENSION);
		messageScreenPanel.setPreferredSize(PdcStyle.CONTENT_DIMENSION);
		messageScreenPanel.setLayout(new BorderLayout(PdcStyle.SIZE_HORIZONTAL_GAP, PdcStyle.SIZE_VERTICAL_GAP));
		// The screen starts hidden until setVisible shows it.
		messageScreenPanel.setVisible(false);

		var tabbedPane = createTabs();
		messageScreenPanel.add(tabbedPane);
	}

	private JTabbedPane createTabs() {
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setBorder(BorderFactory.createEmptyBorder());
		
		String recentMessagesText = translationService.getLocalizedMessage(TextIds.TXT_RECENT_ANNOUNCEMENTS);
		JComponent recentMessagesPanel = makeRecentMessagesPanel();
		tabbedPane.addTab(recentMessagesText, null, recentMessagesPanel, recentMessagesText);
		// Mnemonic indexes follow the order the tabs are added: the recent tab is index 0 and the
		// archive tab is index 1.
		tabbedPane.setMnemonicAt(0, KeyEvent.VK_1);

		String archivedMessagesText = translationService.getLocalizedMessage(TextIds.TXT_ARCHIVE);
		JComponent archivedMessagesPanel = makeArchivedMessagesPanel();
		tabbedPane.addTab(archivedMessagesText, null, archivedMessagesPanel, archivedMessagesText);
		tabbedPane.setMnemonicAt(1, KeyEvent.VK_2);
		// Keeps the tabs on one row that scrolls instead of wrapping.
		tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		return tabbedPane;
	}

	private JComponent makeArchivedMessagesPanel() {
		// The archive tab is built without the archive button; only the recent tab gets it.
		archivedMessagesComponent = new MessagePanelComponent(false, controller, translationService);
		return archivedMessagesComponent.getComponent();
	}

	private JComponent makeRecentMessagesPanel() {
		recentMessagesComponent = new MessagePanelComponent(true, controller, translationService);
		return recentMessagesComponent.getComponent();
	}
}
