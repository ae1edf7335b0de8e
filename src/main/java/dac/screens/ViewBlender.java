/*
 * A Swing internal frame that shows one blender's material usage. It has a chooser of blenders, a
 * six-row table of usage per tag, a twelve-row table of usage per material slot, an average
 * thruput field and a specific gravity field. setRemoteServer fills the chooser. A selection, the
 * Refresh button, a periodic timer and database events then call loadScreen, which reads the
 * blender record, its totals and its settings from the remote server, writes formatted text into
 * both tables, and ends by computing the specific gravity. loadScreen also stores the numbers
 * behind the text in parallel arrays, and columnClicked reads those arrays back to draw a pie
 * chart. autoCalcSG and layerSG are static, so all instances share them: GetBlenderInformation
 * sets them and calculateSpecificGravity reads them.
 */
package dac.screens;

import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.MaterialType;
import com.peldalin.gg.common.XCMode;

import dac.G2Constants;
import dac.awt.BaseTable;
import dac.awt.ListItem;
import dac.awt.PieChart;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.LineData;
import dac.data.LineKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.data.WSBRecipeData;
import dac.data.WSBRecipeKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteGetSettings;
import dac.remote.RemoteGetTotals;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.screens.yield.LineDevice;
import dac.util.Sleeper;
import dac.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Registers itself as item listener on the chooser, action listener on the Refresh button, mouse
 * listener on both tables and database listener with G2Client, so every update path enters through
 * one of these interface methods.
 */
public class ViewBlender extends JInternalFrame implements ItemListener,
		MouseListener, Screen, ActionListener {
	private static final long serialVersionUID = -875961466194630927L;

	/**
	 * Width of the id prefix at the start of each chooser item's text; getDeviceId and
	 * jumpFromViewPlant parse the blender id from these first five characters.
	 */
	private final static int LENID = 5;
	/**
	 * Must equal the length of tagList, because tab1 row i shows tag tagList[i].
	 */
	private final static int T1ROWS = 6;
	/**
	 * Material slots per blender; loadScreen indexes the server's settings, types, totals and xt
	 * cache arrays from 0 to 11, so each must hold at least twelve entries.
	 */
	private final static int T2ROWS = 12;
	/**
	 * The MAX values are column counts and the MIN values are the first data column after label
	 * column 0; expressions such as T1_MIN_COL - T1_MIN_COL give column 0.
	 */
	private final static int T1_MIN_COL = 1;
	private final static int T1_MAX_COL = 5;
	private final static int T2_MIN_COL = 1;
	private final static int T2_MAX_COL = 6;
	private final static Font TABLE_FONT = new Font("SansSerif", Font.PLAIN, 14);
	private final static Font LABEL_FONT = new Font("SansSerif", Font.BOLD, 14);
	private final static String REFRESH = "refresh";
	/**
	 * Selects which table columnClicked charts; loadScreen also receives these as screenId,
	 * alongside the literal 3 for a selection change and 4 for Refresh.
	 */
	private final static int TABLE_PIE = 1;
	private final static int BLENDER_PIE = 2;

	/**
	 * Converts raw totals and rates into the display unit. The four factors agree with raw values
	 * counted in tenths of a gram: for example, a raw 100000 becomes 10 kgs, 10000 grs or about
	 * 22.05 lbs.
	 */
	private double multiplier;
	/**
	 * Numbers behind tab1 columns 2 to 4, indexed by tab1 row; loadScreen writes only indexes 0 to
	 * 5.
	 */
	private double[] tag_Usage = new double[10];
	private long[] tag_ElapsedTime = new long[10];
	private double[] tag_ThruputRate = new double[10];
	/**
	 * Numbers behind tab2 columns 3 to 5, indexed by material slot, because the cells hold only
	 * formatted text that the pie chart cannot use.
	 */
	private double[] tab2col4 = new double[12];
	private long[] tab2col5 = new long[12];
	private double[] tab2col6 = new double[12];
	/**
	 * Tag numbers shown in tab1 rows 0 to 5; tag 5 is skipped, and tag 1 is also the tag whose
	 * pass fills tab2.
	 */
	private int[] tagList = new int[6];
	private final JComboBox<Object> blenderChoice; // top selection
	/**
	 * At most one chart stays open: columnClicked closes the previous frame before opening a new
	 * one, and setRemoteServer closes it when the connection changes.
	 */
	private JInternalFrame pieChartFrame = null;
	private JTable tab1;
	private JTable tab2;
	private JScrollPane tab1_ScrollPane; // content panes with tables
	private JScrollPane tab2_ScrollPane;
	private JLabel stateDisp; // blender state display
	private JLabel thruputLabel;
	private JLabel specificGravityLabel;
	private JTextField specificGravityValue;
	private JTextField thruputValue;

	/**
	 * Indexed by DeviceState.getValue(), so the order must match those values.
	 */
	private String bStates[] = new String[5];
	/**
	 * Backing arrays for the two BaseTable models; tab1 column 0 holds the fixed row labels, and
	 * clearTable never erases them.
	 */
	private String tab1Data[][] = new String[T1ROWS][T1_MAX_COL];
	private String tab2Data[][] = new String[T2ROWS][T2_MAX_COL];
	private String unitAb; // unit abbreviation
	private NumberFormat nf2; // number format
	private RemoteServer remoteServer;
	/**
	 * Serialises loadScreen so a timer reload and a user-triggered reload cannot fill the tables
	 * at the same time.
	 */
	private final Object lock = new Object();
	private RemoteClientId clientId;

	/**
	 * True when the line record's specific gravity is 0, meaning the value is computed from the
	 * recipe instead of read from the server.
	 */
	private static boolean autoCalcSG = false; //auto calculated SG?
	/**
	 * Layer specific gravity from the server, already divided by 1000.
	 */
	private static double layerSG = 0.0;
	/**
	 * Three fraction digits in an English locale, used for the specific gravity text.
	 */
	private NumberFormat nf3; // number format

	ViewBlender(String title) {
		super(title, true, true, true, true);
		// Row labels are set before the table models are built. Row 3's label is rewritten in
		// setRemoteServer according to a server setting.
		tab1Data[0][0] = Util.pad(getMsg("Recipe"), 13);
		tab1Data[1][0] = Util.pad(getMsg("Operator"), 13);
		tab1Data[2][0] = Util.pad(getMsg("Work Order"), 13);
		tab1Data[3][0] = Util.pad("", 13);
		tab1Data[4][0] = Util.pad(getMsg("RetrievalTime"), 13);//Retrieval time
		tab1Data[5][0] = Util.pad(getMsg("Daily"), 13);//Daily

		tagList[0] = 1;
		tagList[1] = 2;
		tagList[2] = 3;
		tagList[3] = 4;
		tagList[4] = 6;
		tagList[5] = 7;

		// A state line that loadScreen shows in stateDisp; each entry is padded to 15 characters.
		bStates[0] = Util.pad(getMsg("Off Line"), 15);
		bStates[1] = Util.pad(getMsg("On Line"), 15);
		bStates[2] = Util.pad(getMsg("Unknown"), 15);
		bStates[3] = Util.pad(getMsg("Locked Off Line"), 15);
		bStates[4] = Util.pad(getMsg("Not Initialized"), 15);

		for (int i = 0; i < T2ROWS; i++) {
			tab2col4[i] = 0.0;
			tab2col5[i] = 0;
			tab2col6[i] = 0.0;
		}
		for (int i = 0; i < 10; i++) {
			tag_Usage[i] = 0.0;
			tag_ElapsedTime[i] = 0;
			tag_ThruputRate[i] = 0.0;
		}

		// The English locale keeps the decimal separator a point whatever the default locale is.
		nf2 = NumberFormat.getInstance(Locale.ENGLISH);
		nf2.setMinimumFractionDigits(2);
		nf2.setMaximumFractionDigits(2);

		getContentPane().setLayout(new GridBagLayout());

		String[] tab1ColNames = new String[] { "", getMsg("Name"), getMsg("Usage"), 
				getMsg("Time Period"), getMsg("Average Thruput") };
		// The table shows tab1Data directly; loadScreen later writes through setValueAt. The table
		// stays disabled until an online blender has been loaded.
		tab1 = new JTable(new BaseTable(tab1Data, tab1ColNames));
		tab1.setEnabled(false);
		tab1_ScrollPane = new JScrollPane(tab1);
		// One renderer per column lets column 0 be gray and left aligned while the data columns
		// are right aligned.
		DefaultTableCellRenderer tab1R0 = new DefaultTableCellRenderer();
		DefaultTableCellRenderer tab1R1 = new DefaultTableCellRenderer();
		DefaultTableCellRenderer tab1R2 = new DefaultTableCellRenderer();
		DefaultTableCellRenderer tab1R3 = new DefaultTableCellRenderer();
		DefaultTableCellRenderer tab1R4 = new DefaultTableCellRenderer();

		String[] tab2ColNames = new String[] { "", getMsg("Type"), getMsg("Setting"), getMsg("Usage"), 
				getMsg("Time Period"), getMsg("Average Thruput") };
		tab2 = new JTable(new BaseTable(tab2Data, tab2ColNames));
		tab2.setEnabled(false);
		tab2_ScrollPane = new JScrollPane(tab2);
		DefaultTableCellRenderer tab2R0 = new DefaultTableCellRenderer();
		DefaultTableCellRenderer tab2R1 = new DefaultTableCellRenderer();
		DefaultTableCellRenderer tab2R2 = new DefaultTableCellRenderer();
		DefaultTableCellRenderer tab2R3 = new DefaultTableCellRenderer();
		DefaultTableCellRenderer tab2R4 = new DefaultTableCellRenderer();
		DefaultTableCellRenderer tab2R5 = new DefaultTableCellRenderer();

		JButton refresh = new JButton(getMsg("Refresh"));
		blenderChoice = new JComboBox<>();
		JLabel choiceLabel = new JLabel(getMsg("Blender ID"));
		stateDisp = new JLabel("");
		
		JLabel stateLabel = new JLabel(getMsg("State"));
		thruputLabel = new JLabel(getMsg("Average Thruput"));
		thruputValue = new JTextField();
		// The thruput label and field stay hidden until loadScreen makes them visible for an
		// online blender.
		thruputLabel.setVisible(false);
		thruputValue.setVisible(false);

		// Grid rows from top: 0 holds the chooser, 1 the state and thruput, 2 tab1, 3 tab2, 4 the
		// specific gravity and 5 Refresh.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(10, 10, 0, 0);
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.gridy = 0;
		c.gridx = 0;
		c.gridwidth = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		add(choiceLabel, c);

		c = new GridBagConstraints();
		c.insets = new Insets(10, 5, 0, 0);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridy = 0;
		c.gridx = 1;
		c.gridwidth = 3;
		c.weightx = 1.0;
		c.weighty = 0.0;
		add(blenderChoice, c);

		c = new GridBagConstraints();
		c.insets = new Insets(5, 10, 0, 0);
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.gridy = 1;
		c.gridx = 0;
		c.gridwidth = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		add(stateLabel, c);

		c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 0, 0);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 1;
		c.gridx = 1;
		c.gridwidth = 1;
		c.weightx = 1.0;
		c.weighty = 0.0;
		add(stateDisp, c);

		c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 0, 0);
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.gridy = 1;
		c.gridx = 2;
		c.gridwidth = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		add(thruputLabel, c);

		thruputValue.setMinimumSize(new Dimension(120, 27));
		thruputValue.setPreferredSize(new Dimension(120, 27));
		thruputValue.setEditable(false);
		thruputValue.setHorizontalAlignment(SwingConstants.RIGHT);
		c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 0, 10);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;
		c.gridy = 1;
		c.gridx = 3;
		c.gridwidth = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		add(thruputValue, c);

		c = new GridBagConstraints();
		c.insets = new Insets(5, 10, 0, 10);
		c.anchor = GridBagConstraints.NORTH;
		c.fill = GridBagConstraints.BOTH;
		c.gridy = 2;
		c.gridx = 0;
		c.weightx = 0.0;
		// Extra height is split 0.3 to tab1 and 0.7 to tab2, which has twice as many rows.
		c.weighty = 0.3;
		c.gridwidth = 4;
		add(tab1_ScrollPane, c);

		c = new GridBagConstraints();
		c.insets = new Insets(5, 10, 0, 10);
		c.anchor = GridBagConstraints.NORTH;
		c.fill = GridBagConstraints.BOTH;
		c.gridy = 3;
		c.gridx = 0;
		c.weightx = 0.0;
		c.weighty = 0.7;
		c.gridwidth = 4;
		add(tab2_ScrollPane, c);
		
		specificGravityLabel = new JLabel(getMsg("Specific Gravity: "));
		specificGravityValue = new JTextField(getMsg("1.000"));
		specificGravityLabel.setVisible(true);
		specificGravityValue.setVisible(true);
		specificGravityValue.setEditable(false);
		
		c = new GridBagConstraints();
		c.insets = new Insets(10, 10, 20, 0);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridy = 4;
		c.gridx = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = 1;
		add(specificGravityLabel, c);
		
		c = new GridBagConstraints();
		c.insets = new Insets(10, 10, 20, 20);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 4;
		c.gridx = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = 5;
		add(specificGravityValue, c);

		c = new GridBagConstraints();
		c.insets = new Insets(10, 10, 10, 0);
		c.anchor = GridBagConstraints.SOUTHWEST;
		c.fill = GridBagConstraints.NONE;
		c.gridy = 5;
		c.gridx = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = 1;
		add(refresh, c);

		tab1.setFont(TABLE_FONT);
		tab2.setFont(TABLE_FONT);
		tab1.getTableHeader().setFont(LABEL_FONT);
		tab2.getTableHeader().setFont(LABEL_FONT);
		blenderChoice.setFont(LABEL_FONT);
		refresh.setFont(LABEL_FONT);
		choiceLabel.setFont(LABEL_FONT);
		stateDisp.setFont(LABEL_FONT);
		stateLabel.setFont(LABEL_FONT);
		thruputLabel.setFont(LABEL_FONT);
		thruputValue.setFont(LABEL_FONT);
		specificGravityLabel.setFont(LABEL_FONT);
		specificGravityValue.setFont(LABEL_FONT);

		tab1R0.setFont(TABLE_FONT);
		tab1R1.setFont(TABLE_FONT);
		tab1R2.setFont(TABLE_FONT);
		tab1R3.setFont(TABLE_FONT);
		tab1R4.setFont(TABLE_FONT);

		tab2R0.setFont(TABLE_FONT);
		tab2R1.setFont(TABLE_FONT);
		tab2R2.setFont(TABLE_FONT);
		tab2R3.setFont(TABLE_FONT);
		tab2R4.setFont(TABLE_FONT);
		tab2R5.setFont(TABLE_FONT);

		tab1R0.setBackground(Color.LIGHT_GRAY);
		tab2R0.setBackground(Color.LIGHT_GRAY);

		tab1R0.setHorizontalAlignment(SwingConstants.LEFT);
		tab1R1.setHorizontalAlignment(SwingConstants.RIGHT);
		tab1R2.setHorizontalAlignment(SwingConstants.RIGHT);
		tab1R3.setHorizontalAlignment(SwingConstants.RIGHT);
		tab1R4.setHorizontalAlignment(SwingConstants.RIGHT);

		tab2R0.setHorizontalAlignment(SwingConstants.LEFT);
		tab2R1.setHorizontalAlignment(SwingConstants.RIGHT);
		tab2R2.setHorizontalAlignment(SwingConstants.RIGHT);
		tab2R3.setHorizontalAlignment(SwingConstants.RIGHT);
		tab2R4.setHorizontalAlignment(SwingConstants.RIGHT);
		tab2R5.setHorizontalAlignment(SwingConstants.RIGHT);

		// Column 0 is the label column; the following lines cover data columns 1 to 4.
		tab1.getColumnModel().getColumn(T1_MIN_COL - T1_MIN_COL).setCellRenderer(tab1R0);
		tab1.getColumnModel().getColumn(T1_MIN_COL).setCellRenderer(tab1R1);
		tab1.getColumnModel().getColumn(T1_MIN_COL + 1).setCellRenderer(tab1R2);
		tab1.getColumnModel().getColumn(T1_MIN_COL + 2).setCellRenderer(tab1R3);
		tab1.getColumnModel().getColumn(T1_MIN_COL + 3).setCellRenderer(tab1R4);

		tab2.getColumnModel().getColumn(T2_MIN_COL - T1_MIN_COL).setCellRenderer(tab2R0);
		tab2.getColumnModel().getColumn(T2_MIN_COL).setCellRenderer(tab2R1);
		tab2.getColumnModel().getColumn(T2_MIN_COL + 1).setCellRenderer(tab2R2);
		tab2.getColumnModel().getColumn(T2_MIN_COL + 2).setCellRenderer(tab2R3);
		tab2.getColumnModel().getColumn(T2_MIN_COL + 3).setCellRenderer(tab2R4);
		tab2.getColumnModel().getColumn(T2_MIN_COL + 4).setCellRenderer(tab2R5);

		tab1.getTableHeader().setReorderingAllowed(false);
		tab2.getTableHeader().setReorderingAllowed(false);

		tab1.getTableHeader().setResizingAllowed(true);
		tab2.getTableHeader().setResizingAllowed(true);

		tab1.setRowSelectionAllowed(false);
		tab2.setRowSelectionAllowed(false);
		tab1.setCellSelectionEnabled(false);
		tab2.setCellSelectionEnabled(false);
		// Rows and cells cannot be selected but columns can, so a click selects a whole column.
		// columnClicked reads that column with getSelectedColumn.
		tab1.getColumnModel().setColumnSelectionAllowed(true); // tab1 selectionModel
		tab2.getColumnModel().setColumnSelectionAllowed(true); // tab2 selectionModel

		blenderChoice.addItemListener(this);

		refresh.setActionCommand(REFRESH);
		refresh.addActionListener(this);

		tab1.addMouseListener(this);
		tab2.addMouseListener(this);

		// The same two setup ids are watched in databaseActionPerformed, so the colours can change
		// live.
		Color[] colors = G2Client.get().getColors(
				new int[] { 2000018, 2000038 },
				new int[] { SetupData.VIEWBLENDER_BG, SetupData.VIEWBLENDER_FG });
		getContentPane().setBackground(colors[0]);
		getContentPane().setForeground(colors[1]);
		tab1_ScrollPane.getViewport().setBackground(colors[0]);
		tab2_ScrollPane.getViewport().setBackground(colors[0]);

		// Sets multiplier and unitAb before any load formats a value.
		getMultiplier(G2Client.get().getWeightUnit());

		nf3 = NumberFormat.getInstance(Locale.ENGLISH);
		nf3.setMinimumFractionDigits(3);
		nf3.setMaximumFractionDigits(3);
		
		G2Client.get().addDatabaseListener(this);

		// The alarm runs off the Swing thread, so the work is posted with invokeLater. It reloads
		// only when a real blender (index > 0) is selected, using TABLE_PIE, which shows the
		// tables only if the thruput field is still hidden.
		G2Client.setTimer(new Sleeper() { // periodically reload the selected blender
			@Override
			public void alarm() {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (blenderChoice.getSelectedIndex() > 0) {
							loadScreen(TABLE_PIE, getSelectedId());
						}
						repaint();
					}
				});
			}
		}, 60);
	}

	/**
	 * Index 0 is the prompt text, which does not parse as a short. Each caller first checks that
	 * the selection is above 0.
	 */
	private short getDeviceId(int i) {
		return Short.parseShort(blenderChoice.getItemAt(i).toString().substring(0, LENID).trim());
	}

	private short getSelectedId() {
		return getDeviceId(blenderChoice.getSelectedIndex());
	}

	/**
	 * For tab1, clearing starts at column 1 so the fixed labels survive. tab2 is cleared from
	 * column 0, because that column holds the material code written by loadScreen.
	 */
	private void clearTable(JTable t, int nc, int nr) {
		for (int r = 0; r < nr; r++) {
			for (int c = (t == tab1) ? T1_MIN_COL : 0; c < nc; c++) {
				t.setValueAt("", r, c);
			}
		}
	}

	/**
	 * Accepts tab1 columns 2 to 4 (Usage, Time Period, Average Thruput) and tab2 columns 3 to 5.
	 * Rows whose cell in that column is blank are skipped, and the rest are packed into the front
	 * of the arrays, with i counting them. Example: if tab1 Usage is filled only in rows 0 and 2,
	 * then i = 2, chartData holds tag_Usage[0] and tag_Usage[2], and labels holds those rows'
	 * column 0 text.
	 */
	private void columnClicked(int t) {
		int i;
		double[] chartData = new double[T2ROWS];
		String[] labels = new String[T2ROWS];
		String[] chartDisplays = new String[T2ROWS];

		// tab1's column is read first; for BLENDER_PIE the value is replaced with tab2's selected
		// column.
		int selectedCol = tab1.getSelectedColumn();
		switch (t) {
		case TABLE_PIE:
			if ((selectedCol < T1_MIN_COL + 1) || (selectedCol > T1_MAX_COL - 1)) {
				return;
			}
			break;
		case BLENDER_PIE:
			selectedCol = tab2.getSelectedColumn();
			if ((selectedCol < T2_MIN_COL + 2) || (selectedCol > T2_MAX_COL - 1)) {
				return;
			}
			break;
		default:
			return;
		}

		i = 0;
		switch (t) {
		case TABLE_PIE:
			for (int r = 0; r < T1ROWS; r++) {
				// The cast holds because every cell is written as a String by the constructor,
				// clearTable and loadScreen.
				if (!((String) tab1.getValueAt(r, selectedCol)).trim().equals("")) {
					chartDisplays[i] = tab1.getValueAt(r, selectedCol).toString();
					labels[i] = tab1Data[r][0];
					switch (selectedCol) {
					case T1_MIN_COL + 1:
						chartData[i] = tag_Usage[r];
						break;
					case T1_MIN_COL + 2:
						chartData[i] = tag_ElapsedTime[r];
						break;
					case T1_MIN_COL + 3:
						chartData[i] = tag_ThruputRate[r];
						break;
					}
					i++;
				}
			}
			break;
		case BLENDER_PIE:
			for (int r = 0; r < T2ROWS; r++) {
				if (!((String) tab2.getValueAt(r, selectedCol)).trim().equals("")) {
					chartDisplays[i] = tab2.getValueAt(r, selectedCol).toString();
					labels[i] = tab2.getValueAt(r, T2_MIN_COL - T1_MIN_COL).toString();
					switch (selectedCol) {
					case T2_MIN_COL + 1:
						chartData[i] = Float.valueOf(chartDisplays[i]).doubleValue();
						break;
					case T2_MIN_COL + 2:
						chartData[i] = tab2col4[r];
						break;
					case T2_MIN_COL + 3:
						chartData[i] = tab2col5[r];
						break;
					case T2_MIN_COL + 4:
						chartData[i] = tab2col6[r];
						break;
					}
					i++;
				}
			}
			break;
		default:
			return;
		}

		// With nothing to plot, any chart already open stays open.
		if (i == 0) {
			return; // nothing to plot
		}
		// Closes the previous chart so only one pie frame exists at a time.
		if (pieChartFrame != null) {
			getDesktopPane().getDesktopManager().closeFrame(pieChartFrame);
			pieChartFrame = null;
		}
		pieChartFrame = new JInternalFrame(getMsg("Pie Graph"), true, true, true, true);//Pie Graph
		PieChart pieChart = new PieChart(pieChartFrame);
		pieChart.setData(chartData, labels, chartDisplays, i);
		pieChartFrame.setContentPane(pieChart);
		pieChartFrame.setBackground(getContentPane().getBackground());
		pieChartFrame.setSize(500, 490);
		getDesktopPane().add(pieChartFrame);
		pieChartFrame.setVisible(true);
	}

	/**
	 * Dispatches on database code: 10001 is a setup change, 0 is a change to a blender record, 123
	 * is live blender data, and any other code is ignored. Every exception is caught and printed,
	 * so a bad event never reaches the code that sent it.
	 */
	@Override
	public final void databaseActionPerformed(DatabaseAction da) {

		try {
			if (da.getDatabaseCode() == 10001) {
				if (da.getMethod().isUpdate()) {
					SetupKey setupKey = (SetupKey) da.getKey();
					SetupData setupData = (SetupData) da.getData();

					// Setup id 4 is the weight unit. After the multiplier is reset, the selected
					// blender is reloaded with BLENDER_PIE so that every cell uses the new unit
					// without changing visibility.
					if (setupKey.getId() == 4) {
						getMultiplier(setupData.getInt());
						if (blenderChoice.getSelectedIndex() > 0) {
							loadScreen(BLENDER_PIE, getSelectedId());
						}
					} else if (setupKey.getId() == 2000018) {
						getContentPane().setBackground(new Color(setupData.getInt()));
					} else if (setupKey.getId() == 2000038) {
						getContentPane().setForeground(new Color(setupData.getInt()));
					}
				}
				return;
			}

			// Keeps the chooser in ascending id order after the prompt at index 0.
			if (da.getDatabaseCode() == 0) {
				BlenderKey bKey = new BlenderKey();
				BlenderData bData = new BlenderData();
				bKey.copyFrom(da.getKey());
				bData.copyFrom(da.getData());

				short id = bKey.getId();
				// An update replaces the item with the same id, or inserts before the first larger
				// id, or appends. Example: with ids 2, 5 and 9 at indexes 1 to 3 and 9 selected,
				// an update for id 7 is inserted at index 3 and the selection moves to 4.
				if (da.getMethod().isUpdate()) { // modify
					ListItem newItem = new ListItem(id, LENID, bData.getDesc().trim());
					if (blenderChoice.getItemCount() > 1) {
						int i;
						for (i = 1; i < blenderChoice.getItemCount(); i++) {
							// insert new id in list according to numerical value
							short thisId = getDeviceId(i);
							if (id < thisId) {
								int x = blenderChoice.getSelectedIndex();
								// The listener is detached so inserting and reselecting do not
								// start a clear and reload through itemStateChanged.
								blenderChoice.removeItemListener(this);
								blenderChoice.insertItemAt(newItem, i);
								x = (x >= i) ? x + 1 : x;
								blenderChoice.setSelectedIndex(x);
								blenderChoice.addItemListener(this);
								break;
							} else if (id == thisId) { // update description
								int x = blenderChoice.getSelectedIndex();
								blenderChoice.removeItemAt(i);
								blenderChoice.insertItemAt(newItem, i);
								if (x == i) {
									blenderChoice.setSelectedIndex(x);
								}
								break;
							}
						}
						// The loop ran past the last item only when no larger or equal id was
						// found, so the new id belongs at the end.
						if (i >= blenderChoice.getItemCount()) {
							blenderChoice.addItem(newItem);
						}
					} else if (blenderChoice.getItemCount() == 1) {
						blenderChoice.addItem(newItem);
					}
				} else if (da.getMethod() == DatabaseMethod.DELETE) {
					if (blenderChoice.getItemCount() > 1) {
						for (int i = 1; i < blenderChoice.getItemCount(); i++) {
							if (id == getDeviceId(i)) {
								blenderChoice.removeItemAt(i);
								break;
							}
						}
					}
				}

				// Reloads only if the changed blender is still the one selected.
				if ((blenderChoice.getSelectedIndex() > 0) && (id == getSelectedId())) {
					loadScreen(BLENDER_PIE, id);
				}
				return;
			}

			if (da.getDatabaseCode() != 123) {
				return;
			}
			if (blenderChoice.getSelectedIndex() < 1) {
				return;
			}

			short id = getSelectedId();
			// Live data is used only for a selected id between 1 and 255.
			if ((id < 1) || (id > 255)) {
				return;
			}

			ShadowBlender shadowblender = (ShadowBlender) da.getData();
			// Only the selected blender's rate is shown. A rate below 1 shows 0; otherwise it is
			// scaled to the display unit with one decimal. Example: a rate of 50000 in lbs shows
			// "11.0 (lbs)".
			if (id == shadowblender.getId()) {
				double rate = shadowblender.getSteadyRate();
				if (rate < 1) {
					thruputValue.setText(
							"0 (" + unitAb + ")");
					return;
				} 			
					NumberFormat localNf = NumberFormat.getInstance(Locale.ENGLISH);
					localNf.setMinimumFractionDigits(1);
					localNf.setMaximumFractionDigits(1);
					rate = rate * multiplier;
					thruputValue.setText(localNf.format(rate).trim() + " ("
							+ unitAb + ")");				
			}
		} catch (Exception e) {
			System.err.println("(ViewBlender:databaseActionPerformed):");
			e.printStackTrace();
		}
	}

	/**
	 * Splits a millisecond span into whole days, hours and minutes; any part that is zero and all
	 * leftover seconds are dropped. Zero or a negative span gives "". The result ends with a
	 * space, which callers trim. Example: 150000, which is under an hour, gives "2 min " and the
	 * remaining 30000 is lost.
	 */
	static String formatElapsedTime(long l) {
		String s = "";
		if (l <= 0) {
			return "";
		}

		long l1 = l / G2Constants.ONE_DAY;

		if (l1 > 0) {
			l -= l1 * G2Constants.ONE_DAY;
			// Exactly one day takes the singular word.
			if (l1 == 1) {
				s = s + l1 + ' ' + getMsg("day") + ' ';
			} else {
				s = s + l1 + ' ' + getMsg("days") + ' ';
			}
		}
		l1 = l / G2Constants.ONE_HOUR;
		if (l1 > 0) {
			l -= l1 * G2Constants.ONE_HOUR;
			s = s + l1 + ' ' + getMsg("hr") + ' ';
		}
		l1 = l / 60000;
		if (l1 > 0) {
			s = s + l1 + ' ' + getMsg("min") + ' ';
		}
		return s;
	}

	/**
	 * Returns the material type label and the setting text. Types other than OFF and NATURAL get
	 * ten times the divisor. Example: ADDITIVE with setting 125 and divisor 1 uses 10 and gives
	 * "12.5", while NATURAL with the same inputs gives "125". A divisor of 0 is treated as 1 but
	 * still goes through the decimal branch, so 125 becomes "125.0".
	 */
	private String[] getDisplays(MaterialType t, short setting, int divisor) {
		String[] astring = new String[2];

		switch (t) {
		case REGRIND:
			astring[0] = getMsg("Regrind ");
			break;
		case NATURAL:
			astring[0] = getMsg("Natural ");
			break;
		case ADDITIVE:
			astring[0] = getMsg("Additive");
			break;
		case COLOR:
			astring[0] = getMsg("Color");
			break;
		default:
			astring[0] = getMsg("-OFF-   ");
			break;
		}
	
		if (t != MaterialType.OFF && t != MaterialType.NATURAL) {
			divisor = divisor * 10;
		}

		if (divisor == 1) {
			astring[1] = String.valueOf(setting);
		} else {
			NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
			nf.setMinimumFractionDigits(1);
			nf.setMaximumFractionDigits(4);
			if (divisor == 0){
				divisor = 1;
			}
			astring[1] = nf.format((float) setting / (float) divisor);
		}

		return astring;
	}

	@Override
	public Dimension getMinimumSize() {
		return new Dimension(575, 500);
	}

	// Reset multiplier and abbreviation whenever unit changes.
	private void getMultiplier(int units) {
		switch (units) {
		case 1: // kgs
			multiplier = 0.0001;
			unitAb = getMsg("kgs");// kilograms
			break;
		case 2: // ozs
			multiplier = 0.0035273961;
			unitAb = getMsg("ozs"); // ounces
			break;
		case 3: // grams
			multiplier = 0.1;
			unitAb = getMsg("grs");// grams
			break;
		default: // lbs
			multiplier = 0.00022046226;
			unitAb = getMsg("lbs"); // pounds
			break;
		}
	}

	/**
	 * Selects the blender whose id prefix matches. The explicit event then forces a load even when
	 * that item was already selected, since a selection that does not change fires no item event.
	 */
	void jumpFromViewPlant(String id) {
		for (int i = 1; i < blenderChoice.getItemCount(); i++) {
			if (id.trim().equals(blenderChoice.getItemAt(i).toString().substring(0,LENID).trim())) {
				blenderChoice.setSelectedIndex(i);
				itemStateChanged(new ItemEvent(blenderChoice, 0, null, ItemEvent.SELECTED));
				break;
			}
		}
	}

	/**
	 * Resets the chooser to the prompt and then adds every blender the query returns, in the order
	 * returned. On a server error or an empty result only the prompt remains. The insertion logic
	 * in databaseActionPerformed expects the list to be in ascending id order.
	 */
	private void loadBlenderChoice() {
		synchronized (blenderChoice) {
			blenderChoice.removeAllItems();
			blenderChoice.addItem(getMsg("Select a blender") + " ...");//Select a blender
		}

		try {
			BlenderKey bKey = new BlenderKey();
			BlenderData bData = new BlenderData();

			GenericFilter gf = new GenericFilter(bKey, bData, "id > " + bKey.getId(), 255);
			QueryResult qr = remoteServer.multiRequest(clientId, 0, gf);
			if (qr.result != 0) {
				return;
			}
			if (qr.size() < 1) {
				return; // no entries in the blenders table
			}

			for (G2Record record : (Iterable<G2Record>) qr) {
				BlenderKey bKey2 = (BlenderKey) record.key;
				BlenderData bData2 = (BlenderData) record.data;
				blenderChoice.addItem(new ListItem(bKey2.getId(), LENID, bData2.getDesc().trim()));
			}
		} catch (IOException ex) {
			System.err.println("(ViewBlender:loadBlenderChoice):");
			ex.printStackTrace();
		}
	}

	/**
	 * Full reload of one blender. It reads the record, stops early with disabled tables if the
	 * blender is not online, then reads totals, the xt cache and live settings. It fills both
	 * tables, sizes their columns and finally computes the specific gravity. Each early return
	 * leaves the previous cell contents in place, and the finally block always restores the
	 * cursor.
	 */
	private void loadScreen(int screenId, short selectedId) {
		synchronized (lock) {
			try {
				BlenderKey bKey = new BlenderKey();
				BlenderData bData = new BlenderData();

				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				bKey.setId(selectedId);
				RemoteRecord rr = remoteServer.remoteRequest(clientId,
						0, DatabaseMethod.GET, bKey, bData);
				// Even when the record cannot be read, the specific gravity is still computed from
				// the empty record.
				if (rr.result != 0) {
					calculateSpecificGravity(bKey, bData);
					return;
				}
				bKey = (BlenderKey) rr.key;
				bData = (BlenderData) rr.data;

				// Reads the state label from bStates by the numeric state value.
				DeviceState state = bData.getState();
				stateDisp.setText(bStates[state.getValue()]);
				if (state != DeviceState.ON_LINE) {
					tab1.setEnabled(false);
					tab2.setEnabled(false);
					thruputLabel.setVisible(false);
					thruputValue.setVisible(false);
					return;
				}

				RemoteGetTotals totals = remoteServer.remoteGetTotals(bKey.getId());
				if (!totals.result) {
					System.err.println("(ViewBlender:loadScreen): Blender read failure: " + selectedId);
					return;
				}
				long[] total = totals.totals;
				int[] xtcache = remoteServer.getXtCache(selectedId);

				RemoteGetSettings settings = remoteServer.remoteGetSettings(bKey.getId());
				if (!settings.result) {
					System.err.println("(ViewBlender:loadScreen): ShadowBlender read failure");
					return;
				}
				MaterialType[] mType = settings.types;
				short[] setting = settings.settings;
				
				// Overlays the server's live settings and types onto the record copy, so tab2
				// shows current values rather than stored ones.
				for (int j = 0; j < T2ROWS; j++) {
					bData.setMatSetting(setting[j], j);
					bData.setMatType(mType[j], j);
				}

				double rate = remoteServer.getSteadyRate(bKey.getId());
				if (rate < 1) {
					thruputValue.setText(
							"0 (" + unitAb + ")");
				} else {
					rate = rate * multiplier;
					String formattedRate = String.format(Locale.ENGLISH, "%.1f (%s)", rate, unitAb);
					thruputValue.setText(formattedRate);
				}

				
				// Selection changes (3) always enable the tables. Timer loads enable them only
				// when the thruput field is hidden. Refresh (4) and BLENDER_PIE leave visibility
				// unchanged.
				if ((screenId == 3)
						|| (!thruputValue.isVisible() && (screenId == TABLE_PIE))) {
					tab1.setEnabled(true);
					tab2.setEnabled(true);
					thruputLabel.setVisible(true);
					thruputValue.setVisible(true);
				}

				Calendar date = Calendar.getInstance();
				// Shifts the local clock by the server offset so it can be compared with the tag
				// change times recorded by the server.
				long now = date.getTimeInMillis() + G2Client.getServerTimeOffSet();
				long rawUsage, elapsed;
				double d, d1;
				// Outer loop over tab1 rows and their tags, inner loop over material slots. For
				// each tag, a slot's raw usage is total minus the tag's log total plus its change
				// total, and d1 sums the scaled usage of all slots. Example: total 50000, log
				// total 20000 and change total 0 give raw 30000, which is about 6.61 lbs.
				for (int i = 0; i < tagList.length; i++) {
					int thisTag = tagList[i];
					d1 = 0.0;
					elapsed = now - bData.getChangeTagTime(thisTag);
					for (int k = 0; k < T2ROWS; k++) {
						if ((bData.getMatType(k) != MaterialType.OFF) && (bData.hasMatCode(k))) {
							rawUsage = total[k] - bData.getLogTagTotal(thisTag, k) + bData.getChangeTagTotal(thisTag, k);
							d = multiplier * rawUsage;
							d1 += d;

							// tab2 is filled only during tag 1's pass, so material rows show usage
							// and time since tag 1 changed.
							if (thisTag == 1) {
								if ((bData.getMatType(k) != MaterialType.OFF) && (bData.hasMatCode(k))) {
									tab2.setValueAt(bData.getMatCode(k).trim(), k, T2_MIN_COL - T1_MIN_COL);
									// A zero cache entry becomes 1 so getDisplays always gets a
									// nonzero base divisor.
									if (xtcache[k] == 0) {
										xtcache[k] = 1;
									}
									
									String as[] = getDisplays(bData.getMatType(k), bData.getMatSetting(k), xtcache[k]);
									tab2.setValueAt(as[0], k, T2_MIN_COL - T1_MIN_COL + 1);
									tab2.setValueAt(as[1], k, T2_MIN_COL - T1_MIN_COL + 2);
									// Zero usage leaves the cell blank, and the pie data for that
									// row is not rewritten.
									if (0.0 != d) {
										tab2col4[k] = d;
										tab2.setValueAt(nf2.format(d) + ' ' + unitAb, k, T2_MIN_COL - T1_MIN_COL + 3);
									} else {
										tab2.setValueAt("", k, T2_MIN_COL - T1_MIN_COL + 3);
									}

									tab2col5[k] = elapsed;
									tab2.setValueAt(formatElapsedTime(elapsed).trim(), k, T2_MIN_COL - T1_MIN_COL + 4);
									// Converts usage over elapsed milliseconds into a per-hour rate.
									// For example, 5 lbs over 1800000 ms gives 10 lbs/hr.
									d = (d * G2Constants.ONE_HOUR) / elapsed;
									if (0.0 != d) {
										tab2col6[k] = d;
										tab2.setValueAt(nf2.format(d) + ' ' + unitAb + '/' + getMsg("hr"),
												k, T2_MIN_COL - T1_MIN_COL + 5);
									} else {
										tab2.setValueAt("", k, T2_MIN_COL - T1_MIN_COL + 5);
									}
								} else {
									for (int m = 0; m < (T2_MAX_COL - T2_MIN_COL + 1); m++) {
										tab2.setValueAt("", k, m);
									}
								}
							}
						} else {
							// Slots that are off or have no material code are blanked across all
							// six columns.
							for (int m = 0; m < (T2_MAX_COL - T2_MIN_COL + 1); m++) {
								tab2.setValueAt("", k, m);
							}
						}
					}
					// A tag with no value blanks the whole row apart from its label; otherwise the
					// row shows the tag value, usage, elapsed time and hourly rate.
					if (bData.getTagValue(thisTag).trim().equals("")) {
						for (int m = 1; m < T1_MAX_COL; m++) {
							tab1.setValueAt("", i, m);
						}
					} else {
						tab1.setValueAt(bData.getTagValue(thisTag).trim(), i, T1_MIN_COL);
						tag_Usage[i] = d1;
						if (0.0 != d1) {
							tab1.setValueAt(nf2.format(d1) + ' ' + unitAb, i, T1_MIN_COL + 1);
						} else {
							tab1.setValueAt("", i, T1_MIN_COL + 1);
						}

						tag_ElapsedTime[i] = elapsed;
						tab1.setValueAt(formatElapsedTime(elapsed).trim(), i, T1_MIN_COL + 2);
						// Same per-hour conversion as the slot rate, applied to the tag's total
						// across all slots.
						d1 = (d1 * G2Constants.ONE_HOUR) / elapsed;
						tag_ThruputRate[i] = d1;
						if (0.0 != d1) {
							tab1.setValueAt(nf2.format(d1) + ' ' + unitAb + '/' + getMsg("hr"), i, T1_MIN_COL + 3);
						} else {
							tab1.setValueAt("", i, T1_MIN_COL + 3);
						}
					}
				}

				// Each column's preferred width becomes the widest of its header and its cells, in
				// pixels for the table font; the loop index minus T1_MIN_COL gives column indexes
				// 0 to 4.
				FontMetrics fontmetricst1 = getFontMetrics(tab1.getFont());
				int inp;
				for (int i1 = T1_MIN_COL; i1 <= T1_MAX_COL; i1++) {
					inp = fontmetricst1.stringWidth(tab1.getColumnName(i1 - T1_MIN_COL));
					for (int k1 = 0; k1 < T1ROWS; k1++) {
						int wid = fontmetricst1
								.stringWidth(tab1.getValueAt(k1, i1 - T1_MIN_COL).toString());
						if (wid > inp) {
							inp = wid;
						}
					}
					tab1.getColumnModel().getColumn(i1 - T1_MIN_COL).setPreferredWidth(inp);
				}

				tab1.doLayout();

				fontmetricst1 = getFontMetrics(tab2.getFont());
				// Same width pass for tab2; subtracting T1_MIN_COL here gives column indexes 0 to
				// 5.
				for (int i1 = T2_MIN_COL; i1 <= T2_MAX_COL; i1++) {
					inp = fontmetricst1.stringWidth(tab2.getColumnName(i1 - T1_MIN_COL));
					for (int k1 = 0; k1 < T2ROWS; k1++) {
						int wid = fontmetricst1
								.stringWidth(tab2.getValueAt(k1, i1 - T1_MIN_COL).toString());
						if (wid > inp) {
							inp = wid;
						}
					}
					tab2.getColumnModel().getColumn(i1 - T1_MIN_COL).setPreferredWidth(inp);
				}

				tab2.doLayout();

				// Any RemoteException from this call is caught by the catch below, so the tables
				// stay filled.
				calculateSpecificGravity(bKey, bData);
			} catch (Exception e) {
				System.err.println("(ViewBlender:loadScreen):");
				e.printStackTrace();
			} finally {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	/**
	 * Called when the connection is set. It closes any chart built from the old server's data,
	 * then reads setup id 16 from table 7. That boolean decides row 3's label, and a failed read
	 * counts as false. Finally it reloads the chooser and selects the prompt, which clears the
	 * tables through itemStateChanged. A null server leaves the chooser unchanged.
	 */
	@Override
	public final void setRemoteServer(ServerConnection sc) {
		if (pieChartFrame != null) {
			getDesktopPane().getDesktopManager().closeFrame(pieChartFrame);
			pieChartFrame = null;
		}
		clientId = sc.clientId;
		remoteServer = sc.server;
		if (remoteServer != null) {
			boolean b = false;
			try {
				SetupKey key = new SetupKey(16);
				SetupData data = new SetupData();
				
				RemoteRecord rm = sc.remoteRequest(7, DatabaseMethod.GET, key, data);

				if (rm.result == 0) {
					data = (SetupData) rm.data;
					b = data.getB();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			if (b) {
				tab1Data[3][0] = Util.pad(getMsg("Line Recipe"), 13);//Line Recipe

			} else {
				tab1Data[3][0] = Util.pad("", 13);
			}
			loadBlenderChoice();
			blenderChoice.setSelectedIndex(0);
		}
	}

	@Override
	public void mouseEntered(MouseEvent mouseevent) {
	}

	@Override
	public void mouseExited(MouseEvent mouseevent) {
	}

	@Override
	public void mousePressed(MouseEvent mouseevent) {
	}

	@Override
	public void mouseClicked(MouseEvent mouseevent) {
	}

	/**
	 * Works on release, after the table has updated its column selection. The selection is then
	 * cleared so that clicking the same column again charts it again.
	 */
	@Override
	public void mouseReleased(MouseEvent mouseevent) {
		Component component = mouseevent.getComponent();
		if (component == tab1) {
			columnClicked(TABLE_PIE);
			tab1.clearSelection();
		} else if (component == tab2) {
			columnClicked(BLENDER_PIE);
			tab2.clearSelection();
		}
	}

	/**
	 * The chooser fires DESELECTED for the old item and then SELECTED for the new one, so the
	 * tables are cleared and disabled first and then reloaded with screenId 3. The prompt at index
	 * 0 only clears them.
	 */
	@Override
	public void itemStateChanged(ItemEvent itemevent) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		if (itemevent.getItemSelectable() == blenderChoice) {
			if ((blenderChoice.getSelectedIndex() == 0)
					|| (itemevent.getStateChange() == ItemEvent.DESELECTED)) {
				stateDisp.setText("");
				tab1.setEnabled(false);
				tab2.setEnabled(false);
				clearTable(tab1, T1_MAX_COL, T1ROWS);
				clearTable(tab2, T2_MAX_COL, T2ROWS);
				thruputLabel.setVisible(false);
				thruputValue.setVisible(false);
			} else {
				clearTable(tab1, T1_MAX_COL, T1ROWS);
				clearTable(tab2, T2_MAX_COL, T2ROWS);
				loadScreen(3, getSelectedId());
			}
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	@Override
	public void actionPerformed(ActionEvent actionevent) {
		// Refresh does nothing while the prompt is selected.
		if (REFRESH.equals(actionevent.getActionCommand())) {
				if (blenderChoice.getSelectedIndex() > 0) {
					loadScreen(4, getSelectedId());
				}
		}
	}

	/**
	 * Looks up localized text in G2Client text group 20.
	 */
	private static String getMsg(String msg) {
		return G2Client.getText((short) 20, msg);
	}

	/**
	 * Finds the first line record in table 3 that matches the device id against the blender1 to
	 * blender12 columns, then loads its per-slot specific gravities, target percent, layer offset,
	 * batch weight and live settings into the device. On a query failure or no match it returns
	 * false and leaves autoCalcSG and layerSG at their previous values.
	 */
	private boolean GetBlenderInformation(LineDevice device) throws RemoteException {
		LineKey lineKey = new LineKey();
		LineData lineData = new LineData();
		
		String query = "\"" + device.getId() + " IN(blender1, blender2, blender3,"
				+ " blender4, blender5, blender6, blender7, blender8,"
				+ " blender9, blender10, blender11, blender12)\"";
		
		GenericFilter gf = new GenericFilter(lineKey, lineData, query, 100);
		QueryResult qr = remoteServer.multiRequest(clientId, 3, gf);
		if (qr.result != 0 || qr.isEmpty()) {
			return false;
		}
		
		G2Record rcd1 = (G2Record) qr.records.get(0);
		LineKey lineKey1 = (LineKey) rcd1.key;
		LineData lineData1 = (LineData) rcd1.data;

		int[] specGravs = remoteServer.getSpecGravs(lineKey1.toString(), device.getId());
		device.setTargetPercent(remoteServer.getTargetPercent(lineKey1.toString(), device.getId()));
		device.setLayerOffset(remoteServer.getLayerOffset(lineKey1.toString(), device.getId()));
		device.setBatchWeight(remoteServer.getParameter(device.getId(), "FUL"));

		RemoteGetSettings settings = remoteServer.remoteGetSettings(device.getId());
		for (int i = 0; i < 12; i++) {
			device.setMatType(i, settings.types[i]);
			device.setMatSetting(i, settings.settings[i]);
			device.setMatSG(i, specGravs[i]);
		}
		try {
			// The server value is in thousandths: for example, 1250 becomes 1.25. If the read
			// fails, layerSG keeps its previous value.
			layerSG = remoteServer.getLayerSG(lineKey1.toString(), device.getId()) / 1000.0;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		device.setSG(layerSG);
		// A line specific gravity of 0 selects the computed path in calculateSpecificGravity.
		autoCalcSG = (0 == lineData1.getSpecificGravity());
		return autoCalcSG;
	}

	@SuppressWarnings("unused")
	private void initMachine(LineDevice device, BlenderData blenderData) throws RemoteException {
		LineKey lineKey = new LineKey();
		LineData lineData = new LineData();
		String query = device.getId() + " IN(blender1, blender2, blender3,"
				+ " blender4, blender5, blender6, blender7, blender8,"
				+ " blender9, blender10, blender11, blender12)\"";
		
		GenericFilter gf = new GenericFilter(lineKey, lineData, query, 100);
		remoteServer.multiRequest(clientId, 3, gf);

		autoCalcSG = (0 == lineData.getSpecificGravity());

	}
	
	/**
	 * Creates a LineDevice for the id. For an online device in one of the three yield modes it
	 * also loads PTR and CPL; a RemoteException skips that step, and the device is returned
	 * without those values.
	 */
	private LineDevice GetLineDevice(BlenderKey key, BlenderData data) {
		
		short machineId = key.getId();
		LineDevice device = new LineDevice(machineId);
		
		try {
			if (device.getState() == DeviceState.ON_LINE) {
				XCMode mode = device.getMode();
				if((mode == XCMode.YIELD_D) || (mode == XCMode.YIELD_X) || (mode == XCMode.YIELD_T)) {
					int cpCount = remoteServer.getCPL(machineId);
					int ptr = remoteServer.getPTR(machineId);
					device.setPTRCPL(ptr, cpCount);
				}
			}
		}
		catch (RemoteException re) {
		}
		return device;
	}

	/**
	 * When autoCalcSG is set, it computes a volume-weighted specific gravity: a sums percent ×
	 * batchWeight / SG / 10 over slots that have a material code, and the result is batchWeight /
	 * a / 10, so the factor of 10 cancels. Example: percents 0.5 and 0.5, SGs 1000 and 2000, and
	 * batch weight 100 give a = 5 + 2.5 = 7.5 and an SG of 1.333. Otherwise it shows layerSG.
	 */
	private void calculateSpecificGravity(BlenderKey bKey, BlenderData bData) throws RemoteException {
		
		LineDevice lineDevice = GetLineDevice(bKey, bData);
		// Must run first, because it sets the static autoCalcSG and layerSG read just below.
		GetBlenderInformation(lineDevice); 
		
		if (autoCalcSG) { //calculated SG
			ShadowBlender shadowBlender = remoteServer.getShadowBlender(clientId, bKey.getId());

			int recipeNum = shadowBlender.getRecipeNum();

			for (int i = 0; i < 12; i++) {
				// The record's settings are copied into the device before its component percents
				// are read.
				lineDevice.setMatSetting(i, bData.getMatSetting(i));
			}

			GetRecipe(recipeNum);

			double[] newPercent = lineDevice.getComponentPercents();

			int batchWeight = remoteServer.getParameter(lineDevice.getId(), "FUL");

			double displaySG = 0.0;
			double a = 0.0;
			double b = 1.0;
			double c = 10.0;

			for (int i = 0; i < 12; i++) {
				if (bData.getMatCode(i).trim().length() != 0) {
					b = 1.0;
					// A slot with specific gravity 0 is treated as 1.0.
					if (lineDevice.getMatSG(i) != 0) {
						b = (double)lineDevice.getMatSG(i)/1000.0;
					}
					a+=(newPercent[i]*batchWeight)/b/c;
				}
			}
			displaySG=batchWeight/a/c;

			// A zero batch weight or a zero volume sum shows a message instead of a number.
			if (0 == batchWeight) {
				String msg = getMsg("Batch Weight is zero, cannot calculate SG!");
				specificGravityValue.setText(msg);
			} else if (a == 0) {
				String msg = getMsg("Layer Volume is zero, cannot calculate SG!");
				specificGravityValue.setText(msg);
			} else {
				String msg = getMsg(nf3.format(displaySG));
				specificGravityValue.setText(msg);
			}
		} else {             //use the layer SG read from the server
			String msg2 = getMsg(nf3.format(layerSG));
			specificGravityValue.setText(msg2);
		}
	}

	/**
	 * Recipe number 0 returns empty data without any query. Otherwise it pages through table 8 in
	 * batches of 100, each batch starting after the last recipe name read. It stops at the first
	 * recipe whose number matches, or on an error or an empty page. Without a match it returns the
	 * last record read.
	 */
	private WSBRecipeData GetRecipe(int i) {
		WSBRecipeKey wsbRecipeKey = new WSBRecipeKey();
		WSBRecipeData wsbRecipeData = new WSBRecipeData();
		
		if (i == 0) {
			return wsbRecipeData;
		}
		
		try {
			boolean flag = false;
			// each request continues after the last recipe name read
			for (QueryResult qr = remoteServer.multiRequest(clientId, 8, new GenericFilter(wsbRecipeKey,
					wsbRecipeData, "recipe>\"" + wsbRecipeKey.getName() + '"', 100)); ; 
					qr = remoteServer.multiRequest(clientId, 8, new GenericFilter(wsbRecipeKey,
							wsbRecipeData, "recipe>\"" + wsbRecipeKey.getName() + '"', 100))) {
				// An error or an empty page ends the paging, so a missing recipe number does not
				// loop forever.
				if ((qr.result != 0) || (qr.size() <= 0)){
					break;
				}
				Iterator<G2Record> iter = ((Iterable<G2Record>) qr).iterator();
				while (iter.hasNext()) {
					G2Record rcd = iter.next();
					wsbRecipeKey = (WSBRecipeKey) rcd.key;
					wsbRecipeData = (WSBRecipeData) rcd.data;
					if (i == wsbRecipeData.getNum()) {
						flag = true;
						break;
					}
				}
				if (flag) {
					break;
				}
			}
		}

		catch (IOException ex) {
			System.err.println("(ViewBlender:GetRecipe)");// get recipe data by recipe number

			ex.printStackTrace();
		}
		return wsbRecipeData;
	}
}
