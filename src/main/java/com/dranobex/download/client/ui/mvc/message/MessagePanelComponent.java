/*
 * Builds one message tab: a single-selection table of product, title and release date above an
 * HTML pane that shows the selected message's description, plus an optional archive button.
 * setMessages feeds a list into the table model and selects the first row. The selection listener
 * then renders that message's description, with escaped anchors turned into clickable links, and
 * enables the button. Activated links open in the desktop browser, and the button hands the
 * selected message to MessageController. getComponent must run before setMessages, because it
 * creates the table, model and detail pane that setMessages uses.
 */
package com.dranobex.download.client.ui.mvc.message;

import com.dranobex.download.client.message.adapter.dto.MessageDto;
import com.dranobex.download.client.support.DateTimeAdapter;
import com.dranobex.download.client.ui.i18n.TextIds;
import com.dranobex.download.client.ui.i18n.TranslationService;
import com.dranobex.download.client.ui.style.PdcStyle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang3.RegExUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagePanelComponent {

	private static final Logger logger = LoggerFactory.getLogger(MessagePanelComponent.class);

    /**
     * Matches an escaped closing anchor directly followed by an escaped opening one; the
     * replacement puts a space between them, so back-to-back links show as separate words.
     */
    private static final String HTML_ADJACENT_LINKS_REGEX = "&lt;\\/a&gt;&lt;a";
    private static final String HTML_ADJACENT_LINKS_REPLACEMENT = "&lt;\\/a&gt; &lt;a";
    /**
     * Turns an escaped anchor back into a real tag, keeping only the href value and the link text;
     * all other escaped markup stays escaped. For example, &lt;a href=&quot;x&quot;&gt;y&lt;/a&gt;
     * becomes <a href="x">y</a>.
     */
    private static final String HTML_A_HREF_ELEMENT_REGEX = "&lt;a.*?href=&quot;(.*?)&quot;&gt;(.*?)&lt;\\/a&gt;";
    private static final String HTML_A_HREF_ELEMENT_REPLACEMENT = "<a href=\"$1\">$2</a>";
    /**
     * Both patterns ignore case, so escaped tags written in capitals are matched too.
     */
    private static final Pattern HTML_ADJACENT_LINKS_PATTERN = Pattern.compile(HTML_ADJACENT_LINKS_REGEX, Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML_A_HREF_ELEMENT_PATTERN = Pattern.compile(HTML_A_HREF_ELEMENT_REGEX, Pattern.CASE_INSENSITIVE);

	private JTable table;
	private JEditorPane messageDetail;
	private JButton archiveButton;
	/**
	 * The list shown in this tab, in the same row order as the table.
	 */
	private List<MessageDto> messages;
	/**
	 * The message whose row was selected most recently; the archive button sends it to the
	 * controller.
	 */
	private MessageDto selectedMessage;
	private MessageTableModel messageTableModel;

	private boolean isArchiveEnabled;
	private MessageController controller;
	private TranslationService translationService;
	

	public MessagePanelComponent(boolean isArchiveEnabled,
			MessageController controller, TranslationService translationService) {
		this.isArchiveEnabled = isArchiveEnabled;
		this.controller = controller;
		this.translationService = translationService;
	}

	public JPanel getComponent() {
		
		JPanel tabPanel = new JPanel();
		tabPanel.setLayout(new BorderLayout(20, 20));
		tabPanel.setBorder(BorderFactory.createLineBorder(PdcStyle.Colors.BORDER));

		createTable();
		
		JScrollPane scrollPane = new JScrollPane(table);
		tabPanel.add(scrollPane, BorderLayout.NORTH);

		messageDetail = new JEditorPane();
		messageDetail.setEditable(false);
		messageDetail.setContentType("text/html");
		messageDetail.setBackground(PdcStyle.Colors.CONTAINER_BACKGROUND);
		messageDetail.addHyperlinkListener(new HyperlinkListener() {

			@Override
			public void hyperlinkUpdate(HyperlinkEvent hyperlinkEvent) {
				
				// Only click activations with a resolvable URL count; hover enter and exit events,
				// and hrefs that do not form a URL, open nothing.
				boolean shouldOpenLink = hyperlinkEvent != null 
						&& hyperlinkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED
						&& hyperlinkEvent.getURL() != null;
				
				if (shouldOpenLink && Desktop.isDesktopSupported()) {
					try {
						Desktop.getDesktop().browse(hyperlinkEvent.getURL().toURI());
					} catch (Exception ex) {
						// A failure to open the browser is logged and otherwise ignored, so a bad
						// link cannot break the pane.
						logger.error("Failed to open hyperlink", ex);
					}
				}
			}
		});

		JScrollPane bottomScrollPanel = new JScrollPane(messageDetail, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		tabPanel.add(bottomScrollPanel, BorderLayout.CENTER);
		
		JPanel buttonsPanel = createButtonsPanel();
		tabPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		return tabPanel;
	}
	
	private JTable createTable() {
		// The model starts on the same, still empty, list that getMessages returns.
		messageTableModel =  new MessageTableModel(getMessages(), getColumnNames());
		
		table = new JTable(messageTableModel);
		table.setPreferredScrollableViewportSize(PdcStyle.TABLE_DIMENSION);
		table.setFillsViewportHeight(true);
		table.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
		
		TableCellRenderer textAreaRenderer = new TextAreaRenderer();
		// The renderers set on each column below take precedence over this default.
		table.setDefaultRenderer(String.class, textAreaRenderer);
		
		DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
		centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);

		// Indexes 0 to 2 match the order of getColumnNames and the cases of getValueAt: product
		// and date are centered, and the title wraps across lines.
		setColumnWidth(centerRenderer, 0, 100);
		setColumnWidth(textAreaRenderer, 1, 700);
		setColumnWidth(centerRenderer, 2, 200);
		
		ListSelectionModel rowSM = table.getSelectionModel();
		rowSM.addListSelectionListener(this::onMessageSelected);
		
		return table;
	}
	
	/**
	 * Besides the preferred width, installs the given renderer on the column and keeps it
	 * resizable; the index must be one of the table's columns.
	 */
	private void setColumnWidth(TableCellRenderer centerRenderer, int columnIndex, int width) {
		table.getColumnModel().getColumn(columnIndex).setCellRenderer(centerRenderer);
		table.getColumnModel().getColumn(columnIndex).setPreferredWidth(width);
		table.getColumnModel().getColumn(columnIndex).setResizable(true);
	}
	
	private void onMessageSelected(ListSelectionEvent e) {
		 // Ignore extra message            
        if (e.getValueIsAdjusting()) {
            return;
        }

        ListSelectionModel lsm = (ListSelectionModel)e.getSource();
        if (!lsm.isSelectionEmpty()) {
        	// Find out which indexes are selected.
		    int selectedRow = lsm.getMinSelectionIndex();
		    // The selection index is used directly on the messages list, since no row sorter
		    // reorders the table.
		    selectedMessage = getMessages().get(selectedRow);
		    messageDetail.setText(unescapeHrefElementsInString(selectedMessage.description()));
		    // Moving the caret to the start scrolls the detail pane back to the top of the new
		    // text.
		    messageDetail.setCaretPosition(0);
		    
		    // Only the recent-messages tab has the button; when the selection is cleared, this
		    // listener leaves the detail pane and the button unchanged.
		    if (isArchiveEnabled && archiveButton != null) {
		    	archiveButton.setEnabled(true);
		    }
        }
	}
    
    /**
     * The space is inserted first, so the anchor pass then works on links that are already
     * separated.
     */
    private String unescapeHrefElementsInString(String value)
    {
        // fix adjacent links
        value = RegExUtils.replaceAll(value, HTML_ADJACENT_LINKS_PATTERN, HTML_ADJACENT_LINKS_REPLACEMENT);
        // unescape anchor tags
        return RegExUtils.replaceAll(value, HTML_A_HREF_ELEMENT_PATTERN, HTML_A_HREF_ELEMENT_REPLACEMENT);
    }
    
	/**
	 * These three localized headings also fix the column count through MessageTableModel.
	 */
	private List<String> getColumnNames() {
		List<String> columnNames = new ArrayList<>(5);
		columnNames.add(translationService.getLocalizedMessage(TextIds.TXT_PRODUCT));
		columnNames.add(translationService.getLocalizedMessage(TextIds.TXT_MESSAGE));
		columnNames.add(translationService.getLocalizedMessage(TextIds.TXT_DATE));
		
		return columnNames;
	}
	
	private List<MessageDto> getMessages() {
		if(messages == null) {
			messages = new ArrayList<>();
		}
		
		return messages;
	}
	
	/**
	 * A null list is shown as empty; the table model switches to this same list object, and then
	 * either the first row is selected or the no-message state is set.
	 */
	public void setMessages(List<MessageDto> messages) {
		if (messages == null) {
			messages = new ArrayList<>();
		}

		this.messages = messages;
		messageTableModel.setMessages(this.messages);
		selectFirstRowIfDataPresent();
	}

	private void selectFirstRowIfDataPresent() {
		// fireTableDataChanged has made the JTable clear its selection, so selecting row 0 fires
		// the selection listener again, which shows that message and enables the button.
		if (table.getRowCount() > 0) {
			table.changeSelection(0, 0, false, false);
		} else {
			setNoMessageState();
		}
	}
	
	/**
	 * Blanks the detail pane and disables the archive button, so nothing from an earlier list
	 * stays shown or can be archived.
	 */
	private void setNoMessageState() {
		messageDetail.setText("");
		
		if (isArchiveEnabled && archiveButton != null) {
			archiveButton.setEnabled(false);
		}
	}
	
	private JPanel createButtonsPanel() {
		JPanel rightButtonsPanel = new JPanel();

		// Without archiving, the right-hand panel stays empty and archiveButton stays null, which
		// is why the other methods check it for null.
		if (isArchiveEnabled) {
			createArchiveButton();
			rightButtonsPanel.add(archiveButton);
		}

		JPanel buttonsPanel = new JPanel(new BorderLayout(20, 20));
		buttonsPanel.add(rightButtonsPanel, BorderLayout.EAST);
		return buttonsPanel;
	}
	
	private void createArchiveButton() {
		String archiveText = translationService.getLocalizedMessage(TextIds.TXT_READ);
		archiveButton = new JButton(archiveText);
		// Starts disabled and is enabled only after a row selection has set selectedMessage.
		archiveButton.setEnabled(false); 
		archiveButton.setBackground(PdcStyle.Colors.PRIMARY);
		archiveButton.addActionListener(event -> archiveMessage());
	}

	private void archiveMessage() {
		controller.archiveMessage(selectedMessage);
	}
	
	/**
	 * Table model over a list it holds by reference; setMessages swaps the list and fires a full
	 * data change so the table rereads every row.
	 */
	class MessageTableModel extends AbstractTableModel {
	
		private static final long serialVersionUID = 1L;
		private final List<String> columnNames;
		private List<MessageDto> messages;
		
		public MessageTableModel(List<MessageDto> messages, List<String> columnNames) {
			this.messages = messages;
			this.columnNames = columnNames;
		}
		
		public void setMessages(List<MessageDto> messages) {
			this.messages = messages;
			fireTableDataChanged();
		}
		
		@Override
		public int getRowCount() {
			return messages.size();
		}
		
	    @Override
	    public int getColumnCount() {
	        return columnNames.size();
	    }
	    
        @Override
        public String getColumnName(int columnIndex) {
	        return columnNames.get(columnIndex);
	    }
        
		@Override
		public Class<?> getColumnClass(int column) {
			// The column class is taken from row 0, so it is String when that cell has a value and
			// Object when it is null.
			Object value = getValueAt(0, column);
			return value == null ? Object.class : value.getClass();
		}
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Column 0 is the product name, 1 the title and 2 the release date formatted to date
			// only; any other index yields null.
			MessageDto message = messages.get(rowIndex);
			
			String s = null;
			switch(columnIndex) {
			case 0:
				s = message.productName();
				break;
			case 1:
				s = message.title();
				break;
			case 2:
				s = DateTimeAdapter.formatToDateOnly(message.releaseDate());
				break;
			}
			
			return s;
		}	
	}
	/**
	 * Renders a cell as word-wrapped text in selection-aware colors and grows the row to the
	 * wrapped height.
	 */
	class TextAreaRenderer implements TableCellRenderer
	{
	  /**
	   * One text area is reused for every cell, so each call resets its text, colors and font
	   * before the returned panel is painted.
	   */
	  private JTextArea textArea = new JTextArea();
	 
	  public TextAreaRenderer()
	  {
	    textArea.setLineWrap(true);
	    textArea.setWrapStyleWord(true);
	    textArea.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
	  }
	 
	  @Override
	  public Component getTableCellRendererComponent(
	                          JTable table,
	                          Object value,
	                          boolean isSelected,
	                          boolean hasFocus,
	                          int row,
	                          int column)
	  {
	    if(isSelected)
	    {
	      textArea.setForeground(table.getSelectionForeground());
	      textArea.setBackground(table.getSelectionBackground());
	    }
	    else
	    {
	      textArea.setForeground(table.getForeground());
	      textArea.setBackground(table.getBackground());
	    }
	 
	    // A null value shows as an empty cell.
	    textArea.setText(value != null? value.toString(): "");
	    textArea.setFont(table.getFont());
	    
	    // row height follows the wrapped text; set only when it changes, as setting it repaints the
	    // table, which renders this cell again
	    JPanel contentPane = new JPanel(new BorderLayout());
	    contentPane.add(textArea);
	    int height = contentPane.getPreferredSize().height;
	    if (table.getRowHeight(row) != height) {
	      table.setRowHeight(row, height);
	    }
	    return contentPane;
	  }
	}
}
