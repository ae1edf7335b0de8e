/*
 * Internal frame for browsing, purging and reporting on AIMS history records that live on a remote
 * server. Every query goes through remoteServer.multiRequest in pages of MAX_RECORDS. The table
 * holds raw values in QtyCell and DateCell objects, so a change of unit or format only needs a
 * re-render. A report first fills the local aimsInventory Pds file, through createDatabase when
 * the material filter is checked or createNewDB otherwise, then passes it to
 * AIMSHistoryReportLoader. All user actions arrive through mouseReleased, and setRemoteServer must
 * run first because it supplies remoteServer, clientId and endOfDay.
 */
package dac.screens;

import com.peldalin.gg.client.DatePanelCreator;
import com.peldalin.gg.client.Utils;

import dac.G2Prefs;
import dac.awt.DatePanel;
import dac.awt.SizedTextField;
import dac.awt.WindowCloseActionEvent;
import dac.awt.WindowCloseActionListener;
import dac.data.AIMSHistoryData;
import dac.data.AIMSHistoryKey;
import dac.data.AimsInventoryData;
import dac.data.AimsInventoryKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.InventoryData;
import dac.data.InventoryKey;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.Pds;
import dac.data.SecurityData;
import dac.data.SecurityKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.filters.AIMSHistoryFilter;
import dac.data.filters.AIMSInventoryFilter;
import dac.data.filters.AIMSInventoryFilter2;
import dac.data.filters.AIMSMaterialFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.reports.AIMSHistoryReportLoader;
import dac.reports.ReportMetrics;
import dac.reports.Reporter;
import dac.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class AIMSHistory extends JInternalFrame implements Screen, MouseListener
{
	private static final long     serialVersionUID        = -3368489266249798531L;
	/**
	 * Name of the local Pds file that both createDatabase and createNewDB write into each time a
	 * report starts; the two methods share this one file name.
	 */
	private static final String   AIMS_INVENTORY_FILENAME = "aimsInventory";
	/**
	 * Table column count. Columns 0 to 2 hold trimmed text, 3 and 4 hold QtyCell, and 5 and 6 hold
	 * DateCell. purgeButton_Clicked casts cells by exactly these indexes, so any change to the
	 * column order must be matched there.
	 */
	private static final int      COLUMNS                 = 7;
	/**
	 * Page size for every paged server query. A page shorter than this is treated as the last one,
	 * and loadRecords enables Load More only when a page comes back with at least this many rows.
	 */
	private static final int      MAX_RECORDS             = 100;
	/**
	 * Footer height assigned to the report page metrics just before the Reporter is built.
	 */
	private static final int      FOOT_HEIGHT             = 20;

	private RemoteServer          remoteServer;
	private RemoteClientId        clientId;
	private JLabel                startDateField;
	private JLabel                stopDateField;
	private JCheckBox             showRecordCheckbox;

	private JTable                table;
	private JScrollPane           scrollPane;

	private DefaultTableModel     tableModel;
	private JButton               clearButton;
	private JButton               loadRecordButton;
	private JButton               loadMoreButton;
	private JButton               purgeButton;
	private JButton               reportButton;
	private JRadioButton          addButton;
	private JRadioButton          deductButton;
	private JCheckBox             matCodeCheckbox;
	private JCheckBox             poCheckbox;
	private JCheckBox             supplierCheckbox;
	private DatePanel             startDate;
	private DatePanel             stopDate;
	private SizedTextField        matCodeField;
	private SizedTextField        poField;
	private SizedTextField        supplierField;

	/**
	 * Unit suffix, with a leading space, appended by QtyCell.toString; getMultiplier sets it
	 * together with multiplier.
	 */
	private String                unitAb;

	/**
	 * Format index used whenever a DatePanel date is copied into startDateField or stopDateField.
	 * It starts from the client setting and is replaced by setup updates with id 1.
	 */
	private int                   dateFormatIndex;
	/**
	 * Weight unit code. getMultiplier turns it into multiplier and unitAb, and the report loader
	 * receives it unchanged.
	 */
	private int                   wtUnit;

	/**
	 * Day boundary offset in milliseconds, read as minutes from setup key 5 and multiplied by
	 * 60000; for example 360 minutes gives 21600000. It is added to the picker dates to form the
	 * query range, and it places each record into a day bucket in the report files.
	 */
	private long                  endOfDay;
	/**
	 * Inventory level taken from the first type 1 inventory record in createDatabase.
	 * reportButton_Clicked resets it to 0 before every report, so it stays 0 unless such a record
	 * arrives.
	 */
	private long                  inventory;
	/**
	 * Time of the first inventory record the server returns for a FIRST request, or 0 when that
	 * request fails. createDatabase measures its ten-day blocks from it.
	 */
	private long                  firstLogTime;
	/**
	 * Factor that turns a stored quantity into the display unit; QtyCell multiplies by it each
	 * time it renders.
	 */
	private double                multiplier;

	/**
	 * English-locale formatter fixed at exactly two decimals, so quantities show the same way
	 * whatever the default locale is.
	 */
	private NumberFormat          nf2;

	/**
	 * Non-static because toString reads the outer nf2, multiplier and unitAb on every render.
	 * Changing the unit and firing tableDataChanged therefore re-renders rows without reloading
	 * them. For example, qty 123456 with multiplier 0.0001 shows "12.35 kgs".
	 */
	private final class QtyCell
	{
		private final long qty;

		QtyCell(long q)
		{
			qty = q;
		}

		@Override
		public String toString()
		{
			return nf2.format(qty * multiplier) + unitAb;
		}

		long getQty()
		{
			return qty;
		}
	}

	/**
	 * Holds epoch milliseconds so purgeButton_Clicked can read the exact value back. Display uses
	 * the default locale date-time format, applied on every render.
	 */
	private static final class DateCell
	{
		private long date;

		DateCell(long d)
		{
			date = d;
		}

		@Override
		public String toString()
		{
			return DateFormat.getDateTimeInstance().format(new Date(date));
		}

		public void setDate(long d)
		{
			date = d;
		}

		public long getDate()
		{
			return date;
		}
	}

	/**
	 * Key of the last row of the most recent full page. loadMoreRecords resumes strictly after its
	 * date, and only a full page replaces it.
	 */
	private AIMSHistoryKey                      lastKey       = new AIMSHistoryKey();

	/**
	 * oldDB is filled by createNewDB and database by createDatabase, both on the aimsInventory
	 * file. The report loader receives both; the one not rebuilt for the current report keeps
	 * whatever value it had before.
	 */
	private Pds                                 oldDB;
	private Pds                                 database;
	/**
	 * Open report windows. setRemoteServer closes and clears them, and each window removes itself
	 * from this vector when it is closing.
	 */
	private final Vector<WindowCloseActionListener> listeners = new Vector<WindowCloseActionListener>();

	public AIMSHistory(String name)
	{
		// The four flags make the internal frame resizable, closable, maximizable and iconifiable.
		super(name, true, true, true, true);

		// Null layout: every component is placed by the setBounds calls further down.
		getContentPane().setLayout(null);

		dateFormatIndex = G2Client.get().getDateFormat();

		Calendar calendar = Calendar.getInstance();
		// Shifts the local clock by the server time offset so both date pickers start at the
		// server's current time.
		calendar.setTimeInMillis(calendar.getTimeInMillis() + G2Client.getServerTimeOffSet());

		startDate = DatePanelCreator.getInstance(calendar);
		stopDate = DatePanelCreator.getInstance(calendar);

		showRecordCheckbox = new JCheckBox(getMsg("Show Records"), false);

		JLabel startDateLabel = new JLabel(getMsg("Start Date"));
		JLabel stopDateLabel = new JLabel(getMsg("Stop Date"));
		JLabel filterLabel = new JLabel(getMsg("Filtered by"));

		startDateField = new JLabel(startDate.formatDate(dateFormatIndex), JLabel.CENTER);
		stopDateField = new JLabel(stopDate.formatDate(dateFormatIndex), JLabel.CENTER);

		// Read-only model, because rows change only through load, load-more, purge and clear.
		tableModel = new DefaultTableModel()
		    {
			    private static final long serialVersionUID = 6141671425460442688L;

			    @Override
			    public boolean isCellEditable(int row, int col)
			    {
				    return false;
			    };
		    };
		table = new JTable(tableModel);
		String[] columnNames = new String[COLUMNS];
		columnNames[0] = getMsg("Material Code");
		columnNames[1] = getMsg("P.O");
		columnNames[2] = getMsg("Supplier");
		columnNames[3] = getMsg("quantity ordered");
		columnNames[4] = getMsg("quantity received");
		columnNames[5] = getMsg("date ordered");
		columnNames[6] = getMsg("date received");
		table.setFont(G2Prefs.TABLE_FONT);
		table.setRowSelectionAllowed(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getTableHeader().setReorderingAllowed(false);
		for(int i = 0; i < COLUMNS; i++)
		{
			tableModel.addColumn(columnNames[i]);
		}

		// A single right-aligned renderer is shared by the quantity and date columns. Setting the
		// alignment after assigning it still takes effect because every column refers to this one
		// object.
		DefaultTableCellRenderer right = new DefaultTableCellRenderer();
		table.getColumn(columnNames[3]).setCellRenderer(right);
		table.getColumn(columnNames[4]).setCellRenderer(right);
		table.getColumn(columnNames[5]).setCellRenderer(right);
		table.getColumn(columnNames[6]).setCellRenderer(right);
		right.setHorizontalAlignment(SwingConstants.RIGHT);

		JPanel buttonPanel = new JPanel(new BorderLayout());
		JPanel reportJPanel = new JPanel(null);
		JPanel clearJPanel = new JPanel();
		JPanel loadJPanel = new JPanel();
		JPanel loadMoreJPanel = new JPanel();
		JPanel purgeJPanel = new JPanel();

		clearJPanel.setOpaque(false);
		clearButton = new JButton(getMsg("Clear"));
		loadRecordButton = new JButton(getMsg("Load Records"));
		loadMoreButton = new JButton(getMsg("Load More Records"));
		purgeButton = new JButton(getMsg("Purge"));
		reportButton = new JButton(getMsg("Begin Report"));
		addButton = new JRadioButton(getMsg("Addition"));
		deductButton = new JRadioButton(getMsg("Deduction"));
		matCodeCheckbox = new JCheckBox(getMsg("Material Code"), false);
		poCheckbox = new JCheckBox(getMsg("P.O"), false);
		supplierCheckbox = new JCheckBox(getMsg("Supplier"), false);
		matCodeField = new SizedTextField(20);
		poField = new SizedTextField(20);
		supplierField = new SizedTextField(20);

		// Minimum column width is the header text width plus 20 pixels of padding, so
		// AUTO_RESIZE_OFF never clips a header.
		FontMetrics fm = table.getFontMetrics(table.getFont());
		for(int i = 0; i < COLUMNS; i++)
		{
			int width = fm.stringWidth(columnNames[i]) + 20;
			table.getColumn(table.getColumnName(i)).setMinWidth(width);
		}

		scrollPane = new JScrollPane(table);
		// The table stays hidden until Show Records is ticked; see showRecord_Clicked.
		scrollPane.setVisible(false);

		// clr[0] becomes the background and clr[1] the foreground of this screen, chosen by the
		// two id arrays passed in.
		Color[] clr = G2Client.get().getColors(new int[]
			{ 2000063, 2000066 }, new int[]
			{ SetupData.AIMSHISTORY_BG, SetupData.AIMSHISTORY_FG });

		getContentPane().setBackground(clr[0]);
		getContentPane().setForeground(clr[1]);

		showRecordCheckbox.setOpaque(false);
		matCodeCheckbox.setOpaque(false);
		poCheckbox.setOpaque(false);
		supplierCheckbox.setOpaque(false);
		addButton.setOpaque(false);
		deductButton.setOpaque(false);
		showRecordCheckbox.setBackground(getBackground());
		matCodeCheckbox.setBackground(getBackground());
		poCheckbox.setBackground(getBackground());
		supplierCheckbox.setBackground(getBackground());
		clearJPanel.setBackground(getBackground());
		buttonPanel.setBackground(getBackground());
		addButton.setBackground(getBackground());
		deductButton.setBackground(getBackground());
		startDateField.setBackground(G2Prefs.FIELD_BG);
		stopDateField.setBackground(G2Prefs.FIELD_BG);

		startDateLabel.setBounds(10, 35, 110, 25);
		stopDateLabel.setBounds(10, 65, 110, 25);
		startDateField.setBounds(120, 35, 90, 25);
		stopDateField.setBounds(120, 65, 90, 25);
		showRecordCheckbox.setBounds(10, 105, 120, 25);
		scrollPane.setBounds(10, 140, 600, 292);
		buttonPanel.setBounds(10, 440, 600, 35);
		reportJPanel.setBounds(10, 490, 600, 45);
		clearJPanel.setBounds(460, 95, 150, 35);
		filterLabel.setBounds(10, 5, 100, 25);
		matCodeCheckbox.setBounds(240, 35, 100, 25);
		poCheckbox.setBounds(440, 35, 70, 25);
		supplierCheckbox.setBounds(240, 65, 90, 25);
		matCodeField.setBounds(340, 35, 90, 25);
		poField.setBounds(510, 35, 90, 25);
		supplierField.setBounds(340, 65, 90, 25);
		reportButton.setBounds(390, 5, 200, 30);
		addButton.setBounds(20, 2, 180, 20);
		deductButton.setBounds(20, 24, 180, 20);

		clearButton.setFont(G2Prefs.BUTTON_FONT);
		loadRecordButton.setFont(G2Prefs.BUTTON_FONT);
		loadMoreButton.setFont(G2Prefs.BUTTON_FONT);
		purgeButton.setFont(G2Prefs.BUTTON_FONT);
		reportButton.setFont(G2Prefs.BUTTON_FONT);
		addButton.setFont(G2Prefs.BUTTON_FONT);
		deductButton.setFont(G2Prefs.BUTTON_FONT);
		startDateField.setFont(G2Prefs.FIELD_FONT);
		stopDateField.setFont(G2Prefs.FIELD_FONT);
		startDateLabel.setFont(G2Prefs.LABEL_FONT);
		stopDateLabel.setFont(G2Prefs.LABEL_FONT);
		filterLabel.setFont(G2Prefs.LABEL_FONT);

		showRecordCheckbox.setForeground(clr[1]);
		matCodeCheckbox.setForeground(clr[1]);
		poCheckbox.setForeground(clr[1]);
		supplierCheckbox.setForeground(clr[1]);
		filterLabel.setForeground(clr[1]);
		reportJPanel.setForeground(clr[1]);
		addButton.setForeground(clr[1]);
		deductButton.setForeground(clr[1]);
		startDateField.setForeground(G2Prefs.FIELD_FG);
		stopDateField.setForeground(G2Prefs.FIELD_FG);
		startDateField.setOpaque(true);
		stopDateField.setOpaque(true);

		wtUnit = G2Client.get().getWeightUnit();
		// Must run before any QtyCell renders, since toString reads multiplier and unitAb.
		getMultiplier(wtUnit);

		getContentPane().add(startDateField);
		getContentPane().add(stopDateField);
		getContentPane().add(startDateLabel);
		getContentPane().add(stopDateLabel);
		
		getContentPane().add(startDate);
		getContentPane().add(stopDate);
		
		getContentPane().add(showRecordCheckbox);
		getContentPane().add(scrollPane);
		getContentPane().add(clearJPanel);
		getContentPane().add(buttonPanel);
		getContentPane().add(reportJPanel);
		getContentPane().add(filterLabel);
		getContentPane().add(matCodeCheckbox);
		getContentPane().add(poCheckbox);
		getContentPane().add(supplierCheckbox);
		getContentPane().add(matCodeField);
		getContentPane().add(poField);
		getContentPane().add(supplierField);

		buttonPanel.add(loadJPanel, BorderLayout.WEST);
		buttonPanel.add(loadMoreJPanel, BorderLayout.CENTER);
		buttonPanel.add(purgeJPanel, BorderLayout.EAST);
		clearJPanel.add(clearButton);
		loadJPanel.add(loadRecordButton);
		loadMoreJPanel.add(loadMoreButton);
		purgeJPanel.add(purgeButton);
		reportJPanel.add(addButton);
		reportJPanel.add(deductButton);
		reportJPanel.add(reportButton);

		loadJPanel.setBackground(getContentPane().getBackground());
		loadMoreJPanel.setBackground(getContentPane().getBackground());
		purgeJPanel.setBackground(getContentPane().getBackground());
		scrollPane.getViewport().setBackground(scrollPane.getParent().getBackground());
		// The report strip gets an adjusted shade of the background so it stands apart from the
		// rest of the screen.
		reportJPanel.setBackground(Utils.adjustColor(clr[0]));

		nf2 = NumberFormat.getInstance(Locale.ENGLISH);
		nf2.setMinimumFractionDigits(2);
		nf2.setMaximumFractionDigits(2);
		// Initial state: the load buttons and filter fields are hidden and disabled, and the date
		// pickers are hidden until a date label is clicked.
		loadMoreButton.setVisible(false);
		loadRecordButton.setVisible(false);
		matCodeField.setVisible(false);
		poField.setVisible(false);
		supplierField.setVisible(false);
		matCodeField.setEnabled(false);
		poField.setEnabled(false);
		supplierField.setEnabled(false);
		deductButton.setSelected(false);
		addButton.setSelected(false);
		startDateLabel.setForeground(startDateLabel.getParent().getForeground());
		stopDateLabel.setForeground(stopDateLabel.getParent().getForeground());

		startDate.setVisible(false);
		stopDate.setVisible(false);

		// Every control reports to this frame as a MouseListener, and mouseReleased tells them
		// apart by component identity.
		showRecordCheckbox.addMouseListener(this);

		matCodeCheckbox.addMouseListener(this);
		poCheckbox.addMouseListener(this);
		supplierCheckbox.addMouseListener(this);

		clearButton.addMouseListener(this);
		loadRecordButton.addMouseListener(this);
		loadMoreButton.addMouseListener(this);
		purgeButton.addMouseListener(this);

		startDateField.addMouseListener(this);
		stopDateField.addMouseListener(this);
		startDate.addMouseListener(this);
		stopDate.addMouseListener(this);

		table.addMouseListener(this);

		reportButton.addMouseListener(this);

		addButton.addMouseListener(this);
		deductButton.addMouseListener(this);

		// Registers for setup and security change notifications, which arrive in
		// databaseActionPerformed.
		G2Client.get().addDatabaseListener(this);
	}

	/**
	 * Appends one row. The text values are trimmed, so material, po and supplier must not be null,
	 * because trim on null throws a NullPointerException. Quantities and dates are stored as cell
	 * objects rather than strings, which keeps the raw values for purging and re-rendering.
	 */
	private void addToTable(String material, String po, String supplier, QtyCell qtyOrdered, QtyCell qtyRecieved,
	        DateCell inDate, DateCell outDate)
	{
		Object[] rowData = new Object[COLUMNS + 1];

		rowData[0] = material.trim();
		rowData[1] = po.trim();
		rowData[2] = supplier.trim();
		rowData[3] = qtyOrdered;
		rowData[4] = qtyRecieved;
		rowData[5] = inDate;
		rowData[6] = outDate;

		tableModel.addRow(rowData);
	}

	/**
	 * Addition and the text filters exclude each other here. Selecting Addition unticks the
	 * material, PO and supplier checkboxes, hides and disables their fields, and deselects
	 * Deduction. The if/else leaves Addition in the state the click left it.
	 */
	private void addButton_Clicked()
	{
		if(!addButton.isSelected())
		{
			addButton.setSelected(false);
		}
		else
		{
			addButton.setSelected(true);
		}

		matCodeCheckbox.setSelected(false);
		poCheckbox.setSelected(false);
		supplierCheckbox.setSelected(false);
		deductButton.setSelected(false);
		matCodeField.setVisible(false);
		matCodeField.setEnabled(false);
		poField.setVisible(false);
		poField.setEnabled(false);
		supplierField.setVisible(false);
		supplierField.setEnabled(false);
	}

	/**
	 * Returns the screen to its starting state: no filters, no radio selection, hidden table and
	 * load buttons, and zero rows. The fields are made editable again. setRemoteServer also calls
	 * this on every connection change.
	 */
	private void clearButton_Clicked()
	{
		showRecordCheckbox.setSelected(false);
		matCodeCheckbox.setSelected(false);
		poCheckbox.setSelected(false);
		supplierCheckbox.setSelected(false);
		addButton.setSelected(false);
		deductButton.setSelected(false);
		matCodeField.setVisible(false);
		matCodeField.setEnabled(false);
		matCodeField.setEditable(true);
		poField.setVisible(false);
		poField.setEnabled(false);
		poField.setEditable(true);
		supplierField.setVisible(false);
		supplierField.setEnabled(false);
		supplierField.setEditable(true);
		loadMoreButton.setVisible(false);
		loadRecordButton.setVisible(false);
		scrollPane.setVisible(false);
		addButton.setSelected(false);
		deductButton.setSelected(false);
		tableModel.setRowCount(0);
	}

	/**
	 * Fills the local file for a report on one material, taken from matCodeField. Three server
	 * tables are read in turn: inventory (16), history (13) and material usage (5). Each is paged,
	 * and the next request starts after the last record of the previous page. Every record goes
	 * into a day bucket measured from the ten-day boundary at or before startTime. Afterwards,
	 * adjacent entries with the same bucket, material and log type are merged.
	 */
	private void createDatabase(long startTime, long stopTime)
	{
		try
		{
			boolean flag = false;
			AimsInventoryKey key = new AimsInventoryKey();
			AimsInventoryData data = new AimsInventoryData();
			InventoryKey invKey = new InventoryKey();
			InventoryData invData = new InventoryData();
			String dataDir = G2Client.getDataDir();

			database = new Pds(dataDir, AIMS_INVENTORY_FILENAME, AimsInventoryKey.class, AimsInventoryData.class);
			// When the file already exists, it is created again with create(true), closed and
			// reopened before any insert, so this run writes into a freshly created file.
			if(database.exists())
			{
				database.create(true);
				database.close();
				database = new Pds(dataDir, AIMS_INVENTORY_FILENAME, AimsInventoryKey.class, AimsInventoryData.class);
			}

			Calendar c = Calendar.getInstance();
			// number of whole ten-day blocks between the first log entry and the start date
			long tenDayBlocks = 0;
			// A start before the first log gives 0 blocks. Otherwise integer division rounds down:
			// a start 25 days after firstLogTime gives 2 blocks, so the base is firstLogTime plus
			// 20 days.
			if(startTime < firstLogTime)
			{
				tenDayBlocks = 0;
			}
			else
			{
				tenDayBlocks = (startTime - firstLogTime) / (10 * SetupData.DAY_MILLIS);
			}

			String aimsMatCode = matCodeField.getText();
			// The base minus 1 ms is used because the query compares with a strict ">", so a
			// record exactly on the base is still returned.
			invKey.setTime(firstLogTime + tenDayBlocks * 10 * SetupData.DAY_MILLIS - 1);

			// The date fields are combined into one number by placing each field at its own power
			// of ten and compared with Util.getSQLTime. The upper bound stopTime plus one day
			// takes in the whole stop day, and the material code is escaped before it is quoted.
			String s = " (year  * 10000000000000 + month * 100000000000"
			        + "+ day   * 1000000000"
			        + "+ hour  * 10000000"
			        + "+ minute* 100000"
			        + "+ second* 1000"
			        + "+ millisecond >" + " " + Util.getSQLTime(invKey.getTime()) + ")"
			        + " AND (year * 10000000000000 + month * 100000000000"
			        + "+ day   * 1000000000"
			        + "+ hour  * 10000000"
			        + "+ minute* 100000"
			        + "+ second* 1000"
			        + "+ millisecond <" + " " + Util.getSQLTime(stopTime + SetupData.DAY_MILLIS) + ")"
			        + " AND ( material = " + "\"" + Util.sqlEscape(aimsMatCode) + "\"" + ")";

			QueryResult qr = remoteServer.multiRequest(clientId, 16, new AIMSInventoryFilter(invKey, invData,
			        s, MAX_RECORDS, stopTime + SetupData.DAY_MILLIS, aimsMatCode, -1));

			// Each pass issues the request again with the rebuilt s and with invKey set to the
			// last record read, so the window moves forward page by page until the result fails or
			// comes back empty.
			for(; qr.result == 0 && qr.size() > 0; qr = remoteServer.multiRequest(clientId, 16,
			        new AIMSInventoryFilter(invKey, invData, s, MAX_RECORDS, stopTime + SetupData.DAY_MILLIS, aimsMatCode, -1)))
			{
				Iterator<G2Record> iter = qr.iterator();
				while(iter.hasNext())
				{
					G2Record rec = iter.next();
					invKey = (InventoryKey) rec.key;
					invData = (InventoryData) rec.data;
					c.setTimeInMillis(invKey.getTime());
					// Subtracting the time of day gives midnight of the record's local day.
					long tmp = invKey.getTime()
					        - (c.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000
					                + c.get(Calendar.MINUTE) * 60 * 1000 + c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND));

					// Picks the day boundary the record belongs to. If endOfDay is 6 h, a record
					// at 03:00 on day D is before D 06:00, so it counts under the D-1 06:00
					// boundary; at 07:00 it counts under D 06:00.
					tmp = invKey.getTime() >= tmp + endOfDay ? tmp + endOfDay : tmp + endOfDay - SetupData.DAY_MILLIS;
					// Bucket index is whole days from the base to the boundary: a boundary 3.25
					// days after the base gives index 3.
					key.setIndex((int) ((tmp - (firstLogTime + tenDayBlocks * 10 * SetupData.DAY_MILLIS)) / SetupData.DAY_MILLIS));
					key.setTime(invKey.getTime());
					key.setMatCode(invKey.getMatCode());

					// Only the first type 1 record captures inventory; it and every later type 1
					// record store log 4 with value 0. Type 3 stores a negated amount and type 2
					// the amount as it is, both under log 3.
					if((invData.getType() == 1) && (!flag))
					{
						key.setLog(4);
						data.setValue(0);
						inventory = invData.getInventoryLevel();
						flag = true;
					}
					else if(invData.getType() == 3)
					{
						key.setLog(3);
						data.setValue(0 - invData.getAmount());
						data.setActivity(getMsg("Deduction"));
					}
					else if(invData.getType() == 2)
					{
						key.setLog(3);
						data.setValue(invData.getAmount());
						data.setActivity(getMsg("Addition"));
					}
					else if((invData.getType() == 1) && (flag))
					{
						key.setLog(4);
						data.setValue(0);
					}
					database.insert(key, data);
				}

				// A short page means the server has no more rows in the window, so the loop stops
				// without asking again.
				if(qr.size() < MAX_RECORDS)
				{
					break;
				}
				s = " (year  * 10000000000000 + month * 100000000000"
				        + "+ day   * 1000000000"
				        + "+ hour  * 10000000"
				        + "+ minute* 100000"
				        + "+ second* 1000"
				        + "+ millisecond >" + " " + Util.getSQLTime(invKey.getTime()) + ")"
				        + " AND (year * 10000000000000 + month * 100000000000"
				        + "+ day   * 1000000000"
				        + "+ hour  * 10000000"
				        + "+ minute* 100000"
				        + "+ second* 1000"
				        + "+ millisecond <" + " " + Util.getSQLTime(stopTime + SetupData.DAY_MILLIS) + ")"
				        + " AND ( material = " + "\"" + Util.sqlEscape(aimsMatCode) + "\"" + ")";
			}

			// History records become log 1 entries, with time 0, the received quantity as value
			// and the supplier as activity. They are bucketed by their own date in the same way.
			AIMSHistoryKey h = new AIMSHistoryKey();
			AIMSHistoryData hd = new AIMSHistoryData();

			h.setDate(firstLogTime + tenDayBlocks * 10 * SetupData.DAY_MILLIS - 1);
			s = "(year  * 10000000000000 + month * 100000000000"
			        + "+ day   * 1000000000"
			        + "+ hour  * 10000000"
			        + "+ minute* 100000"
			        + "+ second* 1000"
			        + "+ millisecond >" + Util.getSQLTime(h.getDate())
			        + ") AND (year  * 10000000000000 + month * 100000000000"
			        + "+ day   * 1000000000"
			        + "+ hour  * 10000000"
			        + "+ minute* 100000"
			        + "+ second* 1000"
			        + "+ millisecond <" + " " + Util.getSQLTime(stopTime + SetupData.DAY_MILLIS) + ")"
			        + "AND ( material = " + "\"" + Util.sqlEscape(aimsMatCode) + "\"" + ")";

			qr = remoteServer.multiRequest(clientId, 13, new AIMSHistoryFilter(h, hd, s, MAX_RECORDS, stopTime
			        + SetupData.DAY_MILLIS, aimsMatCode, null, null));

			for(; qr.result == 0 && qr.size() > 0; qr = remoteServer.multiRequest(clientId,
			        13, new AIMSHistoryFilter(h, hd, s, MAX_RECORDS, stopTime + SetupData.DAY_MILLIS, aimsMatCode,
			                null, null)))
			{
				Iterator<G2Record> iter = qr.iterator();
				while(iter.hasNext())
				{
					G2Record rec = iter.next();
					h = (AIMSHistoryKey) rec.key;
					hd = (AIMSHistoryData) rec.data;
					c.setTimeInMillis(h.getDate());
					long tmp = h.getDate() - (c.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + c.get(Calendar.MINUTE) * 60 * 1000
					        + c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND));
					tmp = (h.getDate() >= tmp + endOfDay ? tmp + endOfDay : tmp + endOfDay - SetupData.DAY_MILLIS);
					key.setIndex((int) ((tmp - (firstLogTime + tenDayBlocks * 10 * SetupData.DAY_MILLIS)) / SetupData.DAY_MILLIS));
					key.setLog(1);
					key.setTime(0);
					key.setMatCode(h.getMatCode());
					data.setValue(hd.getQtyRecieved());
					data.setActivity(hd.getSupplier());
					database.insert(key, data);
				}

				if(qr.size() < MAX_RECORDS)
				{
					break;
				}
				s = "(year  * 10000000000000 + month * 100000000000"
				        + "+ day   * 1000000000"
				        + "+ hour  * 10000000"
				        + "+ minute* 100000"
				        + "+ second* 1000"
				        + "+ millisecond >" + Util.getSQLTime(h.getDate())
				        + ") AND (year  * 10000000000000 + month * 100000000000"
				        + "+ day   * 1000000000"
				        + "+ hour  * 10000000"
				        + "+ minute* 100000"
				        + "+ second* 1000"
				        + "+ millisecond <" + " " + Util.getSQLTime(stopTime + SetupData.DAY_MILLIS) + ")"
				        + "AND ( material = " + "\"" + Util.sqlEscape(aimsMatCode) + "\"" + ")";
			}

			// Material usage rows must start inside the window, have a stop time after the base
			// and before stop plus one day, have type 1, and match the material. They are bucketed
			// by stop time and stored negated under log 2.
			MaterialUsageKey muk = new MaterialUsageKey();
			MaterialUsageData muData = new MaterialUsageData();
			muk.setStartTime(firstLogTime + tenDayBlocks * 10 * SetupData.DAY_MILLIS - 1);
			s = " (year  * 10000000000000 + month * 100000000000"
			        + "+ day   * 1000000000"
			        + "+ hour  * 10000000"
			        + "+ minute* 100000"
			        + "+ second* 1000"
			        + "+ millisecond >" + " " + Util.getSQLTime(muk.getStartTime()) + ")"
			        + " AND (year  * 10000000000000 + month * 100000000000"
			        + "+ day   * 1000000000"
			        + "+ hour  * 10000000"
			        + "+ minute* 100000"
			        + "+ second* 1000"
			        + "+ millisecond <" + " " + Util.getSQLTime(stopTime + SetupData.DAY_MILLIS) + ")"
			        + " AND ( (stop_year  * 10000000000000 + stop_month * 100000000000"
			        + "+ stop_day * 1000000000"
			        + "+ stop_hour  * 10000000"
			        + "+ stop_minute* 100000"
			        + "+ stop_second* 1000"
			        + "+ stop_millisecond >" + Util.getSQLTime(firstLogTime + tenDayBlocks * 10 * SetupData.DAY_MILLIS) + ")"
			        + " AND (stop_year  * 10000000000000 + stop_month * 100000000000"
			        + "+ stop_day * 1000000000"
			        + "+ stop_hour  * 10000000"
			        + "+ stop_minute* 100000"
			        + "+ stop_second* 1000" + "+ stop_millisecond <" + " " + Util.getSQLTime(stopTime + SetupData.DAY_MILLIS) + ")"
			        + " AND (type = " + 1 + ")" + " AND ( material = " + "\"" + Util.sqlEscape(aimsMatCode) + "\"" + ")";

			qr = remoteServer.multiRequest(clientId, 5, new AIMSMaterialFilter(muk, muData, s, MAX_RECORDS,
			        stopTime + SetupData.DAY_MILLIS, aimsMatCode, -1));

			for(; qr.result == 0 && qr.size() > 0; qr = remoteServer.multiRequest(clientId,
			        5, new AIMSMaterialFilter(muk, muData, s, MAX_RECORDS, stopTime + SetupData.DAY_MILLIS,
			                aimsMatCode, -1)))
			{
				Iterator<G2Record> iter = qr.iterator();
				while(iter.hasNext())
				{
					G2Record rec = iter.next();
					muk = (MaterialUsageKey) rec.key;
					muData = (MaterialUsageData) rec.data;
					c.setTimeInMillis(muData.getStopTime());
					long tmp = muData.getStopTime()
					        - (c.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000
					                + c.get(Calendar.MINUTE) * 60 * 1000 + c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND));
					tmp = (muData.getStopTime() >= tmp + endOfDay ? tmp + endOfDay : tmp + endOfDay - SetupData.DAY_MILLIS);
					key.setIndex((int) ((tmp - (firstLogTime + tenDayBlocks * 10 * SetupData.DAY_MILLIS)) / SetupData.DAY_MILLIS));
					key.setLog(2);
					key.setTime(muData.getStopTime());
					key.setMatCode(muk.getMatCode());
					data.setValue(0 - muData.getMatUsage());
					data.setActivity(getMsg("Mat Usage"));
					database.insert(key, data);
				}

				if(qr.size() < MAX_RECORDS)
				{
					break;
				}
				// The next page starts after the start time of the last usage record read, not
				// after its stop time.
				s = " (year  * 10000000000000 + month * 100000000000"
				        + "+ day   * 1000000000"
				        + "+ hour  * 10000000"
				        + "+ minute* 100000"
				        + "+ second* 1000"
				        + "+ millisecond >" + " " + Util.getSQLTime(muk.getStartTime()) + ")"
				        + " AND (year  * 10000000000000 + month * 100000000000"
				        + "+ day   * 1000000000"
				        + "+ hour  * 10000000"
				        + "+ minute* 100000"
				        + "+ second* 1000"
				        + "+ millisecond <" + " " + Util.getSQLTime(stopTime + SetupData.DAY_MILLIS) + ")"
				        + " AND ( (stop_year  * 10000000000000 + stop_month * 100000000000"
				        + "+ stop_day * 1000000000"
				        + "+ stop_hour  * 10000000"
				        + "+ stop_minute* 100000"
				        + "+ stop_second* 1000"
				        + "+ stop_millisecond >" + Util.getSQLTime(firstLogTime + tenDayBlocks * 10 * SetupData.DAY_MILLIS) + ")"
				        + " AND (stop_year  * 10000000000000 + stop_month * 100000000000"
				        + "+ stop_day * 1000000000"
				        + "+ stop_hour  * 10000000"
				        + "+ stop_minute* 100000"
				        + "+ stop_second* 1000" + "+ stop_millisecond <" + " " + Util.getSQLTime(stopTime + SetupData.DAY_MILLIS) + ")"
				        + " AND (type = " + 1 + ")" + " AND ( material = " + "\"" + Util.sqlEscape(aimsMatCode) + "\"" + ")";
			}

			// Sums adjacent matches into key1. For example, values 5 and -2 under the same bucket,
			// material and log become one row with value 3, keeping key1's time.
			AimsInventoryKey key1 = new AimsInventoryKey();
			AimsInventoryData data1 = new AimsInventoryData();
			AimsInventoryKey key2 = new AimsInventoryKey();
			AimsInventoryData data2 = new AimsInventoryData();
			long n = 1;

			// merge consecutive entries with the same day index, material and log type
			if(database.first(key1, data1))
			{
				while(database.next(key2, data2, n++))
				{
					if((key2.getIndex() == key1.getIndex())
					        && (key2.getMatCode().trim().equals(key1.getMatCode().trim())
					                && (key2.getLog() == key1.getLog())))
					{
						int recIndex = key1.getIndex();
						long recTime = key1.getTime();
						int recLog = key1.getLog();
						String recMatCode = key1.getMatCode();
						long recData = data1.getValue() + data2.getValue();
						database.delete(key1);
						database.delete(key2);
						// Two rows were replaced by one, so the position counter steps back one to
						// stay in line with the shortened file.
						n--;
						key1.setIndex(recIndex);
						key1.setMatCode(recMatCode);
						key1.setTime(recTime);
						key1.setLog(recLog);
						data1.setValue(recData);
						database.write(key1, data1);
					}
					else
					{
						key1.copyFrom(key2);
						data1.copyFrom(data2);
					}
				}
				// Writes the last entry carried in key1 and data1 once the walk ends.
				database.write(key1, data1);
			}
		}
		catch(java.io.IOException e)
		{
			System.err.println("(AimsHistory:createDatabase):");
			e.printStackTrace();
		}
	}

	/**
	 * Fills the local file for a report on all materials. Day buckets are measured from the
	 * end-of-day boundary at or before startDate, so bucket 0 is the first report day. Inventory
	 * (types 2 and 3 only), history and material usage rows are paged in and then merged as in
	 * createDatabase. Unlike createDatabase, deductions and usage are stored as positive values.
	 */
	private void createNewDB(long startDate, long stopDate)
	{
		try
		{
			AimsInventoryKey key = new AimsInventoryKey();
			AimsInventoryData data = new AimsInventoryData();
			InventoryKey ikey = new InventoryKey();
			InventoryData idata = new InventoryData();
			String dataDir = G2Client.getDataDir();

			oldDB = new Pds(dataDir, AIMS_INVENTORY_FILENAME, AimsInventoryKey.class, AimsInventoryData.class);
			if(oldDB.exists())
			{
				oldDB.create(true);
				oldDB.close();
				oldDB = new Pds(dataDir, AIMS_INVENTORY_FILENAME, AimsInventoryKey.class, AimsInventoryData.class);
			}

			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(startDate);

			// Midnight of the start day, moved to its end-of-day boundary as in createDatabase.
			// With a 6 h offset and a 03:00 start, the base is the previous day at 06:00.
			long time = startDate - (c.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + c.get(Calendar.MINUTE) * 60 * 1000
			        + c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND));
			time = startDate >= time + endOfDay ? time + endOfDay : time + endOfDay - SetupData.DAY_MILLIS;
			// One millisecond before startDate so the strict ">" still returns a record at exactly
			// startDate.
			ikey.setTime(startDate - 1);

			String s = " (year  * 10000000000000 + month * 100000000000"
			        + "+ day   * 1000000000"
			        + "+ hour  * 10000000"
			        + "+ minute* 100000"
			        + "+ second* 1000"
			        + "+ millisecond >" + " " + Util.getSQLTime(ikey.getTime()) + ")"
			        + " AND (year  * 10000000000000 + month * 100000000000"
			        + "+ day   * 1000000000"
			        + "+ hour  * 10000000"
			        + "+ minute* 100000"
			        + "+ second* 1000"
			        + "+ millisecond <" + Util.getSQLTime(stopDate + SetupData.DAY_MILLIS) + ")"
			        + "AND ((type = " + 2 + ") OR (type = " + 3 + "))";

			QueryResult qr = remoteServer.multiRequest(clientId, 16, new AIMSInventoryFilter2(ikey, idata, s,
			        MAX_RECORDS, stopDate + SetupData.DAY_MILLIS, null, 2, 3));

			for(; qr.result == 0 && qr.size() > 0; qr = remoteServer.multiRequest(clientId,
			        16, new AIMSInventoryFilter2(ikey, idata, s, MAX_RECORDS, stopDate + SetupData.DAY_MILLIS, null,
			                2, 3)))
			{
				Iterator<G2Record> iter = qr.iterator();
				while(iter.hasNext())
				{
					G2Record rec = iter.next();
					ikey = (InventoryKey) rec.key;
					idata = (InventoryData) rec.data;

					// Types are checked again on the client, so only additions and deductions
					// become log 3 rows even if the server returns more.
					if((idata.getType() == 2) || (idata.getType() == 3))
					{
						c.setTimeInMillis(ikey.getTime());
						long tmp = ikey.getTime()
						        - (c.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000
						                + c.get(Calendar.MINUTE) * 60 * 1000
						                + c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND));
						tmp = ikey.getTime() >= tmp + endOfDay ? tmp + endOfDay : tmp + endOfDay - SetupData.DAY_MILLIS;
						key.setIndex((int) ((tmp - time) / SetupData.DAY_MILLIS));
						key.setLog(3);
						key.setTime(ikey.getTime());
						key.setMatCode(ikey.getMatCode());

						// The sign picks the label and the value is stored as a magnitude: amount
						// -250 becomes 250 "Deduction", and amount 0 counts as an addition.
						if(idata.getAmount() < 0)
						{
							data.setValue(Math.abs(idata.getAmount()));
							data.setActivity(getMsg("Deduction"));
						}
						else if(idata.getAmount() >= 0)
						{
							data.setValue(idata.getAmount());
							data.setActivity(getMsg("Addition"));
						}
						oldDB.insert(key, data);
					}
				}

				if(qr.size() < MAX_RECORDS)
				{
					break;
				}
				s = " (year  * 10000000000000 + month * 100000000000"
				        + "+ day   * 1000000000"
				        + "+ hour  * 10000000"
				        + "+ minute* 100000"
				        + "+ second* 1000"
				        + "+ millisecond >" + " " + Util.getSQLTime(ikey.getTime()) + ")"
				        + " AND (year  * 10000000000000 + month * 100000000000"
				        + "+ day   * 1000000000"
				        + "+ hour  * 10000000"
				        + "+ minute* 100000"
				        + "+ second* 1000"
				        + "+ millisecond <" + Util.getSQLTime(stopDate + SetupData.DAY_MILLIS) + ")"
				        + "AND ((type = " + 2 + ") OR (type = " + 3 + "))";
			}

			AIMSHistoryKey h = new AIMSHistoryKey();
			AIMSHistoryData hd = new AIMSHistoryData();

			h.setDate(startDate - 1);
			s = " (year  * 10000000000000 + month * 100000000000"
			        + "+ day   * 1000000000"
			        + "+ hour  * 10000000"
			        + "+ minute* 100000"
			        + "+ second* 1000"
			        + "+ millisecond >" + Util.getSQLTime(h.getDate())
			        + ") AND (year  * 10000000000000 + month * 100000000000"
			        + "+ day   * 1000000000"
			        + "+ hour  * 10000000"
			        + "+ minute* 100000"
			        + "+ second* 1000"
			        + "+ millisecond <" + Util.getSQLTime(stopDate + SetupData.DAY_MILLIS) + ")";

			qr = remoteServer.multiRequest(clientId, 13, new AIMSHistoryFilter(h, hd, s, MAX_RECORDS, stopDate
			        + SetupData.DAY_MILLIS, null, null, null));

			for(; qr.result == 0 && qr.size() > 0; qr = remoteServer.multiRequest(clientId,
			        13, new AIMSHistoryFilter(h, hd, s, MAX_RECORDS, stopDate + SetupData.DAY_MILLIS, null, null,
			                null)))
			{
				Iterator<G2Record> iter = qr.iterator();
				while(iter.hasNext())
				{
					G2Record rec = iter.next();
					h = (AIMSHistoryKey) rec.key;
					hd = (AIMSHistoryData) rec.data;
					c.setTimeInMillis(h.getDate());
					long tmp = h.getDate() - (c.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + c.get(Calendar.MINUTE) * 60 * 1000
					        + c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND));
					tmp = h.getDate() >= tmp + endOfDay ? tmp + endOfDay : tmp + endOfDay - SetupData.DAY_MILLIS;
					key.setIndex((int) ((tmp - time) / SetupData.DAY_MILLIS));
					key.setLog(1);
					key.setTime(0);
					key.setMatCode(h.getMatCode());
					data.setValue(hd.getQtyRecieved());
					data.setActivity(hd.getSupplier());
					oldDB.insert(key, data);
				}

				if(qr.size() < MAX_RECORDS)
				{
					break;
				}
				s = " (year  * 10000000000000 + month * 100000000000"
				        + "+ day   * 1000000000"
				        + "+ hour  * 10000000"
				        + "+ minute* 100000"
				        + "+ second* 1000"
				        + "+ millisecond >" + Util.getSQLTime(h.getDate())
				        + ") AND (year  * 10000000000000 + month * 100000000000"
				        + "+ day   * 1000000000"
				        + "+ hour  * 10000000"
				        + "+ minute* 100000"
				        + "+ second* 1000"
				        + "+ millisecond <" + Util.getSQLTime(stopDate + SetupData.DAY_MILLIS) + ")";
			}

			MaterialUsageKey muk = new MaterialUsageKey();
			MaterialUsageData muData = new MaterialUsageData();
			// Usage rows must start after startDate - 1, stop before stop plus one day, and have
			// type 1.
			muk.setStartTime(startDate - 1);

			s = " (year  * 10000000000000 + month * 100000000000"
			        + "+ day   * 1000000000"
			        + "+ hour  * 10000000"
			        + "+ minute* 100000"
			        + "+ second* 1000"
			        + "+ millisecond >" + " " + Util.getSQLTime(muk.getStartTime()) + ")"
			        + " AND (year  * 10000000000000 + month * 100000000000"
			        + "+ day   * 1000000000"
			        + "+ hour  * 10000000"
			        + "+ minute* 100000"
			        + "+ second* 1000"
			        + "+ millisecond <" + " " + Util.getSQLTime(stopDate + SetupData.DAY_MILLIS) + ")"
			        + " AND (stop_year  * 10000000000000 + stop_month * 100000000000"
			        + "+ stop_day   * 1000000000"
			        + "+ stop_hour  * 10000000"
			        + "+ stop_minute* 100000"
			        + "+ stop_second* 1000"
			        + "+ stop_millisecond >" + " " + Util.getSQLTime(muData.getStopTime()) + ")"
			        + " AND (stop_year  * 10000000000000 + stop_month * 100000000000"
			        + "+ stop_day   * 1000000000"
			        + "+ stop_hour  * 10000000"
			        + "+ stop_minute* 100000"
			        + "+ stop_second* 1000" + "+ stop_millisecond <" + " " + Util.getSQLTime(stopDate + SetupData.DAY_MILLIS) + ")"
			        + " AND (type = " + 1 + ")";

			qr = remoteServer.multiRequest(clientId, 5, new AIMSMaterialFilter(muk, muData, s, MAX_RECORDS,
			        stopDate + SetupData.DAY_MILLIS, null, 1));

			for(; qr.result == 0 && qr.size() > 0; qr = remoteServer.multiRequest(clientId,
			        5, new AIMSMaterialFilter(muk, muData, s, MAX_RECORDS, stopDate + SetupData.DAY_MILLIS,
			                null, 1)))
			{
				Iterator<G2Record> iter = qr.iterator();
				while(iter.hasNext())
				{
					G2Record rec = iter.next();
					muk = (MaterialUsageKey) rec.key;
					muData = (MaterialUsageData) rec.data;
					c.setTimeInMillis(muData.getStopTime());
					long tmp = muData.getStopTime()
					        - (c.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000
					                + c.get(Calendar.MINUTE) * 60 * 1000 + c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND));
					tmp = muData.getStopTime() >= tmp + endOfDay ? tmp + endOfDay : tmp + endOfDay - SetupData.DAY_MILLIS;
					key.setIndex((int) ((tmp - time) / SetupData.DAY_MILLIS));
					key.setLog(2);
					key.setTime(muData.getStopTime());
					key.setMatCode(muk.getMatCode());
					// Usage is stored positive here, whereas createDatabase stores it negated.
					data.setValue(muData.getMatUsage());
					data.setActivity(getMsg("Mat Usage"));
					oldDB.insert(key, data);
				}
				if(qr.size() < MAX_RECORDS)
				{
					break;
				}
				s = " (year  * 10000000000000 + month * 100000000000"
				        + "+ day   * 1000000000"
				        + "+ hour  * 10000000"
				        + "+ minute* 100000"
				        + "+ second* 1000"
				        + "+ millisecond >" + " " + Util.getSQLTime(muk.getStartTime()) + ")"
				        + " AND (year  * 10000000000000 + month * 100000000000"
				        + "+ day   * 1000000000"
				        + "+ hour  * 10000000"
				        + "+ minute* 100000"
				        + "+ second* 1000"
				        + "+ millisecond <" + " " + Util.getSQLTime(stopDate + SetupData.DAY_MILLIS) + ")"
				        + " AND (stop_year  * 10000000000000 + stop_month * 100000000000"
				        + "+ stop_day   * 1000000000"
				        + "+ stop_hour  * 10000000"
				        + "+ stop_minute* 100000"
				        + "+ stop_second* 1000"
				        + "+ stop_millisecond >" + " " + Util.getSQLTime(muData.getStopTime()) + ")"
				        + " AND (stop_year  * 10000000000000 + stop_month * 100000000000"
				        + "+ stop_day   * 1000000000"
				        + "+ stop_hour  * 10000000"
				        + "+ stop_minute* 100000"
				        + "+ stop_second* 1000" + "+ stop_millisecond <" + " " + Util.getSQLTime(stopDate + SetupData.DAY_MILLIS) + ")"
				        + " AND (type = " + 1 + ")";
			}

			// Same merge as createDatabase: adjacent rows with equal bucket, trimmed material and
			// log are summed into one row.
			AimsInventoryKey key1 = new AimsInventoryKey();
			AimsInventoryData data1 = new AimsInventoryData();
			AimsInventoryKey key2 = new AimsInventoryKey();
			AimsInventoryData data2 = new AimsInventoryData();
			long indexes = 1;

			// merge consecutive entries with the same day index, material and log type
			if(oldDB.first(key1, data1))
			{
				while(oldDB.next(key2, data2, indexes++))
				{
					if((key2.getIndex() == key1.getIndex()) && (key2.getMatCode().trim().equals(key1.getMatCode().trim()))
					        && (key2.getLog() == key1.getLog()))
					{
						int recIndex = key1.getIndex();
						long recTime = key1.getTime();
						int recLog = key1.getLog();
						String recMatCode = key1.getMatCode();
						long ammount = data1.getValue() + data2.getValue();
						oldDB.delete(key1);
						oldDB.delete(key2);
						indexes--;
						key1.setIndex(recIndex);
						key1.setMatCode(recMatCode);
						key1.setTime(recTime);
						key1.setLog(recLog);
						data1.setValue(ammount);
						oldDB.write(key1, data1);
					}
					else
					{
						key1.copyFrom(key2);
						data1.copyFrom(data2);
					}
				}
				oldDB.write(key1, data1);
			}
		}
		catch(java.io.IOException e)
		{
			// Only the stack trace is printed; the report continues with what was written.
			e.printStackTrace();
		}
	}

	/**
	 * Handles setup changes (code 10001) and security changes (code 10) that arrive from the
	 * client.
	 */
	@Override
	public final void databaseActionPerformed(DatabaseAction e)
	{
		int id = e.getDatabaseCode();

		if(id == 10001)
		{
			SetupKey key = (SetupKey) e.getKey();
			SetupData data = (SetupData) e.getData();

			if(e.getMethod().isUpdate())
			{
				// Setup id 1 is the date format. The labels are reformatted from the pickers, so
				// dates already picked keep their value and only change display.
				if(key.getId() == 1)
				{
					dateFormatIndex = data.getInt();
					startDateField.setText(startDate.formatDate(dateFormatIndex));
					stopDateField.setText(stopDate.formatDate(dateFormatIndex));
				}
				else if(key.getId() == 4)
				{
					wtUnit = data.getInt();
					getMultiplier(wtUnit);
					tableModel.fireTableDataChanged();
				}
				else if(key.getId() == 5)
				{
					endOfDay = data.getL() * 60 * 1000;
				}
			}
		}
		else if(id == 10)
		{
			SecurityKey key = (SecurityKey) e.getKey();
			SecurityData data = (SecurityData) e.getData();

			// Only a change to the signed-in user's own security record switches the report
			// button, based on privilege 17.
			if(key.getUserId().trim().equals(G2Client.get().getUserId()))
			{
				reportButton.setEnabled(data.hasPrivilege(17L));
			}
		}
	}

	/**
	 * Deduction excludes Addition and the filter checkboxes. It unticks them but leaves the
	 * visibility and enabled state of the filter fields as they are.
	 */
	private void deductButton_Clicked()
	{
		if(!deductButton.isSelected())
		{
			deductButton.setSelected(false);
		}
		else
		{
			deductButton.setSelected(true);
		}

		addButton.setSelected(false);
		matCodeCheckbox.setSelected(false);
		poCheckbox.setSelected(false);
		supplierCheckbox.setSelected(false);
	}

	/**
	 * Units 1 and 3 show kilograms; any other value shows pounds. The pounds factor is the
	 * kilograms factor times 2.2046226 pounds per kilogram, so 50000 shows as 5.00 kgs or 11.02
	 * lbs.
	 */
	private void getMultiplier(int unit)
	{
		switch(unit)
		{
			case 1:
			case 3:
				multiplier = 0.0001;
				unitAb = " " + getMsg("kgs");
				break;

			default:
				multiplier = 0.00022046226;
				unitAb = " " + getMsg("lbs");
				break;
		}
	}

	/**
	 * Shows the next page instead of adding to the current one: the table is cleared first. The
	 * parameter hides the field, so the field is updated through this.lastKey only when the new
	 * page is full. The filter checkboxes are read again now, so a change since the last load
	 * applies to this page.
	 */
	private void loadMoreRecords(AIMSHistoryKey lastKey)
	{
		AIMSHistoryData lastData = new AIMSHistoryData();
		int lastCount = 0;

		try
		{
			tableModel.setRowCount(0);

			long startD = startDate.getTimeInMillis() + endOfDay;
			long stopD = stopDate.getTimeInMillis() + endOfDay;

			if(startD > stopD)
			{
				G2Client.showMessage(getMsg("Attention"), getMsg("Start date must come before stop date"), getMsg("OKay"));
				return;
			}

			// The date check runs before the null check, so an invalid range shows its message
			// even when there is nothing to continue from.
			if(lastKey == null)
			{
				return;
			}

			// Starts strictly after the last key's date and ends before stop plus one day, which
			// covers the whole stop day.
			String filter = Util.getSQLTimeExpr(" > ", lastKey.getDate()) + " AND "
			        + Util.getSQLTimeExpr(" < ", stopD + SetupData.DAY_MILLIS);

			String aimsMatCode = null;

			if(matCodeCheckbox.isSelected())
			{
				aimsMatCode = matCodeField.getText().trim();
			}

			String aimsPO = null;

			if(poCheckbox.isSelected())
			{
				aimsPO = poField.getText().trim();
			}

			String aimsSupplier = null;

			if(supplierCheckbox.isSelected())
			{
				aimsSupplier = supplierField.getText().trim();
			}

			// A filter is added only when its checkbox is ticked and its trimmed text is not
			// empty, so a ticked but blank field filters nothing.
			if((aimsMatCode != null) && (!aimsMatCode.isEmpty()))
			{
				filter += " AND material = \"" + Util.sqlEscape(aimsMatCode) + "\"";
			}

			if((aimsPO != null) && (!aimsPO.isEmpty()))
			{
				filter += " AND PO = \"" + Util.sqlEscape(aimsPO) + "\"";
			}

			if((aimsSupplier != null) && (!aimsSupplier.isEmpty()))
			{
				filter += " AND supplier = \"" + Util.sqlEscape(aimsSupplier) + "\"";
			}

			QueryResult qr = remoteServer.multiRequest(clientId, 13, new AIMSHistoryFilter(lastKey, lastData,
			        filter, MAX_RECORDS, stopD + SetupData.DAY_MILLIS, aimsMatCode, aimsPO, aimsSupplier));

			if((qr.result == 0) && (qr.size() > 0))
			{
				Iterator<G2Record> iter = qr.iterator();
				while(iter.hasNext())
				{
					G2Record rec = iter.next();
					lastKey = (AIMSHistoryKey) rec.key;
					AIMSHistoryData data = (AIMSHistoryData) rec.data;
					addToTable(lastKey.getMatCode(), data.getPO(), data.getSupplier(), new QtyCell(data.getQtyOrdered()),
					        new QtyCell(data.getQtyRecieved()), new DateCell(data.getDate(0)), new DateCell(data
					                .getDate(4)));
					lastCount++;
				}
			}

			// A short page means the end has been reached, so Load More is disabled and lastKey is
			// left as it was.
			if(lastCount < MAX_RECORDS)
			{
				loadMoreButton.setEnabled(false);
			}
			else
			{
				this.lastKey = lastKey;
			}
		}
		catch(java.io.IOException e)
		{
			System.err.println("(AIMSHistory:loadMoreRecords)");
			e.printStackTrace();
		}
	}

	/**
	 * Loads the first page of history rows for the chosen range and filters. startD and stopD are
	 * the picker times plus endOfDay, and a stop earlier than the start is refused with a message.
	 */
	private void loadRecords()
	{
		long startD;
		long stopD;
		int count = 0;

		try
		{
			tableModel.setRowCount(0);

			startD = startDate.getTimeInMillis() + endOfDay;
			stopD = stopDate.getTimeInMillis() + endOfDay;

			if(startD > stopD)
			{
				G2Client.showMessage(getMsg("Attention"), getMsg("Start date must come before stop date"), getMsg("OKay"));
				return;
			}

			AIMSHistoryKey lastKey = new AIMSHistoryKey();
			AIMSHistoryData lastData = new AIMSHistoryData();

			// Starting at startD - 1 with a strict ">" makes a record at exactly startD the first
			// row.
			lastKey.setDate(startD - 1);

			String aimsMatCode = null;

			if(matCodeCheckbox.isSelected())
			{
				aimsMatCode = matCodeField.getText().trim();
			}

			String aimsPO = null;

			if(poCheckbox.isSelected())
			{
				aimsPO = poField.getText().trim();
			}

			String aimsSupplier = null;

			if(supplierCheckbox.isSelected())
			{
				aimsSupplier = supplierField.getText().trim();
			}

			String filter = Util.getSQLTimeExpr(" > ", lastKey.getDate()) + " AND "
			        + Util.getSQLTimeExpr(" < ", stopD + SetupData.DAY_MILLIS);

			if((aimsMatCode != null) && (!aimsMatCode.isEmpty()))
			{
				filter += " AND material = \"" + Util.sqlEscape(aimsMatCode) + "\"";
			}

			if((aimsPO != null) && (!aimsPO.isEmpty()))
			{
				filter += " AND PO = \"" + Util.sqlEscape(aimsPO) + "\"";
			}

			if((aimsSupplier != null) && (!aimsSupplier.isEmpty()))
			{
				filter += " AND supplier = \"" + Util.sqlEscape(aimsSupplier) + "\"";
			}

			QueryResult qr = remoteServer.multiRequest(clientId, 13, new AIMSHistoryFilter(lastKey, lastData,
			        filter, MAX_RECORDS, stopD + SetupData.DAY_MILLIS, aimsMatCode, aimsPO, aimsSupplier));

			// A failed query leaves the table empty, since it was cleared above.
			if(qr.result != 0)
			{
				return;
			}

			Iterator<G2Record> iter = qr.iterator();
			while(iter.hasNext())
			{
				G2Record rec = iter.next();
				lastKey = (AIMSHistoryKey) rec.key;
				AIMSHistoryData data = (AIMSHistoryData) rec.data;

				addToTable(lastKey.getMatCode(), data.getPO(), data.getSupplier(), new QtyCell(data.getQtyOrdered()), new QtyCell(data
				        .getQtyRecieved()), new DateCell(data.getDate(0)), new DateCell(data
				        .getDate(4)));
				count++;
			}

			// A full page means there may be more rows, so the key of the last row is kept for
			// loadMoreRecords. this.lastKey is needed because the local variable hides the field.
			if(count >= MAX_RECORDS)
			{
				loadMoreButton.setEnabled(true);
				this.lastKey = lastKey;
			}
			else
			{
				loadMoreButton.setEnabled(false);
			}
		}
		catch(java.io.IOException e)
		{
			System.err.println("(AIMSHistory:loadRecords)");
			e.printStackTrace();
		}
	}

	/**
	 * Toggles on the field's enabled state, not on the checkbox. Showing the field clears its text
	 * and disables Addition and Deduction; hiding it enables them again. Both radios end up
	 * deselected either way. Whether this box is ticked decides between createDatabase and
	 * createNewDB when a report starts.
	 */
	private void matCodeCheckbox_Clicked()
	{
		if(matCodeField.isEnabled())
		{
			matCodeField.setVisible(false);
			matCodeField.setEnabled(false);
			matCodeCheckbox.setSelected(false);
			addButton.setEnabled(true);
			deductButton.setEnabled(true);
		}
		else
		{
			matCodeField.setVisible(true);
			matCodeField.setEnabled(true);
			matCodeField.setText("");
			matCodeCheckbox.setSelected(true);
			matCodeField.requestFocus();
			addButton.setEnabled(false);
			deductButton.setEnabled(false);
		}

		addButton.setSelected(false);
		deductButton.setSelected(false);
	}

	/**
	 * Toggles the PO filter field on its enabled state; showing it clears its text and gives it
	 * focus.
	 */
	private void poCheckbox_Clicked()
	{
		if(poField.isEnabled())
		{
			poField.setVisible(false);
			poField.setEnabled(false);
			poCheckbox.setSelected(false);
		}
		else
		{
			poField.setVisible(true);
			poField.setEnabled(true);
			poField.setText("");
			poCheckbox.setSelected(true);
			poField.requestFocus();
		}
	}

	/**
	 * Synchronized so two purges on this frame never overlap. It proceeds only when the
	 * confirmation returns 1. With Show Records unticked, it deletes every server history row that
	 * matches the range and filters. With it ticked, it deletes only the selected table rows.
	 */
	private synchronized void purgeButton_Clicked()
	{
		long startD;
		long stopD;

		if(G2Client.showMessage(getMsg("Warning"), getMsg("Records about to be purged, are you sure?"), getMsg("Yes"), getMsg("No")) != 1)
		{
			return;
		}

		try
		{
			AIMSHistoryKey key = new AIMSHistoryKey();
			AIMSHistoryData data = new AIMSHistoryData();

			if(!showRecordCheckbox.isSelected())
			{
				startD = startDate.getTimeInMillis() + endOfDay;
				stopD = stopDate.getTimeInMillis() + endOfDay;

				if(startD > stopD)
				{
					G2Client.showMessage(getMsg("Attention"), getMsg("Start date must come before stop date"), getMsg("OKay"));
					return;
				}

				key.setDate(startD - 1);

				StringBuilder filter = new StringBuilder();

				filter.append(Util.getSQLTimeExpr(" > ", key.getDate()));
				filter.append(" AND ");
				filter.append(Util.getSQLTimeExpr(" < ", stopD + SetupData.DAY_MILLIS));

				String aimsMatCode = null;

				if(matCodeCheckbox.isSelected())
				{
					aimsMatCode = matCodeField.getText().trim();
				}

				String aimsPO = null;

				if(poCheckbox.isSelected())
				{
					aimsPO = poField.getText().trim();
				}

				String aimsSupplier = null;

				if(supplierCheckbox.isSelected())
				{
					aimsSupplier = supplierField.getText().trim();
				}

				if((aimsMatCode != null) && (!aimsMatCode.isEmpty()))
				{
					filter.append(" AND material = \"").append(Util.sqlEscape(aimsMatCode)).append("\"");
				}

				if((aimsPO != null) && (!aimsPO.isEmpty()))
				{
					filter.append(" AND PO = \"").append(Util.sqlEscape(aimsPO)).append("\"");
				}

				if((aimsSupplier != null) && (!aimsSupplier.isEmpty()))
				{
					filter.append(" AND supplier = \"").append(Util.sqlEscape(aimsSupplier)).append("\"");
				}

				// Counts the matching rows first, then fetches exactly that many in one request so
				// every match is deleted in one pass, unlike the paged loads.
				QueryResult cr = remoteServer.multiRequest(clientId, 13, DatabaseMethod.GET_RECORD_COUNT,
				        new AIMSHistoryFilter(key, data, filter.toString(), 0, stopD + SetupData.DAY_MILLIS, aimsMatCode, aimsPO,
				                aimsSupplier));

				// Nothing matches, so nothing is requested or deleted.
				if(cr.noRecords < 1)
				{
					return;
				}

				QueryResult qr = remoteServer.multiRequest(clientId, 13, new AIMSHistoryFilter(key, data,
				        filter.toString(), cr.noRecords, stopD + SetupData.DAY_MILLIS, aimsMatCode, aimsPO, aimsSupplier));

				if(qr.result != 0)
				{
					return;
				}

				Iterator<G2Record> iter = qr.iterator();
				while(iter.hasNext())
				{
					G2Record rec = iter.next();
					remoteServer.remoteRequest(clientId, 13, DatabaseMethod.DELETE, rec.key, rec.data);
				}
			}
			else
			{
				// Rebuilds each key and data from the cell values: the material code plus the
				// date-received value form the key. The text was trimmed when the row was added.
				int rows[] = table.getSelectedRows();
				String aimsMatCode;
				String aimsPO;
				String aimsSupplier;
				long inDate;
				long outDate;
				long qtyOrdered;
				long qtyRecieved;

				for(int i = 0; i < rows.length; i++)
				{
					int row = rows[i];

					aimsMatCode = tableModel.getValueAt(row, 0).toString();
					aimsPO = tableModel.getValueAt(row, 1).toString();
					aimsSupplier = tableModel.getValueAt(row, 2).toString();
					inDate = ((DateCell) tableModel.getValueAt(row, 5)).getDate();
					outDate = ((DateCell) tableModel.getValueAt(row, 6)).getDate();
					qtyOrdered = ((QtyCell) tableModel.getValueAt(row, 3)).getQty();
					qtyRecieved = ((QtyCell) tableModel.getValueAt(row, 4)).getQty();

					key.setMatCode(aimsMatCode);
					key.setDate(outDate);
					data.setPO(aimsPO);
					data.setSupplier(aimsSupplier);
					data.setQtyOrdered(qtyOrdered);
					data.setQtyRecieved(qtyRecieved);
					data.setDate(inDate, 0);
					data.setDate(outDate, 4);

					remoteServer.remoteRequest(clientId, 13, DatabaseMethod.DELETE, key, data);
				}

				// getSelectedRows is in ascending order and each removal moves later rows up by
				// one, so subtracting i keeps the index right. Selected rows 2 and 5 remove row 2,
				// then row 4.
				for(int i = 0; i < rows.length; i++)
				{
					tableModel.removeRow(rows[i] - i);
				}

				table.getSelectionModel().clearSelection();
			}
		}
		catch(java.io.IOException e)
		{
			System.err.println("(AIMSHistory:purgeButton_Clicked)");
			e.printStackTrace();
		}
	}

	/**
	 * Builds and opens a report window. The wait cursor is restored in finally, which also covers
	 * the early returns.
	 */
	private void reportButton_Clicked()
	{
		try
		{
			long startD;
			long stopD;

			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			startD = startDate.getTimeInMillis() + endOfDay;
			stopD = stopDate.getTimeInMillis() + endOfDay;

			if(startD > stopD)
			{
				G2Client.showMessage(getMsg("Attention"), getMsg("Start date must come before stop date"), getMsg("OKay"));
				return;
			}

			G2Client client = G2Client.get();

			ReportMetrics pageMetrics = client.getPageMetrics();

			pageMetrics.fontName = client.getFontName(22);
			pageMetrics.fontSize = client.getFontSize(28);
			// Both are reset before every report; firstLogTime stays 0 when the FIRST request on
			// table 16 fails.
			inventory = 0;
			firstLogTime = 0;

			RemoteRecord rec = remoteServer.remoteRequest(clientId, 16, DatabaseMethod.FIRST, new InventoryKey(),
			        new InventoryData());

			if(rec.result == 0)
			{
				firstLogTime = ((InventoryKey) rec.key).getTime();
			}

			if(matCodeCheckbox.isSelected())
			{
				// A stop time before the first log cannot produce rows, so the user is shown the
				// first log date instead of an empty report.
				if(stopD < firstLogTime)
				{
					SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy");

					G2Client.showMessage(getMsg("Attention"),
					        getMsg("No records found, please select the stop date after") + " " + formatter.format(new Date(
					                firstLogTime)), getMsg("OKay"));
					return;
				}

				createDatabase(startD, stopD);
			}
			else
			{
				createNewDB(startD, stopD);
			}

			// The loader receives both local files. The radio and checkbox states, unit,
			// inventory, endOfDay and range are taken now, so later changes on the screen do not
			// affect an open report.
			AIMSHistoryReportLoader loader = new AIMSHistoryReportLoader(addButton.isSelected(), deductButton.isSelected(),
			        matCodeCheckbox.isSelected(), wtUnit, pageMetrics, inventory, endOfDay, startD, matCodeField.getText(),
			        startDateField.getText(), stopDateField.getText(), oldDB, database);

			pageMetrics.headHeight = loader.getHeaderHeight();
			pageMetrics.footHeight = FOOT_HEIGHT;

			ReportWindow rw = new ReportWindow<>(getMsg("AIMS report"), new Reporter<>(loader, pageMetrics));
			// Tracked so setRemoteServer can close the window; the listener below removes it from
			// tracking once it is closing.
			listeners.addElement(rw);
			rw.setBounds(0, 0, G2Prefs.SCREENWIDTH, G2Prefs.SCREENHEIGHT);
			rw.toFront();
			rw.addWindowListener(new WindowAdapter()
			    {
				    @Override
				    public void windowClosing(WindowEvent e)
				    {
					    Window w = e.getWindow();

					    if(w instanceof WindowCloseActionListener)
					    {
						    listeners.remove(w);
					    }
				    }
			    });
		}
		catch(Exception e)
		{
			System.err.println("(AIMSHistory:reportButton_CLicked):");
			e.printStackTrace();
		}
		finally
		{
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Order matters: the screen is cleared and the report windows of the previous connection are
	 * closed before endOfDay and the report privilege are read through the new connection. With a
	 * null server, only the clear and close steps run. If a read fails, endOfDay keeps its
	 * previous value.
	 */
	@Override
	public final void setRemoteServer(ServerConnection c)
	{
		clientId = c.clientId;
		clearButton_Clicked();
		remoteServer = c.server;

		for(WindowCloseActionListener lsn : listeners)
		{
			lsn.closeWindow(new WindowCloseActionEvent(this));
		}

		listeners.clear();

		if(remoteServer != null)
		{
			try
			{
				// Setup key 5 is read from table 7 as minutes and converted to milliseconds, as
				// databaseActionPerformed does for id 5.
				RemoteRecord rr = remoteServer.remoteRequest(clientId, 7, DatabaseMethod.GET,
				        new SetupKey(5), new SetupData());

				if(rr.result == 0)
				{
					endOfDay = 60 * 1000 * ((SetupData) rr.data).getL();
				}

				RemoteRecord rs = remoteServer.remoteRequest(clientId, 10, DatabaseMethod.GET, new SecurityKey(
				        G2Client.get().getUserId()), new SecurityData());

				if(rs.result == 0)
				{
					reportButton.setEnabled(((SecurityData) rs.data).hasPrivilege(17L));
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Always empties the table. When showing, Load More starts disabled until loadRecords returns
	 * a full page.
	 */
	private void showRecord_Clicked()
	{
		tableModel.setRowCount(0);

		if(showRecordCheckbox.isSelected())
		{
			scrollPane.setVisible(true);
			loadRecordButton.setVisible(true);
			loadMoreButton.setVisible(true);
			loadMoreButton.setEnabled(false);
		}
		else
		{
			scrollPane.setVisible(false);
			loadRecordButton.setVisible(false);
			loadMoreButton.setVisible(false);
		}
	}

	/**
	 * Toggles the supplier filter field on its enabled state; showing it clears its text and gives
	 * it focus.
	 */
	private void supplierCheckbox_Clicked()
	{
		if(supplierField.isEnabled())
		{
			supplierField.setVisible(false);
			supplierField.setEnabled(false);
			supplierCheckbox.setSelected(false);
		}
		else
		{
			supplierField.setVisible(true);
			supplierField.setEnabled(true);
			supplierField.setText("");
			supplierCheckbox.setSelected(true);
			supplierField.requestFocus();
		}
	}

	/**
	 * Only mouseReleased acts; the other MouseListener methods are left empty.
	 */
	@Override
	public void mouseExited(MouseEvent me)
	{
	}

	@Override
	public void mousePressed(MouseEvent me)
	{
	}

	@Override
	public void mouseEntered(MouseEvent me)
	{
	}

	@Override
	public void mouseClicked(MouseEvent me)
	{
	}

	/**
	 * Every control action is dispatched here on release. Report, Load More, Addition and
	 * Deduction act only when enabled; the other controls are not checked. Purge is tested in a
	 * separate if, outside the else-if chain.
	 */
	@Override
	public void mouseReleased(MouseEvent me)
	{
		Component c = me.getComponent();
		boolean flag = false;
		Point p;

		if((c == startDateField) && (!startDate.isVisible()) && startDateField.isEnabled())
		{
			// Places the picker at the label's right edge, converted into content pane
			// coordinates. The other date label is disabled so only one picker is open at a time.
			p = c.getLocation();
			p.translate(c.getWidth(), 0);
			p = SwingUtilities.convertPoint(c.getParent(), p, getContentPane());
			startDate.setLocation(p);
			startDate.setVisible(true);
			stopDateField.setEnabled(false);
		}
		else if((c == stopDateField) && (!stopDate.isVisible()) && stopDateField.isEnabled())
		{
			p = c.getLocation();
			p.translate(c.getWidth(), 0);
			p = SwingUtilities.convertPoint(c.getParent(), p, getContentPane());
			stopDate.setLocation(p);
			stopDate.setVisible(true);
			startDateField.setEnabled(false);
		}

		// A release from a picker that is already hidden means a date was chosen. The chosen date
		// is copied into its label and both labels are enabled again.
		if((c == startDate) && (!startDate.isVisible()))
		{
			startDateField.setEnabled(true);
			startDateField.setText(startDate.formatDate(dateFormatIndex));
			startDate.setVisible(false);
			stopDateField.setEnabled(true);
		}
		else if((c == stopDate) && (!stopDate.isVisible()))
		{
			stopDateField.setEnabled(true);
			stopDateField.setText(stopDate.formatDate(dateFormatIndex));
			stopDate.setVisible(false);
			startDateField.setEnabled(true);
		}

		if(c == clearButton)
		{
			clearButton_Clicked();
		}
		else if(c == showRecordCheckbox)
		{
			showRecord_Clicked();
		}
		else if(c == matCodeCheckbox)
		{
			matCodeCheckbox_Clicked();
		}
		else if(c == poCheckbox)
		{
			poCheckbox_Clicked();
		}
		else if(c == supplierCheckbox)
		{
			supplierCheckbox_Clicked();
		}
		else if(c == loadRecordButton)
		{
			loadRecords();
		}
		else if((c == loadMoreButton) && (loadMoreButton.isEnabled()))
		{
			// If any row is selected, the user is asked first; an answer of 1 stops here so the
			// rows can be purged before the table is replaced.
			int row = tableModel.getRowCount();
			for(int i = 0; i < row; i++)
			{
				if(table.isRowSelected(i))
				{
					flag = true;
				}
			}

			if(flag)
			{
				if(G2Client.showMessage(getMsg("Attention"), getMsg("Purge selected records before continuing?"), getMsg("OKay"), getMsg("No")) == 1)
				{
					return;
				}
				loadMoreRecords(lastKey);
			}
			else
			{
				loadMoreRecords(lastKey);
			}
		}
		else if((c == reportButton) && (reportButton.isEnabled()))
		{
			reportButton_Clicked();
		}
		else if((c == addButton) && (addButton.isEnabled()))
		{
			addButton_Clicked();
		}
		else if((c == deductButton) && (deductButton.isEnabled()))
		{
			deductButton_Clicked();
		}

		if(c == purgeButton)
		{
			purgeButton_Clicked();
		}
	}

	/**
	 * Every visible string is looked up in text group 40 of the client.
	 */
	private static String getMsg(String key)
	{
		return G2Client.getText((short) 40, key);
	}
}
