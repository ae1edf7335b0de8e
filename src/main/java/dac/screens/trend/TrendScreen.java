/*
 * Shows a scrolling trend chart of per-material values for one blender, with one point per machine
 * cycle or per minute, hour or day bucket, and a Y value of mix percent, throughput, usage or
 * variance. History is read from the server into three page buffers that rotate by page number
 * modulo 3, and pageIndex plus scrollPosition act as a cursor that feeds points one at a time into
 * the Trend panel. New cycle records arrive through databaseActionPerformed and are appended while
 * the view shows the newest data. Two background threads, started in setRemoteServer, preload
 * neighbour pages and advance time views at each clock boundary, while runLiveMode sizes the
 * buffers and seeds the cursor before any scrolling works.
 */
package dac.screens.trend;

import com.peldalin.gg.client.MachineItem;
import com.peldalin.gg.client.MachineList;
import com.peldalin.gg.common.MaterialType;

import dac.awt.DatePanel;
import dac.awt.ListItem;
import dac.awt.WindowCloseActionEvent;
import dac.awt.WindowCloseActionListener;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.CycleByCycle;
import dac.data.Database;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.GenericData;
import dac.data.SecurityData;
import dac.data.SecurityKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.filters.CycleByCycleFilter;
import dac.data.filters.CycleByCycleReverseFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteRecord;
import dac.remote.ServerConnection;
import dac.reports.CycleReportLoader;
import dac.reports.ReportMetrics;
import dac.reports.Reporter;
import dac.screens.G2Client;
import dac.screens.ReportWindow;
import dac.screens.Screen;
import dac.util.Util;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class TrendScreen extends JInternalFrame implements Screen, MouseListener, MouseMotionListener,
	BlenderSelectedListener, ColorSelectedListener, DateTimeSelectedListener,
	XAxisSelectedListener, YAxisSelectedListener {
    private static final long serialVersionUID = -6691928504355524362L;
    /**
     * Palette for material lines; each newly seen material takes the next color in list order and
     * the choice wraps after 15 entries, so the sixteenth distinct material reuses the first
     * color.
     */
    public static Color[] colors = { Color.RED, Color.MAGENTA, Color.YELLOW, Color.CYAN, Color.ORANGE, Color.PINK,
	    Color.LIGHT_GRAY, Color.WHITE, Color.BLUE, Color.PINK.darker(), Color.CYAN.darker(), Color.GREEN.darker(),
	    Color.BLUE.darker(), Color.YELLOW.darker(), Color.BLACK };
    /**
     * Values of mode. New cycle records are processed only while mode is LIVE, and runLiveMode
     * holds STOP while it rebuilds the view.
     */
    private static final int LIVE = 1;
    private static final int STOP = 3;
    /**
     * Indices of the X-axis choices; they follow the order in which items are added to xAxisChoice
     * in the constructor, so xChoice is read straight from getSelectedIndex.
     */
    private static final int CYCLE = 0;
    private static final int MIN = 1;
    private static final int HOURLY = 2;
    private static final int DAILY = 3;
    /**
     * Indices of the Y-axis choices, in the order of the items added to yAxisChoice.
     */
    private static final int MIX = 0;
    private static final int THRUPUT = 1;
    private static final int USAGE = 2;
    private static final int VARIANCE = 3;
    /**
     * Bucket widths in milliseconds for the minute, hour and day views.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;
    private static final long ONE_HOUR = 60 * 60 * 1000;
    private static final long ONE_MINUTE = 60 * 1000;

    private static final int LEFT = 0;
    private static final int RIGHT = 1;

    /**
     * Background worker that sleeps on its own monitor until loadNextDataSet or loadPrevDataSet
     * calls notifyAll, then refills the buffer next to the current page with data for
     * pageToBeLoaded. An interrupt ends the loop by restoring the flag; any other exception is
     * printed and the worker waits again.
     */
    private class DataLoader implements Runnable {
	@Override
	public void run() {
	    while (!Thread.currentThread().isInterrupted()) {
		try {
		    synchronized (this) {
			wait();
		    }

		    // The page passed is the one current when the worker wakes, so selectAndLoadPage
		    // chooses the buffer after it when scrolling right or before it when scrolling left.
		    selectAndLoadPage(pageIndex);
		} catch (InterruptedException ex) {
		    Thread.currentThread().interrupt();
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
	    }
	}
    }

    /**
     * Set in setRemoteServer; every server read in this class goes through it.
     */
    private ServerConnection remoteServer = null;
    /**
     * morePages tells whether the last load filled its buffer, so more data may exist; resetRange
     * lets value extremes widen the Y range; modifyTempRange marks a Y range changed by zoom,
     * shift or drag, so extremes update only the undo fields; scrollRight is the direction of the
     * last move and decides whether scrollPosition sits just right or just left of the view;
     * setDetailView marks a drag zoom that undo can reverse.
     */
    private boolean morePages, resetRange = true, modifyTempRange, scrollRight = true, setDetailView;
    private volatile boolean shutdown;
    private double multiplier = 1;
    /**
     * pageIndex is a page number that may be negative and scrollPosition a slot in that page's
     * buffer. nextLoadedPage becomes 1 once the neighbour page for the current direction is
     * requested, so the 70 % and 30 % triggers fire once per page. samplingSize is the number of
     * points between two trendPages bookmarks, recordsCount counts live cycle points since
     * runLiveMode, and the restored fields keep the cursor from before a drag zoom.
     */
    private int blenderAlarmState, dateFormatIndex, mode = STOP, nextLoadedPage, pageIndex = 0, pageToBeLoaded = 0,
	    samplingSize, scrollPosition = 0, timeFormat, width = -1, xrange, xChoice, yChoice, recordsCount,
	    restoredScrollPosition, restoredPageIndex;
    /**
     * yrange and lowRange are the shown Y bounds; calHighRange and calLowRange are the extremes
     * met while building points, reset in runLiveMode.
     */
    private float lowRange, yrange, calHighRange, calLowRange;
    /**
     * eod is the start of a daily bucket as milliseconds after midnight. reportStartTime equal to
     * reportStopTime means no custom trend period; otherwise they bound it. In time views
     * startDate is the first bucket of page 0 and stopDate its last.
     */
    private long eod, reportStartTime, reportStopTime, startDate, stopDate;
    private short trendBlender;
    private String unitString = "";
    /**
     * Scratch arrays for the 12 material slots, used by the live record methods: types and
     * settings from a record, usages as usage differences, calSettings as usage fractions and
     * tempSettings as setpoint percents.
     */
    private MaterialType[] types;
    private int[] settings;
    private long[] usages;
    private double[] calSettings, tempSettings;
    private JButton decreaseButton, increaseButton, liveButton, pageLeftButton, pageRightButton, reportButton,
	    scrollLeftButton, scrollRightButton, showDotsButton, silenceAlarmButton, undoButton, zoomIN2Button,
	    zoomIN5Button, zoomOUT2Button, zoomOUT5Button;
    private JComboBox<ListItem> blenderChoice;
    private JComboBox<String> xAxisChoice, yAxisChoice;
    private Point startPoint;
    private final DataLoader dataLoader;
    private Thread dataLoadThread, trendLoadThread;
    /**
     * One DotData per material line seen, holding its color and alarm features; the Y-value
     * builders find each new point here with indexOf and copy the stored features onto it.
     */
    private final ArrayList<DotData> dotsFeatures = new ArrayList<>();
    /**
     * Bookmarks of cycle records in time order, one per samplingSize points. Cycle pages are
     * located by counting bookmarks from the one equal to new TrendBuffer(memoCycle).
     */
    private ArrayList<TrendBuffer> trendPages;
    /**
     * Open report windows; setRemoteServer closes them before switching connections.
     */
    private ArrayList<WindowCloseActionListener> wcListeners;
    private final Trend trendPanel;
    private TrendBlenderPanel blenderSelected;
    private TrendColorPanel colorSelected;
    private TrendDateTimePanel dateTimePanel;
    private TrendXAxisPanel xAxisPanel;
    private TrendYAxisPanel yAxisPanel;
    /**
     * currCycle holds the record from the latest live event. memoCycle is the newest record when a
     * cycle view was built, or the start of the open bucket in time views, and prevCycle is the
     * record before the current one.
     */
    private final CycleByCycle currCycle = new CycleByCycle();
    private CycleByCycle memoCycle, prevCycle;
    /**
     * X range and Y bounds that undo returns to; the Y fields also hold the user's fixed range
     * when automatic ranging is off.
     */
    private int xrangeNumberField;
    private float hiRangeField = 0, lowRangeField = 0;
    /**
     * Three page buffers of equal length. getDataSet maps page n to A, B or X by n mod 3, so the
     * previous, current and next page are resident together. Each lock guards the refill of its
     * buffer in selectAndLoadPage.
     */
    private TrendData[] dataSetA;
    private final Object dataSetALock = new Object();
    private TrendData[] dataSetB;
    private final Object dataSetBLock = new Object();
    private TrendData[] dataSetX;
    private final Object dataSetXLock = new Object();
    /**
     * Alarm states; the silence button's icon changes with them.
     */
    static final int BLENDER_ALARM_OFF = 0;
    static final int BLENDER_ALARM_ON = 1;
    static final int BLENDER_ALARM_SILENCED = 2;
    /**
     * Clip 0 loops when a value falls below its minimum, clip 1 when it rises above its maximum.
     */
    private AudioClip[] clips;
    /**
     * Shared calendar for field arithmetic. Every use holds its lock because the event thread, the
     * loader thread and the clock thread all reach it.
     */
    private final Calendar cal = Calendar.getInstance();

    /**
     * Builds the toolbar and chart, loads alarm sounds, colors and the weight unit, and registers
     * for database events. Nothing is loaded from the server here; the buffers stay null until
     * runLiveMode runs.
     */
    public TrendScreen(short trendBlender) {
	super("", true, true, true, true);
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

	this.trendBlender = trendBlender;
	nextLoadedPage = 0;
	types = new MaterialType[12];
	settings = new int[12];
	usages = new long[12];
	calSettings = new double[12];
	tempSettings = new double[12];
	prevCycle = null;
	memoCycle = null;
	trendPages = new ArrayList<>();

	final String dataDir = G2Client.getDataDir();
	clips = new AudioClip[2];
	try {
	    // A malformed URL is printed and construction goes on.
	    clips[0] = Applet.newAudioClip(new URL("file:" + dataDir + "/audio/alarm1.wav"));
	    clips[1] = Applet.newAudioClip(new URL("file:" + dataDir + "/audio/alarm2.wav"));
	} catch (MalformedURLException ex) {
	    System.err.println("(TrendScreen:TrendScreen): ");
	    ex.printStackTrace();
	}

	decreaseButton = new JButton(new ImageIcon(getClass().getResource("/icons/scale-down.gif")));
	decreaseButton.setToolTipText(getMsg("Scale down Y-range"));
	increaseButton = new JButton(new ImageIcon(getClass().getResource("/icons/scale-up.gif")));
	increaseButton.setToolTipText(getMsg("Scale up Y-range"));
	liveButton = new JButton(new ImageIcon(getClass().getResource("/icons/trend-live.gif")));
	liveButton.setToolTipText(getMsg("Live Mode Trending"));
	pageLeftButton = new JButton(new ImageIcon(getClass().getResource("/icons/left2.gif")));
	pageLeftButton.setToolTipText(getMsg("Paged Left"));
	pageRightButton = new JButton(new ImageIcon(getClass().getResource("/icons/right2.gif")));
	pageRightButton.setToolTipText(getMsg("Paged Right"));
	final JButton printButton = new JButton(new ImageIcon(getClass().getResource("/icons/printer.gif")));
	printButton.setToolTipText(getMsg("Print Graphics"));
	reportButton = new JButton(new ImageIcon(getClass().getResource("/icons/report.gif")));
	reportButton.setToolTipText(getMsg("CycleByCycle Report"));
	scrollLeftButton = new JButton(new ImageIcon(getClass().getResource("/icons/left1.gif")));
	scrollLeftButton.setToolTipText(getMsg("Scroll Left"));
	scrollRightButton = new JButton(new ImageIcon(getClass().getResource("/icons/right1.gif")));
	scrollRightButton.setToolTipText(getMsg("Scroll Right"));
	showDotsButton = new JButton(new ImageIcon(getClass().getResource("/icons/points.gif")));
	showDotsButton.setToolTipText(getMsg("HighLight Records"));
	silenceAlarmButton = new JButton(new ImageIcon(getClass().getResource("/icons/no-alarm.gif")));
	silenceAlarmButton.setToolTipText(getMsg("Silence Alarm"));
	undoButton = new JButton(new ImageIcon(getClass().getResource("/icons/undo.gif")));
	undoButton.setToolTipText(getMsg("Original View"));
	undoButton.setEnabled(false);
	zoomIN2Button = new JButton(new ImageIcon(getClass().getResource("/icons/zoomin2.gif")));
	zoomIN2Button.setToolTipText(getMsg("Zoom In by 2"));
	zoomIN5Button = new JButton(new ImageIcon(getClass().getResource("/icons/zoomin5.gif")));
	zoomIN5Button.setToolTipText(getMsg("Zoom In by 5"));
	zoomOUT2Button = new JButton(new ImageIcon(getClass().getResource("/icons/zoomout2.gif")));
	zoomOUT2Button.setToolTipText(getMsg("Zoom Out by 2"));
	zoomOUT5Button = new JButton(new ImageIcon(getClass().getResource("/icons/zoomout5.gif")));
	zoomOUT5Button.setToolTipText(getMsg("Zoom Out by 5"));
	blenderChoice = new JComboBox<>();
	yAxisChoice = new JComboBox<>();
	yAxisChoice.addItem(getMsg("% of mix"));
	yAxisChoice.addItem(getMsg("Throughput"));
	yAxisChoice.addItem(getMsg("Usage"));
	yAxisChoice.addItem(getMsg("Variance %"));
	// The view starts with Usage against Cycles; runLiveMode copies these selections into yChoice
	// and xChoice.
	yAxisChoice.setSelectedIndex(USAGE);
	xAxisChoice = new JComboBox<>();
	xAxisChoice.addItem(getMsg("Cycles"));
	xAxisChoice.addItem(getMsg("Time (min)"));
	xAxisChoice.addItem(getMsg("Time (hr)"));
	xAxisChoice.addItem(getMsg("Time (day)"));
	xAxisChoice.setSelectedIndex(CYCLE);

	trendPanel = new Trend(400, 400, this);
	trendPanel.setLayout(null);

	dateFormatIndex = G2Client.get().getDateFormat();

	timeFormat = G2Client.get().getTimeFormat();

	// Three colors read from setup with fallbacks: content background, content foreground and
	// chart background.
	final Color[] colors = G2Client.get().getColors(
		new int[] { SetupKey.TRENDSCREEN_BG, SetupKey.TRENDSCREEN_FG, SetupKey.TREND_BG }, new int[] { SetupData.TRENDSCREEN_BG,
			SetupData.TRENDSCREEN_FG, 16777215 });
	getContentPane().setBackground(colors[0]);
	getContentPane().setForeground(colors[1]);
	trendPanel.setBackground(colors[2]);

	// Start and stop get the same minute-truncated instant, which the rest of the class reads as
	// no custom trend period.
	reportStartTime = reportStopTime = System.currentTimeMillis();
	reportStartTime -= getSecondMillisecond(reportStartTime);
	reportStopTime -= getSecondMillisecond(reportStopTime);

	// Both the shown range and the undo target start at 60 points.
	xrangeNumberField = xrange = 60;

	wcListeners = new ArrayList<>();
	blenderChoice.setBackground(Color.WHITE);
	yAxisChoice.setBackground(Color.WHITE);
	xAxisChoice.setBackground(Color.WHITE);

	final Font font = new Font("SansSerif", Font.BOLD, 10);
	blenderChoice.setFont(font);
	yAxisChoice.setFont(font);
	xAxisChoice.setFont(font);

	final JScrollPane pane = new JScrollPane(trendPanel);
	trendPanel.setForeground(getContentPane().getForeground());
	trendPanel.setMinimumSize(new Dimension(400, 100));

	final JToolBar bar = new JToolBar("", JToolBar.HORIZONTAL);
	bar.setFloatable(false);
	bar.add(decreaseButton);
	bar.add(increaseButton);
	bar.add(zoomIN5Button);
	bar.add(zoomIN2Button);
	bar.add(zoomOUT2Button);
	bar.add(zoomOUT5Button);
	bar.add(silenceAlarmButton);
	bar.add(showDotsButton);
	bar.add(reportButton);
	bar.add(printButton);
	bar.add(pageLeftButton);
	bar.add(scrollLeftButton);
	bar.add(scrollRightButton);
	bar.add(pageRightButton);
	bar.add(liveButton);
	bar.add(undoButton);
	getContentPane().add(bar, BorderLayout.NORTH);
	getContentPane().add(pane, BorderLayout.CENTER);

	// Buttons that need loaded data start disabled; runLiveMode and the scroll methods enable them
	// as data appears.
	decreaseButton.setEnabled(false);
	pageLeftButton.setEnabled(false);
	pageRightButton.setEnabled(false);
	scrollLeftButton.setEnabled(false);
	scrollRightButton.setEnabled(false);

	trendPanel.addMouseListener(this);
	liveButton.addMouseListener(this);
	undoButton.addActionListener($ -> onUndo());
	reportButton.addActionListener($ -> onReport());
	printButton.addActionListener($ -> printButton_Clicked());
	scrollLeftButton.addActionListener($ -> onScrollLeft());
	scrollRightButton.addActionListener($ -> onScrollRight());
	pageLeftButton.addActionListener($ -> onPageLeft());
	pageRightButton.addActionListener($ -> onPageRight());
	showDotsButton.addActionListener($ -> showDotsButton_Clicked());
	zoomIN2Button.addActionListener($ -> onZoom(2, false));
	zoomOUT2Button.addActionListener($ -> onZoom(2, true));
	zoomIN5Button.addActionListener($ -> onZoom(5, false));
	zoomOUT5Button.addActionListener($ -> onZoom(5, true));
	decreaseButton.addActionListener($ -> increaseButton_Clicked(false));
	increaseButton.addActionListener($ -> increaseButton_Clicked(true));
	// Does nothing unless an alarm is sounding.
	silenceAlarmButton.addActionListener($ -> {
	    if (blenderAlarmState == BLENDER_ALARM_ON)
		silenceAlarm();
	});
	trendPanel.addComponentListener(new ComponentAdapter() {
	    @Override
	    public void componentResized(ComponentEvent e) {
		onTrendPanelResize();
	    }
	});
	trendPanel.addMouseMotionListener(this);

	// Chooses the usage scale and unit label from the client's weight unit.
	getMultiplier(G2Client.get().getWeightUnit());

	dataLoader = new DataLoader();

	// Deactivating the frame drops any open sub-panel from the glass pane.
	addInternalFrameListener(new InternalFrameAdapter() {
	    @Override
	    public void internalFrameDeactivated(InternalFrameEvent e) {
		((JPanel) getGlassPane()).removeAll();
	    }
	});
	// From here databaseActionPerformed receives setup, blender, security and cycle events.
	G2Client.get().addDatabaseListener(this);
	setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Switches to the loud icon once; further alarms while ON change nothing.
     */
    private void alarmLoud() {
	if (blenderAlarmState != BLENDER_ALARM_ON) {
	    silenceAlarmButton.setIcon(new ImageIcon(getClass().getResource("/icons/alarm-loud.png")));
	    blenderAlarmState = BLENDER_ALARM_ON;
	}
    }

    /**
     * Hides and detaches the blender panel and clears the field, so the next open builds a fresh
     * panel with the current list.
     */
    private void closeBlenderPanel() {
	blenderSelected.setVisible(false);
	((JPanel) getGlassPane()).remove(blenderSelected);
	getGlassPane().setVisible(false);
	blenderSelected = null;
    }

    /**
     * Reads the chosen blender before closing the panel, since closing clears blenderSelected.
     * Choosing the blender already shown does nothing; otherwise line colors, automatic ranging
     * and clock following are reset and the view is rebuilt for the new blender.
     */
    @Override
    public void blenderSelected() {
	final short blender = blenderSelected.getBlender();
	closeBlenderPanel();

	if (blender == trendBlender)
	    return;
	dotsFeatures.clear();
	resetRange = true;
	undoButton.setEnabled(false);
	modifyTempRange = false;
	// In a time view with the live button disabled, trendLoadTask is following the clock; the
	// interrupt sends it back to waiting before the rebuild.
	if (xChoice != CYCLE && !liveButton.isEnabled())
	    trendLoadThread.interrupt();
	trendBlender = blender;
	runLiveMode(false);
	blenderChoice.setVisible(true);
    }

    /**
     * Dispatches on yChoice; an index outside the four Y choices gives null.
     */
    private TrendData calcYValue(long[] materialUsages, double[] percents, double[] tempPercents, long timeSpan,
	    String[] labels) {
	switch (yChoice) {
	case MIX:
	    return percentageYValues(percents, labels);
	case THRUPUT:
	    return throuputYValues(materialUsages, timeSpan, labels);
	case USAGE:
	    return usageYValues(materialUsages, labels);
	case VARIANCE:
	    return varianceYValues(percents, tempPercents, labels);
	}
	return null;
    }

    @Override
    public void blenderExit() {
	closeBlenderPanel();
    }

    /**
     * Hides and detaches the color panel and clears the field so it is rebuilt with current colors
     * next time.
     */
    private void closeColorsPanel() {
	colorSelected.setVisible(false);
	((JPanel) getGlassPane()).remove(colorSelected);
	getGlassPane().setVisible(false);
	colorSelected = null;
    }

    /**
     * Reads the three colors before closing the panel clears colorSelected.
     */
    @Override
    public void colorSelected() {
	final Color backgroundColor = colorSelected.getBackgroundColor();
	final Color labelsColor = colorSelected.getLabelsColor();
	final Color gridColor = colorSelected.getGridColor();
	closeColorsPanel();
	trendPanel.setBackgroundColor(backgroundColor);
	trendPanel.setLabelColor(labelsColor);
	trendPanel.setGridColor(gridColor);
	trendPanel.repaint();
    }

    @Override
    public void exitClicked() {
	closeColorsPanel();
    }

    /**
     * Adds an aggregated data point in minute, hourly or daily mode.
     */
    private void addRecordMHD() {
	// The first live record only seeds memoCycle and prevCycle; there is nothing to subtract from
	// yet.
	if (memoCycle == null && prevCycle == null) {
	    memoCycle = new CycleByCycle();
	    memoCycle.copyFrom(currCycle);
	    prevCycle = new CycleByCycle();
	    prevCycle.copyFrom(currCycle);
	    return;
	}

	// After runLiveMode prevCycle is null while loadDataSetMHD may have set memoCycle, so the
	// start of the open bucket serves as the previous record.
	if (prevCycle == null) {
	    prevCycle = new CycleByCycle();
	    prevCycle.copyFrom(memoCycle);
	}

	// A repeated cycle count is a duplicate record and adds nothing.
	if (prevCycle.getCycles() == currCycle.getCycles())
	    return;
	// usages gets the difference between this record's totals and the previous record's, not a
	// running sum.
	for (int i = 0; i < 12; i++)
	    usages[i] = Util.getMaterialUsageDiff(currCycle.getTotal(i), prevCycle.getTotal(i));

	prevCycle.copyFrom(currCycle);
	// The record time and the bucket start are both cut back to their bucket boundary. In the
	// daily view a day starts at eod: with eod at 06:00, a record at 04:30 first moves forward to
	// 06:00 and then back one day, so it falls in the day that began at 06:00 the day before.
	long time = currCycle.getTime();
	long time1 = memoCycle.getTime();
	long span = 0;
	switch (xChoice) {
	case MIN:
	    span = ONE_MINUTE;
	    time -= getSecondMillisecond(time);
	    time1 -= getSecondMillisecond(time1);
	    break;
	case HOURLY:
	    span = ONE_HOUR;
	    time -= getMinuteSecondMillisecond(time);
	    time1 -= getMinuteSecondMillisecond(time1);
	    break;
	case DAILY:
	    span = ONE_DAY;
	    long timeOfDay = getHourMinuteSecondMillisecond(time);
	    time -= (timeOfDay - eod);
	    if (timeOfDay < eod)
		time -= ONE_DAY;
	    timeOfDay = getHourMinuteSecondMillisecond(time1);
	    time1 -= (timeOfDay - eod);
	    if (timeOfDay < eod)
		time1 -= ONE_DAY;
	    break;
	}

	// The open bucket closes when this record lands in a later bucket; in the minute view the
	// bucket at 10:15 closes with the first record stamped 10:16 or later.
	if (time - time1 >= span) {
	    long sum1 = 0;
	    for (long aUsage : usages)
		sum1 += aUsage;
	    // Setpoints and types come from the bucket's first record, stopping at its first empty
	    // material code.
	    for (int j = 0; j < 12 && !memoCycle.getMatCode(j).equals(""); j++) {
		settings[j] = memoCycle.getMatSetting(j);
		types[j] = memoCycle.getMatType(j);
	    }
	    Util.getPercentOfComponent(settings, types, tempSettings);

	    // Negative setpoint percents become 0, and all usage fractions are 0 when nothing was
	    // used, which avoids dividing by zero.
	    for (int i = 0; i < calSettings.length; i++) {
		tempSettings[i] = tempSettings[i] < 0 ? 0 : tempSettings[i];
		if (sum1 == 0)
		    calSettings[i] = 0;
		else
		    calSettings[i] = ((double) usages[i]) / sum1;
	    }

	    // Line labels are recipe:code, so the same material under another recipe gets its own line
	    // and color.
	    String recipeName = memoCycle.getRecipeName();
	    if (recipeName.length() == 0)
		recipeName = "RECIPE";

	    String[] codes = new String[12];
	    Arrays.fill(codes, "");
	    for (int i = 0; i < codes.length; i++) {
		final String code = memoCycle.getMatCode(i).trim();
		if (code.length() != 0)
		    codes[i] = recipeName + ":" + code;
	    }

	    final TrendData data = calcYValue(usages, calSettings, tempSettings, span, codes);
	    // The point carries the label of the bucket start, which is how insertTrendData and the
	    // clock thread find it later.
	    data.setLabel(getTimeLabel(time1));
	    trendPanel.hideLabel();
	    // A disabled live button means the view shows the newest data, so the point goes straight
	    // into the panel and the Y range may grow to fit it.
	    if (!liveButton.isEnabled()) {
		synchronized (trendPanel) {
		    trendPanel.insertTrendData(data);
		}
		if (resetRange) {
		    if (calHighRange > yrange) {
			hiRangeField = calHighRange;
			if (!modifyTempRange)
			    yrange = calHighRange;
		    }
		    if (calLowRange < lowRange) {
			lowRangeField = calLowRange;
			if (!modifyTempRange)
			    lowRange = calLowRange;
		    }
		}
		setTrendPanelYRange();
	    }
	    // A limit of 0 means no limit. Falling below the minimum loops the first clip, rising
	    // above the maximum loops the second, and the line's stored features are flagged as
	    // alarmed.
	    for (int i = 0; i < 12; i++) {
		final DotData dot = data.getData(i);
		if (dot.getMinValue() != 0 && dot.getMinValue() > dot.getValue()) {
		    clips[0].stop();
		    clips[0].loop();
		    alarmLoud();
		    trendPanel.enableAlarm(dot);
		    changeDotAlarmFeature(dot);
		}
		if (dot.getMaxValue() != 0 && dot.getMaxValue() < dot.getValue()) {
		    clips[1].stop();
		    clips[1].loop();
		    alarmLoud();
		    trendPanel.enableAlarm(dot);
		    changeDotAlarmFeature(dot);
		}
	    }
	    trendPanel.repaint();
	    // The buffered point with the same label is replaced too, so scrolling away and back shows
	    // this value.
	    insertTrendData(data);

	    // Clears the scratch arrays and starts the next bucket at this record.
	    Arrays.fill(types, MaterialType.OFF);
	    Arrays.fill(settings, 0);
	    Arrays.fill(usages, 0L);
	    Arrays.fill(calSettings, 0.0);
	    Arrays.fill(tempSettings, 0.0);
	    memoCycle.copyFrom(currCycle);
	}
    }

    /**
     * Adds data points for each new cycle in cycle mode.
     */
    private void addRecordCycle() {
	// cycles1 stays 0 when there is no previous record.
	int cycles = currCycle.getCycles(), cycles1 = 0;
	if (prevCycle != null)
	    cycles1 = prevCycle.getCycles();
	// The first record after runLiveMode only creates prevCycle; it is filled at the end of the
	// method and no point is drawn.
	if (prevCycle == null) {
	    prevCycle = new CycleByCycle();
	} else {
	    if (cycles == cycles1)
		return;
	    // A jump of ten or more cycles adds no points; the record only becomes prevCycle.
	    if (Util.getBlenderCycleDiff(cycles, cycles1) >= 10) {
		prevCycle.copyFrom(currCycle);
		return;
	    }
	    // Each handled record counts once here and once more per gap cycle filled below; the count
	    // drives bookmarks and the in-place enlarge checks.
	    recordsCount++;

	    // Usage is averaged over the cycles covered: with 3 cycles since the previous record, each
	    // material's usage difference is divided by 3.
	    final int blenderCycleDiff = Util.getBlenderCycleDiff(cycles, cycles1);
	    for (int j = 0; j < tempSettings.length; j++)
		tempSettings[j] = 0.0;
	    trendPanel.hideLabel();
	    final int length = dataSetA.length;
	    long sum2 = 0;
	    // Materials are read up to the first empty code of the previous record.
	    for (int j = 0; j < 12 && !prevCycle.getMatCode(j).equals(""); j++) {
		settings[j] = currCycle.getMatSetting(j);
		types[j] = currCycle.getMatType(j);
		usages[j] = Util.getMaterialUsageDiff(currCycle.getTotal(j), prevCycle.getTotal(j)) / blenderCycleDiff;
		sum2 += usages[j];
	    }
	    Util.getPercentOfComponent(settings, types, tempSettings);
	    for (int j = 0; j < 12; j++) {
		tempSettings[j] = tempSettings[j] < 0 ? 0 : tempSettings[j];
		if (sum2 == 0)
		    calSettings[j] = 0.0;
		else
		    calSettings[j] = ((double) usages[j]) / sum2;
	    }

	    String recipeName = currCycle.getRecipeName();
	    if (recipeName.length() == 0)
		recipeName = "RECIPE";

	    final String[] codes = new String[12];
	    for (int j = 0; j < 12; j++) {
		final String code = currCycle.getMatCode(j).trim();
		if (!code.equals(""))
		    codes[j] = recipeName + ":" + code;
		else
		    codes[j] = "";
	    }
	    TrendData data = calcYValue(usages, calSettings, tempSettings, currCycle.getCycleTimeMillis(), codes);
	    // Cycles skipped between two records get points with the same averaged values: previous
	    // 100 and current 103 give points labeled 101 and 102 here and 103 after the loop. Labels
	    // wrap at 65535.
	    for (int j = 1; j < blenderCycleDiff && mode == LIVE; j++) {
		recordsCount++;
		final int cycleLabel = (cycles1 + j) % 65535;
		data.setLabel(cycleLabel + "");
		// An enabled live button means the user has moved away from the newest data. The point is
		// then only stored in the first empty slot of the current page, or of the next page when
		// moving right past 70 % or when moving left, and only while recordsCount is under that
		// page's limit; the panel itself does not move.
		if (liveButton.isEnabled() || mode != LIVE) {
		    int recordLimit = (pageIndex + 1) * length;
		    int page = pageIndex;
		    TrendData[] dataSet = null;
		    if (recordLimit > recordsCount)
			dataSet = getDataSet(page);
		    else {
			if (!scrollRight || scrollPosition > (int) (0.7 * length) - 1) {
			    recordLimit += length;
			    page = pageIndex + 1;
			}
			if (recordLimit > recordsCount)
			    dataSet = getDataSet(page);
		    }

		    if (dataSet != null)
			for (int i = 0; i < length; i++) {
			    if (dataSet[i] == null) {
				dataSet[i] = data;
				break;
			    }
			}
		} else {
		    // Following live data: write at the cursor, push the point into the panel and advance;
		    // passing the last slot moves to slot 0 of the next page.
		    getDataSet(pageIndex)[scrollPosition] = data;
		    trendPanel.scrollRight(data);
		    trendPanel.repaint();
		    setTrendPanelYRange();
		    scrollPosition++;
		    if (scrollPosition == length) {
			pageIndex++;
			scrollPosition = 0;
			nextLoadedPage = 0;
		    }

		    // At 70 % of a page, slot 51 of 75 for example, the next page's buffer, which still
		    // holds the page two behind, is cleared for incoming records. With a one-point range
		    // this happens on every record.
		    if (xrange == 1 || (nextLoadedPage == 0 && scrollPosition == (int) (0.7 * length) - 1)) {
			final TrendData[] nextDataSet = getDataSet(pageIndex + 1);
			for (int i = 0, n = nextDataSet.length; i < n; i++)
			    nextDataSet[i] = null;
			nextLoadedPage = 1;
		    }

		    // Once data exists xrange points behind the cursor, the left scroll and page buttons
		    // are enabled.
		    if (!scrollLeftButton.isEnabled()) {
			int position = scrollPosition - xrange;
			int page = pageIndex;
			if (position < 0) {
			    position += xrange;
			    page--;
			}
			if (getDataSet(page)[position] != null) {
			    scrollLeftButton.setEnabled(true);
			    pageLeftButton.setEnabled(true);
			}
		    }
		}

		// Every samplingSize-th point adds a bookmark that loadDataSetCycle and the report use to
		// find pages.
		if (recordsCount % samplingSize == 0) {
		    final TrendBuffer buffer = new TrendBuffer(prevCycle, cycleLabel);
		    trendPages.add(buffer);
		}
	    }

	    data.setLabel(cycles + "");
	    if (liveButton.isEnabled() || mode != LIVE) {
		int recordLimit = pageIndex * length;
		int page = pageIndex;
		TrendData[] dataSet = null;
		if (recordLimit > recordsCount)
		    dataSet = getDataSet(page);
		else {
		    if (!scrollRight || scrollPosition > (int) (0.7 * length) - 1) {
			recordLimit += length;
			page = pageIndex + 1;
		    }
		    if (recordLimit > recordsCount)
			dataSet = getDataSet(page);
		}
		if (dataSet != null)
		    for (int i = 0; i < length; i++) {
			if (dataSet[i] == null) {
			    dataSet[i] = data;
			    break;
			}
		    }
	    } else {
		getDataSet(pageIndex)[scrollPosition] = data;
		trendPanel.scrollRight(data);
		trendPanel.repaint();
		setTrendPanelYRange();
		// Alarm checks run for the newest point only, and only while the view follows live data.
		for (int i = 0; i < 12; i++) {
		    final DotData dot = data.getData(i);
		    if (dot.getMinValue() != 0 && dot.getMinValue() > dot.getValue()) {
			clips[0].stop();
			clips[0].loop();
			alarmLoud();
			trendPanel.enableAlarm(dot);
			changeDotAlarmFeature(dot);
		    }
		    if (dot.getMaxValue() != 0 && dot.getMaxValue() < dot.getValue()) {
			clips[1].stop();
			clips[1].loop();
			alarmLoud();
			trendPanel.enableAlarm(dot);
			changeDotAlarmFeature(dot);
		    }
		}
		scrollPosition++;
		if (scrollPosition == length) {
		    pageIndex++;
		    scrollPosition = 0;
		    nextLoadedPage = 0;
		}

		if (xrange == 1 || (nextLoadedPage == 0 && scrollPosition == (int) (0.7 * length) - 1)) {
		    final TrendData[] nextDataSet = getDataSet(pageIndex + 1);
		    for (int i = 0, n = nextDataSet.length; i < n; i++)
			nextDataSet[i] = null;
		    nextLoadedPage = 1;
		}

		if (!scrollLeftButton.isEnabled()) {
		    int position = scrollPosition - xrange;
		    int page = pageIndex;
		    if (position < 0) {
			position += xrange;
			page--;
		    }
		    if (getDataSet(page)[position] != null) {
			scrollLeftButton.setEnabled(true);
			pageLeftButton.setEnabled(true);
		    }
		}
	    }

	    if (recordsCount % samplingSize == 0) {
		final TrendBuffer buffer = new TrendBuffer(currCycle, cycles);
		trendPages.add(buffer);
	    }
	}

	// On each path that reaches here prevCycle advances to the current record; the very first
	// record also becomes memoCycle and the first bookmark.
	prevCycle.copyFrom(currCycle);
	if (memoCycle == null) {
	    memoCycle = new CycleByCycle();
	    memoCycle.copyFrom(currCycle);
	    final TrendBuffer buffer = new TrendBuffer(memoCycle, cycles1);
	    trendPages.add(buffer);
	}
    }

    /**
     * Only updates matter. The end of day arrives in minutes, so 360 becomes 21,600,000 ms; date
     * format and the three colors take effect at once.
     */
    private void setupHandler(DatabaseAction event) {
	if (!event.getMethod().isUpdate())
	    return;
	final SetupKey key = (SetupKey) event.getKey();
	final SetupData data = (SetupData) event.getData();
	if (key.getId() == SetupKey.DATE_FORMAT) {
	    dateFormatIndex = data.getInt();
	} else if (key.getId() == SetupKey.END_OF_DAY) {
	    eod = data.getL() * 60L * 1000L;
	} else if (key.getId() == SetupKey.TRENDSCREEN_BG) {
	    getContentPane().setBackground(new Color(data.getInt()));
	} else if (key.getId() == SetupKey.TRENDSCREEN_FG) {
	    getContentPane().setForeground(new Color(data.getInt()));
	} else if (key.getId() == SetupKey.TREND_BG) {
	    trendPanel.setBackground(new Color(data.getInt()));
	}
    }

    /**
     * Keeps blenderChoice in step with the blender table, skipping the blender being trended. An
     * update inserts before the first item with a larger id, keeping ascending id order; a delete
     * removes the item with that id.
     */
    private void machineHandler(DatabaseAction event) {
	final BlenderKey key = (BlenderKey) event.getKey();
	final BlenderData data = (BlenderData) event.getData();
	final short id = key.getId();

	if (trendBlender == id)
	    return;

	if (event.getMethod().isUpdate()) {
	    final ListItem item = new ListItem(id, 5, data.getDesc().trim());
	    for (int i = 0, j = blenderChoice.getItemCount(); i < j; i++) {
		if (blenderChoice.getItemAt(i).getId() > id) {
		    blenderChoice.insertItemAt(item, i);
		    return;
		}
	    }
	    blenderChoice.addItem(item);
	} else if (event.getMethod() == DatabaseMethod.DELETE) {
	    for (int i = 0, j = blenderChoice.getItemCount(); i < j; i++) {
		if (blenderChoice.getItemAt(i).getId() == id) {
		    blenderChoice.removeItemAt(i);
		    return;
		}
	    }
	}
    }

    /**
     * The report button follows the REPORTING privilege of the logged-in user only.
     */
    private void securityHandler(DatabaseAction event) {
	if (event.getMethod().isUpdate()) {
	    final SecurityKey key = (SecurityKey) event.getKey();
	    final SecurityData data = (SecurityData) event.getData();
	    if (key.getUserId().trim().equals(G2Client.get().getUserId())) {
		reportButton.setEnabled(data.hasPrivilege(SecurityData.REPORTING));
	    }
	}
    }

    /**
     * Only added records count, and only while mode is LIVE, so records arriving during
     * runLiveMode are dropped. The copy is taken under the currCycle lock.
     */
    private void cbcHandler(DatabaseAction event) {
	if (event.getMethod() == DatabaseMethod.ADD && mode == LIVE) {
	    synchronized (currCycle) {
		currCycle.copyFrom(event.getKey());
	    }
	    if (xChoice != CYCLE)
		addRecordMHD();
	    else
		addRecordCycle();
	}
    }

    /**
     * Each blender has its own cycle table at CYCLEBYCYCLE + trendBlender - 1, so blender 1 uses
     * CYCLEBYCYCLE itself.
     */
    @Override
    public final void databaseActionPerformed(DatabaseAction event) {
	if (event.getDatabaseCode() == Database.CS_SETUP) {
	    setupHandler(event);
	} else if (event.getDatabaseCode() == Database.BLENDER) {
	    machineHandler(event);
	} else if (event.getDatabaseCode() == Database.SECURITY) {
	    securityHandler(event);
	} else if (event.getDatabaseCode() == Database.CYCLEBYCYCLE + trendBlender - 1) {
	    cbcHandler(event);
	}
    }

    private void closeDateTimePanel() {
	dateTimePanel.setVisible(false);
	((JPanel) getGlassPane()).remove(dateTimePanel);
	getGlassPane().setVisible(false);
	dateTimePanel = null;
    }

    @Override
    public void dateTimeExited() {
	closeDateTimePanel();
    }

    /**
     * Rejects an unchanged period, a period wholly in the future and a start not before the stop.
     * The span is counted in buckets after aligning both ends: hourly 08:20 to 14:50 gives 08:00
     * and 14:00, so 7 points. More points than the chart has pixels are refused; otherwise the
     * count becomes the range and undo target and the view is rebuilt for the period.
     */
    @Override
    public void dateTimeSelected() {
	final long startTime = dateTimePanel.getStartTime();
	final long stopTime = dateTimePanel.getStopTime();
	closeDateTimePanel();

	if (startTime == reportStartTime && stopTime == reportStopTime)
	    return;

	final long currentTimeMillis = System.currentTimeMillis();
	if (startTime > currentTimeMillis && stopTime > currentTimeMillis) {
	    G2Client.showMessage(getMsg("Attention"), getMsg("No record found at start date") + ".", getMsg("OK"));
	    return;
	}

	if (startTime >= stopTime) {
	    G2Client.showMessage(getMsg("Attention"), getMsg("Start date must come before stop date") + ".",
		    getMsg("OK"));
	    return;
	}
	undoButton.setEnabled(false);

	long span = 0, startPos = startTime, stopPos = stopTime;
	long timeOfDay;
	switch (xChoice) {
	// In the minute view the ends are not cut back before dividing.
	case MIN:
	    span = ONE_MINUTE;
	    break;
	case HOURLY:
	    span = ONE_HOUR;
	    startPos -= getMinuteSecondMillisecond(startTime);
	    stopPos -= getMinuteSecondMillisecond(stopTime);
	    break;
	case DAILY:
	    span = ONE_DAY;
	    timeOfDay = getHourMinuteSecondMillisecond(startPos);
	    startPos -= (timeOfDay - eod);
	    if (timeOfDay < eod)
		startPos -= ONE_DAY;
	    timeOfDay = getHourMinuteSecondMillisecond(stopPos);
	    stopPos -= (timeOfDay - eod);
	    if (timeOfDay < eod)
		stopPos -= ONE_DAY;
	    break;
	}

	final int count = (int) ((stopPos - startPos) / span) + 1;
	if (count > trendPanel.getWidth()) {
	    G2Client.showMessage(getMsg("Attention"),
		    getMsg("Can not display all records during selected time period") + ".", getMsg("OK"));
	    return;
	}
	xrange = xrangeNumberField = count;

	if (xChoice != CYCLE && !liveButton.isEnabled())
	    trendLoadThread.interrupt();
	reportStartTime = startTime;
	reportStopTime = stopTime;
	runLiveMode(false);
    }

    /**
     * Prints page 0 only: a centered heading naming the blender, Y quantity with its unit and X
     * quantity, the Y label at the left margin, the X label 72 points above the bottom edge less
     * one line, and the chart scaled by drawScaledTrend between them.
     */
    private void drawPage(Graphics g2d, int index, PageFormat pageFormat) {
	if (index == 0) {
	    final int pageW = (int) pageFormat.getWidth();
	    final int pageH = (int) pageFormat.getHeight();
	    final int marginMargin = (int) pageFormat.getImageableX(), marginTop = (int) pageFormat.getImageableY();
	    final String row1 = "   ";
	    final String lx = xAxisChoice.getItemAt(xAxisChoice.getSelectedIndex());
	    final String ly = yAxisChoice.getItemAt(yAxisChoice.getSelectedIndex());
	    String title = (getMsg("Blender") + " " + trendBlender + row1 + ly + " ");
	    if (yChoice == THRUPUT)
		title += "(" + unitString + "/" + getMsg("hr") + ") ";
	    else if (yChoice == USAGE)
		title += "(" + unitString + ") ";
	    final String heading = title + getMsg("vs") + ". " + lx;
	    g2d.setFont(new Font("Serif", Font.BOLD, 14));
	    FontMetrics fm = g2d.getFontMetrics();
	    int by = marginTop + fm.getHeight();
	    int ax = fm.stringWidth(heading);
	    g2d.drawString(heading, (pageW - ax) / 2, by);
	    g2d.setFont(new Font("Serif", Font.BOLD, 12));
	    fm = g2d.getFontMetrics();
	    int x = fm.getHeight();
	    by += x * 2;
	    g2d.drawString(ly, marginMargin, by);
	    ax = fm.stringWidth(heading);
	    g2d.drawString(lx, (pageW - ax) / 2, pageH - 72 - x);
	    by += 5;
	    trendPanel.drawScaledTrend(g2d, marginMargin, by, x * 2, pageH, pageW);
	    g2d.setColor(Color.BLACK);
	}
    }

    /**
     * Widens the view to distance points. If the buffers are long enough the cursor moves to the
     * view's left edge, and for a live zoom further left by half the added width: 30 to 60 points
     * shifts 15. Otherwise all three buffers are reallocated at distance rounded up to
     * samplingSize, losing their data, and the current page is reloaded. The new range is then
     * replayed into the panel and a neighbour page loaded.
     */
    private synchronized void enlargeScreen(int distance, boolean isLive) {
	final int length = dataSetA.length;

	int pageLength = ((distance + (samplingSize - 1)) / samplingSize) * samplingSize;

	if (length >= pageLength) {
	    if (scrollRight) {
		scrollPosition -= xrange;
		if (scrollPosition < 0) {
		    scrollPosition += length;
		    pageIndex--;
		}
	    } else {
		scrollPosition++;
		if (scrollPosition == length) {
		    scrollPosition = 0;
		    pageIndex++;
		}
	    }
	    if (isLive) {
		scrollPosition -= (distance / 2 - xrange / 2);
		if (scrollPosition < 0) {
		    scrollPosition += length;
		    pageIndex--;
		}
	    }
	    pageLength = length;
	} else {
	    dataSetA = new TrendData[pageLength];
	    dataSetB = new TrendData[pageLength];
	    dataSetX = new TrendData[pageLength];

	    for (int i = 0; i < pageLength; i++) {
		dataSetA[i] = null;
		dataSetB[i] = null;
		dataSetX[i] = null;
	    }

	    // The left edge becomes an absolute slot and is mapped back to the new page size with
	    // floor division: slot -5 with a page length of 50 gives page -1, position 45.
	    int slot = pageIndex * length + scrollPosition;
	    slot = scrollRight ? slot - xrange : slot + 1;
	    pageIndex = slot / pageLength;
	    if (slot < 0 && slot % pageLength != 0)
		pageIndex--;
	    scrollPosition = slot - pageIndex * pageLength;
	    if (isLive) {
		scrollPosition -= (distance / 2 - xrange / 2);
		if (scrollPosition < 0) {
		    scrollPosition += pageLength;
		    pageIndex--;
		}
	    }
	    if (xChoice != CYCLE)
		loadDataSetMHD(getDataSet(pageIndex), pageIndex);
	    else
		loadDataSetCycle(getDataSet(pageIndex), pageIndex, true);
	}
	// After a reload the next page is fetched when more data exists; in cycle mode only when a
	// bookmark for it exists.
	xrange = distance;
	if (morePages)
	    if (xChoice != CYCLE)
		loadDataSetMHD(getDataSet(pageIndex + 1), pageIndex + 1);
	    else {
		final TrendBuffer buffer = new TrendBuffer(memoCycle);
		if (trendPages.indexOf(buffer) + (pageIndex + 1) * dataSetA.length / samplingSize < trendPages.size())
		    loadDataSetCycle(getDataSet(pageIndex + 1), pageIndex + 1, true);
	    }
	int position = scrollPosition, page = pageIndex;
	// Replays the new range from the left edge. In a time view, reaching the current bucket's
	// label disables the right-hand buttons and wakes the clock thread.
	for (int i = 0; i < xrange; i++) {
	    final TrendData data = getDataSet(page)[position];
	    if (xChoice != CYCLE && data.getLabel().equals(getTimeLabel(System.currentTimeMillis()))) {
		liveButton.setEnabled(false);
		scrollRightButton.setEnabled(false);
		pageRightButton.setEnabled(false);
		notifyAll();
	    }
	    trendPanel.scrollRight(data);
	    position++;
	    if (position >= pageLength) {
		position = 0;
		page++;
	    }
	}
	// Moving right leaves the cursor one past the right edge; moving left puts it one before the
	// left edge.
	if (scrollRight) {
	    scrollPosition = position;
	    pageIndex = page;
	} else {
	    scrollPosition--;
	    if (scrollPosition < 0) {
		pageIndex--;
		scrollPosition += pageLength;
	    }
	}
	// Pages three apart share a buffer, so page - 2 is the buffer of page + 1 and page + 2 the
	// buffer of page - 1. Each branch refills the neighbour on the side the view heads toward or
	// is near.
	if (scrollRight) {
	    if (scrollPosition >= (int) (0.7 * pageLength) - 1 && morePages) {
		nextLoadedPage = 1;
		if (xChoice != CYCLE)
		    loadDataSetMHD(getDataSet(pageIndex + 1), pageIndex + 1);
		else
		    loadDataSetCycle(getDataSet(pageIndex + 1), pageIndex + 1, false);
	    } else {
		nextLoadedPage = 0;
		if (xChoice != CYCLE)
		    loadDataSetMHD(getDataSet(pageIndex - 2), pageIndex - 2);
		else
		    loadDataSetCycle(getDataSet(pageIndex - 2), pageIndex - 2, true);
	    }
	} else if (scrollPosition <= (int) (0.3 * pageLength)) {
	    nextLoadedPage = 0;
	    if (xChoice != CYCLE)
		loadDataSetMHD(getDataSet(pageIndex - 1), pageIndex - 1);
	    else
		loadDataSetCycle(getDataSet(pageIndex - 1), pageIndex - 1, true);
	} else if (morePages) {
	    nextLoadedPage = 1;
	    if (xChoice != CYCLE)
		loadDataSetMHD(getDataSet(pageIndex + 2), pageIndex + 2);
	    else
		loadDataSetCycle(getDataSet(pageIndex + 2), pageIndex + 2, false);
	}
	// In cycle mode left moves are disabled when the slot just left of the view is empty.
	if (xChoice == CYCLE) {
	    position = scrollPosition;
	    page = pageIndex;
	    if (scrollRight) {
		position -= xrange;
		if (position < 0) {
		    position += pageLength;
		    page--;
		}
	    }
	    if (getDataSet(page)[position] == null) {
		scrollLeftButton.setEnabled(false);
		pageLeftButton.setEnabled(false);
	    }
	}
    }

    /**
     * Ring mapping with a non-negative remainder: page -1 maps to X, page 0 to A, page 4 to B.
     */
    private TrendData[] getDataSet(int pageNo) {
	int bufferIndex = pageNo % 3;
	if (bufferIndex < 0)
	    bufferIndex += 3;
	switch (bufferIndex) {
	case 0:
	    return dataSetA;
	case 1:
	    return dataSetB;
	}
	return dataSetX;
    }

    /**
     * Milliseconds since local midnight.
     */
    private long getHourMinuteSecondMillisecond(long time) {
	long result;
	synchronized (cal) {
	    cal.setTimeInMillis(time);
	    result = ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60 + cal.get(Calendar.SECOND))
		    * 1000 + cal.get(Calendar.MILLISECOND);
	}
	return result;
    }

    /**
     * Milliseconds since the start of the hour.
     */
    private long getMinuteSecondMillisecond(long time) {
	long result;
	synchronized (cal) {
	    cal.setTimeInMillis(time);
	    result = (cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND)) * 1000 + cal.get(Calendar.MILLISECOND);
	}
	return result;
    }

    /**
     * Raw usage values are scaled to kilograms for units 1 and 3 and to pounds otherwise: 50,000
     * raw units show as 5.0 kgs or about 11.02 lbs.
     */
    private void getMultiplier(int weightUnit) {
	switch (weightUnit) {
	case 1:
	case 3:
	    multiplier = 0.0001;
	    unitString = getMsg("kgs");
	    break;
	default:
	    multiplier = 0.00022046226;
	    unitString = getMsg("lbs");
	    break;
	}
    }

    /**
     * Maps the view's left edge to a bookmark and returns that record's time. The index counts
     * bookmarks from memoCycle's: with a page of 75 points and samplingSize 25, page 0 position 30
     * gives the memo index - 3 + 1. Indices below 0 use the first bookmark.
     */
    private long getReportStartTime(int pageStart, int posStart) {
	final int pageLength = dataSetA.length;
	if (!scrollRight) {
	    if (posStart++ == pageLength) {
		posStart = 0;
		pageStart++;
	    }
	} else {
	    posStart--;
	    posStart--;
	    if (posStart < 0) {
		posStart = pageLength;
		pageStart--;
	    }
	    posStart = posStart - xrange + 1;
	    if (posStart < 0) {
		posStart += pageLength;
		pageStart--;
	    }
	}

	final TrendBuffer buffer = new TrendBuffer(memoCycle);
	int startPage = trendPages.indexOf(buffer) + (pageStart - 1) * pageLength / samplingSize + posStart / samplingSize;
	if (startPage < 0)
	    startPage = 0;

	return trendPages.get(startPage).getPage().getTime();
    }

    /**
     * Maps the view's right edge to a bookmark, rounding the slot up to the next one: position 30
     * with samplingSize 25 adds 2. Past the last bookmark the current time is used.
     */
    private long getReportStopTime(int pageStop, int posStop) {
	final int pageLength = dataSetA.length;
	if (!scrollRight) {
	    posStop++;
	    if (posStop == pageLength) {
		posStop = 0;
		pageStop++;
	    }
	    posStop = posStop + xrange - 1;
	    if (posStop >= pageLength) {
		posStop -= pageLength;
		pageStop++;
	    }
	} else {
	    posStop--;
	    if (posStop < 0) {
		posStop = pageLength - 1;
		pageStop--;
	    }
	}

	int endPage;
	if (posStop % samplingSize == 0)
	    endPage = posStop / samplingSize;
	else
	    endPage = posStop / samplingSize + 1;

	final TrendBuffer buffer = new TrendBuffer(memoCycle);
	endPage = trendPages.indexOf(buffer) + (pageStop - 1) * pageLength / samplingSize + endPage;
	if (endPage >= trendPages.size())
	    return System.currentTimeMillis();
	return trendPages.get(endPage).getPage().getTime();
    }

    /**
     * Milliseconds since the start of the minute.
     */
    private long getSecondMillisecond(long time) {
	long result;
	synchronized (cal) {
	    cal.setTimeInMillis(time);
	    result = (cal.get(Calendar.SECOND)) * 1000 + cal.get(Calendar.MILLISECOND);
	}
	return result;
    }

    /**
     * Asks the server for the record after pageStart - 1 in this blender's cycle table; a non-zero
     * result or a remote error gives null.
     */
    private CycleByCycle getStartRecord(long pageStart) {
	try {
	    final RemoteRecord event = remoteServer.remoteRequest(Database.CYCLEBYCYCLE + trendBlender - 1,
		    DatabaseMethod.GET_NEXT, new CycleByCycle(pageStart - 1), new GenericData());
	    if (event.result != 0)
		return null;
	    return (CycleByCycle) event.key;
	} catch (RemoteException ex) {
	    System.err.println("(TrendScreen:getStartRecord:");
	    ex.printStackTrace();
	}
	return null;
    }

    public short getTrendBlender() {
	return trendBlender;
    }

    /**
     * Shifts the whole Y window by a tenth of its height without changing its size: 0–50 moves up
     * to 5–55. Moving down stops at a low bound of 0 and disables the button.
     */
    private void increaseButton_Clicked(boolean up) {
	final float percent = (yrange - lowRange) / 10;

	undoButton.setEnabled(true);
	modifyTempRange = true;
	if (up) {
	    decreaseButton.setEnabled(true);
	    yrange += percent;
	    lowRange += percent;
	} else {
	    increaseButton.setEnabled(true);
	    yrange -= percent;
	    lowRange -= percent;
	    if (lowRange < .0001) {
		decreaseButton.setEnabled(false);
		lowRange = 0.00F;
	    }
	}
	setTrendPanelYRange();
	trendPanel.repaint();
    }

    /**
     * Replaces the buffered point with the same label, searching A, then B, then X; a point whose
     * label is in no buffer is not stored.
     */
    private void insertTrendData(TrendData data) {
	final String label = data.getLabel();
	for (int i = 0; i < dataSetA.length; i++) {
	    if (dataSetA[i] != null && dataSetA[i].getLabel().equals(label)) {
		dataSetA[i] = data;
		return;
	    }
	}
	for (int i = 0; i < dataSetB.length; i++) {
	    if (dataSetB[i] != null && dataSetB[i].getLabel().equals(label)) {
		dataSetB[i] = data;
		return;
	    }
	}
	for (int i = 0; i < dataSetX.length; i++) {
	    if (dataSetX[i] != null && dataSetX[i].getLabel().equals(label)) {
		dataSetX[i] = data;
		return;
	    }
	}
    }

    /**
     * Adds one item per known machine to blenderChoice.
     */
    private synchronized void loadBlenderChoice() {
	for (final MachineItem machine : MachineList.get())
	    blenderChoice.addItem(new ListItem(machine.key.getId(), 5, machine.data.getDesc().trim()));
    }

    /**
     * Fills dataSet for cycle page startPageNo. From the right it starts at the bookmark
     * startPageNo pages from memoCycle's and walks older records into slots from the end; from the
     * left it starts one page earlier and walks newer records from slot 0. Records come in batches
     * of one page length, and morePages ends true when the buffer filled, false when records ran
     * out or the server returned -99.
     */
    private synchronized void loadDataSetCycle(TrendData[] dataSet, int startPageNo, boolean dataFromRight) {
	// Without a newest record there is no bookmark to count from.
	if (memoCycle == null)
	    return;
	final int request = Database.CYCLEBYCYCLE + trendBlender - 1;
	int slot = dataSet.length - 1, pageStart;
	final TrendBuffer buffer = new TrendBuffer(memoCycle);
	TrendBuffer tb;
	if (dataFromRight) {
	    pageStart = trendPages.indexOf(buffer) + startPageNo * dataSet.length / samplingSize;
	    if (pageStart < 0)
		pageStart = 0;
	    tb = trendPages.get(pageStart);
	} else {
	    slot = 0;
	    pageStart = trendPages.indexOf(buffer);
	    tb = trendPages.get(pageStart + (startPageNo - 1) * dataSet.length / samplingSize);
	}

	try {
	    int oldCycles = 0;
	    int newCycles = 0;
	    CycleByCycle key2 = new CycleByCycle(), key1 = new CycleByCycle();
	    GenericData constraint;
	    // key1 is the newer and key2 the older record of the pair compared; the bookmark seeds the
	    // side the walk starts from.
	    if (dataFromRight) {
		key1.copyFrom(tb.getPage());
		newCycles = tb.getIndex();
		constraint = new GenericData(0L);
		key2.setTime(key1.getTime());
	    } else {
		key2.copyFrom(tb.getPage());
		oldCycles = tb.getIndex();
		constraint = new GenericData(System.currentTimeMillis());
		key1.setTime(key2.getTime());
	    }
	    CycleByCycleFilter record;
	    if (dataFromRight) {
		final String string = Util.getSQLTimeExpr(" < ", key2.getTime());
		record = new CycleByCycleReverseFilter(key2, constraint, string, dataSet.length);
	    } else {
		final String string = Util.getSQLTimeExpr(" > ", key1.getTime());
		record = new CycleByCycleFilter(key1, constraint, string, dataSet.length);
	    }

	    QueryResult event = remoteServer.multiRequest(request, record, dataFromRight);
	    if (event.result == -99) {
		morePages = false;
		return;
	    }
	    final MaterialType[] matTypes = new MaterialType[12];
	    final int[] matSettings = new int[12];
	    final double[] percents = new double[12];
	    final double[] tempPercents = new double[12];
	    final long[] materialUsages = new long[12];
	    final String[] recipeNames = new String[12];
	    long firstBatch = 1;

	    while (event.result == 0 && event.size() > 0) {
		for (int index = 0; index < event.size(); index++) {
		    long usage;
		    if (dataFromRight) {
			key2 = (CycleByCycle) ((G2Record) event.records.get(index)).key;
			oldCycles = key2.getCycles();
			// firstBatch is 1 only during the first batch. There the first record pairs with the cycle
			// count taken from the bookmark; every later record pairs with the record before it.
			if (index != 0 || firstBatch == 0)
			    newCycles = key1.getCycles();
		    } else {
			key1 = (CycleByCycle) ((G2Record) event.records.get(index)).key;
			newCycles = key1.getCycles();
			if (index != 0 || firstBatch == 0)
			    oldCycles = key2.getCycles();
		    }
		    constraint = (GenericData) ((G2Record) event.records.get(index)).data;
		    final long cycleDiff = Util.getBlenderCycleDiff(newCycles, oldCycles);
		    // Pairs with no cycle change or more than 10 cycles apart produce no points; the walk
		    // just moves on.
		    if (cycleDiff != 0 && cycleDiff <= 10) {
			Arrays.fill(matTypes, MaterialType.OFF);
			Arrays.fill(matSettings, 0);
			Arrays.fill(materialUsages, 0L);
			long sum2 = 0;
			for (int i = 0; i < 12 && !key1.getMatCode(i).equals(""); i++) {
			    matSettings[i] = key1.getMatSetting(i);
			    matTypes[i] = key1.getMatType(i);
			    // Per-cycle average of each material's usage between the two records.
			    usage = Util.getMaterialUsageDiff(key1.getTotal(i), key2.getTotal(i))
				    / Util.getBlenderCycleDiff(key1.getCycles(), key2.getCycles());
			    materialUsages[i] += usage;
			    sum2 += usage;
			}
			Arrays.fill(tempPercents, 0.0);
			Util.getPercentOfComponent(matSettings, matTypes, tempPercents);
			for (int i = 0; i < 12; i++) {
			    tempPercents[i] = tempPercents[i] < 0 ? 0 : tempPercents[i];
			    if (sum2 == 0)
				percents[i] = 0.0;
			    else
				percents[i] = ((double) materialUsages[i]) / sum2;
			}

			String recipeName = key1.getRecipeName();
			if (recipeName.length() == 0)
			    recipeName = "RECIPE";
			for (int i = 0; i < materialUsages.length; i++) {
			    final String code = key1.getMatCode(i).trim();
			    if (!code.equals(""))
				recipeNames[i] = recipeName + ":" + code;
			    else
				recipeNames[i] = "";
			}
			// Right to left: write the newer record's point, shift the pair, and bookmark slots
			// that are multiples of samplingSize at the front of the list, since they are older. A
			// full buffer sets morePages and stops.
			if (dataFromRight) {
			    final TrendData data = calcYValue(materialUsages, percents, tempPercents, key1.getCycleTimeMillis(), recipeNames);
			    data.setLabel(key1.getCycles() + "");
			    dataSet[slot] = data;

			    key1.copyFrom(key2);
			    if (slot == 0 || slot % samplingSize == 0) {
				final TrendBuffer nb = new TrendBuffer(key2, oldCycles);
				if (trendPages.indexOf(nb) == -1)
				    trendPages.add(0, nb);
			    }
			    slot--;
			    if (slot < 0) {
				morePages = true;
				return;
			    }
			}
			// Gap cycles get copies of the averaged values. Right to left, counts 500 and 497 give
			// points 500, 499 and 498; left to right the labels count up from the older count
			// modulo 65535 and the newer record's own point follows.
			for (long j = 1; j < cycleDiff; j++) {
			    final TrendData data = calcYValue(materialUsages, percents, tempPercents, key1.getCycleTimeMillis(),
				    recipeNames);
			    if (dataFromRight) {
				// Labels counted down from newCycles stop at 0.
				pageStart = (newCycles - (int) j) > 0 ? newCycles - (int) j : 0;
				data.setLabel(pageStart + "");
			    } else
				data.setLabel(((oldCycles + (int) j) % 65535) + "");

			    dataSet[slot] = data;
			    if (dataFromRight) {
				if (slot == 0 || slot % samplingSize == 0) {
				    final TrendBuffer nb = new TrendBuffer(key1, pageStart);
				    if (trendPages.indexOf(nb) == -1)
					trendPages.add(0, nb);
				}
				slot--;
				if (slot < 0) {
				    morePages = true;
				    return;
				}
			    } else {
				slot++;
				if (slot == dataSet.length) {
				    morePages = true;
				    return;
				}
			    }
			}
			if (!dataFromRight) {
			    final TrendData data = calcYValue(materialUsages, percents, tempPercents, key1.getCycleTimeMillis(),
				    recipeNames);
			    data.setLabel(String.valueOf(key1.getCycles()));
			    dataSet[slot] = data;
			    key2.copyFrom(key1);
			    slot++;
			    if (slot == dataSet.length) {
				morePages = true;
				return;
			    }
			}
		    } else if (dataFromRight)
			key1.copyFrom(key2);
		    else
			key2.copyFrom(key1);
		}
		// A short batch means there are no more records in that direction.
		if (event.size() < dataSet.length)
		    break;

		CycleByCycleFilter record1;
		if (dataFromRight) {
		    final String string = Util.getSQLTimeExpr(" < ", key2.getTime());
		    record1 = new CycleByCycleReverseFilter(key1, constraint, string, dataSet.length);
		} else {
		    final String string = Util.getSQLTimeExpr(" > ", key1.getTime());
		    record1 = new CycleByCycleFilter(key1, constraint, string, dataSet.length);
		}

		event = remoteServer.multiRequest(request, record1, dataFromRight);
		firstBatch = 0;
	    }
	    // Bookmarks the oldest record reached, unless no record was read.
	    if (dataFromRight && key2.getTime() != 0) {
		final TrendBuffer nb = new TrendBuffer(key2, oldCycles);
		if (trendPages.indexOf(nb) == -1)
		    trendPages.add(0, nb);
	    }
	} catch (IOException ex) {
	    System.err.println("(TrendScreen:loadDataSetCycle):");
	    ex.printStackTrace();
	}

	morePages = false;
    }

    /**
     * Fills dataSet with one point per time bucket of page pageNo. Every slot first gets an empty
     * point with its bucket label, so gaps still show times. Records are then read forward in
     * batches and their usage differences summed; a record past the bucket end closes the bucket
     * and is itself counted into it. Setpoint percents are averaged over the bucket's records.
     */
    private synchronized void loadDataSetMHD(TrendData[] dataSet, int pageNo) {
	morePages = true;
	final int request = Database.CYCLEBYCYCLE + trendBlender - 1;
	long lastTime = System.currentTimeMillis(), interval = 0, incr = 0, startTime = 0;

	switch (xChoice) {
	case MIN:
	    interval = ONE_MINUTE;
	    incr = ONE_MINUTE;
	    // Page n starts n page lengths after startDate, one incr per slot.
	    startTime = startDate + incr * pageNo * dataSet.length;
	    lastTime -= getSecondMillisecond(lastTime);
	    break;
	case HOURLY:
	    interval = ONE_HOUR;
	    incr = ONE_HOUR;
	    startTime = startDate + incr * pageNo * dataSet.length;
	    lastTime -= getMinuteSecondMillisecond(lastTime);
	    break;
	// Daily buckets start at eod; incr is one hour here and each slot steps 24 of them.
	case DAILY:
	    interval = ONE_DAY;
	    incr = ONE_HOUR;
	    final long rd = Util.restOfDay(startDate);
	    startTime = startDate - rd;
	    if (rd < eod)
		startTime -= ONE_DAY;
	    startTime += (eod + 24 * incr * pageNo * dataSet.length);
	    final long lastRestOfDay = Util.restOfDay(lastTime);
	    lastTime -= (lastRestOfDay - eod);
	    if (lastRestOfDay < eod)
		lastTime -= ONE_DAY;
	    break;
	}
	try {
	    long timeLimit = 0, timeStop;

	    for (int index = 0; index < dataSet.length; index++) {
		timeLimit = (xChoice == DAILY) ? startTime + index * 24 * incr : startTime + index * incr;
		dataSet[index] = new TrendData(getTimeLabel(timeLimit));
	    }
	    // True when this page's labels reach the bucket holding the current time, so the page may
	    // hold the open bucket.
	    final boolean lastIncr = startTime <= lastTime && timeLimit >= lastTime;
	    /* Find first record from the page start time */
	    final CycleByCycle key = new CycleByCycle();
	    // The first daily page of a custom period starts from the period start rather than the
	    // bucket start.
	    if (xChoice == DAILY && pageNo == 0 && reportStopTime != reportStartTime) {
		key.setTime(reportStartTime - 1);
	    } else
		key.setTime(startTime - 1);
	    GenericData data = new GenericData();

	    final RemoteRecord event = remoteServer.remoteRequest(request, DatabaseMethod.GET_NEXT, key, data);
	    if (event.result != 0)
		return;
	    final CycleByCycle key1 = (CycleByCycle) event.key;
	    final long firstTime = key1.getTime();
	    int startIndex;
	    long bucketEnd;
	    if (xChoice != DAILY) {
		// startIndex is the bucket of the first record and bucketEnd is the end of that bucket. In hourly
		// mode, with startTime 08:00 and the record at 09:40, startIndex is 1 and bucketEnd is 10:00. A
		// custom stop time caps both bucketEnd and timeStop.
		startIndex = (int) ((firstTime - startTime) / incr);
		bucketEnd = startTime + (startIndex + 1) * incr;
		timeStop = startTime + dataSet.length * incr;
		if (bucketEnd > reportStopTime && reportStopTime != reportStartTime)
		    bucketEnd = reportStopTime;
		if (timeStop > reportStopTime && reportStopTime != reportStartTime)
		    timeStop = reportStopTime;
	    } else {
		startIndex = (int) ((firstTime - startTime) / (24 * incr));
		bucketEnd = startTime + (startIndex + 1) * incr * 24;
		timeStop = startTime + dataSet.length * incr * 24;
	    }
	    // A first record beyond this page leaves only empty labeled points.
	    if (startIndex >= dataSet.length)
		return;

	    CycleByCycle key2 = new CycleByCycle();

	    key2.setTime(firstTime);
	    data.setStopTime(timeStop);
	    key2.copyFrom(key1);

	    final MaterialType[] matTypes = new MaterialType[12];
	    final int[] matSettings = new int[12];
	    final double[] tempPercentSums = new double[12];
	    final double[] tempPercents = new double[12];
	    final long[] materialUsages = new long[12];

	    Arrays.fill(matTypes, MaterialType.OFF);
	    Arrays.fill(matSettings, 0);
	    Arrays.fill(materialUsages, 0L);
	    Arrays.fill(tempPercentSums, 0.0);
	    Arrays.fill(tempPercents, 0.0);
	    QueryResult result = remoteServer.multiRequest(request, new CycleByCycleFilter(key2, data,
		    Util.getSQLTimeExpr(" > ", key2.getTime()) + " AND " + Util.getSQLTimeExpr(" <= ", timeStop),
		    100));

	    // A failed or empty query leaves the labeled empty points.
	    if (result.result != 0 || result.isEmpty())
		return;
	    int recordCount = 0;
	    final double[] percents = new double[12];
	    long recordTime = 0;
	    final String[] codes = new String[12];

loop:
	    while (result.result == 0 && result.size() > 0) {
		final Iterator<?> iterator = result.iterator();
		while (iterator.hasNext()) {
		    final G2Record record = (G2Record) iterator.next();
		    key2 = (CycleByCycle) record.key;
		    data = (GenericData) record.data;
		    recordTime = key2.getTime();
		    // A record with the same cycle count as the previous one is skipped.
		    if (key2.getCycles() == key1.getCycles())
			continue;
		    recordCount++;
		    for (int i = 0; i < 12; i++) {
			matSettings[i] = key1.getMatSetting(i);
			matTypes[i] = key1.getMatType(i);
			materialUsages[i] += Util.getMaterialUsageDiff(key2.getTotal(i), key1.getTotal(i));
		    }
		    Util.getPercentOfComponent(matSettings, matTypes, tempPercents);

		    for (int i = 0; i < 12; i++)
			tempPercentSums[i] += (tempPercents[i] < 0 ? 0 : tempPercents[i]);

		    // Still inside the bucket: move on and keep the sums.
		    if (recordTime <= bucketEnd) {
			key1.copyFrom(key2);
			continue;
		    }
		    // A record in the current bucket becomes memoCycle so addRecordMHD continues that
		    // bucket.
		    if (lastIncr && recordTime >= lastTime && recordTime <= lastTime + interval) {
			memoCycle = new CycleByCycle();
			memoCycle.copyFrom(key2);
		    }
		    long usagesSum = 0;
		    for (final long usage : materialUsages)
			usagesSum += usage;
		    for (int i = 0; i < 12; i++) {
			tempPercents[i] = tempPercentSums[i] / recordCount;
			if (usagesSum == 0)
			    percents[i] = 0;
			else
			    percents[i] = ((double) materialUsages[i]) / usagesSum;
		    }

		    String recipeName = key1.getRecipeName();
		    if (recipeName.length() == 0)
			recipeName = "RECIPE";

		    for (int i = 0; i < 12; i++) {
			final String code = key1.getMatCode(i).trim();
			if (code.length() > 0)
			    codes[i] = recipeName + ":" + code;
			else
			    codes[i] = "";
		    }
		    final TrendData data1 = calcYValue(materialUsages, percents, tempPercents, interval, codes);
		    // The new point keeps the slot's bucket label.
		    data1.setLabel(dataSet[startIndex].getLabel());
		    dataSet[startIndex] = data1;

		    recordCount = 0;
		    Arrays.fill(materialUsages, 0L);
		    Arrays.fill(tempPercents, 0.0);
		    Arrays.fill(tempPercentSums, 0.0);
		    Arrays.fill(matSettings, 0);
		    Arrays.fill(percents, 0.0);
		    key1.copyFrom(key2);

		    // Next bucket from the closing record's time. Its end is capped one bucket past
		    // stopDate, or at the custom stop time in the daily view.
		    final long time1 = key1.getTime();
		    if (xChoice == DAILY) {
			final long rd = Util.restOfDay(time1);
			long dayStart = time1 - (rd - eod);
			if (rd < eod)
			    dayStart -= ONE_DAY;
			startIndex = (int) ((dayStart - startTime) / (24 * incr));
			bucketEnd = startTime + (startIndex + 1) * incr * 24;
			bucketEnd = (reportStopTime == reportStartTime) ? Math.min(bucketEnd, stopDate + incr * 24)
				: Math.min(bucketEnd, reportStopTime);
		    } else {
			startIndex = (int) ((time1 - startTime) / incr);
			bucketEnd = startTime + (startIndex + 1) * incr;
			if (bucketEnd > stopDate + incr)
			    bucketEnd = stopDate + incr;
		    }
		    // A bucket beyond this page ends the load; if it was the current bucket, its usage so
		    // far is handed to usages.
		    if (startIndex >= dataSet.length) {
			if (lastIncr && recordTime >= lastTime && recordTime <= lastTime + interval)
			    System.arraycopy(materialUsages, 0, usages, 0, 12);
			return;
		    } else if (recordTime <= reportStopTime || reportStopTime == reportStartTime)
			key1.copyFrom(key2);
		    else
			break loop;
		}
		// Past the custom stop time nothing more is read.
		if (recordTime > reportStopTime && reportStopTime != reportStartTime)
		    break;
		data.setStopTime(timeStop);
		result = remoteServer.multiRequest(request, new CycleByCycleFilter(key2, data,
			Util.getSQLTimeExpr(" > ", key2.getTime()) + " AND " + Util.getSQLTimeExpr(" <= ", timeStop),
			50));
	    }

	    // When the walk ended in the current bucket, its partial usage and last record seed the
	    // live path.
	    if (lastIncr && recordTime >= lastTime && recordTime <= lastTime + interval) {
		System.arraycopy(materialUsages, 0, usages, 0, 12);
		memoCycle = new CycleByCycle();
		memoCycle.copyFrom(key2);
	    }
	} catch (IOException ex) {
	    System.err.println("(TrendScreen:loadDataSetMHD):");
	    ex.printStackTrace();
	}
    }

    /**
     * Reads the end-of-day setting, kept in minutes, into eod; on failure eod keeps its value.
     */
    private void loadEndOfDay() {
	final SetupKey key = new SetupKey();
	final SetupData data = new SetupData();
	try {
	    key.setId(SetupKey.END_OF_DAY);
	    final RemoteRecord event = remoteServer.readRecord(Database.SETUP, key, data);
	    if (event.result == 0) {
		eod = ((SetupData) event.data).getL() * 60L * 1000L;
	    }
	} catch (Exception ex) {
	    System.err.println("(TrendScreen:loadEndOfDay):");
	    ex.printStackTrace();
	}
    }

    /**
     * Sets the target page and wakes DataLoader; the load runs on the worker and this returns at
     * once.
     */
    private synchronized void loadNextDataSet(int currentIndex) {
	pageToBeLoaded = (currentIndex + 1);
	synchronized (dataLoader) {
	    dataLoader.notifyAll();
	}
    }

    /**
     * Same as loadNextDataSet for the page before currentIndex.
     */
    private synchronized void loadPrevDataSet(int currentIndex) {
	pageToBeLoaded = (currentIndex - 1);
	synchronized (dataLoader) {
	    dataLoader.notifyAll();
	}
    }

    /**
     * Narrows the view to distance points. trimPerSide is half the removed width, so a live zoom trims both
     * sides: 60 points down to 30 gives 15. In cycle mode, if the new left edge has no data, the
     * view is rebuilt instead.
     */
    private synchronized void minimizeScreen(int distance, boolean isLive) {

	final int pageLength = dataSetA.length;
	final int trimPerSide = xrange / 2 - distance / 2;
	// Moving right, the cursor follows the new right edge: a live zoom moves it back by xrange -
	// distance - trimPerSide so the middle stays, otherwise by the full difference so the leftmost
	// points stay.
	if (scrollRight) {
	    if (isLive)
		scrollPosition = scrollPosition - (xrange - distance - trimPerSide);
	    else
		scrollPosition = scrollPosition - (xrange - distance);
	    if (scrollPosition < 0) {
		pageIndex--;
		scrollPosition += pageLength;
	    }
	} else {
	    // Moving left the cursor sits left of the view; a live zoom moves it right by trimPerSide.
	    if (isLive)
		scrollPosition += trimPerSide;
	    if (scrollPosition >= pageLength) {
		scrollPosition = 0;
		pageIndex++;
	    }
	}
	// In cycle mode an empty slot at the new cursor means the data is not resident, so the view is
	// rebuilt at the new size instead.
	if (xChoice == CYCLE) {
	    if (getDataSet(pageIndex)[scrollPosition] == null) {
		xrange = distance;
		runLiveMode(true);
		return;
	    }
	} else {
	    scrollRightButton.setEnabled(true);
	    pageRightButton.setEnabled(true);
	    liveButton.setEnabled(true);
	}
	// The panel keeps the rows from trimPerSide for a live zoom, or from 0 otherwise.
	if (isLive)
	    trendPanel.resetIndexRange(trimPerSide, distance);
	else
	    trendPanel.resetIndexRange(0, distance);
	// In a time view, if the current bucket is still on screen, the right-hand buttons are
	// disabled and the clock thread woken.
	if (xChoice != CYCLE) {
	    for (int index = 0; index < distance; index++) {
		if (trendPanel.getRow(index).getLabel().equals(getTimeLabel(System.currentTimeMillis()))) {
		    scrollRightButton.setEnabled(false);
		    pageRightButton.setEnabled(false);
		    liveButton.setEnabled(false);
		    notifyAll();
		    break;
		}
	    }
	} else if (scrollRight) {
	    if (isLive) {
		if (!scrollRightButton.isEnabled() && trendPanel.getRow(distance - 1) != null) {
		    scrollRightButton.setEnabled(true);
		    pageRightButton.setEnabled(true);
		    liveButton.setEnabled(true);
		}
		if (!scrollLeftButton.isEnabled() && trendPanel.getRow(0) != null) {
		    scrollLeftButton.setEnabled(true);
		    pageLeftButton.setEnabled(true);
		}
	    } else if (!scrollRightButton.isEnabled() && getDataSet(pageIndex)[scrollPosition] != null) {
		scrollRightButton.setEnabled(true);
		pageRightButton.setEnabled(true);
		liveButton.setEnabled(true);
	    }
	}
	xrange = distance;
	trendPanel.repaint();
    }

    /**
     * Moves the view one full range left. After a rightward move the cursor first steps back
     * xrange + 1 slots to just before the view. Near 30 % of the page start, the previous page is
     * loaded here on the calling thread rather than on the worker. In cycle mode an empty slot
     * ends the move early and disables further left moves.
     */
    private synchronized void pageLeftButton_Clicked() {
	final int pageLength = dataSetA.length;
	final int lastIndex = xrange - 1;

	if (scrollRight) {
	    scrollRight = false;
	    morePages = true;
	    for (int i = 0; i <= xrange; i++) {
		scrollPosition--;
		if (scrollPosition == -1) {
		    scrollPosition = pageLength - 1;
		    pageIndex--;
		    nextLoadedPage = 1;
		}
	    }
	}
	if (xChoice != CYCLE)
	    morePages = true;
	if (morePages && (scrollPosition - xrange) <= (int) (0.3 * pageLength)) {
	    pageToBeLoaded = (pageIndex - 1);
	    selectAndLoadPage(pageIndex);
	    nextLoadedPage = 1;
	}
	for (int i = lastIndex; i >= 0; i--) {
	    final TrendData[] dataSet = getDataSet(pageIndex);
	    trendPanel.scrollLeft(dataSet[scrollPosition]);
	    scrollPosition--;
	    if (scrollPosition == -1) {
		pageIndex--;
		scrollPosition = pageLength - 1;
		nextLoadedPage = 1;
	    }
	    if (xChoice == CYCLE && getDataSet(pageIndex)[scrollPosition] == null) {
		scrollLeftButton.setEnabled(false);
		pageLeftButton.setEnabled(false);
		// Setting i to 0 ends the loop after this pass.
		i = 0;
	    }
	}
	// Having left the newest data, live and right moves are enabled; in time views only once the
	// rightmost label sorts before the current one, and the clock thread is sent back to waiting.
	if (!liveButton.isEnabled()) {
	    if (xChoice != CYCLE) {
		if (trendPanel.getRow(xrange - 1).getLabel().compareTo(getTimeLabel(System.currentTimeMillis())) < 0) {
		    liveButton.setEnabled(true);
		    pageRightButton.setEnabled(true);
		    scrollRightButton.setEnabled(true);
		    trendLoadThread.interrupt();
		}
	    } else {
		liveButton.setEnabled(true);
		pageRightButton.setEnabled(true);
		scrollRightButton.setEnabled(true);
	    }
	}
	trendPanel.repaint();
	// With automatic ranging the bounds widen to the extremes seen while loading; after a manual
	// change only the undo fields take them.
	if (resetRange) {
	    if (calHighRange > yrange) {
		hiRangeField = calHighRange;
		if (!modifyTempRange)
		    yrange = calHighRange;
	    }
	    if (calLowRange < lowRange) {
		lowRangeField = calLowRange;
		if (!modifyTempRange)
		    lowRange = calLowRange;
	    }
	}
	setTrendPanelYRange();
	return;
    }

    /**
     * Moves the view one full range right, loading the next page on the calling thread near 70 %.
     * A time view stops at the current bucket and wakes the clock thread; a cycle view stops at
     * the first empty slot.
     */
    private synchronized void pageRightButton_Clicked() {
	final int pageLength = dataSetA.length;
	if (!scrollLeftButton.isEnabled()) {
	    scrollLeftButton.setEnabled(true);
	    pageLeftButton.setEnabled(true);
	}
	if (!scrollRight) {
	    scrollRight = true;
	    morePages = true;
	    for (int i = 0; i <= xrange; i++) {
		scrollPosition++;
		if (scrollPosition >= pageLength) {
		    scrollPosition = 0;
		    pageIndex++;
		}
	    }
	}
	if (morePages && (scrollPosition + xrange) >= (int) (0.7 * pageLength)) {
	    pageToBeLoaded = (pageIndex + 1);
	    selectAndLoadPage(pageIndex);
	    nextLoadedPage = 0;
	}
	for (int i = 0; i < xrange; i++) {
	    TrendData[] dataSet = getDataSet(pageIndex);
	    trendPanel.scrollRight(dataSet[scrollPosition]);
	    if (xChoice != CYCLE && dataSet[scrollPosition].getLabel().equals(getTimeLabel(System.currentTimeMillis()))) {
		liveButton.setEnabled(false);
		scrollRightButton.setEnabled(false);
		pageRightButton.setEnabled(false);
		notifyAll();
		break;
	    }
	    scrollPosition++;
	    if (scrollPosition >= pageLength) {
		scrollPosition = 0;
		pageIndex++;
		nextLoadedPage = 0;
		dataSet = getDataSet(pageIndex);
	    }
	    if (xChoice == CYCLE && dataSet[scrollPosition] == null) {
		liveButton.setEnabled(false);
		scrollRightButton.setEnabled(false);
		pageRightButton.setEnabled(false);
		break;
	    }
	}
	trendPanel.repaint();
	if (resetRange) {
	    if (calHighRange > yrange) {
		hiRangeField = calHighRange;
		if (!modifyTempRange)
		    yrange = calHighRange;
	    }
	    if (calLowRange < lowRange) {
		lowRangeField = calLowRange;
		if (!modifyTempRange)
		    lowRange = calLowRange;
	    }
	}
	setTrendPanelYRange();
	return;
    }

    /**
     * Mix share in percent: a fraction of 0.25 shows as 25. The high extreme becomes 120 % of any
     * larger value, and the low extreme a truncated tenth of the smallest non-zero value, so 37
     * gives 3. New non-zero materials get the next palette color; known ones take their stored
     * features with the new value.
     */
    private TrendData percentageYValues(double[] percentages, String[] recipes) {
	final TrendData data = new TrendData();
	for (int i = 0; i < 12; i++) {
	    final float value = (float) (percentages[i] * 100);
	    if (calHighRange < value)
		calHighRange = roundRange(value);
	    if (calLowRange == 0 && value != 0.0000)
		calLowRange = (int) (value / 10.0F);
	    else if (calLowRange != 0 && value != 0 && value < calLowRange)
		calLowRange = (int) (value / 10.0F);

	    final DotData dot = new DotData(value, recipes[i], colors[i]);
	    int index = dotsFeatures.indexOf(dot);

	    if (value != 0.0 && index == -1) {
		dot.setColor(colors[dotsFeatures.size() % colors.length]);
		dotsFeatures.add(dot);
	    }
	    if (value != 0 && index != -1) {
		dot.copyValueOf(dotsFeatures.get(index));
		dot.setValue(value);
	    }
	    data.addDotData(dot);
	}
	return data;
    }

    /**
     * Printable callback: 1 (NO_SUCH_PAGE) past the first page, 0 (PAGE_EXISTS) after drawing it.
     */
    private int printGraph(Graphics g, PageFormat pf, int pageIndex) {
	if (pageIndex >= 1)
	    return 1;
	drawPage(g, pageIndex, pf);
	return 0;
    }

    /**
     * Prints in landscape once the user confirms the print dialog.
     */
    private void printButton_Clicked() {
	final PrinterJob pj = PrinterJob.getPrinterJob();
	final PageFormat pf = pj.defaultPage();
	pf.setOrientation(PageFormat.LANDSCAPE);

	pj.setPrintable(this::printGraph, pf);
	if (pj.printDialog())
	    try {
		pj.print();
	    } catch (final PrinterException ex) {
	    }
	if (mode == LIVE)
	    trendPanel.repaint();
    }

    /**
     * Builds a cycle report for the visible window. In time views the formula yields the rightmost
     * visible bucket, since page 1 slot 0 corresponds to stopDate: a minute view of 60 points
     * ending at 10:15 reports from 09:16 to 10:16. Cycle views map the edges through bookmarks.
     * The report starts at the first record found from that time.
     */
    private void reportButton_Clicked() {
	long startDate, stopDate;
	if (xChoice != CYCLE) {
	    long span = 0;
	    switch (xChoice) {
	    case MIN:
		span = ONE_MINUTE;
		break;
	    case HOURLY:
		span = ONE_HOUR;
		break;
	    case DAILY:
		span = ONE_DAY;
		break;
	    }
	    if (scrollRight) {
		startDate = this.stopDate + span * (pageIndex - 1) * dataSetA.length + scrollPosition * span;
		startDate -= span * (xrange - 1);
		stopDate = startDate + xrange * span;
	    } else {
		// Moving left the cursor is one before the view; the two extra spans step to the left
		// edge.
		startDate = this.stopDate + span * (pageIndex - 1) * dataSetA.length + scrollPosition * span + span + span;
		stopDate = startDate + xrange * span;
	    }
	} else {
	    startDate = getReportStartTime(pageIndex, scrollPosition);
	    stopDate = getReportStopTime(pageIndex, scrollPosition);
	}
	final CycleByCycle key = getStartRecord(startDate);
	if (key == null) {
	    G2Client.showMessage(getMsg("Attention"), getMsg("No record found at start date") + ".", getMsg("OK"));
	    return;
	}

	final G2Client client = G2Client.get();
	final ReportMetrics metrics = client.getPageMetrics();
	metrics.setLandscape();
	metrics.fontSize = client.getFontSize(SetupKey.CYCLESIZE);
	metrics.fontName = client.getFontName(SetupKey.CYCLEFONT);

	// Answer 1 includes regrind in the percentages.
	final boolean include = G2Client.showMessage(getMsg("Selection"),
		getMsg("Include Regrind in percentage") + "?", getMsg("Yes"), getMsg("No")) == 1;
	final CycleReportLoader loader = new CycleReportLoader(dateFormatIndex, 12, metrics,
		startDate, stopDate, trendBlender, key, remoteServer, include);
	metrics.headHeight = getFontMetrics(new Font(metrics.fontName, Font.BOLD, metrics.fontSize + 4)).getHeight() * 2;
	metrics.footHeight = getFontMetrics(new Font(metrics.fontName, Font.PLAIN, metrics.fontSize - 2)).getHeight();
	final ReportWindow<?, ?> window = new ReportWindow<>(getMsg("Cycles Report"),
		new Reporter<>(loader, metrics));
	window.setBounds(0, 0, metrics.pageWidth + 30, metrics.pageHeight + 100);
	window.toFront();
	// Dropping the window from the list on close keeps setRemoteServer from closing it again.
	window.addWindowListener(new WindowAdapter() {
	    @Override
	    public void windowClosing(WindowEvent e) {
		final Window wnd = e.getWindow();
		if (wnd instanceof WindowCloseActionListener)
		    wcListeners.remove(wnd);
	    }
	});
	wcListeners.add(window);
    }

    /**
     * Adds 20 % headroom: 50 becomes 60.
     */
    private float roundRange(float range) {
	return range + range * .2f;
    }

    /**
     * Clock-follow loop for time views on trendLoadThread. It waits on this screen's monitor until
     * a notifyAll marks the view as showing the current bucket; those calls come from synchronized
     * methods that hold the monitor. It then sleeps to each next minute, hour or local midnight
     * and pushes the cursor's point when its label matches the new current bucket. An interrupt
     * without shutdown only stops the following.
     */
    private void trendLoadTask() {
	while (!Thread.currentThread().isInterrupted()) {
	    try {
		synchronized (this) {
		    wait();
		}
		TrendData data = getDataSet(pageIndex)[scrollPosition];
		if (data.getLabel().equals(getTimeLabel(System.currentTimeMillis()))) {
		    trendPanel.scrollRight(data);
		    trendPanel.repaint();
		    scrollPosition++;
		}

		while (!Thread.currentThread().isInterrupted()) {
		    long interval = 0, feed = 0;
		    switch (xChoice) {
		    case MIN:
			interval = ONE_MINUTE;
			feed = getSecondMillisecond(System.currentTimeMillis());
			break;
		    case HOURLY:
			interval = ONE_HOUR;
			feed = getMinuteSecondMillisecond(System.currentTimeMillis());
			break;
		    case DAILY:
			interval = ONE_DAY;
			feed = getHourMinuteSecondMillisecond(System.currentTimeMillis());
			break;
		    }

		    // At 10:15:42.500 in the minute view this sleeps 17,500 ms, to 10:16:00.
		    Thread.sleep(interval - feed);
		    final int pageLength = dataSetA.length;
		    data = getDataSet(pageIndex)[scrollPosition];
		    if (data.getLabel().equals(getTimeLabel(System.currentTimeMillis()))) {
			trendPanel.scrollRight(data);
			trendPanel.repaint();
			scrollPosition++;
			if (scrollPosition == pageLength) {
			    pageIndex++;
			    scrollPosition = 0;
			    nextLoadedPage = 0;
			}
			// Asks the worker for the next page at 70 % of this one.
			if (xrange == 1 || (nextLoadedPage == 0 && scrollPosition == (int) (0.7 * pageLength) - 1)) {
			    loadNextDataSet(pageIndex);
			    nextLoadedPage = 1;
			}
		    }
		}
	    } catch (final InterruptedException ex) {
		if (shutdown)
		    Thread.currentThread().interrupt();
	    } catch (final Exception ex) {
		System.err.println("(TrendScreen:run):");
		ex.printStackTrace();
	    }
	}
    }

    /**
     * Rebuilds the view from the server with the current axis choices and xrange, resetting
     * cursors, buffers, bookmarks and extremes. samplingSize is the range in the daily view, 25
     * below 100 points and 50 otherwise, and the page length is the range rounded up to it: 60
     * points give 75, 130 give 150. stayInRange keeps the Y bounds. When data exists, the view
     * ends LIVE with the cursor at page 1, slot 0, just past the newest loaded point.
     */
    public synchronized void runLiveMode(boolean stayInRange) {
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	currCycle.copyFrom(new CycleByCycle());
	prevCycle = null;
	mode = STOP;
	calLowRange = calHighRange = 0;
	morePages = false;
	nextLoadedPage = 0;
	pageIndex = 0;
	pageToBeLoaded = 0;
	recordsCount = 0;
	scrollPosition = 0;
	scrollRight = true;
	setDetailView = false;
	dataSetA = dataSetB = dataSetX = null;
	memoCycle = null;
	trendPages.clear();
	increaseButton.setEnabled(true);
	decreaseButton.setEnabled(false);
	zoomIN2Button.setEnabled(true);
	zoomOUT2Button.setEnabled(true);
	zoomIN5Button.setEnabled(true);
	zoomOUT5Button.setEnabled(true);
	liveButton.setEnabled(false);
	scrollRightButton.setEnabled(false);
	scrollLeftButton.setEnabled(false);
	pageRightButton.setEnabled(false);
	pageLeftButton.setEnabled(false);
	trendPanel.resetDots();
	// Automatic ranging without stayInRange restarts the Y range from 0 so loaded data rebuilds
	// it.
	if (resetRange && !stayInRange)
	    yrange = lowRange = 0;
	trendPanel.setXYUnit(yrange, lowRange, xrange, showDotsButton.isEnabled());
	xChoice = xAxisChoice.getSelectedIndex();
	yChoice = yAxisChoice.getSelectedIndex();
	String axisTitle = yAxisChoice.getItemAt(yAxisChoice.getSelectedIndex());
	if (yChoice == THRUPUT)
	    axisTitle += " (" + unitString + "/" + getMsg("hr") + ") ";
	else if (yChoice == USAGE)
	    axisTitle += " (" + unitString + ") ";
	setTitle(getMsg("Blender") + " " + trendBlender + "  " + axisTitle + " " + getMsg("vs") + ". "
		+ xAxisChoice.getItemAt(xAxisChoice.getSelectedIndex()));
	if (xChoice == DAILY) {
	    samplingSize = xrange;
	} else if (xrange < 100)
	    samplingSize = 25;
	else
	    samplingSize = 50;

	final int pageLength = ((xrange + (samplingSize - 1)) / samplingSize) * samplingSize;
	dataSetA = new TrendData[pageLength];
	dataSetB = new TrendData[pageLength];
	dataSetX = new TrendData[pageLength];
	Arrays.fill(dataSetA, null);
	Arrays.fill(dataSetB, null);
	Arrays.fill(dataSetX, null);
	Arrays.fill(types, MaterialType.OFF);
	Arrays.fill(settings, 0);
	Arrays.fill(usages, 0L);
	Arrays.fill(calSettings, 0.0);
	Arrays.fill(tempSettings, 0.0);

	// The newest cycle record anchors page 0.
	if (xChoice == CYCLE) {
	    memoCycle = null;

	    try {
		final RemoteRecord event = remoteServer.remoteRequest(Database.CYCLEBYCYCLE + trendBlender - 1,
			DatabaseMethod.LAST, new CycleByCycle(), new GenericData());

		if (event.result == 0)
		    memoCycle = (CycleByCycle) event.key;
	    } catch (final RemoteException ex) {
		System.err.println("(TrendScreen:runLiveMode)");
		ex.printStackTrace();
	    }
	    // With no records the chart stays empty and waits for live ones; 0 to 1 is used when
	    // nothing gave extremes.
	    if (memoCycle == null) {
		mode = LIVE;
		if (!stayInRange)
		    if (resetRange) {
			yrange = calHighRange;
			lowRange = calLowRange;
			if (yrange == 0.0 && lowRange == 0.0) {
			    yrange = 1;
			    lowRange = 0;
			}
			hiRangeField = yrange;
			lowRangeField = lowRange;
		    } else {
			yrange = hiRangeField;
			lowRange = lowRangeField;
		    }
		setTrendPanelYRange();
		trendPanel.repaint();
		setCursor(Cursor.getDefaultCursor());
		return;
	    }
	    trendPages.add(new TrendBuffer(memoCycle, memoCycle.getCycles()));
	    loadDataSetCycle(dataSetA, 0, true);
	    if (!stayInRange) {
		if (resetRange) {
		    yrange = calHighRange;
		    lowRange = calLowRange;
		    if (yrange == 0.0 && lowRange == 0.0) {
			yrange = 1;
			lowRange = 0;
		    }
		    hiRangeField = yrange;
		    lowRangeField = lowRange;
		} else {
		    yrange = hiRangeField;
		    lowRange = lowRangeField;
		}
	    }
	    // When page 0 filled, older history goes into page -1, buffer X.
	    if (morePages)
		loadDataSetCycle(dataSetX, -1, true);
	    prevCycle = new CycleByCycle();
	    prevCycle.copyFrom(memoCycle);
	    setTrendPanelYRange();
	    trendPanel.repaint();
	    // Pushes the newest xrange points into the panel from right to left.
	    TrendData[] dataSet = getDataSet(pageIndex);
	    scrollPosition = pageLength - 1;
	    for (int i = 0; i < xrange; i++) {
		trendPanel.scrollLeft(dataSet[scrollPosition--]);
	    }
	    // A range longer than page 0 continues into page -1.
	    if (scrollPosition < 0) {
		scrollPosition = pageLength - 1;
		pageIndex = -1;
	    }
	    if (getDataSet(pageIndex)[scrollPosition] != null) {
		scrollLeftButton.setEnabled(true);
		pageLeftButton.setEnabled(true);
	    }
	    // Live records now go to page 1 from slot 0.
	    mode = LIVE;
	    pageIndex = 1;
	    scrollPosition = 0;
	} else {

	    // A time view ends now or at the custom stop; a stop in an earlier bucket than now leaves
	    // live and right moves enabled.
	    long now = System.currentTimeMillis();
	    if (reportStopTime == reportStartTime)
		stopDate = now;
	    else {
		stopDate = reportStopTime;
		if (reportStopTime < now && !getTimeLabel(reportStopTime).equals(getTimeLabel(now))) {
		    liveButton.setEnabled(true);
		    pageRightButton.setEnabled(true);
		    scrollRightButton.setEnabled(true);
		}
	    }
	    long span = 0;
	    switch (xChoice) {
	    case MIN:
		span = ONE_MINUTE;
		stopDate -= getSecondMillisecond(stopDate);
		break;
	    case HOURLY:
		span = ONE_HOUR;
		stopDate -= getMinuteSecondMillisecond(stopDate);
		break;
	    case DAILY:
		span = ONE_DAY;
		final long timeOfDay = getHourMinuteSecondMillisecond(stopDate);
		stopDate -= (timeOfDay - eod);
		if (timeOfDay < eod)
		    stopDate -= ONE_DAY;
		break;
	    }
	    // Page 0 ends at the bucket of stopDate: a minute view of 75 slots ending at 10:15 starts
	    // at 09:01.
	    startDate = stopDate - (pageLength - 1) * span;
	    loadDataSetMHD(dataSetA, 0);
	    pageIndex = 0;
	    scrollPosition = pageLength - 1;
	    for (int i = 0; i < xrange; i++) {
		final TrendData[] dataSet = getDataSet(pageIndex);
		trendPanel.scrollLeft(dataSet[scrollPosition]);
		scrollPosition--;
		if (scrollPosition < 0) {
		    scrollPosition = 0;
		    pageIndex--;
		}
	    }
	    if (!stayInRange) {
		if (resetRange) {
		    yrange = calHighRange;
		    lowRange = calLowRange;
		    if (yrange == 0.0 && lowRange == 0.0) {
			yrange = 1;
			lowRange = 0;
		    }
		    hiRangeField = yrange;
		    lowRangeField = lowRange;
		} else {
		    yrange = hiRangeField;
		    lowRange = lowRangeField;
		}
	    }
	    setTrendPanelYRange();
	    // Page -1 in X holds older buckets and page 1 in B the buckets after stopDate, still
	    // mostly empty.
	    loadDataSetMHD(dataSetX, -1);
	    loadDataSetMHD(dataSetB, 1);
	    mode = LIVE;
	    pageIndex = 1;
	    scrollPosition = 0;
	    trendPanel.repaint();
	    // Wakes the clock thread when the view shows the current bucket.
	    if (!liveButton.isEnabled())
		notifyAll();
	    pageLeftButton.setEnabled(true);
	    scrollLeftButton.setEnabled(true);
	}
	setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Moves one point left. After a rightward move the cursor first steps back xrange + 1 slots to
     * just before the view. Near 30 % of the page the previous page is requested from the worker,
     * once per page.
     */
    private void scrollLeftButton_Clicked() {
	final int pageLength = dataSetA.length;

	if (scrollRight) {
	    scrollRight = false;
	    for (int index = 0; index <= xrange; index++) {
		scrollPosition--;
		if (scrollPosition == -1) {
		    pageIndex--;
		    scrollPosition = pageLength - 1;
		}
	    }
	    nextLoadedPage = 1;
	}
	TrendData[] dataSet = getDataSet(pageIndex);
	trendPanel.scrollLeft(dataSet[scrollPosition]);
	trendPanel.repaint();
	if (!liveButton.isEnabled()) {
	    if (xChoice != CYCLE) {
		if (trendPanel.getRow(xrange - 1).getLabel().compareTo(getTimeLabel(System.currentTimeMillis())) < 0) {
		    liveButton.setEnabled(true);
		    pageRightButton.setEnabled(true);
		    scrollRightButton.setEnabled(true);
		    trendLoadThread.interrupt();
		}
	    } else {
		liveButton.setEnabled(true);
		pageRightButton.setEnabled(true);
		scrollRightButton.setEnabled(true);
	    }
	}
	if (resetRange) {
	    if (calHighRange > yrange) {
		hiRangeField = calHighRange;
		if (!modifyTempRange)
		    yrange = calHighRange;
	    }
	    if (calLowRange < lowRange) {
		lowRangeField = calLowRange;
		if (!modifyTempRange)
		    lowRange = calLowRange;
	    }
	}
	setTrendPanelYRange();
	scrollPosition--;
	if (scrollPosition <= -1) {
	    pageIndex--;
	    scrollPosition = pageLength - 1;
	    nextLoadedPage = 1;
	}
	if (xChoice == CYCLE && getDataSet(pageIndex)[scrollPosition] == null) {
	    scrollLeftButton.setEnabled(false);
	    pageLeftButton.setEnabled(false);
	}
	if (morePages && scrollPosition == (int) (0.3 * pageLength) && nextLoadedPage == 1) {
	    loadPrevDataSet(pageIndex);
	    nextLoadedPage = 0;
	}
    }

    /**
     * Moves one point right. After a leftward move the cursor first steps forward xrange + 1 slots
     * to just past the view. At 70 % of the page the next page is requested from the worker;
     * reaching the current bucket or an empty cycle slot disables further right moves.
     */
    private synchronized void scrollRightButton_Clicked() {
	final int pageLength = dataSetA.length;

	if (!scrollLeftButton.isEnabled()) {
	    pageLeftButton.setEnabled(true);
	    scrollLeftButton.setEnabled(true);
	}

	if (!scrollRight) {
	    scrollRight = true;
	    for (int index = 0; index <= xrange; index++) {
		scrollPosition++;
		if (scrollPosition >= pageLength) {
		    pageIndex++;
		    scrollPosition = 0;
		}
	    }
	    nextLoadedPage = 0;
	}
	TrendData[] dataSet = getDataSet(pageIndex);
	trendPanel.scrollRight(dataSet[scrollPosition]);
	trendPanel.repaint();
	if (!liveButton.isEnabled()) {
	    final String labelTime = getTimeLabel(System.currentTimeMillis());
	    if (dataSet[scrollPosition].getLabel().trim().equals(labelTime)) {
		notifyAll();
		liveButton.setEnabled(false);
		pageRightButton.setEnabled(false);
		scrollRightButton.setEnabled(false);
	    }
	}
	if (resetRange) {
	    if (calHighRange > yrange) {
		yrange = calHighRange;
		hiRangeField = yrange;
	    }
	    if (calLowRange < lowRange) {
		lowRange = calLowRange;
		lowRangeField = lowRange;
	    }
	}
	setTrendPanelYRange();
	if (morePages && nextLoadedPage == 0 && (xrange == 1 || scrollPosition == (int) (0.7 * pageLength) - 1)) {
	    loadNextDataSet(pageIndex);
	    nextLoadedPage = 1;
	}
	if (xChoice != CYCLE && dataSet[scrollPosition].getLabel().equals(getTimeLabel(System.currentTimeMillis()))) {
	    liveButton.setEnabled(false);
	    scrollRightButton.setEnabled(false);
	    pageRightButton.setEnabled(false);
	    notifyAll();
	}
	scrollPosition++;
	if (scrollPosition >= pageLength) {
	    nextLoadedPage = 0;
	    pageIndex++;
	    scrollPosition = 0;
	    dataSet = getDataSet(pageIndex);
	}
	if (xChoice == CYCLE && dataSet[scrollPosition] == null) {
	    liveButton.setEnabled(false);
	    pageRightButton.setEnabled(false);
	    scrollRightButton.setEnabled(false);
	}
	return;
    }

    /**
     * Refills the buffer of the page after pageNo when moving right, or before it when moving
     * left, with data for pageToBeLoaded, under that buffer's lock. Page 3 uses A, so moving right
     * refills B and moving left refills X. The buffer is cleared first, so slots the load does not
     * reach stay null.
     */
    private void selectAndLoadPage(int pageNo) {
	int bufferIndex = pageNo % 3;
	if (bufferIndex < 0)
	    bufferIndex += 3;
	if (scrollRight) {
	    switch (bufferIndex) {
	    case 0:
		synchronized (dataSetBLock) {
		    Arrays.fill(dataSetB, null);
		    if (xChoice == CYCLE)
			loadDataSetCycle(dataSetB, pageToBeLoaded, false);
		    else
			loadDataSetMHD(dataSetB, pageToBeLoaded);
		}
		break;
	    case 1:
		synchronized (dataSetXLock) {
		    Arrays.fill(dataSetX, null);
		    if (xChoice == CYCLE)
			loadDataSetCycle(dataSetX, pageToBeLoaded, false);
		    else
			loadDataSetMHD(dataSetX, pageToBeLoaded);
		}
		break;
	    case 2:
		synchronized (dataSetALock) {
		    Arrays.fill(dataSetA, null);
		    if (xChoice == CYCLE)
			loadDataSetCycle(dataSetA, pageToBeLoaded, false);
		    else
			loadDataSetMHD(dataSetA, pageToBeLoaded);
		}
		break;
	    }
	} else {
	    switch (bufferIndex) {
	    case 0:
		synchronized (dataSetXLock) {
		    Arrays.fill(dataSetX, null);
		    if (xChoice == CYCLE)
			loadDataSetCycle(dataSetX, pageToBeLoaded, true);
		    else
			loadDataSetMHD(dataSetX, pageToBeLoaded);
		}
		break;
	    case 1:
		synchronized (dataSetALock) {
		    Arrays.fill(dataSetA, null);
		    if (xChoice == CYCLE)
			loadDataSetCycle(dataSetA, pageToBeLoaded, true);
		    else
			loadDataSetMHD(dataSetA, pageToBeLoaded);
		}
		break;
	    case 2:
		synchronized (dataSetBLock) {
		    Arrays.fill(dataSetB, null);
		    if (xChoice == CYCLE)
			loadDataSetCycle(dataSetB, pageToBeLoaded, true);
		    else
			loadDataSetMHD(dataSetB, pageToBeLoaded);
		}
		break;
	    }
	}
    }

    /**
     * Flags the stored features of this line as alarmed; the line must already be in dotsFeatures.
     */
    private void changeDotAlarmFeature(DotData info) {
	synchronized (dotsFeatures) {
	    final int index = dotsFeatures.indexOf(info);
	    dotsFeatures.get(index).setAlarmEnabled(true);
	}
    }

    /**
     * Applies edited features of one material line: stores them, sets the alarm loud when any line
     * has its alarm enabled or silences it when none has, and copies them to every buffered point
     * with the same presentValue while keeping that point's own value.
     */
    void setDotFeatures(DotData valueInfo) {
	int index;
	if (valueInfo == null)
	    return;

	synchronized (dotsFeatures) {
	    index = dotsFeatures.indexOf(valueInfo);
	    dotsFeatures.get(index).copyValueOf(valueInfo);
	    boolean flag = false;

	    for (int i = 0; i < dotsFeatures.size(); i++)
		flag |= dotsFeatures.get(i).getAlarmEnabled();

	    if (flag)
		alarmLoud();
	    else if (blenderAlarmState != BLENDER_ALARM_OFF) {
		silenceAlarm();
	    }
	    for (int j = 2; j >= 0; j--) {
		TrendData[] dataSet;
		switch (j) {
		case 1:
		    dataSet = dataSetB;
		    break;
		case 2:
		    dataSet = dataSetX;
		    break;
		default:
		    dataSet = dataSetA;
		    break;
		}
		for (final TrendData data : dataSet) {
		    if (data != null) {
			for (int k = 0, l = data.getLength(); k < l; k++) {
			    final DotData dot = data.getData(k);
			    if (dot.getPresentValue().equals(valueInfo.getPresentValue())) {
				final float value = dot.getValue();
				dot.copyValueOf(valueInfo);
				dot.setValue(value);
				break;
			    }
			}
		    }
		}
	    }
	}
    }

    /**
     * Closes report windows tied to the previous connection, then, for a valid one, loads end of
     * day and the report privilege and starts the loader and clock threads. Each call with a valid
     * connection starts a new pair.
     */
    @Override
    public final void setRemoteServer(ServerConnection conn) {
	for (final WindowCloseActionListener wl : wcListeners) {
	    wl.closeWindow(new WindowCloseActionEvent(this));
	}
	wcListeners.clear();

	remoteServer = conn;
	if (conn.isValid()) {
	    loadEndOfDay();
	    final SecurityKey key = new SecurityKey(G2Client.get().getUserId());
	    final SecurityData setting = new SecurityData();
	    try {
		final RemoteRecord event = conn.readRecord(Database.SECURITY, key, setting);
		if (event.result == 0)
		    reportButton.setEnabled(((SecurityData) event.data).hasPrivilege(SecurityData.REPORTING));
	    } catch (final RemoteException ex) {
	    }
	    dataLoadThread = new Thread(dataLoader);
	    trendLoadThread = new Thread(this::trendLoadTask);
	    dataLoadThread.start();
	    trendLoadThread.start();
	}
    }

    /**
     * Pushes the Y bounds and updates buttons: shifting down needs a non-zero low bound; zoom in
     * by 2 needs a Y span of at least 0.004, by 5 at least 0.01, and both more than 3 points; zoom
     * out stops at one point per pixel.
     */
    private void setTrendPanelYRange() {
	trendPanel.setYRange(yrange, lowRange);
	trendPanel.repaint();
	if (lowRange == 0.0)
	    decreaseButton.setEnabled(false);
	else
	    decreaseButton.setEnabled(true);
	if ((yrange - lowRange) / 40 >= .0001 && xrange > 3)
	    zoomIN2Button.setEnabled(true);
	else
	    zoomIN2Button.setEnabled(false);
	if ((yrange - lowRange) / 100 >= .0001 && xrange > 3)
	    zoomIN5Button.setEnabled(true);
	else
	    zoomIN5Button.setEnabled(false);
	if (xrange == trendPanel.getWidth()) {
	    zoomOUT2Button.setEnabled(false);
	    zoomOUT5Button.setEnabled(false);
	} else {
	    zoomOUT2Button.setEnabled(true);
	    zoomOUT5Button.setEnabled(true);
	}

    }

    /**
     * Bucket label for a time; the cycle view gets "". Slots are matched to the current bucket by
     * comparing labels for equality, so each bucket must map to one label. Format 1 gives
     * day/month, others month/day, with 24-hour time.
     */
    private String getTimeLabel(long millisecond) {
	switch (xChoice) {
	case MIN:
	    break;
	case HOURLY:
	    synchronized (cal) {
		cal.setTimeInMillis(millisecond);
		// Clearing the minute field makes hourly labels end in :00.
		cal.clear(Calendar.MINUTE);
		millisecond = cal.getTimeInMillis();
	    }
	    break;
	case DAILY:
	    return DatePanel.formatDate(dateFormatIndex, millisecond);
	default:
	    return "";
	}

	switch (dateFormatIndex) {
	case 1:
	    return String.format("%1$td/%1$tm %1$tH:%1$tM", millisecond);
	case 2:
	    return String.format("%1$tm/%1$td %1$tH:%1$tM", millisecond);
	}
	return String.format("%1$tm/%1$td %1$tH:%1$tM", millisecond);
    }

    /**
     * The button's enabled state doubles as the show-dots flag; the Records menu item toggles the
     * same flag.
     */
    private void showDotsButton_Clicked() {
	if (showDotsButton.isEnabled())
	    showDotsButton.setEnabled(false);
	else
	    showDotsButton.setEnabled(true);

	trendPanel.resetShowDots(showDotsButton.isEnabled());
	trendPanel.repaint();
    }

    /**
     * shutdown is set before the interrupts so trendLoadTask treats them as an exit rather than a
     * stop of following.
     */
    public synchronized void shutDown() {
	shutdown = true;
	G2Client.get().removeDatabaseListener(this);
	// The threads exist only if the connection was valid in setRemoteServer.
	if (trendLoadThread != null)
	    trendLoadThread.interrupt();
	if (dataLoadThread != null)
	    dataLoadThread.interrupt();
    }

    /**
     * Both clips stop in any state; the icon resets only from ON.
     */
    private void silenceAlarm() {
	clips[0].stop();
	clips[1].stop();
	if (blenderAlarmState == BLENDER_ALARM_ON) {
	    silenceAlarmButton.setIcon(new ImageIcon(getClass().getResource("/icons/no-alarm.gif")));
	    blenderAlarmState = BLENDER_ALARM_OFF;
	}
    }

    /**
     * Hourly rate: scaled usage times 3,600,000 ms over the period in ms. 10,000 raw units in a
     * 60,000 ms cycle is 1 kg per minute, shown as 60 kgs/hr; a zero period gives 0. When a
     * smaller value would truncate the low extreme to 0, 0.001 is used.
     */
    private TrendData throuputYValues(long[] materialUsages, long period, String[] recipes) {
	final TrendData data = new TrendData();
	for (int i = 0; i < 12; i++) {
	    final float value = (float) (period != 0 ? (materialUsages[i] * multiplier * 3.6E06) / period : 0.0F);

	    if (calHighRange < value)
		calHighRange = roundRange(value);
	    if (calLowRange == 0 && value != 0.0000) {
		calLowRange = (int) (value / 10.0F);
	    } else if (calLowRange != 0 && value != 0 && value < calLowRange) {
		calLowRange = (int) (value / 10.0F);
		calLowRange = calLowRange == 0 ? .001f : calLowRange;
	    }
	    final DotData dot = new DotData(value, recipes[i], colors[i]);
	    int index = dotsFeatures.indexOf(dot);
	    if (value != 0 && index == -1) {
		dot.setColor(colors[dotsFeatures.size() % colors.length]);
		dotsFeatures.add(dot);
	    }
	    if (index != -1 && value != 0) {
		dot.copyValueOf(dotsFeatures.get(index));
		dot.setValue(value);
	    }
	    data.addDotData(dot);
	}
	return data;
    }

    /**
     * Restores the Y bounds and X range saved before zoom, shift or drag. Without a drag zoom it
     * narrows or widens the view around its centre, rebuilding when the needed cycle data is not
     * resident. After a drag zoom it returns the cursor to the saved position, reloads the current
     * and both neighbour pages and replays the saved range.
     */
    private synchronized void undoButton_Clicked() {
	try {
	    yrange = hiRangeField;
	    lowRange = lowRangeField;
	} catch (final NumberFormatException ex) {
	    yrange = 1;
	    lowRange = 0;
	}

	final int pageLength = dataSetA.length;
	final int savedRange = xrangeNumberField;
	setTrendPanelYRange();
	trendPanel.repaint();
	undoButton.setEnabled(false);

	if (lowRange == 0.0)
	    decreaseButton.setEnabled(false);
	else
	    decreaseButton.setEnabled(true);

	if (xChoice != CYCLE && !liveButton.isEnabled())
	    trendLoadThread.interrupt();
	if (!setDetailView) {
	    if (savedRange == xrange)
		return;

	    if (savedRange < xrange) {
		if (mode == LIVE && xChoice == CYCLE) {
		    int position = scrollPosition, page = pageIndex;
		    if (scrollRight) {
			position--;
			if (position < 0) {
			    position += pageLength;
			    page--;
			}
			position -= savedRange;
			if (position < 0) {
			    position += pageLength;
			    page--;
			}
		    }
		    if (getDataSet(page)[position] == null) {
			xrange = savedRange;
			runLiveMode(true);
			return;
		    }
		}
		minimizeScreen(savedRange, true);
		return;
	    }
	    // enlarge screen
	    if (xChoice == CYCLE) {
		int position = scrollPosition, page = pageIndex;
		if (scrollRight)
		    position -= xrange;
		if (position < 0) {
		    position += pageLength;
		    page--;
		}
		// Records at or right of the left edge, counted from the live cursor; fewer than
		// savedRange means the wider view cannot be filled in place.
		if (recordsCount - (page - 1) * pageLength - position < savedRange) {
		    xrange = savedRange;
		    runLiveMode(true);
		    return;
		}
		enlargeScreen(savedRange, true);
		trendPanel.repaint();
		return;
	    }
	    trendPanel.resetRange(savedRange);
	    enlargeScreen(savedRange, true);
	    trendPanel.repaint();
	} else {
	    setDetailView = false;
	    xrange = xrangeNumberField;
	    if (xChoice != CYCLE && !liveButton.isEnabled())
		trendLoadThread.interrupt();
	    liveButton.setEnabled(true);
	    scrollRightButton.setEnabled(true);
	    scrollLeftButton.setEnabled(true);
	    pageRightButton.setEnabled(true);
	    pageLeftButton.setEnabled(true);
	    scrollPosition = restoredScrollPosition;
	    pageIndex = restoredPageIndex;
	    TrendData[] dataSet = getDataSet(pageIndex);
	    if (xChoice != CYCLE)
		loadDataSetMHD(dataSet, pageIndex);
	    else
		loadDataSetCycle(dataSet, pageIndex, false);
	    TrendData[] nextDataSet = getDataSet(pageIndex + 1);
	    if (xChoice != CYCLE)
		loadDataSetMHD(nextDataSet, pageIndex + 1);
	    else
		loadDataSetCycle(nextDataSet, pageIndex + 1, false);
	    if (xChoice != CYCLE)
		loadDataSetMHD(getDataSet(pageIndex - 1), pageIndex - 1);
	    else if (memoCycle != null) {
		final TrendBuffer buffer = new TrendBuffer(memoCycle);
		if (pageIndex <= 0 && (pageIndex - 1) * pageLength / samplingSize > trendPages.indexOf(buffer)) {
		    scrollLeftButton.setEnabled(false);
		    pageLeftButton.setEnabled(false);
		} else
		    loadDataSetCycle(getDataSet(pageIndex - 1), pageIndex - 1, false);
	    }
	    trendPanel.resetRange(xrange);
	    dataSet = getDataSet(pageIndex);
	    for (int i = 0; i < xrange; i++) {
		trendPanel.scrollRight(dataSet[scrollPosition]);
		if (xChoice != CYCLE) {
		    if (dataSet[scrollPosition].getLabel().equals(getTimeLabel(System.currentTimeMillis()))) {
			liveButton.setEnabled(false);
			scrollRightButton.setEnabled(false);
			pageRightButton.setEnabled(false);
			notifyAll();
			break;
		    }
		} else {
		    if (getDataSet(pageIndex)[scrollPosition] == null) {
			liveButton.setEnabled(false);
			scrollRightButton.setEnabled(false);
			pageRightButton.setEnabled(false);
			break;
		    }
		}
		scrollPosition++;
		if (scrollPosition == pageLength) {
		    scrollPosition = 0;
		    pageIndex++;
		    dataSet = getDataSet(pageIndex);
		}
	    }
	    scrollPosition++;
	    if (scrollPosition == pageLength) {
		scrollPosition = 0;
		pageIndex++;
	    }
	    scrollRight = true;
	    nextLoadedPage = 0;
	    return;
	}
    }

    /**
     * Usage scaled to the weight unit; extremes and features as in percentageYValues, except the
     * high extreme is raised whenever 120 % of a value exceeds it.
     */
    private TrendData usageYValues(long[] materialUsages, String[] recipes) {
	final TrendData values = new TrendData();
	for (int i = 0; i < materialUsages.length; i++) {
	    final float value = (float) (materialUsages[i] * multiplier);
	    if (calHighRange < value * 1.2)
		calHighRange = roundRange(value);
	    if (calLowRange == 0 && value != 0.0000)
		calLowRange = (int) (value / 10.0F);
	    else if (calLowRange != 0 && value != 0 && value < calLowRange)
		calLowRange = (int) (value / 10.0F);

	    final DotData dot = new DotData(value, recipes[i], colors[i]);
	    int index = dotsFeatures.indexOf(dot);

	    if (value != 0.0 && index == -1) {
		dot.setColor(colors[dotsFeatures.size() % colors.length]);
		dotsFeatures.add(dot);
	    }
	    if (index != -1 && value != 0) {
		dot.copyValueOf(dotsFeatures.get(index));
		dot.setValue(value);
	    }
	    values.addDotData(dot);
	}
	return values;
    }

    /**
     * Absolute difference between usage fraction and setpoint, times 100, truncated to three
     * decimals: 0.05123456 gives 5.123.
     */
    private TrendData varianceYValues(double[] percents, double[] settings, String[] recipes) {
	final TrendData values = new TrendData();
	for (int i = 0; i < 12; i++) {
	    final float value = (int) (Math.abs(percents[i] - settings[i]) * 100000) / (float) 1000;
	    if (calHighRange < value)
		calHighRange = roundRange(value);
	    if (calLowRange == 0 && value != 0.0000)
		calLowRange = (int) (value / 10.0F);
	    else if (calLowRange != 0 && value != 0 && value < calLowRange)
		calLowRange = (int) (value / 10.0F);

	    final DotData dot = new DotData(value, recipes[i], colors[i]);
	    int index = dotsFeatures.indexOf(dot);
	    if (value != 0.0 && index == -1) {
		dot.setColor(colors[dotsFeatures.size() % colors.length]);
		dotsFeatures.add(dot);
	    }
	    if (index != -1 && value != 0) {
		dot.copyValueOf(dotsFeatures.get(index));
		dot.setValue(value);
	    }
	    values.addDotData(dot);
	}
	return values;
    }

    private void closeXAxisPanel() {
	xAxisPanel.setVisible(false);
	((JPanel) getGlassPane()).remove(xAxisPanel);
	getGlassPane().setVisible(false);
	xAxisPanel = null;
    }

    @Override
    public void xAxisExited() {
	closeXAxisPanel();
    }

    /**
     * Takes the X quantity and range; fewer than 3 points or more than the chart's pixel width are
     * refused. A new X quantity turns automatic ranging back on, and any change clears the custom
     * period and rebuilds.
     */
    @Override
    public void xAxisSelected() {
	final int xAxis = xAxisPanel.getXAxis();
	final int range = xAxisPanel.getRange();
	closeXAxisPanel();
	boolean changed = false;
	if (range != xrange)
	    changed = true;
	if (xAxis != xAxisChoice.getSelectedIndex()) {
	    changed = true;
	    resetRange = true;
	    modifyTempRange = false;
	}

	if (changed == true) {
	    final int screenWidth = trendPanel.getWidth();
	    if (range < 3) {
		G2Client.showMessage(getMsg("Attention"), getMsg("Records to display must bigger than 3") + ".",
			getMsg("OK"));
		return;
	    }
	    if (range > screenWidth) {
		G2Client.showMessage(getMsg("ERROR"),
			getMsg("The records can not exceed") + " " + screenWidth, getMsg("OK"));
		return;
	    }
	    if (xChoice != CYCLE && !liveButton.isEnabled())
		trendLoadThread.interrupt();

	    mode = STOP;
	    xAxisChoice.setSelectedIndex(xAxis);
	    xrangeNumberField = range;
	    xrange = range;
	    undoButton.setEnabled(false);
	    reportStartTime = reportStopTime = System.currentTimeMillis();
	    runLiveMode(false);
	}
    }

    private void closeYAxisPanel() {
	yAxisPanel.setVisible(false);
	((JPanel) getGlassPane()).remove(yAxisPanel);
	getGlassPane().setVisible(false);
	yAxisPanel = null;
    }

    @Override
    public void yAxisExited() {
	closeYAxisPanel();
    }

    /**
     * Non-positive inputs count as 0 and the low bound must be below the high one. Dynamic load
     * means automatic ranging; otherwise the given bounds apply at once and become the undo
     * target. A new Y quantity rebuilds the view.
     */
    @Override
    public void yAxisSelected() {
	float hiRange = 0, loRange = 0;
	if (yAxisPanel.getHiRange() > 0)
	    hiRange = yAxisPanel.getHiRange();
	if (yAxisPanel.getLowRange() > 0)
	    loRange = yAxisPanel.getLowRange();
	final int yAxis = yAxisPanel.getYAxis();
	final boolean dynamicLoad = yAxisPanel.isDynamicLoad();
	closeYAxisPanel();
	if (loRange >= hiRange) {
	    G2Client.showMessage(getMsg("ERROR"), getMsg("High range must be greater than low range"), getMsg("OK"));
	    return;
	}
	resetRange = dynamicLoad;
	if (!resetRange) {
	    hiRangeField = hiRange;
	    lowRangeField = loRange;
	    yrange = hiRange;
	    lowRange = loRange;
	}

	if (yAxis != yAxisChoice.getSelectedIndex()) {
	    undoButton.setEnabled(false);
	    modifyTempRange = false;
	    yAxisChoice.setSelectedIndex(yAxis);
	    if (xChoice != CYCLE && !liveButton.isEnabled())
		trendLoadThread.interrupt();
	    runLiveMode(false);
	    return;
	}
	setTrendPanelYRange();
    }

    /**
     * Zooms both axes about the Y centre. Out by 2 turns 10–30 into 0–40 and doubles the points up
     * to the chart width; in by 2 turns it into 15–25 and halves the points, no fewer than 3. Low
     * bounds under 0.001 become 0. Cycle views whose new range needs data not resident are rebuilt
     * with runLiveMode.
     */
    private void zoomButton_Clicked(int increase, boolean isZoomOut) {
	undoButton.setEnabled(true);
	modifyTempRange = true;
	setDetailView = false;
	if (xChoice != CYCLE && !liveButton.isEnabled())
	    trendLoadThread.interrupt();
	final float middle = (yrange + lowRange) / 2;
	final float margin = yrange - lowRange;
	if (isZoomOut) {
	    final float newMargin = margin * increase / 2;
	    yrange = middle + newMargin;
	    lowRange = middle - newMargin;
	    if (lowRange < .001)
		lowRange = 0.0F;
	    int newRange = xrange * increase;
	    final int panelWidth = trendPanel.getWidth();
	    if (newRange > panelWidth)
		newRange = panelWidth;

	    if (xChoice != CYCLE) {
		trendPanel.resetRange(newRange);
		enlargeScreen(newRange, true);
		setTrendPanelYRange();
	    } else if (!liveButton.isEnabled()) {
		xrange = newRange;
		runLiveMode(true);
		setTrendPanelYRange();
	    } else {
		final int pageLength = dataSetA.length;
		int position = scrollPosition, page = pageIndex;
		if (!scrollRight)
		    position = scrollPosition + pageLength;
		if (position > pageLength) {
		    position -= pageLength;
		    page++;
		}
		// Widens in place only if enough records lie from the cursor on to fill half the added
		// width.
		if (recordsCount - (page - 1) * pageLength - position <= (newRange / 2 - xrange / 2)) {
		    xrange = newRange;
		    runLiveMode(true);
		    return;
		}
		trendPanel.resetRange(newRange);
		enlargeScreen(newRange, true);
		setTrendPanelYRange();
	    }
	} else {
	    final float newSpan = (margin / increase);

	    yrange = middle + newSpan / 2;
	    lowRange = middle - newSpan / 2;
	    if (lowRange < .001)
		lowRange = 0.0F;

	    int newRange = xrange / increase;
	    if (newRange < 3)
		newRange = 3;
	    if (xChoice == CYCLE) {
		final int pageLength = dataSetA.length;
		int position = scrollPosition, page = pageIndex;
		if (!scrollRight)
		    position = scrollPosition + pageLength;
		else
		    position--;
		if (position > pageLength) {
		    position -= pageLength;
		    page++;
		} else if (position < 0) {
		    position += pageLength;
		    page--;
		}
		position = position - (xrange / 2 - newRange / 2);
		if (position < 0) {
		    position += pageLength;
		    page--;
		}
		if (getDataSet(page)[position] == null) {
		    xrange = newRange;
		    runLiveMode(true);
		    return;
		}
	    }
	    minimizeScreen(newRange, true);
	    setTrendPanelYRange();
	}
    }

    /**
     * Sub-panels are built once and reused until closed; the X panel opens with the current choice
     * and range.
     */
    private void showXAxisSubPanel(Point point) {
	if (xAxisPanel == null) {
	    xAxisPanel = new TrendXAxisPanel(xChoice, xrange);
	    xAxisPanel.addXAxisSelectedListener(this);
	}
	showSubPanel(xAxisPanel, point);
    }

    /**
     * Shows the current bounds under automatic ranging, the fixed ones otherwise.
     */
    private void showYAxisSubPanel(Point point) {
	final float hiRange, loRange;
	if (resetRange) {
	    hiRange = yrange;
	    loRange = lowRange;
	} else {
	    hiRange = hiRangeField;
	    loRange = lowRangeField;
	}
	if (yAxisPanel == null) {
	    yAxisPanel = new TrendYAxisPanel(yChoice, hiRange, loRange, resetRange);
	    yAxisPanel.addYAxisSelectedListener(this);
	}
	showSubPanel(yAxisPanel, point);
    }

    /**
     * Fills blenderChoice and selects the trended blender before building the panel.
     */
    private void showBlendersSubPanel(Point point) {
	if (blenderSelected == null) {
	    loadBlenderChoice();
	    for (int i = 0, j = blenderChoice.getItemCount(); i < j; i++) {
		if (blenderChoice.getItemAt(i).getId() == trendBlender) {
		    blenderChoice.setSelectedIndex(i);
		    break;
		}
	    }
	    blenderSelected = new TrendBlenderPanel(blenderChoice);
	    blenderSelected.addBlenderSelectedListener(this);
	}
	showSubPanel(blenderSelected, point);
    }

    private void showColorsSubPanel(Point point) {
	if (colorSelected == null) {
	    colorSelected = new TrendColorPanel(trendPanel.getBackgroundColor(), trendPanel.getLabelColor(),
		    trendPanel.getGridColor());
	    colorSelected.addColorSelectedListener(this);
	}
	showSubPanel(colorSelected, point);
    }

    private void showDateTimeSubPanel(Point point) {
	if (dateTimePanel == null) {
	    dateTimePanel = new TrendDateTimePanel(reportStartTime, reportStopTime, dateFormatIndex, timeFormat);
	    dateTimePanel.addDateTimeSelectedListener(this);
	}
	showSubPanel(dateTimePanel, point);
    }

    /**
     * A null layout lets the panel sit at the clicked point.
     */
    private void showSubPanel(JPanel panel, Point point) {
	panel.setLocation(point);
	final JPanel glassPane = (JPanel) getGlassPane();
	glassPane.setLayout(null);
	glassPane.add(panel);
	glassPane.setVisible(true);
    }

    /**
     * Keeps the pixel spacing between points on resize; the first call only records the width. Old
     * width 590 with 60 points is 10 px per step, so a new width of 800 gives 81 points. Shrinking
     * keeps the left part through minimizeScreen, growing uses enlargeScreen, and cycle views
     * rebuild when data is missing.
     */
    private void onTrendPanelResize() {
	if (!trendPanel.isVisible())
	    return;
	if (width == -1) {
	    width = trendPanel.getWidth();
	    return;
	}
	final int oldW = width;
	width = trendPanel.getWidth();
	final float onePixelWidth = oldW / (float) (xrange - 1);
	final int newRange = (int) (width / onePixelWidth + .5) + 1;
	if (newRange == xrange)
	    return;
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	if (xChoice != CYCLE && !liveButton.isEnabled())
	    trendLoadThread.interrupt();
	setDetailView = false;
	if (newRange < xrange) {
	    if (xChoice == CYCLE) {
		final int pageLength = dataSetA.length;
		int position = scrollPosition, page = pageIndex;
		if (scrollRight) {
		    position--;
		    if (position < 0) {
			position += pageLength;
			page--;
		    }
		    position -= newRange;
		    if (position < 0) {
			position += pageLength;
			page--;
		    }
		}
		if (getDataSet(page)[position] == null) {
		    xrange = newRange;
		    runLiveMode(true);
		    setCursor(Cursor.getDefaultCursor());
		    return;
		}
	    }
	    minimizeScreen(newRange, false);
	    setCursor(Cursor.getDefaultCursor());
	    return;
	}
	if (xChoice == CYCLE) {
	    final int pageLength = dataSetA.length;
	    int position = scrollPosition, page = pageIndex;
	    if (scrollRight)
		position = scrollPosition - xrange;
	    if (position < 0) {
		position += pageLength;
		page--;
	    }
	    if (recordsCount - (page - 1) * pageLength - position < newRange) {
		xrange = newRange;
		runLiveMode(true);
		setCursor(Cursor.getDefaultCursor());
		return;
	    }
	    enlargeScreen(newRange, false);
	} else {
	    trendPanel.resetRange(newRange);
	    enlargeScreen(newRange, false);
	}
	trendPanel.repaint();
	setCursor(Cursor.getDefaultCursor());
    }

    /**
     * These wrappers show the wait cursor around work that may read from the server on the event
     * thread.
     */
    private void onScrollLeft() {
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	scrollLeftButton_Clicked();
	setCursor(Cursor.getDefaultCursor());
    }

    private void onScrollRight() {
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	scrollRightButton_Clicked();
	setCursor(Cursor.getDefaultCursor());
    }

    private void onPageLeft() {
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	pageLeftButton_Clicked();
	setCursor(Cursor.getDefaultCursor());
    }

    private void onPageRight() {
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	pageRightButton_Clicked();
	setCursor(Cursor.getDefaultCursor());
    }

    private void onUndo() {
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	undoButton_Clicked();
	setCursor(Cursor.getDefaultCursor());
    }

    private void onReport() {
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	reportButton_Clicked();
	setCursor(Cursor.getDefaultCursor());
    }

    private void onZoom(int factor, boolean zoomOut) {
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	zoomButton_Clicked(factor, zoomOut);
	setCursor(Cursor.getDefaultCursor());
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * Leaving the chart hides its hover label.
     */
    @Override
    public void mouseExited(MouseEvent e) {
	if (e.getComponent() == trendPanel) {
	    trendPanel.hideLabel();
	}
    }

    /**
     * A left press starts the drag rectangle.
     */
    @Override
    public void mousePressed(MouseEvent e) {
	if (e.getComponent() != trendPanel)
	    return;
	if (SwingUtilities.isLeftMouseButton(e)) {
	    startPoint = e.getPoint();
	    trendPanel.setStartPoint(startPoint);
	}
    }

    @Override
    public void mouseClicked(MouseEvent e) {
	if (e.getComponent() != trendPanel)
	    return;

	// Right click builds a fresh popup; the trend period item applies only to time views.
	if (SwingUtilities.isRightMouseButton(e)) {
	    final JPopupMenu menu = new JPopupMenu();
	    final JMenuItem item = new JMenuItem(getMsg("Blender") + "...");
	    item.addActionListener($ -> showBlendersSubPanel(e.getPoint()));
	    final JMenuItem xItem = new JMenuItem(getMsg("X-AXIS") + "...");
	    xItem.addActionListener($ -> showXAxisSubPanel(e.getPoint()));
	    final JMenuItem yItem = new JMenuItem(getMsg("Y-AXIS") + "...");
	    yItem.addActionListener($ -> showYAxisSubPanel(e.getPoint()));
	    final JMenuItem colorsItem = new JMenuItem(getMsg("Colors") + "...");
	    colorsItem.addActionListener($ -> showColorsSubPanel(e.getPoint()));
	    final JMenuItem timeItem = new JMenuItem(getMsg("Trend period") + "...");
	    timeItem.setEnabled(xChoice != CYCLE);
	    timeItem.addActionListener($ -> showDateTimeSubPanel(e.getPoint()));

	    JCheckBoxMenuItem componentsItem = new JCheckBoxMenuItem(getMsg("Materials"));
	    componentsItem.setSelected(trendPanel.isComponentsPanelVisible());
	    componentsItem.addActionListener(
		    $ -> trendPanel.setComponentsPanelVisible(!trendPanel.isComponentsPanelVisible()));

	    JCheckBoxMenuItem gridItem = new JCheckBoxMenuItem(getMsg("Grid"));
	    gridItem.setSelected(trendPanel.getShowGrid());
	    gridItem.addActionListener($ -> trendPanel.resetShowGrid(!trendPanel.getShowGrid()));

	    JCheckBoxMenuItem dotsItem = new JCheckBoxMenuItem(getMsg("Records"));
	    dotsItem.setSelected(showDotsButton.isEnabled());
	    dotsItem.addActionListener($ -> {
		showDotsButton.setEnabled(!showDotsButton.isEnabled());
		trendPanel.resetShowDots(showDotsButton.isEnabled());
		trendPanel.repaint();
	    });
	    menu.add(item);
	    menu.add(yItem);
	    menu.add(xItem);
	    menu.add(timeItem);
	    menu.add(colorsItem);
	    menu.add(componentsItem);
	    menu.add(gridItem);
	    menu.add(dotsItem);
	    menu.show(trendPanel, e.getX(), e.getY());
	}
    }

    /**
     * Releasing on an enabled live button returns to live data, clears the custom period and keeps
     * a manually set Y range. Releasing a left drag on the chart zooms to the rectangle.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
	final Component target = e.getComponent();

	if (target == liveButton && liveButton.isEnabled()) {
	    reportStartTime = reportStopTime = System.currentTimeMillis();
	    runLiveMode(modifyTempRange);
	} else if (target == trendPanel && SwingUtilities.isLeftMouseButton(e)) {
	    if (startPoint == null)
		return;
	    if (startPoint.equals(e.getPoint()))
		return;
	    trendPanel.setStartPoint(null);
	    trendPanel.setStopPoint(null);
	    trendPanel.repaint();
	    // A one-point range cannot be narrowed further.
	    if (xrange == 1) {
		startPoint = null;
		return;
	    }
	    int leftX = startPoint.x < e.getPoint().x ? startPoint.x : e.getPoint().x;
	    final int panelWidth = trendPanel.getWidth();
	    int rightX = startPoint.x > e.getPoint().x ? startPoint.x : e.getPoint().x;
	    if (leftX < 0)
		leftX = 0;
	    if (rightX < 0)
		rightX = 0;
	    else if (rightX > panelWidth)
		rightX = panelWidth;
	    final int panelHeight = trendPanel.getHeight();
	    int topY = startPoint.y < e.getPoint().y ? startPoint.y : e.getPoint().y;
	    int bottomY = startPoint.y > e.getPoint().y ? startPoint.y : e.getPoint().y;

	    if (topY < 0)
		topY = 0;
	    if (bottomY < 0)
		bottomY = 0;
	    else if (bottomY > panelHeight)
		bottomY = panelHeight - 1;

	    // Points sit at xrange - 1 equal steps across the width. startIndex is the first point
	    // past leftX and stopIndex the last at or before rightX: 100 px and 5 points at 0, 25, 50,
	    // 75, 100 with a drag from 20 to 80 give 1 to 3.
	    int counter = xrange - 1;
	    int pixel = panelWidth;
	    int startIndex = 0;
	    if (counter != 0)
		while (pixel > 0) {
		    pixel -= (pixel / counter);
		    if (leftX < panelWidth - pixel) {
			startIndex = xrange - counter;
			break;
		    }
		    counter--;
		}

	    counter = xrange - 1;
	    pixel = panelWidth;
	    int stopIndex = 0;
	    if (counter != 0)
		while (pixel > 0) {
		    pixel -= (pixel / counter);
		    if (rightX < panelWidth - pixel) {
			stopIndex = xrange - counter - 1;
			break;
		    }
		    counter--;
		}
	    // An empty selection or one under 3 points is ignored.
	    if (startIndex >= stopIndex) {
		trendPanel.repaint();
		return;
	    }
	    final int newRange = stopIndex - startIndex + 1;
	    if (newRange < 3)
		return;
	    final int pageLength = dataSetA.length;
	    final float tmp = yrange;
	    // Y maps linearly from the top: height 400, bounds 0–100, top 100 and bottom 300 give
	    // 25–75.
	    yrange = lowRange + (yrange - lowRange) * (1 - (float) topY / panelHeight);
	    lowRange = lowRange + (tmp - lowRange) * (1 - (float) bottomY / panelHeight);
	    undoButton.setEnabled(true);
	    modifyTempRange = true;
	    setDetailView = true;
	    if (xChoice != CYCLE && !liveButton.isEnabled())
		trendLoadThread.interrupt();
	    scrollRightButton.setEnabled(true);
	    scrollLeftButton.setEnabled(true);
	    pageRightButton.setEnabled(true);
	    pageLeftButton.setEnabled(true);
	    liveButton.setEnabled(true);
	    // Moves the cursor to one before the left edge and saves it for undo.
	    if (scrollRight) {
		scrollPosition--;
		if (scrollPosition < 0) {
		    scrollPosition = pageLength - 1;
		    pageIndex--;
		}
		scrollPosition -= xrange;
		if (scrollPosition < 0) {
		    scrollPosition += pageLength;
		    pageIndex--;
		}
	    } else {
		scrollPosition++;
		if (scrollPosition == pageLength) {
		    scrollPosition = 0;
		    pageIndex++;
		}
	    }
	    restoredScrollPosition = scrollPosition;
	    restoredPageIndex = pageIndex;
	    xrange = newRange;
	    trendPanel.resetRange(xrange);
	    TrendData[] dataSet = getDataSet(pageIndex);
	    // Skips startIndex points, then replays the selected range.
	    for (int i = 0; i < startIndex; i++) {
		scrollPosition++;
		if (scrollPosition == pageLength) {
		    scrollPosition = 0;
		    pageIndex++;
		    dataSet = getDataSet(pageIndex);
		}
	    }
	    for (int i = 0; i < xrange; i++) {
		trendPanel.scrollRight(dataSet[scrollPosition]);
		scrollPosition++;
		if (scrollPosition == pageLength) {
		    scrollPosition = 0;
		    pageIndex++;
		    dataSet = getDataSet(pageIndex);
		}
	    }
	    scrollPosition++;
	    if (scrollPosition == pageLength) {
		scrollPosition = 0;
		pageIndex++;
	    }
	    scrollRight = true;
	    setTrendPanelYRange();
	    trendPanel.repaint();
	}
    }

    /**
     * Dragging updates the rubber band.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
	if (startPoint == null)
	    return;
	trendPanel.setStopPoint(e.getPoint());
	trendPanel.repaint();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Localized text from the client's message table.
     */
    static String getMsg(String key) {
	return G2Client.getText((short) 38, key);
    }
}
