/*
 * Provides an internal window that shows per-cycle blender records in two tabs: a Live tab fed by
 * database notifications and a History tab filled by a date-range query. The user can export or
 * report on whichever tab is showing. The device combo box is loaded through setRemoteServer and
 * kept current by databaseActionPerformed. Choosing a machine maps its id to table code 124 + id -
 * 1; that code keys the per-machine live models in modelMap and is the table the History query
 * reads. Queries and exports run on SwingWorkers whose done methods update tables and buttons back
 * on the event thread.
 */
package dac.screens.trend;

import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.MaterialType;

import dac.G2Prefs;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.CycleByCycle;
import dac.data.Database;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.GenericData;
import dac.data.SetupKey;
import dac.data.filters.CycleByCycleFilter;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.ServerConnection;
import dac.reports.CycleReportLoader;
import dac.reports.ReportMetrics;
import dac.reports.Reporter;
import dac.screens.G2Client;
import dac.screens.ReportWindow;
import dac.screens.Screen;
import dac.util.Util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Acts as its own ActionListener for every control and dispatches on the action command strings
 * declared below.
 */
public class CBCReport extends JInternalFrame implements Screen, ActionListener {
    private static final long serialVersionUID = -3483813561224799729L;

    /* device selector */
    private static final String ACTION_SELECT = "dev-select";
    /* load records */
    private static final String ACTION_LOAD = "rec-load";
    /**
     * actionPerformed compares commands against these exact strings, so each control's command and
     * its constant must stay identical.
     */
    private static final String ACTION_EXPORT = "rec-export";
    private static final String ACTION_REPORT = "gen-report";
    private static final String ACTION_CLEAR = "rec-clear";
    private static final String ACTION_SHOW_DIFFS = "show-diffs";

    private final JTabbedPane tabPane;
    /**
     * After loadDevices, index 0 holds the "Select..." placeholder with id -1;
     * databaseActionPerformed inserts new machines before the first entry with a higher id.
     */
    private JComboBox<CBCMachine> deviceSelect;
    /**
     * Model shown in the Live tab; selecting a machine swaps in that machine's model from
     * modelMap, and the initial empty default model is never stored there.
     */
    private CBCTableModel liveTable;
    private CBCTableModel queryTable = new CBCTableModel();
    private JButton loadRecordsButton;
    private JButton reportButton;
    private JButton exportButton;
    private JCheckBox showDiffs;

    private JTable liveTableView;

    /**
     * Live models are keyed by table code, so each machine keeps receiving rows in
     * databaseActionPerformed even while another machine is displayed.
     */
    private HashMap<Integer, CBCTableModel> modelMap;
    private ServerConnection server;
    // table # of current live machine, if any
    private int selectedTable = -1;

    /**
     * Range pickers for the History query, both created in createQueryPanel.
     */
    private CBCDatePicker begDate;
    private CBCDatePicker endDate;

    public CBCReport() {
        super(getMsg("Cycle Reports"), true, true, true, true); //$NON-NLS-1$

        modelMap = new HashMap<>();

        JPanel contentPane = new JPanel(new BorderLayout(5, 5));
        tabPane = new JTabbedPane();
        liveTable = new CBCTableModel();
        liveTableView = createCBCTable(liveTable);
        JScrollPane liveScroller = new JScrollPane(liveTableView);
        tabPane.addTab(getMsg("Live"), liveScroller);
        tabPane.setMnemonicAt(0, KeyEvent.VK_1);
        JPanel queryPane = new JPanel(new BorderLayout());
        JTable queryView = createCBCTable(queryTable);
        JScrollPane queryScroller = new JScrollPane(queryView);
        queryPane.add(createQueryPanel(), BorderLayout.BEFORE_LINE_BEGINS);
        queryPane.add(queryScroller, BorderLayout.CENTER);
        tabPane.addTab(getMsg("History"), queryPane);
        tabPane.setMnemonicAt(1, KeyEvent.VK_2);
        // The option and control panels create deviceSelect, showDiffs and the report and export
        // buttons that updateButtons and the listeners touch, so they are built before the tab
        // change listener is attached.
        contentPane.add(createOptionsPanel(), BorderLayout.BEFORE_FIRST_LINE);
        contentPane.add(tabPane, BorderLayout.CENTER);
        contentPane.add(createControlPanel(), BorderLayout.AFTER_LAST_LINE);

        // refresh buttons on tab change
        tabPane.addChangeListener(e -> updateButtons());

        setContentPane(contentPane);
        // Registration comes last, so the controls exist before any database notification can
        // reach databaseActionPerformed.
        G2Client.get().addDatabaseListener(this);
        // A closed screen stops listening; G2Client shows the same frame again later, and
        // activating it registers it anew.
        addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
                G2Client.get().removeDatabaseListener(CBCReport.this);
            }

            @Override
            public void internalFrameActivated(InternalFrameEvent e) {
                G2Client.get().addDatabaseListener(CBCReport.this);
            }
        });
    }

    /**
     * Starts at index 1 to skip the placeholder; returns null when the id is not listed, which
     * makes databaseActionPerformed drop that cycle record.
     */
    private CBCMachine findMachine(short id) {
        for (int i = 1; i < deviceSelect.getItemCount(); ++i) {
            CBCMachine machine = deviceSelect.getItemAt(i);
            if (machine.getId() == id)
                return machine;
        }

        return null;
    }

    /**
     * Lazily creates one model per table code, sized to the machine's device type component range
     * and shown newest first; later calls return the same instance whatever machine is passed.
     */
    private CBCTableModel getTableModel(int table, CBCMachine machine) {
        CBCTableModel model = modelMap.get(table);
        if (model == null) {
            int componentBegin = machine.getDeviceType().getMinComponent();
            int numComponents = machine.getDeviceType().getComponentCount();
            model = new CBCTableModel(componentBegin, numComponents);
            model.setShowReverse(true);
            modelMap.put(table, model);
        }

        return model;
    }

    /**
     * Tab index 0 is Live and index 1 is History; only those two tabs are ever added, so any other
     * index is an unexpected state.
     */
    private CBCTableModel getSelectedModel() {
        int selected = tabPane.getSelectedIndex();
        if (selected == 0)
            return liveTable;
        else if (selected == 1)
            return queryTable;
        else
            throw new IllegalStateException("Missing tab? WTF???");
    }

    @Override
    public void databaseActionPerformed(DatabaseAction action) {
        // Codes 124 through 378 carry cycle records, one code per machine, while code 0 carries
        // blender definitions that maintain the device list.
        int op = action.getDatabaseCode();
        if (op >= Database.CYCLEBYCYCLE && op < 379) {
            /* add values to current table */
            CycleByCycle data = (CycleByCycle) action.getKey();
            if (action.getMethod().isUpdate()) {
                // Inverse of the table code mapping: op 124 gives machine id 1, op 130 gives id 7.
                CBCMachine machine = findMachine((short) (op - Database.CYCLEBYCYCLE + 1));
                if (machine == null)
                    return;

                // Rows go into that machine's model even when it is not displayed; getTableModel
                // creates the model on the first arrival.
                getTableModel(op, machine).addRow(data);
                // Refreshing only while export is disabled lets a first row enable the buttons
                // without calling updateButtons on every row.
                if (!exportButton.isEnabled())
                    updateButtons();
            }
        } else if (op == Database.BLENDER) {
            BlenderKey key = (BlenderKey) action.getKey();
            BlenderData data = (BlenderData) action.getData();

            if (action.getMethod().isUpdate()) {
                /* check for existing */
                for (int i = 0, cnt = deviceSelect.getItemCount(); i < cnt; ++i) {
                    // An id already in the list is ignored, so repeated update notifications never
                    // create duplicate entries.
                    if (key.getId() == deviceSelect.getItemAt(i).getId())
                        return;
                }

                /* find insertion point */
                for (int i = 0, cnt = deviceSelect.getItemCount(); i < cnt; ++i) {
                    // For positive ids the placeholder's -1 is never higher, so the placeholder
                    // stays first.
                    if (key.getId() < deviceSelect.getItemAt(i).getId()) {
                        deviceSelect.insertItemAt(new CBCMachine(key, data), i);
                        return;
                    }
                }
                /* highest id so far goes last */
                deviceSelect.addItem(new CBCMachine(key, data));
            } else if (action.getMethod() == DatabaseMethod.DELETE) {
                // Removes the first entry with a matching id; an unknown id leaves the list
                // unchanged.
                for (int i = 0, cnt = deviceSelect.getItemCount(); i < cnt; ++i) {
                    if (deviceSelect.getItemAt(i).getId() == key.getId()) {
                        deviceSelect.removeItemAt(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the combo box with the placeholder first, then every blender record the filter
     * returns; a nonzero result code or a RemoteException leaves only the placeholder.
     */
    private void loadDevices() {
        deviceSelect.removeAllItems();
        deviceSelect.addItem(new CBCMachine(getMsg("Select...")));

        BlenderKey key = new BlenderKey();
        BlenderData data = new BlenderData();
        try {
            QueryResult result = server.multiRequest(Database.BLENDER,
                                                     new GenericFilter(key, data, "id > 0", 255));
            if (result.result != 0)
                return;

            for (G2Record record : (Iterable<G2Record>) result)
                deviceSelect.addItem(new CBCMachine((BlenderKey) record.key, (BlenderData) record.data));
        } catch (RemoteException e) {
            System.err.println("(CBCReport:loadDevices):");
            e.printStackTrace();
        }
    }

    /**
     * Background query for the History tab that pages through the selected table's cycle records
     * between beg and end, up to maxRow records per request.
     */
    private class QueryWorker extends SwingWorker<List<CycleByCycle>, Void> {
        private final long beg;
        private final long end;
        private final int table = selectedTable;

        QueryWorker(long beg, long end) {
            this.beg = beg;
            this.end = end;
        }

        @Override
        protected List<CycleByCycle> doInBackground() throws Exception {
            List<CycleByCycle> records = new ArrayList<>();
            CycleByCycle key = new CycleByCycle();
            key.setTime(beg);
            GenericData data = new GenericData(end);
            int maxRow = 10000;
            // Each pass asks for records strictly after the key's time and up to the stop time. A
            // full page of 10000 means more may remain, so the next pass starts after the last
            // record received. The loop ends on a short page, on cancellation or on a nonzero
            // result code, returning whatever has been gathered.
            while (!isCancelled()) {
                String expr = Util.getSQLTimeExpr(" > ", key.getTime()); //$NON-NLS-1$
                expr += " AND " + Util.getSQLTimeExpr(" <= ", data.getStopTime()); //$NON-NLS-1$ //$NON-NLS-2$
                // table is the one selected when the worker was created, so every page comes from
                // the same machine.
                QueryResult result = server.multiRequest(table, new CycleByCycleFilter(key, data, expr, maxRow));
                if (result.result != 0)
                    return records;

                for (G2Record record : (Iterable<G2Record>) result)
                    records.add((CycleByCycle) record.key);

                if (result.size() < maxRow) {
                    break;
                } else {
                    /* continue after the last record received */
                    G2Record last = (G2Record) result.records.get(result.size() - 1);
                    // Both key and data are taken from the last record, and the next filter is
                    // built from them.
                    key = (CycleByCycle) last.key;
                    data = (GenericData) last.data;
                }
            }
            return records;
        }

        @Override
        protected void done() {
            // Runs on the event thread; a failed query prints its cause and adds nothing, and the
            // buttons are refreshed either way.
            List<CycleByCycle> value = null;
            try {
                value = get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace(System.err);
            }
            if (value != null && table == selectedTable)
                queryTable.addRows(value);
            updateButtons();
        }
    }

    /**
     * Cancelling the chooser does nothing; otherwise the export button stays disabled until
     * ExportWorker.done re-enables it, so the button cannot start a second export meanwhile.
     */
    private void exportRecords() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showDialog(this, getMsg("Export")) != JFileChooser.APPROVE_OPTION)
            return;

        exportButton.setEnabled(false);
        new ExportWorker(getSelectedModel(), chooser.getSelectedFile()).execute();
    }

    private void showReport() {
        G2Client client = G2Client.get();
        ReportMetrics metrics = client.getPageMetrics();
        metrics.setLandscape();
        metrics.fontSize = client.getFontSize(SetupKey.CYCLESIZE);
        metrics.fontName = client.getFontName(SetupKey.CYCLEFONT);
        int format = client.getDateFormat();
        int choice = G2Client.showMessage(getMsg("Selection"), getMsg("Include Regrind in percentage?"), getMsg("Yes"), getMsg("No")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // regrind is true only when showMessage returns 1.
        boolean regrind = (choice == 1);
        CBCTableModel model = getSelectedModel();
        CycleByCycle firstData = model.getFirst();
        long begDate = model.getFirst().getTime();
        long endDate = model.getLast().getTime();
        // Records are stored in arrival order. If the last is older than the first, the bounds are
        // swapped and the last record becomes the starting record, so the loader always gets an
        // earliest-to-latest range.
        if (endDate < begDate) {
            // swap dates
            long temp = endDate;
            endDate = begDate;
            begDate = temp;
            firstData = model.getLast();
        }
        // The range starts one below the earliest time and the report covers 12 components; the
        // table code converts back to the machine id, e.g. 130 - 124 + 1 = 7.
        CycleReportLoader loader = new CycleReportLoader(format, 12, metrics, begDate - 1, endDate, (short) (selectedTable - Database.CYCLEBYCYCLE + 1), firstData, server, regrind);
        // Header height is two lines of a bold font 4 larger than the body size; footer height is
        // one line of a plain font 2 smaller.
        FontMetrics fm = getFontMetrics(new Font(metrics.fontName, Font.BOLD, metrics.fontSize + 4));
        metrics.headHeight = 2 * fm.getHeight();
        fm = getFontMetrics(new Font(metrics.fontName, Font.PLAIN, metrics.fontSize - 2));
        metrics.footHeight = fm.getHeight();

        ReportWindow<?, ?> window = new ReportWindow<>(getMsg("Cycles Report"), new Reporter<>(loader, metrics)); //$NON-NLS-1$
        // Leaves a margin of 30 across and 100 down around the page size.
        window.setBounds(0, 0, metrics.pageWidth + 30, metrics.pageHeight + 100);
        window.toFront();
    }

    /**
     * Writes the model's records as comma-separated lines, one per record, in stored order
     * regardless of the display's reverse setting.
     */
    private class ExportWorker extends SwingWorker<Integer, Void> {
        private final List<CycleByCycle> records;
        private final File file;
        private final boolean exportDiffs;

        ExportWorker(CBCTableModel model, File file) {
            // Copies the model's records from getRecords and keeps the difference flag as they
            // stand when the export starts.
            this.records = new ArrayList<>(model.getRecords());
            this.file = file;
            this.exportDiffs = model.getShowDifferences();
        }

        @Override
        protected Integer doInBackground() throws Exception {
            PrintStream output = new PrintStream(file, StandardCharsets.UTF_8.name());
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy"); //$NON-NLS-1$
            SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss"); //$NON-NLS-1$
            StringBuilder sb = new StringBuilder(128);
            int count = 0;
            CycleByCycle prev = new CycleByCycle();
            Iterator<CycleByCycle> iterator = records.iterator();
            // With differences on, the first record only primes prev and is not written, matching
            // the one row fewer that CBCTableModel shows in that mode.
            if (exportDiffs && iterator.hasNext())
                prev.copyFrom(iterator.next());
            while (iterator.hasNext()) {
                CycleByCycle rec = iterator.next();
                Date dt = new Date(rec.getTime());
                // Each line is date, time, cycle count and cycle time in seconds, followed by four
                // fields for each of 12 components.
                sb.append(df.format(dt)).append(',');
                sb.append(tf.format(dt)).append(',');
                sb.append(rec.getCycles()).append(',');
                sb.append(rec.getCycleTimeSeconds());
                for (int j = 0; j < 12; ++j) {
                    MaterialType type = rec.getMatType(j);
                    sb.append(',');
                    sb.append(Util.csvEscape(rec.getMatCode(j).trim())).append(',');
                    sb.append(type.getValue()).append(',');
                    // NATURAL settings are scaled by 1000 and other types by 10000, so a stored
                    // 52500 prints as 52.5 for NATURAL and 5.25 otherwise.
                    if (type == MaterialType.NATURAL)
                        sb.append(rec.getMatSetting(j) / 1000.0F);
                    else
                        sb.append(rec.getMatSetting(j) / 10000.0F);
                    sb.append(',');
                    long total = rec.getTotal(j);
                    // Totals print in tenths; with differences on, 1500 after a previous 1200
                    // prints 30.0.
                    if (exportDiffs)
                        total -= prev.getTotal(j);
                    sb.append(total / 10.0);
                }

                output.println(sb.toString());
                sb.setLength(0);
                // prev is refreshed after every record, so each difference is taken against the
                // record just before it.
                prev.copyFrom(rec);
                ++count;
            }

            output.close();
            return count;
        }

        @Override
        protected void done() {
            // Re-enables the button whether the export finished or threw, and reports a failure.
            exportButton.setEnabled(true);
            try {
                get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace(System.err);
                JOptionPane.showMessageDialog(CBCReport.this, getMsg("Export failed"), getMsg("Export"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    @Override
    public void setRemoteServer(ServerConnection server) {
        this.server = server;
        // Devices are loaded only when the connection reports itself valid; otherwise the combo
        // box keeps its current items.
        if (this.server.isValid())
            loadDevices();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (ACTION_LOAD.equals(cmd)) {
            // History is cleared before the worker starts, and the worker appends its rows in
            // done.
            queryTable.clear();
            new QueryWorker(begDate.getTime(), endDate.getTime()).execute();
        } else if (ACTION_SELECT.equals(cmd)) {
            CBCMachine item = deviceSelect.getItemAt(deviceSelect.getSelectedIndex());
            // loadDevices empties the combo on a new connection, which fires this with no item.
            if (item == null)
                return;
            // Only real machines have positive ids; choosing the placeholder resets selectedTable
            // to -1 and disables loading.
            if (item.getId() > 0) {
                // Returns the outgoing live model to the map so its rows survive the switch.
                if (selectedTable > 0)
                    modelMap.put(selectedTable, liveTable);
                // Machine id 1 maps to table code 124, id 7 to 130.
                selectedTable = Database.CYCLEBYCYCLE + item.getId() - 1;
                if (selectedTable > 0) {
                    liveTable = getTableModel(selectedTable, item);
                    // Each model keeps its own difference flag, so the checkbox is synced to the
                    // incoming model.
                    showDiffs.setSelected(liveTable.getShowDifferences());
                    liveTableView.setModel(liveTable);
                }
                // History rows belong to the previous machine, so they are dropped.
                queryTable.clear();
                loadRecordsButton.setEnabled(true);
            } else {
                selectedTable = -1;
                liveTable = new CBCTableModel();
                liveTableView.setModel(liveTable);
                queryTable.clear();
                loadRecordsButton.setEnabled(false);
            }

            updateButtons();
        } else if (ACTION_REPORT.equals(cmd)) {
            showReport();
        } else if (ACTION_EXPORT.equals(cmd)) {
            exportRecords();
        } else if (ACTION_CLEAR.equals(cmd)) {
            // Clear and Show differences act on whichever tab is visible.
            getSelectedModel().clear();
        } else if (ACTION_SHOW_DIFFS.equals(cmd)) {
            getSelectedModel().setShowDifferences(showDiffs.isSelected());
        }
    }

    /**
     * Report and export need at least one visible row; in difference mode a single stored record
     * gives zero rows and keeps both disabled. The checkbox is also synced, since each model keeps
     * its own flag.
     */
    private void updateButtons() {
        boolean hasRecords = (getSelectedModel().getRowCount() > 0);
        reportButton.setEnabled(hasRecords);
        exportButton.setEnabled(hasRecords);
        showDiffs.setSelected(getSelectedModel().getShowDifferences());
    }

    /**
     * Resolves each label through G2Client.getText with one fixed section number shared by every
     * label in this window.
     */
    private static String getMsg(String msg) {
        return G2Client.getText((short) 56, msg);
    }

    /**
     * Registers renderers for the date, cycle time and material total column classes; auto-resize
     * is off so the many component columns keep their widths and scroll horizontally.
     */
    private JTable createCBCTable(CBCTableModel model) {
        JTable table = new JTable(model);
        table.setDefaultRenderer(Date.class, new CBCTypes.DateRenderer());
        table.setDefaultRenderer(CBCTypes.CycTime.class, new CBCTypes.CycTimeRenderer());
        table.setDefaultRenderer(CBCTypes.MatTotal.class, new CBCTypes.MatTotalRenderer());
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        return table;
    }

    /**
     * Top strip with the device selector on the left and Clear Data pushed right by glue;
     * deviceSelect is created here, so this must run before any code reads it.
     */
    private JPanel createOptionsPanel() {
        JPanel panel = new JPanel(null);

        panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));

        panel.add(new JLabel(getMsg("ID: "))); //$NON-NLS-1$
        deviceSelect = new JComboBox<>();
        deviceSelect.setActionCommand(ACTION_SELECT);
        deviceSelect.addActionListener(this);
        panel.add(deviceSelect);
        panel.add(Box.createHorizontalGlue());

        JButton clearButton = new JButton(getMsg("Clear Data")); //$NON-NLS-1$
        clearButton.setFont(G2Prefs.BUTTON_FONT);
        clearButton.setActionCommand(ACTION_CLEAR);
        clearButton.addActionListener(this);
        panel.add(clearButton);
        return panel;
    }

    /**
     * Bottom strip with the differences checkbox on the left and the report and export buttons on
     * the right; both buttons start disabled until updateButtons finds rows.
     */
    private JPanel createControlPanel() {
        JPanel panel = new JPanel(null);

        panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

        JCheckBox cb = new JCheckBox(getMsg("Show differences")); //$NON-NLS-1$
        cb.setFont(G2Prefs.CHECKBOX_FONT);
        cb.setActionCommand(ACTION_SHOW_DIFFS);
        cb.addActionListener(this);
        panel.add(cb);
        showDiffs = cb;

        panel.add(Box.createHorizontalGlue());

        JButton button = new JButton(getMsg("Generate Report")); //$NON-NLS-1$
        button.setFont(G2Prefs.BUTTON_FONT);
        button.setActionCommand(ACTION_REPORT);
        button.addActionListener(this);
        panel.add(button);
        reportButton = button;
        reportButton.setEnabled(false);

        panel.add(Box.createHorizontalStrut(5));
        button = new JButton(getMsg("Export Data")); //$NON-NLS-1$
        button.setFont(G2Prefs.BUTTON_FONT);
        button.setActionCommand(ACTION_EXPORT);
        button.addActionListener(this);
        panel.add(button);
        exportButton = button;
        exportButton.setEnabled(false);
        return panel;
    }

    /**
     * Side panel with the begin and end pickers and the Load Records button, which stays disabled
     * until a machine is selected.
     */
    private JPanel createQueryPanel() {
        JPanel panel = new JPanel(null);
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        /* order dates so begin < end */
        Calendar cal = Calendar.getInstance();
        // The end picker is built from the current time before the same Calendar is cleared to
        // midnight for the begin picker, giving a default range from the start of today to now.
        CBCDatePicker endDate = new CBCDatePicker(cal);
        endDate.setBorder(BorderFactory.createTitledBorder(getMsg(" Range End "))); //$NON-NLS-1$
        this.endDate = endDate;

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        CBCDatePicker begDate = new CBCDatePicker(cal);
        begDate.setBorder(BorderFactory.createTitledBorder(getMsg(" Range Begin "))); //$NON-NLS-1$
        this.begDate = begDate;

        JButton loadRecordsButton = new JButton(getMsg("Load Records")); //$NON-NLS-1$
        loadRecordsButton.setEnabled(false);
        loadRecordsButton.setFont(G2Prefs.BUTTON_FONT);
        loadRecordsButton.setActionCommand(ACTION_LOAD);
        loadRecordsButton.addActionListener(this);
        this.loadRecordsButton = loadRecordsButton;

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(loadRecordsButton);

        panel.add(this.begDate);
        panel.add(this.endDate);
        panel.add(Box.createVerticalGlue());
        panel.add(buttonPanel);

        return panel;
    }

    /**
     * Combo box entry for one machine; the String constructor builds the placeholder with id -1
     * and no device type.
     */
    private class CBCMachine {
        private final short id;
        private final DeviceType devType;
        private final String desc;

        CBCMachine(BlenderKey key, BlenderData data) {
            this.id = key.getId();
            this.devType = data.getDeviceType();
            this.desc = data.getDesc().trim();
        }

        CBCMachine(String desc) {
            this.id = -1;
            this.devType = DeviceType.NONE;
            this.desc = desc;
        }

        public short getId() {
            return id;
        }

        public DeviceType getDeviceType() {
            return devType;
        }

        @Override
        public String toString() {
            // Real machines show the id left-aligned in five characters before the description,
            // e.g. id 7 and "Mixer" give "7    Mixer"; the placeholder shows its text alone.
            return id < 0 ? desc : String.format("%-5d%s", id, desc); //$NON-NLS-1$
        }
    }
}
