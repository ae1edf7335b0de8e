package dac.screens.yield;
import com.peldalin.gg.client.Utils;

import dac.G2Prefs;
import dac.data.SetupData;
import dac.remote.ServerConnection;
import dac.screens.EventMonitor;
import dac.screens.G2Client;
import dac.screens.Screen;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DNSScreen extends JInternalFrame
	implements Screen,
	ActionListener,
	MouseListener,
	KeypadDisplayPanel.Listener,
	MessageBoxPanel.Listener
{
	private static final long serialVersionUID = -728717949823591981L;

	private static final double M_TO_FT = 3.28084;

	private static final Color BLUE = new Color(192, 192, 255);

	private static final String BackgroundImage = "/icons/DNSScreenBackground.png";

	private static final String CALC_GIF = "/icons/calc.gif";
	private static final String UNLOCK = "/icons/unlock.gif";
	private static final String LOCK = "/icons/lock.gif";
	private static final String THRUPUT_GIF = "/icons/thruput.GIF";
	private static final String LINE_SPEED_GIF = "/icons/linespeed.GIF";
	private static final String YIELD_GIF = "/icons/yield.GIF";
	private static final String TCV_GIF = "/icons/tcv.GIF";
	private static final String ALARM_ON_ICON = "/icons/alarm-on.GIF";
	private static final String ALARM_OFF_ICON = "/icons/alarm-off.GIF";

	private static final String GAUGE_PANEL = "GaugeControl";
	private static final String SHEET_PANEL = "SheetControl";

	private ServerConnection connection;
	private EventMonitor eventMonitor;

	private JComboBox<ComboItem> lines;
	private KeypadDisplayPanel keypad;

	// Combo box entry; the displayed text is cut to at most 20 characters
	private static class ComboItem
	{
		private final String lineOrDesc;

		ComboItem(String lineOrDesc)
		{
			// A null argument throws here; a 20-character text passes through unchanged, and
			// "ABCDEFGHIJKLMNOPQRSTUVWXYZ" becomes "ABCDEFGHIJKLMNOPQRST".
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

	private static final int LINE_SG = 5;
	private static final int WIDTH = 6;
	private static final int GAUGE = 7;

	private static final int MAX_DEVICE_PANELS = 7;

	private int eventCounter = 1;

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

	private JLabel[] layerIcons;
	private PercentageTag[] percentTag;
	private PercentYieldTag[] percentYieldTag;
	private XCField selectedSGField;

	private JLabel lineVoltageLabel;
	private JLabel imageLabel;
	private DNSCanvas canvas;
	private JPanel[] devicePanels;
	private JPanel panel4Blenders;
	private JPanel lineControlPanel;
	private JPanel lineThroughputPanel;
	private JPanel yieldCalculatorPanel;
	private int wtUnit;
	private double multiplier;
	private String weightUnit;
	private String lengthUnit;

	private final ArrayList<LineDevice> lineDevices;

	private NumberFormat nf0;
	private NumberFormat nf1;
	private NumberFormat nf2;
	private NumberFormat nf3;

	private final ArrayList<DNSBlender> listeners;

	private ArrayList<DNSBlender> dnsBlenders;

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

	private MaterialSGEditor swMaterialsPanel;

	private MessageBoxPanel mbx;
	private Color hdColor;
	private ModalGlassPane modalPane;

	private boolean autoCalcSG;

	private boolean overrideLineSG;
	private boolean[] overrideMachineSGs;
	private boolean layFlat;

	private JPanel trimControlPanel;
	private XCField trimValueLabel;
	private JPanel lockPanel;
	private JButton autoButton;
	private JButton manualButton;

	private boolean lockControl = false;
	private boolean gaugeControl = false;
	private boolean sheetControl = false;
	private boolean trimControl = false;

	private double trimPct;
	private int trimPrimaryId = -1;

	private boolean useLayerOffsets;

	private float targetGauge;
	private float gaugeWidth;
	private float sheetWidth;
	private float sheetWeight;
	private int lineVoltage;
	private double lineSGValue;

	private final int[] lineRules = new int[3];

	private static final String LINES = "lines";
	private static final String LINE_LOCK = "lineLock";
	private static final String LINE_UNLOCK = "lineUnlock";

	public DNSScreen(ServerConnection connection, String title)
	{
		super(title, true, true, true, true);
		this.connection = connection;
		eventMonitor = G2Client.get().getEventMonitor();
		// The glass pane has no layout manager, so modalPane must size itself; it listens to the
		// frame's component and internal-frame events so it can follow resizes and frame state.
		JPanel panel = (JPanel)getGlassPane();
		panel.setLayout(null);
		modalPane = new ModalGlassPane();
		panel.add(modalPane);
		addComponentListener(modalPane);
		addInternalFrameListener(modalPane);

		listeners = new ArrayList<DNSBlender>();
		lineDevices = new ArrayList<LineDevice>();
		dnsBlenders = new ArrayList<DNSBlender>();

		// Locale.ENGLISH fixes '.' as the decimal mark whatever the default locale is; grouping
		// stays on, so nf2 turns 1234.5 into "1,234.50" and nf0 turns it into "1,234" or "1,235"
		// depending on rounding.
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

		// The weight unit is set before the server defaults are read, and both run before any
		// component below exists.
		initWtUnit(G2Client.get().getWeightUnit());

		getServerDefaults(connection);

		// The two id arrays are parallel, so c[0] is the background and c[1] the foreground;
		// reordering either array swaps the colours.
		Color[] c = G2Client.get().getColors(
			new int[] { 2000074, // Header Background
				2000076// Header Foreground
			},
			new int[] {
				SetupData.DNSSCREEN_BG, // DN screen background
				SetupData.DNSSCREEN_FG // DN screen foreground
			});
		hdColor = Utils.adjustColor(c[0]);
		// Every per-layer array holds MAX_DEVICE_PANELS entries, one slot per device panel,
		// indexed 0 to 6.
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
		// Only the spacer has horizontal weight, so it takes all extra width and keeps the right
		// panel against the right edge.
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
		bodyPanel.add(createRightPanel(), gbc);
		setContentPane(bodyPanel);

		// These must run after createMiddlePanel and createRightPanel, which create the
		// components; they start hidden, but middleManager still gives them bounds.
		lockPanel.setVisible(false);
		imageLabel.setVisible(false);
		lineThroughputPanel.setVisible(false);
		lineControlPanel.setVisible(false);
		trimControlPanel.setVisible(false);
		lineModeLabel.setVisible(false);
		yieldCalculatorPanel.setVisible(false);

		// The action listener is attached only after the combo box is built, so nothing done
		// during construction reaches actionPerformed through it.
		lines.setActionCommand(LINES);
		lines.addActionListener(this);

		// Registered last, so a database callback cannot arrive while the components above are
		// still null.
		G2Client.get().addDatabaseListener(this);
	}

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
			// Width comes from the throughput panel alone; height is whatever the parent already
			// has, so this layout never asks for extra height and its minimum equals its preferred
			// size.
			Dimension p = lineThroughputPanel.getPreferredSize();
			Insets ins = parent.getInsets();
			return new Dimension(ins.left + p.width + ins.right, parent.getHeight());
		}

		@Override
		public Dimension minimumLayoutSize(Container parent)
		{
			return preferredLayoutSize(parent);
		}

		@Override
		public void layoutContainer(Container parent)
		{
			// ImageLabel
			Dimension p = imageLabel.getPreferredSize();
			// The image is centred vertically; the throughput and lock panels stack above it and
			// the trim panel sits below it, each separated by a 10-pixel gap.
			int y = (parent.getHeight() - p.height) / 2;
			imageLabel.setBounds(0, y, parent.getWidth(), p.height);

			// Line Throughput Panel
			p = lineThroughputPanel.getPreferredSize();
			// The throughput panel is placed from imageLabel's current Y, so the image must be
			// positioned first.
			y = imageLabel.getY() - p.height - 10;
			lineThroughputPanel.setBounds(0, y, parent.getWidth(), p.height);

			// Lock Panel
			p = lockPanel.getPreferredSize();
			// The lock panel depends on the throughput panel's new Y, so these steps cannot be
			// reordered.
			y = lineThroughputPanel.getY() - p.height - 10;
			lockPanel.setBounds(0, y, parent.getWidth(), p.height);

			// Trim Control Panel
			p = trimControlPanel.getPreferredSize();
			y = imageLabel.getY() + imageLabel.getHeight() + 10;
			trimControlPanel.setBounds(0, y, parent.getWidth(), p.height);

			// Line Mode Label
			p = lineModeLabel.getPreferredSize();
			// With a 300-pixel-wide parent and a 100-pixel label, x is 100, centring it 5 pixels
			// above the bottom.
			int x = (parent.getWidth() - p.width) / 2;
			y = parent.getHeight() - p.height - 5;
			lineModeLabel.setBounds(x, y, p.width, p.height);
		}
	};

	private JPanel createMiddlePanel()
	{
		JPanel mpanel = new JPanel(middleManager);
		mpanel.setOpaque(false);
		// Creation order fixes the z-order and the fields middleManager reads; it needs all five
		// fields non-null before the first layout.
		lockPanel = createLockPanel();
		mpanel.add(lockPanel);
		lineThroughputPanel = createThroughputPanel();
		mpanel.add(lineThroughputPanel);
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

	private JPanel createRightPanel()
	{
		JPanel rightPanel = new JPanel(new GridBagLayout());
		rightPanel.setOpaque(false);

		JLabel label = new JLabel(getMsg("Lines"), SwingConstants.RIGHT);
		label.setFont(G2Prefs.LABEL_FONT);
		label.setForeground(getForeground());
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

		// The card names GAUGE_PANEL and SHEET_PANEL are the keys that must be passed to
		// CardLayout.show to switch between the two calculators.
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
		// The two spacers split leftover height 0.8 to 1, so about 44% of the free space goes
		// above the line control panel and 56% below it.
		gbc.weighty = 0.8;
		gbc.gridheight = 1;
		topPanel.add(spacer, gbc);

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

	private JPanel createDSPanel()
	{
		JLabel targetLabel = createLabel(getMsg("Target"), SwingConstants.LEADING);
		JLabel actualLabel = createLabel(getMsg("Actual"), SwingConstants.LEADING);

		lineVoltageLabel = createLabel(getMsg("Voltage"), SwingConstants.TRAILING);

		lineVoltageField = new XCField("", SwingConstants.TRAILING);
		// Equal 70x20 minimum and preferred sizes keep the target and actual columns the same
		// width when the panel shrinks.
		lineVoltageField.setMinimumSize(new Dimension(70, 20));
		lineVoltageField.setPreferredSize(new Dimension(70, 20));
		// Clicks on this field go to this screen's MouseListener methods, like those on the two
		// target fields.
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

		JPanel dsPanel = new JPanel(new GridBagLayout());
		dsPanel.setBackground(BLUE);
		dsPanel.setBorder(BorderFactory.createLineBorder(Color.BLUE));

		// Column 0 holds row labels, column 1 target values, column 2 actual values and column 3
		// units; the same constraints object is reused, so every value set for one cell carries
		// over to the next add unless it is reset.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(0, 0, 2, 3);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		// The header row starts at column 1, leaving column 0 empty above the row labels.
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
		// The voltage row has a value only in the Actual column; column 1 stays empty for it, and
		// the same holds for the gauge row.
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
		// From this row down, weighty is 1, so the yield and gauge rows take the panel's extra
		// height.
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

}
