/*
 * Shows the devices of one line and lets the operator set line-wide and per-layer targets, sending
 * each change to the server through connection.server and logging accepted sends as event monitor
 * rows. Choosing a line in the combo runs switchLine, which reads the line's settings, builds a
 * LineDevice for each known address in createDSFields and lays out one panel per device; database
 * events then reach databaseActionPerformed, which refreshes those devices and fields. Clicks
 * arrive in mouseReleased, which opens a keypad or an editor panel on the modal glass pane; the
 * keypad answers through keyOKButton_Clicked and the editors through their listener callbacks.
 * Throughputs, voltages, percents, SGs and offsets are kept as raw server units or scaled integers
 * and converted for display with multiplier, wtUnit and the number formats. lineDevices is both
 * the device list and the lock that line switches and database events hold while they rebuild it.
 */
package dac.screens.yield;
import com.peldalin.gg.client.LineItem;
import com.peldalin.gg.client.LineList;
import com.peldalin.gg.client.MachineItem;
import com.peldalin.gg.client.MachineList;
import com.peldalin.gg.client.Utils;
import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.MaterialType;
import com.peldalin.gg.common.XCMode;
import com.peldalin.mlan.Mlan;
import dac.G2Prefs;
import dac.awt.KeyCell;
import dac.awt.StatusCell;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.ChipVersion;
import dac.data.Database;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.ECStatus;
import dac.data.ExtrusionDeviceState;
import dac.data.ExtrusionLineData;
import dac.data.ExtrusionLineState;
import dac.data.LineData;
import dac.data.LineKey;
import dac.data.ResponseKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.data.VersionInfo;
import dac.remote.RemoteGetSettings;
import dac.remote.RemoteGetThruput;
import dac.remote.RemoteRecord;
import dac.remote.ServerConnection;
import dac.remote.TrimSettings;
import dac.screens.EventMonitor;
import dac.screens.G2Client;
import dac.screens.Screen;
import dac.util.Util;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.table.TableModel;

/**
 * Yield screen for one line. It is also its own action, mouse, keypad and message-box listener, so
 * the input fields and buttons report back here.
 * Control panel for downstream controlled lines
 * Internal frame for a line's yield settings. It opens keypads and editors for line and per-layer
 * values, sends the results to the server, and logs each accepted send in the event monitor.
 * The line combo holds a "Select a line" entry at index 0 followed by the line names. Line names
 * read back from the combo are its display text, cut to at most 20 characters.
 */
public class DNSScreen extends JInternalFrame
	implements Screen,
	ActionListener,
	MouseListener,
	KeypadDisplayPanel.Listener,
	MessageBoxPanel.Listener
{
	private static final long serialVersionUID = -728717949823591981L;

	/**
	 * Metres-to-feet factor: a yield in grams per metre divided by it gives grams per foot, as
	 * updateYield and updateDSFields do when wtUnit is 0 or 2.
	 */
	private static final double M_TO_FT = 3.28084;

	/**
	 * Light blue background shared by the line control panel, both calculator cards and every
	 * device panel; doBlenderAction paints a device panel with it again when the device comes back
	 * on line.
	 */
	private static final Color BLUE = new Color(192, 192, 255);

	private static final String BackgroundImage = "/icons/DNSScreenBackground.png";

	/**
	 * Classpath icons placed in event monitor rows, so each row shows what kind of value was sent;
	 * the two alarm icons are swapped by updateAlarm.
	 */
	private static final String CALC_GIF = "/icons/calc.gif";
	private static final String UNLOCK = "/icons/unlock.gif";
	private static final String LOCK = "/icons/lock.gif";
	private static final String THRUPUT_GIF = "/icons/thruput.GIF";
	private static final String LINE_SPEED_GIF = "/icons/linespeed.GIF";
	private static final String YIELD_GIF = "/icons/yield.GIF";
	private static final String TCV_GIF = "/icons/tcv.GIF";
	private static final String ALARM_ON_ICON = "/icons/alarm-on.GIF";
	private static final String ALARM_OFF_ICON = "/icons/alarm-off.GIF";

	/**
	 * CardLayout names for the two cards of yieldCalculatorPanel; showYieldCalculator picks the
	 * gauge card first when gauge and sheet control are both on.
	 */
	private static final String GAUGE_PANEL = "GaugeControl";
	private static final String SHEET_PANEL = "SheetControl";

	// general
	private ServerConnection connection;
	/** Eventlog window */
	private EventMonitor eventMonitor;

	/**
	 * Once loadLines has run, index 0 holds the "Select a line" placeholder; every server call
	 * that needs a line name reads the selected entry through getSelectedLineName.
	 */
	private JComboBox<ComboItem> lines;
	/**
	 * The keypad shown on the modal pane, or null; each click handler replaces it and
	 * disposeKeypad detaches and clears it when the keypad is closed or confirmed.
	 */
	private KeypadDisplayPanel keypad;

	// Combo box entry; the displayed text is cut to at most 20 characters
	// Line lookups compare against this shortened text.
	private static class ComboItem
	{
		/**
		 * Text shown in the combo; LINE database events compare their line name against it.
		 */
		private final String lineOrDesc;

		/**
		 * A name of 20 or more characters keeps only its first 20, so a 25-character line name is
		 * shown, and later sent to the server, as its first 20 characters.
		 */
		ComboItem(String lineOrDesc)
		{
			if (lineOrDesc.length() >= 20)
			{
				lineOrDesc = lineOrDesc.substring(0, 20);
			}
			this.lineOrDesc = lineOrDesc;
		}

		@Override
		public String toString()
		{
			return lineOrDesc;
		}
	}

	/**
	 * Selectors for updateYield naming which of line SG, gauge width or target gauge the new value
	 * replaces; the other two come from the stored fields.
	 */
	private static final int LINE_SG = 5;
	private static final int WIDTH = 6;
	private static final int GAUGE = 7;

	/**
	 * Length of every per-layer array below; createDevicePanels fills one slot per device, so the
	 * device count has to stay within it.
	 */
	private static final int MAX_DEVICE_PANELS = 7;

	/**
	 * Running counter appended to each id made by getEventId; it starts at 1 and grows by one per
	 * id, so ids from one screen differ from each other.
	 */
	private int eventCounter = 1;

	// controls
	private TotalThruput lineThruputField;
	private JLabel lineModeLabel;
	private XCField lineVoltageField;
	private JLabel lineVoltageUnits;
	private XCField lineTargetSpeedField;
	private LineSpeed lineSpeedField;
	private JLabel lineSpeedUnits;
	private XCField lineTargetYieldField;
	private YieldTag lineYieldField;
	private JLabel lineYieldUnits;

	private JLabel lineGaugeLabel;
	private XCField lineGaugeField;
	private JLabel lineGaugeUnits;

	/**
	 * Per-layer widgets indexed like lineDevices; createDevicePanels creates entries 0 to count-1
	 * and the remaining slots stay null.
	 */
	private JLabel[] layerIDLabels;
	private XCField[] layerIDFields;
	private JLabel[] descriptionLabel;
	private XCField[] layerVoltageFields;
	private XCField[] layerThruputFields;
	private XCField[] layerPercentFields;
	private XCField[] layerPercentTargetFields;
	private XCField[] layerOffsetFields;
	private JLabel[] layerSGLabels;
	private XCField[] layerSGFields;

	/**
	 * Alarm indicator per layer; a click on it, like a click on the ID label or field, opens that
	 * device's DNSBlender frame.
	 */
	private JLabel[] layerIcons;
	/**
	 * Per-layer percent displays used without gauge control; createBlenderTags creates them and
	 * registers each one for total throughput changes of lineThruputField.
	 */
	private PercentageTag[] percentTag;
	/**
	 * Per-layer percent displays used under gauge control; their value depends on the device SG
	 * and the line's total volume, which callers set before reading it.
	 */
	private PercentYieldTag[] percentYieldTag;
	/**
	 * Layer SG field whose material editor is open; clickMaterialPanelSave writes the editor's
	 * result back into it.
	 */
	private XCField selectedSGField;

	private JLabel lineVoltageLabel;
	private JLabel imageLabel;
	/**
	 * Drawing area built over devicePanels and imageLabel; each createDevicePanels call removes it
	 * and builds a new one for the new panels.
	 */
	private DNSCanvas canvas;
	/**
	 * One panel per line device, rebuilt by createDevicePanels; indexes match lineDevices.
	 */
	private JPanel[] devicePanels;
	private JPanel panel4Blenders;  // Contains the array of device panels
	private JPanel lineControlPanel;
	private JPanel lineThroughputPanel;
	private JPanel yieldCalculatorPanel;
	/**
	 * Weight unit setting from G2Client or CS_SETUP events; initWtUnit maps 1 and 3 to kilograms
	 * and metres, and the gauge, width and sheet code treats 0 and 2 as the imperial settings.
	 */
	private int wtUnit;
	// weight conversion factor and display units
	/**
	 * Scales a device's throughput share into the amount written to the event log.
	 * Display units per server unit: shown throughput is server throughput times multiplier.
	 */
	private double multiplier;
	/**
	 * Weight unit label shown after every throughput that multiplier has converted.
	 */
	private String weightUnit;
	/** length unit label */
	private String lengthUnit;

	/**
	 * Devices of the selected line in the order of the line's address slots, skipping empty and
	 * unknown addresses; also the monitor that actionPerformed and databaseActionPerformed hold
	 * while they change the list.
	 */
	private final ArrayList<LineDevice> lineDevices;

	/**
	 * English-locale formats with exactly 0, 1, 2 and 3 fraction digits, so nf1 shows 1234.5 as
	 * 1,234.5 whatever the default locale is.
	 */
	private NumberFormat nf0;
	private NumberFormat nf1;
	private NumberFormat nf2;
	private NumberFormat nf3;

	/**
	 * DNSBlender frames that receive each database action and server change this screen receives;
	 * iterated under a lock on the list itself.
	 */
	private final ArrayList<DNSBlender> listeners;

	/**
	 * Blender frames opened from layer clicks, kept so a second click on the same device shows the
	 * existing frame instead of a new one.
	 */
	private ArrayList<DNSBlender> dnsBlenders;

	/** Specific Gravity of the line */
	private XCField lineSGField;

	private XCField gaugeWidthField;
	private JLabel gaugeWidthUnits;
	private XCField lineTargetGaugeField;
	private JLabel lineTargetGaugeUnits;
	private XCField lineCalcYieldField;
	private JLabel lineCalcYieldUnits;

	private XCField sheetWidthField;
	private JLabel sheetWidthUnits;
	private XCField sheetWeightField;
	private JLabel sheetWeightUnits;
	private XCField sheetCalcYieldField;
	private JLabel sheetCalcYieldUnits;

	/**
	 * Material SG editor, created on first use in clickLayerSG and reused after that.
	 */
	private MaterialSGEditor swMaterialsPanel;

	/**
	 * Message box on screen, or null; showMessageBox sets it and messageBoxExit clears it.
	 */
	private MessageBoxPanel mbx;
	/**
	 * Title colour for message boxes, derived from the screen background by Utils.adjustColor and
	 * recomputed when the background setting changes.
	 */
	private Color hdColor;
	/**
	 * Layer in the frame's glass pane that holds the keypad, message boxes and editor panels while
	 * they are open.
	 */
	private ModalGlassPane modalPane;

	/**
	 * True when the line's specific gravity setting is 0; device SGs are then computed from recipe
	 * materials instead of taken as entered values.
	 */
	private boolean autoCalcSG;

	/**
	 * Set when the operator types the line SG; while it is set, shadow blender updates leave
	 * lineSGValue alone. clearScreen resets it.
	 */
	private boolean overrideLineSG;
	/**
	 * Per-device flags indexed like lineDevices, marking SGs the operator entered; recipe SGs
	 * computed on updates do not overwrite a flagged device.
	 */
	private boolean[] overrideMachineSGs;
	/**
	 * True when the line's width type is 1; the width is then doubled in every yield and gauge
	 * calculation.
	 */
	private boolean layFlat;

	private JPanel trimControlPanel;
	private XCField trimValueLabel;
	private JPanel lockPanel;
	private JButton autoButton;
	private JButton manualButton;

	/**
	 * Whether the Auto/Manual lock panel is shown; set when the master device's LTP parameter is
	 * 10000 or more.
	 */
	private boolean lockControl = false;
	/**
	 * Gauge and sheet control choose the yield calculator card and change how percents and
	 * throughputs are split; both are read from the server at construction and updated by SETUP
	 * events.
	 */
	private boolean gaugeControl = false;
	private boolean sheetControl = false;
	/**
	 * Shows the trim panel and lets a click on the trim value open the trim editor.
	 */
	private boolean trimControl = false;

	/**
	 * Trim in percent and the device it is aimed at; -1 names no device, so trimThroughput then
	 * scales every device alike.
	 */
	private double trimPct;
	private int trimPrimaryId = -1;

	/**
	 * Whether the layer offset field of each device panel is visible.
	 */
	private boolean useLayerOffsets;

	/**
	 * The target gauge and both widths are stored in metric units whatever the display unit,
	 * microns for the gauge and millimetres for the widths; their setters convert only for
	 * display.
	 */
	private float targetGauge;
	private float gaugeWidth;
	private float sheetWidth;
	/**
	 * Sheet weight per square metre; setSheetWeight shows it per square foot when wtUnit is 0 or
	 * 2.
	 */
	private float sheetWeight;
	/**
	 * Line voltage in hundredths of a volt, so 5.25 V is kept as 525; read from the TCV parameter
	 * and shown capped at 10 V.
	 */
	private int lineVoltage;
	/**
	 * Line SG used in the yield and gauge calculations; computed from the device SGs unless the
	 * operator enters it.
	 */
	private double lineSGValue;

	/**
	 * The line's three rule values from LineData; under gauge control setLineYield sends a target
	 * yield only when the third one equals 1.
	 */
	private final int[] lineRules = new int[3];

	/**
	 * Action commands that tell the combo apart from the Auto and Manual buttons in
	 * actionPerformed.
	 */
	private static final String LINES = "lines";
	private static final String LINE_LOCK = "lineLock";
	private static final String LINE_UNLOCK = "lineUnlock";

	/**
	 * Builds the frame, reads server defaults and colours, creates every fixed panel and hides the
	 * line-specific ones until a line is chosen. The combo is still empty here; loadLines fills it
	 * when setRemoteServer gets a valid connection.
	 */
	public DNSScreen(ServerConnection connection, String title)
	{
		// Resizable, closable, maximizable and iconifiable internal frame.
		super(title, true, true, true, true);
		this.connection = connection;
		eventMonitor = G2Client.get().getEventMonitor();
		// The glass pane gets a null layout, so the modal pane and its popups are placed by
		// explicit bounds.
		JPanel panel = (JPanel)getGlassPane();
		panel.setLayout(null);
		modalPane = new ModalGlassPane();
		panel.add(modalPane);
		// The modal pane is registered for this frame's component and internal frame events, so it
		// hears resizes and activation changes.
		addComponentListener(modalPane);
		addInternalFrameListener(modalPane);

		listeners = new ArrayList<DNSBlender>();
		lineDevices = new ArrayList<LineDevice>();
		dnsBlenders = new ArrayList<DNSBlender>();

		nf0 = NumberFormat.getInstance(Locale.ENGLISH);
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);

		nf1 = NumberFormat.getInstance(Locale.ENGLISH);
		nf1.setMinimumFractionDigits(1);
		nf1.setMaximumFractionDigits(1);

		nf2 = NumberFormat.getInstance(Locale.ENGLISH);
		nf2.setMinimumFractionDigits(2);
		nf2.setMaximumFractionDigits(2);
		
		nf3 = NumberFormat.getInstance(Locale.ENGLISH);
		nf3.setMinimumFractionDigits(3);
		nf3.setMaximumFractionDigits(3);

		// The unit has to be set before any display text is built, because units and multiplier
		// feed every formatted throughput and yield.
		initWtUnit(G2Client.get().getWeightUnit());

		// Reads the gauge, trim, layer offset and sheet flags now, so later panel building and
		// line switches see the server values.
		getServerDefaults(connection);

		// c[0] becomes the body background and the source of hdColor, c[1] the foreground of the
		// right panel labels.
		Color[] c = G2Client.get().getColors(
			new int[] { SetupKey.DNSSCREEN_BG, // Header Background
				SetupKey.DNSSCREEN_FG// Header Foreground
			},
			new int[] {
				SetupData.DNSSCREEN_BG, // DN screen background
				SetupData.DNSSCREEN_FG // DN screen foreground
			});
		hdColor = Utils.adjustColor(c[0]);
		// The per-layer arrays have to exist before any line builds its panels and fills them.
		layerIDLabels = new JLabel[MAX_DEVICE_PANELS];
		descriptionLabel = new JLabel[MAX_DEVICE_PANELS];
		layerSGLabels = new JLabel[MAX_DEVICE_PANELS];
		layerIDFields = new XCField[MAX_DEVICE_PANELS];
		layerVoltageFields = new XCField[MAX_DEVICE_PANELS];
		layerPercentFields = new XCField[MAX_DEVICE_PANELS];
		layerPercentTargetFields = new XCField[MAX_DEVICE_PANELS];
		layerOffsetFields = new XCField[MAX_DEVICE_PANELS];
		layerThruputFields = new XCField[MAX_DEVICE_PANELS];
		layerSGFields = new XCField[MAX_DEVICE_PANELS];
		layerIcons = new JLabel[MAX_DEVICE_PANELS];
		percentTag = new PercentageTag[MAX_DEVICE_PANELS];
		percentYieldTag = new PercentYieldTag[MAX_DEVICE_PANELS];
		// Now start laying out the window

		JPanel bodyPanel = new JPanel(new GridBagLayout());
		bodyPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		bodyPanel.setBackground(c[0]);
		bodyPanel.setForeground(c[1]);

		// Body grid: middle panel in column 2, a stretching spacer in 3 and the right panel in 4;
		// createDevicePanels later puts the device column in 0 and the canvas in 1.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.weighty = 1;
		bodyPanel.add(createMiddlePanel(), gbc);

		// spacer panel to move the right side panel over to the right edge.
		JPanel spacer = new JPanel();
		spacer.setOpaque(false);
		gbc = new GridBagConstraints();
		gbc.gridx = 3;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		bodyPanel.add(spacer, gbc);

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.gridx = 4;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.weightx = 0;
		gbc.weighty = 1;
		bodyPanel.add(createRightPanel(c[1]), gbc);
		setContentPane(bodyPanel);

		// Everything line-specific starts hidden; switchLine, resetDSFields and doSetupAction show
		// what the selected line needs.
		lockPanel.setVisible(false);
		imageLabel.setVisible(false);
		lineThroughputPanel.setVisible(false);
		lineControlPanel.setVisible(false);
		trimControlPanel.setVisible(false);
		lineModeLabel.setVisible(false);
		yieldCalculatorPanel.setVisible(false);

		// The combo listener is added only after every panel exists, so a selection event always
		// finds the fields it updates.
		lines.setActionCommand(LINES);
		lines.addActionListener(this);

		// Registers for database actions; the adapter below drops the registration on close and
		// adds it again on activation.
		G2Client.get().addDatabaseListener(this);
		// A closed screen stops listening; G2Client shows the same frame again later, and
		// activating it registers it anew.
		addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameClosed(InternalFrameEvent e) {
				G2Client.get().removeDatabaseListener(DNSScreen.this);
			}

			@Override
			public void internalFrameActivated(InternalFrameEvent e) {
				G2Client.get().addDatabaseListener(DNSScreen.this);
			}
		});
	}

	/**
	 * Stacks the middle column around the line image: the lock panel above the throughput panel,
	 * both above the image, the trim panel below it and the mode label at the bottom centre.
	 */
	private LayoutManager middleManager = new LayoutManager()
	{

		@Override
		public void addLayoutComponent(String name, Component comp)
		{
		}

		@Override
		public void removeLayoutComponent(Component comp)
		{
		}

		@Override
		public Dimension preferredLayoutSize(Container parent)
		{
			// Width follows the throughput panel; height is whatever the parent already has, so
			// the body grid decides it.
			Dimension p = lineThroughputPanel.getPreferredSize();
			Insets ins = parent.getInsets();
			return new Dimension(ins.left + p.width + ins.right, parent.getHeight());
		}

		@Override
		public Dimension minimumLayoutSize(Container parent)
		{
			return preferredLayoutSize(parent);
		}

		// Order matters here: each panel is placed relative to one placed before it, starting from
		// the vertically centred image.
		@Override
		public void layoutContainer(Container parent)
		{
			// ImageLabel
			Dimension p = imageLabel.getPreferredSize();
			// Centres the image vertically: a 600 high parent and a 200 high image put it at y
			// 200.
			int y = (parent.getHeight() - p.height) / 2;
			imageLabel.setBounds(0, y, parent.getWidth(), p.height);

			// Line Throughput Panel
			p = lineThroughputPanel.getPreferredSize();
			// Directly above the image with a 10 pixel gap.
			y = imageLabel.getY() - p.height - 10;
			lineThroughputPanel.setBounds(0, y, parent.getWidth(), p.height);

			// Lock Panel
			p = lockPanel.getPreferredSize();
			y = lineThroughputPanel.getY() - p.height - 10;
			lockPanel.setBounds(0, y, parent.getWidth(), p.height);

			// Trim Control Panel
			p = trimControlPanel.getPreferredSize();
			// Directly below the image with a 10 pixel gap.
			y = imageLabel.getY() + imageLabel.getHeight() + 10;
			trimControlPanel.setBounds(0, y, parent.getWidth(), p.height);

			// Line Mode Label
			p = lineModeLabel.getPreferredSize();
			int x = (parent.getWidth() - p.width) / 2;
			// 5 pixels above the bottom edge and centred horizontally.
			y = parent.getHeight() - p.height - 5;
			lineModeLabel.setBounds(x, y, p.width, p.height);
		}
	};

	/**
	 * Creates the middle column's parts and stores them in fields, because middleManager and the
	 * visibility changes elsewhere reach them by field.
	 */
	private JPanel createMiddlePanel()
	{
		JPanel mpanel = new JPanel(middleManager);
		mpanel.setOpaque(false);
		lockPanel = createLockPanel();
		mpanel.add(lockPanel);
		lineThroughputPanel = createThroughputPanel();
		mpanel.add(lineThroughputPanel);
		// The line image; switchLine shows it for a real line and hides it for the placeholder.
		ImageIcon icon = new ImageIcon(getClass().getResource("/icons/DNS.png"));
		imageLabel = new JLabel(icon);
		mpanel.add(imageLabel);
		trimControlPanel = createTrimPanel();
		mpanel.add(trimControlPanel);
		lineModeLabel = new JLabel();
		lineModeLabel.setFont(G2Prefs.LABEL_FONT);
		mpanel.add(lineModeLabel);
		return mpanel;
	}

	/**
	 * Right column: line combo on top, the yield calculator cards under it, the line control panel
	 * further down, with two spacers taking 0.8 and 1 of the spare height.
	 */
	private JPanel createRightPanel(Color fg)
	{
		JPanel rightPanel = new JPanel(new GridBagLayout());
		rightPanel.setOpaque(false);

		JLabel label = new JLabel(getMsg("Lines"), SwingConstants.RIGHT);
		label.setFont(G2Prefs.LABEL_FONT);
		label.setForeground(fg);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.insets = new Insets(0, 0, 0, 3);
		rightPanel.add(label, gbc);

		lines = new JComboBox<>();
		lines.setFont(G2Prefs.LABEL_FONT);
		lines.setBackground(Color.WHITE);
		lines.setForeground(getForeground());

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.FIRST_LINE_END;
		rightPanel.add(lines, gbc);

		JPanel topPanel = new JPanel(new GridBagLayout());
		topPanel.setOpaque(false);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.FIRST_LINE_END;
		topPanel.add(rightPanel, gbc);

		// Gauge and sheet cards shown one at a time; showYieldCalculator picks the card and
		// decides whether the panel is visible.
		yieldCalculatorPanel = new JPanel(new CardLayout());
		JPanel gaugePanel = createGaugeControlPanel();
		yieldCalculatorPanel.add(gaugePanel, GAUGE_PANEL);
		JPanel sheetPanel = createSheetControlPanel();
		yieldCalculatorPanel.add(sheetPanel, SHEET_PANEL);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.insets = new Insets(10, 0, 0, 0);
		topPanel.add(yieldCalculatorPanel, gbc);

		gbc = new GridBagConstraints();
		JLabel spacer = new JLabel();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.weighty = 0.8;
		gbc.gridheight = 1;
		topPanel.add(spacer, gbc);

		// The line control panel sits between the two spacers, so it floats in the lower part of
		// the column.
		lineControlPanel = createDSPanel();
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.LINE_END;
		topPanel.add(lineControlPanel, gbc);

		gbc = new GridBagConstraints();
		spacer = new JLabel();
		gbc.gridx = 0;
		gbc.gridy = 4;
		gbc.weighty = 1;
		gbc.gridheight = 1;
		topPanel.add(spacer, gbc);

		return topPanel;
	}

	/**
	 * Builds the line control grid: column 0 labels, column 1 targets, column 2 actual values,
	 * column 3 units. The voltage and gauge rows have no target field.
	 */
	private JPanel createDSPanel()
	{
		JLabel targetLabel = createLabel(getMsg("Target"), SwingConstants.LEADING);
		JLabel actualLabel = createLabel(getMsg("Actual"), SwingConstants.LEADING);

		lineVoltageLabel = createLabel(getMsg("Voltage"), SwingConstants.TRAILING);

		// The voltage field sits in the actual column but is clickable; keyOKButton_Clicked sends
		// its value as TCV or as downstream voltage depending on the line mode.
		lineVoltageField = new XCField("", SwingConstants.TRAILING);
		lineVoltageField.setMinimumSize(new Dimension(70, 20));
		lineVoltageField.setPreferredSize(new Dimension(70, 20));
		lineVoltageField.addMouseListener(this);

		lineVoltageUnits = createLabel(getMsg("volts"), SwingConstants.LEADING);

		JLabel speedLabel = createLabel(getMsg("Line Speed"), SwingConstants.TRAILING);

		lineSpeedField = new LineSpeed();
		lineSpeedField.setFont(G2Prefs.LABEL_FONT);
		lineSpeedField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		lineSpeedField.setHorizontalAlignment(SwingConstants.RIGHT);
		lineSpeedField.setMinimumSize(new Dimension(70, 20));
		lineSpeedField.setPreferredSize(new Dimension(70, 20));

		lineTargetSpeedField = new XCField("", SwingConstants.TRAILING);
		lineTargetSpeedField.setMinimumSize(new Dimension(70, 20));
		lineTargetSpeedField.setPreferredSize(new Dimension(70, 20));
		lineTargetSpeedField.addMouseListener(this);

		lineSpeedUnits = createLabel("", SwingConstants.LEADING);

		JLabel yieldLabel = createLabel(getMsg("Yield"), SwingConstants.TRAILING);

		lineYieldField = new YieldTag();
		lineYieldField.setFont(G2Prefs.LABEL_FONT);
		lineYieldField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		lineYieldField.setHorizontalAlignment(SwingConstants.RIGHT);
		lineYieldField.setMinimumSize(new Dimension(70, 20));
		lineYieldField.setPreferredSize(new Dimension(70, 20));

		lineTargetYieldField = new XCField("", SwingConstants.TRAILING);
		lineTargetYieldField.setMinimumSize(new Dimension(70, 20));
		lineTargetYieldField.setPreferredSize(new Dimension(70, 20));
		lineTargetYieldField.addMouseListener(this);

		lineYieldUnits = createLabel("", SwingConstants.LEADING);

		lineGaugeLabel = createLabel(getMsg("Gauge"), SwingConstants.TRAILING);

		lineGaugeField = new XCField("", SwingConstants.TRAILING);
		lineGaugeField.setMinimumSize(new Dimension(70, 20));
		lineGaugeField.setPreferredSize(new Dimension(70, 20));

		lineGaugeUnits = createLabel("", SwingConstants.LEADING);

		// Row 0 holds the Target and Actual headings over columns 1 and 2.
		JPanel dsPanel = new JPanel(new GridBagLayout());
		dsPanel.setBackground(BLUE);
		dsPanel.setBorder(BorderFactory.createLineBorder(Color.BLUE));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(0, 0, 2, 3);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 0;
		dsPanel.add(targetLabel, gbc);
		gbc.gridx = 2;
		dsPanel.add(actualLabel, gbc);

		gbc.insets = new Insets(0, 0, 2, 3);
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		dsPanel.add(lineVoltageLabel, gbc);
		gbc.gridx = 2;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		dsPanel.add(lineVoltageField, gbc);
		gbc.gridx = 3;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		dsPanel.add(lineVoltageUnits, gbc);

		gbc.insets = new Insets(2, 0, 3, 3);
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		dsPanel.add(speedLabel, gbc);
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.gridx = 2;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		dsPanel.add(lineSpeedField, gbc);
		gbc.insets = new Insets(2, 0, 3, 3);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0;
		gbc.gridx = 1;
		dsPanel.add(lineTargetSpeedField, gbc);
		gbc.gridx = 3;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		dsPanel.add(lineSpeedUnits, gbc);

		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.weightx = 0;
		gbc.gridwidth = 1;
		gbc.weighty = 1;
		dsPanel.add(yieldLabel, gbc);
		gbc.gridx = 2;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		dsPanel.add(lineYieldField, gbc);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 1;
		dsPanel.add(lineTargetYieldField, gbc);
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 3;
		dsPanel.add(lineYieldUnits, gbc);

		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.gridx = 0;
		gbc.gridy = 4;
		gbc.weightx = 0;
		gbc.gridwidth = 1;
		gbc.weighty = 1;
		dsPanel.add(lineGaugeLabel, gbc);
		gbc.gridx = 2;
		dsPanel.add(lineGaugeField, gbc);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 3;
		dsPanel.add(lineGaugeUnits, gbc);

		return dsPanel;
	}


    /**
     * Label above the total throughput display; the fixed 163 by 20 size keeps this panel's width,
     * which middleManager uses as the column width, from changing with the text.
     */
    private JPanel createThroughputPanel()
    {
        JLabel lbl = new JLabel(getMsg("Total Throughput"));
        lbl.setFont(G2Prefs.LABEL_FONT);

        lineThruputField = new TotalThruput();
        lineThruputField.setFont(G2Prefs.LABEL_FONT);
        lineThruputField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        lineThruputField.setMaximumSize(new Dimension(163, 20));
        lineThruputField.setMinimumSize(new Dimension(163, 20));
        lineThruputField.setPreferredSize(new Dimension(163, 20));
        // A click on the total opens a keypad only when all devices are locked and the line is in
        // EXTRUSION or YIELD_D mode.
        lineThruputField.addMouseListener(this);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();

        gc.insets = new Insets(0, 0, 5, 5);
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.fill = GridBagConstraints.NONE;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 1;
        gc.gridheight = 1;
        gc.weightx = 0;
        gc.weighty = 0;

        panel.add(lbl, gc);

        gc.insets = new Insets(0, 0, 5, 5);
        gc.gridx = 0;
        gc.gridy = 1;
        gc.gridwidth = 1;
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.fill = GridBagConstraints.NONE;

        panel.add(lineThruputField, gc);

        return panel;
    }

    /**
     * Gauge calculator card: line SG, gauge width and target gauge, from which updateDSFields
     * computes a calculated yield.
     */
    private JPanel createGaugeControlPanel()
    {
        final int GAUGE_FLD_WIDTH = 70;

        JLabel specificGravityLabel = createLabel(getMsg("Specific Gravity"), JLabel.TRAILING);
        XCField field = new XCField("", JTextField.TRAILING);
        // The line SG is shown in red; a click on it opens a keypad only when noDeviceSG finds no
        // layer SG above 0.
        field.setForeground(Color.RED);
        field.setMinimumSize(new Dimension(GAUGE_FLD_WIDTH, 20));
        field.setPreferredSize(new Dimension(GAUGE_FLD_WIDTH, 20));
        field.addMouseListener(this);
        lineSGField = field;

        JLabel units1 = new JLabel();
        units1.setText("<html>" + getMsg("g/cm") + "<sup>3</sup></html>");
        units1.setFont(G2Prefs.LABEL_FONT);

        JLabel widthLabel = createLabel(getMsg("Width"), JLabel.TRAILING);
        field = new XCField("", JTextField.TRAILING);
        // The width and gauge fields start green and open keypads on click; updateDSFields turns
        // the width white while all devices are locked.
        field.setBackground(Color.GREEN);
        field.setMinimumSize(new Dimension(GAUGE_FLD_WIDTH, 20));
        field.setPreferredSize(new Dimension(GAUGE_FLD_WIDTH, 20));
        field.addMouseListener(this);
        gaugeWidthField = field;
        gaugeWidthUnits = createLabel("", JLabel.LEADING);

        JLabel gaugeLabel = createLabel(getMsg("Gauge"), JLabel.TRAILING);
        field = new XCField("", JTextField.TRAILING);
        field.setBackground(Color.GREEN);
        field.setMinimumSize(new Dimension(GAUGE_FLD_WIDTH, 20));
        field.setPreferredSize(new Dimension(GAUGE_FLD_WIDTH, 20));
        field.addMouseListener(this);
        lineTargetGaugeField = field;

        lineTargetGaugeUnits = createLabel("", JLabel.LEADING);

        JLabel calcYieldLabel = createLabel(getMsg("Calculated Yield"), JLabel.LEADING);

        // No mouse listener: the calculated yield is display only.
        field = new XCField("", JTextField.TRAILING);
        field.setMinimumSize(new Dimension(GAUGE_FLD_WIDTH, 20));
        field.setPreferredSize(new Dimension(GAUGE_FLD_WIDTH, 20));
        lineCalcYieldField = field;
        lineCalcYieldUnits = createLabel("", JLabel.LEADING);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(BLUE);
        panel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        GridBagConstraints gc = new GridBagConstraints();
        final int TOP = 5;
        final int BTM = 5;
        final int LFT = 5;
        final int RHT = 5;

        gc.anchor = GridBagConstraints.EAST;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(TOP, LFT, BTM / 2, RHT / 2);
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weighty = 0;
        gc.gridwidth = 2;
        gc.gridheight = 1;
        panel.add(specificGravityLabel, gc);
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets(TOP, RHT / 2, BTM / 2, RHT / 2);
        gc.gridx = 2;
        gc.gridwidth = 1;
        gc.weightx = 1;
        panel.add(lineSGField, gc);
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(TOP, RHT / 2, BTM / 2, RHT);
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 3;
        gc.weightx = 0;
        panel.add(units1, gc);


        // Calculator icon beside the width and gauge rows, spanning both.
        ImageIcon icon = new ImageIcon(getClass().getResource(CALC_GIF));
        JLabel imgLabel = new JLabel(icon);
        gc.anchor = GridBagConstraints.EAST;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(BTM / 2, LFT, BTM / 2, RHT / 2);
        gc.weighty = 0;
        gc.gridx = 0;
        gc.gridy = 1;
        gc.gridwidth = 1;
        gc.gridheight = 2;

        panel.add(imgLabel, gc);

        gc.anchor = GridBagConstraints.EAST;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(BTM / 2, RHT / 2, BTM / 2, RHT / 2);
        gc.weighty = 0;
        gc.gridx = 1;
        gc.gridy = 1;
        gc.gridwidth = 1;
        gc.gridheight = 1;

        panel.add(widthLabel, gc);

        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridx = 2;
        gc.weightx = 1;

        panel.add(gaugeWidthField, gc);

        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(BTM / 2, RHT / 2, BTM / 2, RHT);
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 3;
        gc.weightx = 0;

        panel.add(gaugeWidthUnits, gc);


        gc.anchor = GridBagConstraints.EAST;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(BTM / 2, RHT / 2, BTM / 2, RHT / 2);
        gc.gridx = 1;
        gc.gridy = 2;
        gc.gridwidth = 1;

        panel.add(gaugeLabel, gc);

        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridx = 2;
        gc.weightx = 1;

        panel.add(lineTargetGaugeField, gc);

        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(BTM / 2, RHT / 2, BTM / 2, RHT);
        gc.anchor = GridBagConstraints.SOUTHWEST;
        gc.gridx = 3;
        gc.weightx = 0;

        panel.add(lineTargetGaugeUnits, gc);


        gc.insets = new Insets(TOP, RHT / 2, BTM, RHT / 2);
        gc.anchor = GridBagConstraints.EAST;
        gc.gridx = 0;
        gc.gridy = 3;
        gc.gridwidth = 2;
        panel.add(calcYieldLabel, gc);

        gc.insets = new Insets(BTM / 2, RHT / 2, BTM, RHT / 2);
        gc.gridwidth = 1;
        gc.gridx = 2;
        gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(lineCalcYieldField, gc);

        gc.insets = new Insets(BTM / 2, RHT / 2, BTM, RHT);
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 3;
        gc.weightx = 0;
        panel.add(lineCalcYieldUnits, gc);

        return panel;
    }

    /**
     * Sheet calculator card: sheet width and weight, whose product updateDSFields shows as the
     * calculated yield.
     */
    private JPanel createSheetControlPanel()
    {
        final int FLD_WIDTH = 70;

        JLabel widthLabel = createLabel(getMsg("Width"), JLabel.TRAILING);
        XCField field = new XCField("", JTextField.TRAILING);
        field.setBackground(Color.GREEN);
        field.setMinimumSize(new Dimension(FLD_WIDTH, 20));
        field.setPreferredSize(new Dimension(FLD_WIDTH, 20));
        field.addMouseListener(this);
        sheetWidthField = field;

        sheetWidthUnits = createLabel("", JLabel.LEADING);

        JLabel weightLabel = createLabel(getMsg("Weight"), JLabel.TRAILING);
        field = new XCField("", JTextField.TRAILING);
        field.setBackground(Color.GREEN);
        field.setMinimumSize(new Dimension(FLD_WIDTH, 20));
        field.setPreferredSize(new Dimension(FLD_WIDTH, 20));
        field.addMouseListener(this);
        sheetWeightField = field;

        sheetWeightUnits = createLabel("", JLabel.LEADING);

        JLabel calcYieldLabel = createLabel(getMsg("Calculated Yield"), JLabel.LEADING);

        field = new XCField("", JTextField.TRAILING);
        field.setMinimumSize(new Dimension(FLD_WIDTH, 20));
        field.setPreferredSize(new Dimension(FLD_WIDTH, 20));
        sheetCalcYieldField = field;
        sheetCalcYieldUnits = createLabel("", JLabel.LEADING);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(BLUE);
        panel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        GridBagConstraints gc = new GridBagConstraints();
        final int TOP = 5;
        final int BTM = 5;
        final int LFT = 5;
        final int RHT = 5;

        gc.anchor = GridBagConstraints.EAST;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(TOP, LFT, BTM / 2, RHT / 2);
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weighty = 0;
        gc.gridwidth = 2;
        gc.gridheight = 1;
        panel.add(widthLabel, gc);
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets(TOP, RHT / 2, BTM / 2, RHT / 2);
        gc.gridx = 2;
        gc.gridwidth = 1;
        gc.weightx = 1;
        panel.add(sheetWidthField, gc);
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(TOP, RHT / 2, BTM / 2, RHT);
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 3;
        gc.weightx = 0;
        panel.add(sheetWidthUnits, gc);

        ImageIcon icon = new ImageIcon(getClass().getResource(CALC_GIF));
        JLabel imgLabel = new JLabel(icon);
        gc.anchor = GridBagConstraints.EAST;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(BTM / 2, LFT, BTM / 2, RHT / 2);
        gc.weighty = 0;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 1;
        gc.gridheight = 2;

        panel.add(imgLabel, gc);

        gc.anchor = GridBagConstraints.EAST;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(BTM / 2, RHT / 2, BTM / 2, RHT / 2);
        gc.weighty = 0;
        gc.gridx = 1;
        gc.gridy = 1;
        gc.gridwidth = 1;
        gc.gridheight = 1;

        panel.add(weightLabel, gc);

        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridx = 2;
        gc.weightx = 1;

        panel.add(sheetWeightField, gc);

        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(BTM / 2, RHT / 2, BTM / 2, RHT);
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 3;
        gc.weightx = 0;

        panel.add(sheetWeightUnits, gc);

        gc.insets = new Insets(TOP, RHT / 2, BTM, RHT / 2);
        gc.anchor = GridBagConstraints.EAST;
        gc.gridx = 0;
        gc.gridy = 2;
        gc.gridwidth = 2;
        panel.add(calcYieldLabel, gc);

        gc.insets = new Insets(BTM / 2, RHT / 2, BTM, RHT / 2);
        gc.gridwidth = 1;
        gc.gridx = 2;
        gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(sheetCalcYieldField, gc);

        gc.insets = new Insets(BTM / 2, RHT / 2, BTM, RHT);
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 3;
        gc.weightx = 0;
        panel.add(sheetCalcYieldUnits, gc);

        return panel;
    }

    /**
     * Trim display below the line image; mouseReleased opens the trim editor from it only when
     * trimControl is set.
     */
    private JPanel createTrimPanel()
    {
        JLabel trimLabel = new JLabel(getMsg("% Trim"), SwingConstants.TRAILING);
        trimLabel.setFont(G2Prefs.LABEL_FONT);

        trimValueLabel = new XCField("", JTextField.TRAILING);
        trimValueLabel.setBackground(Color.GREEN);
        trimValueLabel.setMinimumSize(new Dimension(70, 20));
        trimValueLabel.setPreferredSize(new Dimension(70, 20));
        trimValueLabel.addMouseListener(this);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();

        gc.anchor = GridBagConstraints.LINE_END;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(2, 2, 2, 2);
        gc.weightx = 1;
        panel.add(trimLabel, gc);
        gc.gridx = 1;
        gc.weightx = 0;
        panel.add(trimValueLabel, gc);

        return panel;
    }

    /**
     * Auto and Manual buttons; switchLine and doBlenderUpdate paint green whichever matches the
     * lock state of the line.
     */
    private JPanel createLockPanel()
    {
        JButton auto = new JButton(getMsg("Auto"));
        auto.setBackground(G2Prefs.BUTTON_BG);
        auto.setFont(G2Prefs.BUTTON_FONT);
        // Auto locks the line through LINE_LOCK, Manual unlocks it through LINE_UNLOCK.
        auto.setActionCommand(LINE_LOCK);
        auto.addActionListener(this);
        autoButton = auto;

        JButton man = new JButton(getMsg("Manual"));
        // Manual starts green, the colour for a line that is not fully locked.
        man.setBackground(Color.GREEN);
        man.setFont(G2Prefs.BUTTON_FONT);
        man.setActionCommand(LINE_UNLOCK);
        man.addActionListener(this);
        manualButton = man;

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.BLUE, 2), String.format(" %s ", getMsg("Line Control")), TitledBorder.LEADING, TitledBorder.TOP));

        GridBagConstraints gc = new GridBagConstraints();

        gc.insets = new Insets(2, 2, 2, 2);
        gc.gridx = 1;
        gc.gridy = 0;
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 0;
        panel.add(autoButton, gc);

        gc.gridx = 1;
        gc.gridy = 1;
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 0;

        panel.add(manualButton, gc);

        return panel;
    }

    /**
     * Stores and sends the new target percents and layer offsets of every device, then derives
     * each device's throughput from them and sends it to each locked device, logging each accepted
     * send. percentages are tenths of a percent and offsets hundredths; both arrays are indexed
     * like lineDevices.
     */
    private void sendPercentages(int[] percentages, int[] offsets)
    {
        String lineName = getSelectedLineName();
        for (int i = 0; i < lineDevices.size(); i++) {
            LineDevice ld = lineDevices.get(i);
            int percent = percentages[i];
            ld.setTargetPercent(percent);
            // Tenths of a percent: 255 shows as 25.5.
            layerPercentTargetFields[i].setText(nf1.format(percent / 10.0));
            int offset = offsets[i];
            ld.setLayerOffset(offset);
            // Hundredths: 150 shows as 1.50.
            layerOffsetFields[i].setText(nf2.format(offset / 100.0));
            // A RemoteException for one device is printed and the loop goes on to the next device.
            try {
                connection.server.setPercent(lineName, ld.getId(), percent);
                connection.server.setLayerOffset(lineName, ld.getId(), offset);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }


        // Line total in raw server units, the amount the percents divide.
        double totalThruput = lineThruputField.getDisplayValue().longValue();
        double[] thruputs = new double[lineDevices.size()];
        // Without gauge control each share is of the mass total: 250 tenths of a percent of
        // 1,000,000 gives 250,000.
        if (!gaugeControl) {
            for (int i = 0; i < lineDevices.size(); i++) {
                LineDevice machine = lineDevices.get(i);
                double percent = machine.getTargetPercent() / 1000d;
                thruputs[i] = percent * totalThruput;
            }
        } else {
            // under gauge control the split is by volume, scaled back by each machine's specific gravity
            double totalVolume = 0;
            // Volume is throughput over SG: devices at 600 with SG 0.92 and 400 with SG 1.2 add
            // about 652.2 and 333.3, and a 60.0 percent target then gets 0.6 × 985.5 × 0.92, about
            // 544.
            for (LineDevice machine : lineDevices)
                totalVolume += machine.getThruput() / machine.getSG();

            for (int i = 0; i < lineDevices.size(); i++) {
                LineDevice machine = lineDevices.get(i);
                double percent = machine.getTargetPercent() / 1000d;
                thruputs[i] = percent * totalVolume * machine.getSG();
            }
        }
        for (int i = 0; i < lineDevices.size(); i++) {
            LineDevice machine = lineDevices.get(i);
            // Only locked devices, XC state 1, are sent a throughput; the others keep their
            // current one.
            if (machine.getXCState() != 1) {
                continue;
            }
            try {
                String eventCode = getEventId();
                new ShadowBlender(machine.getId());

                double thruput;
                // The share is trimmed before sending, with the raw line total as corMass; only
                // the trim primary loses the extra amount.
                thruput = trimThroughput(thruputs[i], totalThruput, machine.getId());

                if (sendThroughput(machine, thruput, eventCode)) {
                    // The log shows the untrimmed share in display units, not the trimmed value
                    // that was sent.
                    double grams = thruputs[i] * multiplier;
                    logEvent(eventCode, 3, THRUPUT_GIF, nf2.format(grams), machine.getId());
                } else {
                    showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
                    // The first refused send shows one error and skips the remaining devices; a
                    // RemoteException only skips the device it came from.
                    break;
                }
            } catch (RemoteException re) {
                System.err.println("(DNSScreen:applyButton_Clicked):");
                re.printStackTrace();
            }
        }
    }

    /**
     * Blanks every target percent and offset field and sends 0 for both to the server for each
     * device; server errors are printed and the loop goes on.
     */
    void clearTargetPercents()
    {
        String lineName = getSelectedLineName();
        for (int i = 0; i < lineDevices.size(); i++) {
            LineDevice ld = lineDevices.get(i);
            layerPercentTargetFields[i].setText(null);
            layerOffsetFields[i].setText(null);
            try {
                connection.server.setPercent(lineName, ld.getId(), 0);
                connection.server.setLayerOffset(lineName, ld.getId(), 0);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
    }

    /**
     * Detaches display listeners from the current devices and tags, empties lineDevices and hides
     * every line-specific panel so a new line can be built from scratch. The SG override flags are
     * cleared as well, so a caller that wants them kept has to copy them first, as the LINE update
     * branch of databaseActionPerformed does.
     */
    private void clearScreen()
    {
        for (int i = 0; i < lineDevices.size(); i++) {
            LineDevice machine = lineDevices.get(i);
            machine.removeThruputListener(lineThruputField);
            machine.removeLineSpeedListener(lineSpeedField);

            if (!gaugeControl) {
                machine.removeThruputListener(percentTag[i]);
            }
            lineThruputField.removeTotalThruputListener(percentTag[i]);
            devicePanels[i].setVisible(false);
        }
        // Cleared only after the loop, which still reads devicePanels and tags by each device's
        // index.
        lineDevices.clear();
        lineThruputField.removeYieldListener(lineYieldField);
        lineSpeedField.removeYieldListener(lineYieldField);

        lineSpeedField.setText("");
        lineThruputField.setText("");
        lineVoltageField.setText("");
        lineYieldField.setText("");
        lineTargetSpeedField.setText("");
        lineTargetYieldField.setText("");
        overrideLineSG = false;
        Arrays.fill(overrideMachineSGs, false);
        lockPanel.setVisible(false);

        lineThroughputPanel.setVisible(false);
        imageLabel.setVisible(false);
        trimControlPanel.setVisible(false);
        canvas.setVisible(false);
        lineControlPanel.setVisible(false);
        lineModeLabel.setVisible(false);

        yieldCalculatorPanel.setVisible(false);
    }

    /**
     * Takes one locked device out of throughput control: sends throughput 0 and then the device's
     * stored voltage as XCV, both under one event id. Devices not in XC state 1 are left alone.
     * Only the XCV send is checked: refusal shows an error, success logs an unlock row.
     */
    private void unlockDevice(LineDevice ld)
    {
        if (ld.getXCState() != 1) {
            return;
        }
        try {
            String eventCode = getEventId();
            sendThroughput(ld, 0d, eventCode);

            String param = "XCV";

            if (!connection.server.sendParameter(connection.clientId, ld.getId(), param, ld.getVoltage(), eventCode)) {
                showMessageBox(getMsg("Error"), getMsg("Failed to set voltage"), getMsg("OK"));
            } else {
                JLabel thruputLabel = new JLabel(new ImageIcon(getClass().getResource(THRUPUT_GIF)));
                JLabel icon = new JLabel(new ImageIcon(getClass().getResource(UNLOCK)));
                JLabel idLabel = new JLabel(Integer.toString(ld.getId()));

                eventMonitor.addRow(new KeyCell(new ResponseKey(eventCode, 6)), thruputLabel, icon, idLabel, new StatusCell());
            }
        } catch (RemoteException re) {
            System.err.println("(DNSScreen:unlock):");
            re.printStackTrace();
        }
    }

    /**
     * Applies the throughput editor's result: each device with a true lock flag is locked and each
     * with a false flag unlocked, then each throughput value is sent to its device. Failures are
     * collected and reported after all sends, so one failure does not stop the other devices.
     */
    private void sendThroughputsAndLocks(List<DownloadValue> throughputs, boolean[] lockFlags) {
        // A true entry marks a failed lock, the opposite of what lineLockDevice returns.
        boolean[] boolLineLockResults = new boolean[lockFlags.length];
        Arrays.fill(boolLineLockResults, false);
        // Visits an index only while it lies within both lockFlags and lineDevices.
        for (int devIndex = 0; lockFlags.length > 0 && devIndex < lockFlags.length && devIndex < lineDevices.size(); devIndex++) {
            LineDevice device = lineDevices.get(devIndex);
            if (!lockFlags[devIndex]) {
                unlockDevice(device);
            } else {
                try {
                    String transactionId = getEventId();
                    String lineName = getSelectedLineName();
                    boolLineLockResults[devIndex] = !connection.server.lineLockDevice(connection.clientId, lineName,
                            device.getId(), transactionId);
                    if (!boolLineLockResults[devIndex]) {
                        eventMonitor.addRow(new KeyCell(new ResponseKey(transactionId, 3)),
                                new JLabel(new ImageIcon(getClass().getResource(THRUPUT_GIF))),
                                new JLabel(new ImageIcon(getClass().getResource(LOCK))),
                                new JLabel(Short.toString(device.getId())),
                                new StatusCell());
                    }
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            }
        }
        
        // True also means failure here; values whose id is not on the line keep false.
        boolean[] boolResults = new boolean[throughputs.size()];
        try {
            // Loop through and send all throughputs
            for (int n = 0; n < throughputs.size(); n++) {
                DownloadValue dv = throughputs.get(n);
                // Raw throughput, truncated to a whole number before it is sent.
                long lValue = dv.getValue().longValue();
                LineDevice dev = findDevice(dv.getId());
                if (dev != null) {
                    String transID = getEventId();
                    boolResults[n] = !sendThroughput(dev, lValue, transID);
                    if (!boolResults[n]) {
                        logEvent(transID, 3, THRUPUT_GIF, nf2.format(lValue * multiplier), dv.getId());
                    }
                }
            }
        } catch (RemoteException re) {
            System.err.println("(DNSScreen:downloadThruputButton_Clicked):");
            re.printStackTrace();
        }

        // Let's check to see if any of the new throughput requests failed.
        // If so, notify the user.
        for (boolean isBadResult : boolResults) {
            // A throughput failure shows one message and returns before lock failures are
            // reported.
            if (isBadResult) {
                showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
                return;
            }
        }
        // Same goes for lock
        for (boolean isBadResult : boolLineLockResults) {
            // Each failed lock shows the same throughput error text.
            if (isBadResult) {
                showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
            }
        }
    }

    /**
     * Sends each throughput in list order and logs each accepted one in display units. The first
     * refusal, which includes an id not in lineDevices, shows an error and stops the rest; a
     * RemoteException also stops the rest.
     */
    private void sendThroughputs(List<DownloadValue> throughputs) {
        try {
            for (DownloadValue dv : throughputs) {
                String transactionID = getEventId();
                if (!sendThroughput(dv.getId(), dv.getValue().longValue(), transactionID)) {
                    showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
                    return;
                }
                logEvent(transactionID,
                              3, THRUPUT_GIF,
                              nf2.format(dv.getValue().longValue() * multiplier),
                              dv.getId());
            }
        } catch (RemoteException re) {
            System.err.println("(DNSScreen:sendThroughputs):");
            re.printStackTrace();
        }
    }

    /**
     * Label in the shared label font, coloured with the content pane's foreground at the time of
     * the call.
     */
    private JLabel createLabel(String text, int horizontalAlignment) {
        JLabel lbl = new JLabel(text, horizontalAlignment);
        lbl.setFont(G2Prefs.LABEL_FONT);
        lbl.setForeground(getContentPane().getForeground());
        return lbl;
    }

    /**
     * Builds one panel per device and swaps the device column and canvas in the content pane. It
     * runs after lineDevices holds every device, because each panel's border and voltage row
     * depend on the device's mode, and numDevices has to stay within MAX_DEVICE_PANELS, the size
     * of the per-layer arrays.
     */
    private void createDevicePanels(int numDevices) {
        devicePanels = new JPanel[numDevices];
        GridBagConstraints gbc = new GridBagConstraints();
        // A fresh array, so each device starts with no SG override; the LINE update branch of
        // databaseActionPerformed restores saved overrides afterwards.
        overrideMachineSGs = new boolean[numDevices];
        
        for (int x = 0; x < numDevices; x++) {
            devicePanels[x] = new JPanel(new GridBagLayout());
            XCMode devMode = lineDevices.get(x).getMode();
            // Devices in a yield mode get a thick blue border; doBlenderUpdate turns it red when
            // the line has two or more yield devices.
            if (devMode == XCMode.YIELD_X || 
                        devMode == XCMode.YIELD_T || 
                        devMode == XCMode.YIELD_D) {
                devicePanels[x].setBorder(BorderFactory.createLineBorder(Color.BLUE, 3));
            } else {
                devicePanels[x].setBorder(BorderFactory.createLineBorder(Color.BLACK));
            }
            devicePanels[x].setBackground(BLUE);
            descriptionLabel[x] = new XCField("", 10);
            descriptionLabel[x].setOpaque(false);
            
            layerIDLabels[x] = createLabel(getMsg("ID"), SwingConstants.TRAILING);
            layerIDFields[x] = new XCField("", 10);
            JLabel throughputLabel = createLabel(getMsg("Thruput"),
                    SwingConstants.LEADING);
    
            layerThruputFields[x] = new XCField("", 10);
            layerPercentFields[x] = new XCField("", 0);
            JLabel targetLabel = createLabel(getMsg("Target")+" %",
                    SwingConstants.TRAILING);
            
            layerPercentTargetFields[x] = new XCField("", 0);
            layerPercentTargetFields[x].setBackground(Color.GREEN);
            layerOffsetFields[x] = new XCField("", 0);
            JLabel voltageLabel = createLabel(getMsg("Voltage"), SwingConstants.LEADING);
    
            layerVoltageFields[x] = new XCField("", 10);
            layerSGLabels[x] = createLabel(getMsg("Specific Gravity"), SwingConstants.LEADING);
            layerSGFields[x] = new XCField("", 0);
            layerSGFields[x].setBackground(Color.GREEN);
            layerIcons[x] = new JLabel(new ImageIcon(getClass().getResource(ALARM_OFF_ICON)), SwingConstants.CENTER);
            layerIcons[x].setOpaque(true);
            layerIcons[x].setBackground(BLUE);
    
            // Panel grid: row 0 ID and description, row 1 target percent, voltage and the alarm
            // icon, row 2 offset, percent and throughput, row 3 the SG label and field.
            gbc.anchor = GridBagConstraints.NORTH;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new Insets(1, 1, 1, 1);
            gbc.gridx = 2;
            gbc.gridy = 0;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.gridwidth = 4;
            devicePanels[x].add(descriptionLabel[x], gbc);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.gridwidth = 1;
            devicePanels[x].add(layerIDLabels[x], gbc);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 0;
            gbc.gridx = 1;
            layerIDFields[x].setMinimumSize(new Dimension(45, 21));
            layerIDFields[x].setPreferredSize(new Dimension(45, 21));
            devicePanels[x].add(layerIDFields[x], gbc);
            gbc.gridx = 0;
            gbc.gridy = 1;
            devicePanels[x].add(targetLabel, gbc);
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridx = 1;
            layerPercentTargetFields[x].setPreferredSize(new Dimension(45, 21));
            devicePanels[x].add(layerPercentTargetFields[x], gbc);
            // YIELD_T devices get no voltage label or field on their panel.
            if (devMode != XCMode.YIELD_T) {
                gbc.gridx = 2;
                gbc.fill = GridBagConstraints.NONE;
                devicePanels[x].add(voltageLabel, gbc);
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.gridx = 3;
                layerVoltageFields[x].setMinimumSize(new Dimension(80, 21));
                layerVoltageFields[x].setPreferredSize(new Dimension(80, 21));
                devicePanels[x].add(layerVoltageFields[x], gbc);
            }
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.gridx=4;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            devicePanels[x].add(layerIcons[x], gbc);
    
            gbc.anchor = GridBagConstraints.EAST;
            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.gridwidth = 1;
            gbc.weightx = 1;
            layerOffsetFields[x].setPreferredSize(new Dimension(45, 21));
            devicePanels[x].add(layerOffsetFields[x], gbc);
            // Offset fields exist on every panel but are visible only while layer offsets are on;
            // doSetupAction toggles them later.
            layerOffsetFields[x].setVisible(useLayerOffsets);
            gbc.anchor = GridBagConstraints.EAST;
            gbc.gridx=1;
            gbc.weightx = 0;
            layerPercentFields[x].setPreferredSize(new Dimension(45, 21));
            devicePanels[x].add(layerPercentFields[x], gbc);
            gbc.gridx=2;
            devicePanels[x].add(throughputLabel, gbc);
            gbc.gridx=3;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            layerThruputFields[x].setMinimumSize(new Dimension(110, 21));
            layerThruputFields[x].setPreferredSize(new Dimension(110, 21));
            layerThruputFields[x].setMaximumSize(new Dimension(110, 21));
            devicePanels[x].add(layerThruputFields[x], gbc);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx = 0;
            gbc.gridy = 3;
            gbc.gridwidth = 1;
            gbc.weightx = 1;
            devicePanels[x].add(layerSGLabels[x], gbc);
            gbc.gridx=1;
            gbc.weightx = 0;
            devicePanels[x].add(layerSGFields[x], gbc);
    
            // Every clickable part reports to mouseReleased, which finds the device by the part's
            // index in these arrays.
            layerIcons[x].addMouseListener(this);
            layerIDLabels[x].addMouseListener(this);
            layerIDFields[x].addMouseListener(this);
            layerPercentTargetFields[x].addMouseListener(this);
            layerVoltageFields[x].addMouseListener(this);
            layerThruputFields[x].addMouseListener(this);
            layerSGFields[x].addMouseListener(this);
            layerOffsetFields[x].addMouseListener(this);
        }

        // Add the panels to the main part of the screen
        if (panel4Blenders != null) {
            // The previous device column and canvas are removed first, so repeated line switches
            // do not stack them.
            getContentPane().remove(panel4Blenders);
        }
        if (canvas != null) {
            getContentPane().remove(canvas);
        }
        // Device panels stacked one per grid row in lineDevices order.
        panel4Blenders = new JPanel(new GridBagLayout());
        panel4Blenders.setOpaque(false);
        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.anchor = GridBagConstraints.EAST;
        gbc2.fill = GridBagConstraints.NONE;
        gbc2.weightx = 0;
        gbc2.weighty = 1;
        gbc2.gridx = 0;
        gbc2.gridwidth = 1;
        gbc2.gridheight = 1;
        for (int x = 0; x < numDevices; x++) {
            gbc2.gridy = x;
            panel4Blenders.add(devicePanels[x], gbc2);
        }
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        // A gridheight of 0 is GridBagConstraints.REMAINDER, so the device column runs to the last
        // row.
        gbc.gridheight = 0;
        getContentPane().add(panel4Blenders, gbc);
        // Canvas in column 1, between the device column and the middle panel.
        canvas = new DNSCanvas(devicePanels, imageLabel);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.weighty = 0;
        getContentPane().add(canvas, gbc);
    }

    /**
     * Colour code 1, which initMachine and doBlenderUpdate set for a steady device, gives green; 2
     * gives yellow; any other value gives gray.
     */
    private Color getLayerColor(LineDevice device) {
        Color aColor = Color.GRAY;
        // Turn the layer green or yellow depending on the device color
        int intColor = device.getColor();
        if (intColor == 1) {
            // Good
            aColor = Color.GREEN;
        } else if (intColor == 2) {
            // Good but caution
            aColor = Color.YELLOW;
        }
        return aColor;
    }

    /**
     * True when every device that is not DISABLED is in XC state 1; an empty line counts as all
     * locked. Devices that are off line without being DISABLED carry XC state 2 and so make it
     * false.
     */
    private boolean allDevicesLocked() {
        boolean allLocked = true;
        for (LineDevice device : lineDevices) {
            if ((device.getState() != DeviceState.DISABLED) &&
                    (device.getXCState() != 1)){
                allLocked = false;
            }
        }
        return allLocked;
    }

    /**
     * True when at least one device that is not DISABLED is in XC state 1.
     */
    boolean anyInThroughput() {
        for (LineDevice device : lineDevices) {
            if ((device.getState() != DeviceState.DISABLED) && (device.getXCState() == 1)) return true;
        }
        return false;
    }

    /**
     * Derives the line mode from the device modes: exactly one yield-mode device gives that
     * device's mode, two or more give MULTIPLICITY, none with at least one EXTRUSION device gives
     * EXTRUSION, and anything else gives OFF. Devices in YIELD_D and EXTRUSION give YIELD_D; two
     * in YIELD_X give MULTIPLICITY.
     */
    private XCMode getLineMode() {
        int yieldDevs = 0;
        XCMode mode = XCMode.OFF;
        int extrusionDevs = 0;
        for (LineDevice device : lineDevices) {
            XCMode devMode = device.getMode();
            if (devMode == XCMode.YIELD_D ||
                devMode == XCMode.YIELD_X ||
                devMode == XCMode.YIELD_T) {
                yieldDevs++;
                mode = devMode;
            } else if (devMode == XCMode.EXTRUSION) {
                extrusionDevs++;
            }
        }
        if (yieldDevs > 1) {
            mode = XCMode.MULTIPLICITY;
        } else if (mode == XCMode.OFF && extrusionDevs > 0) {
            mode = XCMode.EXTRUSION;
        }
        return mode;
    }

    /**
     * Id of the first device in a yield mode when the line mode allows a single master, else 0. In
     * EXTRUSION no device is in a yield mode, so the result is 0 there too; callers read 0 as no
     * master.
     */
    short getMasterDeviceId() {
        XCMode mode = getLineMode();
        if (mode != XCMode.MULTIPLICITY &&
               mode != XCMode.OFF &&
               mode != XCMode.RATE) {
            for (LineDevice device : lineDevices) {
                XCMode devMode = device.getMode();
                if (devMode == XCMode.YIELD_D ||
                            devMode == XCMode.YIELD_X ||
                            devMode == XCMode.YIELD_T) {
                    return device.getId();
                }
            }
        }
        return 0;
    }

    /*
        Return the master device of this line, or null if
        the line is in an operating mode where there does
        not exist a master.
     */
    private LineDevice getMasterDevice() {
        short id = getMasterDeviceId();
        for (LineDevice device : lineDevices) {
            if (device.getId() == id) {
                return device;
            }
        }
        return null;
    }

    /**
     * Runs when the message box closes: hides the glass and modal panes and drops the box, so the
     * next showMessageBox starts fresh.
     */
    @Override
    public void messageBoxExit() {
        getGlassPane().setVisible(false);
        modalPane.remove(mbx);
        modalPane.setVisible(false);
        mbx.removeMessageBoxListener(this);
        mbx = null;
    }

    /**
     * Every message box here has one button, so the reply needs no handling.
     */
    @Override
    public void answer(int reply) {}

    /**
     * Sends each voltage from the editor as XCV in hundredths of a volt; a locked device first
     * gets throughput 0 under the same event id. The first refused XCV shows an error and stops
     * the rest, and a RemoteException also stops the rest.
     */
    private void sendVoltages(List<DownloadValue> voltages) {
        try {
            for (DownloadValue dv : voltages) {
                String transactionID = getEventId();
                for (LineDevice device : lineDevices) {
                    if (device.getId() == dv.getId()) {
                        if (device.getXCState() == 1) {
                            sendThroughput(device, 0, transactionID);
                        }
                        break;
                    }
                }
                if (!connection.server.sendParameter(connection.clientId, dv.getId(), "XCV",
                			dv.getValue().intValue(), transactionID)) {
                    showMessageBox(getMsg("Error"), getMsg("Failed to set voltage"), getMsg("OK"));
                    return;
                }
                // Logs the voltage in volts, 525 showing as 5.25.
                eventMonitor.addRow(new KeyCell(new ResponseKey(transactionID, 6)),
                        new JLabel("XCV"),
                        new JLabel(""+(dv.getValue().intValue()/100.0)),
                        new JLabel(""+dv.getId()),
                        new StatusCell());
            }
        } catch (RemoteException e) {
            System.err.println("(DNSScreen:downloadButton_Clicked):");
            e.printStackTrace();
        }
    }

    /**
     * Sends a line voltage from the YIELD_D voltage editor to the master device. The value is
     * already in hundredths, so 1000 (10 V) and above is refused before any call.
     */
    private void sendTCVVoltage(int voltage) {
        if (voltage >= 1000) {
            showMessageBox(getMsg("Error"), getMsg("Invalid voltage value"), getMsg("OK"));
            return;
        }
        try {
            String transID = getEventId();
            if (!connection.server.setDownStreamVoltage(connection.clientId, getMasterDeviceId(), voltage, transID)) {
                showMessageBox(getMsg("Error"), getMsg("Failed to set voltage"), getMsg("OK"));
            } else {
                logEvent(transID, 5, TCV_GIF,
                              Double.toString(voltage / 100.0), getMasterDeviceId());
            }
        } catch (RemoteException re) {
            System.err.println("(DNSScreen:setTCVVoltage)");
            re.printStackTrace();
        }
    }

    /**
     * Computes a yield from line SG, gauge width and target gauge, with newValue replacing the one
     * fieldType names. As a target it goes to the master's target yield; otherwise, when all
     * devices are locked and the yield is positive, it is sent as the line yield for the current
     * mode and logged.
     */
    private void updateYield(double newValue, int fieldType, boolean changeAsTarget) {
        double sgValue = 0;
        double gaugeValue = 0;
        double inGaugeValue = 0;
        // An unknown fieldType leaves all three at 0, so the yield is 0.
        switch (fieldType) {
            case LINE_SG:
                sgValue = newValue;
                gaugeValue = gaugeWidth;
                inGaugeValue = targetGauge;
                break;
            case WIDTH:
                sgValue = lineSGValue;
                gaugeValue = newValue;
                inGaugeValue = targetGauge;
                break;
            case GAUGE:
                sgValue = lineSGValue;
                gaugeValue = gaugeWidth;
                inGaugeValue = newValue;
                break;
        }
        // A lay-flat line counts its width twice.
        if (layFlat) {
            gaugeValue = gaugeValue * 2;
        }
        try {
            // SG in g/cm³ times width in mm times gauge in microns over 1000 gives grams per
            // metre: 0.92 × 1000 × 50 / 1000 = 46.
            double fidValue = (sgValue * gaugeValue * inGaugeValue) / 1000d;
            // For wtUnit 0 and 2 the result becomes per foot: 46 / 3.28084 ≈ 14.02.
            if (wtUnit == 0 || wtUnit == 2) {
                fidValue = fidValue / M_TO_FT;
            }
            // As a target the value goes to the server in tenths, 46.0 as 460, with an empty event
            // id and no log row.
            if (changeAsTarget) {
                lineTargetYieldField.setText(nf2.format(fidValue));
                connection.server.setTargetYield(connection.clientId, getMasterDeviceId(),
                        Math.round(fidValue * 10), "");
            } else if (Double.compare(fidValue, 0.0) > 0) {
                // The line yield is sent only while every device is locked; otherwise nothing is
                // sent and no message appears.
                boolean allLocked = allDevicesLocked();
                if (allLocked) {
                    double yieldValue = fidValue * 10d;
                    String transID = getEventId();
                	String lineName = getSelectedLineName();
                    boolean retVal = false;
                    XCMode mode = getLineMode();
                    // YIELD_D sends the tenths value unrounded under the line name; YIELD_X and
                    // YIELD_T round it and add the master id. Other modes leave retVal false,
                    // which shows the error box.
                    if (mode == XCMode.YIELD_D) {
                        retVal = connection.server.setTargetYield(connection.clientId, lineName, yieldValue,
                                transID);
                    } else if (mode == XCMode.YIELD_X ||
                            mode == XCMode.YIELD_T) {
                        retVal = connection.server.setLineYield(connection.clientId, lineName, getMasterDeviceId(),
                                Math.round(yieldValue), transID);
                    }
                    if (!retVal) {
                        showMessageBox(getMsg("Error"), getMsg("Failed to send new yield"), getMsg("OK"));
                    } else {
                        logEvent(transID, 4, YIELD_GIF,
                                nf2.format(fidValue), getMasterDeviceId());
                    }
                }
            }
        } catch (RemoteException e) {
            System.err.println("(DNSScreen:setYield):");
            e.printStackTrace();
        }
    }

    /**
     * 2.0 mil becomes 50.8 microns; metric input passes through unchanged.
     */
    private float calcTargetGauge(float value) {
        // Convert from mil to microns when the user setting is in mil
        float convertedValue = value;
        if (wtUnit == 0 || wtUnit == 2) {
            convertedValue = value * 25.4F;
        }
        return convertedValue;
    }

    /**
     * Stores the gauge in microns and shows it in microns or, for wtUnit 0 and 2, in mil with one
     * decimal, 50.8 microns showing as 2.0.
     */
    private void setTargetGauge(float value) {
        targetGauge = value;
        if (wtUnit != 0 && wtUnit != 2) {
            lineTargetGaugeField.setText(nf1.format(targetGauge));
            lineTargetGaugeUnits.setText(getMsg("microns"));
        } else {
            double value2 = targetGauge / 25.4;
            lineTargetGaugeField.setText(nf1.format(value2));
            lineTargetGaugeUnits.setText(getMsg("mil"));
        }
    }

    /**
     * 40 inches becomes 1016 mm; metric input passes through unchanged.
     */
    private float calcTargetWidth(float value) {
        float convertedValue = value;
        // Convert from inches to mm when the user setting is in inches
        if (wtUnit == 0 || wtUnit == 2) {
            convertedValue = value * 25.4F;
        }
        return convertedValue;
    }

    /**
     * Stores millimetres; imperial display is inches with two decimals, 1016 mm showing as 40.00,
     * and metric display is whole millimetres.
     */
    private void setGaugeWidth(float value) {
        gaugeWidth = value;
        if (wtUnit != 0 && wtUnit != 2) {
            gaugeWidthField.setText(nf0.format(gaugeWidth));
            gaugeWidthUnits.setText(getMsg("mm"));
        } else {
            double value2 = gaugeWidth / 25.4;
            gaugeWidthField.setText(nf2.format(value2));
            gaugeWidthUnits.setText(getMsg("in"));
        }
    }

    /**
     * Same conversion and display rule as setGaugeWidth, for the sheet width.
     */
    private void setSheetWidth(float value) {
        sheetWidth = value;
        if (wtUnit != 0 && wtUnit != 2) {
            sheetWidthField.setText(nf0.format(sheetWidth));
            sheetWidthUnits.setText(getMsg("mm"));
        } else {
            double value2 = sheetWidth / 25.4;
            sheetWidthField.setText(nf2.format(value2));
            sheetWidthUnits.setText(getMsg("in"));
        }
    }

    /**
     * Turns a per-square-foot entry into per square metre for wtUnit 0 and 2: 10 becomes about
     * 107.64.
     */
    private float calcSheetWeight(float value) {
        float convertedValue = value;
        if (wtUnit == 0 || wtUnit == 2) {
            convertedValue = value * 10.76391F;
        }
        return convertedValue;
    }

    /**
     * Stores the metric weight, then shows it per square foot or metre with one decimal, 107.64
     * showing as 10.0 in imperial units.
     */
    private void setSheetWeight(float value) {
        sheetWeight = value;
        // Check the units.
        // Convert and display
        // per square length unit depending on the user setting
        double value2 = sheetWeight;
        if (wtUnit == 0 || wtUnit == 2) {
            value2 = sheetWeight / 10.7639111056;
        }
        sheetWeightField.setText(nf1.format(value2));
        sheetWeightUnits.setText("<html>" + getMsg("grs") + "/" + lengthUnit + "<sup>2</sup></html>");
    }

    /**
     * Removes the keypad from the modal pane and hides the pane; with no keypad open it only hides
     * the pane.
     */
    private void disposeKeypad() {
        if (keypad != null) {
            keypad.setVisible(false);
            keypad.removeListener(this);
            modalPane.remove(keypad);
            keypad = null;
        }
        modalPane.setVisible(false);
    }

    @Override
    public void keyExitButton_Clicked() {
        disposeKeypad();
    }

	/**
	 * Keypad confirm: closes the keypad, routes the value by the field the keypad was opened for
	 * and refreshes the line fields. A handler returning false, because the operator declined the
	 * confirmation or the send failed, ends the method before the refresh.
	 */
	@Override
	public void keyOKButton_Clicked(IXCField field, double value) {
		disposeKeypad();

		// Name of the selected line, used by every line-level server call below.
		final String lineId = getSelectedLineName();

		/* send to server */
		if (field == lineThruputField) {
			if (!setTotalThroughput(lineId, value))
				return;
		} else if (field == lineTargetSpeedField) {
			if (!setLineSpeed(lineId, value))
				return;
		} else if (field == lineTargetYieldField) {
			if (!setLineYield(lineId, value))
				return;
		} else if (field == lineVoltageField) {
			// In YIELD_T the value goes out as the master's TCV parameter; in other modes as a
			// downstream voltage.
			if (getLineMode() == XCMode.YIELD_T) {
				if (!setTCV(value))
					return;
			} else {
				if (!setVoltage(value))
					return;
			}
		} else if (field == gaugeWidthField) {
			// The width, gauge and sheet handlers return nothing, so the refresh below always
			// follows them.
			applyGaugeWidth(lineId, value);
		} else if (field == lineTargetGaugeField) {
			setGauge(lineId, value);
		} else if (field == sheetWidthField) {
			applySheetWidth(lineId, value);
		} else if (field == sheetWeightField) {
			applySheetWeight(lineId, value);
		} else if (Arrays.asList(layerSGFields).contains(field)) {
			// Layer SG fields are recognised by identity in layerSGFields.
			setSpecificGravity(lineId, (XCField) field, value);
		}

		// A separate test, since the line SG field is not in the chain above; the value is stored
		// and shown but not sent to the server.
		if (field == lineSGField) {
			/*
			 * the user entered the line sg directly, which overrides the
			 * calculated value
			 */
			lineSGValue = value;
			overrideLineSG = true;
			lineSGField.setText(nf3.format(value));
		}

		// Recomputes gauge, yield, speed and voltage displays from the stored values the handlers
		// above have just changed.
		updateDSFields();
	}

	/**
	 * Shows a layer percent with one decimal, 25.04 as 25.0.
	 */
	private void showLayerPercent(int i, double percent) {
		layerPercentFields[i].setText(nf1.format(percent));
	}

	/**
	 * Converts, stores and shows the target gauge, then sends it in microns; a RemoteException is
	 * only printed.
	 */
	private void setGauge(final String lineId, double value) {
		setTargetGauge(calcTargetGauge((float) value));
		try {
			connection.server.setTargetGauge(lineId, targetGauge);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern for the gauge width in millimetres.
	 */
	private void applyGaugeWidth(final String lineId, double value) {
		setGaugeWidth(calcTargetWidth((float) value));
		try {
			connection.server.setLineGaugeWidth(lineId, gaugeWidth);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern for the sheet width in millimetres.
	 */
	private void applySheetWidth(final String lineId, double value) {
		setSheetWidth(calcTargetWidth((float) value));
		try {
			connection.server.setLineSheetWidth(lineId, sheetWidth);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sheet weight goes to the server per square metre.
	 */
	private void applySheetWeight(final String lineId, double value) {
		setSheetWeight(calcSheetWeight((float) value));
		try {
			connection.server.setLineSheetWeight(lineId, sheetWeight);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies an operator-entered SG to one layer: stores it, sends it in thousandths, recomputes
	 * the line's total volume and SG, and, when all devices are locked and every enabled device
	 * has an SG and a percent, resends that layer's throughput through calcSpecGrPerBlender.
	 */
	private void setSpecificGravity(final String lineId, XCField field,
			double value) {
		// The field's index is the device's index in lineDevices; a field outside layerSGFields
		// changes nothing.
		int fieldIndex = Arrays.asList(layerSGFields)
				.indexOf(field);
		if (fieldIndex < 0) {
			return;
		}

		lineDevices.get(fieldIndex).setSG(value);

		/*
		 * only a positive SG overrides the machine value
		 */
		overrideMachineSGs[fieldIndex] = (value > 0);

		percentYieldTag[fieldIndex].setSpecificGravity(value);

		double totalVolume = 0;
		double lineSG = 0;
		boolean samePercent = false;
		boolean invalidSG = false;
		double[] sgs = new double[lineDevices.size()];
		double[] percents = new double[lineDevices.size()];
		// One pass over the enabled devices collects SGs and target fractions and sums volume and
		// fraction-weighted SG.
		for (int i = 0; i < lineDevices.size(); i++) {
			LineDevice device = lineDevices.get(i);
			/*
			 * don't compute disabled devices
			 */
			if (device.getState() == DeviceState.DISABLED) {
				continue;
			}
			sgs[i] = device.getSG();
			// Without a server target the fraction comes from the displayed percent, 25.0 giving
			// 0.25; a server target of 250 tenths also gives 0.25.
			if (device.getTargetPercent() <= 0) {
				final double userInput = parseNumber(layerPercentFields[i]
						.getText());
				percents[i] = userInput / 100;
			} else {
				percents[i] = (double) device.getTargetPercent() / 1000;
			}

			// Devices with SG 0 add nothing to the sums and set invalidSG.
			if (sgs[i] != 0) {
				totalVolume += device.getThruput() / sgs[i];
				lineSG += percents[i] * sgs[i];
			}

			/*
			 * a few boolean flags to remember the states of line devices -- use
			 * or not use them later
			 */
			if (sgs[i] == 0) {
				invalidSG = true;
			}
			if (percents[i] == 0) {
				samePercent = true;
			}
		}

		// The field shows the entered value with three decimals before the server call, whatever
		// the call's outcome.
		field.setText(nf3.format(value));

		/* send to server */
		try {
			// Sent in thousandths: 0.925 becomes 925.
			connection.server.setLayerSG(lineId, lineDevices.get(fieldIndex)
					.getId(), (int) (1000 * value));
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// Any enabled device with SG 0 or fraction 0 blocks the throughput resend; disabled
		// devices are skipped before the flags are set, so they never block it.
		if (allDevicesLocked() && !samePercent && !invalidSG) {
			if (value != 0 && sgs[fieldIndex] != 0 && percents[fieldIndex] != 0) {
				calcSpecGrPerBlender(value, fieldIndex);
			}
		}

		/* we re-calc the percent yield tag if need be */
		for (int i = 0; i < lineDevices.size(); i++) {
			// Each layer's percent tag gets the new total volume before its percent is read back
			// and shown.
			percentYieldTag[i].setTotalVolume(totalVolume);
			showLayerPercent(i, percentYieldTag[i].getDisplayValue());
		}

		/* we re-calc the line's SG if need be */
		if (!invalidSG) {
			// The line SG is the fraction-weighted mean of the layer SGs, 0.6 × 0.92 + 0.4 × 1.2 =
			// 1.032, and becomes the new target yield through updateYield.
			lineSGValue = lineSG;
			lineSGField.setText(nf3.format(lineSGValue));
			updateYield(lineSGValue, LINE_SG, true);
		}
	}

	/**
	 * Sends a line voltage entered in volts to the master device's TCV parameter. 10 V or more is
	 * refused before any call; lineVoltage keeps the new hundredths even when the send then fails.
	 */
	private boolean setTCV(double value) {
		if (value >= 10) {
			showMessageBox(getMsg("Error"), getMsg("Invalid voltage value"), getMsg("OK"));
			return false;
		}

		/*
		 * scale by 100
		 */
		lineVoltage = (int) (value * 100);

		try {
			String responseId = getEventId();
			// The value goes out in hundredths, 5.25 V as 525, under a fresh event id.
			boolean success = connection.server.sendParameter(connection.clientId, getMasterDeviceId(),
					"TCV", lineVoltage, responseId);

			if (!success) {
				showMessageBox(getMsg("Error"),
						getMsg("Failed to set voltage"), getMsg("OK"));
				return false;
			}

			eventMonitor.addRow(new KeyCell(new ResponseKey(responseId,
					6)), new JLabel("TCV"), new JLabel("" + value),
					new JLabel("" + getMasterDeviceId()), new StatusCell());
		} catch (java.rmi.RemoteException e2) {
			e2.printStackTrace();
			showMessageBox(getMsg("Error"),
					getMsg("Failed to set voltage"), getMsg("OK"));
			return false;
		}

		return true;
	}

	/**
	 * Same range check and scaling as setTCV, but the value is sent as the master's downstream
	 * voltage and logged with the TCV icon.
	 */
	private boolean setVoltage(double value) {
		if (value >= 10) {
			showMessageBox(getMsg("Error"), getMsg("Invalid voltage value"), getMsg("OK"));
			return false;
		}

		/*
		 * scale by 100
		 */
		lineVoltage = (int) (value * 100);

		try {
			String responseId = getEventId();
			boolean success = connection.server.setDownStreamVoltage(connection.clientId, 
					getMasterDeviceId(), lineVoltage, responseId);

			if (!success) {
				showMessageBox(getMsg("Error"),
						getMsg("Failed to set voltage"), getMsg("OK"));
				return false;
			}

			logEvent(responseId, 5, TCV_GIF,
					String.valueOf(value), getMasterDeviceId());
		} catch (java.rmi.RemoteException e2) {
			e2.printStackTrace();
			showMessageBox(getMsg("Error"),
					getMsg("Failed to set voltage"), getMsg("OK"));
			return false;
		}

		return true;
	}

	/**
	 * Asks the operator to confirm the new target yield, rounds it to two decimals and, in
	 * YIELD_D, YIELD_X or YIELD_T, sends it as the line's target yield. Returns false when
	 * declined or when the send fails; other modes and the gauge-control case below return true
	 * without sending.
	 */
	private boolean setLineYield(final String lineId, double value) {
		// Old value for the confirmation text; an empty or unreadable field reads as 0.
		double oldValue = parseNumber(lineTargetYieldField.getText());

		String displayStr = String.format(getMsg("Change target Yield from"
				+ " %s %s/%s to %s %s/%s?"), nf2.format(oldValue),
				getMsg("grs"), lengthUnit, nf2.format(value), getMsg("grs"),
				lengthUnit);

		// The dialog is parented to the desktop's top-level window and blocks until answered.
		if (JOptionPane.showConfirmDialog(
				getDesktopPane().getTopLevelAncestor(),
				displayStr, getMsg("Attention"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return false;
		}

		/*
		 * a yield ending in zero gets a small offset in the third decimal
		 */
		BigDecimal bd = BigDecimal.valueOf(value).setScale(2,
				RoundingMode.HALF_UP);
		String bds = bd.toString();
		String checkstr = bds.substring(bds.length() - 1);
		double targetYieldD2 = bd.doubleValue();
		// Rounded to two decimals: 12.3 becomes 12.30, whose last digit is 0, so 12.301 is sent;
		// 12.34 is sent unchanged.
		if (checkstr.equals("0")) {
			targetYieldD2 += 0.001;
		}

		// Under gauge control the yield is sent only when the third line rule equals 1.
		if (gaugeControl && lineRules[2] != 1) {
			return true;
		}

		XCMode lineMode = getLineMode();

		if (lineMode == XCMode.YIELD_D) {
			try {
				String responseId = getEventId();

				boolean success = connection.server.setTargetYield(connection.clientId, lineId,
						targetYieldD2, responseId);

				if (success) {
					LineDevice device = getMasterDevice();
					if (device != null && allDevicesLocked()) {
						ShadowBlender shadowBlender = connection.server
								.getShadowBlender(connection.clientId, device.getId());
						// For an MGF_PLUS master with all devices locked, the same target is sent
						// a second time under the same event id and stored as the shadow blender's
						// extended yield.
						if (shadowBlender.getDeviceType().equals(DeviceType.MGF_PLUS)) {
							connection.server.setTargetYield(connection.clientId,
									lineId, targetYieldD2, responseId);
							shadowBlender.setYieldExtended(targetYieldD2);
						}
					}

					final String displayValue = nf2.format(value);
					lineTargetYieldField.setText(displayValue);
					// The log row is written only when all devices are locked.
					if (allDevicesLocked()) {
						logEvent(responseId, 4,
								YIELD_GIF, displayValue,
								getMasterDeviceId());
					}
				} else {
					showMessageBox(getMsg("Error"),
							getMsg("Failed to send new yield"), getMsg("OK"));
					return false;
				}
			} catch (java.rmi.RemoteException e) {
				e.printStackTrace();
				showMessageBox(getMsg("Error"),
						getMsg("Failed to send new yield"), getMsg("OK"));
				return false;
			}
		} else if (lineMode == XCMode.YIELD_X || lineMode == XCMode.YIELD_T) {
			// YIELD_X and YIELD_T send the target once and store it in an MGF_PLUS master's
			// extended yield.
			try {
				String responseId = getEventId();

				boolean success = connection.server.setTargetYield(connection.clientId, lineId,
						targetYieldD2, responseId);

				if (success) {
					LineDevice device = getMasterDevice();
					if (device != null && allDevicesLocked()) {
						ShadowBlender shadowBlender = connection.server
								.getShadowBlender(connection.clientId, device.getId());
						if (shadowBlender.getDeviceType().equals(DeviceType.MGF_PLUS)) {
							shadowBlender.setYieldExtended(targetYieldD2);
						}
					}

					final String displayValue = nf2.format(value);
					lineTargetYieldField.setText(displayValue);
					if (allDevicesLocked()) {
						logEvent(responseId, 4,
								YIELD_GIF, displayValue,
								getMasterDeviceId());
					}
				} else {
					showMessageBox(getMsg("Error"),
							getMsg("Failed to send new yield"), getMsg("OK"));
					return false;
				}
			} catch (java.rmi.RemoteException e) {
				e.printStackTrace();
				showMessageBox(getMsg("Error"),
						getMsg("Failed to send new yield"), getMsg("OK"));
				return false;
			}
		}

		return true;
	}

	/**
	 * Asks the operator to confirm a new target line speed, entered per minute in the current
	 * length unit, then sends it. Without gauge control the server gets the target converted per
	 * second; with gauge control the throughputs are rescaled for the current yield and the master
	 * gets a downstream rate from its CPL. Returns false if declined, with no master, or on
	 * failure.
	 */
	private boolean setLineSpeed(String lineId, double lineSpeed) {
		double oldLineSpeed = parseNumber(lineTargetSpeedField.getText());
		final String unit1 = lengthUnit;
		final String unit2 = getMsg("min");

		String displayStr = String.format(getMsg("Change target Line speed from %s %s/%s to %s %s/%s?"), 
				nf1.format(oldLineSpeed),unit1,unit2,nf1.format(lineSpeed), unit1, unit2);

		if (JOptionPane.showConfirmDialog(
				getDesktopPane().getTopLevelAncestor(),
				displayStr, getMsg("Attention"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return false;
		}

		// A line with no master, such as one in EXTRUSION or MULTIPLICITY, takes no line speed.
		LineDevice device = getMasterDevice();
		if (device == null) {
			return false;
		}

		if (!gaugeControl) {
			try {
				/* per minute to per second */
				double mpm = lineSpeed / 60.0;

				String responseId = getEventId();

				boolean success = connection.server.setTargetLineSpeed(connection.clientId, lineId,
						mpm, responseId);

				if (success) {
					logEvent(responseId, 4, LINE_SPEED_GIF,
							nf2.format(lineSpeed), device.getId());
					lineTargetSpeedField.setText(nf1.format(lineSpeed));
					return true;
				} else {
					showMessageBox(getMsg("Error"),
							getMsg("Failed to send new line speed."), getMsg("OK"));
					return false;

				}
			} catch (java.rmi.RemoteException e) {
				e.printStackTrace();
				showMessageBox(getMsg("Error"),
						getMsg("Failed to send new line speed."), getMsg("OK"));
				return false;
			}
		} else {
			// Throughput that keeps the shown yield at the new speed, yield × speed × 60 × 10,
			// which adjustTP splits over the locked devices.
			double thruput = lineYieldField.getDisplayValue();
			thruput = thruput * lineSpeed * 60 * 10;
			adjustTP(thruput);

			try {
				// Rate from speed and the master's CPL: 30 per minute with CPL 200 gives 30 × 200
				// / 60 = 100, truncated to an int.
				int rate = (int) (lineSpeed * device.getCPL() / 60);
				String responseId = getEventId();

				boolean success = connection.server.setDownStreamRate(connection.clientId, device
						.getId(), rate, responseId);

				if (success) {
					logEvent(responseId, 4, LINE_SPEED_GIF,
							nf2.format(lineSpeed), device.getId());
				} else {
					showMessageBox(getMsg("Error"),
							getMsg("Failed to send new line speed."), getMsg("OK"));
					return false;
				}
			} catch (java.rmi.RemoteException e2) {
				e2.printStackTrace();
				showMessageBox(getMsg("Error"),
						getMsg("Failed to send new line speed."), getMsg("OK"));
				return false;
			}
		}

		return true;
	}

	/**
	 * Asks to confirm a new total throughput entered in display units, converts it to raw units
	 * and sends it. Under gauge control it sets a downstream rate that keeps the yield; otherwise
	 * EXTRUSION sends a throughput to each device and YIELD_D sends a line target throughput.
	 * Other modes send nothing and return true.
	 */
	private boolean setTotalThroughput(String lineId, double value) {
		double oldValue = lineThruputField.getDisplayValue().doubleValue();

		String displayStr = String.format(getMsg("Change Total Throughput from %s %s/%s to %s %s/%s?"),
				nf0.format(oldValue * multiplier), weightUnit, getMsg("hr"), 
				nf0.format(value), weightUnit, getMsg("hr"));

		if (JOptionPane.showConfirmDialog(
				getDesktopPane().getTopLevelAncestor(),
				displayStr, getMsg("Attention"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return false;
		}

		// Display to raw: 500 kgs/hr with multiplier 0.0001 becomes 5,000,000.
		double newValue = (value / multiplier);

		if (gaugeControl) { // pass total throughput to calc speed in mpm
			LineDevice device = getMasterDevice();
			if (device == null) {
				return false;
			}

			// get a yield, if not exists, then get current display yield
			double yield = parseNumber(lineTargetYieldField.getText());
			// Without a target yield the current yield is used.
			if (yield == 0) {
				yield = lineYieldField.getDisplayValue();
			}

			// Line speed that delivers the new total at that yield; the rate below follows from it
			// and the master's CPL.
			double mpmSpeed = (newValue / 10 / 60 / yield);
			adjustTP(newValue);
			try {
				int rate = (int) (mpmSpeed / 60 * device.getCPL());
				String responseId = getEventId();

				boolean success = connection.server.setDownStreamRate(connection.clientId,
						device.getId(), rate, responseId);

				if (success) {
					logEvent(responseId, 4, LINE_SPEED_GIF,
							nf2.format(mpmSpeed), device.getId());
					return true;
				} else {
					showMessageBox(getMsg("Error"),
							getMsg("Failed to send new line speed."), getMsg("OK"));
					return false;
				}
			} catch (java.rmi.RemoteException e) {
				// A RemoteException here returns true without a message or log row.
				return true;
			}
		}

		XCMode lineMode = getLineMode();

		switch (lineMode) {
		case EXTRUSION:
			/* 
			 * calc total tp per layer
			 */
			Iterator<LineDevice> it = lineDevices.iterator();
			// Each device gets its share of the new total by its target percent or, without a
			// target, by its share of the old total.
			while (it.hasNext()) {
				LineDevice device = it.next();
				double layerPercent = device.getTargetPercent();
				double throughput;
				if (layerPercent > 0) {
					throughput = (layerPercent / 1000) * newValue;
				} else {
					double oldThroughput = device.getThruput();
					// Without a target, a device at 200,000 of an old 1,000,000 gets 0.2 of the
					// new total.
					throughput = (oldThroughput / oldValue) * newValue;
				}

				try {
					String responseId = getEventId();

					if (sendThroughput(device, (long) throughput, responseId)) {
						logEvent(responseId, 3, THRUPUT_GIF,
								nf2.format(throughput * multiplier), device.getId());
					} else {
						showMessageBox(getMsg("Error"),
								getMsg("Failed to set thruput"), getMsg("OK"));
						return false;
					}
				} catch (java.rmi.RemoteException e) {
					System.err.println("Add err message");
					e.printStackTrace();
				}
			}
			break;
		// YIELD_D sends the raw total as the line's target throughput and logs the entered display
		// value; a RemoteException is dropped without a message.
		case YIELD_D:
			try {
				String responseId = getEventId();

				boolean success = connection.server.setTargetThruput(connection.clientId, lineId,
						newValue, responseId);

				if (success) {
					logEvent(responseId, 3, THRUPUT_GIF,
							String.valueOf(value), getMasterDeviceId());
				} else {
					showMessageBox(getMsg("Error"),
							getMsg("Failed to set thruput"), getMsg("OK"));
					return false;
				}
			} catch (java.rmi.RemoteException e) {
			}
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Unlocks one locked device on the line, then resends its stored voltage as XCV; the unlock
	 * call's answer is not checked. Returns false when XCV is refused or a RemoteException occurs,
	 * true otherwise, including for devices that were not locked.
	 */
	private boolean unlockLayer(LineDevice device) {
		// XC state 1: locked
		if (device.getXCState() != 1) {
			return true;
		}

		try {
			final short id = device.getId();
			String responseId = getEventId();
			final String lineId = getSelectedLineName();

			connection.server.lineUnlockDevice(connection.clientId, lineId, id, responseId);

			if (!connection.server.sendParameter(connection.clientId, id, "XCV", device.getVoltage(),
					responseId)) {
				return false;
			}

			eventMonitor.addRow(new KeyCell(new ResponseKey(responseId,
					6)), new JLabel(new ImageIcon(
					getClass().getResource(YIELD_GIF))), new JLabel(
					new ImageIcon(getClass().getResource(UNLOCK))),
					new JLabel(Integer.toString(id)), new StatusCell());
		} catch (RemoteException e) {
			return false;
		}

		return true;
	}

	/**
	 * Manual button: unlocks each ON_LINE device and shows one error after the loop if any of them
	 * failed.
	 */
	private void unlockLine() {
		boolean isError = false;
		for (LineDevice device : lineDevices) {
			if (device.getState() != DeviceState.ON_LINE) {
				continue;
			}
			if (!unlockLayer(device)) {
				isError = true;
			}
		}
		if (isError) {
			showMessageBox(getMsg("Error"), getMsg("Failed to set voltage"), getMsg("OK"));
		}
	}

	/**
	 * Locks one device on the line and logs the lock; a device already in XC state 1 counts as
	 * success without a call.
	 */
	private boolean lockDevice(LineDevice device) {
		// XC state 1: locked
		if (device.getXCState() == 1) {
			return true;
		}

		try {
			String responseId = getEventId();
			final String lineId = getSelectedLineName();

			boolean success = connection.server.lineLockDevice(connection.clientId, lineId, 
					device.getId(), responseId);

			if (!success) {
				return false;
			}

			eventMonitor
					.addRow(new KeyCell(new ResponseKey(responseId,
							3)), new JLabel(new ImageIcon(
							getClass().getResource(THRUPUT_GIF))),
							new JLabel(new ImageIcon(getClass().getResource(
									LOCK))), new JLabel(Short
									.toString(device.getId())),
							new StatusCell());
		} catch (RemoteException e) {
			return false;
		}

		return true;
	}

	/**
	 * Auto button: locks each ON_LINE device. When all succeed and the blender's yield differs
	 * from the server's target, the server's target is set to the blender's value.
	 * RemoteExceptions from the yield step reach actionPerformed.
	 */
	private void lockLine() throws RemoteException {
		boolean isError = false;
		for (LineDevice device : lineDevices) {
			if (device.getState() != DeviceState.ON_LINE) {
				continue;
			}
			if (!lockDevice(device)) {
				isError = true;
			}
		}
		if (isError) {
			showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
			return;
		} else {
			/*
			 * all are locked successfully, resend the blender's yield as the
			 * target yield if they differ.
			 */
			LineDevice device = getMasterDevice();
			final String lineId = getSelectedLineName();
			final double targetYield = connection.server.getTargetYield(lineId);

			double shadowYield;
			final ShadowBlender shadowBlender = connection.server.getShadowBlender(connection.clientId, device
					.getId());
			// An MGF_PLUS blender reports its yield through the extended value.
			if (shadowBlender.getDeviceType().equals(DeviceType.MGF_PLUS)) {
				shadowYield = shadowBlender.getYieldExtended();
			} else {
				shadowYield = shadowBlender.getYield();
			}

			// The target is rounded to two decimals for the comparison: 12.345 becomes 12.35.
			double targetYieldD2 = (double) Math.round(targetYield * 100) / 100;

			// The blender's value is sent only while all devices are locked, it is finite and the
			// rounded target is not NaN.
			if (shadowYield != targetYieldD2 && allDevicesLocked()) {
				String responseId = getEventId();
				if (!Double.isNaN(targetYieldD2) && !Double.isNaN(shadowYield)
						&& !Double.isInfinite(shadowYield)) {
					targetYieldD2 = shadowYield;
					responseId = getEventId();
					connection.server.setTargetYield(connection.clientId, lineId, targetYieldD2,
							responseId);
				}
			}
		}
	}

	/**
	 * Text for an alarm code: 1 to 12 name the hopper number, 13 to 15 have their own messages,
	 * and any other code, 0 included, gives an empty string.
	 */
	private String getAlarmMessage(int code) {
		String msg = "";

		if (code >= 1 && code <= 12) {
			msg = getMsg("The following hopper is out of material") 
					+ ": " + code;
		} else if (code == 13) {
			msg = getMsg("Batch alarm");
		} else if (code == 14) {
			msg = getMsg("Bail out alarm");
		} else if (code == 15) {
			msg = getMsg("Dump alarm");
		}
		return msg;
	}

	/**
	 * An empty message means no alarm, giving the off icon on white; any text gives the on icon on
	 * red. The tooltip always carries the message after a space.
	 */
	private void updateAlarm(LineDevice device, JLabel label) {
		String msg = this.getAlarmMessage(device.getAlarmCode());

		if (msg.trim().length() != 0) {
			label.setIcon(new ImageIcon(getClass().getResource(
					ALARM_ON_ICON)));
			label.setBackground(Color.RED);
		} else {
			label.setIcon(new ImageIcon(getClass().getResource(
					ALARM_OFF_ICON)));
			label.setBackground(Color.WHITE);
		}

		label.setToolTipText(" " + msg);
	}

  /**
   * Creates the percent tags and fills each device panel's texts and colours from the device data,
   * computing SGs from recipes when autoCalcSG is set, then shows each layer's percent from the
   * tag that matches the control mode. Runs after createDevicePanels, whose fields it writes.
   */
  private void createBlenderTags()
  {
    imageLabel.setVisible(true);

    LineDevice device;

    String desc;

    for (int m = 0; m < lineDevices.size(); m++)
    {
      device = lineDevices.get(m);

      percentTag[m] = new PercentageTag(device);

      // Each tag starts from the current total and follows later totals as a listener.
      percentTag[m].setLineThruput(lineThruputField.getDisplayValue());
      lineThruputField.addTotalThruputListener(percentTag[m]);

      percentYieldTag[m] = new PercentYieldTag(device);

      if (device.getDescription() == null)
        desc = "";
      else
        desc = device.getDescription().trim();

      // A blank description is padded so the label keeps its width.
      if (desc.length() == 0)
        desc = Util.pad(desc, 10);

      descriptionLabel[m].setText(desc);
      layerIDFields[m].setText(" " + device.getId());

      // Thruput related fields.
      long rawThruput = device.getThruput();
      // Raw throughput in display units with one decimal, 5,000,000 at multiplier 0.0001 showing
      // as 500.0 kgs/hr; the raw value stays in the tooltip.
      String thruput = String.format(" %.1f %s/%s",
                                     rawThruput * multiplier,
                                     weightUnit, getMsg("hr"));
      layerThruputFields[m].setText(thruput);
      layerThruputFields[m].setToolTipText("Raw: "+rawThruput);

      // Hundredths to volts: 525 shows as 5.25 V.
      String voltage = String.format(" %.2f V", device.getVoltage() / 100.0f);
      layerVoltageFields[m].setText(voltage);
      layerOffsetFields[m].setText(nf2.format(device.getLayerOffset() / 100.0f));

      // A locked device colours its throughput field by state, except in YIELD_X and YIELD_T; an
      // unlocked one colours its voltage field instead, or in YIELD_T the line voltage field.
      XCMode lineMode = getLineMode();
      if (device.getXCState() == 1)
      {  //XCState - locked

        //Yield-X and Yield-T modes do not highlight thruputs
        if (lineMode != XCMode.YIELD_X && lineMode != XCMode.YIELD_T)
        {
          layerThruputFields[m].setBackground(getLayerColor(device));
        }

        layerVoltageFields[m].setBackground(Color.WHITE);
        lineVoltageField.setBackground(Color.WHITE);
        // The offset field is green whenever the device can take an offset.
        layerOffsetFields[m].setBackground(isLayerOffsetSelectable(device.getId())
            ? Color.GREEN
            : Color.WHITE);
      }
      else if (device.getXCState() == 0) //XC state - unlocked (this could be for the master too)
      {
        if (lineMode != XCMode.YIELD_T)
        {
          layerVoltageFields[m].setBackground(getLayerColor(device));
          lineVoltageField.setBackground(Color.WHITE);
        }
        else {
          // In Yield-T mode only the line voltage is highlighted.
          lineVoltageField.setBackground(getLayerColor(device));
        }
        layerThruputFields[m].setBackground(Color.WHITE);
        layerOffsetFields[m].setBackground(isLayerOffsetSelectable(device.getId())
            ? Color.GREEN
            : Color.WHITE);
      }
      updateAlarm(device, layerIcons[m]);

      if (autoCalcSG)
      {
        // calculate specific gravity
        double[] percents = device.getComponentPercents();
        int batchWeight = device.getBatchWeight();
        double d = 0;

        // Sums, over the 12 hoppers that have a material name, percent × batch weight / material
        // SG / 10, using SG 1 where a material has none.
        for (int k = 0; k < 12; k++)
        {
          if (device.getMatName(k).trim().length() == 0)
            continue;

          double w = 1;

          if (device.getMatSG(k) != 0)
            w = device.getMatSG(k)/1000.0;
          d += percents[k] * batchWeight/w/10.0;
        }
        // The batch weight cancels out, leaving 1 / Σ(percent / SG): percents of 0.5 each at SG
        // 0.9 and 1.0 give 1 / (0.556 + 0.5) ≈ 0.947. lineSGValue ends up with the value of the
        // last device handled.
        double sg = batchWeight/d/10.0;
        lineSGValue = sg;
        lineSGField.setText(nf3.format(sg));
        layerSGFields[m].setText(nf3.format(sg));
      }
      else
        layerSGFields[m].setText(nf3.format(device.getSG()));
    }

    // Under gauge control the percent tags need the line's total volume, summed here as throughput
    // over SG and skipping devices with SG 0.
    if (gaugeControl)
    {
      double sg;
      double totalVolume = 0.0;
      for (LineDevice lineDevice : lineDevices)
      {
        if (autoCalcSG)
          sg = lineDevice.calculateSG();
        else
          sg = lineDevice.getSG();

        if (sg == 0.0)
          continue;
        totalVolume += lineDevice.getThruput() / sg;
      }
      for (int m = 0; m < lineDevices.size(); m++)
        percentYieldTag[m].setTotalVolume(totalVolume);
    }
    double percent;
    // Without gauge control the tag value is in tenths, 255 showing as 25.5; under gauge control
    // the tag gives the percent directly once its SG is set.
    for (int i = 0; i < lineDevices.size(); i++)
    {
      device = lineDevices.get(i);
      if (!gaugeControl)
        percent = percentTag[i].getDisplayValue().longValue() / 10.0;
      else
      {
        percentYieldTag[i].setSpecificGravity(device.getSG());
        percent = percentYieldTag[i].getDisplayValue();
      }
      showLayerPercent(i, percent);
    }
  }

  /**
   * Fills a LineDevice from its blender record and live server values. ON_LINE devices get hopper
   * settings, target percent, offset, throughput, colour, voltage and mode from the server; other
   * devices get throughput and voltage 0 and XC state 2. RemoteExceptions after the SG reads reach
   * the caller.
   */
  private void initMachine(LineDevice lineDevice, BlenderData data)
    throws RemoteException
  {
    lineDevice.setMachineType(data.getDeviceType());
    lineDevice.setDescription(data.getDesc());
    lineDevice.setState(data.getState());
    lineDevice.setRecipeName(data.getTagValue(1));

    double layerSG = 0;
    int[] sgs = null;
    try
    {
      String lineName = getSelectedLineName();
      // Layer SG arrives in thousandths, 925 giving 0.925; on a RemoteException the SG stays 0 and
      // no material SGs are set.
      layerSG = connection.server.getLayerSG(lineName,
                    lineDevice.getId()) / 1000.0;
      sgs = connection.server.getSpecGravs(lineName,
                                           lineDevice.getId());
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }

    lineDevice.setSG(layerSG);

    for (int i = 0; i < 12; i++)
    {
      lineDevice.setMatName(i, data.getMatCode(i));
      lineDevice.setMatType(i, data.getMatType(i));
      lineDevice.setMatSetting(i, data.getMatSetting(i));
      // Material SGs are taken only for hoppers that are not OFF and have a name.
      if (lineDevice.getMatType(i) != MaterialType.OFF &&
          lineDevice.getMatName(i).trim().length() != 0 && sgs != null)
        lineDevice.setMatSG(i, sgs[i]);
    }

    // Batch weight, which the SG calculations combine with the component percents.
    lineDevice.setBatchWeight(connection.server.getParameter(lineDevice.getId(), "FUL"));
    lineDevice.setXOFSupport(
        connection.server.hasParameter(lineDevice.getId(), "XOF"));

    if (lineDevice.getState() == DeviceState.ON_LINE)
    {
      short id = lineDevice.getId();
      // Live hopper types and settings replace the ones from the record.
      RemoteGetSettings rs = connection.server.remoteGetSettings(id);
      for (int i = 0; i < 12; i++)
      {
        lineDevice.setMatType(i, rs.types[i]);
        lineDevice.setMatSetting(i, rs.settings[i]);
      }

      String lineName = getSelectedLineName();

      lineDevice.setTargetPercent(connection.server.getTargetPercent(lineName, id));
      lineDevice.setLayerOffset(connection.server.getLayerOffset(lineName, id));

      long steadyRate = connection.server.getSteadyRate(id);
      RemoteGetThruput rt = connection.server.remoteGetThruput(id);

      // A negative throughput ends setup early, leaving XC state, colour, weight unit, voltage and
      // mode as they were.
      if (rt.thruput < 0) return;

      // A locked device shows its live throughput; an unlocked one shows its steady rate.
      if (rt.ecStatus.isLocked())
      {
        lineDevice.setXCState(1);
        lineDevice.setThruput(rt.thruput);
      }
      else
      {
        lineDevice.setXCState(0);
        lineDevice.setThruput(steadyRate);
      }
      // 1 when the status is steady, 2 otherwise; getLayerColor turns these into green and yellow.
      lineDevice.setColor(rt.ecStatus.isSteady() ? 1 : 2);
      // 10 when the status reports grams, 1 otherwise.
      lineDevice.setWeightUnit((byte) (rt.ecStatus.isGrams() ? 10 : 1));

      int voltage = connection.server.getParameter(id, "XCV");

      // A negative voltage is stored as 0.
      lineDevice.setVoltage((voltage < 0 ? 0 : voltage));
      lineDevice.setMode(connection.server.getXCMode(id));
    }
    else
    {
      lineDevice.setThruput(0L);
      lineDevice.setVoltage(0);
      lineDevice.setXCState(2);
    }
  }

   /**
    * Builds lineDevices from the line's address slots, initialising each device and its LIW
    * alternate and MGF devices from the server, then builds the panels, greys devices in XC state
    * 2 and fills every display. Zero and unknown addresses are skipped.
    */
   private void createDSFields(short addresses[])
   {
     // lineVoltage restarts at 0 and ends with the TCV of the last yield-mode device found.
     lineDevices.clear();
     lineVoltage = 0;
      XCMode mode;
      for (short address : addresses)
      {
        if (address == 0)
          continue;

        MachineItem machineItem = MachineList.get().find(address);
        if (machineItem == null)
          continue;

         LineDevice lineDevice = new LineDevice(machineItem.key.getId());
        try
        {
         initMachine(lineDevice, machineItem.data);
         if (lineDevice.getState() == DeviceState.ON_LINE)
         {
          mode = lineDevice.getMode();
           // In a yield mode, read the line voltage (TCV) and the device's PTR and CPL.
          if (mode == XCMode.YIELD_D ||
              mode == XCMode.YIELD_X ||
              mode == XCMode.YIELD_T)
          {
            // Yield-mode devices also bring the line voltage and the PTR and CPL used for the line
            // speed.
            lineVoltage = connection.server.getParameter(address,
                                                         "TCV");

            int cpl = connection.server.getCPL(address);
            lineDevice.setPTRCPL(connection.server.getPTR(address), cpl);
          }

           // Border colours mark which fields each yield mode drives: white for the total
           // throughput in YIELD_T and the line speed in YIELD_X, black otherwise.
           if (mode == XCMode.YIELD_D)
           {
             // Set field border colors for the yield mode.
             lineThruputField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
             lineVoltageField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
             lineSpeedField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
             lineYieldField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
           }
           else if (mode == XCMode.YIELD_X)
           {
             // Set field border colors for the yield mode.
             lineThruputField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
             lineVoltageField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
             lineSpeedField.setBorder(BorderFactory.createLineBorder(Color.WHITE));
             lineYieldField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
           }
           else if (mode == XCMode.YIELD_T)
           {
             // Set field border colors for the yield mode.
             lineThruputField.setBorder(BorderFactory.createLineBorder(Color.WHITE));
             lineVoltageField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
             lineSpeedField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
             lineYieldField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
           }

           // The target yield is coloured by this device's state only in a yield mode without
           // gauge or sheet control and with the devices added so far all locked.
           if ((((mode == XCMode.YIELD_T) || (mode == XCMode.YIELD_X) || (mode == XCMode.YIELD_D)) &&
                        !gaugeControl && !sheetControl && allDevicesLocked()))
           {
              lineTargetYieldField.setBackground(getLayerColor(lineDevice));
           }
           else
           {
              lineTargetYieldField.setBackground(Color.WHITE);
           }

         }
         // An LIW alternate found in MachineList is initialised and attached to this device.
         short liwAlternate = machineItem.data.getLiwAlternate();
         MachineItem liwItem = MachineList.get().find(liwAlternate);
         if (liwItem != null)
         {
          LineDevice liwAlternateItem = new LineDevice(liwAlternate);
          initMachine(liwAlternateItem, liwItem.data);
          lineDevice.setLiwAlternate(liwAlternateItem);
         }

         // Each known MGF id becomes a linked LineDevice; unknown ids are skipped.
         for (short mgfId : machineItem.data.getMgfIds())
         {
          MachineItem mgfItem = MachineList.get().find(mgfId);
          if (mgfItem == null) continue;

          LineDevice mgfDevice = new LineDevice(mgfId);
          initMachine(mgfDevice, mgfItem.data);
          lineDevice.linkMGF(mgfDevice);
         }
        }
        catch (RemoteException e) { /* ignore */ }
        // A device is added even when a RemoteException cut its setup short.
        lineDevices.add(lineDevice);
      }

      // Panels are created only once the whole list is known.
      createDevicePanels(lineDevices.size());
      dnsBlenders.clear();

      LineDevice device;
      for (int i = 0; i < lineDevices.size(); i++)
      {
        device = lineDevices.get(i);
        // Devices in XC state 2 are greyed out field by field.
        if (device.getXCState() == 2)
        {
          devicePanels[i].setBackground(Color.GRAY);
          layerSGFields[i].setBackground(Color.GRAY);
          layerIDFields[i].setBackground(Color.GRAY);
          layerVoltageFields[i].setBackground(Color.GRAY);
          layerThruputFields[i].setBackground(Color.GRAY);
          layerPercentFields[i].setBackground(Color.GRAY);
          layerIcons[i].setBackground(Color.GRAY);
          layerPercentTargetFields[i].setBackground(Color.GRAY);
          layerOffsetFields[i].setBackground(Color.GRAY);
        }
      }

      // Line-level fields are set up before the per-device tags, which read the total from
      // lineThruputField.
      resetDSFields();
      for (int i = 0; i < lineDevices.size(); i++)
      {
        // Layer SG widgets are visible only under gauge control.
        layerSGLabels[i].setVisible(gaugeControl);
        layerSGFields[i].setVisible(gaugeControl);
        devicePanels[i].validate();
      }

      createBlenderTags();

      updateLineThroughputField();
      updateDSFields();
   }

   /**
    * Sets the line-level fields for the current line mode. The switch falls through: YIELD_X and
    * YIELD_T set the line voltage visibility, then share the YIELD_D master setup, the
    * MULTIPLICITY speed and yield setup and the EXTRUSION throughput listeners. OFF and other
    * modes change nothing after the mode label.
    */
   private void resetDSFields()
   {
     XCMode lineMode;
     long lineThruput = 0;
     int lineSpeedPTR = 0;
     int lineSpeedCPL = 0;
     int lineSpeed;
     double tys;
     LineDevice masterDevice;

     // Sum of every device's throughput.
     for (LineDevice device : lineDevices)
       lineThruput += device.getThruput();

     lineMode = getLineMode();
    setLineModeLabel(lineMode);

     switch (lineMode)
     {
     case YIELD_X:
     case YIELD_T:
       //Line voltage is not shown for Yield-X
       lineVoltageField.setVisible(lineMode == XCMode.YIELD_T);
       lineVoltageLabel.setVisible(lineMode == XCMode.YIELD_T);
       lineVoltageUnits.setVisible(lineMode == XCMode.YIELD_T);
     // YIELD_X and YIELD_T continue here after their voltage visibility.
     case YIELD_D:
       try
       {
         // The line speed field follows the master's speed updates and uses its CPL and PTR.
         masterDevice = getMasterDevice();
         if (masterDevice != null)
         {
           masterDevice.addLineSpeedListener(lineSpeedField );
           lineSpeedField.setId(masterDevice.getId());
           lineSpeedCPL = masterDevice.getCPL();
           lineSpeedField.setCPL(lineSpeedCPL);
           lineSpeedPTR = masterDevice.getPTR();
           lineSpeedField.setPTR(lineSpeedPTR);

           // We always see this field in line mode.
           lineSpeedField.setVisible(true);
           lineModeLabel.setVisible(true);
          String lineName = getSelectedLineName();
          VersionInfo version = connection.server.getVersion(masterDevice.getId());
          int tls = 0;
          // command 61: read the target line speed
          if (ChipVersion.isCommandImplemented(Mlan.GET_PTR_TARGET, version.version))
          {
            tls = connection.server.getTargetLineSpeed(lineName);
          }
          else if (allDevicesLocked())
            tls = connection.server.getPTR(getMasterDeviceId()) / 10;

          // Target line speed per minute: 500 with CPL 100 gives 500 / 100 × 60 = 300.0; a CPL of
          // 0 gives 0.
          if (masterDevice.getCPL() != 0)
            tys = (double) tls / masterDevice.getCPL() * 60;
          else
            tys = 0;

          double tgtYield = connection.server.getTargetYield(lineName);
          lineTargetSpeedField.setText(nf1.format(tys));
          lineTargetYieldField.setText(nf2.format(tgtYield));
         }
       }
       catch (RemoteException e)
       {
         e.printStackTrace();
       }
     // MULTIPLICITY warns and goes back to the placeholder entry, then continues with the shared
     // yield setup.
     case MULTIPLICITY:
       if (lineMode == XCMode.MULTIPLICITY)
       {
         showMessageBox(getMsg("Attention"),
                        getMsg("Multiple blenders in down stream mode"),
                        getMsg("Ok"));
         lines.setSelectedIndex(0);
       }

       lineSpeed = 0;
       // Speed for the yield display is PTR over CPL, without the × 60 used for the target; 0 when
       // either is 0.
       if (lineSpeedPTR != 0 && lineSpeedCPL != 0)
       {
         lineSpeed = lineSpeedPTR;
         tys = (double) lineSpeed / lineSpeedCPL;
       }
       else
         tys = 0;

       // Both branches attach the yield field to throughput and speed changes; they differ in
       // whether the gauge row shows.
       if (lineMode == XCMode.YIELD_X || lineMode == XCMode.YIELD_T)
       {
         lineYieldField.setLineThruput(lineThruput);
         lineYieldField.setLineSpeed(tys);

         // Add listeners to update lineYieldFields, when thruput or speed changes.
         lineThruputField.addYieldListener(lineYieldField);
         lineSpeedField.addYieldListener(lineYieldField);

         lineGaugeLabel.setVisible(false);
         lineGaugeField.setVisible(false);
         lineGaugeUnits.setVisible(false);
       }
       else
       {
         // Add a listener to update the line yield display.
         lineThruputField.addYieldListener(lineYieldField);
         lineSpeedField.addYieldListener(lineYieldField);
         lineYieldField.setLineThruput(lineThruput);
         lineYieldField.setLineSpeed(tys);

         lineGaugeField.setVisible(gaugeControl);
         lineGaugeUnits.setVisible(gaugeControl);
         lineGaugeLabel.setVisible(gaugeControl);
       }
       // Yield-X has no target line speed; shown again when the line is in another mode
       lineTargetSpeedField.setVisible(lineMode != XCMode.YIELD_X);

       // The line control panel and the calculator show for every mode that reaches this point.
       lineControlPanel.setVisible(true);
       showYieldCalculator();
     // EXTRUSION, and every mode falling through to it, feeds device throughput changes into the
     // total.
     case EXTRUSION:
       // Add listeners for thruput display.
       for (LineDevice device : lineDevices)
         device.addThruputListener(lineThruputField);
       lineThruputField.setBlenders(lineDevices);
       lineThruputField.setTotalThruput(lineThruput);
       lineThroughputPanel.setVisible(true);
       break;
     }
   }

   /**
    * Picks the gauge card when gauge control is on, else the sheet card when sheet control is on,
    * and shows the calculator only when the line has a master.
    */
   private void showYieldCalculator()
  {
    if (gaugeControl)
    {
      CardLayout cl = (CardLayout) yieldCalculatorPanel.getLayout();
      cl.show(yieldCalculatorPanel, GAUGE_PANEL);
    }
    else if (sheetControl)
    {
      CardLayout cl = (CardLayout) yieldCalculatorPanel.getLayout();
      cl.show(yieldCalculatorPanel, SHEET_PANEL);
    }
    // && binds before ||: with a master, it shows for sheet control, or for gauge control in
    // YIELD_D.
    yieldCalculatorPanel.setVisible(getMasterDeviceId() > 0 &&
      (sheetControl || gaugeControl && getLineMode() == XCMode.YIELD_D));
  }

  /**
   * Non-yield modes hide the label and leave its text empty.
   */
  private void setLineModeLabel(XCMode lineMode)
  {
    String s = "";
    switch (lineMode)
    {
       case YIELD_D:
        s = getMsg("Yield-D Mode");
        break;

       case YIELD_X:
        s = getMsg("Yield-X Mode");
        break;

      case YIELD_T:
        s = getMsg("Yield-T Mode");
      break;

      default:
        lineModeLabel.setVisible(false);
        break;
     }
     lineModeLabel.setText(s);
  }

   /**
    * Adds the placeholder first, then each line in LineList order; callers empty the combo before
    * calling.
    */
   private void loadLines()
   {
      LineItem lineItem;
      LineList lineList = LineList.get();
      lines.addItem(new ComboItem(getMsg("Select a line")));
      for (int i = 0; i < lineList.getSize(); i++)
      {
        lineItem = lineList.getElementAt(i);
        lines.addItem(new ComboItem(lineItem.key.getName()));
      }
   }

  /**
   * Returns the shortened display name, or an empty string when nothing is selected.
   */
  private String getSelectedLineName()
  {
    ComboItem combo = lines.getItemAt(lines.getSelectedIndex());
    if (combo != null)
      return combo.toString();
    return "";
  }

  /**
   * Reads a number in English format from the start of s and ignores trailing text: " 1,234.5
   * kgs/hr" gives 1234.5. null, empty or non-numeric text gives 0.
   */
  private double parseNumber(String s)
  { // Able to parse floating point numbers that uses the English convention.
    if (s == null)
      return 0.0;
    try
    {
      s = s.trim();
      NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
      nf.setMinimumFractionDigits(10);
      nf.setMaximumFractionDigits(10);
      Number n = nf.parse(s);
      return n.doubleValue();
    }
    catch (ParseException ex)
    {
      return 0.0;
    }
  }

  /**
   * Splits a new line throughput over the locked devices in proportion to displayed percent × SG,
   * so the shares add up to the total when the displayed percents add up to 100. Stops at the
   * first refused send.
   */
  private void adjustTP(double lineThruput)
  {
    double per[] = new double[lineDevices.size()];
    double sgTotal = 0.0;

    for (int m = 0; m < lineDevices.size(); m++)
    {
      LineDevice device = lineDevices.get(m);
      if (device.getState() == DeviceState.DISABLED) continue;

      // Disabled devices keep fraction 0 and add nothing to sgTotal.
      per[m] = parseNumber(layerPercentFields[m].getText()) / 100.0;
      sgTotal += per[m] * device.getSG();
    }

    // Percents 60 and 40 at SG 0.92 and 1.2 give sgTotal 1.032; a total of 1,000,000 then gives
    // about 534,884 and 465,116.
    double newThruput = lineThruput / sgTotal;

    for (int m = 0; m < lineDevices.size(); m++)
    {
      LineDevice device = lineDevices.get(m);
      // Only locked devices are sent a throughput.
      if (device.getXCState() != 1) continue;

      long newTP = (long) (newThruput * per[m] * device.getSG());

      try
      {
        String eventID = getEventId();

        if (sendThroughput(device, newTP, eventID) )
          logEvent(eventID, 3,
                   THRUPUT_GIF,
                   nf2.format(newTP * multiplier),
                   device.getId());
        else
        {
          showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
          return;
        }
      }
      catch (RemoteException re)
      {
        System.err.println("(DNSScreen:adjustTP):");
        re.printStackTrace();
      }
    }
  }

    /**
     * Recomputes and sends the throughput of one device after its SG changed. The other devices'
     * volume over their percent share estimates the line's total volume, and the device gets its
     * share of that volume at its new SG. With no volume from the others it derives the throughput
     * from the line's target speed, gauge, width and the master's CPL instead.
     */
    private void calcSpecGrPerBlender(double specificGr, int blenderIdx) {
        if (lineDevices.get(blenderIdx).getState() == DeviceState.DISABLED) {
            return;
        }
        double[] targetPctTemps = new double[lineDevices.size()];
        double[] specGrs = new double[lineDevices.size()];
        // The changed device uses the new SG; fractions come from the target percent, or the
        // displayed percent when no target is set.
        for (int i = 0; i < lineDevices.size(); i++) {
            LineDevice lineDevice = lineDevices.get(i);
            if (lineDevice.getState() == DeviceState.DISABLED) continue;
            if (i == blenderIdx) {
                specGrs[i] = specificGr;
            } else {
                specGrs[i] = lineDevice.getSG();
            }
            if(lineDevice.getTargetPercent() <= 0)  {
                targetPctTemps[i] = parseNumber(layerPercentFields[i].getText()) / 100;
            }
            else {
                targetPctTemps[i] = ((double) lineDevice.getTargetPercent()) / 1000;
            }
        }
        double totalVolTemp = 0;
        double totalPctTemp = 0;
        double totalSpecGravTemp = 0;
        for (int i = 0; i < lineDevices.size(); i++) {
            if (i != blenderIdx) {
                totalVolTemp += lineDevices.get(i).getThruput() / specGrs[i];
                totalPctTemp += targetPctTemps[i];
            }
            totalSpecGravTemp += specGrs[i];
        }
        // Another device at 400 raw with SG 1.2 and fraction 0.4 gives 333.3 / 0.4 ≈ 833.3 as line
        // volume.
        if (totalPctTemp != 0) {
            totalVolTemp /= totalPctTemp;
        }
        double correctThru = 0;
        // No volume from the others: the throughput comes from the line's target speed, gauge
        // width (doubled for lay-flat), target gauge, the new SG and the master's CPL.
        if (totalVolTemp == 0) {
            try {
                String currentLineName = getSelectedLineName();
                double lineSpeed = connection.server.getTargetLineSpeed(currentLineName);
                double gaugeWidth = connection.server.getLineGaugeWidth(currentLineName);
                if(layFlat) {
                    gaugeWidth *= 2;
                }
                double targetGauge = connection.server.getLineTargetGauge(currentLineName);
                double batchS_G = targetGauge * gaugeWidth * specificGr / 100;
                double Cpl = connection.server.getCPL(getMasterDeviceId());
                double devThruput = ((60 / Cpl) * lineSpeed);
                correctThru = 60 * devThruput * batchS_G;
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // With that volume, a device at fraction 0.6 and SG 0.92 gets 0.6 × 833.3 × 0.92 ≈
            // 460.
            correctThru = targetPctTemps[blenderIdx] * totalVolTemp * specGrs[blenderIdx];
        }
        try {
            LineDevice lineDevice2 = lineDevices.get(blenderIdx);
            // Trimmed before sending, with corMass set to the others' volume over the sum of all
            // SGs; the send is logged only when accepted.
            long thruput = (long) trimThroughput(correctThru, totalVolTemp / totalSpecGravTemp, lineDevice2.getId());
            String eventId = getEventId();
            boolean sent = sendThroughput(lineDevice2, thruput, eventId);
            if(sent) {
                logEvent(eventId, 3, THRUPUT_GIF, nf2.format(thruput * multiplier), lineDevice2.getId());
            }
        }
        catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Raises a throughput so that taking trimPct percent off leaves the original, and takes a
     * further corMass / temp − corMass off the primary device. With trim 5, 950 becomes 1000; for
     * the primary with corMass 1900 it then loses 2000 − 1900 = 100, giving 900. Trim 0 leaves
     * values unchanged.
     */
    private double trimThroughput(double origThruput, double corMass, int devId) {
        double temp = 1 - trimPct / 100;
        double result = origThruput / temp;
        if (devId == trimPrimaryId) {
            result -= corMass / temp - corMass;
        }
        return result;
    }

    /**
     * Reverses trimThroughput while all devices are locked: 900 on the primary with corMass 1900
     * and trim 5 gives (900 + 100) × 0.95 = 950. Otherwise the value comes back as given.
     */
    private double unTrimThroughput(double origThruput, double corMass, int devId) {
        double result;
        result = origThruput;
        if(allDevicesLocked()) {
            double temp = 1 - trimPct / 100;
            if (devId == trimPrimaryId) {
                result += corMass / temp - corMass;
            }
            result *= temp;
        }
        return result;
    }

    /**
     * Sends one device's throughput, first reduced by its layer offset when the device needs the
     * adjustment and the offset is positive. MGF_PLUS devices use the extended call. Returns the
     * server's answer.
     */
    private boolean sendThroughput(LineDevice lineDevice, double dThruput, String eventId) throws RemoteException {
        int layerOffset = lineDevice.getLayerOffset();
        // The offset is in hundredths of a percent: 250 turns 1000 into round(1000 × 0.975) = 975.
        if(lineDevice.needsOffsetAdjustment() && layerOffset > 0) {
            dThruput = Math.round(dThruput * (1 - (double) layerOffset / 10000));
        }
        long thruput = (long) dThruput;
        if(lineDevice.getMachineType().equals(DeviceType.MGF_PLUS)) {
            return connection.server.sendThruputExtended(connection.clientId, lineDevice.getId(), thruput, eventId);
        }
        else {
            return connection.server.sendThruput(connection.clientId, lineDevice.getId(), thruput, eventId);
        }
    }

    /**
     * Looks the device up by id; an id not on the line returns false without a call.
     */
    private boolean sendThroughput(int devId, long dThruput, String eventId) throws RemoteException {
        for(LineDevice lineDevice : lineDevices) {
            if(lineDevice.getId() == devId) {
                return sendThroughput(lineDevice, dThruput, eventId);
            }
        }
        return false;
    }

    /**
     * Builds a transaction id from the local host text, the class name and the running counter,
     * with no separators; "unknown" replaces the host when it cannot be resolved. The same id keys
     * the event monitor row for the send.
     */
    private String getEventId() {
        String hostAddress;

        try {
            hostAddress = InetAddress.getLocalHost().toString();
        }
        catch(UnknownHostException e) {
            hostAddress = "unknown";
        }

        return hostAddress + getClass().getName() + eventCounter++;
    }


    /**
     * Adds an event monitor row keyed by event id and type, with an icon, the message, the device
     * id and a status cell.
     */
    private void logEvent(String eventId, int eventType, String iconPath, String message, int devId) {
        eventMonitor.addRow(new KeyCell(new ResponseKey(eventId, eventType)), new JLabel(new ImageIcon(getClass().getResource(iconPath))), new JLabel(message), new JLabel(String.valueOf(devId)), new StatusCell());
    }

    /**
     * Shows a message box centred on the frame on the modal pane; messageBoxExit removes it. A
     * second call before that replaces mbx with the new box.
     */
    private void showMessageBox(String title, String message, String buttonText) {
        mbx = new MessageBoxPanel(title, message, buttonText, hdColor);
        mbx.addMessageBoxListener(this);
        mbx.setLocation((getWidth() - mbx.getWidth()) / 2, (getHeight() - mbx.getHeight()) / 2);
        modalPane.add(mbx);
        modalPane.setVisible(true);
        getGlassPane().setVisible(true);
    }

    /**
     * Handles changes to setup, CS setup, line, blender, shadow blender and line event records and
     * ignores other codes. Changes are applied under the lineDevices lock, then the device column
     * is revalidated and the action is passed on to each registered DNSBlender.
     */
    @Override
    public void databaseActionPerformed(DatabaseAction action) {
        if(action.getDatabaseCode() != Database.SETUP && action.getDatabaseCode() != Database.CS_SETUP && action.getDatabaseCode() != Database.LINE && action.getDatabaseCode() != Database.BLENDER && action.getDatabaseCode() != Database.LINE_EVENT && action.getDatabaseCode() != Database.SHADOWBLENDER) {
            return;
        }
        synchronized(lineDevices) {
            if(action.getDatabaseCode() == Database.BLENDER) {
                // Blender and shadow blender records matter only while a line is shown.
                if(lineDevices.isEmpty()) {
                    return;
                }
                doBlenderAction((BlenderKey)action.getKey(), (BlenderData)action.getData());
            }
            else if(action.getDatabaseCode() == Database.SHADOWBLENDER) {
                if(lineDevices.isEmpty()) {
                    return;
                }
                doBlenderUpdate((ShadowBlender)action.getData());
            }
            else if(action.getDatabaseCode() == Database.CS_SETUP) {
                SetupKey setupKey = (SetupKey)action.getKey();
                SetupData setupData = (SetupData)action.getData();
                // A weight unit change redraws every unit-dependent text from the stored metric
                // values; the same unit again changes nothing.
                if(setupKey.getId() == SetupKey.WEIGHT_UNIT) {
                    if(setupData.getInt() == wtUnit) {
                        return;
                    }
                    initWtUnit(setupData.getInt());
                    setTargetGauge(targetGauge);
                    setGaugeWidth(gaugeWidth);
                    setSheetWidth(sheetWidth);
                    setSheetWeight(sheetWeight);
                    for(LineDevice device : lineDevices) {
                        updateDeviceTags(device.getId());
                        // The line fields are refreshed when the loop reaches the master device.
                        if (device.getId() == getMasterDeviceId()) {
                            updateDSFields();
                        }
                    }
                }
                else if(setupKey.getId() == SetupKey.DNSSCREEN_BG) {
                    // The new background also recolours later message boxes through hdColor.
                    Color bkgd = new Color(setupData.getInt());
                    hdColor = Utils.adjustColor(bkgd);
                    Container c = getContentPane();
                    c.setBackground(bkgd);
                }
                else if(setupKey.getId() == SetupKey.DNSSCREEN_FG) {
                    Color fnt = new Color(setupData.getInt());
                    Container c = getContentPane();
                    c.setForeground(fnt);
                }
            }
            else if(action.getDatabaseCode() == Database.LINE) {
                LineKey lineKey = (LineKey)action.getKey();
                LineData lineData = (LineData) action.getData();
                // Finds the combo entry whose shown text equals the event's line name; -1 when
                // none does.
                int currIndex = -1;
                for(int i = 0; i < lines.getItemCount(); i++) {
                    if(lines.getItemAt(i).lineOrDesc.equals(lineKey.getName())) {
                        currIndex = i;
                        break;
                    }
                }
                if(action.getMethod() == DatabaseMethod.DELETE) {
                    // Index 0 is the placeholder and is never removed; deleting the selected line
                    // first moves the selection to it.
                    if(currIndex > 0) {
                        if(lines.getSelectedIndex() == currIndex) {
                            lines.setSelectedIndex(0);
                        }
                        lines.removeItemAt(currIndex);
                    }
                }
                else if(action.getMethod().isUpdate()) {
                    // An updated line not in the combo is appended; an update to the selected line
                    // rebuilds the screen.
                    if(currIndex < 0) {
                        lines.addItem(new ComboItem(lineKey.getName()));
                    }
                    else if(currIndex == lines.getSelectedIndex()) {
                        // Current devices and their SG overrides are copied before clearScreen
                        // wipes them and matched back by device id after the rebuild, since the
                        // device order may change.
                        LineDevice[] curDevs = new LineDevice[lineDevices.size()];
                        for(int i = 0; i < lineDevices.size(); i++) {
                            curDevs[i] = lineDevices.get(i);
                        }
                        String[] overrideSGStrings = new String[curDevs.length];
                        boolean[] overrides = new boolean[curDevs.length];
                        String overrideLineSGString = lineSGField.getText().trim();
                        // Local copy of the line SG override, which clearScreen resets.
                        boolean overrideLineSG = this.overrideLineSG;
                        for(int i = 0; i < overrideSGStrings.length; i++) {
                            if(overrideMachineSGs[i]) {
                                overrideSGStrings[i] = layerSGFields[i].getText().trim();
                                overrides[i] = overrideMachineSGs[i];
                            }
                        }
                        clearScreen();
                        short[] setupDataIds = new short[12];
                        for(int i = 0; i < 12; i++) {
                            setupDataIds[i] = lineData.getId(i);
                        }
                        // Rebuilds from the 12 address slots of the updated line data.
                        createDSFields(setupDataIds);
                        for(int i = 0; i < overrideSGStrings.length; i++) {
                            for(int j = 0; j < lineDevices.size(); j++) {
                                // Saved SG texts are restored only when SGs are not computed from
                                // recipes.
                                if(lineDevices.get(j).getId() == curDevs[i].getId() && !autoCalcSG && overrides[i]) {
                                    layerSGFields[j].setText(overrideSGStrings[i]);
                                    overrideMachineSGs[j] = overrides[i];
                                }
                            }
                        }
                        if(overrideLineSG) {
                            lineSGField.setText(overrideLineSGString);
                            lineSGValue = parseNumber(overrideLineSGString);
                            this.overrideLineSG = true;
                        }
                        // These line settings are read from the updated data after the rebuild.
                        autoCalcSG = lineData.getSpecificGravity() == 0;
                        layFlat = lineData.getWidthType() == 1;
                        lineRules[0] = lineData.getRule(0);
                        lineRules[1] = lineData.getRule(1);
                        lineRules[2] = lineData.getRule(2);
                    }
                }
            }
            else if(action.getDatabaseCode() == Database.SETUP) {
                doSetupAction(action);
            }
            else if(action.getDatabaseCode() == Database.LINE_EVENT) {
                ExtrusionLineState curLineState = ((ExtrusionLineData)action.getData()).getState();
                String currentLine = getSelectedLineName();
                // Line events for other lines are ignored; names are compared after trimming.
                if(!curLineState.getName().trim().equals(currentLine.trim())) {
                    return;
                }
                doLineEvent(curLineState);
            }
        }
        if(panel4Blenders != null) {
            panel4Blenders.validate();
        }
        synchronized(listeners) {
            // Iterates a copy, so a DNSBlender may add or remove listeners while it is being
            // notified.
            for(DNSBlender listener : new ArrayList<DNSBlender>(listeners)) {
                listener.databaseActionPerformed(action);
            }
        }
    }

    /**
     * Applies updates to the four setup flags read at construction; other keys and non-update
     * methods are ignored.
     */
    private void doSetupAction(DatabaseAction setupAction) {
        if(setupAction.getMethod().isUpdate()) {
            long sId = ((SetupKey)setupAction.getKey()).getId();
            if(sId == SetupKey.XC_GAUGE_CONTROL) {
                gaugeControl = ((SetupData)setupAction.getData()).getB();

                // The gauge row and calculator change here only in YIELD_D, the mode where gauge
                // control applies.
                if(getLineMode() == XCMode.YIELD_D) {
                    showYieldCalculator();
                    lineGaugeField.setVisible(gaugeControl);
                    lineGaugeUnits.setVisible(gaugeControl);
                    lineGaugeLabel.setVisible(gaugeControl);
                }
                for(int i = 0; i < lineDevices.size(); i++) {
                    layerSGLabels[i].setVisible(gaugeControl);
                    layerSGFields[i].setVisible(gaugeControl);
                    devicePanels[i].validate();
                }
            }
            else if(sId == SetupKey.XC_SHEET_CONTROL){
                sheetControl = ((SetupData)setupAction.getData()).getB();
                showYieldCalculator();
            }
            else if(sId == SetupKey.TRIM_CONTROL) {
                trimControl = ((SetupData)setupAction.getData()).getB();
                trimControlPanel.setVisible(trimControl);
            }
            else if(sId == SetupKey.LAYER_OFFSET) {
                useLayerOffsets = ((SetupData)setupAction.getData()).getB();
                for(int i = 0; i < lineDevices.size(); i++) {
                    layerOffsetFields[i].setVisible(useLayerOffsets);
                    devicePanels[i].validate();
                }
            }
        }
    }

    /**
     * Applies a blender record change. An MGF record updates the linked MGF device; a record for a
     * line device updates its state, description, materials and batch weight, greys it when it
     * goes off line and reads lock state, mode and colour again when it comes back. The line
     * fields and that device's tags are refreshed afterwards.
     */
    private void doBlenderAction(BlenderKey blenderKey, BlenderData blenderData) {
        if(blenderData.getDeviceType() == DeviceType.MGF) {
            LineDevice mgf = findMGF(blenderKey.getId());
            if(mgf != null) {
                mgf.setMachineType(blenderData.getDeviceType());
                mgf.setDescription(blenderData.getDesc().trim());
                mgf.setState(blenderData.getState());
            }
        }

        try {
            for(int i = 0; i < lineDevices.size(); i++) {
                LineDevice lineDevice = lineDevices.get(i);
                if(lineDevice.getId() == blenderKey.getId()) {
                    lineDevice.setState(blenderData.getState());
                    lineDevice.setDescription(blenderData.getDesc());
                    // Going off line: XC state 2 and grey fields, once per transition.
                    if(lineDevice.getXCState() != 2 && blenderData.getState() != DeviceState.ON_LINE) {
                        lineDevice.setXCState(2);
                        devicePanels[i].setBackground(Color.GRAY);
                        layerIDFields[i].setBackground(Color.GRAY);
                        layerVoltageFields[i].setBackground(Color.GRAY);
                        layerThruputFields[i].setBackground(Color.GRAY);
                        layerPercentFields[i].setBackground(Color.GRAY);
                        layerIcons[i].setBackground(Color.GRAY);
                        layerOffsetFields[i].setBackground(Color.GRAY);
                    }
                    else if(lineDevice.getXCState() == 2 && blenderData.getState() == DeviceState.ON_LINE) {
                        // Coming back on line: fields return to the frame background, then lock
                        // state and mode are read again.
                        Color bkgd = getBackground();
                        devicePanels[i].setBackground(bkgd);
                        layerIDFields[i].setBackground(bkgd);
                        layerVoltageFields[i].setBackground(bkgd);
                        layerThruputFields[i].setBackground(bkgd);
                        layerPercentFields[i].setBackground(bkgd);
                        layerIcons[i].setBackground(bkgd);
                        RemoteGetThruput getThruput = connection.server.remoteGetThruput(blenderKey.getId());
                        if(getThruput.ecStatus.isLocked()) {
                            lineDevice.setXCState(1);
                        }
                        else {
                            lineDevice.setXCState(0);
                        }
                        XCMode mode = connection.server.getXCMode(blenderKey.getId());
                        // A MULTIPLICITY answer is not stored as the device's mode.
                        if(mode != XCMode.MULTIPLICITY) {
                            lineDevice.setMode(mode);
                        }
                        if(getLineMode() == XCMode.YIELD_D || getLineMode() == XCMode.YIELD_X) {
                            lineDevice.setColor(getThruput.ecStatus.isSteady() ? 1 : 2);
                        }
                        devicePanels[i].setBackground(DNSScreen.BLUE);
                    }
                    if(blenderData.getState() == DeviceState.ON_LINE) {
                        devicePanels[i].setBackground(DNSScreen.BLUE);
                    }
                    for(int j = 0; j < 12; j++) {
                        lineDevice.setMatName(j, blenderData.getMatCode(j));
                        lineDevice.setMatType(j, blenderData.getMatType(j));
                        lineDevice.setMatSetting(j, blenderData.getMatSetting(j));
                    }
                    lineDevice.setBatchWeight(connection.server.getParameter(blenderKey.getId(), "FUL"));
                    // A recomputed SG is shown unless the operator set this device's SG.
                    if(autoCalcSG && !overrideMachineSGs[i]) {
                        double specGr = lineDevice.calculateSG();
                        layerSGFields[i].setText(nf3.format(specGr));
                        percentYieldTag[i].setSpecificGravity(specGr);
                    }
                    break;
                }
            }
            // Runs whether or not a device matched.
            resetDSFields();
            updateDeviceTags(blenderKey.getId());
        }
        catch(RemoteException e) {
            System.err.println("(DNSScreen:databaseActionPerformed):");
            e.printStackTrace();
        }
    }

    /**
     * Applies a live shadow blender update to the matching device, then refreshes totals,
     * percents, borders, visibility, lock colours and the master's line values, and finally the
     * line SG. The update's values are copied into the LineDevice before any display reads them.
     */
    private void doBlenderUpdate(ShadowBlender shadow) {

        // If we had layer offsets, get them first
        if (shadow.getDeviceType() == DeviceType.MGF) {
            // Hopper setting 11 becomes the linked MGF device's layer offset.
            LineDevice mgf = findMGF(shadow.getId());
            if (mgf != null) {
                mgf.setMode(shadow.getXCMode());
                mgf.setLayerOffset(shadow.getHopperSetting(11));
            }
        }

        // Marks whether the update is for a device of this line; the line SG is recomputed only
        // then.
        boolean usedInThisLine = false;
        for (int i = 0; i < lineDevices.size(); ++i) {
            LineDevice device = lineDevices.get(i);
            if (device.getState() == DeviceState.DISABLED) continue;
            if (device.getId() != shadow.getId()) continue;

            usedInThisLine = true;

            // A mode change re-attaches the display listeners, because the line mode may have
            // changed with it.
            if (shadow.getXCMode() != device.getMode()) {
                device.setMode(shadow.getXCMode());
                XCMode lineMode = getLineMode();
                if (lineMode == XCMode.YIELD_D || lineMode == XCMode.YIELD_X || lineMode == XCMode.YIELD_T) {
                    lineModeLabel.setVisible(true);
                    setLineModeLabel(lineMode);
                } else
                    lineModeLabel.setVisible(false);
                if (lineMode == XCMode.YIELD_D || lineMode == XCMode.YIELD_X || lineMode == XCMode.YIELD_T || lineMode == XCMode.EXTRUSION) {
                    for (LineDevice ld : lineDevices)
                        ld.addThruputListener(lineThruputField);
                    lineThruputField.addYieldListener(lineYieldField);
                    lineSpeedField.addYieldListener(lineYieldField);
                    lineThruputField.setBlenders(lineDevices);
                    lineThruputField.setVisible(true);
                }
            }

            int voltage = shadow.getVoltage();
            device.setVoltage(voltage < 0 ? 0 : voltage);

            int alarm = shadow.getAlarm();
            if (alarm != device.getAlarmCode())
                device.setAlarmCode(alarm);

            // Locked: live throughput; unlocked: steady rate, as in initMachine.
            ECStatus status = shadow.getECStatus();
            if (status.isLocked()) {
                device.setXCState(1);
                device.setThruput(shadow.getThruput());
            } else {
                device.setXCState(0);
                device.setThruput(shadow.getSteadyRate());
            }

            // Only yield-mode devices carry line speed data.
            switch (device.getMode()) {
                case YIELD_D:
                case YIELD_X:
                case YIELD_T:
                    device.setPTRCPL(shadow.getAvgPTR(), shadow.getCPL());
                    break;
            }

            device.setXOFSupport(shadow.hasParameter("XOF"));
            device.setColor(status.isSteady() ? 1 : 2);
            device.setBatchWeight(shadow.getPValue("FUL"));
            device.setWeightUnit((byte) (status.isGrams() ? 10 : 1));
            for (int ii = 0; ii < 12; ++ii)
                device.setMatSetting(ii, shadow.getHopperSetting(ii));
            if (gaugeControl) {
                if (percentYieldTag[i] != null && percentYieldTag[i].getId() == shadow.getId())
                    percentYieldTag[i].setThruput(device.getThruput());
            }

            if (autoCalcSG && ! overrideMachineSGs[i]) {
                double sg = device.calculateSG();
                layerSGFields[i].setText(nf3.format(sg));
                percentYieldTag[i].setSpecificGravity(sg);
            }

            break;
        }

        // The total is redrawn for every update, matching or not.
        updateLineThroughputField();

        // Update layer percent values if needed
        if (gaugeControl) {
            // Under gauge control the total volume changes with every throughput, so every layer
            // percent is shown again.
            double totalVolume = 0;
            for (LineDevice ld : lineDevices) {
                if (ld.getState() == DeviceState.DISABLED) continue;
                double sg = ld.getSG();
                if (sg != 0.0)
                    totalVolume += ld.getThruput() / sg;
            }
            for (int i = 0; i < lineDevices.size(); ++i) {
                percentYieldTag[i].setTotalVolume(totalVolume);
                showLayerPercent(i, percentYieldTag[i].getDisplayValue());
            }
        }

        // With two or more yield devices their borders turn red; other borders stay as they were.
        if (getLineMode() == XCMode.MULTIPLICITY) {
            for (int i = 0; i < lineDevices.size(); ++i) {
                LineDevice d = lineDevices.get(i);
                if (d.getMode() == XCMode.YIELD_X || d.getMode() == XCMode.YIELD_T || d.getMode() == XCMode.YIELD_D)
                    devicePanels[i].setBorder(BorderFactory.createLineBorder(Color.RED, 3));
            }
        } else {
            for (int i = 0; i < lineDevices.size(); ++i) {
                XCMode mode = lineDevices.get(i).getMode();
                // The cases fall through: YIELD_X also hides the line voltage, YIELD_X and YIELD_T
                // set the layer voltage visibility, and all three get the blue border and line
                // panels.
                switch (mode) {
                    case YIELD_X:
                        lineVoltageField.setVisible(false);
                        lineVoltageLabel.setVisible(false);
                        lineVoltageUnits.setVisible(false);
                        // fall through
                    case YIELD_T:
                        layerVoltageFields[i].setVisible(mode != XCMode.YIELD_T);
                        // fall through
                    case YIELD_D:
                        devicePanels[i].setBorder(BorderFactory.createLineBorder(Color.BLUE, 3));
                        lineGaugeField.setVisible(gaugeControl && mode == XCMode.YIELD_D);
                        lineGaugeUnits.setVisible(gaugeControl && mode == XCMode.YIELD_D);
                        lineGaugeLabel.setVisible(gaugeControl && mode == XCMode.YIELD_D);
                        // Same precedence as showYieldCalculator: gauge control in YIELD_D, or
                        // sheet control.
                        yieldCalculatorPanel.setVisible(gaugeControl && mode == XCMode.YIELD_D || sheetControl);
                        lineControlPanel.setVisible(true);
                        lineThroughputPanel.setVisible(true);
                        break;
                    default:
                        devicePanels[i].setBorder(BorderFactory.createLineBorder(Color.BLACK));
                        break;
                }
            }

            // The line speed field starts following the master when no device id has been set on
            // it yet.
            if (getMasterDevice() != null)
            if (lineSpeedField.getId() == 0) {
                getMasterDevice().addLineSpeedListener(lineSpeedField);
                lineSpeedField.setVisible(true);
            }

            // Auto is green when all devices are locked and Manual otherwise; the total is green
            // too when all are locked, except in YIELD_X and YIELD_T.
            if (allDevicesLocked()) {
                if (getLineMode() != XCMode.YIELD_X && getLineMode() != XCMode.YIELD_T) {
                    lineThruputField.setBackground(Color.GREEN);
                }
                autoButton.setBackground(Color.GREEN);
                manualButton.setBackground(G2Prefs.BUTTON_BG);
            } else {
                lineThruputField.setBackground(Color.WHITE);
                autoButton.setBackground(G2Prefs.BUTTON_BG);
                manualButton.setBackground(Color.GREEN);
            }
        }

        // Master updates also carry the line voltage in yield modes and the lock panel switch.
        if (shadow.getId() == getMasterDeviceId()) {
            switch (getLineMode()) {
                case YIELD_D:
                case YIELD_X:
                case YIELD_T:
                    int voltage = shadow.getPValue("TCV");
                    lineVoltage = voltage < 0 ? 0 : voltage;
                    break;
            }
            updateDSFields();

            // LTP of 10000 or more shows the lock panel, the same test switchLine uses.
            boolean locked = shadow.getPValue("LTP") >= 10000;
            if (locked != lockControl) {
                lockControl = locked;
                lockPanel.setVisible(lockControl);
                lockPanel.validate();
            }
        }

        updateDeviceTags(shadow.getId());

        // Under gauge control the line SG becomes total throughput over total volume; an enabled
        // device with SG 0 leaves it unchanged.
        if (usedInThisLine && ! overrideLineSG) {
            double[] thruputs = new double[lineDevices.size()];
            double[] ratios   = new double[lineDevices.size()];
            double[] sgs      = new double[lineDevices.size()];
            boolean noSG = false;

            Arrays.fill(thruputs, 0.0);

            // Pass one: Gather thruputs and check for 0 defaults
            double thruputsum = 0;
            for (int i = 0; i < lineDevices.size(); ++i) {
                LineDevice ld = lineDevices.get(i);
                if (ld.getState() == DeviceState.DISABLED) continue;
                sgs[i] = ld.getSG();
                if (gaugeControl) {
                    if (sgs[i] != 0.0) {
                        thruputs[i] = ld.getThruput() / sgs[i];
                        thruputsum += thruputs[i];
                    }
                }
                else
                    ratios[i] = parseNumber(layerPercentFields[i].getText()) / 100.0;
                if (sgs[i] == 0.0) noSG = true;
            }

            if (! noSG) {
                // Pass two: Get ratios
                double cpsg = 0;
                for (int i = 0; i < lineDevices.size(); ++i) {
                    if (thruputsum != 0.0)
                        ratios[i] = thruputs[i] / thruputsum;
                    else
                        ratios[i] = 0.0;
                    cpsg += ratios[i] * sgs[i];
                }

                lineSGValue = cpsg;
                lineSGField.setText(nf3.format(lineSGValue));
            }

            // resetDSFields runs again so the line displays follow the new values.
            resetDSFields();
        }
    }

    /**
     * Applies a line state from the server: target speed and yield, gauge and sheet values, and
     * each device's target percent, material SGs, SG and shown percent.
     */
    private void doLineEvent(ExtrusionLineState line) {
        boolean speedCommand = false;
        try {
            // The chip version decides whether a target line speed can be read; a RemoteException
            // leaves it false.
            speedCommand = ChipVersion.isCommandImplemented(Mlan.GET_PTR_TARGET, connection.server.getVersion(getMasterDeviceId()).version);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        double conv = lineSpeedField.getCPL();
        double lineSpeed = 0.0;
        // Target speed per minute from the line target and the CPL: 500 with CPL 100 gives 300.0.
        // Without the command it comes from the master's PTR / 10 while all devices are locked; a
        // CPL of 0 gives 0.
        if (conv != 0.0) {
            if (speedCommand)
                lineSpeed = line.getTargetLineSpeed() / conv * 60.0;
            else {
                if (allDevicesLocked()) {
                    LineDevice master = getMasterDevice();
                    if (master != null)
                        lineSpeed = master.getPTR() / 10.0 / conv * 60.0;
                }
            }
        }
        lineTargetSpeedField.setText(nf1.format(lineSpeed));

        double yield = line.getTargetYield();
        lineTargetYieldField.setText(nf2.format(yield));
        lineTargetYieldField.setToolTipText("Raw: " + yield);

        // The setters store the metric values and redraw them in the current units.
        setGaugeWidth(line.getGaugeWidth());
        setTargetGauge(line.getTargetGauge());
        setSheetWidth(line.getSheetWidth());
        setSheetWeight(line.getSheetWeight());

        for (int i = 0; i < lineDevices.size(); ++i) {
            LineDevice device = lineDevices.get(i);
            ExtrusionDeviceState state = line.getDeviceState(device.getId());
            if (state != null) {
                if (device.getTargetPercent() != state.getTargetPercent())
                    device.setTargetPercent(state.getTargetPercent());
                // Target in tenths of a percent, 255 showing as 25.5.
                layerPercentTargetFields[i].setText(nf1.format(device.getTargetPercent() / 10.0));
                for (int ii = 0; ii < 12; ++ii)
                    device.setMatSG(ii, state.getMaterialSG(ii));
                if (autoCalcSG) {
                    double sg = device.calculateSG();
                    layerSGFields[i].setText(nf3.format(sg));
                    percentYieldTag[i].setSpecificGravity(sg);
                } else {
                    // Machine SG arrives in thousandths.
                    double machineSG = state.getMachineSG() / 1000.0;
                    layerSGFields[i].setText(nf3.format(machineSG));
                    percentYieldTag[i].setSpecificGravity(machineSG);
                    if (gaugeControl)
                        showLayerPercent(i, percentYieldTag[i].getDisplayValue());
                    else {
                        double thruput = device.getThruput();
                        double lineThruput = lineThruputField.getDisplayValue();
                        // Without gauge control the percent is the untrimmed share of the line
                        // total, rounded to one decimal: 250,000 of 1,000,000 with no trim gives
                        // 25.0.
                        double pct = unTrimThroughput(thruput, lineThruput, device.getId()) / lineThruput;
                        showLayerPercent(i, Math.round(pct * 1000.0) / 10.0);
                    }
                }
            }
        }
    }

    /**
     * Reads one boolean setup option as 1 or 0; a failed request prints a note and returns -1,
     * which getServerDefaults reads as false.
     */
    private int readServerOption(ServerConnection conn, int opt) throws RemoteException {
        SetupKey key = new SetupKey(opt);
        SetupData data = new SetupData();
        RemoteRecord rr = conn.remoteRequest(Database.SETUP, DatabaseMethod.GET, key, data);
        if (rr.result != 0) {
            System.err.println("(DNSScreen:getServerDefaults) ");
            return -1;
        }
        data = (SetupData) rr.data;
        return data.getB() ? 1 : 0;
    }

    /**
     * Reads the four option flags; a RemoteException leaves the flags not yet read at their
     * current values.
     */
    private void getServerDefaults(ServerConnection conn) {
        try {
            gaugeControl = readServerOption(conn, SetupKey.XC_GAUGE_CONTROL) == 1;
            trimControl = readServerOption(conn, SetupKey.TRIM_CONTROL) == 1;
            useLayerOffsets = readServerOption(conn, SetupKey.LAYER_OFFSET) == 1;
            sheetControl = readServerOption(conn, SetupKey.XC_SHEET_CONTROL) == 1;
        } catch (RemoteException e) {
            System.err.println("(DNSScreen:getGaugeControlDefault):");
            e.printStackTrace();
        }
    }

    /**
     * 1 and 3 select kilograms and metres; any other value selects pounds and feet. The pound
     * multiplier is 2.2046226 times the kilogram one.
     */
    private void initWtUnit(int unit) {
        wtUnit = unit;
        switch (wtUnit) {
            case 1:
            case 3:
                multiplier = 0.0001;
                weightUnit = getMsg("kgs");
                lengthUnit = getMsg("m");
                break;
            default:
                multiplier = 0.00022046226;
                weightUnit = getMsg("lbs");
                lengthUnit = getMsg("ft");
                break;
        }
    }

    /**
     * First device with that id, or null.
     */
    private LineDevice findDevice(short id) {
        for (LineDevice d : lineDevices)
            if (d.getId() == id) return d;
        return null;
    }

    /**
     * Matches by id rather than identity; -1 when absent.
     */
    private int findDeviceIndex(LineDevice ld) {
        for (int i = 0; i < lineDevices.size(); ++i)
            if (lineDevices.get(i).getId() == ld.getId()) return i;
        return -1;
    }

    /**
     * Searches each line device's MGF links; null when none matches.
     */
    private LineDevice findMGF(short id) {
        for (LineDevice ld : lineDevices) {
            LineDevice d = ld.findMGF(id);
            if (d != null) return d;
        }
        return null;
    }

    /**
     * Moves the screen to a new connection: hides the blender frames, clears the shown line,
     * reloads the line list when the connection is valid and passes the connection to each
     * registered DNSBlender.
     */
    @Override
    public void setRemoteServer(ServerConnection connection) {
        for (DNSBlender dc : dnsBlenders)
            dc.setVisible(false);

        if (! lineDevices.isEmpty()) clearScreen();

        this.connection = connection;
        if (connection.isValid()) {
            lines.removeAllItems();
            loadLines();
            lines.setSelectedIndex(0);
        }

        synchronized (listeners) {
            for (DNSBlender l : new ArrayList<DNSBlender>(listeners))
                l.setRemoteServer(connection);
        }
    }

    /**
     * Dispatches the combo and the two lock buttons by action command.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        switch (e.getActionCommand()) {
            case LINES:
                // The old line is cleared and the new one built under the lineDevices lock, so
                // database events wait until the rebuild ends.
                synchronized (lineDevices) {
                    if (! lineDevices.isEmpty())
                        clearScreen();
                    ComboItem lineItem = lines.getItemAt(lines.getSelectedIndex());
                    if (lineItem != null) {
                        switchLine();
                        validate();
                    }
                }
                break;
            case LINE_UNLOCK:
                unlockLine();
                break;
            case LINE_LOCK:
                try {
                    lockLine();
                } catch (RemoteException ex) {
                    // A RemoteException from locking is rethrown unchecked.
                    throw new RuntimeException(ex);
                }
                break;
        }
    }

    /**
     * Shows the line selected in the combo: reads its settings, builds its devices, reads trim and
     * lock settings, recomputes the line SG from recipe SGs and colours the lock buttons. The
     * placeholder only hides the line image.
     */
    private void switchLine() {
        String line = getSelectedLineName();

        if (line == null) {
            return;
        }

        // The placeholder is recognised by its text after trimming; any other entry is a line
        // name.
        if (line.trim().equals(getMsg("Select a line"))) {
            imageLabel.setVisible(false);
            return;
        } else
            imageLabel.setVisible(true);

        trimControlPanel.setVisible(trimControl);

        // The line SG shows 0.000 until it is computed below.
        lineSGField.setText("0.000");

        // The name used for the line lookup and every server call below is at most the first 20
        // characters with padding trimmed.
        line = line.substring(0, Math.min(20, line.length())).trim();

        try {
            LineList list = LineList.get();
            LineItem item = list.find(line);
            if (item == null) return;

            LineData data = item.data;

            // Flags and rules are set before createDSFields, which reads them while filling the
            // panels.
            autoCalcSG = data.getSpecificGravity() == 0;
            layFlat = data.getWidthType() == 1;

            short[] ids = new short[12];
            for (int i = 0; i < 12; ++i)
                ids[i] = data.getId(i);

            lineRules[0] = data.getRule(0);
            lineRules[1] = data.getRule(1);
            lineRules[2] = data.getRule(2);

            // Widths and gauge are stored before the devices are built, since updateDSFields at
            // the end of createDSFields uses them.
            setGaugeWidth(connection.server.getLineGaugeWidth(line));
            setTargetGauge(connection.server.getLineTargetGauge(line));
            setSheetWidth(connection.server.getLineSheetWidth(line));
            setSheetWeight(connection.server.getLineSheetWeight(line));
            createDSFields(ids);
            // Trim settings are read after the devices exist; trimPrimaryId names one of them.
            TrimSettings trim = connection.server.getTrimValues(line);
            trimPct = trim.getTrimPercent();
            trimPrimaryId = trim.getPrimaryId();
            updateTrimPanel();

            int ltp = 0;
            if (getMasterDeviceId() > 0)
                ltp = connection.server.getParameter(getMasterDeviceId(), "LTP");
            // An LTP of 10000 or more on the master shows the lock panel; with no master it stays
            // hidden.
            lockControl = ltp >= 10000;
            lockPanel.setVisible(lockControl);

            double[] thruputs = new double[lineDevices.size()];
            double[] ratios   = new double[lineDevices.size()];
            double[] sgs      = new double[lineDevices.size()];
            boolean noSG = false;

            Arrays.fill(thruputs, 0.0);

            // Pass one: Gather thruputs and check for 0 defaults
            double thruputsum = 0;
            for (int i = 0; i < lineDevices.size(); ++i) {
                LineDevice ld = lineDevices.get(i);
                if (ld.getState() == DeviceState.DISABLED) continue;
                // Each enabled device's SG is recomputed from its recipe, replacing the layer SG
                // read in initMachine.
                ld.setSG(CalculateDevicesSpecificGravity(ld));
                sgs[i] = ld.getSG();
                if (gaugeControl) {
                    if (sgs[i] != 0.0) {
                        thruputs[i] = ld.getThruput() / sgs[i];
                        thruputsum += thruputs[i];
                    }
                }
                else
                    ratios[i] = parseNumber(layerPercentFields[i].getText()) / 100.0;
                if (sgs[i] == 0.0) noSG = true;
            }

            // Under gauge control the line SG equals total throughput over total volume: 600 at
            // 0.92 and 400 at 1.2 give 1000 / 985.5 ≈ 1.015. Any enabled device with SG 0 leaves
            // the line SG at 0.000.
            if (! noSG) {
                // Pass two: Get ratios
                double cpsg = 0;
                for (int i = 0; i < lineDevices.size(); ++i) {
                    if (thruputsum != 0.0)
                        ratios[i] = thruputs[i] / thruputsum;
                    else
                        ratios[i] = 0.0;
                    if (ratios[i] != 0.0 && sgs[i] != 0.0)
                        cpsg += ratios[i] * sgs[i];
                }

                lineSGValue = cpsg;
                lineSGField.setText(nf3.format(lineSGValue));

                updateDSFields();
            }

            if (allDevicesLocked()) {
                if (getLineMode() != XCMode.YIELD_X && getLineMode() != XCMode.YIELD_T) {
                    lineThruputField.setBackground(Color.GREEN);
                }
                autoButton.setBackground(Color.GREEN);
                manualButton.setBackground(G2Prefs.BUTTON_BG);
            } else {
                lineThruputField.setBackground(Color.WHITE);
                autoButton.setBackground(G2Prefs.BUTTON_BG);
                manualButton.setBackground(Color.GREEN);
            }
        } catch (RemoteException e) {
            System.err.println("(DNSScreen:actionPerformed):");
            e.printStackTrace();
        }
    }

    /**
     * Shows the total in display units without decimals, 5,000,000 raw as 500 kgs/hr, and keeps
     * the raw value in the tooltip.
     */
    private void updateLineThroughputField() {
        long rawThruput = lineThruputField.getDisplayValue();
        lineThruputField.setText(' ' + nf0.format(rawThruput * multiplier) + ' ' + weightUnit + '/' + getMsg("hr"));
        lineThruputField.setToolTipText("Raw: " + rawThruput);
    }

	/**
	 * Redraws the line-level numbers from stored values: gauge from the actual yield and
	 * calculated and target yield under gauge control, sheet yield under sheet control, then
	 * speed, yield and voltage, and the colours that depend on the lock state. Returns early while
	 * the fields are not built.
	 */
	private void updateDSFields() {
		if (lineSpeedField == null || lineYieldField == null
				|| lineVoltageField == null)
			return;

		double yield = lineYieldField.getDisplayValue();

		// line controls if gauge control
		if (gaugeControl) {
			// gauge
			double lineSG = this.lineSGValue;
			double width = layFlat ? gaugeWidth * 2 : gaugeWidth;
			// Gauge from yield: 46 grams per metre over SG 0.92 and 1000 mm width gives 46 / 920 ×
			// 1000 = 50 microns. In imperial units the yield per foot is scaled back before
			// dividing and the result shown in mil.
			if (lineSG > 0 && width > 0) {
				if (wtUnit != 0 && wtUnit != 2) {
					lineGaugeField.setText(nf1.format(yield
							/ (lineSG * width) * 1000));
					lineGaugeUnits.setText(getMsg("microns"));
				} else {
					lineGaugeField.setText(nf1.format(yield
							* 3280.84 / (lineSG * width) / 25.4));
					lineGaugeUnits.setText(getMsg("mil"));
				}
			}
			// target yield
			double ty = width * targetGauge * lineSG;
			// Target yield from width × gauge × SG: 1000 × 50 × 0.92 / 1000 = 46 per metre, or
			// 46000 / 3280.84 ≈ 14.02 per foot. Under gauge control it also overwrites the target
			// yield display.
			if (wtUnit != 0 && wtUnit != 2) {
				lineCalcYieldField.setText(nf2.format(ty / 1000));
				lineTargetYieldField.setText(nf2.format(ty / 1000));
			} else {
				lineCalcYieldField.setText(nf2.format(ty / 3280.84));
				lineTargetYieldField.setText(nf2.format(ty / 3280.84));
			}
			lineCalcYieldUnits.setText(getMsg("grs") + "/" + lengthUnit);
		}
		// sheet controls if sheet control
		if (sheetControl) {
			// Sheet width in metres, so 1500 mm at 120 g/m² gives a yield of 180 per metre, or
			// about 54.86 per foot.
			double width = sheetWidth / 1000.;
			double weight = sheetWeight;
			double displayWeight = weight;
			if (wtUnit == 0 || wtUnit == 2) {
				displayWeight /= 10.7639111056;
			}
			sheetWeightField.setText(nf1.format(displayWeight));
			sheetWeightUnits.setText("<html>" + getMsg("grs") + "/" + lengthUnit //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "<sup>2</sup></html>"); //$NON-NLS-1$
			double sheetYield = 0;
			if (width > 0 && weight > 0) {
				sheetYield = weight * width;
			}
			if (wtUnit == 0 || wtUnit == 2) {
				sheetYield /= M_TO_FT;
			}
			sheetCalcYieldField.setText(nf2.format(sheetYield));
			sheetCalcYieldUnits.setText(getMsg("grs") + "/" + lengthUnit); //$NON-NLS-1$ //$NON-NLS-2$
		}
		double lineMPM = lineSpeedField.getDisplayValue() * 60.0;
		String tip = "PTR: " + lineSpeedField.getPTR() + " / CPL: "
				+ lineSpeedField.getCPL();
		lineSpeedField.setText(nf1.format(lineMPM));
		lineSpeedField.setToolTipText(tip);
		lineSpeedUnits.setText(lengthUnit + "/" + getMsg("min")); //$NON-NLS-1$ //$NON-NLS-2$

		lineYieldField.setText(nf2.format(yield));
		String yieldTip = "Raw: " + (float) yield;
		lineYieldField.setToolTipText(yieldTip);
		lineYieldUnits.setText(getMsg("grs") + "/" + lengthUnit); //$NON-NLS-1$ //$NON-NLS-2$

		// prevent line voltage from exceeding 10V
		double tcv = Math.min(lineVoltage / 100., 10);
		// lineVoltage 525 shows as 5.25; 1200 would show as 10.00.
		lineVoltageField.setText(nf2.format(tcv));

		boolean allSlave = allDevicesLocked();

		XCMode lineMode = getLineMode();

		// The target yield is coloured by the master's state only in yield modes without gauge or
		// sheet control and with all devices locked.
		if ((lineMode == XCMode.YIELD_X
				|| lineMode == XCMode.YIELD_T
				|| lineMode == XCMode.YIELD_D)
				&& !gaugeControl && !sheetControl && allSlave) {
			LineDevice master = getMasterDevice();
			if (master != null) {
				lineTargetYieldField.setBackground(getLayerColor(master));
			}
		} else {
			lineTargetYieldField.setBackground(Color.WHITE);
		}

		// Both width fields are green while some device is unlocked and white when all are locked.
		gaugeWidthField.setBackground(allSlave ? Color.WHITE : Color.GREEN);
		sheetWidthField.setBackground(allSlave ? Color.WHITE : Color.GREEN);
	}
	
	/**
	 * Redraws the panel of the device with this id: throughput, voltage, description, offset,
	 * colours by XC state, percent and alarm. Disabled devices reached before the match get
	 * throughput and voltage 0.
	 */
	private void updateDeviceTags(short id) {
		for (int i = 0; i < lineDevices.size(); i++) {
			LineDevice ld = lineDevices.get(i);
			if (ld.getState() == DeviceState.DISABLED) {
				ld.setThruput(0L);
				ld.setVoltage(0);
			}

			// Only the matching device is redrawn; the loop ends with it.
			if (ld.getId() != id) continue;
			long thruput = ld.getThruput();
			String tp = String
					.format(" %.1f %s/%s", thruput * multiplier, weightUnit, getMsg("hr")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			layerThruputFields[i].setText(tp);
			layerThruputFields[i].setToolTipText("Raw: " + thruput);
			tp = String.format(" %.2f V", ld.getVoltage() / 100.f); //$NON-NLS-1$
			layerVoltageFields[i].setText(tp);

			String d = ld.getDescription().trim();
			if (d.length() == 0)
				d = Util.pad(d, 10);
			descriptionLabel[i].setText(d);

			// The layer SG field is green under gauge control while some device is unlocked.
			layerSGFields[i].setBackground(gaugeControl && !allDevicesLocked() ? Color.GREEN
					: Color.WHITE);

			layerOffsetFields[i].setText(nf2.format(ld.getLayerOffset() / 100.));
			layerOffsetFields[i].setBackground(isLayerOffsetSelectable(id) ? Color.GREEN : Color.WHITE);
			// re-enable selected fields if device comes online
			if (ld.getXCState() == 1) {
				// Locked in YIELD_D: the throughput is coloured by state only while some device is
				// unlocked; modes other than YIELD_X and YIELD_T always colour it.
				XCMode lineMode = getLineMode();
				if (lineMode == XCMode.YIELD_D) {
					if (!allDevicesLocked()) {
						layerThruputFields[i].setBackground(getLayerColor(ld));
					} else {
						layerThruputFields[i].setBackground(Color.WHITE);
					}
				} else if (lineMode != XCMode.YIELD_X
						&& lineMode != XCMode.YIELD_T) {
					layerThruputFields[i].setBackground(getLayerColor(ld));
				}
				layerVoltageFields[i].setBackground(Color.WHITE);
				layerPercentFields[i].setBackground(Color.WHITE);
				layerIDFields[i].setBackground(Color.WHITE);
				lineVoltageField.setBackground(Color.WHITE);
				layerPercentTargetFields[i].setBackground(Color.GREEN);
			} else if (ld.getXCState() == 0) {
				// Unlocked: the voltage that drives the device is coloured, the line voltage in
				// YIELD_T and the layer voltage otherwise.
				if (getLineMode() != XCMode.YIELD_T) {
					layerVoltageFields[i].setBackground(getLayerColor(ld));
					lineVoltageField.setBackground(Color.WHITE);
				} else {
					layerVoltageFields[i].setBackground(Color.WHITE);
					lineVoltageField.setBackground(getLayerColor(ld));
				}
				layerThruputFields[i].setBackground(Color.WHITE);
				layerPercentFields[i].setBackground(Color.WHITE);
				layerIDFields[i].setBackground(Color.WHITE);
				layerPercentTargetFields[i].setBackground(Color.GREEN);
			} else {
				// mask off xc controlled fields if device
				// goes offline
				layerIDFields[i].setBackground(Color.GRAY);
				layerThruputFields[i].setBackground(Color.GRAY);
				layerVoltageFields[i].setBackground(Color.GRAY);
				layerPercentFields[i].setBackground(Color.GRAY);
				layerSGFields[i].setBackground(Color.GRAY);
				layerPercentTargetFields[i].setBackground(Color.GRAY);
				layerOffsetFields[i].setBackground(Color.GRAY);
			}

			// Percent from the tag matching the control mode; 0 while that tag is not built yet.
			double percent = 0;
			if (!gaugeControl && percentTag[i] != null)
				percent = percentTag[i].getDisplayValue().longValue() / 10.;
			else if (gaugeControl && percentYieldTag[i] != null)
				percent = percentYieldTag[i].getDisplayValue();
			layerPercentFields[i].setText(nf1.format(percent));

			updateAlarm(ld, layerIcons[i]);
			break;
		}
	}

	private void updateTrimPanel() {
		trimValueLabel.setText(nf1.format(trimPct));
	}

	/**
	 * Registers a blender frame for database and connection forwarding.
	 */
	synchronized void addDatabaseListener(DNSBlender listener) {
		listeners.add(listener);
	}

	/**
	 * Also takes the frame off the desktop pane.
	 */
	synchronized void removeDatabaseListener(DNSBlender listener) {
		listeners.remove(listener);
		this.getDesktopPane().remove(listener);
	}

	/**
	 * Only mouseReleased reacts to clicks; the other mouse events are ignored.
	 */
	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Routes a click to its handler after checking the line's mode and lock state. Layer icon, ID
	 * label and ID field clicks open the device's blender frame; other clicks open keypads or
	 * editors. Layer clicks read the device id from that layer's ID field.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		Component c = e.getComponent();
		for (int i = 0; i < lineDevices.size(); i++) {
			if (c == layerIcons[i] || c == layerIDLabels[i]
					|| c == layerIDFields[i]) {
				String idtxt = layerIDFields[i].getText().trim();
				if (idtxt.length() == 0)
					return;
				// The field text is the id after a leading space, trimmed before parsing.
				short id = Short.parseShort(idtxt);
				DNSBlender found = null;
				for (DNSBlender value : dnsBlenders) {
					if (value.getId() == id) {
						found = value;
						break;
					}
				}
				// A frame is created once per device id and added to the desktop again after it
				// was closed.
				if (found == null) {
					found = new DNSBlender(id, connection,
							this, getMsg("Line Blender")); //$NON-NLS-1$
					found.setBounds(0, 0, 737, 550);
					dnsBlenders.add(found);
					getDesktopPane().add(found);
				} else if (found.isClosed()) {
					getDesktopPane().add(found);
				}
				found.show();
				found.toFront();
				return;
			}
		}

		final XCMode CRNTMODE = getLineMode();
		boolean slaved = allDevicesLocked();

		if (c == lineThruputField) {
			if (slaved
					&& (CRNTMODE == XCMode.EXTRUSION || CRNTMODE == XCMode.YIELD_D)) {
				clickLineThroughput();
			}
			return;
		}

		XCField f = (XCField) c;

		// Target percent clicks open the editor whatever the lock state.
		int ndx = Arrays.asList(layerPercentTargetFields).indexOf(f);
		if (ndx >= 0) {
			short id = Short.parseShort(layerIDFields[ndx].getText().trim());
			clickLayerTargetPercent(id);
		} else if ((ndx = Arrays.asList(layerVoltageFields).indexOf(f)) >= 0) {
			short id = Short.parseShort(layerIDFields[ndx].getText().trim());
			LineDevice d = findDevice(id);
			// The voltage editor opens only for devices that are not locked.
			if (d != null && d.getXCState() != 1) {
				clickLayerVoltage(id, CRNTMODE);
			}
		} else if ((ndx = Arrays.asList(layerThruputFields).indexOf(f)) >= 0) {
			short id = Short.parseShort(layerIDFields[ndx].getText().trim());
			clickLayerThroughput(id, CRNTMODE, slaved);
		} else if ((ndx = Arrays.asList(layerSGFields).indexOf(f)) >= 0
				&& (CRNTMODE == XCMode.YIELD_X || CRNTMODE == XCMode.YIELD_T
						|| CRNTMODE == XCMode.YIELD_D) && !slaved) {
			short id = Short.parseShort(layerIDFields[ndx].getText().trim());
			clickLayerSG(layerSGFields[ndx], id);
		}

		// Offset fields are checked apart from the chain above; the editor opens only when the
		// device can take an offset.
		ndx = Arrays.asList(layerOffsetFields).indexOf(f);
		if (ndx >= 0) {
			short id = Short.parseShort(layerIDFields[ndx].getText().trim());
			if (isLayerOffsetSelectable(id)) {
				clickLayerOffset(id);
			}
		} else if (c == lineVoltageField) {
			// Line voltage opens always in YIELD_T, and in YIELD_D only while some device is
			// unlocked.
			if (CRNTMODE == XCMode.YIELD_T
					|| (CRNTMODE == XCMode.YIELD_D && !slaved)) {
				clickLineVoltage(CRNTMODE);
			}
		} else if (c == lineTargetSpeedField) {
			if (slaved
					&& (CRNTMODE == XCMode.YIELD_T || CRNTMODE == XCMode.YIELD_D)) {
				clickLineTargetSpeed(CRNTMODE);
			}
		} else if (c == lineTargetYieldField) {
			if ((!gaugeControl && !sheetControl)
					&& (CRNTMODE == XCMode.YIELD_X
							|| CRNTMODE == XCMode.YIELD_T || CRNTMODE == XCMode.YIELD_D)) {
				clickLineTargetYield(CRNTMODE);
			}
		} else if (c == lineSGField) {
			// The line SG is editable only while no layer shows an SG above 0.
			if (noDeviceSG()) {
				clickLineSG();
			}
		} else if (c == gaugeWidthField) {
			clickGaugeWidth();
		} else if (c == lineTargetGaugeField) {
			clickLineGauge();
		} else if (c == sheetWidthField) {
			clickSheetWidth();
		} else if (c == sheetWeightField) {
			clickSheetWeight();
		} else if (c == trimValueLabel) {
			// The trim value opens its editor only when trim control is on.
			if (trimControl)
				clickLineTrim();
		}
	}

	/**
	 * True when no layer SG field shows a value above 0, including when the line has no devices.
	 */
	private boolean noDeviceSG() {
		for (int i = 0; i < lineDevices.size(); i++) {
			if (parseNumber(layerSGFields[i].getText()) > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds a popup to the modal pane and shows the glass pane over the frame.
	 */
	private void showPopupComponent(JComponent component) {
		modalPane.add(component);
		modalPane.setVisible(true);
		this.getGlassPane().setVisible(true);
		this.getGlassPane().validate();
	}

	/**
	 * Centres by the dialog's current size, so callers set the size first.
	 */
	private void centerDialog(JPanel dialog) {
		int w = getWidth();
		int h = getHeight();
		int dw = dialog.getWidth();
		int dh = dialog.getHeight();
		dialog.setLocation((w - dw) / 2, (h - dh) / 2);
		showPopupComponent(dialog);
	}

	/**
	 * Opens a one-decimal keypad for the target gauge, centred, starting from the stored gauge in
	 * the display unit.
	 */
	private void clickLineGauge() {
		String title = String.format("%s %s", getMsg("Set"), getMsg("Gauge")); //$NON-NLS-1$ //$NON-NLS-2$
		keypad = new KeypadDisplayPanel(lineTargetGaugeField,
				title, 9, 1);
		keypad.setFormat(0, 100000000);
		int x = (getWidth() - keypad.getWidth()) / 2, y = (getHeight() - keypad
				.getHeight()) / 2;
		keypad.setLocation(x, y);
		keypad.addListener(this);
		showPopupComponent(keypad);

		double g = targetGauge;
		if (wtUnit == 0 || wtUnit == 2) {
			g /= 25.4;
		}
		// Scaled by 10 for the one-decimal keypad: 50.8 microns is 2.0 mil, passed as 20.
		keypad.setValue(Math.round(g * 10));
	}

	/**
	 * Applies the material SG editor: the calculated SG becomes the device's SG and is flagged as
	 * an override, each material's SG is taken from the table by name and sent in thousandths, and
	 * under gauge control the line SG, volumes and that device's throughput are recomputed.
	 */
	private void clickMaterialPanelSave() {
		modalPane.remove(swMaterialsPanel);
		modalPane.setVisible(false);
		this.getGlassPane().setVisible(false);

		// get material values from the table
		TableModel m = swMaterialsPanel.getMaterialTable()
				.getModel();
		// The last row holds the calculated total in column 1.
		int r = m.getRowCount() - 1;
		String calc = m.getValueAt(r, 1).toString();
		this.selectedSGField.setText(calc);
		double sg = parseNumber(calc);

		XCField f = selectedSGField;
		int ndx = Arrays.asList(layerSGFields).indexOf(f);
		if (ndx < 0)
			return;
		overrideMachineSGs[ndx] = true;

		LineDevice device = swMaterialsPanel.getLineDevice();
		device.setSG(sg);

		int[] val = new int[12];
		// get spec grav for each material
		for (int i = 0; i < val.length; i++) {
			val[i] = 0;
			for (int j = 0; j < m.getRowCount(); j++) {
				String mName = device.getMatName(i).trim();
				Object tabName = m.getValueAt(j, 0);
				// A material without a matching table row gets SG 0.
				if (mName.equals(tabName)) {
					String name = m.getValueAt(j, 1).toString();
					val[i] = (int) (parseNumber(name) * 1000);
					break;
				}
			}
		}

		// set grav values in memory
		for (int i = 0; i < val.length; i++) {
			device.setMatSG(i, val[i]);
		}

		// now send to server
		try {
			String line = getSelectedLineName();
			connection.server.setSpecGravs(line, device.getId(), val);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		double[] thruputs = new double[lineDevices.size()];
		double[] percents = new double[lineDevices.size()];
		double[] sgs = new double[lineDevices.size()];
		boolean zeroSG = false, allOn = true;

		Arrays.fill(thruputs, 0);
		double sumThruputs = 0;

		for (int i = 0; i < lineDevices.size(); i++) {
			LineDevice ld = lineDevices.get(i);
			if (ld.getState() == DeviceState.DISABLED)
				continue;
			sgs[i] = ld.getSG();
			if (gaugeControl) {
				if (sgs[i] != 0) {
					thruputs[i] = ld.getThruput();
					thruputs[i] /= sgs[i];
					sumThruputs += thruputs[i];
				}
			} else {
				percents[i] = parseNumber(layerPercentFields[i].getText()) / 100.;
			}

			if (sgs[i] == 0) {
				zeroSG = true;
			}
		}

		double sgSum = 0;
		// Under gauge control each device's share is its volume over the total; allOn turns false
		// when any device is in XC state 0.
		if (gaugeControl) {
			for (int i = 0; i < lineDevices.size(); i++) {
				if (sumThruputs != 0)
					percents[i] = thruputs[i] / sumThruputs;
				else
					percents[i] = 0.0;
				sgSum += percents[i] * sgs[i];
				if (lineDevices.get(i).getXCState() == 0)
					allOn = false;
			}
		}

		// update the line SG value
		double lineG = zeroSG ? 0.0 : sgSum;
		// A device with SG 0 leaves the line SG unchanged.
		if (!zeroSG) {
			lineSGValue = lineG;
			lineSGField.setText(nf3.format(lineSGValue));
		}

		if (gaugeControl) {
			// update the SG tag for the selected slot calculations
			percentYieldTag[ndx].setSpecificGravity(sg);

			for (int i = 0; i < lineDevices.size(); i++) {
				// The tags get the summed volume; the changed device's throughput is resent only
				// when it has an SG and a share and no device is in XC state 0.
				percentYieldTag[i].setTotalVolume(sumThruputs);
			}

			if (sgs[ndx] != 0 && percents[ndx] != 0 && allOn)
				calcSpecGrPerBlender(sg, ndx);

			if (zeroSG == false)
				updateYield(this.lineSGValue, LINE_SG, true);
		}
	}

	/**
	 * Opens a whole-number keypad for the total throughput beside the throughput panel, starting
	 * from the number at the start of the field text.
	 */
	private void clickLineThroughput() {
		String tit = String.format("%s %s %s", getMsg("Set"), getMsg("Total"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				getMsg("Throughput")); //$NON-NLS-1$
		keypad = new KeypadDisplayPanel(lineThruputField,
				tit, 9, 0);
		keypad.setFormat(0, 100000000);
		Point p = lineThruputField.getParent().getParent()
				.getLocation();
		int x = p.x - keypad.getWidth() + 10, y = p.y + 30;
		keypad.setLocation(x, y);
		keypad.addListener(this);
		showPopupComponent(keypad);
		String txt = lineThruputField.getText().trim();
		if (!txt.equals("")) //$NON-NLS-1$
		{
			// Text like " 500 kgs/hr" starts the keypad at 500.
			keypad.setValue((long) parseNumber(txt));
		}
	}

	/**
	 * Opens a two-decimal keypad for the line voltage, starting from lineVoltage in hundredths,
	 * 525 for 5.25 V. In YIELD_T it opens only when the master exists and is unlocked.
	 */
	private void clickLineVoltage(XCMode mode) {
		if (mode == XCMode.YIELD_T) {
			LineDevice master = getMasterDevice();
			if (master == null || master.getXCState() == 1)
				return;
		}

		String title = String.format("%s TCV %s", getMsg("Set"), //$NON-NLS-1$ //$NON-NLS-2$
				getMsg("Voltage")); //$NON-NLS-1$
		keypad = new KeypadDisplayPanel(lineVoltageField,
				title, 2, 2);
		keypad.setFormat(0, 1000);
		Point p = lineYieldField.getParent().getParent().getLocation();
		int x = p.x - keypad.getWidth(), y = p.y + 20;
		keypad.setLocation(x, y);
		keypad.addListener(this);
		showPopupComponent(keypad);
		keypad.setValue(lineVoltage);
	}

	/**
	 * Opens a one-decimal keypad for the target line speed, under the same YIELD_T master check as
	 * the line voltage; 300.0 in the field is passed as 3000.
	 */
	private void clickLineTargetSpeed(XCMode mode) {
		if (mode == XCMode.YIELD_T) {
			LineDevice master = getMasterDevice();
			if (master == null || master.getXCState() == 1)
				return;
		}

		String title = String.format("%s %s", getMsg("Set"), getMsg("Line Speed")); //$NON-NLS-1$ //$NON-NLS-2$
		keypad = new KeypadDisplayPanel(lineTargetSpeedField,
				title, 9, 1);
		keypad.setFormat(0, 100000000);
		Point p = lineYieldField.getParent().getParent().getLocation();
		int x = p.x - keypad.getWidth(), y = p.y + 20;
		keypad.setLocation(x, y);
		keypad.addListener(this);
		showPopupComponent(keypad);
		String txt = lineTargetSpeedField.getText().trim();
		if (txt.length() != 0) {
			double s = parseNumber(txt);
			keypad.setValue(Math.round(s * 10));
		}
	}

	/**
	 * Opens a two-decimal keypad for the target yield when the master exists and is either not in
	 * XC state 0 or steady. The keypad moves up when it would run past the bottom of the panel
	 * holding the field.
	 */
	private void clickLineTargetYield(XCMode xcm) {
		LineDevice masterDevice = getMasterDevice();
		if (masterDevice != null && (masterDevice.getXCState() != 0
				|| masterDevice.getColor() == 1)) {
			String title = String.format("%s %s", getMsg("Set"), getMsg("Yield"));
			this.keypad = new KeypadDisplayPanel(this.lineTargetYieldField,
					title, 9, 2);
			this.keypad.setFormat(0, 100000000);
			Point location = this.lineTargetYieldField.getParent().getParent()
					.getLocation();
			int x = location.x - this.keypad.getWidth() - 10;
			int y = location.y + 20;
			if (y + this.keypad.getHeight() > this.lineTargetYieldField
					.getParent().getParent().getHeight()) {
				y = this.lineTargetYieldField.getParent().getParent()
						.getHeight()
						- this.keypad.getHeight()
						- 10;
			}
			this.keypad.setLocation(x, y);
			this.keypad.addListener(this);
			showPopupComponent(this.keypad);
			double value = parseNumber(this.lineTargetYieldField.getText());
			// With no target set, start from the current yield in yield modes
			if (value == 0.0
					&& (xcm == XCMode.YIELD_X || xcm == XCMode.YIELD_T)) {
				value = parseNumber(this.lineYieldField.getText());
			}
			// 12.34 is passed as 1234.
			this.keypad.setValue(Math.round(value * 100.0));
		}
	}

	/**
	 * Opens a three-decimal keypad for the line SG, blocked under gauge control while all devices
	 * are locked; 0.925 is passed as 925.
	 */
	private void clickLineSG() {
		if (this.gaugeControl && this.allDevicesLocked()) {
			return;
		}
		String title = String.format("%s %s", getMsg("Set"), getMsg("Weight"));
		this.keypad = new KeypadDisplayPanel(this.lineSGField, title, 9, 3);
		this.keypad.setFormat(0, 100000000);
		this.keypad.setLocation((this.getWidth() - this.keypad.getWidth()) / 2,
				(this.getHeight() - this.keypad.getHeight()) / 2);
		this.keypad.addListener(this);
		showPopupComponent(this.keypad);
		this.keypad.setValue(Math.round(this.lineSGValue * 1000.0));
	}

	/**
	 * Opens a keypad for the gauge width, whole millimetres in metric and inches with two decimals
	 * otherwise; 1016 mm is passed as 4000 hundredths of an inch.
	 */
	private void clickGaugeWidth() {
		if (this.gaugeControl && this.allDevicesLocked()) {
			return;
		}
		int decimals = 0;
		if (this.wtUnit == 0 || this.wtUnit == 2) {
			decimals = 2;
		}
		String title = String.format("%s %s", getMsg("Set"), getMsg("Width"));
		this.keypad = new KeypadDisplayPanel(this.gaugeWidthField, title, 9,
				decimals);
		this.keypad.setFormat(0, 100000000);
		this.keypad.setLocation((this.getWidth() - this.keypad.getWidth()) / 2,
				(this.getHeight() - this.keypad.getHeight()) / 2);
		this.keypad.addListener(this);
		showPopupComponent(this.keypad);
		float width = this.gaugeWidth;
		// Convert millimetres to hundredths of an inch
		if (this.wtUnit == 0 || this.wtUnit == 2) {
			width = this.gaugeWidth * 100.0F / 25.4F;
		}
		this.keypad.setValue(Math.round(width));
	}

	/**
	 * Same as clickGaugeWidth for the sheet width, blocked under sheet control while all devices
	 * are locked.
	 */
	private void clickSheetWidth() {
		if (this.sheetControl && this.allDevicesLocked()) {
			return;
		}
		int decimals = 0;
		if (this.wtUnit == 0 || this.wtUnit == 2) {
			decimals = 2;
		}
		String title = String.format("%s %s", getMsg("Set"), getMsg("Width"));
		this.keypad = new KeypadDisplayPanel(this.sheetWidthField, title, 9,
				decimals);
		this.keypad.setFormat(0, 100000000);
		this.keypad.setLocation((this.getWidth() - this.keypad.getWidth()) / 2,
				(this.getHeight() - this.keypad.getHeight()) / 2);
		this.keypad.addListener(this);
		showPopupComponent(this.keypad);
		float width = this.sheetWidth;
		// Convert millimetres to hundredths of an inch
		if (this.wtUnit == 0 || this.wtUnit == 2) {
			width = this.sheetWidth * 100.0F / 25.4F;
		}
		this.keypad.setValue(Math.round(width));
	}

	/**
	 * One-decimal keypad for the sheet weight; 107.64 g/m² is 10.0 per square foot in imperial
	 * units, passed as 100.
	 */
	private void clickSheetWeight() {
		String title = String.format("%s %s", getMsg("Set"),
				getMsg("Sheet Weight"));
		this.keypad = new KeypadDisplayPanel(this.sheetWeightField, title, 9, 1);
		this.keypad.setFormat(0, 100000000);
		this.keypad.setLocation((this.getWidth() - this.keypad.getWidth()) / 2,
				(this.getHeight() - this.keypad.getHeight()) / 2);
		this.keypad.addListener(this);
		showPopupComponent(this.keypad);
		double weight = this.sheetWeight;
		// Convert per square metre to per square foot
		if (this.wtUnit == 0 || this.wtUnit == 2) {
			weight /= 10.7639111056;
		}
		this.keypad.setValue(Math.round(weight * 10.0));
	}

	/**
	 * Opens the trim editor with the current trim and primary device; sending closes it and calls
	 * sendTrimPercent.
	 */
	private void clickLineTrim() {
		final TrimControl trimControl = new TrimControl(this, this.lineDevices);
		trimControl.setListener(new TrimControl.Listener() {
			@Override
			public void sendTrimPercent(double pct, int difId) {
				dismissEditor(trimControl);
				DNSScreen.this.sendTrimPercent(pct, difId);
			}

			@Override
			public void cancelEditor() {
				dismissEditor(trimControl);
			}
		});
		// The editor grows with the device count: one height up to 5 devices, a taller one for 6
		// and the tallest for 7 or more.
		if (this.lineDevices.size() < 6) {
			trimControl.setSize(540, 322);
		} else if (this.lineDevices.size() == 6) {
			trimControl.setSize(540, 362);
		} else {
			trimControl.setSize(540, 402);
		}
		trimControl.setInitialValues(this.trimPct, this.trimPrimaryId);
		centerDialog(trimControl);
	}

	/**
	 * Opens SG entry for a device not in XC state 2. With recipe SGs it opens the material editor
	 * beside the field after checking that the device has a recipe and an SG for every named
	 * material; otherwise it opens a three-decimal keypad.
	 */
	private void clickLayerSG(XCField sgField, short deviceId) {
		LineDevice device = findDevice(deviceId);
		if (device == null || device.getXCState() == 2) {
			return;
		}
		if (this.autoCalcSG) {
			this.selectedSGField = sgField;
			if (swMaterialsPanel == null) {
				swMaterialsPanel = new MaterialSGEditor(this.modalPane);
				addInternalFrameListener(swMaterialsPanel);
				swMaterialsPanel.setListener(new MaterialSGEditor.Listener() {
					@Override
					public void cancelEditor() {
						dismissEditor(swMaterialsPanel);
					}

					@Override
					public void applyChanges() {
						clickMaterialPanelSave();
					}
				});
			}
			if (device.getRecipeName().length() == 0) {
				showMessageBox(getMsg("Error"),
						getMsg("Invalid recipe, material or specific gravity."),
						getMsg("OK"));
				return;
			}
			for (int i = 0; i < 12; i++) {
				if (device.getMatName(i).trim().length() != 0
						&& device.getMatSG(i) == 0) {
					showMessageBox(getMsg("Error"),
							getMsg("Invalid recipe, material or specific gravity."),
							getMsg("OK"));
					return;
				}
			}
			swMaterialsPanel.setLineDevice(device);
			int x = sgField.getParent().getX() + sgField.getX()
					+ sgField.getWidth();
			int y = sgField.getParent().getY() + sgField.getY();
			// Keeps the 180 high editor and a margin inside the frame.
			if (y + 220 > this.getHeight()) {
				y = this.getHeight() - 220;
			}
			swMaterialsPanel.setBounds(x, y, 300, 180);
			swMaterialsPanel.setVisible(true);
			showPopupComponent(swMaterialsPanel);
		} else {
			String title = String.format("%s Gravity: %d", getMsg("Set"),
					deviceId);
			this.keypad = new KeypadDisplayPanel(sgField, title, 9, 3);
			this.keypad.setFormat(0, 100000000);
			this.keypad.setLocation(
					(this.getWidth() - this.keypad.getWidth()) / 2,
					(this.getHeight() - this.keypad.getHeight()) / 2);
			this.keypad.addListener(this);
			showPopupComponent(this.keypad);
			// A current SG of 0.925 is passed as 925.
			this.keypad.setValue(Math.round(device.getSG() * 1000.0));
		}
	}

	/**
	 * Opens the voltage editor with every device's voltage, devices in XC state 2 not selectable
	 * and the clicked device preselected. YIELD_D adds a control that sends the line voltage
	 * directly; in YIELD_X the master has to exist and be unlocked.
	 */
	private void clickLayerVoltage(short deviceId, XCMode xcm) {
		if (xcm == XCMode.YIELD_X) {
			LineDevice masterDevice = this.getMasterDevice();
			if (masterDevice == null || masterDevice.getXCState() == 1) {
				return;
			}
		}
		short[] selectedDevs = new short[this.lineDevices.size()];
		int[] voltages = new int[this.lineDevices.size()];
		boolean[] voltagePts = new boolean[this.lineDevices.size()];
		int selectedIndex = -1;
		for (int i = 0; i < this.lineDevices.size(); i++) {
			LineDevice dev = this.lineDevices.get(i);
			selectedDevs[i] = dev.getId();
			voltages[i] = dev.getVoltage();
			if (dev.getXCState() == 2) {
				voltagePts[i] = false;
			} else {
				voltagePts[i] = true;
				if (deviceId == dev.getId()) {
					selectedIndex = i;
				}
			}
		}
		// selectedIndex stays -1 when the clicked device is missing or in XC state 2, and then no panel
		// opens.
		if (selectedIndex < 0) {
			return;
		}
		VoltageControl voltPanel;
		if (xcm == XCMode.YIELD_D) {
			final VoltageTCVControl tcvPanel = new VoltageTCVControl(
					selectedDevs, voltages, this.lineDevices.size(),
					voltagePts, this.lineVoltage);
			tcvPanel.setListener(new VoltageTCVControl.Listener() {
				@Override
				public void cancelEditor() {
					dismissEditor(tcvPanel);
				}

				@Override
				public void applyVoltages(List<DownloadValue> list) {
					dismissEditor(tcvPanel);
					sendVoltages(list);
				}

				@Override
				public void setTCVVoltage(int voltage) {
					sendTCVVoltage(voltage);
				}
			});
			voltPanel = tcvPanel;
		} else {
			final VoltageControl plainPanel = new VoltageControl(selectedDevs,
					voltages, this.lineDevices.size(), voltagePts);
			plainPanel.setListener(new VoltageControl.Listener() {
				@Override
				public void cancelEditor() {
					dismissEditor(plainPanel);
				}

				@Override
				public void applyVoltages(List<DownloadValue> list) {
					dismissEditor(plainPanel);
					sendVoltages(list);
				}
			});
			voltPanel = plainPanel;
		}
		voltPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		if (this.lineDevices.size() < 6) {
			voltPanel.setSize(530, 322);
		} else if (this.lineDevices.size() == 6) {
			voltPanel.setSize(530, 362);
		} else {
			voltPanel.setSize(530, 402);
		}
		centerDialog(voltPanel);
		voltPanel.updateVolts(selectedIndex);
	}

	/**
	 * Opens the target percent editor with each device's target in tenths of a percent, or its
	 * current percent where no target is set, plus its offset. Devices not in XC state 2 are
	 * selectable. Offsets show only when layer offsets are on and the clicked device cannot take
	 * an offset directly.
	 */
	private void clickLayerTargetPercent(short primary) {
		int[] pctValues = new int[this.lineDevices.size()];
		int[] offsets = new int[this.lineDevices.size()];
		short[] devIds = new short[this.lineDevices.size()];
		boolean[] selection = new boolean[this.lineDevices.size()];
		int selectedIndex = -1;
		Arrays.fill(selection, false);
		for (int i = 0; i < this.lineDevices.size(); i++) {
			LineDevice dev = this.lineDevices.get(i);
			devIds[i] = dev.getId();
			if (!this.gaugeControl) {
				// A device whose tag id does not match keeps 0 and stays unselectable.
				if (this.percentTag[i].getId() != devIds[i]) {
					continue;
				}
				pctValues[i] = dev.getTargetPercent();
				if (pctValues[i] <= 0) {
					// The plain tag already gives tenths, 255 for 25.5.
					pctValues[i] = this.percentTag[i].getDisplayValue().intValue();
				}
			} else {
				if (this.percentYieldTag[i].getId() != devIds[i]) {
					continue;
				}
				pctValues[i] = dev.getTargetPercent();
				if (pctValues[i] <= 0) {
					// The gauge tag gives a percent; times 10 gives tenths, 25.5 becoming 255.
					pctValues[i] = (int) (this.percentYieldTag[i]
							.getDisplayValue() * 10.0);
				}
			}
			offsets[i] = dev.getLayerOffset();
			if (primary == dev.getId()) {
				selectedIndex = i;
			}
			if (dev.getXCState() != 2) {
				selection[i] = true;
			}
		}
		boolean showOffsets = this.useLayerOffsets
				&& !this.isLayerOffsetSelectable(primary);
		final NewPercentControl percentCtrl = new NewPercentControl(devIds,
				pctValues, offsets, selection, showOffsets);
		percentCtrl.setListener(new NewPercentControl.Listener() {
			@Override
			public void applyPercentages(int[] values, int[] offsets) {
				dismissEditor(percentCtrl);
				sendPercentages(values, offsets);
			}

			@Override
			public void cancelEditor() {
				dismissEditor(percentCtrl);
			}
		});
		// Offsets widen the editor from 530 to 610.
		int width = showOffsets ? 610 : 530;
		if (this.lineDevices.size() < 6) {
			percentCtrl.setSize(width, 362);
		} else if (this.lineDevices.size() == 6) {
			percentCtrl.setSize(width, 402);
		} else {
			percentCtrl.setSize(width, 442);
		}
		centerDialog(percentCtrl);
		percentCtrl.initializePcts(selectedIndex);
	}

	/**
	 * Hides the editor, removes it from both the modal pane and the glass pane, hides both and
	 * resets the frame's focus traversal policy to null.
	 */
	private void dismissEditor(JPanel editor) {
		this.setFocusTraversalPolicy(null);
		editor.setVisible(false);
		modalPane.remove(editor);
		modalPane.setVisible(false);
		JPanel glassPane = (JPanel) getGlassPane();
		glassPane.remove(editor);
		glassPane.setVisible(false);
	}

	/**
	 * Opens the throughput editor with every device's raw throughput; never in YIELD_X or YIELD_T,
	 * and in YIELD_D only while some device is unlocked.
	 */
	private void clickLayerThroughput(short devId, XCMode xcm, boolean isLocked) {
		if (xcm == XCMode.YIELD_X || xcm == XCMode.YIELD_T) {
			return;
		}
		if (xcm == XCMode.YIELD_D && isLocked) {
			return;
		}
		long[] values = new long[lineDevices.size()];
		short[] devIds = new short[lineDevices.size()];
		boolean[] selection = new boolean[lineDevices.size()];
		int selectedIndex = -1;
		for (int i = 0; i < lineDevices.size(); ++i) {
			LineDevice dev = lineDevices.get(i);
			devIds[i] = dev.getId();
			values[i] = dev.getThruput();
			// Devices in XC state 0 with colour 2, and devices in XC state 2, cannot be selected.
			// If the clicked device is one of them, selectedIndex stays -1 and nothing opens.
			if (dev.getXCState() == 0 && dev.getColor() == 2) {
				selection[i] = false;
			} else if (dev.getXCState() == 2) {
				selection[i] = false;
			} else {
				selection[i] = true;
				if (devId == dev.getId()) {
					selectedIndex = i;
				}
			}
		}
		if (selectedIndex < 0) {
			return;
		}
		boolean unlocked = !allDevicesLocked();
		final ThruputControl inputPanel = new ThruputControl(devIds,
				lineDevices.size(), selection, this.wtUnit, unlocked);
		inputPanel.setListener(new ThruputControl.Listener() {
			@Override
			public void applyThroughputs(List<DownloadValue> list) {
				dismissEditor(inputPanel);
				sendThroughputs(list);
			}

			@Override
			public void applyThroughputsAndLocks(
					List<DownloadValue> list, boolean[] lockStates) {
				dismissEditor(inputPanel);
				sendThroughputsAndLocks(list, lockStates);
			}

			@Override
			public void cancelEditor() {
				dismissEditor(inputPanel);
			}
		});
		if (lineDevices.size() < 6) {
			inputPanel.setSize(540, 322);
		} else if (lineDevices.size() == 6) {
			inputPanel.setSize(540, 362);
		} else {
			inputPanel.setSize(540, 402);
		}
		centerDialog(inputPanel);
		inputPanel.updateThruputs(values, selectedIndex);
	}

	/**
	 * Applies the offset editor's values for a device and its MGF group. The device's own value is
	 * stored, shown and sent as XOF; the other values go to the server afterwards through
	 * sendMGFOffsets.
	 */
	private void applyLayerOffsets(LineDevice dev, List<DownloadValue> offsets) {
		Iterator<DownloadValue> iter = offsets.iterator();
		while (iter.hasNext()) {
			DownloadValue value = iter.next();
			int intValue = value.getValue().intValue();
			// The device's own entry is removed and ends the loop; entries before it are also
			// stored on the device by id, entries after it are not, and all of them stay in the
			// list.
			if (value.getId() == dev.getId()) {
				dev.setLayerOffset(intValue);
				iter.remove();
				break;
			}
			dev.setLayerOffset(value.getId(), intValue);
		}
		int index = findDeviceIndex(dev);
		if (index >= 0) {
			layerOffsetFields[index].setText(nf2.format(dev.getLayerOffset() / 100.0));
		}
		try {
			String eventId = getEventId();
			// A refused XOF stops before the group offsets are sent.
			if (!connection.server.sendParameter(connection.clientId,
					dev.getId(), "XOF", dev.getLayerOffset(), eventId)) {
				showMessageBox(getMsg("Error"),
						getMsg("Failed to update XOF value"), getMsg("OK"));
				return;
			}
			eventMonitor.addRow(new KeyCell(new ResponseKey(eventId, 6)),
					new JLabel("XOF"),
					new JLabel(nf2.format(dev.getLayerOffset() / 100.0)),
					new JLabel("" + dev.getId()), new StatusCell());
		} catch (RemoteException e) {
			System.err.println("(DNSScreen:applyLayerOffsets)");
			e.printStackTrace();
		}
		// Remaining values belong to other devices of the group
		if (!offsets.isEmpty()) {
			sendMGFOffsets(offsets);
		}
	}

	/**
	 * Sends all remaining offsets in one call with one event id per device and logs one row per
	 * device once the server accepts. Values are hundredths: 150 shows as 1.50.
	 */
	private void sendMGFOffsets(List<DownloadValue> offsets) {
		short[] mgfIds = new short[offsets.size()];
		int[] offData = new int[offsets.size()];
		for (int i = 0; i < offsets.size(); i++) {
			DownloadValue dv = offsets.get(i);
			mgfIds[i] = dv.getId();
			offData[i] = dv.getValue().intValue();
		}
		try {
			String lineName = getSelectedLineName();
			String[] eventIds = new String[mgfIds.length];
			for (int i = 0; i < eventIds.length; i++) {
				eventIds[i] = getEventId();
			}
			if (!connection.server.sendLayerOffsets(connection.clientId,
					lineName, mgfIds, offData, eventIds)) {
				showMessageBox(getMsg("Error"),
						getMsg("Failed to send Offset(s)"), getMsg("OK"));
				return;
			}
			for (int i = 0; i < mgfIds.length; i++) {
				eventMonitor.addRow(new KeyCell(new ResponseKey(eventIds[i], 9)),
						new JLabel("Offset"),
						new JLabel(nf2.format(offData[i] / 100.0)),
						new JLabel("" + mgfIds[i]), new StatusCell());
			}
		} catch (RemoteException e) {
			System.err.println("(DNSScreen:applyLayerOffsets)");
			e.printStackTrace();
		}
	}

	/**
	 * Opens the offset editor for the device alone, or for each device in its MGF list; each entry
	 * can be sent only when that device is ON_LINE.
	 */
	private void clickLayerOffset(short devId) {
		final LineDevice dev = findDevice(devId);
		if (dev == null) {
			return;
		}
		short[] devIds;
		int[] offsets;
		boolean[] sendValues;
		if (!dev.hasMGF()) {
			devIds = new short[1];
			offsets = new int[1];
			sendValues = new boolean[1];
			devIds[0] = dev.getId();
			offsets[0] = dev.getLayerOffset();
			sendValues[0] = dev.getState() == DeviceState.ON_LINE;
		} else {
			List mgfList = dev.getMGFList();
			devIds = new short[mgfList.size()];
			offsets = new int[mgfList.size()];
			sendValues = new boolean[mgfList.size()];
			for (int i = 0; i < mgfList.size(); i++) {
				LineDevice device = (LineDevice) mgfList.get(i);
				devIds[i] = device.getId();
				offsets[i] = device.getLayerOffset();
				sendValues[i] = device.getState() == DeviceState.ON_LINE;
			}
		}
		final LayerOffsetEditor offsetPanel = new LayerOffsetEditor(devIds,
				offsets, sendValues);
		offsetPanel.setListener(new LayerOffsetEditor.Listener() {
			@Override
			public void applyOffsets(List<DownloadValue> list) {
				dismissEditor(offsetPanel);
				applyLayerOffsets(dev, list);
			}

			@Override
			public void cancelEditor() {
				dismissEditor(offsetPanel);
			}
		});
		if (lineDevices.size() < 6) {
			offsetPanel.setSize(540, 362);
		} else if (lineDevices.size() == 6) {
			offsetPanel.setSize(540, 402);
		} else {
			offsetPanel.setSize(540, 442);
		}
		centerDialog(offsetPanel);
		offsetPanel.initOffsets();
	}

	/**
	 * True when the device is on the line and can send an offset.
	 */
	private boolean isLayerOffsetSelectable(short devId) {
		LineDevice dev = findDevice(devId);
		return dev != null && dev.canSendOffset();
	}

	/**
	 * Stores and sends new trim values; a primary id of 0 or less clears the trim to 0 percent
	 * with no primary.
	 */
	private void sendTrimPercent(double trimPct, int primaryId) {
		double oldPct = this.trimPct;
		int oldPrimaryId = this.trimPrimaryId;
		if (primaryId <= 0) {
			this.trimPrimaryId = -1;
			this.trimPct = 0.0;
		} else {
			this.trimPrimaryId = primaryId;
			this.trimPct = trimPct;
		}

		// The fields are set before the call and go back to their old values if it throws. The
		// panel is refreshed only when the call succeeds.
		try {
			String line = getSelectedLineName();
			connection.server.setTrimValues(line, this.trimPct, this.trimPrimaryId);
			updateTrimPanel();
		} catch (RemoteException e) {
			this.trimPct = oldPct;
			this.trimPrimaryId = oldPrimaryId;
			e.printStackTrace();
			showMessageBox(getMsg("Error"), getMsg("Failed to set trim values"), getMsg("OK"));
		}
	}

	/**
	 * Every user-visible text of this class is looked up through this call by its key text.
	 */
	private static String getMsg(String key) {
		return G2Client.getText((short) 44, key);
	}

	/**
	 * Computes a device SG from its recipe: each material with a code in the blender record adds
	 * percent × FUL / material SG / 10 to a volume, using SG 1 where none is set, and the SG is
	 * FUL / volume / 10. FUL cancels out, leaving 1 / Σ(percent / SG).
	 */
	private double CalculateDevicesSpecificGravity(LineDevice device)
			throws RemoteException {
		BlenderKey lbKey = new BlenderKey();
		BlenderData lbd = new BlenderData();
		lbKey.setId(device.getId());
		RemoteRecord rr = connection.server.remoteRequest(connection.clientId, Database.BLENDER,
				DatabaseMethod.GET, lbKey, lbd);
		// On a failed request lbd stays the empty record created above.
		if (rr.result == 0) {
			lbd = (BlenderData) rr.data;
		}
		double[] percents = device.getComponentPercents();
		int fullRate = connection.server.getParameter(device.getId(), "FUL");
		double totalVolume = 0.0;
		for (int i = 0; i < 12; i++) {
			if (lbd.getMatCode(i).trim().length() != 0) {
				double sg = 1.0;
				if (device.getMatSG(i) != 0) {
					sg = device.getMatSG(i) / 1000.0;
				}
				totalVolume += percents[i] * fullRate / sg / 10.0;
			}
		}
		// No material volume (no material codes or percents) gives SG 0, the "no SG" value,
		// rather than an infinite or NaN SG that would spoil the line SG and yield.
		if (totalVolume == 0.0)
			return 0.0;
		// Percents of 0.5 each at SG 0.9 and 1.0 give 1 / 1.056 ≈ 0.947.
		return fullRate / totalVolume / 10.0;
	}
}
