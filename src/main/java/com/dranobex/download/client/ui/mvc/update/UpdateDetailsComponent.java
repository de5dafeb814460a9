/*
 * Shows the HTML description of one selected update in a read-only, scrollable editor pane.
 * setUpdate stores the DTO and re-renders the pane at once, so the text follows the last value
 * given. Activated links inside the description are handed to the system browser.
 */
package com.dranobex.download.client.ui.mvc.update;

import com.dranobex.download.client.ui.style.PdcStyle;
import com.dranobex.download.client.update.adapter.dto.UpdateDto;

import java.awt.BorderLayout;
import java.awt.Desktop;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateDetailsComponent {
	private static final Logger logger = LoggerFactory.getLogger(UpdateDetailsComponent.class);
	private JEditorPane selectedUpdateDescription;
	private JPanel updateDetailsPanel;
	private UpdateDto update;

	public UpdateDetailsComponent() {
		createComponent();
	}

	public JPanel getComponent() {
		return updateDetailsPanel;
	}

	public JEditorPane getSelectedUpdateDescriptionPane() {
		return selectedUpdateDescription;
	}

	private void createComponent() {
		selectedUpdateDescription = new JEditorPane();
		selectedUpdateDescription.setEditable(false);
		selectedUpdateDescription.setContentType("text/html");
		selectedUpdateDescription.setBackground(PdcStyle.Colors.CONTAINER_BACKGROUND);
		// Only ACTIVATED events with a non-null URL are opened, so hover enter and exit events are
		// ignored. Any failure from the desktop browser, including the URL-to-URI conversion, is
		// logged rather than thrown.
		selectedUpdateDescription.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent hyperlinkEvent) {
				boolean shouldOpenLink = hyperlinkEvent != null && hyperlinkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED
						&& hyperlinkEvent.getURL() != null;
				if (shouldOpenLink && Desktop.isDesktopSupported()) {
					try {
						Desktop.getDesktop().browse(hyperlinkEvent.getURL().toURI());
					} catch (Exception ex) {
						logger.error("Failed to open hyperlink", ex);
					}
				}
			}
		});

		// Only a vertical scrollbar can appear, and only when the content is taller than the
		// visible area.
		JScrollPane scroll = new JScrollPane(selectedUpdateDescription, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		updateDetailsPanel = new JPanel(new BorderLayout(20, 20));
		updateDetailsPanel.add(scroll, BorderLayout.CENTER);
	}

	public UpdateDto getUpdate() {
		return update;
	}

	public void setUpdate(UpdateDto update) {
		this.update = update;
		updateDetails();
	}

	private void updateDetails() {
		// A null update and a null description both clear the pane to empty text.
		if (update != null && update.description() != null) {
			selectedUpdateDescription.setText(update.description());
		} else {
			selectedUpdateDescription.setText("");
		}
	}
}
