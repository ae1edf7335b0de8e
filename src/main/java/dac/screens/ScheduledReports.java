/*
 * An internal frame for creating, editing and deleting scheduled report records on a remote
 * server, each paired with a filter record that holds its report limits and optional
 * where-clauses. setRemoteServer loads the retrieval-time choices and every schedule record into
 * reportList and the bottom table. Selecting a row copies that pair into curKey/curData, and
 * displayReport fills the header, criteria, scheduler and save tabs, reading the filter record
 * with code 15. Add/Update validates the form, rebuilds curData and filterData from the widgets,
 * writes the filter record (code 15) before the schedule record (code 19), then updates the list
 * row at reportIndex. Choosing the cycle-report limit switches the criteria, scheduler and save
 * tabs into a reduced mode, and server change events reload the retrieval-time combo.
 */
package dac.screens;

import dac.G2Prefs;
import dac.awt.ComboCell;
import dac.awt.JComboBoxCellEditor;
import dac.awt.JComboBoxCellRenderer;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.Data;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.FilterData;
import dac.data.FilterKey;
import dac.data.G2Record;
import dac.data.Key;
import dac.data.RetrievalTimeData;
import dac.data.RetrievalTimeKey;
import dac.data.SchedReportData;
import dac.data.SchedReportKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteRecord;
import dac.remote.ServerConnection;
import dac.remote.SessionId;
import dac.reports.LogicalNode;
import dac.reports.ReportHeader;
import dac.util.ReportScheduleUtil;
import dac.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * One object plays four listener roles. actionPerformed reacts to the first two limit combos.
 * editingStopped reacts to the connector column of the where-table. valueChanged loads the report
 * picked in the bottom table. databaseActionPerformed refreshes retrieval times and is registered
 * in the constructor. setRemoteServer, which fills the list, receives the connection.
 */
public class ScheduledReports extends JInternalFrame implements Screen,ActionListener,CellEditorListener,ListSelectionListener {
    /**
     * An entry in the second limit combo while in cycle-report mode. It pairs a machine id with
     * its trimmed description, and the label-only constructor produces the "Select..." placeholder
     * with id -1.
     */
    private static final class MachineOption {
        private final short id;
        private final String desc;

        MachineOption(BlenderKey key, BlenderData data) {
            id = key.getId();
            desc = data.getDesc().trim();
        }

        /**
         * The id of -1 makes toString show only the label, and validateForm rejects any id of 0 or
         * below, so this entry cannot be saved as a machine.
         */
        MachineOption(String label) {
            id = -1;
            desc = label;
        }

        short getId() {
            return id;
        }

        public String toString() {
            if (id < 0) {
                return desc;
            }
            // The id is left-justified in five columns before the description, so id 3 with
            // "Mixer" reads "3    Mixer".
            return String.format("%-5d%s", id, desc);
        }
    }

    /**
     * An entry in the third limit combo while in cycle-report mode. Code -1 is the "Select..."
     * placeholder, which validateForm rejects. Code 0 becomes showDiffs true in setFilterLimits,
     * and any other code becomes false.
     */
    private static final class TotalsTypeOption {
        private final String name;
        private final int code;

        TotalsTypeOption(String desc, int code) {
            name = desc;
            this.code = code;
        }

        int getCode() {
            return code;
        }

        public String toString() {
            return name;
        }
    }

    private final static long serialVersionUID = -5643513374231364548L;
    private ServerConnection connection;
    /**
     * curKey and curData are the record being edited. They are refilled with copyFrom when a row
     * is selected, filled from the widgets on save, and written to the server, while reportList
     * holds the per-row pairs.
     */
    private final SchedReportKey curKey=new SchedReportKey();
    private final SchedReportData curData=new SchedReportData();
    /**
     * The filter record paired with curData. It is loaded in displayReportFilter only when the
     * read succeeds, and rebuilt and written under the name "[" + report id + "]" in updateRecord.
     */
    private final FilterKey filterKey=new FilterKey();
    private final FilterData filterData=new FilterData();

    //  Array of rows in the report list, view as an array list of SchedReportKey/Data pairs
    private final ArrayList<Object[]> reportList=new ArrayList<>();

    /**
     * The position of the selected row in both reportList and the table model, which are kept in
     * the same order. A value of -1 means no row is selected, so updateRecord appends a new entry
     * instead of replacing one.
     */
    private int reportIndex=-1;
    //  Action command identifiers
    private final static String LIMIT1="limit1";
    private final static String LIMIT2="limit2";
    //  Global UI widgets
    private JTextField reportName;
    /**
     * The widgets below are built once by the create* methods and then read and written by the
     * display, validate and update methods.
     */
    private JTextField reportDesc;
    private JCheckBox reportEnable;
    private JComboBox<FieldOption> field1;
    private JComboBox<Object> field2;
    private JComboBox<Object> field3;
    private JLabel limit2Label;
    private JLabel limit3Label;
    private JCheckBox whereCheckbox;
    private JScrollPane filterScrollPane;
    private DefaultTableModel filterTableModel;
    private DefaultTableModel reportTableModel;
    private JTable filterTable;
    private JTable reportTable;
    /**
     * Set only by setCycleReportMode. When true, setFilterLimits encodes a machine instead of
     * three field codes, validateForm demands a machine, a totals type and a file output,
     * comboIndexFromFormat reads the two-item format list, and field2 action events are ignored.
     */
    private boolean cycleReportMode;
    /**
     * Kept outside fieldItems so the where-table rows and the ordinary limit cascades never offer
     * it. It is inserted into field1 only, right after "Nothing".
     */
    private final FieldOption cycleReportOption;
    private JPanel dayPanel;
    private JPanel monthPanel;
    private JComboBox<String> reportType;
    private final JCheckBox [] dayChecks=new JCheckBox[7];
    private final JCheckBox [] monChecks=new JCheckBox[12];
    private JComboBox<String> saveType;
    private Container saveOptPanel;
    private JComboBox<String> fileFormatCombo;
    private JCheckBox formatChk;
    private JCheckBox plainChk;
    private JComboBox<RetrievalTimeItem> retrievalTimeCombo;
    private JPanel retrievalTimeBar;
    private JComboBox<String> weeklyDayCombo;
    private JTextField filename;
    private JTextField filePath;
    private JButton addButton;
    private JButton delButton;
    /**
     * Indexed by report type minus one: Retrieval Time and Daily get empty panels, Weekly gets the
     * day-of-week combo, and Monthly gets the day-of-month combo.
     */
    private Component [] optionPanels;
    private JPanel reportOption;
    private JSpinner minInterval;
    private JSpinner minValue;
    private JSpinner dayHour;
    private JSpinner dayMins;
    private JSpinner wkHour;
    private JSpinner wkMins;
    private JSpinner monHour;
    private JSpinner monMins;
    private JComboBox<String> monDays;
    /**
     * Positions match the reportType combo indexes and the report type stored in curData. Index 0
     * is the prompt, and index 4 (Monthly) is dropped from the combo in cycle mode.
     */
    private final String [] reportTypeName=new String[5];
    /**
     * Each entry's code differs from its array position. For example, Blender sits at index 1 with
     * code 7. setFilterLimits packs these codes into limitBy, and getFilterLimit maps a code back
     * to its entry.
     */
    private final FieldOption[] fieldItems=new FieldOption[10];

    /**
     * The order starts at Sunday because setReportSchedule stores the combo index plus one, giving
     * Sunday 1 through Saturday 7, which displayReportSchedule turns back into an index.
     */
    private static final String [] WEEKDAY_NAMES={
        "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
    };

    /**
     * These texts are the file-format combo items. formatFromComboIndex and comboIndexFromFormat
     * translate by position, so the two CSV entries must stay first and second.
     */
    private static final String CSV_NO_HEADERS="CSV without headers (Excel / integrators)";
    private static final String CSV_WITH_HEADERS="CSV with headers (Excel / integrators)";
    private static final String FORMATTED_TEXT="Formatted text";

    /**
     * A retrieval-time choice holding minutes after midnight. Only 0..1439 are ever added, and
     * endOfDay marks the extra entry built from the setup record in loadRetrievalTimes.
     */
    private static final class RetrievalTimeItem {
        final int minutes;
        final String label;
        final boolean endOfDay;

        RetrievalTimeItem(int minutes, String label) {
            this(minutes, label, false);
        }

        RetrievalTimeItem(int minutes, String label, boolean endOfDay) {
            this.minutes = minutes;
            this.label = label;
            this.endOfDay = endOfDay;
        }

        @Override
        public String toString() {
            return label;
        }
    }


    /**
     * Fills the report-type names and limit options before any layout, because the tab builders
     * copy them into combos. It then stacks the header, a split pane of tabs over the report
     * table, and the button row, and registers for database events.
     */
    ScheduledReports() {
        super("Scheduled Reports", true, true, true, true);
        reportTypeName[0]="Select Time Frame";
        reportTypeName[1]="On the Retrieval Time";
        reportTypeName[2]="Daily";
        reportTypeName[3]="Weekly";
        reportTypeName[4]="Monthly";

        fieldItems[0]=new FieldOption("Nothing", 1);
        fieldItems[1]=new FieldOption("Blender", 7);
        fieldItems[2]=new FieldOption("Line", 4);
        fieldItems[3]=new FieldOption("Recipe", 6);
        fieldItems[4]=new FieldOption("Line Recipe", 5);
        fieldItems[5]=new FieldOption("Work Order", 2);
        fieldItems[6]=new FieldOption("Operator", 3);
        fieldItems[7]=new FieldOption("Retrieval Time", 9);
        fieldItems[8]=new FieldOption("Day", 8);
        fieldItems[9]=new FieldOption("Dump All", 0);
        // Code 10 is what isCycleReportSelected and getFilterLimit test for to recognise the
        // cycle-report limit.
        cycleReportOption=new FieldOption("Cycle Report", 10);

        //  Layout the global form
        Container c=getContentPane();
        c.setLayout(new GridBagLayout());
        GridBagConstraints g=new GridBagConstraints();
        g.anchor=GridBagConstraints.NORTH;
        g.fill=GridBagConstraints.HORIZONTAL;
        g.weightx=1;
        g.weighty=0;
        g.insets=new Insets(5,5,0,5);
        // createTabPane must run before createReportTable and createButtonPanel only in the sense
        // that each builder assigns its own fields. All the fields used by later handlers are set
        // by the time the constructor returns.
        c.add(createHeaderPanel(), g);
        JSplitPane sp=new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        sp.setTopComponent(createTabPane());
        sp.setBottomComponent(createReportTable());
        g.gridy=1;
        g.anchor=GridBagConstraints.NORTH;
        g.fill=GridBagConstraints.BOTH;
        g.weighty=1;
        c.add(sp, g);
        g.gridy=2;
        g.anchor=GridBagConstraints.SOUTH;
        g.fill=GridBagConstraints.HORIZONTAL;
        g.weighty=0;
        g.insets=new Insets(5,5,5,5);
        c.add(createButtonPanel(),  g);
        setSize(600,600);
        // Gives 30% of any extra height to the tabs and 70% to the report list.
        sp.setResizeWeight(0.3);
        //  Listen for database changes
        G2Client.get().addDatabaseListener(this);
    }

    /**
     * Lays out two rows: name field, Enable box and Clear Screen button on top, then the
     * description field stretched across the remaining columns.
     */
    private JComponent createHeaderPanel() {
        JPanel p=new JPanel(new GridBagLayout());
        JLabel l=new JLabel("Report");
        l.setFont(G2Prefs.LABEL_FONT);
        JLabel l2=new JLabel("Description");
        l2.setFont(G2Prefs.LABEL_FONT);
        reportEnable=new JCheckBox("Enable Report");
        reportEnable.setFont(G2Prefs.CHECKBOX_FONT);
        JButton bu=new JButton("Clear Screen");
        bu.setFont(G2Prefs.BUTTON_FONT);
        // Clear Screen runs clearForm, which also clears the table selection and so resets
        // reportIndex through valueChanged.
        bu.addActionListener(evt -> clearForm());
        reportName=new JTextField(10);
        reportName.setFont(G2Prefs.FIELD_FONT);
        reportDesc=new JTextField();
        reportDesc.setFont(G2Prefs.FIELD_FONT);
        GridBagConstraints g=new GridBagConstraints();
        g.gridy=0;
        g.gridx=0;
        g.anchor=GridBagConstraints.EAST;
        g.insets=new Insets(2,2,2,2);
        g.ipadx=5;
        p.add(l, g);
        g.gridx=1;
        g.fill=GridBagConstraints.HORIZONTAL;
        g.weightx=1;
        p.add(reportName, g);
        g.gridx=2;
        g.weightx=0;
        g.anchor=GridBagConstraints.EAST;
        g.fill=GridBagConstraints.NONE;
        p.add(reportEnable, g);
        g.gridx=3;
        g.anchor=GridBagConstraints.EAST;
        p.add(bu, g);
        //  Second row in header
        g.anchor=GridBagConstraints.WEST;
        g.gridy=1;
        g.gridx=0;
        // The description label and field span the remaining rows and columns so the field
        // stretches across the header width.
        g.gridheight=GridBagConstraints.REMAINDER;
        g.ipadx=5;
        g.weightx=0;
        g.weighty=1;
        p.add(l2, g);
        g.gridx=1;
        g.gridwidth=GridBagConstraints.REMAINDER;
        g.fill=GridBagConstraints.HORIZONTAL;
        g.weightx=1;
        g.weighty=1;
        p.add(reportDesc, g);
        return p;
    }

    /**
     * The tab order fixes the construction order: the criteria widgets exist before the scheduler,
     * and the scheduler before the save options that cycle mode later reshapes.
     */
    private JComponent createTabPane() {
        JTabbedPane tabs=new JTabbedPane();
        tabs.addTab("Report Criteria", createFilterTab());
        tabs.addTab("Scheduler", createScheduleTab());
        tabs.addTab("Save as...", createSaveTab());
        return tabs;
    }

    //  A generic cell renderer for a boolean data value
    private static class BooleanCellRenderer implements TableCellRenderer {
        /**
         * A single text field is reused for every cell. Only selection colours and the text change
         * per call, so null and false both render "No".
         */
        private final JTextField comp=new JTextField();

        BooleanCellRenderer() {
            comp.setBorder(null);
        }

        public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {
            if (isSelected) {
                comp.setForeground(table.getSelectionForeground());
                comp.setBackground(table.getSelectionBackground());
            }
            else {
                comp.setForeground(table.getForeground());
                comp.setBackground(table.getBackground());
            }
            if (value!=null && (Boolean)value) {
                comp.setText("Yes");
            }
            else {
                comp.setText("No");
            }
            return comp;
        }
    }

    //  Create the report table
    private JComponent createReportTable() {
        // The model is read-only and has three columns. displayReportList and updateRecord fill
        // them with the report id, the enabled flag and the schedule name, at the same positions
        // as reportList.
        reportTableModel=new DefaultTableModel() {
            private static final long serialVersionUID = -8995965234634191492L;
            private final String[] colIds=new String[]{"Scheduled Reports", "Enabled", "Scheduled to Run"};
            public int getColumnCount() { return colIds.length; }
            public String getColumnName(int col) { return colIds[col]; }
            public boolean isCellEditable(int row, int col) { return false; }
        };
        JTable table=new JTable(reportTableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);
        //  Use a custom cell renderer for the "Enabled" column so that boolean
        //  values may be displayed as "Yes" / "No"
        table.getColumnModel().getColumn(1).setCellRenderer(new BooleanCellRenderer());
        table.getTableHeader().setReorderingAllowed(false);
        table.setShowVerticalLines(false);
        // Selecting a row here drives valueChanged, which loads that report into the form.
        table.getSelectionModel().addListSelectionListener(this);
        reportTable=table;
        JScrollPane sp=new JScrollPane(table);
        return sp;
    }

    private JComponent createButtonPanel() {
        JPanel p=new JPanel(new GridBagLayout());
        addButton=new JButton("Add/Update");
        addButton.setFont(G2Prefs.BUTTON_FONT);
        addButton.addActionListener(evt -> updateRecord());
        delButton=new JButton("Delete");
        // Delete stays disabled until valueChanged sees a selected row, since deleteRecord throws
        // when reportIndex is out of range.
        delButton.setEnabled(false);
        delButton.setFont(G2Prefs.BUTTON_FONT);
        delButton.addActionListener(evt -> deleteRecord());
        GridBagConstraints g=new GridBagConstraints();
        g.anchor=GridBagConstraints.WEST;
        p.add(addButton, g);
        g.fill=GridBagConstraints.HORIZONTAL;
        g.weightx=1;
        p.add(new JPanel(), g);
        g.anchor=GridBagConstraints.EAST;
        g.weightx=0;
        p.add(delButton, g);
        return p;
    }

    /**
     * Builds the three cascading limit combos, the where checkbox and the four-column clause
     * table. Listeners are attached only at the end, so filling field1 during construction
     * triggers no handler.
     */
    private JComponent createFilterTab() {
        //  Columns are:  Limit by, Logical Op, Value, Next Op
        JPanel p=new JPanel(new BorderLayout(0,5));
        p.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        JPanel ph=new JPanel(new GridBagLayout());
        JLabel cmp=new JLabel("Limit By...");
        cmp.setFont(G2Prefs.LABEL_FONT);
        //  Add a "limit by" panel
        GridBagConstraints g=new GridBagConstraints();
        g.gridy=0;
        g.gridx=0;
        g.anchor=GridBagConstraints.NORTHWEST;
        g.weightx=1;
        g.weighty=0;
        g.insets=new Insets(2,0,2,5);
        g.fill=GridBagConstraints.HORIZONTAL;
        ph.add(cmp, g);
        limit2Label=new JLabel("and then by...");
        limit2Label.setFont(G2Prefs.LABEL_FONT);
        g.gridx=1;
        ph.add(limit2Label, g);
        limit3Label=new JLabel("and then by...");
        limit3Label.setFont(G2Prefs.LABEL_FONT);
        g.gridx=2;
        ph.add(limit3Label, g);

        field1=new JComboBox<>();
        field1.setFont(G2Prefs.CHOICE_FONT);
        // field1's order is "Nothing" at index 0, "Cycle Report" at index 1, then fieldItems 1..9.
        // Code that tests field1.getSelectedIndex()>0 treats only "Nothing" as no limit.
        field1.addItem(fieldItems[0]);
        field1.addItem(cycleReportOption);
        for (int i=1; i<fieldItems.length; i++) {
            field1.addItem(fieldItems[i]);
        }
        g.gridy=1;
        g.gridx=0;
        ph.add(field1, g);
        field2=new JComboBox<>();
        field2.setFont(G2Prefs.CHOICE_FONT);
        field2.setEnabled(false);
        g.gridx=1;
        ph.add(field2, g);
        field3=new JComboBox<>();
        field3.setFont(G2Prefs.CHOICE_FONT);
        field3.setEnabled(false);
        g.gridx=2;
        ph.add(field3, g);
        //  Add the "Where..." panel components
        whereCheckbox=new JCheckBox("where...");
        g.gridy=2;
        g.gridx=0;
        g.gridwidth=GridBagConstraints.REMAINDER;
        g.fill=GridBagConstraints.NONE;
        ph.add(whereCheckbox, g);
        //  Add the actual filter table
        filterTableModel=new DefaultTableModel() {
            private final String[] colIds=new String[]{"Field", "Logical Operator", "Value", "Logical Connector"};
            public int getColumnCount() { return colIds.length; }
            public String getColumnName(int col) { return colIds[col]; }
        };
        JTable table=new JTable(filterTableModel);
        JComboBoxCellEditor fieldEditor=new JComboBoxCellEditor();
        fieldEditor.addActionListener(fieldEditor);
        table.getColumnModel().getColumn(0).setCellEditor(fieldEditor);
        JComboBoxCellEditor opEditor=new JComboBoxCellEditor();
        opEditor.addActionListener(opEditor);
        table.getColumnModel().getColumn(1).setCellEditor(opEditor);
        JComboBoxCellEditor conEditor=new JComboBoxCellEditor();
        conEditor.addActionListener(conEditor);
        // Only the connector editor notifies this screen, which is why editingStopped checks for
        // column 3.
        conEditor.addCellEditorListener(this);
        table.getColumnModel().getColumn(3).setCellEditor(conEditor);
        table.getColumnModel().getColumn(0).setCellRenderer(new JComboBoxCellRenderer());
        table.getColumnModel().getColumn(1).setCellRenderer(new JComboBoxCellRenderer());
        table.getColumnModel().getColumn(3).setCellRenderer(new JComboBoxCellRenderer());
        table.getTableHeader().setReorderingAllowed(false);
        filterTable=table;
        filterScrollPane=new JScrollPane(table);
        //  Assemble the filter panel
        p.add(ph, BorderLayout.NORTH);
        p.add(filterScrollPane, BorderLayout.CENTER);
        //  Add event listeners
        field1.setActionCommand(LIMIT1);
        field1.addActionListener(this);
        field2.setActionCommand(LIMIT2);
        field2.addActionListener(this);
        whereCheckbox.addActionListener(evt -> whereClicked());
        return p;
    }

    /**
     * Reads the item at the selected index, which is null when nothing is selected. The cycle
     * option is recognised by code 10, not by position.
     */
    private boolean isCycleReportSelected() {
        FieldOption option=field1.getItemAt(field1.getSelectedIndex());
        return (option!=null && option.code==10);
    }

    /**
     * Always leaves the "Select..." placeholder at index 0. Machines with id above 0 are added
     * after it, up to 255 records in one request. Without a valid connection or on a non-zero
     * result only the placeholder remains, and a remote failure is printed to stderr.
     */
    private void loadMachines() {
        field2.removeAllItems();
        field2.addItem(new MachineOption("Select..."));
        if (connection==null || !connection.isValid()) {
            return;
        }
        BlenderKey bk=new BlenderKey();
        BlenderData bd=new BlenderData();
        try {
            QueryResult qd=connection.multiRequest(0, new GenericFilter(bk, bd, "id > 0", 255));
            if (qd.result!=0) {
                return;
            }
            for (G2Record r : (Iterable<G2Record>) qd) {
                field2.addItem(new MachineOption((BlenderKey)r.key, (BlenderData)r.data));
            }
        }
        catch (RemoteException exc) {
            System.err.println("(ScheduledReports:loadMachines):");
            exc.printStackTrace();
        }
    }

    /**
     * A fixed list. The codes 0 and 1 are what setFilterLimits and selectTotalsType rely on, and
     * -1 marks the placeholder.
     */
    private void loadTotalsTypes() {
        field3.removeAllItems();
        field3.addItem(new TotalsTypeOption("Select...", -1));
        field3.addItem(new TotalsTypeOption("Actual Cycle Total", 0));
        field3.addItem(new TotalsTypeOption("Absolute Totals", 1));
    }

    /**
     * Selects the first item with the matching id. If none matches, the selection stays where
     * loadMachines left it, on the placeholder.
     */
    private void selectMachine(short machId) {
        for (int i=0; i<field2.getItemCount(); i++) {
            Object item=field2.getItemAt(i);
            if (item instanceof MachineOption && ((MachineOption)item).getId()==machId) {
                field2.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Like selectMachine: the first item with the matching code wins, and no match leaves the
     * current selection.
     */
    private void selectTotalsType(int totalsType) {
        for (int i=0; i<field3.getItemCount(); i++) {
            Object item=field3.getItemAt(i);
            if (item instanceof TotalsTypeOption && ((TotalsTypeOption)item).getCode()==totalsType) {
                field3.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Entering cycle mode hides and empties the where-table and repopulates field2/field3 with
     * machines and totals types. It also drops Monthly from the scheduler and formatted text from
     * the file formats. Leaving it restores the labels, table and combos but does not empty
     * field2/field3; the callers do that.
     */
    private void setCycleReportMode(boolean cycleMode) {
        cycleReportMode=cycleMode;
        if (cycleMode) {
            limit2Label.setText("Select Machine");
            limit3Label.setText("Totals Type");
            whereCheckbox.setSelected(false);
            whereCheckbox.setVisible(false);
            filterScrollPane.setVisible(false);
            filterTableModel.setRowCount(0);
            loadMachines();
            loadTotalsTypes();
            field2.setEnabled(true);
            field3.setEnabled(true);
            updateSchedulerForCycleReport();
            updateSaveTabForCycleReport();
        }
        else {
            limit2Label.setText("and then by...");
            limit3Label.setText("and then by...");
            whereCheckbox.setVisible(true);
            filterScrollPane.setVisible(true);
            restoreSchedulerCombo();
            restoreFileFormatCombo();
        }
    }

    /**
     * The selection is read before removeAllItems resets it. It is kept if it still exists among
     * the first four entries; otherwise it falls back to 0. For example, a selected Monthly (4)
     * becomes the prompt (0).
     */
    private void updateSchedulerForCycleReport() {
        int sel=reportType.getSelectedIndex();
        reportType.removeAllItems();
        for (int i=0; i<reportTypeName.length-1; i++) {
            reportType.addItem(reportTypeName[i]);
        }
        if (sel>=reportType.getItemCount()) {
            sel=0;
        }
        reportType.setSelectedIndex(sel);
        if (sel>0) {
            refreshScheduleDetailPanel(sel);
            updateRetrievalTimeBarVisibility(sel);
        }
    }

    /**
     * Puts all five schedule names back and keeps the previous selection, which is always in range
     * here because the list only grows.
     */
    private void restoreSchedulerCombo() {
        int sel=reportType.getSelectedIndex();
        reportType.removeAllItems();
        for (String name : reportTypeName) {
            reportType.addItem(name);
        }
        if (sel>=reportType.getItemCount()) {
            sel=0;
        }
        reportType.setSelectedIndex(sel);
        if (sel>0) {
            refreshScheduleDetailPanel(sel);
            updateRetrievalTimeBarVisibility(sel);
        }
    }

    /**
     * The null guard covers calls made before createSaveOptPanel has built the combo.
     * removeAllItems clears the selection, so every caller picks an index afterwards.
     */
    private void populateFileFormatCombo(boolean includeFormattedText) {
        if (fileFormatCombo == null) {
            return;
        }
        fileFormatCombo.removeAllItems();
        fileFormatCombo.addItem(CSV_NO_HEADERS);
        fileFormatCombo.addItem(CSV_WITH_HEADERS);
        if (includeFormattedText) {
            fileFormatCombo.addItem(FORMATTED_TEXT);
        }
    }

    /**
     * Index 0 gives format 2 and index 1 gives format 3, the two values isCsvFormat treats as CSV.
     * Any other index, including 2 (formatted text) and -1, gives 0.
     */
    private int formatFromComboIndex(int index) {
        switch (index) {
            case 0:
                return 2;
            case 1:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * The inverse of formatFromComboIndex. Format 3 gives index 1, and format 0 gives index 2, or
     * index 0 in cycle mode where only the two CSV items exist. Every other value, including 2,
     * gives index 0.
     */
    private int comboIndexFromFormat(int format) {
        if (format == 3) {
            return 1;
        }
        if (format == 0) {
            return cycleReportMode ? 0 : 2;
        }
        return 0;
    }

    /**
     * Decides in updateRecord whether the output name must end in ".csv".
     */
    private boolean isCsvFormat(int format) {
        return format == 2
                || format == 3;
    }

    /** Cycle reports offer only the CSV formats; formatted text is not offered. */
    private void updateSaveTabForCycleReport() {
        // Called from setCycleReportMode after the list has been rebuilt with two items. When
        // removeAllItems has left nothing selected, the first CSV entry is chosen so
        // formatFromComboIndex never sees -1.
        populateFileFormatCombo(false);
        fileFormatCombo.setEnabled(true);
        if (fileFormatCombo.getSelectedIndex()<0) {
            fileFormatCombo.setSelectedIndex(0);
        }
    }

    /**
     * The previous choice is not kept: leaving cycle mode always lands on the first CSV entry.
     */
    private void restoreFileFormatCombo() {
        if (fileFormatCombo == null) {
            return;
        }
        fileFormatCombo.setEnabled(true);
        populateFileFormatCombo(true);
        fileFormatCombo.setSelectedIndex(0);
    }

    //  Get a filter field name by code
    private FieldOption getFilterLimit(int code) {
        // Maps a packed limit code back to its option. Any code not listed, including 0, yields
        // "Dump All". For example, the bytes 7, 4, 1 of limitBy yield Blender, Line and Nothing.
        FieldOption fo;
        switch (code) {
            case 1:
                fo=fieldItems[0]; //"Nothing"
                break;
            case 2:
                fo=fieldItems[5]; //"Work Order"
                break;
            case 3:
                fo=fieldItems[6]; //"Operator"
                break;
            case 4:
                fo=fieldItems[2]; //"Line"
                break;
            case 5:
                fo=fieldItems[4]; //"Line Recipe"
                break;
            case 6:
                fo=fieldItems[3]; //"Recipe"
                break;
            case 7:
                fo=fieldItems[1]; //"Blender"
                break;
            case 8:
                fo=fieldItems[8]; //"Day"
                break;
            case 9:
                fo=fieldItems[7]; //"Retrieval Time"
                break;
            case 10:
                fo=cycleReportOption; //"Cycle Report"
                break;
            default:
                fo=fieldItems[9]; //"Dump All"
                break;
        }
        return fo;
    }

    //  Set the filter report limits
    private void setFilterLimits() {
        // In cycle mode the whole limitBy is the machine id and totals flag encoded by
        // ReportHeader. validateForm has already ensured a machine is selected, so mo is not null
        // here.
        if (cycleReportMode) {
            MachineOption mo=(MachineOption)field2.getSelectedItem();
            TotalsTypeOption to=(TotalsTypeOption)field3.getSelectedItem();
            boolean showDiffs=(to!=null && to.getCode()==0);
            filterData.setLimitBy(ReportHeader.encodeCycleReportLimit(mo.getId(), showDiffs));
            return;
        }
        // Packs three codes into one int: field1 in bits 16-23, field2 in bits 8-15, field3 in
        // bits 0-7. An unselected field2/field3 (index 0 or -1) contributes the Nothing code 1.
        // For example, Blender, Line, unset gives (7<<16)+(4<<8)+1 = 459777.
        int limitId=0 + (field1.getItemAt(field1.getSelectedIndex()).code << 16);
        if (field2.getSelectedIndex()>0) {
            limitId+=(((FieldOption)field2.getSelectedItem()).code << 8);
        }
        else {
            limitId+=(fieldItems[0].code << 8);
        }
        if (field3.getSelectedIndex()>0) {
            limitId+=(((FieldOption)field3.getSelectedItem()).code);
        }
        else {
            limitId+=fieldItems[0].code;
        }
        filterData.setLimitBy(limitId);
    }

    //  Create the filter logical clauses
    private void setFilterClauses() {
        // An open cell editor has not yet pushed its value into the model. Stopping it first makes
        // the row loop below read what the user last typed or picked.
        if (filterTable.isEditing()) {
            filterTable.getCellEditor().stopCellEditing();
        }
        for (int i=0; i<filterTableModel.getRowCount(); i++) {
            String limit=((ComboCell)filterTableModel.getValueAt(i, 0)).getSelectedItem();
            String op=((ComboCell)filterTableModel.getValueAt(i, 1)).getSelectedItem();
            String val=((String)filterTableModel.getValueAt(i, 2)).trim();
            String conn=((ComboCell)filterTableModel.getValueAt(i, 3)).getSelectedItem();
            filterData.setLogical(LogicalNode.getComparisonOp(op), i);
            // Connector codes: END 0, AND 1, anything else 2. The comparison uses the translated
            // text, because that is what the row cells hold.
            if (connector("END").equals(conn)) {
                filterData.setConnector((short)0, i);
            } else if (connector("AND").equals(conn)) {
                filterData.setConnector((short)1, i);
            } else {
                filterData.setConnector((short)2, i);
            }
            // The stored field numbers 0..6 follow the clause order Blender to Retrieval Time and
            // differ from the limit codes. A row whose field name matches none of these keeps
            // whatever field and value were already in that slot.
            if (fieldItems[1].name.equals(limit)) { //Blender
                filterData.setField((short)0, i);
                filterData.setValue(val, i);
            }
            else if (fieldItems[2].name.equals(limit)) { //Line
                filterData.setField((short)1, i);
                filterData.setValue(val, i);
            }
            else if (fieldItems[3].name.equals(limit)) { //Recipe
                filterData.setField((short)2, i);
                filterData.setValue(val, i);
            }
            else if (fieldItems[4].name.equals(limit)) { //Line Recipe
                filterData.setField((short)3, i);
                filterData.setValue(val, i);
            }
            else if (fieldItems[5].name.equals(limit)) { //Work Order
                filterData.setField((short)4, i);
                filterData.setValue(val, i);
            }
            else if (fieldItems[6].name.equals(limit)) { //Operator
                filterData.setField((short)5, i);
                filterData.setValue(val, i);
            }
            else if (fieldItems[7].name.equals(limit)) { //Retrieval time
                filterData.setField((short)6, i);
                // Accepts plain minutes or H:MM, and wraps values of a day or more. For example,
                // "6:30" gives 390 and "1500" gives 60. Text that is not a number throws
                // NumberFormatException, which updateRecord catches before anything is written.
                int colon = val.indexOf(':');
                int minutes;
                if (colon < 0) {
                    minutes = Integer.parseInt(val);
                } else {
                    minutes = Integer.parseInt(val.substring(0, colon)) * 60
                            + Integer.parseInt(val.substring(colon + 1));
                }
                if (minutes >= 1440) {
                    minutes %= 1440;
                }
                filterData.setValue(String.valueOf(minutes), i);
            }
        }
        // A logical value of 0 in the slot after the last row ends the clause list. setFilterTable
        // stops on it, and with all ten slots used no terminator is written.
        if (filterTableModel.getRowCount()<10) {
            filterData.setLogical(0, filterTableModel.getRowCount());
        }
    }

    //  Add a new row to the filter table
    private void addFilterRow() {
        // At the ten-row limit no row is added; instead the last row's connector is forced to END
        // so the clause list stays closed. Row contents come from FieldOption.createFilterRow.
        if (filterTableModel.getRowCount()>9) {
            ComboCell cc=(ComboCell)filterTableModel.getValueAt(9, 3);
            cc.setSelectedItem(connector("END"));
            return;
        }
        Object [] data=FieldOption.createFilterRow(field1, field2, field3, fieldItems);
        filterTableModel.addRow(data);
    }

    //  Set the filter table from the loaded filter data object
    private void setFilterTable() {
        // Rows left from the previous report would otherwise stay below the loaded clauses.
        filterTableModel.setRowCount(0);
        // The do-while always adds at least one row. displayReportFilter therefore calls this only
        // when the first slot's logical value is non-zero. Reading stops at the first zero logical
        // value or after ten slots.
        int r=0;
        do {
            addFilterRow();
            String tempField;
            String tempValue=null;
            switch (filterData.getField(r)) {
                case 0:
                    tempField=fieldItems[1].name; //Blender
                    break;
                case 1:
                    tempField=fieldItems[2].name; //Line
                    break;
                case 2:
                    tempField=fieldItems[3].name; //Recipe
                    break;
                case 3:
                    tempField=fieldItems[4].name; //Line Recipe
                    break;
                case 4:
                    tempField=fieldItems[5].name; //Work Order
                    break;
                case 5:
                    tempField=fieldItems[6].name; //Operator
                    break;
                // Field 6 and any unknown field number are shown as Retrieval Time, with the
                // stored minutes rendered as H:MM. For example, 390 becomes "6:30", and an
                // unparsable value becomes "0:00".
                default:
                    tempField=fieldItems[7].name; //Retrieval time
                    int iMins;
                    try {
                        iMins=Integer.parseInt(filterData.getValue(r).trim());
                    }
                    catch (NumberFormatException e) {
                        iMins=0;
                    }
                    tempValue=""+(iMins/60)+":"+Util.pad(""+(iMins%60), 2, '0', false);
                    break;
            }
            ((ComboCell)filterTableModel.getValueAt(r, 0)).setSelectedItem(tempField);
            tempField=LogicalNode.getComparisonName(filterData.getLogical(r));
            ((ComboCell)filterTableModel.getValueAt(r, 1)).setSelectedItem(tempField);
            if (tempValue==null) {
                tempValue=filterData.getValue(r).trim();
            }
            filterTableModel.setValueAt(tempValue, r, 2);
            switch (filterData.getConnector(r)) {
                case 0:
                    tempField=connector("END");
                    break;
                case 1:
                    tempField=connector("AND");
                    break;
                default:
                    tempField=connector("OR");
            }
            ((ComboCell)filterTableModel.getValueAt(r, 3)).setSelectedItem(tempField);
        }
        while (++r<10 && filterData.getLogical(r)!=0);
        // The box is ticked because at least one row was added, so it matches the rows shown.
        whereCheckbox.setSelected(filterTableModel.getRowCount()>0);
    }

    /**
     * The report-type combo is filled through its model before its listener is attached at the
     * end, so selectReportType does not run while the tab is built. The retrieval bar starts
     * hidden because type 0 needs no time.
     */
    private JComponent createScheduleTab() {
        JPanel p=new JPanel(new GridBagLayout()); //Contains run report and the options panel
        JLabel cmp=new JLabel("Run Report:");
        cmp.setFont(G2Prefs.LABEL_FONT);
        reportType=new JComboBox<>();
        reportType.setFont(G2Prefs.CHOICE_FONT);
        DefaultComboBoxModel model=(DefaultComboBoxModel)reportType.getModel();
        for (String s : reportTypeName) {
            model.addElement(s);
        }
        GridBagConstraints g=new GridBagConstraints();
        g.anchor=GridBagConstraints.NORTHWEST;
        g.weightx=0.8;
        g.insets=new Insets(2,5,2,5);
        p.add(cmp, g);
        g.gridy=1;
        g.anchor=GridBagConstraints.NORTHWEST;
        p.add(reportType, g);
        retrievalTimeBar=new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel retrievalLbl=new JLabel("Retrieval Time:");
        retrievalLbl.setFont(G2Prefs.LABEL_FONT);
        retrievalTimeCombo=new JComboBox<>();
        retrievalTimeCombo.setFont(G2Prefs.CHOICE_FONT);
        retrievalTimeBar.add(retrievalLbl);
        retrievalTimeBar.add(retrievalTimeCombo);
        GridBagConstraints g2=new GridBagConstraints();
        g2.gridy=2;
        g2.gridx=0;
        g2.gridwidth=2;
        g2.anchor=GridBagConstraints.NORTHWEST;
        g2.weightx=1;
        g2.insets=new Insets(8,5,2,5);
        p.add(retrievalTimeBar, g2);
        updateRetrievalTimeBarVisibility(0);
        JPanel ph=new JPanel(new BorderLayout());
        createDayPanel();
        ph.add(dayPanel, BorderLayout.PAGE_START);
        createMonthPanel();
        ph.add(monthPanel, BorderLayout.PAGE_END);
        GridBagConstraints g3=new GridBagConstraints();
        g3.anchor=GridBagConstraints.NORTHWEST;
        g3.gridy=3;
        g3.gridx=0;
        g3.gridwidth=1;
        g3.weighty=1;
        p.add(ph, g3);
        reportOption=new JPanel(new BorderLayout());
        g2=new GridBagConstraints();
        g2.anchor=GridBagConstraints.NORTHEAST;
        g2.gridx=1;
        g2.gridy=3;
        g2.weightx=0.35;
        g2.weighty=1;
        g2.fill=GridBagConstraints.HORIZONTAL;
        p.add(reportOption, g2);
        // Four panels for the four real schedule types. refreshScheduleDetailPanel shows
        // optionPanels[type-1].
        optionPanels=new JPanel[4];
        optionPanels[0]=new JPanel();
        optionPanels[1]=new JPanel();
        optionPanels[2]=createWeeklyDayPanel();
        optionPanels[3]=createMonthlyDayPanel();
        reportType.addActionListener(this::selectReportType);
        return p;
    }

    private Component createMinPanel() {
        JPanel p=new JPanel(new GridBagLayout());
        GridBagConstraints g=new GridBagConstraints();
        JLabel cmp=new JLabel("Repeat report every:");
        cmp.setFont(G2Prefs.LABEL_FONT);
        g.anchor=GridBagConstraints.NORTHWEST;
        g.gridwidth=GridBagConstraints.REMAINDER;
        g.weightx=1;
        g.insets=new Insets(2,5,2,5);
        p.add(cmp, g);
        g.gridy=1;
        g.gridwidth=1;
        g.weightx=0;
        g.fill=GridBagConstraints.NONE;
        g.insets=new Insets(2,5,2,0);
        g.anchor=GridBagConstraints.CENTER;
        p.add(new JLabel(":"), g);
        JSpinner hr=new JSpinner(new SpinnerNumberModel(0,0,59,1));
        JSpinner.DefaultEditor editor=(JSpinner.DefaultEditor) hr.getEditor();
        Font f=editor.getTextField().getFont().deriveFont(16.0f);
        editor.getTextField().setFont(f);
        g.weightx=0;
        g.anchor=GridBagConstraints.WEST;
        p.add(hr, g);
        minInterval=hr;
        g.weightx=1;
        g.fill=GridBagConstraints.NONE;
        g.insets=new Insets(2,5,2,5);
        g.anchor=GridBagConstraints.WEST;
        p.add(new JLabel("minutes"), g);
        return p;
    }

    /**
     * Combo index 0 is Sunday. setReportSchedule stores index+1, and displayReportSchedule
     * subtracts it again.
     */
    private JPanel createWeeklyDayPanel() {
        JPanel p=new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel cmp=new JLabel("Day of week:");
        cmp.setFont(G2Prefs.LABEL_FONT);
        weeklyDayCombo=new JComboBox<>();
        weeklyDayCombo.setFont(G2Prefs.CHOICE_FONT);
        for (String day : WEEKDAY_NAMES) {
            weeklyDayCombo.addItem(day);
        }
        p.add(cmp);
        p.add(weeklyDayCombo);
        return p;
    }

    /**
     * Items are laid out as the prompt at index 0, days 1..31 at their own index, and "End of
     * Month" at index 32. selectMonthDay and monthDayFromCombo depend on this layout.
     */
    private JPanel createMonthlyDayPanel() {
        JPanel p=new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel cmp=new JLabel("Day of Month:");
        cmp.setFont(G2Prefs.LABEL_FONT);
        monDays=new JComboBox<>();
        monDays.setFont(G2Prefs.CHOICE_FONT);
        monDays.addItem("Select day");
        for (int i=1; i<=31; i++) {
            monDays.addItem(String.valueOf(i));
        }
        monDays.addItem("End of Month");
        p.add(cmp);
        p.add(monDays);
        return p;
    }

    private Component createHourPanel() {
        JPanel p=new JPanel(new GridBagLayout());
        GridBagConstraints g=new GridBagConstraints();
        JLabel cmp=new JLabel("Minutes after the hour:");
        cmp.setFont(G2Prefs.LABEL_FONT);
        g.anchor=GridBagConstraints.NORTHWEST;
        g.gridwidth=GridBagConstraints.REMAINDER;
        g.weightx=1;
        g.insets=new Insets(2,5,2,5);
        p.add(cmp, g);
        g.gridy=1;
        g.gridwidth=1;
        g.weightx=0;
        g.fill=GridBagConstraints.NONE;
        g.insets=new Insets(2,5,2,0);
        g.anchor=GridBagConstraints.CENTER;
        p.add(new JLabel(":"), g);
        JSpinner val=new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
        JSpinner.DefaultEditor editor=(JSpinner.DefaultEditor) val.getEditor();
        Font f=editor.getTextField().getFont().deriveFont(16.0f);
        editor.getTextField().setFont(f);
        g.weightx=1;
        g.anchor=GridBagConstraints.WEST;
        p.add(val, g);
        minValue=val;
        return p;
    }

    private Component createDayTodPanel() {
        JPanel p=new JPanel(new GridBagLayout());
        GridBagConstraints g=new GridBagConstraints();
        JLabel cmp=new JLabel("Time of Day");
        cmp.setFont(G2Prefs.LABEL_FONT);
        g.anchor=GridBagConstraints.NORTHWEST;
        g.gridwidth=GridBagConstraints.REMAINDER;
        g.weightx=1;
        p.add(cmp, g);
        SpinnerNumberModel model=new SpinnerNumberModel(0,0,23,1);
        JSpinner val=new JSpinner(model);
        JSpinner.DefaultEditor editor=(JSpinner.DefaultEditor) val.getEditor();
        Font f=editor.getTextField().getFont().deriveFont(16.0f);
        editor.getTextField().setFont(f);
        g.gridy=1;
        g.gridwidth=1;
        g.weightx=1;
        g.insets=new Insets(2,5,2,0);
        g.fill=GridBagConstraints.HORIZONTAL;
        p.add(val, g);
        dayHour=val;
        g.weightx=0;
        g.fill=GridBagConstraints.NONE;
        g.anchor=GridBagConstraints.CENTER;
        p.add(new JLabel(":"), g);
        val=new JSpinner(new SpinnerNumberModel(0,0,59,1));
        editor=(JSpinner.DefaultEditor) val.getEditor();
        editor.getTextField().setFont(f);
        g.weightx=1;
        g.fill=GridBagConstraints.HORIZONTAL;
        p.add(val, g);
        dayMins=val;
        g.weightx=0;
        g.fill=GridBagConstraints.NONE;
        g.insets=new Insets(2,5,2,5);
        p.add(new JLabel("24 HR"), g);
        return p;
    }

    private Component createWkTodPanel() {
        JPanel p=new JPanel(new GridBagLayout());
        GridBagConstraints g=new GridBagConstraints();
        JLabel cmp=new JLabel("Time of Day");
        cmp.setFont(G2Prefs.LABEL_FONT);
        g.anchor=GridBagConstraints.NORTHWEST;
        g.gridwidth=GridBagConstraints.REMAINDER;
        g.weightx=1;
        p.add(cmp, g);
        SpinnerNumberModel model=new SpinnerNumberModel(0,0,23,1);
        JSpinner val=new JSpinner(model);
        JSpinner.DefaultEditor editor=(JSpinner.DefaultEditor) val.getEditor();
        Font f=editor.getTextField().getFont().deriveFont(16.0f);
        editor.getTextField().setFont(f);
        g.gridy=1;
        g.gridwidth=1;
        g.weightx=1;
        g.fill=GridBagConstraints.HORIZONTAL;
        //  Set the spacing between cells
        g.insets=new Insets(2,5,2,0);
        p.add(val, g);
        wkHour=val;
        g.weightx=0;
        g.fill=GridBagConstraints.NONE;
        g.anchor=GridBagConstraints.CENTER;
        p.add(new JLabel(":"), g);
        val=new JSpinner(new SpinnerNumberModel(0,0,59,1));
        editor=(JSpinner.DefaultEditor) val.getEditor();
        editor.getTextField().setFont(f);
        g.weightx=1;
        g.fill=GridBagConstraints.HORIZONTAL;
        p.add(val, g);
        wkMins=val;
        g.weightx=0;
        g.fill=GridBagConstraints.NONE;
        g.insets=new Insets(2,5,2,5);
        p.add(new JLabel("24 HR"), g);
        return p;
    }

    private Component createMonTodPanel() {
        JPanel p=new JPanel(new GridBagLayout());
        GridBagConstraints g=new GridBagConstraints();
        JLabel cmp=new JLabel("Time of Day");
        cmp.setFont(G2Prefs.LABEL_FONT);
        g.anchor=GridBagConstraints.NORTHWEST;
        g.gridwidth=GridBagConstraints.REMAINDER;
        g.weightx=1;
        p.add(cmp, g);
        SpinnerNumberModel model=new SpinnerNumberModel(0,0,23,1);
        JSpinner val=new JSpinner(model);
        JSpinner.DefaultEditor editor=(JSpinner.DefaultEditor) val.getEditor();
        Font f=editor.getTextField().getFont().deriveFont(16.0f);
        editor.getTextField().setFont(f);
        g.gridy=1;
        g.gridwidth=1;
        g.weightx=1;
        g.fill=GridBagConstraints.HORIZONTAL;
        g.insets=new Insets(2,5,2,0);
        p.add(val, g);
        monHour=val;
        g.weightx=0;
        g.fill=GridBagConstraints.NONE;
        g.anchor=GridBagConstraints.CENTER;
        p.add(new JLabel(":"), g);
        val=new JSpinner(new SpinnerNumberModel(0,0,59,1));
        editor=(JSpinner.DefaultEditor) val.getEditor();
        editor.getTextField().setFont(f);
        g.weightx=1;
        g.fill=GridBagConstraints.HORIZONTAL;
        p.add(val, g);
        monMins=val;
        g.weightx=0;
        g.fill=GridBagConstraints.NONE;
        g.insets=new Insets(2,5,2,5);
        p.add(new JLabel("24 HR"), g);
        return p;
    }

    private Component createMonOptPanel() {
        JPanel p=new JPanel(new GridBagLayout());
        JLabel cmp=new JLabel("Day of the Month:");
        cmp.setFont(G2Prefs.LABEL_FONT);
        monDays=new JComboBox<>();
        monDays.setFont(G2Prefs.CHOICE_FONT);
        DefaultComboBoxModel model=(DefaultComboBoxModel)monDays.getModel();
        model.addElement("Day");
        for (int i=1; i<=31; i++) {
            model.addElement(String.valueOf(i));
        }
        model.addElement("End of Month");
        GridBagConstraints g=new GridBagConstraints();
        g.anchor=GridBagConstraints.NORTHWEST;
        g.weighty=0;
        g.insets=new Insets(2,5,2,5);
        p.add(cmp, g);
        g.gridy=1;
        g.weighty=0;
        g.fill=GridBagConstraints.HORIZONTAL;
        p.add(monDays, g);
        g.gridheight=GridBagConstraints.REMAINDER;
        g.gridy=2;
        g.weighty=1;
        p.add(createMonTodPanel(), g);
        return p;
    }

    //  Create a panel of day (of week) check boxes
    private void createDayPanel() {
        // All seven days start ticked, and clearForm re-ticks them. The panel starts hidden, and
        // selectReportType hides it again on every type change. Sunday-Wednesday fill the left
        // column and Thursday-Saturday the right.
        dayPanel=new JPanel(new GridBagLayout());
        dayPanel.setVisible(false);
        int i=0;
        dayChecks[i++]=new JCheckBox("Sunday");
        dayChecks[i++]=new JCheckBox("Monday");
        dayChecks[i++]=new JCheckBox("Tuesday");
        dayChecks[i++]=new JCheckBox("Wednesday");
        dayChecks[i++]=new JCheckBox("Thursday");
        dayChecks[i++]=new JCheckBox("Friday");
        dayChecks[i++]=new JCheckBox("Saturday");
        for (JCheckBox cb : dayChecks) {
            cb.setFont(G2Prefs.CHECKBOX_FONT);
            cb.setSelected(true);
        }
        GridBagConstraints g=new GridBagConstraints();
        g.anchor=GridBagConstraints.NORTHWEST;
        g.weightx=1;
        g.weighty=1;
        dayPanel.add(dayChecks[0], g);
        dayPanel.add(dayChecks[4], g);
        g.gridy=1;
        dayPanel.add(dayChecks[1], g);
        dayPanel.add(dayChecks[5], g);
        g.gridy=2;
        dayPanel.add(dayChecks[2], g);
        dayPanel.add(dayChecks[6], g);
        g.gridy=3;
        dayPanel.add(dayChecks[3], g);
    }

    /**
     * Mirrors createDayPanel for months: January-June on the left, July-December on the right, all
     * ticked and hidden.
     */
    private void createMonthPanel() {
        monthPanel=new JPanel(new GridBagLayout());
        monthPanel.setVisible(false);
        int i=0;
        monChecks[i++]=new JCheckBox("January");
        monChecks[i++]=new JCheckBox("February");
        monChecks[i++]=new JCheckBox("March");
        monChecks[i++]=new JCheckBox("April");
        monChecks[i++]=new JCheckBox("May");
        monChecks[i++]=new JCheckBox("June");
        monChecks[i++]=new JCheckBox("July");
        monChecks[i++]=new JCheckBox("August");
        monChecks[i++]=new JCheckBox("September");
        monChecks[i++]=new JCheckBox("October");
        monChecks[i++]=new JCheckBox("November");
        monChecks[i++]=new JCheckBox("December");
        for (JCheckBox cb : monChecks) {
            cb.setFont(G2Prefs.CHECKBOX_FONT);
            cb.setSelected(true);
        }
        GridBagConstraints g=new GridBagConstraints();
        g.anchor=GridBagConstraints.NORTHWEST;
        g.weightx=1;
        g.weighty=1;
        monthPanel.add(monChecks[0], g);
        monthPanel.add(monChecks[6], g);
        g.gridy=1;
        monthPanel.add(monChecks[1], g);
        monthPanel.add(monChecks[7], g);
        g.gridy=2;
        monthPanel.add(monChecks[2], g);
        monthPanel.add(monChecks[8], g);
        g.gridy=3;
        monthPanel.add(monChecks[3], g);
        monthPanel.add(monChecks[9], g);
        g.gridy=4;
        monthPanel.add(monChecks[4], g);
        monthPanel.add(monChecks[10], g);
        g.gridy=5;
        monthPanel.add(monChecks[5], g);
        monthPanel.add(monChecks[11], g);
    }

    /**
     * The options panel is kept in saveOptPanel so selectOutputType can enable or disable all of
     * its children together.
     */
    private JComponent createSaveTab() {
        JPanel p=new JPanel(new GridBagLayout());
        GridBagConstraints g=new GridBagConstraints();
        g.anchor=GridBagConstraints.NORTHWEST;
        g.weightx=0;
        g.weighty=1;
        g.fill=GridBagConstraints.BOTH;
        p.add(createOutputTypePanel(), g);
        g.weightx=1;
        p.add(saveOptPanel=createSaveOptPanel(), g);
        return p;
    }

    /**
     * Output indexes are 0 prompt, 1 printer, 2 file overwritten and 3 file with date/time.
     * selectOutputType stores index-1 as the report destination, and displayReportOutput adds the
     * one back.
     */
    private JComponent createOutputTypePanel() {
        JPanel p=new JPanel(new GridBagLayout());
        JLabel cmp=new JLabel("Report Output:");
        cmp.setFont(G2Prefs.LABEL_FONT);
        saveType=new JComboBox<>();
        saveType.setFont(G2Prefs.CHOICE_FONT);
        DefaultComboBoxModel model=(DefaultComboBoxModel) saveType.getModel();
        model.addElement("Select Report Output");
        model.addElement("Default Printer");
        model.addElement("File Name (overwritten)");
        model.addElement("File Name, Date/Time");
        saveType.addActionListener(this::selectOutputType);
        GridBagConstraints g=new GridBagConstraints();
        g.anchor=GridBagConstraints.NORTHWEST;
        g.weighty=0;
        g.insets=new Insets(2,5,2,5);
        p.add(cmp, g);
        g.gridheight=GridBagConstraints.REMAINDER;
        g.gridy=1;
        g.weighty=1;
        p.add(saveType, g);
        return p;
    }

    /**
     * Holds the file name, format combo, browse button and folder field. selectOutputType enables
     * these only for the two file outputs.
     */
    private JComponent createSaveOptPanel() {
        JPanel p=new JPanel(new GridBagLayout());
        JLabel cmp=new JLabel("File Name:");
        cmp.setFont(G2Prefs.LABEL_FONT);
        filename=new JTextField();
        filename.setFont(G2Prefs.FIELD_FONT);
        JLabel fmtLbl=new JLabel("File format:");
        fmtLbl.setFont(G2Prefs.LABEL_FONT);
        fileFormatCombo=new JComboBox<>();
        fileFormatCombo.setFont(G2Prefs.CHOICE_FONT);
        populateFileFormatCombo(true);
        fileFormatCombo.setSelectedIndex(0);
        formatChk=new JCheckBox("Formatted File (includes header)");
        formatChk.setVisible(false);
        plainChk=new JCheckBox("Non-Formatted File (Does not include header)");
        plainChk.setVisible(false);
        JLabel cmp3=new JLabel("Location to save report file:");
        cmp3.setFont(G2Prefs.LABEL_FONT);
        JButton buttFolder=new JButton("Browse...");
        buttFolder.setFont(G2Prefs.BUTTON_FONT);
        buttFolder.addActionListener(evt -> selectOutputPath());
        filePath=new JTextField();
        filePath.setFont(G2Prefs.FIELD_FONT);
        GridBagConstraints g=new GridBagConstraints();
        g.anchor=GridBagConstraints.NORTHWEST;
        g.weighty=0;
        g.gridwidth=GridBagConstraints.REMAINDER;
        g.insets=new Insets(2,5,2,5);
        p.add(cmp, g);
        g.gridy=1;
        g.fill=GridBagConstraints.HORIZONTAL;
        g.weightx=1;
        p.add(filename, g);
        g.gridy=2;
        g.fill=GridBagConstraints.HORIZONTAL;
        g.weightx=1;
        p.add(fmtLbl, g);
        g.gridy=3;
        p.add(fileFormatCombo, g);
        g.gridy=4;
        g.fill=GridBagConstraints.BOTH;
        g.weightx=1;
        g.weighty=1;
        p.add(new JPanel(), g);
        g.anchor=GridBagConstraints.CENTER;
        g.gridy=5;
        g.gridwidth=1;
        g.fill=GridBagConstraints.NONE;
        g.weightx=0;
        g.weighty=0;
        p.add(cmp3, g);
        g.anchor=GridBagConstraints.SOUTHEAST;
        g.gridx=1;
        g.gridwidth=1;
        p.add(buttFolder, g);
        g.anchor=GridBagConstraints.CENTER;
        g.gridy=6;
        g.gridx=0;
        g.gridwidth=GridBagConstraints.REMAINDER;
        g.fill=GridBagConstraints.HORIZONTAL;
        g.weightx=1;
        g.insets=new Insets(2,5,5,5);
        p.add(filePath, g);
        return p;
    }

    //------------  METHODS  ---------------------

    //  Erase the entire form
    private void clearForm() {
        // Resets the form to a new, unsaved report.
        reportName.setText(null);
        reportDesc.setText(null);
        reportEnable.setSelected(false);
        //  Limit by options
        field1.setSelectedIndex(0);
        setCycleReportMode(false);
        field2.removeAllItems();
        field3.removeAllItems();
        field2.setEnabled(false);
        field3.setEnabled(false);
        whereCheckbox.setSelected(false);
        //  Scheduling options
        reportTable.clearSelection();
        reportType.setSelectedIndex(0);
        for (JCheckBox cb : dayChecks) {
            cb.setSelected(true);
        }
        for (JCheckBox cb : monChecks) {
            cb.setSelected(true);
        }
        // The default output is a file that is overwritten (destination 1). The selection's
        // listener also enables the file options.
        saveType.setSelectedIndex(2);
        filename.setText(null);
        if (fileFormatCombo != null) {
            fileFormatCombo.setSelectedIndex(0);
        }
        filePath.setText(null);
    }

    //  Refresh the display panel's list of Scheduled Reports
    private void displayReportList() {
        // Rebuilds every table row from reportList in the same order, so row i and reportList
        // entry i always describe the same report. The stored report type indexes the schedule
        // names.
        reportTableModel.setRowCount(0);
        for (Object [] row : reportList) {
            SchedReportKey sk=(SchedReportKey)row[0];
            SchedReportData sd=(SchedReportData)row[1];
            Object [] values=new Object[3]; //Matches number of field in the table
            values[0]=sk.getReportId();
            values[1]=sd.isEnabled();
            values[2]=reportTypeName[sd.getReportType()];
            reportTableModel.addRow(values);
        }
    }

    //  Display report details starting from the global data objects
    private void displayReport() {
        // The filter is shown first because cycle mode reshapes the scheduler and format combos.
        // displayReportSchedule and displayReportOutput then select into the reshaped lists.
        reportName.setText(curKey.getReportId());
        reportEnable.setSelected(curData.isEnabled());
        reportDesc.setText(curData.getReportDesc());
        displayReportFilter();
        displayReportSchedule();
        displayReportOutput();
    }

    //  Display the report filter from the global data objects.  Loads a
    //  filter/report limit record first
    private void displayReportFilter() {
        // The filter record is read by the key held in curData. When the key is null, the result
        // is non-zero or the call throws, the global filter objects and the limit widgets are left
        // unchanged.
        boolean success=false;
        String filKey=curData.getFilterKey();
        if (filKey!=null) {
            FilterKey fk=new FilterKey(filKey);
            FilterData fd=new FilterData();
            try {
                RemoteRecord r=connection.readRecord(15, fk, fd);
                if (r.result==0) {
                    filterKey.copyFrom(r.key);
                    filterData.copyFrom(r.data);
                    success=true;
                }
            }
            catch (RemoteException exc) {
                //  Exception handled by "success==false"
            }
        }
        if (success) {
            int filtId=filterData.getLimitBy();
            // For a cycle-report limit, the mode is switched on first so field2/field3 hold
            // machines and totals types. Only then can the stored machine and totals type be
            // selected. A stored showDiffs of true maps to totals code 0.
            if (ReportHeader.isCycleReport(filtId)) {
                field1.setSelectedItem(cycleReportOption);
                setCycleReportMode(true);
                selectMachine(ReportHeader.getCycleReportMachineId(filtId));
                selectTotalsType(ReportHeader.getCycleReportShowDiffs(filtId)
                        ? 0 : 1);
            }
            else {
                setCycleReportMode(false);
                // Unpacks the three limit codes from bits 16-23, 8-15 and 0-7; for example, 459777
                // gives 7, 4 and 1. Each lower combo is rebuilt with adjustFieldChoices before its
                // item is selected, because a non-editable JComboBox ignores items it does not
                // contain.
                FieldOption fo=getFilterLimit((filtId>>>16)&0xff);
                field1.setSelectedItem(fo);
                field2.removeAllItems();
                field3.removeAllItems();
                if (field1.getSelectedIndex()>0) {
                    FieldOption.adjustFieldChoices(field1, field2, field3, 1, fieldItems);
                }
                fo=getFilterLimit((filtId>>>8)&0xff);
                field2.setSelectedItem(fo);
                if (field2.getSelectedIndex()>0) {
                    FieldOption.adjustFieldChoices(field1, field2, field3, 2, fieldItems);
                }
                fo=getFilterLimit(filtId&0xff);
                field3.setSelectedItem(fo);
                // The box is cleared first. setFilterTable ticks it again only when the record
                // holds at least one clause.
                whereCheckbox.setSelected(false);
                if (filterData.getLogical(0)!=0) {
                    setFilterTable();
                }
            }
        }
    }

    private void displayReportSchedule() {
        // Runs before any schedule getter is read, so the values below come from curData after
        // ReportScheduleUtil.migrateFromLegacy has processed it.
        ReportScheduleUtil.migrateFromLegacy(curData);
        selectRetrievalTimeItem(curData.getRetrievalTimeMinutes());
        int sel=curData.getReportType();
        // Day-of-week values 1..7 map to combo indexes 0..6, and other values leave the combo
        // unchanged. The detail combos are set before reportType so they already hold the stored
        // values when its panel is shown.
        if (sel==3 && weeklyDayCombo!=null) {
            int dow=curData.getDayOfWeek();
            if (dow>=1 && dow<=7) {
                weeklyDayCombo.setSelectedIndex(dow-1);
            }
        }
        else if (sel==4 && monDays!=null) {
            selectMonthDay(curData.getDayOfMonth());
        }
        reportType.setSelectedIndex(sel);
        refreshScheduleDetailPanel(sel);
        updateRetrievalTimeBarVisibility(sel);
    }

    /**
     * Daily, Weekly and Monthly run at a chosen retrieval time. Type 1 ("On the Retrieval Time")
     * uses no picker, and setReportSchedule stores 0 minutes for it.
     */
    private static boolean scheduleTypeUsesRetrievalTimePicker(int reportTypeIndex) {
        return reportTypeIndex==2 || reportTypeIndex==3 || reportTypeIndex==4;
    }

    private void updateRetrievalTimeBarVisibility(int reportTypeIndex) {
        if (retrievalTimeBar!=null) {
            retrievalTimeBar.setVisible(scheduleTypeUsesRetrievalTimePicker(reportTypeIndex));
        }
    }

    /**
     * A type of 0 or below, including the -1 seen while a combo is being emptied, leaves the area
     * blank. revalidate and repaint are needed after swapping children at runtime.
     */
    private void refreshScheduleDetailPanel(int reportTypeIndex) {
        if (reportOption==null) {
            return;
        }
        reportOption.removeAll();
        if (reportTypeIndex>0) {
            reportOption.add(optionPanels[reportTypeIndex-1], BorderLayout.CENTER);
        }
        reportOption.revalidate();
        reportOption.repaint();
    }

    /**
     * Selects the first item whose minutes match. The End of Day entry is appended last, so when
     * it shares a time with a listed retrieval time, the listed one is chosen. With no match the
     * first item is selected, and an empty combo is left as is.
     */
    private void selectRetrievalTimeItem(int minutes) {
        if (retrievalTimeCombo==null) {
            return;
        }
        for (int i=0; i<retrievalTimeCombo.getItemCount(); i++) {
            if (retrievalTimeCombo.getItemAt(i).minutes==minutes) {
                retrievalTimeCombo.setSelectedIndex(i);
                return;
            }
        }
        if (retrievalTimeCombo.getItemCount()>0) {
            retrievalTimeCombo.setSelectedIndex(0);
        }
    }

    /**
     * Values of 0 or below show the prompt. Values of 31 or above show "End of Month", so a stored
     * 31 and End of Month look the same. Days 1..30 select their own index.
     */
    private void selectMonthDay(int day) {
        if (day<=0) {
            monDays.setSelectedIndex(0);
            return;
        }
        if (day>=31) {
            monDays.setSelectedIndex(monDays.getItemCount()-1);
            return;
        }
        monDays.setSelectedIndex(day);
    }

    /**
     * The inverse of selectMonthDay: the prompt or no selection gives -1, which validateForm
     * rejects for Monthly. "End of Month" gives 31, and any other index is the day itself.
     */
    private int monthDayFromCombo() {
        int idx=monDays.getSelectedIndex();
        if (idx<=0) {
            return -1;
        }
        if (idx==monDays.getItemCount()-1) {
            return 31;
        }
        return idx;
    }

    /**
     * The saved absolute file name is split back into folder and name fields, which are cleared
     * first. The split happens only for file destinations with a non-empty name. If
     * resolveOutputFile rejects the stored value, both fields stay blank.
     */
    private void displayReportOutput() {
        saveType.setSelectedIndex(curData.getReportDest()+1);
        if (fileFormatCombo != null) {
            fileFormatCombo.setSelectedIndex(comboIndexFromFormat(curData.getReportFormat()));
        }
        filePath.setText(null);
        filename.setText(null);
        if (curData.getReportDest() != 0
                && !curData.getFilename().isEmpty()) {
            try {
                java.io.File saved=curData.resolveOutputFile();
                filePath.setText(saved.getParent());
                filename.setText(saved.getName());
            }
            catch (IllegalArgumentException exc) {
                // Leave fields blank if the saved output path is invalid
            }
        }
    }

    /**
     * Reads retrieval times in pages: the first record, then batches of up to 100 whose time is
     * greater than the last one seen, until a batch is empty or fails. A single End of Day entry
     * from setup record 5 is appended after them. The combo is cleared only when a valid
     * connection exists, and a remote failure keeps whatever was added before it.
     */
    private void loadRetrievalTimes() {
        if (retrievalTimeCombo==null||connection==null||!connection.isValid()) {
            return;
        }
        retrievalTimeCombo.removeAllItems();
        try {
            RetrievalTimeKey rtk=new RetrievalTimeKey();
            RetrievalTimeData rtd=new RetrievalTimeData();
            RemoteRecord rec=connection.remoteRequest(6,
                    DatabaseMethod.FIRST, rtk, rtd);
            if (rec.result==0) {
                addRetrievalTimeComboItem((RetrievalTimeKey)rec.key, (RetrievalTimeData)rec.data);
                // rtk/rtd end each batch as its last record. The next query's "time > " bound
                // therefore starts after that record, so no record is fetched twice.
                QueryResult qr=connection.multiRequest(6,
                        new GenericFilter(rec.key, rec.data,
                                "time > "+((RetrievalTimeKey)rec.key).getTime(), 100));
                while (qr.result==0 && qr.size()>0) {
                    for (G2Record r : (Iterable<G2Record>) qr) {
                        addRetrievalTimeComboItem((RetrievalTimeKey)r.key, (RetrievalTimeData)r.data);
                        rtk=(RetrievalTimeKey)r.key;
                        rtd=(RetrievalTimeData)r.data;
                    }
                    qr=connection.multiRequest(6,
                            new GenericFilter(rtk, rtd, "time > "+rtk.getTime(), 100));
                }
            }
            SetupKey setupKey=new SetupKey(5);
            SetupData setupData=new SetupData();
            RemoteRecord setupRec=connection.remoteRequest(7, DatabaseMethod.GET,
                    setupKey, setupData);
            if (setupRec.result==0) {
                // The setup value is narrowed to int and kept only when it is a valid minute of
                // the day.
                int eodMins=(int)setupData.getL();
                if (isValidRetrievalMinute(eodMins)) {
                    retrievalTimeCombo.addItem(new RetrievalTimeItem(eodMins, "End of Day", true));
                }
            }
        }
        catch (RemoteException exc) {
            JOptionPane.showMessageDialog(getDesktopPane(), "Could not load retrieval times.", "Attention", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Skips times outside 0..1439. A blank description is replaced with the time as H:MM; for
     * example, 390 is shown as "6:30".
     */
    private void addRetrievalTimeComboItem(RetrievalTimeKey key, RetrievalTimeData data) {
        short minutes=key.getTime();
        if (!isValidRetrievalMinute(minutes)) {
            return;
        }
        String desc=data.getDesc().trim();
        if (desc.isEmpty()) {
            desc=formatMinutes(minutes);
        }
        retrievalTimeCombo.addItem(new RetrievalTimeItem(minutes, desc));
    }

    /**
     * A minute value is accepted only in the range 0..1439. Values outside it are never added to
     * the combo and are rejected by validateForm.
     */
    private static boolean isValidRetrievalMinute(int minutes) {
        return minutes>=0&&minutes<1440;
    }

    // The filter rows hold the connectors as FieldOption.createFilterRow translates them (group 15).
    static String connector(String english) {
        return G2Client.getText((short) 15, english);
    }

    /**
     * Renders minutes as H:MM with the minutes zero-padded to two digits; for example, 75 gives
     * "1:15" and 600 gives "10:0" padded to "10:00".
     */
    private static String formatMinutes(int minutes) {
        int hours=minutes/60;
        int mins=minutes%60;
        return hours+":"+Util.pad(String.valueOf(mins), 2, '0', false);
    }

    //  Set the schedule details from the data values selected in the screen
    //  widgets.  This should be called after all the scheduling fields have
    //  been properly updated.
    private void setReportSchedule(int sel) {
        // Each case stores the run time and a fixed period in milliseconds: one hour, one day,
        // seven days, or 30 days for Monthly. Weekly also stores the day of week, and Monthly the
        // day of month. When no retrieval time is selected, the method returns before reportTime
        // is changed.
        curData.setVersion(3);
        switch (sel) {
            case 1: //Retrieval Time
                curData.setRetrievalTimeMinutes(0);
                curData.setReportInterval(3600000L);
                break;
            case 2: {//Daily
                RetrievalTimeItem rt=(RetrievalTimeItem)retrievalTimeCombo.getSelectedItem();
                if (rt==null) {
                    return;
                }
                curData.setRetrievalTimeMinutes(rt.minutes);
                curData.setReportInterval(86400000L);
                break;
            }
            case 3: {//Weekly
                RetrievalTimeItem wk=(RetrievalTimeItem)retrievalTimeCombo.getSelectedItem();
                if (wk==null) {
                    return;
                }
                curData.setRetrievalTimeMinutes(wk.minutes);
                curData.setReportInterval(604800000L);
                curData.setDayOfWeek(weeklyDayCombo.getSelectedIndex()+1);
                break;
            }
            case 4: {//Monthly
                RetrievalTimeItem mm=(RetrievalTimeItem)retrievalTimeCombo.getSelectedItem();
                if (mm==null) {
                    return;
                }
                curData.setRetrievalTimeMinutes(mm.minutes);
                curData.setReportInterval(2592000000L);
                curData.setDayOfMonth(monthDayFromCombo());
                break;
            }
        }
        // The next run is the next period end after the current time minus 1 ms from
        // ReportScheduleUtil. When that yields 0 or less, the report is due immediately.
        long nextEnd=ReportScheduleUtil.nextPeriodEndAfter(curData, System.currentTimeMillis()-1);
        curData.setReportTime(nextEnd>0 ? nextEnd : System.currentTimeMillis());
    }

    //  Perform some error checking on the report.
    //  Returns a boolean:  true if the form is valid, false if not
    private boolean validateForm() {
        // Checks run in a fixed order and stop at the first failure with a dialog. This method
        // also calls setReportSchedule, so curData's schedule fields can change even when it
        // returns false.
        String s=reportName.getText();
        if (s==null||s.trim().length()==0) {
            JOptionPane.showMessageDialog(getDesktopPane(), "Please set a report name.", "Report Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (cycleReportMode) {
            MachineOption mo=(MachineOption)field2.getSelectedItem();
            if (mo==null || mo.getId()<=0) {
                JOptionPane.showMessageDialog(getDesktopPane(), "Please select a machine for the cycle report.", "Report Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            TotalsTypeOption to=(TotalsTypeOption)field3.getSelectedItem();
            if (to==null || to.getCode()<0) {
                JOptionPane.showMessageDialog(getDesktopPane(), "Please select a totals type for the cycle report.", "Report Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Indexes 0 and 1 are the prompt and the printer, so only the two file outputs pass
            // for cycle reports.
            if (saveType.getSelectedIndex()<=1) {
                JOptionPane.showMessageDialog(getDesktopPane(), "Cycle reports must be saved to a file.", "Report Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        int sel=reportType.getSelectedIndex();
        if (sel<=0) {
            JOptionPane.showMessageDialog(getDesktopPane(), "Please select a report type.", "Report Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Monthly is normally absent from the combo in cycle mode. This check still rejects it if
        // it is selected.
        if (cycleReportMode && sel==4) {
            JOptionPane.showMessageDialog(getDesktopPane(), "Monthly scheduling is not available for cycle reports.", "Report Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (scheduleTypeUsesRetrievalTimePicker(sel)) {
            if (retrievalTimeCombo.getItemCount()==0) {
                JOptionPane.showMessageDialog(getDesktopPane(),
                        "No retrieval times are configured on the server. Add retrieval times in plant setup, then reopen Scheduled Reports.",
                        "Report Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (retrievalTimeCombo.getSelectedItem()==null) {
                JOptionPane.showMessageDialog(getDesktopPane(), "Please select a retrieval time.", "Report Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (!isValidRetrievalMinute(((RetrievalTimeItem)retrievalTimeCombo.getSelectedItem()).minutes)) {
                JOptionPane.showMessageDialog(getDesktopPane(), "Please select a retrieval time from the list.", "Report Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        setReportSchedule(sel);
        // Checked after setReportSchedule, which has already stored the -1 that monthDayFromCombo
        // returns for the prompt.
        if (sel==4 && monthDayFromCombo()<0) {
            JOptionPane.showMessageDialog(getDesktopPane(), "Please select a day of month (or End of Month).", "Report Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // The printer (index 1) takes no file name; only the file outputs need one.
        if (saveType.getSelectedIndex()==1) {
            return true;
        }
        if (saveType.getSelectedIndex()>1) {
            s=filename.getText();
            if (s==null||s.trim().length()==0) {
                JOptionPane.showMessageDialog(getDesktopPane(), "Missing output filename.", "Report Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Util.invalidFileNameReason returns null for an acceptable name, or a message that is
            // shown as is.
            String fileErr=Util.invalidFileNameReason(s.trim());
            if (fileErr!=null) {
                JOptionPane.showMessageDialog(getDesktopPane(), fileErr, "Report Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            return true;
        }
        // Reached only when saveType is on its prompt entry at index 0.
        JOptionPane.showMessageDialog(getDesktopPane(), "Please select an output format for this report.", "Report Error", JOptionPane.ERROR_MESSAGE);
        return false;
    }

    //  Update a scheduled report record from the screen.  This requires
    //  setting the schedule data, filter parameters, and creating
    //  a filter row for the report.
    private void updateRecord() {
        // Validation must pass before any field of curKey, curData or filterData is set from the
        // form.
        if (!validateForm()) {
            return;
        }
        //  Set filter and schedule key/data details
        curKey.setReportId(reportName.getText().trim());
        curData.setEnabled(reportEnable.isSelected());
        curData.setReportDesc(reportDesc.getText().trim());
        setReportSchedule(reportType.getSelectedIndex());
        curData.setVersion(3);
        // A destination of 0 is the printer, so format and file name keep their old values. For
        // files, a CSV format forces a ".csv" ending: "daily.txt" becomes "daily.csv", "daily"
        // becomes "daily.csv", and "daily.CSV" is kept. A blank folder makes the name resolve
        // against the working directory.
        if (curData.getReportDest() != 0) {
            curData.setReportFormat(formatFromComboIndex(fileFormatCombo.getSelectedIndex()));
            String outName=filename.getText().trim();
            if (isCsvFormat(curData.getReportFormat())
                    && !outName.toLowerCase().endsWith(".csv")) {
                if (outName.toLowerCase().endsWith(".txt")) {
                    outName=outName.substring(0, outName.length()-4)+".csv";
                }
                else if (!outName.isEmpty()) {
                    outName=outName+".csv";
                }
            }
            File f=new File(filePath.getText().trim(), outName);
            curData.setFilename(f.getAbsolutePath());
        }
        // The filter name is the first 18 characters of the report id in brackets, so it never
        // exceeds 20 characters; for example, "DailyBlend" becomes "[DailyBlend]".
        String filtName = curKey.getReportId();
        if (filtName.length() > 18) {
            filtName = filtName.substring(0, 18);
        }
        filtName="["+filtName+"]";
        curData.setFilterKey(filtName); //Ensure its correct
        filterKey.setName(filtName);
        setFilterLimits();
        // Empties the clause list, so a report saved with "where" unticked stores no clauses.
        // setFilterClauses then refills the slots when the box is ticked.
        filterData.setLogical(0, 0);
        if (whereCheckbox.isSelected()) {
            try {
                setFilterClauses();
            }
            catch (NumberFormatException exc) {
                JOptionPane.showMessageDialog(getDesktopPane(), "Retrieval Time values must be minutes or H:MM.", "Report Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        //  Update data into the server
        boolean success=false;
        try {
            // The filter record is written first. The schedule record is attempted only when that
            // write returned 0, and any failure ends in one dialog.
            success=connection.writeRecord(15, filterKey, filterData).result==0;
        }
        catch (RemoteException exc) {
            //  Exception handled by "success==false"
        }
        if (success) {
            try {
                success=connection.writeRecord(19, curKey, curData).result==0;
            }
            catch (RemoteException exc) {
                //  Exception handled by "success==false"
            }
        }
        if (success) {
            // The list keeps the objects returned by copy(), so curKey and curData can be reused
            // for the next edit. A new report appends both a list entry and a table row; an
            // existing one replaces them at reportIndex.
            SchedReportKey sk=curKey.copy();
            SchedReportData sd=curData.copy();
            Object [] oa={sk, sd};
            Object [] values=new Object[3]; //Matches number of fields in the table
            values[0]=sk.getReportId();
            values[1]=sd.isEnabled();
            values[2]=reportTypeName[sd.getReportType()];
            if (reportIndex<0) {
                reportList.add(oa);
                reportTableModel.addRow(values);
            }
            else {
                reportList.set(reportIndex, oa);
                reportTableModel.setValueAt(values[0], reportIndex, 0);
                reportTableModel.setValueAt(values[1], reportIndex, 1);
                reportTableModel.setValueAt(values[2], reportIndex, 2);
            }
            // Clearing the selection makes valueChanged reset the form and reportIndex.
            reportTable.clearSelection();
        }
        else {
            JOptionPane.showMessageDialog(getDesktopPane(), "Could not save the report.", "Attention", JOptionPane.ERROR_MESSAGE);
        }
    }

    //  Delete a selected report
    private void deleteRecord() {
        // The schedule record (code 19) is deleted first, then the filter record named in curData
        // (code 15). The list and table lose the row only when both deletes succeed, and a failure
        // shows no dialog.
        if (reportIndex<0 || reportIndex>=reportList.size()) {
            throw new IllegalStateException("Report index out of range");
        }
        boolean success=false;
        try {
            success=connection.deleteRecord(19, curKey, curData).result==0;
        }
        catch (RemoteException exc) {
            //  Exception handled with "success = false"
        }
        if (success) {
            try {
                FilterKey fk=new FilterKey(curData.getFilterKey());
                FilterData fd=new FilterData();
                success=connection.deleteRecord(15, fk, fd).result==0;
            }
            catch (RemoteException exc) {
                //  Exception handled with "success = false"
            }
        }
        if (success) {
            reportList.remove(reportIndex);
            reportTableModel.removeRow(reportIndex);
            // Clearing the selection makes valueChanged clear the form, set reportIndex to -1 and
            // disable Delete.
            reportTable.clearSelection();
        }
    }

    //  Load all scheduled report records from the server.
    private void loadRecords() {
        // Walks the schedule records through one server session, FIRST then NEXT until a non-zero
        // result, and adds each key/data pair to reportList. A remote failure keeps the pairs read
        // so far, and the finally block closes any session that was opened.
        reportList.clear();
        SessionId session=null;
        try {
            session=connection.openSession(19);
            SchedReportKey k=new SchedReportKey();
            SchedReportData d=new SchedReportData();
            RemoteRecord r=connection.sessionRequest(session, DatabaseMethod.FIRST, k, d);
            while (r.result==0) {
                reportList.add(new Object[]{r.key, r.data});
                r=connection.sessionRequest(session, DatabaseMethod.NEXT, k, d);
            }
        }
        catch (RemoteException exc) {
            //  The session is closed in the "finally" clause
            JOptionPane.showMessageDialog(getDesktopPane(), "Could not load all scheduled reports.", "Attention", JOptionPane.ERROR_MESSAGE);
        }
        finally {
            if (session!=null) {
                try {
                    connection.closeSession(session);
                }
                catch (RemoteException exc) {
                    //  Nothing more can be done if the session cannot be closed
                }
            }
        }
    }

    //---------- DATABASE LISTENER ------------------

    public void databaseActionPerformed(DatabaseAction evt) {
        // Code 6 carries retrieval-time records; code 7 with setup id 5 is the record that
        // loadRetrievalTimes reads for End of Day. Either one reloads the combo, and because the
        // reload empties it, the edited report's stored time is reselected.
        if (connection==null||!connection.isValid()) {
            return;
        }
        if (evt.getDatabaseCode()==6) {
            loadRetrievalTimes();
            selectRetrievalTimeItem(curData.getRetrievalTimeMinutes());
        }
        else if (evt.getDatabaseCode()==7 && evt.getKey() instanceof SetupKey
                && ((SetupKey)evt.getKey()).getId()==5) {
            loadRetrievalTimes();
            selectRetrievalTimeItem(curData.getRetrievalTimeMinutes());
        }
    }

    //---------- SCREEN LISTENER --------------------

    public void setRemoteServer(ServerConnection rServ) {
        // The form is cleared before anything loads. Retrieval times load before the records so
        // the combo is filled before a report can be selected. Without a valid connection, saving
        // and editing the name and description are disabled.
        connection=rServ;
        clearForm();
        reportList.clear();
        if (rServ.isValid()) {
            loadRetrievalTimes();
            loadRecords();
            displayReportList();
            addButton.setEnabled(true);
            reportName.setEnabled(true);
            reportDesc.setEnabled(true);
        }
        else {
            addButton.setEnabled(false);
            reportName.setEnabled(false);
            reportDesc.setEnabled(false);
        }
    }

    /**
     * Only folders can be chosen. Cancelling leaves the folder field unchanged.
     */
    private void selectOutputPath() {
        JFileChooser fc=new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Select Report Folder");
        int sel=fc.showDialog(getDesktopPane(), "OK");
        if (sel==JFileChooser.APPROVE_OPTION) {
            File f=fc.getSelectedFile();
            filePath.setText(f.getAbsolutePath());
        }
    }

    /**
     * Only real types (index above 0) are written to curData. The -1 and 0 seen while the combo is
     * rebuilt or on its prompt leave the stored type alone, but still hide the detail panels and
     * retrieval bar.
     */
    private void selectReportType(ActionEvent evt) {
        int sel=((JComboBox)evt.getSource()).getSelectedIndex();
        if (sel>0) {
            curData.setReportType(sel);
        }
        dayPanel.setVisible(false);
        monthPanel.setVisible(false);
        refreshScheduleDetailPanel(sel);
        updateRetrievalTimeBarVisibility(sel);
    }

    /**
     * Stores index-1 as the destination, so the printer is 0 and the two file outputs are 1 and 2.
     * The file options are enabled only for index 2 or 3.
     */
    private void selectOutputType(ActionEvent evt) {
        int sel=((JComboBox)evt.getSource()).getSelectedIndex();
        if (sel>0) {
            curData.setReportDest(sel-1);
        }
        Component [] comps=saveOptPanel.getComponents();
        for (Component c : comps) {
            c.setEnabled(sel>1);
        }
    }

    /**
     * LIMIT1 either enters cycle mode or empties field2/field3 and offers field2 choices that
     * depend on field1. LIMIT2 rebuilds field3 from field2. It is skipped in cycle mode, where
     * loadMachines refilling field2 fires these events and would otherwise empty the totals-type
     * list.
     */
    public void actionPerformed(ActionEvent evt) {
        //  Limit 1 and Limit 2 combo boxes
        String cmd=evt.getActionCommand();
        if (LIMIT1.equals(cmd)) {
            if (isCycleReportSelected()) {
                setCycleReportMode(true);
            }
            else {
                setCycleReportMode(false);
                field2.setEnabled(false);
                field3.setEnabled(false);
                field2.removeAllItems();
                field3.removeAllItems();
                if (field1.getSelectedIndex()>0) {
                    FieldOption.adjustFieldChoices(field1, field2, field3, 1, fieldItems);
                }
            }
        }
        else if (LIMIT2.equals(cmd) && !cycleReportMode) {
            field3.setEnabled(false);
            field3.removeAllItems();
            if (field2.getSelectedIndex()>0) {
                FieldOption.adjustFieldChoices(field1, field2, field3, 2, fieldItems);
            }
        }
    }

    private void whereClicked() {
        //  Disable changes to the limit fields while the where clause is in use
        if (whereCheckbox.isSelected()) {
            // The limit combos are locked while clauses exist, so the limits cannot change under
            // them.
            field1.setEnabled(false);
            field2.setEnabled(false);
            field3.setEnabled(false);
            //  Make sure there's always one row in the where table
            if (filterTableModel.getRowCount()==0) {
                addFilterRow();
            }
        }
        else {
            // Unticking drops every clause row. The combos are re-enabled in a cascade: field2
            // only when field1 has a limit, and field3 only when field2 does.
            filterTableModel.setRowCount(0);
            field1.setEnabled(true);
            field2.setEnabled(field1.getSelectedIndex()>0);
            field3.setEnabled(field2.getSelectedIndex()>0);
        }
    }

    //------------  CELL EDITOR LISTENER --------------------------------

    public void editingCanceled(ChangeEvent evt) {
        //  Unused
    }

    /**
     * Choosing AND or OR on the last row adds a new row, or forces END once ten rows exist.
     * Choosing END on an earlier row drops every row below it. For example, with four rows, END on
     * row 1 leaves two.
     */
    public void editingStopped(ChangeEvent evt) {
        JComboBoxCellEditor ce=(JComboBoxCellEditor)evt.getSource();
        if (ce.column!=3) {
            return;
        }
        ComboCell ccell=(ComboCell)ce.getCellEditorValue();
        if (ce.row==filterTableModel.getRowCount()-1 && !connector("END").equals(ccell.getSelectedItem())) {
            //  If the last item was selected and it isn't the END clause, add another row
            addFilterRow();
        }
        else if (connector("END").equals(ccell.getSelectedItem())) {
            if (ce.row<filterTableModel.getRowCount()-1) {
                filterTableModel.setRowCount(ce.row+1);
            }
        }
    }

    //---------------  LIST SELECTION LISTENER ---------------------------

    public void valueChanged(ListSelectionEvent evt) {
        //  Ignore intermediate selection events
        if (evt.getValueIsAdjusting())
        {
            return;
        }
        // The table allows a single selection, so the minimum index is the selected row. That
        // index is valid in reportList because both are kept in the same order.
        ListSelectionModel lsm=(ListSelectionModel)evt.getSource();
        if (!lsm.isSelectionEmpty()) {
            reportIndex=lsm.getMinSelectionIndex();
            Object [] oa=reportList.get(reportIndex);
            // The list pair is copied into curKey/curData, so edits to the form never touch the
            // stored entry until updateRecord replaces it.
            curKey.copyFrom((Key)oa[0]);
            curData.copyFrom((Data)oa[1]);
            displayReport();
            delButton.setEnabled(true);
        }
        else {
            // An empty selection clears the form and marks the next save as a new report.
            clearForm();
            reportIndex=-1;
            delButton.setEnabled(false);
        }
    }
}
