/*
 * Builds a tab panel that lists available updates in a five-column read-only table, with a details
 * panel below it and four action buttons at the bottom. getComponent must run before setUpdates,
 * because setUpdates writes to the table model, details panel and buttons that getComponent
 * creates. Selecting a row stores that update, shows it in the details panel and enables each
 * button from the update's fields. The buttons then pass the stored update to UpdateController.
 * The nested table model reads rows from the same list held here and turns each status into a
 * localized label, with download or installation progress where there is any.
 */
package com.dranobex.download.client.ui.mvc.update;

import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.DateTimeAdapter;
import com.dranobex.download.client.ui.i18n.TextIds;
import com.dranobex.download.client.ui.i18n.TranslationService;
import com.dranobex.download.client.ui.style.PdcStyle;
import com.dranobex.download.client.update.adapter.dto.UpdateDto;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateAvailableSoftwareComponent {

    private final static Logger logger = LoggerFactory.getLogger(UpdateAvailableSoftwareComponent.class);

    private JTable table;
    private AvailableUpdateTableModel availableUpdateTableModel;
    private UpdateDetailsComponent updateDetailsPanel;
    private JButton installationInstructions;
    private JButton releaseNotes;
    private JButton installNow;
    private JButton postponeInstallation;

    /**
     * Created lazily by getUpdates. After setUpdates, the same list object is held by the table
     * model, so a table row index is also an index into this list.
     */
    private List<UpdateDto> updates;
    /**
     * Set only when a row is selected and never cleared. If the list later becomes empty it still
     * points to the last selection, but setNoUpdateState disables every button that would use it.
     */
    private UpdateDto selectedUpdate;
    private UpdateController controller;
    private TranslationService translationService;

    public UpdateAvailableSoftwareComponent(TranslationService translationService, UpdateController controller) {
        this.translationService = translationService;
        this.controller = controller;
    }

    /**
     * Each call builds a new table, details panel and buttons and replaces the fields. Only the
     * panel returned last is updated by setUpdates and selection events.
     */
    public JPanel getComponent() {
        JPanel tabPanel = new JPanel();
        tabPanel.setLayout(new BorderLayout(20, 20));
        tabPanel.setBorder(BorderFactory.createLineBorder(PdcStyle.Colors.BORDER));

        createTable();

        tabPanel.add(new JScrollPane(table), BorderLayout.NORTH);

        updateDetailsPanel = new UpdateDetailsComponent();
        tabPanel.add(updateDetailsPanel.getComponent(), BorderLayout.CENTER);

        JPanel buttonsPanel = createButtonsPanel();
        tabPanel.add(buttonsPanel, BorderLayout.SOUTH);

        return tabPanel;
    }

    private JTable createTable() {
        // On first use getUpdates returns an empty list, so the table shows no rows until
        // setUpdates supplies data.
        availableUpdateTableModel = new AvailableUpdateTableModel(getUpdates(), getColumnNames());

        table = new JTable(availableUpdateTableModel);
        table.setPreferredScrollableViewportSize(PdcStyle.TABLE_DIMENSION);
        table.setFillsViewportHeight(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);

        // Column indexes 0 to 4 match the five column names and the cases in getValueAt. Every
        // column gets the same centring renderer and a preferred width, for example 300 for the
        // update title.
        setColumnWidth(centerRenderer, 0, 100);
        setColumnWidth(centerRenderer, 1, 300);
        setColumnWidth(centerRenderer, 2, 200);
        setColumnWidth(centerRenderer, 3, 200);
        setColumnWidth(centerRenderer, 4, 200);

        ListSelectionModel rowSM = table.getSelectionModel();
        rowSM.addListSelectionListener(this::onUpdateSelected);

        return table;
    }

    private void setColumnWidth(DefaultTableCellRenderer centerRenderer, int columnIndex, int width) {
        table.getColumnModel().getColumn(columnIndex).setCellRenderer(centerRenderer);
        table.getColumnModel().getColumn(columnIndex).setPreferredWidth(width);
        table.getColumnModel().getColumn(columnIndex).setResizable(true);
    }

    /**
     * Events fired while a selection is still changing are skipped, so the details and buttons are
     * refreshed once per final selection. An empty selection leaves the details and buttons as
     * they were.
     */
    private void onUpdateSelected(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
            return;
        }

        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
        if (!lsm.isSelectionEmpty()) {
            // With single selection the minimum index is the one selected row. It is used directly
            // as a list index, which holds because the table is created without a row sorter.
            int selectedRow = lsm.getMinSelectionIndex();
            selectedUpdate = getUpdates().get(selectedRow);

            updateDetailsPanel.setUpdate(selectedUpdate);
            // Instructions and release notes are enabled only when their text is not blank.
            // Install is enabled only for updates pending installation.
            installationInstructions.setEnabled(StringUtils.isNotBlank(selectedUpdate.instructions()));
            releaseNotes.setEnabled(StringUtils.isNotBlank(selectedUpdate.informationUrl()));
            installNow.setEnabled(selectedUpdate.isPendingInstallation());

            // Postponing needs all three conditions. For example, a pending update whose deadline
            // has passed can still be installed but not postponed, and one that is installing can
            // do neither.
            boolean postponeButtonEnabled = selectedUpdate.isPendingInstallation()
                    && !selectedUpdate.isInstallationDeadlinePassed()
                    && !selectedUpdate.isInstalling();
            postponeInstallation.setEnabled(postponeButtonEnabled);
        }
    }

    private List<String> getColumnNames() {
        List<String> columnNames = new ArrayList<>(5);
        columnNames.add(translationService.getLocalizedMessage(TextIds.TXT_PRODUCT));
        columnNames.add(translationService.getLocalizedMessage(TextIds.TXT_UPDATE));
        columnNames.add(translationService.getLocalizedMessage(TextIds.TXT_STATUS));
        columnNames.add(translationService.getLocalizedMessage(TextIds.TXT_RELEASE_DATE));
        columnNames.add(translationService.getLocalizedMessage(TextIds.TXT_FORCE_INSTALLATION_DATE));
        return columnNames;
    }

    public List<UpdateDto> getUpdates() {
        if (updates == null) {
            updates = new ArrayList<>();
        }
        return updates;
    }

    /**
     * A null argument is replaced by an empty list, so the table model never holds null.
     * availableUpdateTableModel and the buttons are used without checks, so getComponent must have
     * run first.
     */
    public void setUpdates(List<UpdateDto> updates) {
        if (updates == null) {
            updates = new ArrayList<>();
        }
        this.updates = updates;
        availableUpdateTableModel.setUpdates(this.updates);

        // An empty list gets no selection event that would reset the screen, so the details are
        // cleared and all four buttons are disabled directly.
        if (this.updates.isEmpty()) {
            setNoUpdateState();
        } else {
            // Selecting row 0 fires onUpdateSelected, which fills the details and sets the buttons
            // for that update.
            selectFirstRowIfDataPresent();
        }
    }

    private void setNoUpdateState() {
        updateDetailsPanel.setUpdate(null);
        installationInstructions.setEnabled(false);
        releaseNotes.setEnabled(false);
        installNow.setEnabled(false);
        postponeInstallation.setEnabled(false);
    }

    private void selectFirstRowIfDataPresent() {
        if (table.getRowCount() > 0) {
            table.changeSelection(0, 0, false, false);
        }
    }

    /**
     * All four buttons are created disabled before they are placed: information buttons on the
     * left, install and postpone on the right.
     */
    private JPanel createButtonsPanel() {
        createInstallationInstructionsButton();
        createReleaseNotesButton();
        createInstallNowButton();
        createPostponeInstallationButton();


        JPanel leftButtonsPanel = new JPanel();
        leftButtonsPanel.add(installationInstructions);
        leftButtonsPanel.add(releaseNotes);

        JPanel rightButtonsPanel = new JPanel();
        rightButtonsPanel.add(installNow);
        rightButtonsPanel.add(postponeInstallation);

        JPanel buttonsPanel = new JPanel(new BorderLayout(20, 20));
        buttonsPanel.add(leftButtonsPanel, BorderLayout.WEST);
        buttonsPanel.add(rightButtonsPanel, BorderLayout.EAST);

        return buttonsPanel;
    }

    private void createPostponeInstallationButton() {
        String postponeInstallationText = translationService.getLocalizedMessage(TextIds.TXT_POSTPONE_INSTALLATION);
        postponeInstallation = new JButton(postponeInstallationText);
        postponeInstallation.setEnabled(false);
        postponeInstallation.addActionListener(event -> postponeInstallation());
    }

    private void createInstallNowButton() {
        String installNowText = translationService.getLocalizedMessage(TextIds.TXT_INSTALL_NOW);
        installNow = new JButton(installNowText);
        installNow.setEnabled(false);
        installNow.setBackground(PdcStyle.Colors.PRIMARY);
        installNow.addActionListener(event -> installSelectedUpdate());
    }

    private void createReleaseNotesButton() {
        String releaseNotesText = translationService.getLocalizedMessage(TextIds.TXT_RELEASE_NOTES);
        releaseNotes = new JButton(releaseNotesText);
        releaseNotes.setEnabled(false);
        // selectedUpdate is read at click time, not when the button is built. The button is
        // enabled only after a selection with a non-blank URL. The localized button label is
        // passed along with the URL.
        releaseNotes.addActionListener(event -> controller.showReleaseNotes(selectedUpdate.informationUrl(), releaseNotesText));
    }

    private void createInstallationInstructionsButton() {
        String installationInstructionsText = translationService.getLocalizedMessage(TextIds.TXT_INSTALLATION_INSTRUCTIONS);
        installationInstructions = new JButton(installationInstructionsText);
        installationInstructions.setEnabled(false);
        // Same pattern as release notes: the instructions of the update selected at click time,
        // plus the button label.
        installationInstructions.addActionListener(event -> controller.showInstallationInstructions(selectedUpdate.instructions(), installationInstructionsText));
    }

    private void installSelectedUpdate() {
        controller.installSelectedUpdate(selectedUpdate);
    }

    private void postponeInstallation() {
        controller.postponeInstallation(selectedUpdate);
    }

    /**
     * Read-only table model over the update list. The row count is the list size and the column
     * count is the number of names given.
     */
    class AvailableUpdateTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        private final List<String> columnNames;
        private List<UpdateDto> updates;

        public AvailableUpdateTableModel(List<UpdateDto> updates, List<String> columnNames) {
            this.updates = updates;
            this.columnNames = columnNames;
        }

        /**
         * Replaces the list and tells the table that all rows may have changed, so it reads every
         * row again.
         */
        public void setUpdates(List<UpdateDto> updates) {
            this.updates = updates;
            this.fireTableDataChanged();
        }

        public int getRowCount() {
            return updates.size();
        }

        public int getColumnCount() {
            return columnNames.size();
        }

        public String getColumnName(int columnIndex) {
            return columnNames.get(columnIndex);
        }

        /**
         * Takes the column type from the value in row 0, falling back to Object when that value is
         * null. getValueAt returns only Strings or null, so each column is either String or
         * Object.
         */
        public Class<?> getColumnClass(int columnIndex) {
            Object value = getValueAt(0, columnIndex);
            return value == null ? Object.class : value.getClass();
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        /**
         * Columns 0 and 1 are product name and title, column 2 is the localized status, and
         * columns 3 and 4 are release and deadline dates shown as date only. Any other index gives
         * null.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            UpdateDto update = updates.get(rowIndex);
            String s;
            switch (columnIndex) {
                case 0:
                    s = update.productName();
                    break;
                case 1:
                    s = update.title();
                    break;
                case 2:
                    s = getLocalizedStatusLabel(update);
                    break;
                case 3:
                    s = DateTimeAdapter.formatToDateOnly(update.releaseDate());
                    break;
                case 4:
                    s = DateTimeAdapter.formatToDateOnly(update.installationDeadlineDate());
                    break;
                default:
                    s = null;
                    break;
            }

            return s;
        }

        /**
         * Either builds a finished label (with progress) or picks a message key to translate. If
         * the label is still empty at the end, the key is translated. Unknown statuses are logged
         * and shown with the STATUS_UNKNOWN text.
         */
        protected String getLocalizedStatusLabel(UpdateDto update) {
            String messageKey = ApplicationConstants.STATUS_UNKNOWN;
            String statusLabel = "";
            switch (update.status()) {
                case INSTALLING:
                    // With progress details the label is built directly and the key is not used.
                    // Without them only the plain installing text is shown.
                    if (update.hasInstallationProgress()) {
                        statusLabel = parseInstallProgress(update, ApplicationConstants.STATUS_INSTALLING);

                    } else {
                        messageKey = ApplicationConstants.STATUS_INSTALLING;
                    }
                    break;
                case INSTALLATION_FAILED:
                    if (update.hasInstallationProgress()) {
                        statusLabel = parseInstallProgress(update, ApplicationConstants.STATUS_INSTALLATION_FAILED);
                    } else {
                        messageKey = ApplicationConstants.STATUS_INSTALLATION_FAILED;
                    }
                    break;

                // INITIALIZING shows the same plain text as INSTALLING without progress.
                case INITIALIZING:
                    messageKey = ApplicationConstants.STATUS_INSTALLING;
                    break;

                case INSTALLATION_CANCELED:
                    messageKey = ApplicationConstants.STATUS_INSTALLATION_CANCELED;
                    break;

                case PENDING_INSTALL:
                    messageKey = ApplicationConstants.STATUS_INSTALLATION_PENDING;
                    break;

                // Downloading always shows a percentage and never uses the message key.
                case DOWNLOADING:
                    statusLabel = getDownloadingLabel(update.percentDownloaded());
                    break;

                default:
                    logger.debug("Unknown update status: {}", update.status());
                    break;
            }

            // isEmpty rather than isBlank, so a label made only of spaces is kept as it is.
            if (StringUtils.isEmpty(statusLabel)) {
                statusLabel = translationService.getLocalizedMessage(messageKey);
            }
            return statusLabel;
        }

        private String getDownloadingLabel(int percentDownloaded) {
            String translatedMessage = translationService.getLocalizedMessage(ApplicationConstants.STATUS_DOWNLOADING);

            // The format receives the translated word and the integer percentage, for example the
            // STATUS_DOWNLOADING translation and 45.
            return String.format(ApplicationConstants.DOWNLOAD_PROGRESS_FORMAT, translatedMessage, percentDownloaded);
        }

        private String parseInstallProgress(UpdateDto update, String status) {
            // Current task, task counter and total task count are given as fixed arguments to the
            // INSTALLATION_PROGRESS message. Its result is joined with the translated status
            // through INSTALLATION_PROGRESS_FORMAT.
            Object[] args = {update.currentTask(), update.taskCounter(), update.totalNrOfTasks()};

            return String.format(ApplicationConstants.INSTALLATION_PROGRESS_FORMAT, translationService.getLocalizedMessage(status), translationService.getLocalizedMessageWithFixedArgs(ApplicationConstants.INSTALLATION_PROGRESS, args));
        }
    }
}
