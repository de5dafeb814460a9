/*
 * Shows installed updates as a read-only, single-selection table with product, title, release date
 * and installation date columns. getComponent builds a fresh table and model on every call, and
 * setUpdates pushes a new list into whichever model exists at that moment, so getComponent must
 * run before setUpdates. The component and its model share the same list instance, and the model
 * turns each row into strings, formatting both dates as date only.
 */
package com.dranobex.download.client.ui.mvc.update;

import com.dranobex.download.client.support.DateTimeAdapter;
import com.dranobex.download.client.ui.i18n.TextIds;
import com.dranobex.download.client.ui.i18n.TranslationService;
import com.dranobex.download.client.ui.style.PdcStyle;
import com.dranobex.download.client.update.adapter.dto.UpdateDto;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class UpdateInstallationHistoryComponent {
	private JTable table;
	/**
	 * Created lazily on first read, so it is non-null after getUpdates or setUpdates has run.
	 */
	private List<UpdateDto> updates;
	private InstalledUpdateTableModel installedUpdateTableModel;
	private TranslationService translationService;

	public UpdateInstallationHistoryComponent(TranslationService translationService) {
		this.translationService = translationService;
	}

	public JPanel getComponent() {
		JPanel tabPanel = new JPanel();
		tabPanel.setLayout(new BorderLayout(20, 20));
		tabPanel.setBorder(BorderFactory.createLineBorder(PdcStyle.Colors.BORDER));
		// Each call replaces the table and model fields, so setUpdates only reaches the table
		// built by the latest call.
		createTable();
		tabPanel.add(new JScrollPane(table), BorderLayout.NORTH);
		return tabPanel;
	}

	private JTable createTable() {
		installedUpdateTableModel = new InstalledUpdateTableModel(getUpdates(), getColumnNames());
		table = new JTable(installedUpdateTableModel);
		table.setPreferredScrollableViewportSize(PdcStyle.TABLE_DIMENSION);
		table.setFillsViewportHeight(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
		centerRenderer.setHorizontalAlignment(JLabel.CENTER);

		// Indices follow the order of getColumnNames. Preferred widths sum to 1000 pixels (100 +
		// 500 + 200 + 200), and all four columns share the same centering renderer.
		setColumnWidth(centerRenderer, 0, 100);
		setColumnWidth(centerRenderer, 1, 500);
		setColumnWidth(centerRenderer, 2, 200);
		setColumnWidth(centerRenderer, 3, 200);

		return table;
	}

	/**
	 * The order of this list fixes each column index that setColumnWidth and getValueAt rely on.
	 */
	private List<String> getColumnNames() {
		List<String> columnNames = new ArrayList<>(5);
		columnNames.add(translationService.getLocalizedMessage(TextIds.TXT_PRODUCT));
		columnNames.add(translationService.getLocalizedMessage(TextIds.TXT_UPDATE));
		columnNames.add(translationService.getLocalizedMessage(TextIds.TXT_RELEASE_DATE));
		columnNames.add(translationService.getLocalizedMessage(TextIds.TXT_INSTALLED_DATE));
		return columnNames;
	}

	private void setColumnWidth(DefaultTableCellRenderer centerRenderer, int columnIndex, int width) {
		table.getColumnModel().getColumn(columnIndex).setCellRenderer(centerRenderer);
		table.getColumnModel().getColumn(columnIndex).setPreferredWidth(width);
		table.getColumnModel().getColumn(columnIndex).setResizable(true);
	}

	public List<UpdateDto> getUpdates() {
		if (updates == null) {
			updates = new ArrayList<>();
		}
		return updates;
	}

	public void setUpdates(List<UpdateDto> updates) {
		// A null list becomes an empty one, so the model reports 0 rows instead of failing on
		// size().
		if (updates == null) {
			updates = new ArrayList<>();
		}
		this.updates = updates;
		// Needs the model created in getComponent, and firing a data change makes the table reload
		// every row.
		installedUpdateTableModel.setUpdates(this.updates);
	}

	class InstalledUpdateTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		private final List<String> columnNames;
		private List<UpdateDto> updates;

		public InstalledUpdateTableModel(List<UpdateDto> updates, List<String> columnNames) {
			this.updates = updates;
			this.columnNames = columnNames;
		}

		public void setUpdates(List<UpdateDto> updates) {
			this.updates = updates;
			fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return updates.size();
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
		public Class<?> getColumnClass(int columnIndex) {
			return getValueAt(0, columnIndex).getClass();
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Columns 2 and 3 go through DateTimeAdapter.formatToDateOnly, and any index past 3
			// yields null. For example, asking for row 2 and column 1 returns the third update's
			// title.
			UpdateDto update = updates.get(rowIndex);
			String s;
			switch (columnIndex) {
			case 0 -> s = update.productName();
			case 1 -> s = update.title();
			case 2 -> s = DateTimeAdapter.formatToDateOnly(update.releaseDate());
			case 3 -> s = DateTimeAdapter.formatToDateOnly(update.installationDate());
			default -> s = null;
			}
			return s;
		}
	}
}
