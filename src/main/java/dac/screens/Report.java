/*
 * Lets the user pick a date range, up to three grouping levels, optional where conditions and
 * optional retrieval times, then builds a material usage report from the server's data. On Begin,
 * query pages through usage records, adds usage not yet logged by online blenders, and writes one
 * keyed row per record into a new Rdb file. It then sorts the file, adds subtotals and opens a
 * ReportWindow over it. databaseActionPerformed keeps the saved-filter list, the retrieval times,
 * the formats and the colors in step with server changes. The connection is null until
 * setRemoteServer is called, so every server read depends on that call coming first.
 */
package dac.screens;

import com.peldalin.gg.client.DatePanelCreator;
import com.peldalin.gg.common.DeviceState;

import dac.G2Constants;
import dac.G2Prefs;
import dac.awt.ComboCell;
import dac.awt.DatePanel;
import dac.awt.JComboBoxCellEditor;
import dac.awt.JComboBoxCellRenderer;
import dac.awt.WindowCloseActionEvent;
import dac.awt.WindowCloseActionListener;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.FilterData;
import dac.data.FilterKey;
import dac.data.G2Record;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.RetrievalTimeData;
import dac.data.RetrievalTimeKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.filters.GenericFilter;
import dac.exceptions.GenericException;
import dac.remote.QueryResult;
import dac.remote.RemoteGetTotals;
import dac.remote.RemoteRecord;
import dac.remote.ServerConnection;
import dac.remote.SessionId;
import dac.reports.Filter;
import dac.reports.LogicalNode;
import dac.reports.MaterialUsageReportLoader;
import dac.reports.Rdb;
import dac.reports.RdbReportKey;
import dac.reports.ReportHeader;
import dac.reports.ReportMetrics;
import dac.reports.ReportParameters;
import dac.reports.ReportUtils;
import dac.reports.Reporter;
import dac.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.ItemSelectable;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * This screen builds a material usage report from the server's data.
 * The report can be grouped by blender, line, recipe, line recipe,
 * work order, operator, retrieval time or day, or all data can be dumped.
 */

public class Report extends JInternalFrame
	implements MouseListener, ItemListener, Screen, CellEditorListener {
	private static final long serialVersionUID = -3012149168782097804L;

	// Indexes into fieldItems.
	private final static int NOTHING 	= 0;
	/**
	 * These are positions in fieldItems. Because the constructor adds the array in order, they are
	 * also positions in field1. Index 0 is Nothing, which is why a selected index above 0 means a
	 * real choice.
	 */
	private final static int BLENDER 	= 1;
	private final static int LINE 		= 2;
	private final static int RECIPE 	= 3;
	private final static int LINE_OPER 	= 4;
	private final static int WOR_ORDER 	= 5;
	private final static int OPERATOR 	= 6;
	/**
	 * This slot is labelled Retrieval Time and has report code 9. Choosing it at any level shows
	 * the retrieval time table.
	 */
	private final static int FORMULA 	= 7;
	private final static int DAY 		= 8;
	private final static int DUMP 		= 9;

	/**
	 * Connector codes as stored in FilterData. loadTable maps them to the END, AND and OR combo
	 * texts and reads any other value as OR.
	 */
	private final static int END = 0;
	private final static int AND = 1;
	private final static int OR  = 2;

	/**
	 * Prefix of each report database name. openReportWindow appends a millisecond timestamp so
	 * each run writes its own file.
	 */
	private final static String REPORT_FILENAME = "Report";

	/**
	 * There are four where-table columns: field, comparison, value and connector. COLUMN is the
	 * model index of the connector column, the only column whose editor reports to editingStopped.
	 */
	private final static int WHERE_COLS = 4;
	private final static int COLUMN     = 3;

	/**
	 * Pixel height reserved for the page footer. It is written into ReportMetrics before the
	 * loader measures the header height.
	 */
	public static final int FOOTER_HEIGHT = 30;

	/**
	 * Date format index from the client settings. It renders both date labels, is passed to the
	 * report loader and is replaced when setup record 1 is updated.
	 */
	private int dateFormatIndex;

	/**
	 * Calendar popups. Each stays hidden until its date label is clicked, and its getTimeInMillis
	 * value is the report's start or stop day.
	 */
	private DatePanel startDate;
	private DatePanel stopDate;

	/**
	 * Grouping choices, most significant first. field2 and field3 stay disabled and empty until
	 * the box before them holds a choice other than Nothing.
	 */
	private JComboBox<FieldOption> field1;
	private JComboBox<FieldOption> field2;
	private JComboBox<FieldOption> field3;
	/**
	 * Shared option objects. The same instances feed field1, are handed to the FieldOption
	 * helpers, and are the values the selections are compared against.
	 */
	private FieldOption[] fieldItems;

	/**
	 * When selected, the three grouping boxes are disabled and the where table is turned into a
	 * Filter.
	 */
	private final JCheckBox whereCheckbox;
	private JCheckBox percentCheckbox;
	private JCheckBox timeCheckbox;
	private JLabel startDateField;
	private JLabel stopDateField;

	/**
	 * Where-condition table. Each row holds a field, a comparison, a value and a connector, and
	 * rows are added or cut as connectors change.
	 */
	private JTable table;
	private DefaultTableModel tableModel;

	/**
	 * Shown only when Retrieval Time is one of the grouping choices. Its checked rows become the
	 * report's retrieval times.
	 */
	private JScrollPane rtScrollPane;
	/**
	 * Each row holds a Boolean select flag, a TimeObject and a description, and rows are kept in
	 * time order.
	 */
	private final DefaultTableModel rtTableModel;

	/**
	 * Names of saved filters. Selecting one loads its grouping and where settings into the screen.
	 */
	private DefaultListModel<String> listModel;
	private JList<String> filterList;
	private JScrollPane filterPane;

	/**
	 * Weight unit code. setMultiplier turns it into multiplier and unitAb, which are copied into
	 * each report's loader settings.
	 */
	private int wtUnit;
	/**
	 * A value of 1 gives 24-hour text in RetrievalTimeItem; any other value gives 12-hour text
	 * with AM or PM.
	 */
	private int timeFormat;
	private double multiplier;
	private String unitAb;
	/**
	 * Report windows opened from this screen. An entry is removed when its window closes, and all
	 * entries are told to close when the connection changes.
	 */
	private List<WindowCloseActionListener> listeners;

	/**
	 * Optional start and stop minutes, shown only while timeCheckbox is selected. Both boxes
	 * always receive equal items.
	 */
	private JComboBox<RetrievalTimeItem> startTimeField;
	private JComboBox<RetrievalTimeItem> stopTimeField;
	/**
	 * Stays null until setRemoteServer. Every server read in this screen goes through it.
	 */
	private ServerConnection connection = null;

	/**
	 * Creates a new Report with the given <code>title</code>.
	 * All of the screen's controls are initialized and then the client
	 * machine's color preferences are set.
	 * @param title this screen's window title.
	 */
	public Report(String title) {
		// The flags make the frame resizable, closable, maximizable and iconifiable.
		super(title, true, true, true, true);

		// The wait cursor covers the whole setup below; the last line restores the default cursor.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// With a null layout, every component is placed by the setBounds calls further down.
		getContentPane().setLayout(null);
		listeners = new Vector<WindowCloseActionListener>();

		wtUnit = G2Client.get().getWeightUnit();
		setMultiplier(wtUnit);

		JButton beginButton = new JButton(getMsg("Begin Report"));
		JButton clearButton = new JButton(getMsg("Clear Screen"));
		JButton showFilterButton = new JButton(getMsg("Show Report Filter"));

		listModel  = new DefaultListModel<String>();
		filterList = new JList<String>(listModel);
		filterList.setSelectionModel(new DefaultListSelectionModel());
		filterList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		filterPane = new JScrollPane(filterList);

		startTimeField = new JComboBox<RetrievalTimeItem>();
		stopTimeField  = new JComboBox<RetrievalTimeItem>();

		dateFormatIndex  = G2Client.get().getDateFormat();
		timeFormat      = G2Client.get().getTimeFormat();

		Calendar cal = Calendar.getInstance();
		// Shifts the local clock by the server's offset so both calendars open on the server's
		// current date.
		cal.setTimeInMillis(cal.getTimeInMillis() + G2Client.getServerTimeOffSet());

		field1 = new JComboBox<FieldOption>();
		field2 = new JComboBox<FieldOption>();
		field3 = new JComboBox<FieldOption>();

		whereCheckbox = new JCheckBox(getMsg("where") + "...");
		percentCheckbox = new JCheckBox(getMsg("Percentage Break Down"));
		timeCheckbox = new JCheckBox(getMsg("Select Start/Stop Time"));

		// Both calendars start from the same adjusted instant, so start and stop initially name
		// the same day.
		startDate = DatePanelCreator.getInstance(cal);
		stopDate  = DatePanelCreator.getInstance(cal);

		JLabel limit1Label       = new JLabel(getMsg("Limit By") + " ...");
		JLabel limit2Label       = new JLabel(getMsg("and then by") + " ...");
		JLabel limit3Label       = new JLabel(getMsg("and then by") + " ...");
		JLabel retrivalTimeLabel = new JLabel(getMsg("Retrieval Time"));
		JLabel startDateLabel    = new JLabel(getMsg("Start Date:"));
		JLabel stopDateLabel     = new JLabel(getMsg("Stop Date:"));

		startDateField = new JLabel(startDate.formatDate(dateFormatIndex), JLabel.CENTER);
		stopDateField  = new JLabel(stopDate.formatDate(dateFormatIndex), JLabel.CENTER);

		// Where-table model with four fixed named columns, every cell editable. Cells hold
		// ComboCell objects, except the free-text value column.
		tableModel = new DefaultTableModel () {
			private static final long serialVersionUID = -6818213825572471342L;
			private final String[] names = {
				getMsg("Field"),
				getMsg("Logical Operator"),
				getMsg("Value"),
				getMsg("Logical Connector")};

			public boolean isCellEditable (int row, int col) { return (true); }

			public String getColumnName (int col) {
				return names[col];
			}

			public int getColumnCount () {
				return (names.length);
			}
		};

		table = new JTable (tableModel);

		JScrollPane tableScroll = new JScrollPane(table);

		TableColumn column;
		JComboBoxCellEditor editor;
		// Column 2 (value) gets a plain text editor; the other three columns get combo editors and
		// renderers. Only the connector column's editor reports to this screen, which is how
		// editingStopped grows or trims rows.
		for (int i = 0; i < WHERE_COLS; i++) {
			column = table.getColumnModel().getColumn(i);
			if (column.getModelIndex() == 2) {
				column.setCellEditor(new DefaultCellEditor(new JTextField()));
			} else {
				editor = new JComboBoxCellEditor();
				if (column.getModelIndex() == COLUMN) editor.addCellEditorListener(this);
				editor.addActionListener(editor);
				column.setCellEditor(editor);
				column.setCellRenderer(new JComboBoxCellRenderer());
			}
		}
		// A fixed column order keeps view positions equal to the model indexes that buildFilter,
		// loadTable and editingStopped use.
		table.getTableHeader().setReorderingAllowed(false);

		table.setFont(new Font ("Serif", Font.BOLD, 18));
		table.setRowHeight(26);

		// Only the select column is editable. Column classes come from row 0, so the Boolean
		// column is drawn as a check box.
		rtTableModel = new DefaultTableModel() {
			private static final long serialVersionUID = 2241037394407424931L;
			private final String[] names = {getMsg("Select"), getMsg("Time"), getMsg("Description")};
			public boolean isCellEditable(int row, int col) { return (col == 0); }
			public Class<?> getColumnClass(int col) { return getValueAt(0, col).getClass(); }
			public String getColumnName (int col)   { return names[col]; }
			public int getColumnCount()             { return names.length; }
		};

		JTable rtTable = new JTable(rtTableModel);
		rtTable.getTableHeader().setReorderingAllowed(false);

		rtScrollPane = new JScrollPane(rtTable);

		// Paired with dbCodes by position. getColors returns one color per pair: index 0 becomes
		// the background and index 1 the foreground. databaseActionPerformed watches the same two
		// setup ids.
		int[] dataCodes = {
			2000012,
			2000032 };

		int[] dbCodes = {
			SetupData.REPORT_BG,
			SetupData.REPORT_FG };

		Color[] colors = G2Client.get().getColors(dataCodes, dbCodes);
		getContentPane().setBackground(colors[0]);
		getContentPane().setForeground(colors[1]);

		startDateField.setBackground(G2Prefs.FIELD_BG);
		stopDateField.setBackground(G2Prefs.FIELD_BG);
		filterList.setBackground(G2Prefs.FIELD_BG);
		filterPane.setBackground(G2Prefs.FIELD_BG);

		whereCheckbox.setOpaque(false);
		percentCheckbox.setOpaque(false);
		timeCheckbox.setOpaque(false);

		whereCheckbox.setBackground(getBackground());
		percentCheckbox.setBackground(getBackground());
		timeCheckbox.setBackground(getBackground());

		// Absolute pixel positions for every control.
		beginButton.setBounds(410, 515, 200,  25);
		clearButton.setBounds(10,  515, 200,  25);
		showFilterButton.setBounds(10,  92, 250,  25);
		limit1Label.setBounds(10, 125, 200, 25);
		limit2Label.setBounds(10, 180, 200, 25);
		limit3Label.setBounds(10, 235, 200, 25);
		field1.setBounds(10, 150, 250, 25);
		field2.setBounds(10, 205, 250, 25);
		field3.setBounds(10, 260, 250, 25);
		whereCheckbox.setBounds(10,  295,  95, 25);
		startDateLabel.setBounds(10, 10, 110, 33);
		stopDateLabel.setBounds(10, 45, 110, 33);
		startTimeField.setBounds(210, 10, 205, 33);
		stopTimeField.setBounds(210, 45, 205, 33);
		percentCheckbox.setBounds(420, 10, 180, 33);
		timeCheckbox.setBounds(420, 45, 180, 33);
		startDateField.setBounds(120, 10, 85, 33);
		stopDateField.setBounds(120, 45, 85, 33);

		// rtScrollPane and filterPane share one rectangle, and each calendar covers the time box
		// at the same spot. Visibility toggles decide which of them shows.
		rtScrollPane.setBounds(290, 92, 317, 218);

		startDate.setBounds(210, 10, 280, 230);
		stopDate.setBounds(210, 45, 280, 230);
		filterPane.setBounds(290, 92, 317, 218);
		tableScroll.setBounds(10, 320, 600, 180);

		beginButton.setFont(G2Prefs.BUTTON_FONT);
		clearButton.setFont(G2Prefs.BUTTON_FONT);
		showFilterButton.setFont(G2Prefs.BUTTON_FONT);

		field1.setFont(G2Prefs.CHOICE_FONT);
		field2.setFont(G2Prefs.CHOICE_FONT);
		field3.setFont(G2Prefs.CHOICE_FONT);
		limit1Label.setFont(G2Prefs.CHOICE_FONT);
		limit2Label.setFont(G2Prefs.CHOICE_FONT);
		limit3Label.setFont(G2Prefs.CHOICE_FONT);
		retrivalTimeLabel.setFont(G2Prefs.CHOICE_FONT);

		startDateField.setFont(G2Prefs.FIELD_FONT);
		stopDateField.setFont(G2Prefs.FIELD_FONT);
		startDateLabel.setFont(G2Prefs.LABEL_FONT);
		stopDateLabel.setFont(G2Prefs.LABEL_FONT);
		startTimeField.setFont(G2Prefs.FIELD_FONT);
		stopTimeField.setFont(G2Prefs.FIELD_FONT);
		filterList.setFont(G2Prefs.LIST_FONT);

		filterList.setForeground(G2Prefs.FIELD_FG);

		startTimeField.setForeground(getForeground());
		stopTimeField.setForeground(getForeground());
		startDateField.setOpaque(true);
		stopDateField.setOpaque(true);

		// Popups and optional panes start hidden.
		startDate.setVisible(false);
		stopDate.setVisible(false);
		filterPane.setVisible(false);
		rtScrollPane.setVisible(false);

		// The second argument is the report code of each option.
		fieldItems = new FieldOption[10];
		// Nothing has report code 1 and Dump All has code 0. beginButton_Clicked packs up to three
		// of these codes into one int, and getFilterItem maps a code back to its option.
		fieldItems[NOTHING]   = new FieldOption(getMsg("Nothing")       , 1);
		fieldItems[BLENDER]   = new FieldOption(getMsg("Blender")       , 7);
		fieldItems[LINE]      = new FieldOption(getMsg("Line")          , 4);
		fieldItems[RECIPE]    = new FieldOption(getMsg("Recipe")        , 6);
		fieldItems[LINE_OPER] = new FieldOption(getMsg("Line Recipe")   , 5);
		fieldItems[WOR_ORDER] = new FieldOption(getMsg("Work Order")    , 2);
		fieldItems[OPERATOR]  = new FieldOption(getMsg("Operator")      , 3);
		fieldItems[FORMULA]   = new FieldOption(getMsg("Retrieval Time"), 9);
		fieldItems[DAY]       = new FieldOption(getMsg("Day")           , 8);
		fieldItems[DUMP]      = new FieldOption(getMsg("Dump All")      , 0);

		// Only field1 is filled here. The later boxes are filled through
		// FieldOption.adjustFieldChoices once an earlier choice is made.
		for (FieldOption item : fieldItems) { field1.addItem(item); }

		// The later boxes start disabled because field1 starts on Nothing.
		field2.setEnabled(false);
		field3.setEnabled(false);

		getContentPane().add(startDate);
		getContentPane().add(stopDate);
		getContentPane().add(startDateField);
		getContentPane().add(stopDateField);
		getContentPane().add(startDateLabel);
		getContentPane().add(stopDateLabel);
		getContentPane().add(retrivalTimeLabel);
		getContentPane().add(percentCheckbox);
		getContentPane().add(showFilterButton);
		getContentPane().add(timeCheckbox);
		getContentPane().add(limit1Label);
		getContentPane().add(limit2Label);
		getContentPane().add(limit3Label);
		getContentPane().add(field1);
		getContentPane().add(field2);
		getContentPane().add(field3);
		getContentPane().add(whereCheckbox);
		getContentPane().add(clearButton);
		getContentPane().add(beginButton);
		getContentPane().add(filterPane);
		getContentPane().add(rtScrollPane);
		getContentPane().add(startTimeField);
		getContentPane().add(stopTimeField);
		getContentPane().add(tableScroll);

		// getParent() is only non-null after the add calls above, so the viewport and label colors
		// must be copied after adding.
		tableScroll.getViewport().setBackground(tableScroll.getParent().getBackground());
		rtScrollPane.getViewport().setBackground(rtScrollPane.getParent().getBackground());

		limit1Label.setForeground(limit1Label.getParent().getForeground());
		limit2Label.setForeground(limit2Label.getParent().getForeground());
		limit3Label.setForeground(limit3Label.getParent().getForeground());
		retrivalTimeLabel.setForeground(retrivalTimeLabel.getParent().getForeground());
		startDateLabel.setForeground(startDateLabel.getParent().getForeground());
		stopDateLabel.setForeground(stopDateLabel.getParent().getForeground());
		startDateField.setForeground(startDateField.getParent().getForeground());
		stopDateField.setForeground(stopDateField.getParent().getForeground());

		startTimeField.setVisible(false);
		stopTimeField.setVisible(false);

		// Each button hands off to its own private handler.
		beginButton.addActionListener(ev -> beginButton_Clicked());
		clearButton.addActionListener(ev -> clearButton_Clicked());
		showFilterButton.addActionListener(ev -> showFButton_Clicked());

		startDateField.addMouseListener(this);
		stopDateField.addMouseListener(this);
		startDate.addMouseListener(this);
		stopDate.addMouseListener(this);

		// itemStateChanged handles the three grouping boxes and all three check boxes.
		field1.addItemListener(this);
		field2.addItemListener(this);
		field3.addItemListener(this);
		whereCheckbox.addItemListener(this);

		percentCheckbox.addItemListener(this);
		timeCheckbox.addItemListener(this);

		// Selecting a saved filter loads it. Clearing the selection also fires this listener, and
		// loadFilterInfo handles that case by hiding the list.
		filterList.addListSelectionListener(ev -> loadFilterInfo());
		// Server change notifications arrive in databaseActionPerformed.
		G2Client.get().addDatabaseListener(this);

		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Adds one where row built from the current grouping choices, up to ten rows. Once ten exist,
	 * the tenth row's connector is forced to END instead. For example, with rows 0 to 9 present, a
	 * request sets row 9 to END and the table stays at ten.
	 */
	private void addWhereRow() {
		if (tableModel.getRowCount() > 9) {
			ComboCell combo = (ComboCell) tableModel.getValueAt(9, COLUMN);
			combo.setSelectedItem (getMsg("END"));
		} else {
	        Object[] vec = FieldOption.createFilterRow(field1, field2, field3, fieldItems);
			tableModel.addRow(vec);
		}
	}

	/**
	 * Checks the range and packs the grouping choices into report and tag codes. It then builds
	 * the optional filter and retrieval times, runs the query and opens a report window. Any
	 * exception on the way, such as a retrieval time over 1439, shows the invalid-query message,
	 * and the cursor is restored in every case.
	 */
	private void beginButton_Clicked() {
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			long startDate_ = startDate.getTimeInMillis();
			long stopDate_  = stopDate.getTimeInMillis();
			// Minutes since midnight. They stay 0 unless the time option is on and both boxes have
			// a selection.
			short startTime = 0;
			short stopTime  = 0;

			if (timeCheckbox.isSelected() && startTimeField.getSelectedIndex() >= 0 && stopTimeField.getSelectedIndex() >= 0) {
				startTime = startTimeField.getItemAt(startTimeField.getSelectedIndex()).getTime();
				stopTime = stopTimeField.getItemAt(stopTimeField.getSelectedIndex()).getTime();
			}

			// Compares full instants: the date millis plus the minutes times 60000. For example,
			// on the same date a start of 600 minutes and a stop of 540 puts start 3,600,000 ms
			// after stop, so the report is refused.
			if (startDate_ + startTime * 60000 > stopDate_ + stopTime * 60000) {
				G2Client.showMessage(getMsg("Attention"),
								getMsg("Start date must come before stop date"),
								getMsg("Okay") );
				return;
			}

			// numberOfCols starts at 4 and drops by one for each level left unused. tagCode ends
			// as the value set by the last level that sets one.
			int tagCode       = 1;
			int numberOfCols  = 4;

			FieldOption selected;
			int reportCode;

			selected = field1.getItemAt(field1.getSelectedIndex());
			// The first choice fills the highest of three bytes. For example, Blender (7) then
			// Line (4) with no third choice gives 7*65536 + 4*256 + 1 = 459777, tagCode 5 and
			// three columns.
			reportCode = 256 * 256 * selected.code;

			// Nothing is not in this chain, so choosing it reaches the final else and removes a
			// column.
			if (fieldItems[BLENDER].equals(selected)) tagCode = 1;
			else if (fieldItems[LINE].equals(selected)) tagCode = 5;
			else if (fieldItems[RECIPE].equals(selected)) tagCode = 1;
			else if (fieldItems[LINE_OPER].equals(selected)) tagCode = 4;
			else if (fieldItems[WOR_ORDER].equals(selected)) tagCode = 3;
			else if (fieldItems[OPERATOR].equals(selected)) tagCode = 2;
			else if (fieldItems[FORMULA].equals(selected)) tagCode = 1;
			else if (fieldItems[DAY].equals(selected)) tagCode = 1;
			else if (fieldItems[DUMP].equals(selected)) tagCode = 1;
			else numberOfCols--;

			// Index 0 is Nothing, so only a real choice is packed. Otherwise the 256 below puts
			// Nothing's code 1 into the middle byte.
			if (field2.getSelectedIndex() > 0) { // field 2 should not be null
				selected = field2.getItemAt(field2.getSelectedIndex());
				reportCode += 256 * selected.code;
				if (fieldItems[LINE].equals(selected)) tagCode = 5;
				else if (fieldItems[RECIPE].equals(selected)) tagCode = 1;
				else if (fieldItems[LINE_OPER].equals(selected)) tagCode = 4;
				else if (fieldItems[WOR_ORDER].equals(selected)) tagCode = 3;
				else if (fieldItems[OPERATOR].equals(selected)) tagCode = 2;
				else if (fieldItems[FORMULA].equals(selected)) tagCode = 1;
			} else {
				reportCode += 256;
				numberOfCols--;
			}

			// The same rule applies to the low byte: an unused third level adds 1, Nothing's code.
			if (field3.getSelectedIndex() > 0) { // field 3 should not be null
				selected = field3.getItemAt(field3.getSelectedIndex());
				reportCode += selected.code;
				if (fieldItems[LINE].equals(selected)) tagCode = 5;
				else if (fieldItems[RECIPE].equals(selected)) tagCode = 1;
				else if (fieldItems[LINE_OPER].equals(selected)) tagCode = 4;
				else if (fieldItems[WOR_ORDER].equals(selected)) tagCode = 3;
				else if (fieldItems[OPERATOR].equals(selected)) tagCode = 2;
				else if (fieldItems[FORMULA].equals(selected)) tagCode = 1;
			} else {
				reportCode += 1;
				numberOfCols--;
			}

			// With where selected, a null filter means buildReportFilter has already shown an
			// error, so the run stops here.
			Filter filter = buildReportFilter();
			if (whereCheckbox.isSelected() && filter == null) return;

			openReportWindow(ReportParameters.getBuilder()
							.withStartDate(startDate_)
							.withStopDate(stopDate_)
							.withReportCode(reportCode)
							.withTagCode((short) tagCode)
							.withFilter(filter)
							.withRetrievalTimes(buildRetrievalTimes())
							.withShowPercent(percentCheckbox.isSelected())
							.withStartTime(startTime)
							.withStopTime(stopTime)
							.withShowTime(timeCheckbox.isSelected())
							.withNumColumns(numberOfCols).build());
		}

		catch (Exception ex) {
			ex.printStackTrace();
			G2Client.showMessage(getMsg("Attention"),
							getMsg("Invalid Report Query.  Try again."),
							getMsg("Okay"));
		}

		finally {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Returns null when the where box is off. Any parse error in the table shows the invalid-query
	 * message and also returns null.
	 */
	private Filter buildReportFilter() {
		try {
			if (!whereCheckbox.isSelected()) return null;
			return buildFilter();
		}

		catch (Exception ex) {
			G2Client.showMessage(getMsg("Attention"),
							getMsg("Invalid Report Query.  Try again."),
							getMsg("Okay"));
			return null;
		}
	}

	/**
	 * Collects the minutes of the checked rows, but only while the table is showing. It returns
	 * null when the table is hidden or nothing is checked, which leaves query without retrieval
	 * times. Any minute above 1439, the last minute of a day, throws.
	 */
	private int[] buildRetrievalTimes() throws GenericException {
		if (rtScrollPane.isVisible()) {
			ArrayList<Integer> list = new ArrayList<Integer>();
			for (int row = 0; row < rtTableModel.getRowCount(); row++) {
				if (Boolean.TRUE.equals(rtTableModel.getValueAt(row, 0))) {
					int time = ((TimeObject) rtTableModel.getValueAt(row, 1)).getTime();
					if (time > 1439) throw new GenericException();
					list.add(time);
				}
			}
			if (!list.isEmpty()){
				int[] times_ = new int[list.size()];
				for (int i = 0; i < list.size(); i++) {
					times_[i] = list.get(i);
				}

				return times_;
			}
		}
		return null;
	}

	/**
	 * Runs the query into a new report file, configures the metrics and loader settings from the
	 * returned header, and opens the report window. A null header means the query failed, and
	 * nothing opens.
	 */
	private void openReportWindow(ReportParameters parameters) {
		String reportDir = G2Client.getDataDir();
		// The millisecond timestamp keeps file names distinct between runs.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String reportName = REPORT_FILENAME + sdf.format(new Date());
		ReportHeader reportHeader = query(parameters, reportDir, reportName);
		if (reportHeader == null) {
			return;
		}

		/* Initialize Report Metrics */
		ReportMetrics metrics = G2Client.get().getPageMetrics();
		metrics.fontName = G2Client.get().getFontName(37);
		metrics.fontSize = G2Client.get().getFontSize(38);

		/* Set up report headers and create report */
		Calendar reportStart = Calendar.getInstance();
		reportStart.setTimeInMillis(reportHeader.getStartTime());
		// Converts the header instants to minutes since midnight; for example, 14:30 gives 870.
		int startTime = reportStart.get(Calendar.HOUR_OF_DAY) * 60 + reportStart.get(Calendar.MINUTE);
		Calendar reportStop = Calendar.getInstance();
		reportStop.setTimeInMillis(reportHeader.getStopTime());
		int stopTime = reportStop.get(Calendar.HOUR_OF_DAY) * 60 + reportStop.get(Calendar.MINUTE);
		long from = parameters.startDate;
		long to = parameters.stopDate;
		// With times shown, the printed range comes from the header, which query narrows to the
		// first and last matching record times.
		if (parameters.showTime) {
			from = reportHeader.getStartTime();
			to = reportHeader.getStopTime();
		}

		/* Create Report Loader */
		MaterialUsageReportLoader.Settings settings = new MaterialUsageReportLoader.Settings();
		settings.showTime = parameters.showTime;
		settings.dateFormat = dateFormatIndex;
		settings.timeFormat = timeFormat;
		settings.numOfCols = parameters.numColumns;
		settings.startTime = startTime;
		settings.stopTime = stopTime;
		settings.start = new Date(from);
		settings.stop = new Date(to);
		settings.multiplier = multiplier;
		settings.unitAb = unitAb;
		settings.reportDir = reportDir;
		settings.reportName = reportName;
		// footHeight must be set before the loader is built, and headHeight is read back from the
		// loader afterwards.
		metrics.footHeight = FOOTER_HEIGHT;
		MaterialUsageReportLoader loader = new MaterialUsageReportLoader(metrics, settings, reportHeader, G2Client.getMessagesLoader());
		metrics.headHeight = loader.getHeight();

		ReportWindow reportWindow = new ReportWindow<>(getMsg("Material Usage Report"), new Reporter<>(loader, metrics));
		// Tracked so setRemoteServer can close it; the window listener below removes it again on
		// close.
		listeners.add(reportWindow);
		reportWindow.setBounds(0, 0, metrics.pageWidth + 40, getParent().getHeight());
		reportWindow.toFront();
		reportWindow.repaint();
		reportWindow.addWindowListener(new WindowAdapter() {
			// Listens for closing windows, and removes closed window from list.
			public void windowClosing(WindowEvent e) {
				Window window = e.getWindow();
				if (window instanceof WindowCloseActionListener) {
					WindowCloseActionListener list = (WindowCloseActionListener) window;
					listeners.remove(list);
				}
			}
		});
	}

	/**
	 * Builds the report rows in a new Rdb file and returns the header. It returns null when the
	 * file cannot be created or an IOException occurs. It pages through usage records in database
	 * 5 until one starts at or past the stop instant. If now falls inside the range, it also adds
	 * the unlogged usage of online blenders. It then sorts the file, runs its duplicate scan, adds
	 * subtotals and optionally the percentage pass. Each row key is three group columns followed
	 * by the material code, and each row value is the usage count.
	 */
	private ReportHeader query(ReportParameters parameters, String reportDir, String reportName) {
		int jj;
		Rdb rdb = null;
		SessionId session = null;

		try {
			long fmMilli = parameters.startDate;
			long toMilli = parameters.stopDate;

			// Without times, both ends move to the configured end-of-day minute. For example, an
			// end of day of 360 turns each date into 06:00 of that day, and the stop end later
			// gains one day so the stop date is included.
			if (!parameters.showTime) {
				int endOfDay = getEndOfDay();
				fmMilli += endOfDay * 60000;
				toMilli += endOfDay * 60000;
			} else {
				// With times, each end gets its own chosen minute.
				fmMilli += parameters.startTime * 60000;
				toMilli += parameters.stopTime * 60000;
			}

			ReportHeader header = new ReportHeader(fmMilli, toMilli,	parameters.reportCode, parameters.tagCode, 22, parameters.showPercent);
			rdb = new Rdb(reportDir, reportName, RdbReportKey.class);
			if (rdb.create(true) == false) {
				System.err.println("Error creating " + REPORT_FILENAME + header.getDatabaseCode());
				return null;
			}

			/** Create data working objects                    				**/
			MaterialUsageKey key = new MaterialUsageKey(fmMilli -1, null);
			MaterialUsageData data = new MaterialUsageData();
			RdbReportKey rdbKey = new RdbReportKey();
			long blenderCount = 0;
			StringBuilder sb = new StringBuilder(80);

			/** Create key variables and data variables such as orders         **/
			int[] reportCode = new int[3];
			// Unpacks the three bytes of the report code, most significant first; 459777 gives 7,
			// 4 and 1.
			reportCode[0] = (byte) (parameters.reportCode >>> 16);
			reportCode[1] = (byte) (parameters.reportCode >>>  8);
			reportCode[2] = (byte) parameters.reportCode;

			String[] keyColumn = new String[3];
			// Twenty spaces. A level whose code sets nothing, such as Nothing (code 1), keeps this
			// blank column.
			keyColumn[0] = "                    ";
			keyColumn[1] = "                    ";
			keyColumn[2] = "                    ";
			// Last seen blender, tag value and day. A key column is rebuilt only when its source
			// changes.
			short blenderId = -32768;
			String workOrder = null;
			long day = Long.MIN_VALUE;
			Calendar cal = Calendar.getInstance();

			/** Check to see if retrieval time is required (report code 9)     **/
			int[] times = null;
			// Retrieval times are used only when some level is Retrieval Time (code 9).
			if (reportCode[0] == 9 || reportCode[1] == 9 || reportCode[2] == 9) {
				if (parameters.retrievalTimes != null) {
					times = parameters.retrievalTimes;
				}
			}

			/** create descriptions therefore, descs[blenderId] is the         **/
			/** description of a particular Blender.                			**/
			String[] descs = getDeviceDescriptions();

			// send the correct value for stop_time
			if (!parameters.showTime) {
				toMilli += G2Constants.ONE_DAY;
			}

			// These track the earliest start and the latest stop of scanned records when times are
			// shown. If tagObjFirstTime is still MAX_VALUE later, nothing was seen.
			long tagObjFirstTime = Long.MAX_VALUE;
			long tagObjLastTime = Long.MIN_VALUE;

			// inner loop request and scan data until old enough, check filter
			GenericFilter filter;
			// Fetches the first record after the start key. The filter built below then asks for
			// every record from that record's minute onward, in pages of 100.
			RemoteRecord record = connection.remoteRequest(
				5, DatabaseMethod.GET_NEXT, key, data);
			key = (MaterialUsageKey) record.key;
			data = (MaterialUsageData) record.data;
			cal.setTimeInMillis(key.getStartTime());
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;
			int day_ = cal.get(Calendar.DAY_OF_MONTH);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			String filterStr = "year > %1$d OR " +
				"year = %1$d AND (month > %2$d OR " +
				"month = %2$d AND (day > %3$d OR " +
				"day = %3$d AND (hour > %4$d OR " +
				"hour = %4$d AND minute >= %5$d)))";
			filterStr = String.format(filterStr, year, month, day_, hour, minute);
			filter = new GenericFilter<>(key, data, filterStr, 100);
			key.setStartTime(fmMilli -1);
			key.setMatCode("");
			QueryResult query = connection.multiRequest(5, filter);
			String matCode = null;
			boolean done = false;
			// Each pass handles one page. A result of 0 with a non-empty page means there is data
			// to read.
			while (query.result == 0 && query.size() > 0) {
				for (G2Record usage : (Iterable<G2Record>) query) {
					key = (MaterialUsageKey) usage.key;
					data = (MaterialUsageData) usage.data;

					// in the scan finished??
					if (key.getStartTime() >= toMilli) {
						done = true;
						break;
					}

					if (parameters.showTime) {
						tagObjFirstTime = Math.min(tagObjFirstTime, key.getStartTime());
						tagObjLastTime = Math.max(tagObjLastTime, data.getStopTime());
					}

					// does the tag type match?
					if (key.getTagType() == parameters.tagCode) {
						// now filter the record if required
						if (parameters.filter == null ||
							parameters.filter.satisfies(key, data)) {
							// Builds the three group columns from the level codes. Codes 0 and 2
							// to 6 use the record's tag value, 7 uses the blender id and
							// description, 8 a day label, and 9 a retrieval time label when times
							// exist.
							for (int i = 0; i < 3; i++) {
								// switch on the report code of each key column
								switch (reportCode[i]) {
								case 0:
								case 2:
								case 3:
								case 4:
								case 5:
								case 6:
									if (!data.getTagValue().equals(workOrder)) {
										workOrder = data.getTagValue();
										keyColumn[i] = workOrder;
									}
									break;
								case 7:
									if (blenderId != key.getId()) {
										blenderId = key.getId();
										keyColumn[i] = String.format("%03d %s", blenderId, descs[blenderId]);
									}
									break;
								case 8:
									if (day != key.getStartTime()) {
										cal.setTimeInMillis(key.getStartTime());
										keyColumn[i] = ReportUtils.processDayTag(times, reportCode, cal);
										day = key.getStartTime();
									}
									break;
								case 9:
									if (times != null && times.length != 0) {
										cal.setTimeInMillis(key.getStartTime());
										keyColumn[i] = ReportUtils.processRTTag(times, cal);
									}
									break;
								default:
									break;
								}

								// Each column goes through Util.pad with width 20 before the
								// material code is appended, which keeps the levels at fixed
								// positions in the key.
								sb.append(Util.pad(keyColumn[i], 20));
							}

							sb.append(key.getMatCode());
							rdbKey.setKey(sb.toString());
							// The builder is reused, so clearing it here starts the next record's
							// key empty.
							sb.setLength(0);
							long matCount = data.getMatUsage();
							// Running grand total, used for the header and passed to the
							// percentage pass.
							blenderCount += matCount;
							rdbKey.setMaterialUsage(matCount);
							rdb.append(rdbKey);
						}
					}
				}

				// The done flag or a short page ends the scan; only a full page of 100 can have
				// more.
				if (done || query.size() < 100) break;

				// setup query filter again to grab the next 100 records
				cal.setTimeInMillis(key.getStartTime());
				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH) + 1;
				day_ = cal.get(Calendar.DAY_OF_MONTH);
				hour = cal.get(Calendar.HOUR_OF_DAY);
				minute  = cal.get(Calendar.MINUTE);
				int second = cal.get(Calendar.SECOND);
				int ms  = cal.get(Calendar.MILLISECOND);
				// The material code is quoted for use inside the filter string.
				matCode = '"' + key.getMatCode().trim() + '"';
				// create a compound filter on time, material, blender and type
				String filterFormat =
					"(year > %1$d OR year = %1$d AND (month > %2$d OR month = %2$d AND " +
					"(day > %3$d OR day = %3$d AND (hour > %4$d OR hour = %4$d AND " +
					"(minute > %5$d OR minute = %5$d AND (second > %6$d OR second = %6$d AND millisecond > %7$d)))))) OR " +
					"(year > %1$d OR year = %1$d AND (month > %2$d OR month = %2$d AND " +
					"(day > %3$d OR day = %3$d AND (hour > %4$d OR hour = %4$d AND " +
					"(minute > %5$d OR minute = %5$d AND (second > %6$d OR second = %6$d AND millisecond >= %7$d))))) " +
					"AND material > %8$s) OR " +
					"(year > %1$d OR year = %1$d AND (month > %2$d OR month = %2$d AND " +
					"(day > %3$d OR day = %3$d AND (hour > %4$d OR hour = %4$d AND " +
					"(minute > %5$d OR minute = %5$d AND (second > %6$d OR second = %6$d AND millisecond >= %7$d))))) " +
					"AND material = %8$s AND blender > %9$d) OR " +
					"(year > %1$d OR year = %1$d AND (month > %2$d OR month = %2$d AND " +
					"(day > %3$d OR day = %3$d AND (hour > %4$d OR hour = %4$d AND " +
					"(minute > %5$d OR minute = %5$d AND (second > %6$d OR second = %6$d AND millisecond >= %7$d))))) " +
					"AND material = %8$s AND blender = %9$d AND type > %10$d)";
				String filterStr1 = String.format(filterFormat,
					year, month, day_, hour, minute, second, ms, matCode, key.getId(), key.getTagType());

				// run new query and analyze response
				query = connection.multiRequest(5, new GenericFilter(key, data, filterStr1, 100));
			}

			// add usage for current blenders that have not downloaded yet
			long nowMilli = System.currentTimeMillis();

			// if the current log file is out of range do not scan it, or if
			// the current time is before the first time don't scan
			if (nowMilli >= fmMilli && nowMilli < toMilli) {
				String curWorkOrder = null;
				short curBlenderId  = -32768;
				session = connection.openSession(0);
				BlenderKey blenderKey = new BlenderKey();
				BlenderData blenderData = new BlenderData();
				RemoteGetTotals ec = null;

				// scan the blenders database
				RemoteRecord sessionRecord;
				// Session scan of the blenders table, FIRST and then NEXT, until the result is
				// non-zero.
				DatabaseMethod method = DatabaseMethod.FIRST;
				while ((sessionRecord = connection.sessionRequest(
					session, method, blenderKey, blenderData)).result == 0){
					method = DatabaseMethod.NEXT;
					blenderKey = (BlenderKey) sessionRecord.key;
					blenderData = (BlenderData) sessionRecord.data;

					// now check for legitimate on-line users
					if (blenderData.getState() != DeviceState.ON_LINE) continue;
					if (blenderData.getTagValue(parameters.tagCode).trim().length() == 0) continue;

					// Skips blenders whose totals request fails.
					ec = connection.server.remoteGetTotals(blenderKey.getId());
					if (!ec.result) continue;

					/** set up the key and data of the blender's current usage **/
					key.setId(blenderKey.getId());
					key.setStartTime(blenderData.getLogTagTime(parameters.tagCode));
					key.setTagType(parameters.tagCode);
					data.setStopTime(System.currentTimeMillis());
					data.setTagValue(blenderData.getTagValue(parameters.tagCode));

					//now filter it if required
					if (parameters.filter == null || parameters.filter.satisfies(key, data)) {

						if (parameters.showTime) {
							tagObjFirstTime = Math.min(tagObjFirstTime, key.getStartTime());
							tagObjLastTime = Math.max(tagObjLastTime, data.getStopTime());
						}

						// There are twelve material slots. A slot counts only when it has a
						// material code and its total has moved past the logged tag total; for
						// example, a total of 5200 against 5000 logged gives a usage of 200.
						for (int i = 0; i < 12; i++) {
							if (!blenderData.hasMatCode(i)) continue;
							if ((ec.totals[i] - blenderData.getLogTagTotal(parameters.tagCode, i)) == 0) continue;

							// now scan blender data to find materials

							data.setMatUsage(ec.totals[i] - blenderData.getLogTagTotal(parameters.tagCode, i));
							key.setMatCode(blenderData.getMatCode(i));
							for (jj = 0; jj < 3; jj++) {
								switch (reportCode[jj]) {
								case 0:
								case 2:
								case 3:
								case 4:
								case 5:
								case 6:
									if (!data.getTagValue().equals(curWorkOrder)) {
										curWorkOrder = data.getTagValue();
										keyColumn[jj] = curWorkOrder;
									}
									break;
								case 7:
									if (curBlenderId != key.getId()) {
										curBlenderId = key.getId();
										keyColumn[jj] = String.format("%03d %s", curBlenderId, descs[curBlenderId]);
									}
									break;
								case 8:
									if (day != key.getStartTime()) {
										cal.setTimeInMillis(key.getStartTime());
										keyColumn[jj] = ReportUtils.processDayTag(times, reportCode, cal);
										day = key.getStartTime();
									}
									break;
								case 9:
									if (times != null && times.length != 0) {
										cal.setTimeInMillis(key.getStartTime());
										keyColumn[jj] = ReportUtils.processRTTag(times, cal);
									}
									break;
								default:
									break;
								}

								sb.append(Util.pad(keyColumn[jj], 20));
							}

							sb.append(key.getMatCode());
							rdbKey.setKey(sb.toString());
							sb.setLength(0);

							long matCount_ = data.getMatUsage();
							blenderCount += matCount_;
							rdbKey.setMaterialUsage(matCount_);
							rdb.append(rdbKey);
						}
					}
				}

				// The session is closed here on success. The catch below closes it if an
				// IOException leaves it open.
				connection.closeSession(session);
				session = null;
			}

			/** Store the total and then sort Rdb                              **/
			header.setTotal(blenderCount);
			rdb.sort();
			rdb.scanForDuplicates();
			ReportUtils.addSubTotals(rdb);

			if (parameters.showPercent) rdb.percentPass(blenderCount);
			if (parameters.showTime) {
				// MAX_VALUE means no record set the range, so the header falls back to the queried
				// span.
				if (tagObjFirstTime == Long.MAX_VALUE) {
					header.setStartTime(fmMilli);
					header.setStopTime(toMilli);
				} else {
					header.setStartTime(tagObjFirstTime);
					header.setStopTime(tagObjLastTime);
				}
			}

			rdb.close();

			return header;

		} catch (IOException e) {
			System.err.println("(Report:query)");
			e.printStackTrace();
			if (session != null) {
				try { connection.closeSession(session); } catch (Exception ex) { }
			}
			if (rdb != null) {
				try { rdb.close(); } catch (Exception ex) { }
			}
			return null;
		}
	}

	/**
	 * Return "End of Day" value.
	 * @return "End of Day" value.
	 * @throws RemoteException when search fails.
	 */
	private int getEndOfDay() throws RemoteException {
		// Reads setup record 5 from database 7. A non-zero result gives 0, that is midnight.
		SetupKey setupKey = new SetupKey(5);
		SetupData setupData = new SetupData();
		RemoteRecord record = connection.readRecord(7, setupKey, setupData);
		if (record.result != 0) {
			System.err.println("Error getting END OF DAY record");
			return 0;
		}

		return ((SetupData) record.data).getInt();
	}

	/**
	 * Return all blenders' descriptions.
	 * @return all blenders' descriptions.
	 * @throws RemoteException when search fails.
	 */
	private String[] getDeviceDescriptions() throws RemoteException {
		// 256 slots indexed directly by blender id, so ids must lie in 0 to 255. A blender that is
		// not found keeps an empty description.
		String[] descs = new String[256];
		Arrays.fill(descs, "");
		SessionId session = connection.openSession(0);
		BlenderKey blender = new BlenderKey();
		BlenderData record = new BlenderData();
		DatabaseMethod method = DatabaseMethod.FIRST;
		RemoteRecord remote;
		// Session scan of the blenders table, FIRST and then NEXT, until the result is non-zero.
		while ((remote = connection.sessionRequest(session, method, blender, record)).result == 0){
			method = DatabaseMethod.NEXT;
			blender = (BlenderKey) remote.key;
			record = (BlenderData) remote.data;
			descs[blender.getId()] = record.getDesc();
		}

		connection.closeSession(session);

		return descs;
	}

	/**
	 * Turns the where rows into OR-joined groups of AND-joined nodes. Rows joined by AND share a
	 * group, and any other connector closes the group. For example, connectors AND, OR and END on
	 * three rows give groups of sizes 2 and 1, meaning (row0 AND row1) OR row2.
	 */
	private Filter buildFilter() throws GenericException {
		// Grabs the final value in the where table.
		if (table.isEditing()) {
			// Commits a pending edit so the last typed value is read.
			table.getCellEditor().stopCellEditing();
		}

		ArrayList<Integer> list = new ArrayList<Integer>();
		/**
		 * This array will store how many Logical nodes will be in each AND
		 * group. The length of this array will give us the length of the filter's
		 * first index.
		 */

		int count = 0;
		for(int i = 0; i < tableModel.getRowCount(); i++) {
			count++;
			while (i < tableModel.getRowCount() &&
				   ((ComboCell)tableModel.getValueAt(i, 3)).getSelectedItem().equals(getMsg("AND"))) {
				count++;
				i++;
			}
			list.add(count);
			count = 0;
		}

		LogicalNode[][] nodes = new LogicalNode[list.size()][];
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = new LogicalNode[list.get(i)];
		}

		// count1 walks the rows in order while a and b walk the groups, so each row fills one
		// node.
		for (int a = 0, count1 = 0; a < nodes.length; a++) {
			for (int b = 0; b < nodes[a].length; b++, count1++) {
				String field = null;

				String value = ((String)tableModel.getValueAt(count1, 2)).trim();

				int logical = LogicalNode.getComparisonOp(((ComboCell)tableModel.getValueAt(count1, 1)).getSelectedItem());

				Object v = value;
				String temp = ((ComboCell)tableModel.getValueAt(count1, 0)).getSelectedItem();
			    // Blender values must parse as a short. The tag-based fields all compare TagValue
			    // as text.
			    if (fieldItems[BLENDER].name.equals(temp)) {
					field = "Id";
					v = Short.parseShort(value);
				} else if (fieldItems[WOR_ORDER].name.equals(temp)) {
					field = "TagValue";
					v = value;
				} else if (fieldItems[OPERATOR].name.equals(temp)) {
					field = "TagValue";
					v = value;
				} else if (fieldItems[LINE].name.equals(temp)) {
					field = "TagValue";
					v = value;
				} else if (fieldItems[RECIPE].name.equals(temp)) {
					field = "TagValue";
					v = value;
				} else if (fieldItems[LINE_OPER].name.equals(temp)) {
					field = "TagValue";
					v = value;
				} else if (fieldItems[FORMULA].name.equals(temp)) {
					// Accepts plain minutes or h:mm. For example, 6:30 gives 6*60+30 = 390, and
					// 390 alone also gives 390; anything over 1439 throws.
					field = "RetrievalTime";
					int index = value.indexOf(':');
					int time;
					if (index < 0) {
						time = Integer.parseInt(value);
					} else {
						time = Integer.parseInt(value.substring(0, index)) * 60;
						time += Integer.parseInt(value.substring(index + 1));
					}

					if (time > 1439) throw new GenericException();
					v = time;
				}
			    nodes[a][b] = new LogicalNode(field, logical, v);
	       }
	   }
	   return new Filter(nodes);
	}

	/**
	 * Sets up this screen's initial conditions.
	 */
	private void clearButton_Clicked() {
		percentCheckbox.setSelected(false);
		timeCheckbox.setSelected(false);
		filterList.clearSelection();
		filterPane.setVisible(false);

		startDateField.requestFocus();
		field1.setSelectedIndex(0);

		field2.removeAllItems();
		field3.removeAllItems();
		field2.setEnabled(false);
		field3.setEnabled(false);

		// Leaving where mode re-enables field1, which the where box had disabled.
		if (whereCheckbox.isSelected()) {
			clearWhereTable();
			field1.setEnabled(true);
			whereCheckbox.setSelected(false);
		}

		// field1 is back on Nothing, so reSelectRetrievalTime hides the retrieval table and checks
		// all its rows.
		startTimeField.setSelectedItem(null);
		stopTimeField.setSelectedItem(null);
		reSelectRetrievalTime();
	}

	/**
	 * Removes all rows from the where table.
	 */
	private void clearWhereTable() {
		// Stops any active edit first so it does not write into a removed row.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		tableModel.setRowCount(0);
	}

	/**
	 *  Selects all the tableModel rows, if necessary.
	 */
	private void reSelectRetrievalTime() {
		// Shows the retrieval table when any level is Retrieval Time. Otherwise it checks every
		// row and then hides the table, so all times are selected the next time it appears.
		if (fieldItems[FORMULA].equals(field1.getSelectedItem())
		 || fieldItems[FORMULA].equals(field2.getSelectedItem())
		 || fieldItems[FORMULA].equals(field3.getSelectedItem())) {
			rtScrollPane.setVisible(true);
		} else {
			for (int i = 0; i < rtTableModel.getRowCount(); i++) {
				rtTableModel.setValueAt(Boolean.TRUE, i, 0);
			}
			rtScrollPane.setVisible(false);
		}
	}

	/**
	 * Sets the factor and unit name passed to the report loader; unknown codes fall back to
	 * pounds. All four factors agree with one raw unit being a tenth of a gram: 10000 raw gives 1
	 * kg and 10 raw gives 1 gram.
	 */
	private void setMultiplier(int wunit) {
		switch (wunit) {
		case 1: 	multiplier = .0001; unitAb = getMsg("Kilograms"); break;
		case 2:  	multiplier = .0035273961; unitAb = getMsg("Ounces"); break;
		case 3:     multiplier = .1; unitAb = getMsg("Grams"); break;
		default:   	multiplier = .00022046226; unitAb = getMsg("Pounds"); break;
		}
	}

	/**
	 * Receives database updates for this screen: setup options, filters
	 * and retrieval times.
	 * @param da the object which contains all the information about the
	 * change in the database.
	 */
	public void databaseActionPerformed(DatabaseAction da) {
		// Dispatches on database code: 10001 holds client setup, 15 saved filters, 6 retrieval
		// times and 7 server setup.
		DatabaseMethod method = da.getMethod();
		if (da.getDatabaseCode() == 10001) {
			SetupKey setupKey = (SetupKey) da.getKey();
			SetupData setupData = (SetupData) da.getData ();
			// Setup ids: 1 is the date format, 3 the time format and 4 the weight unit. The two
			// color ids match the constructor's dataCodes.
			if (setupKey.getId() == 1) {
				if (da.getMethod().isUpdate ())	{
					dateFormatIndex = setupData.getInt();
					startDateField.setText(startDate.formatDate(dateFormatIndex));
					stopDateField.setText (stopDate.formatDate(dateFormatIndex));
				}
			} else if (setupKey.getId() == 3) {
				// Only 1 selects 24-hour text. The repaints redraw the items through toString,
				// which reads timeFormat each time.
				if (setupData.getInt() == 1) timeFormat = 1;
				else timeFormat = 0;
				startTimeField.repaint();
				stopTimeField.repaint();
			} else if (setupKey.getId() == 4) {
				if (da.getMethod().isUpdate ()) {
					wtUnit = setupData.getInt();
					setMultiplier(wtUnit);
				}
			} else if (setupKey.getId() == 2000012) {
				getContentPane().setBackground(new Color(setupData.getInt()));
			} else if (setupKey.getId() == 2000032) {
				getContentPane().setForeground(new Color(setupData.getInt()));
			}
		} else if (da.getDatabaseCode() == 15) {
			// Keeps the user's selection across the list change. An update to the filter that is
			// currently selected reloads it.
			String selectedItem = filterList.getSelectedValue();
			String keyItem = ((FilterKey)da.getKey()).getName();
			if (da.getMethod().isUpdate()) {
				Util.addItem(filterList, keyItem, 20);
				if (keyItem.equals(selectedItem)) {
					loadFilterInfo();
				} else if (selectedItem != null) {
					filterList.setSelectedValue(selectedItem, true);
				}
			} else if (method == DatabaseMethod.DELETE) {
				// Deleting the selected filter also resets the screen.
				if (keyItem.equals(selectedItem)) {
					clearButton_Clicked();
				}
				listModel.removeElement(keyItem);
			}
		} else if (da.getDatabaseCode() == 6) {
			RetrievalTimeKey key = (RetrievalTimeKey) da.getKey();
			RetrievalTimeData data = (RetrievalTimeData) da.getData();
			RetrievalTimeItem timeItem = new RetrievalTimeItem(key.getTime(), data.getDesc().trim());
			DefaultComboBoxModel startTimeModel = (DefaultComboBoxModel) startTimeField.getModel();
			DefaultComboBoxModel stopTimeModel = (DefaultComboBoxModel) stopTimeField.getModel();
			long endOfDay;
			// The end-of-day minute marks this row's TimeObject, so a later delete of that time
			// only relabels the row.
			try {
				endOfDay = getEndOfDay();
			}

			catch (RemoteException ex) {
				endOfDay = 0;
			}

			Object[] row = new Object[3];
			row[0] = Boolean.TRUE;
			row[1] = new TimeObject(key.getTime(), key.getTime() == endOfDay);
			row[2] = data.getDesc().trim();
			// Rows are matched by time only, because TimeObject.equals ignores the end-of-day
			// flag.
			int rowIndex = -1;
			for (int i = 0; i < rtTableModel.getRowCount(); i++) {
				if (rtTableModel.getValueAt(i, 1).equals(row[1])) {
					rowIndex = i;
					break;
				}
			}

			if (method == DatabaseMethod.DELETE) {
				startTimeModel.removeElement(timeItem);
				stopTimeModel.removeElement(timeItem);
				if (rowIndex > -1) {
					if (!((TimeObject)row[1]).isEndOfDay()) rtTableModel.removeRow(rowIndex);
					else rtTableModel.setValueAt(getMsg("End of Day"), rowIndex, 2);
				}
			} else {
				if (da.getMethod().isUpdate()) {
					int index = startTimeModel.getIndexOf(timeItem);
					// A new time is inserted before the first row with a later time, which keeps
					// the table sorted. For example, 450 among rows 360 and 600 goes in at index
					// 1.
					if (rowIndex <= -1) { //  the item is not in the "all" list.
						int size = rtTableModel.getRowCount();
						for (int i = 0; i < size; i++) {
							if (key.getTime() < ((TimeObject) rtTableModel.getValueAt(i, 1)).getTime()) {
								size = i;
								break;
							}
						}
						rtTableModel.insertRow(size, row);
					} else {
						// An existing time is replaced in place, so the order holds and the select
						// flag resets to checked.
						rtTableModel.removeRow(rowIndex);
						rtTableModel.insertRow(rowIndex, row);
					}

					// Existing combo items keep their place and only take the new description.
					if (index >= 0 && index < startTimeModel.getSize()) {
						((RetrievalTimeItem)startTimeModel.getElementAt(index)).desc = data.getDesc().trim();
						((RetrievalTimeItem)stopTimeModel.getElementAt(index)).desc = data.getDesc().trim();
					} else {
						startTimeField.addItem(timeItem);
						stopTimeField.addItem(timeItem);
					}
				}
			}
		} else if (da.getDatabaseCode () == 7) {
			SetupKey setupKey = (SetupKey) da.getKey();
			SetupData setupData = (SetupData) da.getData();
			// When the end of day changes, a combo item for the new minute is added if missing.
			// The old End of Day row is then dropped, and the new one is inserted in time order.
			if (setupKey.getId() == 5 && da.getMethod().isUpdate()) {
				short endOfDay = setupData.getShort();
				RetrievalTimeItem timeItem = new RetrievalTimeItem(endOfDay, getMsg("End of Day"));
				DefaultComboBoxModel startModel = (DefaultComboBoxModel) startTimeField.getModel();
				int index = startModel.getIndexOf(timeItem);
				if (index < 0 || index >= startModel.getSize()) {
					startTimeField.addItem(timeItem);
					stopTimeField.addItem(timeItem);
				}

				Object[] row = new Object[3];
				row[0] = Boolean.TRUE;
				row[1] = new TimeObject(endOfDay, true);
				row[2] = getMsg("End of Day");
				int rowIndex = -1;
				for (int i = 0; i < rtTableModel.getRowCount(); i++) {
					if (rtTableModel.getValueAt(i, 1).equals(row[1])) {
						rowIndex = i;
						break;
					}
				}

				// Removes the previous End of Day row, skipping any row already at the new minute.
				for (int i = 0; i < rtTableModel.getRowCount(); i++ ) {
					if (i != rowIndex && rtTableModel.getValueAt (i, 2).equals(getMsg("End of Day"))) {
						rtTableModel.removeRow(i);
						break;
					}
				}

				if (rowIndex < 0) {
					for(int i = 0; i < rtTableModel.getRowCount(); i++ ) {
						if (endOfDay < ((TimeObject) rtTableModel.getValueAt (i, 1)).getTime()) {
							rtTableModel.insertRow(i, row);
							// Inserting here is the method's last step, so returning early skips
							// nothing.
							return;
						}
					}
					// later than every listed time
					rtTableModel.addRow(row);
				}
			}
		}
	}

	/**
	 * Loads the users choice of filter into this screen.
	 */
	private void loadFilterInfo() {
		// A null selection, including the one made by this method's own finally block, throws on
		// trim and just hides the list.
		String filter;
		try {
			filter = (filterList.getSelectedValue()).trim();
		}

		catch (NullPointerException ex1) {
			filterPane.setVisible(false);
			return;
		}

		try {
			FieldOption temp = null;
			reSelectRetrievalTime();

			// Item listeners are off while the boxes are set in code; otherwise itemStateChanged
			// would empty field2 and field3 midway.
			field1.removeItemListener(this);
			field2.removeItemListener(this);
			field3.removeItemListener(this);
			field2.removeAllItems();
			field3.removeAllItems();

			if (whereCheckbox.isSelected()) {
				clearWhereTable();
				field1.setEnabled(true);
				whereCheckbox.setSelected(false);
			}

			RemoteRecord record = connection.readRecord(
				15, new FilterKey(filter), new FilterData());
			if (record.result != 0) return;

			FilterData data = (FilterData) record.data;
			// The limit packs three report codes the same way as reportCode. For example, 459777
			// gives 7, 4 and 1, which getFilterItem maps to Blender, Line and Nothing.
			int limit = data.getLimitBy();
			temp = getFilterItem((limit >>> 16) & 255);
			if (fieldItems[FORMULA].equals(temp)) rtScrollPane.setVisible(true);
			field1.setSelectedItem(temp);

			// If this is the end of the line return from here.
			if (field1.getSelectedIndex() == 0) {
				field2.setEnabled(false);
				field3.setEnabled(false);
				if (data.getLogical(0) != END) {
					loadTable(data);
				}
				return;
			}
			FieldOption.adjustFieldChoices(field1, field2, field3, 1, fieldItems);

			temp = getFilterItem((limit >>> 8) & 255);
			if (fieldItems[FORMULA].equals(temp)) rtScrollPane.setVisible(true);
			field2.setSelectedItem(temp);

			// This is end of the line.  Return.
			if (field2.getSelectedIndex() == 0) {
				field3.setEnabled(false);
				if (data.getLogical(0) != END) {
					loadTable(data);
				}
				return;
			}
			FieldOption.adjustFieldChoices(field1, field2, field3, 2, fieldItems);

			temp = getFilterItem(limit & 255);
			if (fieldItems[FORMULA].equals(temp)) rtScrollPane.setVisible(true);
			field3.setSelectedItem(temp);

			// If the filter has where conditions, load them into the table.
			if (data.getLogical(0) != END) loadTable(data);
		}

		catch (Exception ex) {
			System.err.println("(TestSc:loadFilterInfo):");
			ex.printStackTrace();
		}

		finally {
			// The listeners come back and the list closes however loading ends.
			field1.addItemListener(this);
			field2.addItemListener(this);
			field3.addItemListener(this);

			filterList.clearSelection();
			filterPane.setVisible(false);
		}
	}

	/**
	 * Searches <code>fieldItems</code> for the option with the given
	 * report code.
	 * @param reportCode the report code to search for.
	 * @return the option if it is found, the "Dump All" option otherwise.
	 */
	private FieldOption getFilterItem(int reportCode) {
		// Codes are unique within fieldItems, so the first match is the only match.
		int length = fieldItems.length;
		for (int i = 0; i < length; i++) {
			if (fieldItems[i].code == reportCode) return fieldItems[i];
		}
		return fieldItems[DUMP];
	}

	/**
	 * Loads this screen's filter list from the server.
	 * This Filter will be used for select which records the user wants to
	 * see on the report list.
	 */
	private void loadFilterList() {
        	// Pages through database 15 by name, 100 at a time, each request asking for names
        	// after the last one received. Names starting with '[' are left out of the list.
        	try {
        	listModel.clear();
			FilterKey key = new FilterKey();
			FilterData data = new FilterData();
			QueryResult query = connection.multiRequest(15,
				new GenericFilter (key, data, "filter>\"" + key.getName() + "\"", 100));
			while (query.result == 0 && query.size() > 0) {
				for (G2Record filter : (Iterable<G2Record>) query) {
					key = (FilterKey) filter.key;
					data = (FilterData) filter.data;
                  			if (key.getName().charAt(0) != '[') {
                  				Util.addItem(filterList, Util.pad(key.getName(), 20, ' ', false), 20);
                  			}
                		}

				query = connection.multiRequest(15,
					new GenericFilter (key, data, "filter>\"" + key.getName() + "\"", 100));
			}
		} catch (RemoteException e) {
			System.err.println("(TestSc:loadFilterList):");
			e.printStackTrace();
		}
	}

	/**
	 * Loads and updates the retrieval time table and list.
	 */
	private void loadRetrievalTime() {
		// Rebuilds the retrieval table and adds each time to both combo boxes. It reads the FIRST
		// record, then pages of 100 with a time greater than the last one read. Finally it makes
		// sure an End of Day entry exists, inserted in time order.
		try {
			synchronized (rtTableModel) {
				RetrievalTimeKey key = new RetrievalTimeKey();
			    	RetrievalTimeData data = new RetrievalTimeData();
				rtTableModel.setRowCount(0);
				RemoteRecord record = connection.remoteRequest(
					6, DatabaseMethod.FIRST, key, data);
				if (record.result == 0) {
					key = (RetrievalTimeKey) record.key;
					data = (RetrievalTimeData) record.data;
					Object[] row = new Object[3];
					row[0] = Boolean.TRUE;
					row[1] = new TimeObject(key.getTime(), false);
					row[2] = data.getDesc().trim();
					rtTableModel.addRow(row);
					startTimeField.addItem(new RetrievalTimeItem(key.getTime(), data.getDesc().trim()));
					stopTimeField.addItem(new RetrievalTimeItem(key.getTime(), data.getDesc().trim()));
					QueryResult query = connection.multiRequest(6,
						new GenericFilter(key, data, "time > " + key.getTime(), 100));
					while (query.result == 0 && query.size() > 0) {
						for (G2Record time : (Iterable<G2Record>) query) {
							key = (RetrievalTimeKey) time.key;
							data = (RetrievalTimeData) time.data;
							row[0] = Boolean.TRUE;
							row[1] = new TimeObject(key.getTime(), false);
							row[2] = data.getDesc().trim();
							rtTableModel.addRow(row);
							startTimeField.addItem(new RetrievalTimeItem(key.getTime(), data.getDesc().trim()));
							stopTimeField.addItem(new RetrievalTimeItem(key.getTime(), data.getDesc().trim()));
						}

						query = connection.multiRequest(6,
							new GenericFilter(key, data, "time > " + key.getTime(), 100));
					}
				}
			}

			int endOfDay = getEndOfDay();
			RetrievalTimeItem endItem = new RetrievalTimeItem ((short) endOfDay, getMsg("End of Day"));
			// Combo items compare by minute, so a retrieval time already at the end-of-day minute
			// counts as present, and no End of Day row is added.
			int index = ((DefaultComboBoxModel) startTimeField.getModel()).getIndexOf(endItem);

			if (index < 0) {
				startTimeField.addItem(endItem);
				stopTimeField.addItem(endItem);
				Object[] row = new Object[3];
				row[0] = Boolean.TRUE;
				row[1] = new TimeObject(endOfDay, true);
				row[2] = getMsg("End of Day");
				int size = rtTableModel.getRowCount();
				for (int i = 0; i < size; i++) {
					if (endOfDay < ((TimeObject) rtTableModel.getValueAt(i, 1)).getTime()) {
						size = i;
						break;
					}
				}
				rtTableModel.insertRow(size, row);
			}
		} catch (RemoteException e) {
			System.err.println("(Report:loadRetrievalTimeList):");
			e.printStackTrace();
		}
	}

	/**
	 * Creates a table based on the passed filter table.
	 *
	 * @param data the <code>FilterData</code> to create the table from.
	 */
	private void loadTable(FilterData data) {
		// Fills the where table from a saved filter, one row per entry, until ten rows exist or a
		// zero logical code is reached.
		String temp = null;
		String valueText = null;
		int count = 0;
		// Selects where without firing itemStateChanged, which would otherwise add its own extra
		// row and disable the boxes.
		synchronized (whereCheckbox) {
			whereCheckbox.removeItemListener(this);
			whereCheckbox.setSelected(true);
			whereCheckbox.addItemListener(this);
    	}

		do {
			addWhereRow();
			switch (data.getField(count)) {
			case 0: temp = fieldItems[BLENDER].name; break;
			case 1: temp = fieldItems[LINE].name; break;
			case 2: temp = fieldItems[RECIPE].name; break;
			case 3: temp = fieldItems[LINE_OPER].name; break;
			case 4: temp = fieldItems[WOR_ORDER].name; break;
			case 5: temp = fieldItems[OPERATOR].name; break;
			// Any other field code is a retrieval time stored as minutes and shown as h:mm; for
			// example, 390 becomes 6:30. A value that is not a number leaves valueText null, so
			// the raw value is used.
			default:
				temp = fieldItems[FORMULA].name;
				try {
					int min = Integer.parseInt(data.getValue(count).trim());
					valueText = "" + min / 60 + ":" + Util.pad("" + (min % 60), 2, '0', false);
				} catch (NumberFormatException e) { }
			}

			((ComboCell)tableModel.getValueAt(count, 0)).setSelectedItem(temp);

			temp = LogicalNode.getComparisonName(data.getLogical(count));
			((ComboCell)tableModel.getValueAt(count, 1)).setSelectedItem(temp);

			if (valueText == null) {
				valueText = data.getValue(count).trim();
			}

			tableModel.setValueAt(valueText, count, 2);

			switch (data.getConnector(count)) {
			case END: temp = getMsg("END");  break;
			case AND: temp = getMsg("AND");  break;
			default:  temp = getMsg("OR");   break;
			}

			((ComboCell)tableModel.getValueAt(count, 3)).setSelectedItem(temp);
			// Reset so the next row does not reuse this row's formatted time.
			valueText = null;
			count++;
		} while (count < 10 && data.getLogical (count) != 0);
  	}

	/**
	 * Displays a filter list box.
	 */
	private void showFButton_Clicked() {
		filterPane.setVisible(!filterPane.isVisible());
    	}

	/**
	 * Sets up this screen's database connection.
	 * @param connection the connection to the database.
	 */
	public final void setRemoteServer (ServerConnection connection) {
		// Resets the screen and closes every open report window before switching connections. The
		// lists load only over a valid connection.
		clearButton_Clicked();
		for (WindowCloseActionListener list : listeners) {
			list.closeWindow(new WindowCloseActionEvent(this));
		}
		listeners.clear();

		this.connection = connection;
		if (connection.isValid()) {
			loadFilterList();
			loadRetrievalTime();
		}
	}

	/**
	 * Listens for changes to the choice boxes and check boxes.  A change of
	 * the first choice box hides the filter list.
	 */
	public void itemStateChanged(ItemEvent ev) {
		ItemSelectable is = ev.getItemSelectable();

		// The field 1 has saved the new selected field. Adjust field 2 accordingly.
		if (is == field1) {
			// A new first choice discards the later choices and hides the filter list.
			filterPane.setVisible(false);
			reSelectRetrievalTime();
			field2.setEnabled(false);
			field2.removeAllItems();
			field3.setEnabled(false);
			field3.removeAllItems();
			if (field1.getSelectedIndex() > 0) {
				FieldOption.adjustFieldChoices(field1, field2, field3, 1, fieldItems);
			}

		} else if (is == field2) {
			// getSelectedItem is null while the box is being emptied, so that event is skipped.
			if (field2.getSelectedItem() != null) {
				reSelectRetrievalTime();
			}
			field3.setEnabled(false);
			field3.removeAllItems();
			if (field2.getSelectedIndex() > 0) {
				FieldOption.adjustFieldChoices(field1, field2, field3, 2, fieldItems);
			}

		} else if (is == field3) {
			if (field3.getSelectedItem() != null) {
				reSelectRetrievalTime();
			}

		} else if (is == whereCheckbox) {
			// Where mode locks the grouping boxes and starts the table with one row. Leaving it
			// clears the table and re-enables each box whose predecessor holds a real choice.
			if (whereCheckbox.isSelected()) {
				field1.setEnabled(false);
				field2.setEnabled(false);
				field3.setEnabled(false);
				addWhereRow();
			} else {
				clearWhereTable();
				field1.setEnabled(true);
				if (field1.getSelectedIndex() != 0) {
					field2.setEnabled(true);
				}
				if (field2.getItemCount() > 0 && field2.getSelectedIndex() != 0) {
					field3.setEnabled(true);
				}
			}
		} else if (is == timeCheckbox) {
			// The time boxes follow the check box.
			startTimeField.setVisible(timeCheckbox.isSelected());
			stopTimeField.setVisible(timeCheckbox.isSelected());
    		}
	}

	public void mouseExited(MouseEvent ev) {
	}

	public void mousePressed(MouseEvent ev) {
	}

	public void mouseEntered(MouseEvent ev) {
	}

	public void mouseClicked(MouseEvent ev) {
	}

	/**
	 * This method decides which of the text fields was clicked and then
	 * displays the calendar associated with the field, if no other calendar
	 * is currently visible.
	 * @param ev mouse released event.
	 */
	public void mouseReleased(MouseEvent ev) {
		// Opening a calendar hides the time boxes, which lie under it.
		Component source = ev.getComponent();
		if ((source == startDateField) && (!startDate.isVisible()))	{
			startDate.setVisible(true);
			startTimeField.setVisible(false);
			stopTimeField.setVisible(false);
		} else if ((source == stopDateField) && (!stopDate.isVisible())) {
			stopDate.setVisible(true);
			startTimeField.setVisible(false);
			stopTimeField.setVisible(false);
		}	

		// Once a click on a calendar has left it hidden, the chosen date is copied to its label.
		// The time boxes come back if times are on.
		if (source == startDate && (!startDate.isVisible())) {
			startDateField.setText(startDate.formatDate(dateFormatIndex));
			startDate.setVisible(false);
			if (timeCheckbox.isSelected()) {
				startTimeField.setVisible(true);
				stopTimeField.setVisible(true);
			}
		} else if (source == stopDate && (!stopDate.isVisible())) {
			stopDateField.setText(stopDate.formatDate(dateFormatIndex));
			stopDate.setVisible(false);
			if (timeCheckbox.isSelected()) {
				startTimeField.setVisible(true);
				stopTimeField.setVisible(true);
			}
		}
	}

	/**
	 * Listens for changes to the where table.
	 * If the end has moved, erase the extra rows.
	 * If the end has moved away from the last line, add a row.
	 */
	public void editingStopped(ChangeEvent ev) {
		// Only connector edits matter. A non-END connector on the last row adds a row, and END on
		// an earlier row cuts every row after it; for example, five rows with END set on row 1
		// leave two rows.
		JComboBoxCellEditor editor = (JComboBoxCellEditor)ev.getSource();	// get the editor
		if (editor.column != COLUMN) return;
		ComboCell newValue = (ComboCell)editor.getCellEditorValue(); // get new value
		if ((editor.row == tableModel.getRowCount() - 1) && (!newValue.getSelectedItem().equals(getMsg("END")))) {
			addWhereRow ();
		} else if (getMsg("END").equals(newValue.getSelectedItem())) {
			if (editor.row >= tableModel.getRowCount() - 1) return;
			tableModel.setRowCount(editor.row + 1);
		}
	}

	public void editingCanceled(ChangeEvent ev) {}

	private static String getMsg(String text) {
		// Looks up display text in message group 15. Comparisons against combo text go through the
		// same lookup, so stored and compared strings match.
		return G2Client.getText ((short) 15, text);
	}

	/**
	 * Retrieval table cell holding minutes since midnight, an end-of-day flag and h:mm text.
	 * Equality uses the minute only.
	 */
	private final class TimeObject {
		private final int time;
		private final boolean isEOD;
		private final String text;

		TimeObject(int time, boolean isEOD) {
			this.time = time;
			this.isEOD = isEOD;
			// Always 24-hour text whatever timeFormat holds; for example, 870 gives 14:30.
			text = String.format("%d:%02d", this.time / 60, this.time % 60);
		}

		public int getTime() { return time; }
		boolean isEndOfDay() { return isEOD; }

		/**
		 * Returns the time string.
		 * @return the time string.
		 */
		@Override
		public String toString() { return text; }

		/**
		 * Returns true if <code>obj</code> is instance of <code>TimeObject</code>
		 * and <code>obj</code> has the same time as this object. Otherwise return
		 * false.
		 * @param obj another <code>TimeObject</code> to be compared.
		 * @return <code>true</code> if <code>obj</code> is instance of <code>TimeObject</code>
		 * and <code>obj</code> has the same time as this object. Otherwise return
		 * <code>false</code>.
		 */
		@Override
		public boolean equals(Object obj) {
			return (obj instanceof TimeObject && ((TimeObject) obj).time == time);
		}
	}

	/**
	 * The objects from this class are contained in the combo boxes
	 * so both the start and stop boxes contain the same information.
	 */
	private class RetrievalTimeItem {
		private final short minSinceMidnight;
		String desc;
		private final String value;

		RetrievalTimeItem (short minSinceMidnight, String description) {
			this.minSinceMidnight = minSinceMidnight;
			desc = description.trim();
            // value is fixed at construction, while toString formats again, so the shown text
            // follows later timeFormat changes.
            this.value = formatValue();
		}

		private String formatValue() {
			if (timeFormat == 1) {
				// 24-hour text with the hour space-padded: 870 gives 14:30 and 390 gives " 6:30".
				return String.format("%2d:%02d", minSinceMidnight/60, minSinceMidnight%60);
		    }
			// On the 12-hour clock, 0 shows as "12:00 AM" and 780 as " 1:00 PM". The text follows
			// the current time format.
			boolean pm = (minSinceMidnight >= 12*60);
			int time = minSinceMidnight % (12*60);
			return String.format("%2d:%02d %s", time < 60 ? 12 : time/60, time%60, pm ? "PM" : "AM");
		}

		/**
		 * Returns the value of the string representation of this object.
		 * @return Returns the value of the string representation of this object.
		 */
		@Override
		public String toString () {
			return formatValue() + " " + desc;
		}

		/**
		 * Returns the minutes since midnight.
		 * @return the minutes since midnight.
		 */
		public short getTime() {
			return minSinceMidnight;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality by minute only lets the combo models find an item after its description
			// changes.
			return obj instanceof RetrievalTimeItem &&
				((RetrievalTimeItem) obj).minSinceMidnight == minSinceMidnight;
		}
	}
}
