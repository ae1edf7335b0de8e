package dac.screens;

import com.peldalin.gg.client.DatePanelCreator;
import com.peldalin.gg.common.DeviceState;

import dac.G2Prefs;
import dac.awt.DatePanel;
import dac.awt.ListItem;
import dac.awt.TimeControl;
import dac.awt.WindowCloseActionEvent;
import dac.awt.WindowCloseActionListener;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.CycleByCycle;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.GenericData;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.filters.CycleByCycleFilter;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.reports.Ads;
import dac.reports.ReportMetrics;
import dac.reports.Reporter;
import dac.reports.TPReportInfo;
import dac.reports.TPReportKey;
import dac.reports.ThruputReportLoader;
import dac.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
 * Screen that builds throughput reports for selected blenders
 */
public class TPReport extends JInternalFrame implements ActionListener,
		MouseListener, Screen {
	private static final long serialVersionUID = -7640670053507093386L;
	private static final String TPREPORT_FILENAME = "TP", // TP0,TP1,TP2...
			ACTION_CLEAR = "clear", ACTION_REPORT = "report",
			ACTION_UNITS = "units", ACTION_UPTIME = "uptime";
	private static final long MS_PER_MIN = 60000L; // 1000 * 60
	private static final int MIN_IN_DAY = 1440, FOOT_HEIGHT = 20;
	private RemoteServer remoteServer;
	private RemoteClientId clientId;
	private int dateFormatIndex, timeFormat, wtUnit; // dateFormatIndex,timeFormatindiex,
														// and weight unit
	private double multiplier = 1.0; // multiplier for user selected unit
	private String unitAb; // abbreviation of the selected unit label
	private DefaultListModel<ListItem> listModel; // list model
	private JCheckBox uptimeCheckBox; // check box with the label name Daily
										// machine uptime
	private JComboBox<String> wtUnitChoice;
	private JLabel startDateField, stopDateField;
	private JList<ListItem> blenderList;
	private JPanel uptimePanel;
	private DatePanel startDatePanel, stopDatePanel;
	private TimeControl fromTimeField, toTimeField, startTimeField,
			stopTimeField;
	private final ArrayList<TPReportCacheItem> reportCache;
	private List<WindowCloseActionListener> listeners;
	// true if uptime button is clicked (Daily Machine Uptime?)
	private boolean showUptime = false;

	// internal class to hold a cached report header and its database
	private final class TPReportCacheItem {
		private final TPReportInfo header; // report header data
		private final Ads database; // report result database

		/**
		 * This pairs the header used for cache matching with the report file built for it. The
		 * file is closed in cleanUp.
		 */
		TPReportCacheItem(TPReportInfo header, Ads database) {
			this.header = header;
			this.database = database;
		}
	}

	/**
	 * Constructor
	 */
	TPReport(String title) {
		super(title, true, true, true, true);
		reportCache = new ArrayList<>();
		listeners = new Vector<>();
		// With null layouts, every control is placed by setBounds below, and the date panels on
		// the glass pane are placed by setLocation in mouseReleased.
		this.getContentPane().setLayout(null);
		((JPanel) getGlassPane()).setLayout(null);

		Color[] colors = G2Client.get().getColors(
				new int[] { 2000068, 2000070 },
				new int[] { SetupData.TPREPORT_BG, SetupData.TPREPORT_FG });
		getContentPane().setBackground(colors[0]);
		getContentPane().setForeground(colors[1]);

		JButton clearButton, beginButton;
		JLabel blenderLabel, timeRangeLabel, startTimeLabel, stopTimeLabel, dashLabel, wtUnitLabel;
		JScrollPane listScroll;

		clearButton = new JButton(getMsg("Clear Screen"));
		clearButton.setActionCommand(ACTION_CLEAR);
		clearButton.addActionListener(this);

		beginButton = new JButton(getMsg("Begin Report"));
		beginButton.setActionCommand(ACTION_REPORT);
		beginButton.addActionListener(this);

		uptimeCheckBox = new JCheckBox(getMsg("Daily machine uptime"), false);
		uptimeCheckBox.setOpaque(false);
		uptimeCheckBox.setActionCommand(ACTION_UPTIME);
		uptimeCheckBox.addActionListener(this);

		wtUnitChoice = new JComboBox<>();
		wtUnitChoice.setActionCommand(ACTION_UNITS);
		wtUnitChoice.addActionListener(this);
		// Item order is the weight unit index used by wtUnit and setMultiplier: 0 pounds, 1
		// kilograms, 2 ounces, 3 grams.
		wtUnitChoice.addItem(getMsg("Pounds"));

		wtUnitChoice.addItem(getMsg("Kilograms"));
		wtUnitChoice.addItem(getMsg("Ounces"));
		wtUnitChoice.addItem(getMsg("Grams"));

		blenderLabel = new JLabel(getMsg("Blender"));
		timeRangeLabel = new JLabel(getMsg("Time range")+ " ");
		dashLabel = new JLabel("-  ");
		startTimeLabel = new JLabel(getMsg("Start Time"));
		stopTimeLabel = new JLabel(getMsg("Stop Time"));
		startDateField = new JLabel("", SwingConstants.CENTER);
		startDateField.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		stopDateField = new JLabel("", SwingConstants.CENTER);
		stopDateField.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		startDateField.setOpaque(true);
		stopDateField.setOpaque(true);

		startTimeField = new TimeControl();
		stopTimeField = new TimeControl();
		fromTimeField = new TimeControl();
		fromTimeField.setPreferredSize(new Dimension(210, 33));
		toTimeField = new TimeControl();
		toTimeField.setPreferredSize(new Dimension(210, 33));

		dateFormatIndex = G2Client.get().getDateFormat();
		timeFormat = G2Client.get().getTimeFormat();

		startTimeField.setMode(timeFormat);
		stopTimeField.setMode(timeFormat);
		fromTimeField.setMode(timeFormat);
		toTimeField.setMode(timeFormat);

		startDatePanel = DatePanelCreator.getInstance();
		stopDatePanel = DatePanelCreator.getInstance();
		startDateField.setText(formatDate(startDatePanel));
		stopDateField.setText(formatDate(stopDatePanel));

		wtUnitLabel = new JLabel(getMsg("Weight Unit"));
		listModel = new DefaultListModel<>();
		blenderList = new JList<>(listModel);
		listScroll = new JScrollPane(blenderList);

		// uptimePanel contains time range items and it is only shown when
		// the daily machine uptime box is checked
		uptimePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		uptimePanel.setOpaque(false);
		uptimePanel.add(timeRangeLabel);
		uptimePanel.add(fromTimeField);
		uptimePanel.add(dashLabel);
		uptimePanel.add(toTimeField);

		startDateField.setBackground(G2Prefs.FIELD_BG);
		stopDateField.setBackground(G2Prefs.FIELD_BG);

		// setting bounds
		startTimeLabel.setBounds(10, 10, 130, 25);
		stopTimeLabel.setBounds(10, 50, 130, 25);
		startDateField.setBounds(143, 10, 100, 25);
		stopDateField.setBounds(143, 50, 100, 25);
		startTimeField.setBounds(312, 5, 210, 33);
		stopTimeField.setBounds(312, 45, 210, 33);
		wtUnitLabel.setBounds(10, 97, 139, 25);
		wtUnitChoice.setBounds(143, 97, 150, 25);
		uptimeCheckBox.setBounds(5, 132, 300, 25);
		uptimePanel.setBounds(5, 167, 594, 40);
		blenderLabel.setBounds(10, 206, 150, 25);
		listScroll.setBounds(10, 226, 594, 270);
		clearButton.setBounds(10, 521, 200, 25);
		beginButton.setBounds(404, 521, 200, 25);

		clearButton.setFont(G2Prefs.BUTTON_FONT);
		beginButton.setFont(G2Prefs.BUTTON_FONT);
		uptimeCheckBox.setFont(G2Prefs.CHECKBOX_FONT);
		wtUnitChoice.setFont(G2Prefs.CHOICE_FONT);
		blenderLabel.setFont(G2Prefs.LABEL_FONT);
		timeRangeLabel.setFont(G2Prefs.LABEL_FONT);
		startTimeLabel.setFont(G2Prefs.LABEL_FONT);
		stopTimeLabel.setFont(G2Prefs.LABEL_FONT);
		dashLabel.setFont(G2Prefs.LABEL_FONT);
		wtUnitLabel.setFont(G2Prefs.LABEL_FONT);
		startDateField.setFont(G2Prefs.FIELD_FONT);
		stopDateField.setFont(G2Prefs.FIELD_FONT);
		startTimeField.setFieldFont(G2Prefs.FIELD_FONT);
		stopTimeField.setFieldFont(G2Prefs.FIELD_FONT);
		fromTimeField.setFieldFont(G2Prefs.FIELD_FONT);
		toTimeField.setFieldFont(G2Prefs.FIELD_FONT);
		blenderList.setFont(G2Prefs.LIST_FONT);

		// The date panels stay hidden until their date field is clicked.
		uptimePanel.setVisible(false);
		startDatePanel.setVisible(false);
		stopDatePanel.setVisible(false);

		getContentPane().add(startTimeLabel);
		getContentPane().add(startDateField);
		getContentPane().add(stopTimeLabel);
		getContentPane().add(stopDateField);
		getContentPane().add(wtUnitLabel);
		getContentPane().add(blenderLabel);
		getContentPane().add(startTimeField);
		getContentPane().add(stopTimeField);
		getContentPane().add(wtUnitChoice);
		getContentPane().add(uptimeCheckBox);
		getContentPane().add(uptimePanel);
		getContentPane().add(listScroll);
		getContentPane().add(clearButton);
		getContentPane().add(beginButton);

		wtUnit = G2Client.get().getWeightUnit();
		// wtUnit already equals the index, so any ACTION_UNITS event from setSelectedIndex changes
		// nothing in actionPerformed. That is why setMultiplier is called directly below.
		wtUnitChoice.setSelectedIndex(wtUnit); // setting weight unit selection
												// according to set up weight
												// unit option
		setMultiplier(wtUnit); // setting multiplier to the right value based on
								// the weight unit selected
		startDateField.addMouseListener(this);
		stopDateField.addMouseListener(this);
		startDatePanel.addMouseListener(this);
		stopDatePanel.addMouseListener(this);
		// This is registered last, after every field a database update may touch has been created.
		G2Client.get().addDatabaseListener(this); // add listener so the
													// program can read data
													// changes
	}

	/**
	 * clickEvent for Begin Report button
	 */
	@SuppressWarnings("null")
	private void beginButton_Clicked() {
		try {
			// set the cursor to wait cursor to indicate that some task is being
			// performed
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			List<ListItem> selection = blenderList.getSelectedValuesList();
			if (selection.size() == 0) { // if number of selection is zero
											// display error message
				G2Client.showMessage(getMsg("Attention"),	getMsg("Please select at least one blender"),getMsg("Okay"));

				return;
			}
			short[] ids = new short[selection.size()];
			for (int i = 0; i < selection.size(); i++) {
				ids[i] = selection.get(i).getId();
			}
			long startDay = startDatePanel.getTimeInMillis();
			long stopDay = stopDatePanel.getTimeInMillis();
			int start = startTimeField.getTime();
			int stop = stopTimeField.getTime();
			// Times of day are minutes after midnight. For example, 13:30 is 810 minutes, added as
			// 48,600,000 ms to the day's millisecond value.
			long startTime = startDay + start * MS_PER_MIN; // convert to
															// miliseconds
															// based
			long stopTime = stopDay + stop * MS_PER_MIN;

			// Equal start and stop are refused as well as reversed ones.
			if (startTime >= stopTime) { // if start time is bigger or equal to
											// stop time
											// print error size and quit
				G2Client.showMessage(getMsg("Attention"),		getMsg("Start date must come before stop date"),		getMsg("Okay"));

				return;
			}

			int fromMin = fromTimeField.getTime();
			int toMin = toTimeField.getTime();

			// look for TP report data in cache
			TPReportCacheItem item = null;
			for (TPReportCacheItem cacheItem : reportCache) {
				TPReportInfo header = cacheItem.header;
				// A cached report is reused only when every parameter matches and its stop time
				// has already passed. A report reaching into the present or future is queried
				// again so newer cycles are included. The loop does not stop at a match, so the
				// last matching entry wins.
				if (header.getStartTime() == startTime
						&& header.getStopTime() == stopTime
						&& header.getStopTime() < Calendar.getInstance()
								.getTimeInMillis() // only if the stop time has passed
						&& header.compareBlenderIds(ids)
						&& header.getShowUptime() == showUptime
						&& header.getFromMin() == fromMin
						&& header.getToMin() == toMin) {
					item = cacheItem;
				}
			}

			if (item == null) { // if NOT in cache, query
				item = tpQuery(startTime, stopTime, ids, showUptime, fromMin,
						toMin);

				if (item == null) {
					G2Client.showMessage(getMsg("Attention"),	getMsg("Failed collecting data from server side."), getMsg("Okay"));
					return;
				}
				// successfully added to cache and immediately displayed
				synchronized (reportCache) {
					// The entry is kept so a later identical request is served from its report
					// file.
					reportCache.add(item);
				}
			}
			displayReport(item); // display report
		} catch (Exception e) {
			System.err.println("(TPReport:beginButton_Clicked):");
			e.printStackTrace();
		} finally {
			// This also runs on the early returns, so the wait cursor does not stay after a
			// message.
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Displays a report
	 * 
	 * @param item
	 *            an item from report cache
	 */
	private void displayReport(TPReportCacheItem item) {
		TPReportInfo header = item.header;
		G2Client client = G2Client.get();
		ReportMetrics metrics = client.getPageMetrics();
		metrics.fontSize = client.getFontSize(32);
		metrics.fontName = client.getFontName(26);

		ThruputReportLoader loader = new ThruputReportLoader(dateFormatIndex,
				metrics, header, multiplier, unitAb, item.database);
		metrics.headHeight = loader.getHeaderHeight();
		metrics.footHeight = FOOT_HEIGHT;

		Reporter<TPReportKey, GenericData> reporter = new Reporter<>(
				loader, metrics);
		ReportWindow<TPReportKey, GenericData> window = new ReportWindow<>(
				getMsg("Machine(s) Throughput"), reporter);
		window.setBounds(0, 0, G2Prefs.SCREENWIDTH, G2Prefs.SCREENHEIGHT);
		window.toFront();
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				Window w = e.getWindow();
				if (w instanceof WindowCloseActionListener) {
					listeners.remove(w);
				}
			}
		});
		// Open report windows are tracked so cleanUp can close them, and closing a window removes
		// it from the list.
		listeners.add(window);
	}

	/**
	 * clickEvent for clear screen button
	 */
	private void clearButton_Clicked() {
		showUptime = false;
		blenderList.clearSelection();
		uptimeCheckBox.setSelected(false); // uncheck daily machine uptime check box
		uptimePanel.setVisible(false); // sets uptimePanel invisible
		startTimeField.setTime(0, timeFormat);
		stopTimeField.setTime(0, timeFormat);
		startTimeField.setVisible(true);
		stopTimeField.setVisible(true);
		fromTimeField.setTime(0, timeFormat);
		toTimeField.setTime(0, timeFormat);
	}

	/**
	 * Database action event
	 */
	@Override
	public final void databaseActionPerformed(DatabaseAction action) {
		// On updates, only blenders that are online and have a nonzero cycle log day stay in or
		// join the list.
		if (action.getDatabaseCode() == 0) { // blender data
			BlenderKey key = (BlenderKey) action.getKey();
			BlenderData data = (BlenderData) action.getData();
			ListItem item = new ListItem(key.getId(), data.getDesc().trim()); 
			// contains blender id and blender description
			if (action.getMethod().isUpdate()) {
				boolean added = false;
				int listSize = listModel.getSize();
				for (int index = 0; index < listSize; index++) {
					ListItem currentItem = listModel.get(index);
					// Reaching a larger id without having met this blender means it is not listed
					// yet. If it qualifies it is added and the method ends.
					if (key.getId() < currentItem.getId()) { // if blender id is
																// less than
																// current item
																// id
						if (!added && data.getState() == DeviceState.ON_LINE
								&& data.getCycleLogDay() != 0) {
							Util.addListItem(blenderList, item); // add
							return;
						}
					} else if (key.getId() == currentItem.getId()) {
						// A listed blender that still qualifies is marked as present so it is not
						// added twice. One that no longer qualifies is removed.
						added = true;
						if (data.getState() != DeviceState.ON_LINE
								|| data.getCycleLogDay() == 0) { // not online
																	// or not
																	// logging
																	// day
							// remove item from list
							listModel.remove(index);
							added = false;
							break;
						}
					}
				}
				// This is reached when no larger id was found or the entry was just removed; only
				// a qualifying blender is added.
				if (!added && data.getState() == DeviceState.ON_LINE
						&& data.getCycleLogDay() != 0) {
					Util.addListItem(blenderList, item);
				}
			} else if (action.getMethod() == DatabaseMethod.DELETE) { // if it
																		// is
																		// delete
																		// action
				int listSize = listModel.getSize();
				for (int index = 0; index < listSize; index++) {
					ListItem itemInList = listModel.get(index);
					if (itemInList.getId() == key.getId()) { // removes the
																// item row with
																// given
																// blender id
						listModel.remove(index);
						return;
					}
				}
			}
		} else if (action.getDatabaseCode() == 10001) { // setup data
			int id = ((SetupKey) action.getKey()).getId();
			SetupData data = (SetupData) action.getData();
			if (action.getMethod().isUpdate()) {
				if (id == 1) { // date format
					dateFormatIndex = data.getInt(); // setting date format
					startDateField.setText(formatDate(startDatePanel));
					stopDateField.setText(formatDate(stopDatePanel));
				} else if (id == 4) { // weight unit
					// Only the multiplier and unit label change here; the combo box keeps its
					// selection.
					wtUnit = data.getInt(); // setting weight unit
					setMultiplier(wtUnit);
				} else if (id == 2000068) {
					// These are the same setup ids as in the constructor's color lookup, so a
					// change to either color applies at once.
					this.getContentPane().setBackground(
							new Color(data.getInt())); // setting back ground
														// color
				} else if (id == 2000070) {
					this.getContentPane()
							.setForeground(new Color(data.getInt())); // text
																		// color
				}
			}
		}
	}

	/**
	 * Formats date based on the date format index
	 */
	private String formatDate(DatePanel panel) {
		if (panel.getYear() != 0) {
			return panel.formatDate(dateFormatIndex);
		}
		// panel has no year, show day and month only
		long now = panel.getTimeInMillis();
		// Index 1 puts the day first; 0, 2 and any other index put the month first.
		switch (dateFormatIndex) {
		case 1: // DD/MM
			return String.format("%1$td/%1$tm", now);
		case 2:
		case 0: // MM/DD
		default:
			return String.format("%1$tm/%1$td", now);
		}
	}

	/**
	 * Sets multiplier for a given unit
	 * 
	 * @param unit
	 *            a weight unit
	 */
	private void setMultiplier(int unit) {
		// Case numbers follow the combo box order: Pounds 0, Kilograms 1, Ounces 2, Grams 3. The
		// factors agree with one raw unit being a tenth of a gram: 10000 raw gives 1000 gr, 1 kg,
		// about 35.3 oz and about 2.2 lb. Unknown units fall back to pounds.
		switch (unit) {
		case 1: // kg
			multiplier = 1E-04; // multiplier is used when report is loaded to
								// change conversion value
			unitAb = getMsg("kg");
			break;
		case 2: // oz
			multiplier = 0.0035273961;
			unitAb = getMsg("oz");
			break;
		case 3: // gram
			multiplier = 0.1;
			unitAb = getMsg("gr");
			break;
		case 0: // pound
		default:
			multiplier = 0.00022046226;
			unitAb = getMsg("lb");
		}
	}

	/**
	 * Loads a list of blenders from DB
	 */
	private void loadBlenderList() {
		listModel.clear(); // removes all items of the list when load method is
							// called
		try {
			BlenderKey key = new BlenderKey();
			BlenderData data = new BlenderData();
			QueryResult result = remoteServer.multiRequest(clientId,
					0, new GenericFilter(key, data,
							"id > 0", 255));
			if (result.result == 0) {
				// The first load lists every blender with an id above 0, whatever its state. The
				// online and logging rule applies only to later updates.
				for (G2Record rec : (Iterable<G2Record>) result) {
					BlenderKey blenderKey = (BlenderKey) rec.key;
					BlenderData blenderData = (BlenderData) rec.data;
					ListItem item = new ListItem(blenderKey.getId(),
							blenderData.getDesc().trim());
					Util.addListItem(blenderList, item);
				}
			}
		} catch (RemoteException e) {
			System.err.println("(TPReport:loadBlenderList):");
			e.printStackTrace();
		}
	}

	/**
	 * Sets a remote server
	 */
	@Override
	public final void setRemoteServer(ServerConnection connection) {
		// The form is reset on every connection change, null or not.
		clearButton_Clicked();
		clientId = connection.clientId;
		remoteServer = connection.server;
		if (remoteServer != null) {
			loadBlenderList();
			// A new non-null connection discards every cached report file and closes every open
			// report window. With a null server the old cache and windows stay.
			cleanUp();
		}
	}

	/**
	 * Cleans up all the report cache items and their databases and all
	 * listeners
	 */
	private synchronized void cleanUp() {
		try {
			for (TPReportCacheItem item : reportCache) {
				// Each cached report owns its file. A close failure ends this loop and skips the
				// clear, but the windows below are still closed.
				item.database.close(); // closes all the database tables in the
										// cache heap
			}
			reportCache.clear(); // remove all items in the cache heap
		} catch (IOException e) {
			System.err.println("(TPReport:cleanUp:");
			e.printStackTrace();
		}
		for (WindowCloseActionListener listener : listeners) {
			listener.closeWindow(new WindowCloseActionEvent(this));
		}
		listeners.clear();
	}

	/**
	 * a user queries to get cycle by cycle report
	 * 
	 * @param startTime
	 *            a start time
	 * @param stopTime
	 *            a stop time
	 * @param ids
	 *            selected blender ids
	 * @param showUptime
	 *            show up time
	 * @param fromMin
	 *            time range from time
	 * @param toMin
	 *            time range stop time
	 * @return a report cache item containing cycle by cycle data collected from
	 *         the server
	 */
	private synchronized TPReportCacheItem tpQuery(long startTime,
			long stopTime, short[] ids, boolean showUptime, int fromMin,
			int toMin) {
		// create database table
		String filename = TPREPORT_FILENAME + reportCache.size();

		// File names follow the cache size: TP0, TP1 and so on. cleanUp empties the cache, so
		// names start again at TP0 afterwards.
		Ads database = new Ads(G2Client.getDataDir(), filename,
				TPReportKey.class, ".key");
		// On failure nothing is cached, and beginButton_Clicked shows its own failure message
		// after this one.
		if (!database.create(true)) { // create the report database
			G2Client.showMessage(getMsg("Attention"), String.format("%s %s",
					getMsg("Error creating"), filename), getMsg("Okay"));
			return null;
		}
		// report header
		TPReportInfo header = new TPReportInfo(startTime, stopTime, ids,
				fromMin, toMin, showUptime);
		try {
			GenericData data = new GenericData();
			if (header.getShowUptime()) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(startTime);
				int startMinOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60
						+ calendar.get(Calendar.MINUTE);
				calendar.setTimeInMillis(stopTime);
				int stopMinOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60
						+ calendar.get(Calendar.MINUTE);
				// startDay and stopDay are midnight of each day, so the clamp below moves only the
				// time of day. Example: a start at 06:30 (390) with fromMin 480 becomes 08:00 on
				// the same day; a stop at 19:00 (1140) with toMin 1020 becomes 17:00.
				long startDay = startTime - startMinOfDay * MS_PER_MIN;
				long stopDay = stopTime - stopMinOfDay * MS_PER_MIN;
				if (fromMin < toMin && startMinOfDay < fromMin) {
					startMinOfDay = fromMin;
				}
				if (fromMin < toMin && stopMinOfDay > toMin) {
					stopMinOfDay = toMin;
				}
				startTime = startDay + startMinOfDay * MS_PER_MIN;
				stopTime = stopDay + stopMinOfDay * MS_PER_MIN;
				// When fromMin is below toMin the range lies inside one day, as 08:00-17:00
				// (480-1020). Otherwise it wraps past midnight, as 22:00-06:00 (1320-360), and
				// equal values count the whole day.
				if (fromMin < toMin) {
					for (short id : ids) {
						database.insert(getDay2NightReportKey(id, startTime,
								stopTime, fromMin, toMin), data);
					}
				} else {
					for (short id : ids) {
						database.insert(getNight2DayReportKey(id, startTime,
								stopTime, fromMin, toMin), data);
					}
				}
			} else {
				for (short id : ids) {
					database.insert(getReportKey(id, startTime, stopTime), data);
				}
			}
		} catch (RemoteException e) {
			System.err.println("(TPReport:tpQuery:");
			e.printStackTrace();
			try {
				database.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return null;
		}
		return new TPReportCacheItem(header, database);
	}

	/**
	 * collects the usage and throuput data for a given blender Id within a
	 * specified time frame
	 * 
	 * @param blenderId
	 *            a blender id
	 * @param startTime
	 *            a start time
	 * @param stopTime
	 *            a stop time
	 * @return a report key containing material usage and average throughput
	 * @throws RemoteException
	 */
	private TPReportKey getReportKey(short blenderId, long startTime,
			long stopTime) throws RemoteException {
		// cycle log tables follow each other, one per blender
		int cycleLogTableCode = 124 + blenderId - 1;
		CycleByCycle lastKey = new CycleByCycle();
		CycleByCycle firstKey;
		CycleByCycle key = new CycleByCycle();
		TPReportKey reportKey = new TPReportKey(blenderId);
		GenericData data = new GenericData();
		key.setTime(startTime - 1); // minus 1 to include a cycle row with the
									// start time
		RemoteRecord request = remoteServer.remoteRequest(clientId,
				cycleLogTableCode, DatabaseMethod.GET_NEXT, key, data);
		if (request.result != 0) {
			return reportKey;
		} else {
			key.copyFrom(request.key);
			if (key.getTime() >= stopTime) {
				return reportKey;
			}
		}
		// Uptime runs from this first row at or after startTime to the newest row reached in the
		// loop.
		firstKey = key.copy();
		data.setStopTime(stopTime);
		// Each follow-up query asks only for rows newer than the last row seen. The key must
		// advance after every batch, or the same rows would be fetched again.
		String query = Util.getSQLTimeExpr(" > ", key.getTime());
		QueryResult result = remoteServer.multiRequest(clientId,
				cycleLogTableCode, new CycleByCycleFilter(key, data, query,
						100));
		long totalUsage = 0;
		// Nothing is summed when the first batch is empty or returns -99; the key then carries
		// only the blender id.
		if (result.result != -99 && !result.isEmpty()) {
			while (result.result == 0 && result.size() > 0) {
				for (G2Record rec : (Iterable<G2Record>) result) {
					CycleByCycle recordKey = (CycleByCycle) rec.key;
					data = (GenericData) rec.data;
					// The test is on the previous row. An interval that starts at or before
					// stopTime is still counted when its closing row lies after stopTime; the
					// first interval starting after stopTime ends the scan.
					if (key.getTime() > stopTime) {
						key.copyFrom(recordKey);
						break;
					}
					// There are twelve material slots. A slot contributes only when its setting in
					// the earlier row is nonzero.
					for (int matIndex = 0; matIndex < 12; matIndex++) {
						if (key.getMatSetting(matIndex) != 0) {
							totalUsage += Util.getMaterialUsageDiff(recordKey
									.getTotal(matIndex), key.getTotal(matIndex)); 
						}
					}
					key.copyFrom(recordKey);
					lastKey.copyFrom(key);
				}

				if (key.getTime() > stopTime) {
					break;
				}
				// The loop replaced data with the last row's data, so the stop time is set again
				// before the next request.
				data.setStopTime(stopTime);
				query = Util.getSQLTimeExpr(" > ", key.getTime());
				result = remoteServer.multiRequest(clientId, cycleLogTableCode,
						new CycleByCycleFilter(key, data, query,
								100)); 
			}
			long totalUpTime = lastKey.getTime() - firstKey.getTime(); 
			reportKey.setMaterialUsage(totalUsage);
			reportKey
					.setAvgTP((long) (totalUsage * 3600.0 * 1000 / totalUpTime)); 
		}
		return reportKey;
	}

	/**
	 * collects the usage and throuput data for a given blender Id within a
	 * specified time frame
	 * 
	 * @param blenderId
	 *            a blender id
	 * @param startTime
	 *            a start time
	 * @param stopTime
	 *            a stop time
	 * @param from
	 *            from a time
	 * @param to
	 *            to a time
	 * @return a report key containing material usage, average throughput and
	 *         uptime
	 * @throws RemoteException
	 */
	private TPReportKey getDay2NightReportKey(short blenderId, long startTime,
			long stopTime, int from, int to) throws RemoteException {
		int cycleLogTableCode = 124 + blenderId - 1;
		long spanOfTime = to * MS_PER_MIN - from * MS_PER_MIN;
		int fromHour = from / 60;
		int fromMin = from % 60;
		int toHour = fromHour / 60;
		TPReportKey reportKey = new TPReportKey(blenderId);

		// After clamping, start can reach or pass stop. For example, 20:00-21:00 on one day with a
		// range of 08:00-17:00 clamps the stop to 17:00. Such a key stays empty.
		if (startTime >= stopTime) {
			return reportKey;
		}

		CycleByCycle prevKey;
		CycleByCycle key = new CycleByCycle();
		GenericData data = new GenericData();

		key.setTime(startTime - 1); // minus 1 to include a cycle row with the
									// startTime

		RemoteRecord request = remoteServer.remoteRequest(clientId,
				cycleLogTableCode, DatabaseMethod.GET_NEXT, key, data);
		if (request.result != 0) {
			return reportKey;
		} else {
			key.copyFrom(request.key);
			if (key.getTime() >= stopTime) {
				return reportKey;
			}
		}

		long reportTime = 0, totalUsage = 0;
		Calendar calendar = Calendar.getInstance();
		data.setStopTime(stopTime);
		String query = Util.getSQLTimeExpr(" > ", key.getTime());
		QueryResult result = remoteServer.multiRequest(clientId,
				cycleLogTableCode, new CycleByCycleFilter(key, data, query,
						100));
		if (result.result != -99 && !result.isEmpty()) {
			while (result.result == 0 && result.size() > 0) {
				for (G2Record rec : (Iterable<G2Record>) result) {
					prevKey = (CycleByCycle) rec.key;
					data = (GenericData) rec.data;
					if (key.getTime() > stopTime) {
						key = prevKey.copy();
						break;
					}
					calendar.setTimeInMillis(key.getTime());
					// cycle time within the daily time range
					if (timeInRangeDay2Night(calendar, from, to)) {
						calendar.setTimeInMillis(key.getTime());
						int year = calendar.get(Calendar.YEAR);
						int day = calendar.get(Calendar.DAY_OF_YEAR);
						calendar.clear();
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.DAY_OF_YEAR, day);
						calendar.set(Calendar.HOUR_OF_DAY, fromHour); // time range values
																// are saved in
																// minutes
						calendar.set(Calendar.MINUTE, fromMin);
						calendar.set(Calendar.SECOND, 0);
						long startTime1 = calendar.getTimeInMillis();
						if (startTime1 <= key.getTime()
								&& key.getTime() < startTime1 + spanOfTime) {
							for (int matIndex = 0; matIndex < 12; matIndex++) {
								if (key.getMatSetting(matIndex) != 0) {
									totalUsage += Util.getMaterialUsageDiff(
											prevKey.getTotal(matIndex), key
													.getTotal(matIndex));
								}
							}
							// Here prevKey is the newer of the two rows, so this adds the length
							// of the interval that starts at key.
							reportTime += (prevKey.getTime() - key.getTime());
						}
					}
					key.copyFrom(prevKey);
				}
				if (key.getTime() > stopTime) {
					break;
				}
				data.setStopTime(stopTime);
				query = Util.getSQLTimeExpr(" > ", key.getTime());

				result = remoteServer.multiRequest(clientId, cycleLogTableCode,
						new CycleByCycleFilter(key, data, query,
								100));
			}

			reportKey.setMaterialUsage(totalUsage);
			reportKey.setAvgTP((long) ((totalUsage * 3600.0 * 1000) / reportTime));
			long targetUptime = getTargetUpTimeDay2Night(startTime, stopTime,
					from, to);
			// The percent is capped at 100 once measured running time reaches the target.
			if (reportTime >= targetUptime) {
				reportKey.setPercent((short) 100);
			} else {
				reportKey.setPercent((short) (reportTime * 100.0 / targetUptime));
			}
		}
		return reportKey;
	}

	/**
	 * collects the usage and throuput data for a given blender Id within a
	 * specified time frame
	 * 
	 * @param blenderId
	 *            a blender id
	 * @param startTime
	 *            a start time
	 * @param stopTime
	 *            a stop time
	 * @param from
	 *            from a time
	 * @param to
	 *            to a time
	 * @return a report key containing material usage, average throughput and
	 *         uptime
	 * @throws RemoteException
	 */
	private TPReportKey getNight2DayReportKey(short blenderId, long startTime,
			long stopTime, int from, int to) throws RemoteException {
		int cycleLogTableCode = 124 + blenderId - 1;
		long spanOfTime = (MIN_IN_DAY - from + to) * MS_PER_MIN;
		int fromHour = from / 60;
		int fromMin = from % 60;
		int toHour = fromHour / 60;
		TPReportKey reportKey = new TPReportKey(blenderId);

		if (startTime >= stopTime) {
			return reportKey;
		}

		CycleByCycle prevKey;
		CycleByCycle key = new CycleByCycle();
		GenericData data = new GenericData();

		key.setTime(startTime - 1); // minus 1 to include a cycle row with the
									// startTime

		RemoteRecord request = remoteServer.remoteRequest(clientId,
				cycleLogTableCode, DatabaseMethod.GET_NEXT, key, data);
		if (request.result != 0) {
			return reportKey;
		} else {
			key.copyFrom(request.key);
			if (key.getTime() >= stopTime) {
				return reportKey;
			}
		}

		long reportTime = 0, totalUsage = 0;
		Calendar calendar = Calendar.getInstance();
		data.setStopTime(stopTime);
		String query = Util.getSQLTimeExpr(" > ", key.getTime());
		QueryResult result = remoteServer.multiRequest(clientId,
				cycleLogTableCode, new CycleByCycleFilter(key, data, query,
						100));
		if (result.result != -99 && !result.isEmpty()) {
			while (result.result == 0 && result.size() > 0) {
				for (G2Record rec : (Iterable<G2Record>) result) {
					prevKey = (CycleByCycle) rec.key;
					data = (GenericData) rec.data;
					if (key.getTime() > stopTime) {
						key = prevKey.copy();
						break;
					}
					calendar.setTimeInMillis(key.getTime());
					if (timeInRangeNight2Day(calendar, from, to)) {
						calendar.setTimeInMillis(key.getTime());
						if (calendar.get(Calendar.HOUR_OF_DAY) * 60
								+ calendar.get(Calendar.MINUTE) < from) {
							calendar.add(Calendar.DATE, -1);
						}
						int year = calendar.get(Calendar.YEAR);
						int day = calendar.get(Calendar.DAY_OF_YEAR);
						calendar.clear();
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.DAY_OF_YEAR, day);
						calendar.set(Calendar.HOUR_OF_DAY, fromHour); // time range values
																// are saved in
																// minutes
						calendar.set(Calendar.MINUTE, fromMin);
						calendar.set(Calendar.SECOND, 0);
						long startTime1 = calendar.getTimeInMillis();
						if (startTime1 <= key.getTime()
								&& key.getTime() < startTime1 + spanOfTime) {
							for (int matIndex = 0; matIndex < 12; matIndex++) {
								if (key.getMatSetting(matIndex) != 0) {
									totalUsage += Util.getMaterialUsageDiff(
											prevKey.getTotal(matIndex), key
													.getTotal(matIndex));
								}
							}
							reportTime += (prevKey.getTime() - key.getTime());
						}
					}
					key.copyFrom(prevKey);
				}
				if (key.getTime() > stopTime) {
					break;
				}

				data.setStopTime(stopTime);
				query = Util.getSQLTimeExpr(" > ", key.getTime());

				result = remoteServer.multiRequest(clientId, cycleLogTableCode,
						new CycleByCycleFilter(key, data, query,
								100));
			}

			reportKey.setMaterialUsage(totalUsage);
			reportKey
					.setAvgTP((long) ((totalUsage * 3600.0 * 1000) / reportTime));
			long targetUptime = getTargetUpTimeNight2Day(startTime, stopTime,
					from, to);
			if (reportTime >= targetUptime) {
				reportKey.setPercent((short) 100);
			} else {
				reportKey.setPercent((short) (reportTime * 100.0 / targetUptime));
			}
		}
		return reportKey;
	}

	/**
	 * returns target up time (DAY to NIGHT)
	 * 
	 * @param startTime
	 *            a start time
	 * @param stopTime
	 *            a stop time
	 * @param from
	 *            time range from time
	 * @param to
	 *            time range stop time
	 * @return a target up time in milliseconds
	 */
	private long getTargetUpTimeDay2Night(long startTime, long stopTime,
			int from, int to) {
		// This is the length of the range in minutes within one day: from 480 to 1020 gives 540.
		int spanOfTime = to - from;
		long targetUpTime = 0;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(startTime);
		calendar.add(Calendar.MINUTE, spanOfTime);
		// get number of days
		while (calendar.getTimeInMillis() <= stopTime) {
			targetUpTime += spanOfTime * MS_PER_MIN;
			calendar.add(Calendar.DATE, 1);
		}

		targetUpTime = targetUpTime - spanOfTime * MS_PER_MIN;
		// Stepping back one day leaves the calendar less than one day before stopTime. The
		// per-minute scan below therefore runs for at most about one day of minutes.
		calendar.add(Calendar.DATE, -1);
		// loop for each minutes to get number of minutes satisfying day hours
		// condition
		while (calendar.getTimeInMillis() <= stopTime) {
			if (timeInRangeDay2Night(calendar, from, to)) {
				targetUpTime += MS_PER_MIN;
			}
			calendar.add(Calendar.MINUTE, 1);
		}
		return targetUpTime;
	}

	/**
	 * returns target up time (NIGHT to DAY)
	 * 
	 * @param startTime
	 *            a start time
	 * @param stopTime
	 *            a stop time
	 * @param from
	 *            time range from time
	 * @param to
	 *            time range stop time
	 * @return a target up time in milliseconds
	 */
	private long getTargetUpTimeNight2Day(long startTime, long stopTime,
			int from, int to) {
		// This is the length of a wrapping range in minutes. From 1320 to 360 gives 1440 - 1320 +
		// 360 = 480, which is 8 hours.
		int spanOfTime = MIN_IN_DAY - from + to;
		long targetUptime = 0;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(startTime);
		calendar.add(Calendar.MINUTE, spanOfTime);
		// get number of days
		while (calendar.getTimeInMillis() <= stopTime) {
			targetUptime += spanOfTime * MS_PER_MIN;
			calendar.add(Calendar.DATE, 1);
		}

		targetUptime = targetUptime - MS_PER_MIN * spanOfTime;
		// Stepping back one day leaves the calendar less than one day before stopTime. The
		// per-minute scan below therefore stays within about 1440 steps.
		calendar.add(Calendar.DATE, -1);
		// loop for each minutes to get number of minutes satisfying day hours
		// condition
		while (calendar.getTimeInMillis() <= stopTime) {
			if (timeInRangeNight2Day(calendar, from, to)) {
				targetUptime += MS_PER_MIN;
			}
			calendar.add(Calendar.MINUTE, 1);
		}
		return targetUptime;
	}

	/**
	 * Checks whether a time is in a specified range (DAY to NIGHT)
	 * 
	 * @param calendar
	 *            date and time for test
	 * @param from
	 *            range start in minutes of the day
	 * @param to
	 *            range end in minutes of the day
	 * @return true if the time is in specified range, false otherwise
	 */

	private boolean timeInRangeDay2Night(Calendar calendar, int from, int to) {
		int currentTime = calendar.get(Calendar.HOUR_OF_DAY) * 60
				+ calendar.get(Calendar.MINUTE);
		// The range is half-open: with from 480 and to 1020, 08:00 is in and 17:00 is out.
		return (currentTime < to && currentTime >= from);
	}

	/**
	 * Checks whether a time is in a specified range (NIGHT to DAY)
	 * 
	 * @param calendar
	 *            date and time for test
	 * @param from
	 *            range start in minutes of the day
	 * @param to
	 *            range end in minutes of the day
	 * @return true if the time is in specified range, false otherwise
	 */
	private boolean timeInRangeNight2Day(Calendar calendar, int from, int to) {

		// Equal ends mean the whole day, so every time is in range.
		if (from == to) {
			return true;
		}

		int currentTime = calendar.get(Calendar.HOUR_OF_DAY) * 60
				+ calendar.get(Calendar.MINUTE);
		// This range wraps past midnight. With from 1320 and to 360, 23:00 (1380) and 05:00 (300)
		// are in range and 12:00 (720) is not.
		return (currentTime >= from && currentTime < MIN_IN_DAY)
				|| (currentTime < to);
	}

	/**
	 * ActionEvent Listener for check box and buttons and combo box
	 */
	@Override
	public void actionPerformed(ActionEvent event) {

		switch (event.getActionCommand()) {
		case ACTION_CLEAR:
			clearButton_Clicked();
			break;
		case ACTION_REPORT:
			beginButton_Clicked();
			break;
		case ACTION_UNITS:
			int selectedIndex = wtUnitChoice.getSelectedIndex();
			// Repeats of the current unit are ignored, which also keeps the constructor's
			// selection step from doing anything here.
			if (selectedIndex != wtUnit) {
				wtUnit = selectedIndex;
				setMultiplier(wtUnit);
			}
			break;
		case ACTION_UPTIME:
			// The check box drives both the uptime query mode and whether the range fields are
			// shown.
			showUptime = uptimeCheckBox.isSelected();
			uptimePanel.setVisible(showUptime);
		}
	}

	/**
	 * Unused mouse events
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * mouseReleased for date fields and date panels
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		Component component = e.getComponent();
		Point location;
		JPanel glassPane;
		// The date panel opens on the glass pane just right of the field. convertPoint maps from
		// the content pane's coordinates to the glass pane's, whose null layout keeps setLocation
		// in effect.
		if (component == startDateField && !startDatePanel.isVisible()) {
			glassPane = (JPanel) getGlassPane();
			location = component.getLocation();
			location.translate(component.getWidth(), 0);
			Point point = SwingUtilities.convertPoint(component.getParent(),
					location, glassPane);
			startDatePanel.setLocation(point);
			startDatePanel.setVisible(true);
			glassPane.add(startDatePanel, null);
			glassPane.setVisible(true);
		} else if (component == stopDateField && !stopDatePanel.isVisible()) {
			glassPane = (JPanel) getGlassPane();
			location = component.getLocation();
			location.translate(component.getWidth(), 0);
			Point point = SwingUtilities.convertPoint(component.getParent(),
					location, glassPane);
			stopDatePanel.setLocation(point);
			stopDatePanel.setVisible(true);
			glassPane.add(stopDatePanel, null);
			glassPane.setVisible(true);
		} else if (component == startDatePanel) {
			// The panel's date is copied to the field on every release. Once the panel is no
			// longer visible, the glass pane is emptied and hidden so it stops covering the frame.
			startDateField.setText(formatDate(startDatePanel));
			if (!startDatePanel.isVisible()) {
				glassPane = (JPanel) getGlassPane();
				glassPane.removeAll();
				glassPane.setVisible(false);
			}
		} else if (component == stopDatePanel) {
			stopDateField.setText(formatDate(stopDatePanel));
			if (!stopDatePanel.isVisible()) {
				glassPane = (JPanel) getGlassPane();
				glassPane.removeAll();
				glassPane.setVisible(false);
			}
		}
	}
	private static String getMsg(String text){
		return G2Client.getText((short)42,text);
	}
}
