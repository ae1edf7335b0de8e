/*
 * Shows and edits per-user display settings and system-wide server settings in one internal frame
 * with a Personal tab and a System tab, plus a color for each screen. setRemoteServer stores the
 * server connection and then loads every widget through discardChangesButton_Clicked. User options
 * go through G2Client.localRequest under database code 10001; system options go through
 * remoteServer.remoteRequest under code 7. Both paths pass values in the single shared SetupData
 * field reply, so each read must be used before the next call. Saving reads each stored value,
 * writes only what differs and puts the widget back if the write fails, while
 * databaseActionPerformed mirrors changes made elsewhere.
 */
package dac.screens;

import dac.G2Prefs;
import dac.awt.ColorSelection;
import dac.awt.Login;
import dac.awt.NumberField;
import dac.awt.TimeControl;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.SecurityData;
import dac.data.SecurityKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Registered as its own action listener for buttons, combos, radios and the color picker, as the
 * mouse listener for four interlocked checkboxes, and as a database listener so
 * databaseActionPerformed sees changes from other clients.
 */
public class Setup extends JInternalFrame implements ActionListener, MouseListener, Screen {
	private static final long serialVersionUID = -4630309147495893814L;
	private static final int SYSTEM = 1;

	/**
	 * Slot indexes into the error and changed arrays built in saveChangesButton_Clicked; the
	 * message loop picks a specific text for slots 0 to 10, and every higher slot gets the generic
	 * message.
	 */
	private static final int END_OF_DAY = 0;
	private static final int LANGUAGE = 1;
	private static final int AIMS = 2;
	private static final int LINE = 3;
	private static final int EXTRUSION = 4;
	private static final int TREND_LOG = 5;
	private static final int ACTIVITY_LOG = 6;
	private static final int IDENTITY = 7;
	private static final int SMTP = 8;
	private static final int SMTP_PORT = 9;
	private static final int AIMS_PORT = 10;
	private static final int GAUGE_CONTROL = 13;
	private static final int TRIM_CONTROL = 14;
	private static final int LINE_RULES = 15;
	private static final int LAYER_OFFSET = 16;
	private static final int LINE_HISTORY = 17;
	private static final int SHEET_CONTROL = 18;
	/**
	 * Length of the error and changed arrays, so it must stay one larger than the highest slot
	 * index above (SHEET_CONTROL, 18).
	 */
	private static final int flagSize = 19;

	/**
	 * Stays null until setRemoteServer runs, and getSystemOption and setSystemOption dereference
	 * it, so no system option can be read or written before then.
	 */
	private RemoteServer remoteServer = null;
	private RemoteClientId clientId = null;

	/**
	 * Entry i holds the RGB value stored under user setup key 2000000 + i, so the 80 entries cover
	 * keys 2000000 to 2000079; for example entry 17 is key 2000017, this screen's own background.
	 */
	private final int[] color = new int[80];
	/**
	 * Marks entries of color that writeColorArray still has to store; an entry is cleared only
	 * after its write succeeds.
	 */
	private final boolean[] colorChange = new boolean[80];
	/**
	 * Index into color chosen when the picker opens, and used by the accept command to know which
	 * entry to overwrite.
	 */
	private int whichColor;

	private JLabel smtpLabel;
	private JLabel coNameLabel;
	private JLabel aimsPortLabel;
	private JLabel smtpSocketLabel;
	private JCheckBox securityCheckbox;
	private JCheckBox AIMSCheckbox;
	private JCheckBox extrCtrlCheckbox;
	private JCheckBox lineCheckbox;
	private JCheckBox lineHistoryCheckbox;
	private JCheckBox noSettings;
	private JCheckBox silenceAlarmSettings;

	private JCheckBox displayGatewayNav;
	private JCheckBox displayMachineEditNav;
	private JCheckBox displayCycleReportsNav;
	private JCheckBox displayMaterialEditNav;
	private JCheckBox displayOskNav;

	private JCheckBox gaugeControl;
	private JCheckBox sheetControl;
	private JCheckBox trimControl;
	private JCheckBox lineRules;
	private JCheckBox layerOffset;

	private JRadioButton cbcForever;
	private JRadioButton cbcPeriod;
	private JRadioButton actPeriod;
	private JRadioButton actForever;

	private JComboBox<String> dateChoice;
	private JComboBox<String> printFormat;
	private JComboBox<String> timeChoice;
	private JComboBox<String> wtUnitChoice;

	private JComboBox<String> langChoice;
	private JComboBox<String> langSSChoice;
	private JComboBox<ColorItem> bgChoice;
	private JComboBox<ColorItem> fgChoice;
	private JComboBox<String> othChoice;
	private JComboBox<String> fontChoice;
	private JComboBox<String> currencyChoice;

	private JComboBox<String> printFontChoice;
	private JComboBox<String> printSizeChoice;
	private JComboBox<ReportItem> reportChoice;

	private JComboBox<String> orientationChoice;
	private JComboBox<String> paperMarginChoice;

	private NumberField aimsPortField;
	private NumberField smtpSocketField;
	private JTextField customerNameField;
	private JTextField smtpField;
	private NumberField cbcDaysField;
	private NumberField actDaysField;
	private TimeControl eodField;
	private JTabbedPane tab;
	/**
	 * Kept in a field so databaseActionPerformed can add the System tab back after removing it
	 * when the user's privileges change.
	 */
	private JPanel server; // for system tab

	/**
	 * In/out buffer shared by every option read and write: getUserOption passes it to the request
	 * and callers read from it afterwards, getSystemOption replaces it with the server's result,
	 * and each setter sends whatever it holds at that moment.
	 */
	private SetupData reply;
	/**
	 * One picker is reused for background, foreground and other colors; whichColor records which
	 * entry it is editing.
	 */
	private ColorSelection colorPicker;

	/**
	 * Command strings checked by the switch in actionPerformed, which also matches the literal
	 * commands accept and cancel to commit or drop a picked color.
	 */
	private static final String ACTION_DEFAULT = "defaults";
	private static final String ACTION_RESTORE = "restore";
	private static final String ACTION_APPLY = "apply";
	private static final String ACTION_SET_BG = "set_back";
	private static final String ACTION_SET_FG = "set_fore";
	private static final String ACTION_SET_OTH = "set_other";
	private static final String ACTION_CBC_DAYS = "cbc_days";
	private static final String ACTION_CBC_FOREVER = "cbc_forever";
	private static final String ACTION_ACT_DAYS = "act_days";
	private static final String ACTION_ACT_FOREVER = "act_forever";

	/**
	 * Builds both tabs and the three buttons, loads the color table from the local store and
	 * registers listeners; widget values are filled only later, when setRemoteServer calls
	 * discardChangesButton_Clicked.
	 */
	public Setup(String title) {
		super(title, true, true, true, true);

		// Wait cursor for the duration of construction, since readColorArray makes 80 local
		// requests; it is reset at the end of the constructor.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		reply = new SetupData();

		Container contentPane = getContentPane();
		contentPane.setLayout(new GridBagLayout());
		// readColorArray puts a default into each entry it cannot read and flags it, so
		// writeColorArray here stores just those defaults.
		if (!readColorArray()) // unsuccessful
			writeColorArray();

		// UIManager.put changes the look-and-feel default for every tabbed pane created
		// afterwards, not only the one on this frame.
		UIManager.put("TabbedPane.selected", new Color(180, 180, 255));
		tab = new JTabbedPane();
		// The Personal tab must be built first because createServerTab gives langSSChoice the
		// model of langChoice, which would still be null otherwise.
		JPanel person = createPersonalTab();
		server = createServerTab();

		// radio buttons for the log period choices
		ButtonGroup bg = new ButtonGroup();
		// The groups can only be formed after createServerTab has created the four radio buttons;
		// each group keeps its period and forever choices mutually exclusive.
		bg.add(cbcPeriod);
		bg.add(cbcForever);

		ButtonGroup bg2 = new ButtonGroup();
		bg2.add(actPeriod);
		bg2.add(actForever);

		JLabel lab = new JLabel(getMsg("Process Control Rules"));
		lab.setFont(G2Prefs.LABEL_FONT);
		lab = new JLabel(getMsg("A change to throughput will automatically adjust"));
		lab.setFont(G2Prefs.LABEL_FONT);
		lab = new JLabel(getMsg("A change to line speed will automatically adjust"));
		lab.setFont(G2Prefs.LABEL_FONT);
		lab = new JLabel(getMsg("A change to yield will automatically adjust"));
		lab.setFont(G2Prefs.LABEL_FONT);

		// get the color chooser
		colorPicker = new ColorSelection();

		// get the current colors to use
		Color[] colors = G2Client.get().getColors(new int[] { 2000017, 2000037 }, 
				new int[] { SetupData.SETUP_BG, SetupData.SETUP_FG });

		// set the colors for this
		getContentPane().setBackground(colors[0]);
		// The two keys passed to getColors are this screen's background and foreground entries
		// (color indexes 17 and 37); databaseActionPerformed repaints the content pane when either
		// key is rewritten.
		getContentPane().setForeground(colors[1]);

		// create buttons
		JButton defaults = new JButton(getMsg("Default Settings"));
		// Each button's action command routes its click to the matching branch of the switch in
		// actionPerformed.
		defaults.setFont(G2Prefs.BUTTON_FONT);
		defaults.setActionCommand(ACTION_DEFAULT);
		defaults.addActionListener(this);

		JButton discardChanges = new JButton(getMsg("Discard Changes"));
		discardChanges.setFont(G2Prefs.BUTTON_FONT);
		discardChanges.setActionCommand(ACTION_RESTORE);
		discardChanges.addActionListener(this);

		JButton saveChanges = new JButton(getMsg("Save Changes"));
		saveChanges.setFont(G2Prefs.BUTTON_FONT);
		saveChanges.setActionCommand(ACTION_APPLY);
		saveChanges.addActionListener(this);

		// add tabs
		tab.addTab(getMsg("Personal"), person);
		// The System tab is always at index 1; databaseActionPerformed relies on that index when
		// it removes or re-adds it.
		tab.addTab(getMsg("System"), server);

		// add tabs to the content pane
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		// REMAINDER width puts the tabbed pane alone on the first row and makes it take all extra
		// space, so the buttons sit on the row below.
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 10, 0, 10);
		contentPane.add(tab, gridBagConstraints);

		// add buttons to the content pane
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		// The three buttons share row 1 in columns 0 to 2 with equal horizontal weight, anchored
		// left, center and right.
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.0;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(10, 10, 10, 10);
		contentPane.add(saveChanges, gridBagConstraints);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		contentPane.add(discardChanges, gridBagConstraints);
		gridBagConstraints.gridx = 2;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		contentPane.add(defaults, gridBagConstraints);

		// change color
		tab.setBackground(getBackground());
		// Both tab panels get a fixed color that does not come from the color table, unlike the
		// content pane.
		person.setBackground(new Color(180, 180, 255));
		server.setBackground(new Color(180, 180, 255));

		// change size
		setSize(575, 400);

		// add listeners
		colorPicker.addActionListener(this);
		// Adds this frame to G2Client's database listeners, which is how databaseActionPerformed
		// gets called.
		G2Client.get().addDatabaseListener(this);

		// get rid of the color chooser if the window loses focus
		((JPanel)getGlassPane()).setLayout(null);
		// Glass pane has no layout manager so the color picker can be placed with setLocation. On
		// deactivation the picker is removed and the glass pane hidden, but unlike hideColorPicker
		// the three color combos keep their current selection.
		addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameDeactivated(InternalFrameEvent e) {
				JPanel glass = (JPanel)getGlassPane();
				glass.removeMouseListener(Setup.this);
				glass.removeAll();
				glass.setVisible(false);
			}
		});

		// Back to the default cursor now that construction is done.
		setCursor(Cursor.getDefaultCursor());
	}

	// creates the "Personal" tab for the setup screen
	private JPanel createPersonalTab() {
		// Builds the Personal tab on a five-column grid: a label in column 0, its combo in columns
		// 1 to 2, a second label in column 3 and its combo in column 4. Most combos are saved by
		// selected index, so the order of added items defines what a stored number means, and
		// reordering them changes how stored values are read back.
		JPanel panel = new JPanel(new GridBagLayout());

		JLabel label = new JLabel(getMsg("Time Format"), SwingConstants.TRAILING);
		label.setFont(G2Prefs.LABEL_FONT);
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.weighty = 0;
		c.weightx = 0.0;
		c.insets = new Insets(10, 5, 0, 5);
		panel.add(label, c);

		// Index 0 is 12 hour and index 1 is 24 hour; the stored index is saved under user and
		// system key 3, and discardChangesButton_Clicked treats the value 1 as the flag it passes
		// to eodField.
		timeChoice = new JComboBox<>();
		timeChoice.addItem(Util.pad(getMsg("12 hour"), 10));
		timeChoice.addItem(Util.pad(getMsg("24 hour"), 10));
		timeChoice.setFont(G2Prefs.CHOICE_FONT);
		timeChoice.addActionListener(this);
		c.gridx = 1;
		c.weightx = 1.0;
		c.gridwidth = 2;
		panel.add(timeChoice, c);

		label = new JLabel(getMsg("Fonts"), SwingConstants.TRAILING);
		label.setFont(G2Prefs.LABEL_FONT);
		c.gridx = 3;
		c.weightx = 0.0;
		c.gridwidth = 1;
		panel.add(label, c);

		// Saved as an index under user key 17, so choosing 12 stores 1, not 12.
		fontChoice = new JComboBox<>(new String[] { "10", "12", "14" });
		fontChoice.setFont(G2Prefs.CHOICE_FONT);
		fontChoice.addActionListener(this);
		c.gridwidth = 1;
		c.gridx = 4;
		c.weightx = 1.0;
		panel.add(fontChoice, c);

		label = new JLabel(getMsg("Currency"), SwingConstants.TRAILING);
		label.setFont(G2Prefs.LABEL_FONT);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.weightx = 0.0;
		panel.add(label, c);

		// Unlike the other combos, currency is saved as the item string under key 18 and restored
		// with setSelectedItem; a stored string that is not in this list leaves the selection
		// unchanged.
		currencyChoice = new JComboBox<>();
		currencyChoice.addItem("USD");
		currencyChoice.addItem("DKK");
		currencyChoice.addItem("NLG");
		currencyChoice.addItem("GBP");
		currencyChoice.addItem("EUR");
		currencyChoice.addItem("FIM");
		currencyChoice.addItem("FRF");
		currencyChoice.addItem("DEM");
		currencyChoice.addItem("ITL");
		currencyChoice.addItem("PTE");
		currencyChoice.addItem("ESP");
		currencyChoice.addItem("ESK");
		currencyChoice.addItem("TRL");
		currencyChoice.setFont(G2Prefs.CHOICE_FONT);
		currencyChoice.addActionListener(this);
		c.gridx = 1;
		c.gridwidth = 2;
		panel.add(currencyChoice, c);

		label = new JLabel(getMsg("Print Format"), SwingConstants.TRAILING);
		label.setFont(G2Prefs.LABEL_FONT);
		c.gridx = 3;
		c.gridwidth = 1;
		panel.add(label, c);

		// Inserting at 0 and 1 gives the same order as addItem: index 0 is Letter, index 1 is A4,
		// saved under key 9.
		printFormat = new JComboBox<>();
		printFormat.insertItemAt(Util.pad(getMsg("Letter"), 10), 0);
		printFormat.insertItemAt(Util.pad(getMsg("A4"), 10), 1);
		printFormat.setFont(G2Prefs.CHOICE_FONT);
		printFormat.addActionListener(this);
		c.gridwidth = 1;
		c.gridx = 4;
		panel.add(printFormat, c);

		label = new JLabel(getMsg("Language"), SwingConstants.TRAILING);
		label.setFont(G2Prefs.LABEL_FONT);
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		panel.add(label, c);

		// Sixteen entries whose index is saved under user key 2; the same model backs langSSChoice
		// on the System tab.
		langChoice = new JComboBox<>();
		langChoice.addItem(getMsg("English"));
		langChoice.addItem(getMsg("Dansk"));
		langChoice.addItem(getMsg("Nederlands"));
		langChoice.addItem(getMsg("Suomi"));
		langChoice.addItem(getMsg("Français"));
		langChoice.addItem(getMsg("Deutsch"));
		langChoice.addItem(getMsg("Italiano"));
		langChoice.addItem(getMsg("Português"));
		langChoice.addItem(getMsg("Español"));
		langChoice.addItem(getMsg("Polish"));
		langChoice.addItem(getMsg("Svenska"));
		langChoice.addItem(getMsg("Türkçe"));
		langChoice.addItem(getMsg("Czech"));
		langChoice.addItem(getMsg("Custom") + " 1");
		langChoice.addItem(getMsg("Custom") + " 2");
		langChoice.addItem(getMsg("Custom") + " 3");
		langChoice.setFont(G2Prefs.CHOICE_FONT);
		langChoice.addActionListener(this);
		c.gridx = 1;
		c.gridwidth = 2;
		panel.add(langChoice, c);

		label = new JLabel(getMsg("Orientation"), SwingConstants.TRAILING);
		label.setFont(G2Prefs.LABEL_FONT);
		c.gridx = 3;
		c.gridwidth = 1;
		panel.add(label, c);

		// Index saved under user and system key 39: 0 is portrait, 1 is landscape.
		orientationChoice = new JComboBox<>();
		orientationChoice.addItem(getMsg("Portrait"));
		orientationChoice.addItem(getMsg("Landscape"));
		orientationChoice.setFont(G2Prefs.CHOICE_FONT);
		orientationChoice.addActionListener(this);
		c.gridwidth = 1;
		c.gridx = 4;
		panel.add(orientationChoice, c);

		label = new JLabel(getMsg("Date Format"), SwingConstants.TRAILING);
		label.setFont(G2Prefs.LABEL_FONT);
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 1;
		panel.add(label, c);

		// Index saved under user and system key 1, so the list order must match whatever reads
		// that key.
		dateChoice = new JComboBox<>();
		dateChoice.addItem(getMsg("MM/DD/YYYY"));
		dateChoice.addItem(getMsg("DD/MM/YYYY"));
		dateChoice.addItem(getMsg("YYYY/MM/DD"));
		dateChoice.setFont(G2Prefs.CHOICE_FONT);
		dateChoice.addActionListener(this);
		c.gridx = 1;
		c.gridwidth = 2;
		panel.add(dateChoice, c);

		label = new JLabel(getMsg("Margin"), SwingConstants.TRAILING);
		label.setFont(G2Prefs.LABEL_FONT);
		c.gridx = 3;
		c.gridwidth = 1;
		panel.add(label, c);

		// Index saved under user and system key 40; index 0 is the widest margin.
		paperMarginChoice = new JComboBox<>();
		paperMarginChoice.addItem("1.00 in/2.54 cm");
		paperMarginChoice.addItem("0.75 in/1.91 cm");
		paperMarginChoice.addItem("0.50 in/1.27 cm");
		paperMarginChoice.addItem("0.25 in/0.64 cm");
		paperMarginChoice.setFont(G2Prefs.CHOICE_FONT);
		paperMarginChoice.addActionListener(this);
		c.gridwidth = 1;
		c.gridx = 4;
		panel.add(paperMarginChoice, c);

		label = new JLabel(getMsg("Weight Unit"), SwingConstants.TRAILING);
		label.setFont(G2Prefs.LABEL_FONT);
		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 1;
		panel.add(label, c);

		// weight unit choice
		wtUnitChoice = new JComboBox<>();
		// Index saved under user and system key 4, from 0 for pounds to 3 for grams.
		wtUnitChoice.addItem(Util.pad(getMsg("Pounds"), 10));
		wtUnitChoice.addItem(Util.pad(getMsg("Kilograms"), 10));
		wtUnitChoice.addItem(Util.pad(getMsg("Ounces"), 10));
		wtUnitChoice.addItem(Util.pad(getMsg("Grams"), 10));
		wtUnitChoice.setFont(G2Prefs.CHOICE_FONT);
		wtUnitChoice.addActionListener(this);
		c.gridx = 1;
		c.gridwidth = 2;
		panel.add(wtUnitChoice, c);

		label = new JLabel(getMsg("Screen Backgrounds"), SwingConstants.TRAILING);
		label.setFont(G2Prefs.LABEL_FONT);
		c.gridx = 0;
		c.gridy = 5;
		c.gridwidth = 1;
		panel.add(label, c);

		// Each item carries its own setup key, and actionPerformed derives the color index from
		// that key rather than from the item's position, so the optional AIMS entries can shift
		// positions without breaking the mapping. Item 0 has key 0 and only invites a choice;
		// index 0 is ignored when selected.
		bgChoice = new JComboBox<>();
		bgChoice.addItem(new ColorItem(getMsg("Choose item") + "...", 0));
		bgChoice.addItem(new ColorItem(getMsg("Edit-Blender"), 2000000));
		bgChoice.addItem(new ColorItem(getMsg("Certificate"), 2000001));
		bgChoice.addItem(new ColorItem(getMsg("Download-Line"), 2000002));
		bgChoice.addItem(new ColorItem(getMsg("Download-Blender"), 2000003));
		bgChoice.addItem(new ColorItem(getMsg("Export Data"), 2000004));
		bgChoice.addItem(new ColorItem(getMsg("Gateway"), 2000005));
		bgChoice.addItem(new ColorItem(getMsg("Import Data"), 2000006));
		bgChoice.addItem(new ColorItem(getMsg("Edit-Line"), 2000007));
		bgChoice.addItem(new ColorItem(getMsg("Edit-Line Recipe"), 2000008));
		bgChoice.addItem(new ColorItem(getMsg("Edit-Material"), 2000009));
		bgChoice.addItem(new ColorItem(getMsg("Purge/Archive"), 2000010));
		bgChoice.addItem(new ColorItem(getMsg("Recipe"), 2000011));
		bgChoice.addItem(new ColorItem(getMsg("Report"), 2000012));
		bgChoice.addItem(new ColorItem(getMsg("Report-Page"), 2000013));
		bgChoice.addItem(new ColorItem(getMsg("Report Window"), 2000014));
		bgChoice.addItem(new ColorItem(getMsg("Edit-Retrieval Time"), 2000015));
		bgChoice.addItem(new ColorItem(getMsg("Security"), 2000016));
		bgChoice.addItem(new ColorItem(getMsg("Setup"), 2000017));
		bgChoice.addItem(new ColorItem(getMsg("View-Blender"), 2000018));
		bgChoice.addItem(new ColorItem(getMsg("View-Line"), 2000019));

		// AIMS-only screens appear only when G2Client.allowAIMS is set; their color entries still
		// exist in the array either way.
		if (G2Client.allowAIMS) {
			bgChoice.addItem(new ColorItem(getMsg("AIMS"), 2000043));
			bgChoice.addItem(new ColorItem(getMsg("AIMS Windows"), 2000044));
		}
		bgChoice.addItem(new ColorItem(getMsg("Language"), 2000045));
		bgChoice.addItem(new ColorItem(getMsg("Plant"), 2000046));
		if (G2Client.allowAIMS) {
			bgChoice.addItem(new ColorItem(getMsg("Receive"), 2000047));
			bgChoice.addItem(new ColorItem(getMsg("Supplier"),
					2000048));
		}
		bgChoice.addItem(new ColorItem(getMsg("Control-Line"), 2000049));
		bgChoice.addItem(new ColorItem(getMsg("Control-Keypad"), 2000057));
		bgChoice.addItem(new ColorItem(getMsg("View-Trend"), 2000058));
		bgChoice.addItem(new ColorItem(getMsg("Draw-Trend"), 2000059));
		bgChoice.addItem(new ColorItem(getMsg("Filter Screen"), 2000062));
		if (G2Client.allowAIMS) {
			bgChoice.addItem(new ColorItem(getMsg("AIMS History"),
					2000063));
		}
		bgChoice.addItem(new ColorItem(getMsg("Yield Control"), 2000064));
		bgChoice.addItem(new ColorItem(getMsg("Thruput report"),
				2000068));
		if (G2Client.allowAIMS) {
			bgChoice.addItem(new ColorItem(getMsg("Inventory level"), 
					2000069));
		}
		bgChoice.addItem(new ColorItem(getMsg("Activity"), 2000072));
		bgChoice.addItem(new ColorItem(getMsg("Yield Screen"), 2000074));
		bgChoice.addItem(new ColorItem(getMsg("Yield Blender"), 2000075));
		bgChoice.addItem(new ColorItem(getMsg("Special Report"), 2000078));
		bgChoice.setFont(G2Prefs.CHOICE_FONT);
		// Programmatic selection also fires this command: hideColorPicker resets the combo to
		// index 0, which actionPerformed skips because it only opens the picker for index > 0.
		bgChoice.setActionCommand(ACTION_SET_BG);
		bgChoice.addActionListener(this);
		c.gridx = 1;
		c.gridwidth = 3;
		panel.add(bgChoice, c);

		label = new JLabel(getMsg("Screen Foregrounds"), SwingConstants.TRAILING);
		label.setFont(G2Prefs.LABEL_FONT);
		c.gridx = 0;
		c.gridy = 6;
		c.gridwidth = 1;
		panel.add(label, c);

		// Foreground keys run from 2000020 upward, so the matching color index is the key minus
		// 2000000, for example Setup at 2000037 maps to entry 37.
		fgChoice = new JComboBox<>();
		fgChoice.addItem(new ColorItem(getMsg("Choose item") + " ...", 0));
		fgChoice.addItem(new ColorItem(getMsg("Edit-Blender"), 2000020));
		fgChoice.addItem(new ColorItem(getMsg("Certificate"), 2000021));
		fgChoice.addItem(new ColorItem(getMsg("Download-Line"), 2000022));
		fgChoice.addItem(new ColorItem(getMsg("Download-Blender"), 2000023));
		fgChoice.addItem(new ColorItem(getMsg("Export Data"), 2000024));
		fgChoice.addItem(new ColorItem(getMsg("Gateway"), 2000025));
		fgChoice.addItem(new ColorItem(getMsg("Import Data"), 2000026));
		fgChoice.addItem(new ColorItem(getMsg("Edit-Line"), 2000027));
		fgChoice.addItem(new ColorItem(getMsg("Edit-Line Recipe"), 2000028));
		fgChoice.addItem(new ColorItem(getMsg("Edit-Material"), 2000029));
		fgChoice.addItem(new ColorItem(getMsg("Purge/Archive"), 2000030));
		fgChoice.addItem(new ColorItem(getMsg("Recipe"), 2000031));
		fgChoice.addItem(new ColorItem(getMsg("Report"), 2000032));
		fgChoice.addItem(new ColorItem(getMsg("Report-Page"), 2000033));
		fgChoice.addItem(new ColorItem(getMsg("Report Window"), 2000034));
		fgChoice.addItem(new ColorItem(getMsg("Edit-Retrieval Time"), 2000035));
		fgChoice.addItem(new ColorItem(getMsg("Security"), 2000036));
		fgChoice.addItem(new ColorItem(getMsg("Setup"), 2000037));
		fgChoice.addItem(new ColorItem(getMsg("View-Blender"), 2000038));
		fgChoice.addItem(new ColorItem(getMsg("View-Line"), 2000039));

		if (G2Client.allowAIMS) {
			fgChoice.addItem(new ColorItem(getMsg("AIMS"), 2000050));
			fgChoice.addItem(new ColorItem(getMsg("AIMS Windows"), 2000051));
		}
		fgChoice.addItem(new ColorItem(getMsg("Language"), 2000052));
		fgChoice.addItem(new ColorItem(getMsg("Plant"), 2000053));
		if (G2Client.allowAIMS) {
			fgChoice.addItem(new ColorItem(getMsg("Receive"), 2000054));
			fgChoice.addItem(new ColorItem(getMsg("Supplier"), 2000055));
		}
		fgChoice.addItem(new ColorItem(getMsg("Control-Line"), 2000056));
		fgChoice.addItem(new ColorItem(getMsg("Control-Keypad"), 2000060));
		fgChoice.addItem(new ColorItem(getMsg("View-Trend"), 2000061));
		fgChoice.addItem(new ColorItem(getMsg("Filter Screen"), 2000065));
		if (G2Client.allowAIMS) {
			fgChoice.addItem(new ColorItem(getMsg("AIMS History"),
					2000066));
		}
		fgChoice.addItem(new ColorItem(getMsg("Yield Control"), 2000067));
		fgChoice.addItem(new ColorItem(getMsg("Thruput report"), 2000070));

		if (G2Client.allowAIMS) {
			fgChoice.addItem(new ColorItem(getMsg("Inventory level"), 2000071));
		}
		fgChoice.addItem(new ColorItem(getMsg("Activity"), 2000073));

		fgChoice.addItem(new ColorItem(getMsg("Yield Screen"), 2000076));
		fgChoice.addItem(new ColorItem(getMsg("Yield Blender"), 2000077));
		fgChoice.addItem(new ColorItem(getMsg("Special Report"), 2000079));

		fgChoice.setFont(G2Prefs.CHOICE_FONT);
		fgChoice.addActionListener(this);
		fgChoice.setActionCommand(ACTION_SET_FG);
		c.gridx = 1;
		c.gridwidth = 3;
		panel.add(fgChoice, c);

		label = new JLabel(getMsg("Other items"), SwingConstants.TRAILING);
		label.setFont(G2Prefs.LABEL_FONT);
		c.gridx = 0;
		c.gridy = 7;
		c.gridwidth = 1;
		panel.add(label, c);

		// Plain strings with no key; actionPerformed maps index n to color entry n + 39, so
		// GatewayStatus (1) is entry 40, ImportStatus (2) is 41 and LockedCellColor (3) is 42.
		othChoice = new JComboBox<>();
		othChoice.addItem(getMsg("Choose item") + " ...");
		othChoice.addItem(getMsg("GatewayStatus"));
		othChoice.addItem(getMsg("ImportStatus"));
		othChoice.addItem(getMsg("LockedCellColor"));
		othChoice.setFont(G2Prefs.CHOICE_FONT);
		othChoice.addActionListener(this);
		othChoice.setActionCommand(ACTION_SET_OTH);
		c.gridx = 1;
		c.gridwidth = 3;
		panel.add(othChoice, c);

		// set up report options
		reportChoice = new JComboBox<>(new ReportItem[] {
				new ReportItem(getMsg("Select Report"), 0, 0),
				new ReportItem(getMsg("Cycles"), 23,
						29),
				new ReportItem(getMsg("Recipe"), 24,
						30),
				new ReportItem(getMsg("Material"), 25,
						31),
				new ReportItem(getMsg("Throughput"), 26,
						32),
				new ReportItem(getMsg("Activity"), 35,
						36),
				new ReportItem(getMsg("Usage Report"), 37,
						38),
				new ReportItem(getMsg("Special Report"), 41,
						42) });
		// Each report item carries two user keys, one for the print font index and one for the
		// print size index; for example Cycles reads and writes keys 23 and 29. Item 0 has keys 0
		// and is never read or written because every use checks for index > 0.
		reportChoice.setFont(G2Prefs.CHOICE_FONT);
		reportChoice.addActionListener(this);
		c.gridx = 0;
		c.gridy = 8;
		c.gridwidth = 1;
		panel.add(reportChoice, c);

		printFontChoice = new JComboBox<>(new String[] { 
				getMsg("Courier"), 
				getMsg("TimesRoman"), 
				getMsg("SansSerif"), 
				getMsg("Serif"), 
				getMsg("Monospaced"), 
				getMsg("Helvetica") });
		// Stays disabled until a report is chosen; screenChoice_Selected enables it only after
		// reading that report's stored font.
		printFontChoice.setEnabled(false);
		printFontChoice.setFont(G2Prefs.CHOICE_FONT);
		printFontChoice.addActionListener(this);
		c.gridx = 1;
		panel.add(printFontChoice, c);

		// Index 0 is 14 points; the size index, not the number, is stored under the report's size
		// key.
		printSizeChoice = new JComboBox<>(new String[] { " 14 ", " 12 ", " 10 " });
		printSizeChoice.setEnabled(false);
		printSizeChoice.setFont(G2Prefs.CHOICE_FONT);
		printSizeChoice.addActionListener(this);
		c.gridx = 2;
		c.gridwidth = 2;
		panel.add(printSizeChoice, c);

		// checkbox for download screen settings on/off
		noSettings = new JCheckBox(getMsg("No Settings for download screens"));
		// Saved under user key 34; updateUserOptions writes it only when it differs from the
		// stored value.
		noSettings.setOpaque(false);
		noSettings.setFont(G2Prefs.CHECKBOX_FONT);
		c.insets = new Insets(5, 10, 0, 10);
		c.gridx = 0;
		c.gridy = 9;
		c.weighty = 0.2;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridwidth = 5;
		panel.add(noSettings, c);

		// checkbox for silencing alarms
		silenceAlarmSettings = new JCheckBox(getMsg("Silence Alarms"));
		// Saved under user key 53; whenever Save runs with this ticked, G2Client.silenceAlarms is
		// called, even if the stored value did not change.
		silenceAlarmSettings.setOpaque(false);
		silenceAlarmSettings.setFont(G2Prefs.CHECKBOX_FONT);
		c.gridx = 0;
		c.gridy = 10;
		c.weighty = 0.2;
		c.gridwidth = 5;
		c.anchor = GridBagConstraints.NORTHWEST;
		panel.add(silenceAlarmSettings, c);

		// checkboxes to display/hide nav buttons
		c.insets = new Insets(0, 10, 0, 10);
		// The five navigation checkboxes map to user keys 54 to 58; both defaults and a failed
		// read set them to ticked.
		displayGatewayNav = new JCheckBox(
				getMsg("Display Gateway Edit button"));
		displayGatewayNav.setOpaque(false);
		displayGatewayNav.setFont(G2Prefs.CHECKBOX_FONT);
		c.gridx = 0;
		c.gridy = 11;
		c.gridwidth = 3;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		panel.add(displayGatewayNav, c);

		displayOskNav = new JCheckBox(
				getMsg("Display On Screen Keyboard button"));
		displayOskNav.setOpaque(false);
		displayOskNav.setFont(G2Prefs.CHECKBOX_FONT);
		c.gridx = 3;
		c.gridy = 11;
		c.gridwidth = 2;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		panel.add(displayOskNav, c);

		displayMachineEditNav = new JCheckBox(
				getMsg("Display Machine Edit button"));
		displayMachineEditNav.setOpaque(false);
		displayMachineEditNav.setFont(G2Prefs.CHECKBOX_FONT);
		c.gridx = 0;
		c.gridy = 12;
		c.gridwidth = 3;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		panel.add(displayMachineEditNav, c);

		displayMaterialEditNav = new JCheckBox(
				getMsg("Display Material Edit button"));
		displayMaterialEditNav.setOpaque(false);
		displayMaterialEditNav.setFont(G2Prefs.CHECKBOX_FONT);
		c.gridx = 3;
		c.gridy = 12;
		c.gridwidth = 2;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		panel.add(displayMaterialEditNav, c);

		displayCycleReportsNav = new JCheckBox(
				getMsg("Display Cycle Reports button"));
		displayCycleReportsNav.setOpaque(false);
		displayCycleReportsNav.setFont(G2Prefs.CHECKBOX_FONT);
		c.gridx = 0;
		c.gridy = 13;
		c.gridwidth = 3;
		// The last row takes the largest vertical weight so the extra height falls below the
		// checkboxes instead of between rows.
		c.weighty = 2.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		panel.add(displayCycleReportsNav, c);

		return panel;
	}

	// creates the "System" tab for the setup screen
	private JPanel createServerTab() {
		// Builds the System tab. The AIMS-related labels and fields are always created but only
		// added to the panel when G2Client.allowAIMS is set, so the rest of the code can enable,
		// fill and read them without null checks.
		JPanel p = new JPanel(new GridBagLayout());

		JLabel label = new JLabel(getMsg("End Of Day"));
		label.setFont(G2Prefs.LABEL_FONT);
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.insets = new Insets(8, 8, 0, 8);
		p.add(label, c);

		// End-of-day time stored under system key 5; a fixed minimum size keeps the time control
		// from collapsing in the grid.
		eodField = new TimeControl();
		eodField.setFont(G2Prefs.FIELD_FONT);
		eodField.setPreferredSize(new Dimension(219, 33));
		eodField.setMinimumSize(new Dimension(219, 33));
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(eodField, c);

		label = new JLabel(getMsg("Language"));
		label.setFont(G2Prefs.LABEL_FONT);
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		p.add(label, c);

		// Passing langChoice's model shares its selected item as well, so both language combos
		// always show the same selection; whichever of user key 2 or system key 2 is applied last
		// decides what both display.
		langSSChoice = new JComboBox<>(langChoice.getModel());
		langSSChoice.setFont(G2Prefs.CHOICE_FONT);
		langSSChoice.addActionListener(this);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		p.add(langSSChoice, c);

		// Saved under system key 7, but only through updateSecurity, which needs a login before
		// the flag can be toggled.
		securityCheckbox = new JCheckBox(getMsg("Enable security system"));
		securityCheckbox.setOpaque(false);
		securityCheckbox.setFont(G2Prefs.CHECKBOX_FONT);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 2;
		c.weightx = 3.0;
		p.add(securityCheckbox, c);

		coNameLabel = new JLabel(getMsg("Identity"));
		coNameLabel.setFont(G2Prefs.LABEL_FONT);
		c.gridx = 2;
		c.gridwidth = 3;
		c.weightx = 0.0;
		// Identity, SMTP and port widgets stay disabled until the AIMS checkbox is ticked; see the
		// key 15 branch of databaseActionPerformed and discardChangesButton_Clicked.
		if (G2Client.allowAIMS)
			p.add(coNameLabel, c);

		customerNameField = new JTextField(80);
		customerNameField.setFont(G2Prefs.FIELD_FONT);
		c.gridx = 5;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 4.0;
		if (G2Client.allowAIMS)
			p.add(customerNameField, c);

		AIMSCheckbox = new JCheckBox(getMsg("Enable AIMS"), false);
		AIMSCheckbox.setOpaque(false);
		AIMSCheckbox.setFont(G2Prefs.CHECKBOX_FONT);
		c.weightx = 3.0;
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 2;
		if (G2Client.allowAIMS)
			p.add(AIMSCheckbox, c);

		smtpLabel = new JLabel(getMsg("SMTP"));
		smtpLabel.setFont(G2Prefs.LABEL_FONT);
		c.gridx = 2;
		c.gridwidth = 3;
		if (G2Client.allowAIMS)
			p.add(smtpLabel, c);

		smtpField = new JTextField(80);
		smtpField.setFont(G2Prefs.FIELD_FONT);
		c.gridx = 5;
		c.fill = GridBagConstraints.BOTH;
		if (G2Client.allowAIMS)
			p.add(smtpField, c);

		extrCtrlCheckbox = new JCheckBox(getMsg("Enable Extrusion Ctrl"));
		extrCtrlCheckbox.setOpaque(false);
		extrCtrlCheckbox.setFont(G2Prefs.CHECKBOX_FONT);
		// Mouse listener enforces that extrusion control can only be ticked while the line option
		// is ticked; saveChangesButton_Clicked enforces the same rule on the stored value.
		extrCtrlCheckbox.addMouseListener(this);
		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 2;
		p.add(extrCtrlCheckbox, c);

		smtpSocketLabel = new JLabel(getMsg("SMTP Socket"));
		smtpSocketLabel.setFont(G2Prefs.LABEL_FONT);
		c.gridx = 2;
		c.gridwidth = 3;
		if (G2Client.allowAIMS)
			p.add(smtpSocketLabel, c);

		smtpSocketField = new NumberField(5, 0);
		smtpSocketField.setFont(G2Prefs.FIELD_FONT);
		c.gridx = 5;
		c.fill = GridBagConstraints.BOTH;
		if (G2Client.allowAIMS)
			p.add(smtpSocketField, c);

		lineCheckbox = new JCheckBox(getMsg("Enable Line"));
		lineCheckbox.setOpaque(false);
		lineCheckbox.setFont(G2Prefs.CHECKBOX_FONT);
		lineCheckbox.addMouseListener(this);
		c.gridx = 0;
		c.gridy = 5;
		c.gridwidth = 2;
		p.add(lineCheckbox, c);

		aimsPortLabel = new JLabel(getMsg("AIMS Port"));
		aimsPortLabel.setFont(G2Prefs.LABEL_FONT);
		c.gridx = 2;
		c.gridwidth = 3;
		c.weightx = 2.0;
		if (G2Client.allowAIMS)
			p.add(aimsPortLabel, c);

		aimsPortField = new NumberField(5, 0);
		aimsPortField.setFont(G2Prefs.FIELD_FONT);
		c.gridx = 5;
		c.fill = GridBagConstraints.BOTH;
		if (G2Client.allowAIMS)
			p.add(aimsPortField, c);

		label = new JLabel(getMsg("Trend Log Days:"));
		label.setFont(G2Prefs.LABEL_FONT);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 6;
		c.gridwidth = 2;
		c.weightx = 3.0;
		p.add(label, c);

		// Radio with no text: the Trend Log Days label and the days field beside it describe it.
		// System key 19 holds the day count, with -1 meaning forever.
		cbcPeriod = new JRadioButton();
		cbcPeriod.setActionCommand(ACTION_CBC_DAYS);
		cbcPeriod.addActionListener(this);
		cbcPeriod.setOpaque(false);
		cbcPeriod.setFont(G2Prefs.CHECKBOX_FONT);
		c.gridx = 2;
		c.weightx = 0.0;
		c.gridwidth = 1;
		p.add(cbcPeriod, c);

		// Enabled and disabled by the period and forever radios through actionPerformed.
		cbcDaysField = new NumberField(3, 0);
		cbcDaysField.setFont(G2Prefs.FIELD_FONT);
		c.gridx = 3;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.BOTH;
		p.add(cbcDaysField, c);

		JLabel label2 = new JLabel(getMsg("days"));
		label2.setFont(G2Prefs.LABEL_FONT);
		c.gridx = 4;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 2.0;
		p.add(label2, c);

		// Choosing forever saves -1 under key 19 instead of the day count.
		cbcForever = new JRadioButton(getMsg("Forever"));
		cbcForever.setActionCommand(ACTION_CBC_FOREVER);
		cbcForever.addActionListener(this);
		cbcForever.setOpaque(false);
		cbcForever.setFont(G2Prefs.CHECKBOX_FONT);
		c.gridx = 5;
		c.weightx = 4.0;
		p.add(cbcForever, c);

		label = new JLabel(getMsg("Activity Log Days"));
		label.setFont(G2Prefs.LABEL_FONT);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 7;
		c.gridwidth = 2;
		c.weightx = 3.0;
		p.add(label, c);

		actPeriod = new JRadioButton();
		actPeriod.setActionCommand(ACTION_ACT_DAYS);
		actPeriod.addActionListener(this);
		actPeriod.setOpaque(false);
		actPeriod.setFont(G2Prefs.CHECKBOX_FONT);
		c.gridx = 2;
		c.weightx = 0.0;
		c.gridwidth = 1;
		p.add(actPeriod, c);

		actDaysField = new NumberField(3, 0);
		actDaysField.setFont(G2Prefs.FIELD_FONT);
		c.gridx = 3;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		p.add(actDaysField, c);

		label2 = new JLabel(getMsg("days"));
		label2.setFont(G2Prefs.LABEL_FONT);
		c.gridx = 4;
		c.weightx = 2.0;
		c.fill = GridBagConstraints.NONE;
		p.add(label2, c);

		actForever = new JRadioButton(getMsg("Forever"));
		actForever.setActionCommand(ACTION_ACT_FOREVER);
		actForever.addActionListener(this);
		actForever.setOpaque(false);
		actForever.setFont(G2Prefs.CHECKBOX_FONT);
		c.gridx = 5;
		c.weightx = 4.0;
		p.add(actForever, c);

		gaugeControl = new JCheckBox(getMsg("Enable Gauge Control"));
		gaugeControl.setOpaque(false);
		gaugeControl.setFont(G2Prefs.CHECKBOX_FONT);
		// Gauge and sheet weight control are kept mutually exclusive by mouseClicked.
		gaugeControl.addMouseListener(this);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 8;
		c.gridwidth = 2;
		c.weightx = 3.0;
		p.add(gaugeControl, c);

		sheetControl = new JCheckBox(getMsg("Enable Sheet Weight Control"));
		sheetControl.setOpaque(false);
		sheetControl.setFont(G2Prefs.CHECKBOX_FONT);
		sheetControl.addMouseListener(this);
		c.gridx = 0;
		c.gridy = 9;
		p.add(sheetControl, c);

		trimControl = new JCheckBox(getMsg("Enable Trim Control"));
		trimControl.setOpaque(false);
		trimControl.setFont(G2Prefs.CHECKBOX_FONT);
		c.gridx = 0;
		c.gridy = 10;
		p.add(trimControl, c);

		lineRules = new JCheckBox(getMsg("Enable Line Rules"));
		lineRules.setOpaque(false);
		lineRules.setFont(G2Prefs.CHECKBOX_FONT);
		c.gridx = 0;
		c.gridy = 11;
		p.add(lineRules, c);

		lineHistoryCheckbox = new JCheckBox(getMsg("Enable Line History"));
		lineHistoryCheckbox.setOpaque(false);
		lineHistoryCheckbox.setFont(G2Prefs.CHECKBOX_FONT);
		c.gridx = 0;
		c.gridy = 12;
		p.add(lineHistoryCheckbox, c);

		layerOffset = new JCheckBox(getMsg("Enable Layer Offset"));
		layerOffset.setOpaque(false);
		layerOffset.setFont(G2Prefs.CHECKBOX_FONT);
		c.gridx = 0;
		c.gridy = 13;
		// The last checkbox row takes the vertical slack so the rows above stay packed at the top.
		c.weighty = 1.0;
		p.add(layerOffset, c);

		return p;
	}

	// updates a client view if another client either writes, updates, or adds to the database
	@Override
	public final void databaseActionPerformed(DatabaseAction action) {
		// Called for database changes from any client. Code 7 is the system setup store, code 10
		// the security store, and code 10001 the local user setup store; only the listed keys are
		// mirrored into widgets, and other keys are ignored.
		DatabaseMethod method = action.getMethod();
		// Widgets are updated from the action's own data object, not from reply, except in the key
		// 15 branch, which makes further reads.
		switch (action.getDatabaseCode()) {
		case 7:
			// setup entry updated, write, added to
			if (method == DatabaseMethod.WRITE || method == DatabaseMethod.UPDATE || method == DatabaseMethod.ADD) {
				int key = ((SetupKey)action.getKey()).getId();
				SetupData data = (SetupData)action.getData();
				// Setting langSSChoice also moves langChoice because they share one model.
				if (key == 2) {
					langSSChoice.setSelectedIndex(data.getInt());
				}
				if (key == 5) {
					eodField.setTime(data.getInt());
				}
				if (key == 7) {
					securityCheckbox.setSelected(data.getB());
				}
				if (key == 10) {
					customerNameField.setText(data.getS());
				}
				if (key == 13) {
					smtpField.setText(data.getS());
				}
				if (key == 14) {
					smtpSocketField.setText(String.valueOf(data.getInt()));
				}
				if (key == 8) {
					aimsPortField.setText(String.valueOf(data.getInt()));
				}
				if (key == 12) {
					extrCtrlCheckbox.setSelected(data.getB());
				}
				if (key == 16) {
					lineCheckbox.setSelected(data.getB());
				}
				if (key == 51) {
					lineHistoryCheckbox.setSelected(data.getB());
				}
				// Any negative count selects forever and leaves the days field unchanged; zero or
				// more selects the period radio and shows the count.
				if (key == 19) {
					int days = data.getInt();
					if (days >= 0) {
						cbcPeriod.setSelected(true);
						cbcDaysField.setText(String.valueOf(days));
					}
					else {
						cbcForever.setSelected(true);
					}
				}
				if (key == 21) {
					int days = data.getInt();
					if (days >= 0) {
						actPeriod.setSelected(true);
						actDaysField.setText(String.valueOf(days));
					}
					else {
						actForever.setSelected(true);
					}
				}
				if (key == 15) {
					// AIMS counts as on only when this client allows AIMS and the stored flag is
					// true; the same value enables or disables all eight dependent widgets.
					boolean selected = (G2Client.allowAIMS && data.getB());
					AIMSCheckbox.setSelected(selected);
					smtpLabel.setEnabled(selected);
					coNameLabel.setEnabled(selected);
					aimsPortLabel.setEnabled(selected);
					smtpSocketLabel.setEnabled(selected);
					aimsPortField.setEnabled(selected);
					smtpSocketField.setEnabled(selected);
					customerNameField.setEnabled(selected);
					smtpField.setEnabled(selected);
					// These follow-up reads go to the server and overwrite reply; a failed read
					// leaves its field as it was.
					if (selected) {
						// update the user info
						if (getSystemOption(10))
							customerNameField.setText(reply.getS());
						if (getSystemOption(13))
							smtpField.setText(reply.getS());
						if (getSystemOption(14))
							smtpSocketField.setText(String.valueOf(reply.getInt()));
						if (getSystemOption(8))
							aimsPortField.setText(String.valueOf(reply.getInt()));
					}
				}
				if (key == 34) {
					noSettings.setSelected(data.getB());
				}
				if (key == 53) {
					silenceAlarmSettings.setSelected(data.getB());
				}
			}
			break;
		case 10:
			// security entry info changed, written, deleted, or added
			SecurityKey securityKey = (SecurityKey)action.getKey();
			SecurityData securityData = (SecurityData)action.getData();
			// Only a change to the current user's own security record matters; the stored id is
			// trimmed before comparing.
			if (securityKey.getUserId().trim().equals(G2Client.get().getUserId())) {
				// Privilege bit 32 decides whether the System tab is shown. The tab count check
				// stops a second copy being added, and removal always takes index 1, where the
				// System tab was added.
				if (securityData.hasPrivilege(32L)) {
					if (tab.getTabCount() == 1) {
						tab.addTab(getMsg("System"), server);
					}
				}
				else if (tab.getTabCount() > 1)
					tab.removeTabAt(1);
			}
			break;
		// Only update events are handled here; writes or adds under this code are ignored.
		case 10001:
			if (action.getMethod().isUpdate()) {
				// updated info
				SetupKey key2 = (SetupKey)action.getKey();
				SetupData data = (SetupData)action.getData();
				// Keys 2000017 and 2000037 are this screen's own colors, so another client
				// changing them repaints this frame at once.
				if (key2.getId() == 2000017)
					getContentPane().setBackground(new Color(data.getInt()));
				else if (key2.getId() == 2000037)
					getContentPane().setForeground(new Color(data.getInt()));
				else if (key2.getId() == 54)
					displayGatewayNav.setSelected(data.getB());
				else if (key2.getId() == 55)
					displayMachineEditNav.setSelected(data.getB());
				else if (key2.getId() == 56)
					displayCycleReportsNav.setSelected(data.getB());
				else if (key2.getId() == 57)
					displayMaterialEditNav.setSelected(data.getB());
				else if (key2.getId() == 58)
					displayOskNav.setSelected(data.getB());
			}
			break;
		}
	}

	// handles the "defaults" button
	private void defaultsButton_Clicked() {
		// Resets widgets and the color table to defaults without storing anything; the values
		// reach the stores only when Save is pressed. Paper margin, log periods, the enable
		// checkboxes and the noSettings and silence checkboxes are left as they are.
		dateChoice.setSelectedIndex(0);

		printFormat.setSelectedIndex(0);

		fontChoice.setSelectedIndex(0);

		currencyChoice.setSelectedIndex(0);

		timeChoice.setSelectedIndex(0);

		wtUnitChoice.setSelectedIndex(0);

		reportChoice.setSelectedIndex(0);

		printFontChoice.setSelectedIndex(0);

		printSizeChoice.setSelectedIndex(0);

		orientationChoice.setSelectedIndex(0);

		langChoice.setSelectedIndex(0);

		langSSChoice.setSelectedIndex(0);

		// Time 0 puts end of day at the start of the time range handled by eodField.
		eodField.setTime(0);

		// The same fallback port numbers 5003 and 25 are used by saveChangesButton_Clicked when
		// those fields are blank.
		aimsPortField.setText("5003");

		smtpSocketField.setText("25");

		customerNameField.setText("");

		smtpField.setText("localhost");

		// reset every color that differs from its default
		for (int i=0; i<color.length; i++) {
			// Only entries that differ from their default are flagged, so writeColorArray later
			// stores just those; for example, if entry 17 holds a custom color, it is reset to
			// SETUP_BG and flagged, while an entry already at its default is left unflagged.
			int value = getDefaultColor(i);
			if (value != color[i]) {
				color[i] = value;
				colorChange[i] = true;
			}
		}

		displayGatewayNav.setSelected(true);
		displayMachineEditNav.setSelected(true);
		displayCycleReportsNav.setSelected(true);
		displayMaterialEditNav.setSelected(true);
		displayOskNav.setSelected(true);
	}

	// reads a user option from the gateway
	private boolean getUserOption(int key) {
		// Builds a key for the id and asks the local store; a result code of 0 means success, and
		// callers then read the value from reply.
		SetupKey _key = new SetupKey(key);
		// reply is passed as the data argument, so the read result arrives in the shared buffer
		// instead of being returned.
		return G2Client.get().localRequest(10001, DatabaseMethod.GET, _key, reply) == 0;
	}

	// sends information about a user option to the gateway
	private boolean setUserOption(int key) {
		// Sends whatever reply currently holds, so callers must load it first, either through the
		// typed overloads below or by setting reply directly.
		SetupKey _key = new SetupKey(key);
		return G2Client.get().localRequest(10001, DatabaseMethod.WRITE, _key, reply) == 0;
	}

	// writes a user option to the database
	private boolean setUserOption(int key, int value) {
		// init clears the previous contents so only the new value is sent under this key.
		reply.init();
		reply.setInt(value);
		return setUserOption(key);
	}

	// writes a user option to the database
	private boolean setUserOption(int key, String value) { 
		reply.init();
		reply.setS(value);
		return setUserOption(key);
	}

	// reads a system option from the server
	private boolean getSystemOption(int key) {
		// Requests a system value from the server; on success reply is replaced by the returned
		// data object. A nonzero result code or a RemoteException returns false and leaves reply
		// untouched, so a caller that ignores the result reads the previous value.
		try {
			RemoteRecord result = remoteServer.remoteRequest(clientId, 7, DatabaseMethod.GET, new SetupKey(key), new SetupData());
			int errorCode = result.result;
			if (errorCode != 0) {
				return false;
			}
			// The replaced object is what later setSystemOption calls send, until one of the typed
			// overloads re-initialises it.
			reply = (SetupData)result.data;
		}
		catch (RemoteException e) {
			// Remote failures are printed and reported only as false; no message is shown here.
			e.printStackTrace();
			return false;
		}


		return true;
	}

	// sends information about a system option to the server
	private boolean setSystemOption(int key) {
		try {
			// Writes reply under the key; as with reads, result code 0 is the only success.
			RemoteRecord result = remoteServer.remoteRequest(clientId, 7, DatabaseMethod.WRITE, new SetupKey(key), reply);
			int errorCode = result.result;

			if (errorCode != 0) {
				return false;
			}

		}
		catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}


		return true;
	}

	// writes a system option to the database
	private boolean setSystemOption(int key, boolean value) {
		// Same init-then-set pattern as the user setters, here for a boolean value.
		reply.init();
		reply.setB(value);
		return setSystemOption(key);
	}

	// writes a system option to the database
	private boolean setSystemOption(int key, int value) {
		reply.init();
		reply.setInt(value);
		return setSystemOption(key);
	}

	// writes a system option to the database
	private boolean setSystemOption(int key, String value) {
		reply.init();
		reply.setS(value);
		return setSystemOption(key);
	}

	// handles the "discard changes" button
	private void discardChangesButton_Clicked() {
		// Reloads every widget from the stores, collecting failures into one flag so a single
		// message covers them all. Read order matters because reply is overwritten by each call.
		boolean errors = false;
		// Clearing the flags stops unsaved color edits from being written by a later save; the
		// edited values stay in the color array.
		Arrays.fill(colorChange, false);

		if (getSystemOption(12)) {
			extrCtrlCheckbox.setSelected(reply.getB());
		}
		else
			errors = true;

		if (getSystemOption(16)) {
			lineCheckbox.setSelected(reply.getB());
		}
		else
			errors = true;
		
		if (getSystemOption(51)) {
			lineHistoryCheckbox.setSelected(reply.getB());
		}
		else
			errors = true;

		// A negative stored count selects forever and presets the days field to 30, so switching
		// back to a period starts from a usable number.
		if (getSystemOption(19)) {
			int days = reply.getInt();
			if (days >= 0) {
				cbcPeriod.setSelected(true);
				cbcDaysField.setText(String.valueOf(days));
			}
			else {
				cbcForever.setSelected(true);
				cbcDaysField.setText(String.valueOf(30));
			}

		}
		else
			errors = true;

		if (getSystemOption(21)) {
			int days = reply.getInt();
			if (days >= 0) {
				actPeriod.setSelected(true);
				actDaysField.setText(String.valueOf(days));
			}
			else {
				actForever.setSelected(true);
				actDaysField.setText(String.valueOf(30));
			}
		}
		else
			errors = true;

		// Dates come from user key 1, although updateUserOptions also writes the date to system
		// key 1.
		if (getUserOption(1)) {
			dateChoice.setSelectedIndex(reply.getInt());
		}
		else 
			errors = true;

		if (getSystemOption(2)) {
			langSSChoice.setSelectedIndex(reply.getInt());
		}
		else
			errors = true;

		if (getSystemOption(46)) {
			gaugeControl.setSelected(reply.getB());
		}
		else
			errors = true;

		if (getSystemOption(52)) {
			sheetControl.setSelected(reply.getB());
		}
		else
			errors = true;

		if (getSystemOption(48)) {
			trimControl.setSelected(reply.getB());
		}
		else
			errors = true;

		if (getSystemOption(49)) {
			lineRules.setSelected(reply.getB());
		}
		else
			errors = true;

		if (getSystemOption(50)) {
			layerOffset.setSelected(reply.getB());
		}
		else
			errors = true;

		// Read after system key 2 and through the shared model, so the user language wins on
		// screen; for example stored system 3 and user 0 leave both combos at index 0.
		if (getUserOption(2)) {
			langChoice.setSelectedIndex(reply.getInt());
		}
		else
			errors = true;

		if (getUserOption(9)) {
			printFormat.setSelectedIndex(reply.getInt());
		}
		else
			errors = true;

		if (getUserOption(17)) {
			fontChoice.setSelectedIndex(reply.getInt());
		}
		else
			errors = true;

		if (getUserOption(39)) {
			orientationChoice.setSelectedIndex(reply.getInt());
		}
		else
			errors = true;

		if (getUserOption(40)) {
			paperMarginChoice.setSelectedIndex(reply.getInt());
		}
		else
			errors = true;

		// Restored by string because currency is saved as the item text.
		if (getUserOption(18)) {
			currencyChoice.setSelectedItem(reply.getS());
		}
		else
			errors = true;

		// Report fonts are reloaded only if a report is currently chosen in reportChoice.
		int selectedScreen = reportChoice.getSelectedIndex();
		if (selectedScreen > 0) {
			ReportItem item = (ReportItem)reportChoice.getItemAt(selectedScreen);

			if (getUserOption(item.fontNameKey)) {
				printFontChoice.setSelectedIndex(reply.getInt());
			}
			else
				errors = true;

			if (getUserOption(item.fontSizeKey)) {
				printSizeChoice.setSelectedIndex(reply.getInt());
			}
			else
				errors = true;
		}

		if (getUserOption(3)) {
			timeChoice.setSelectedIndex(reply.getInt());
		}
		else
			errors = true;

		if (getUserOption(4)) {
			wtUnitChoice.setSelectedIndex(reply.getInt());
		}
		else
			errors = true;

		if (getUserOption(34)) {
			noSettings.setSelected(reply.getB());
		}
		else
			errors = true;

		// For keys 53 to 58 a failed read is not an error: silence falls back to unticked and the
		// navigation checkboxes to ticked.
		if (getUserOption(53)) {
			silenceAlarmSettings.setSelected(reply.getB());
		}
		else
			silenceAlarmSettings.setSelected(false);

		if (getUserOption(54)) {
			displayGatewayNav.setSelected(reply.getB());
		}
		else
			displayGatewayNav.setSelected(true);

		if (getUserOption(55)) {
			displayMachineEditNav.setSelected(reply.getB());
		}
		else
			displayMachineEditNav.setSelected(true);

		if (getUserOption(56)) {
			displayCycleReportsNav.setSelected(reply.getB());
		}
		else
			displayCycleReportsNav.setSelected(true);

		if (getUserOption(57)) {
			displayMaterialEditNav.setSelected(reply.getB());
		}
		else
			displayMaterialEditNav.setSelected(true);

		if (getUserOption(58)) {
			displayOskNav.setSelected(reply.getB());
		}
		else
			displayOskNav.setSelected(true);

		// User key 3 is read a second time: a stored time format of 1 (24 hour) makes dayShift
		// true, and 1 is then passed to eodField, otherwise 0.
		boolean dayShift = false;
		if (getUserOption(3)) {
			int format = reply.getInt();
			if (format == 1)
				dayShift = true;
		}

		if (getSystemOption(5)) {
			eodField.setTime(reply.getInt(), dayShift?1:0);
		}
		else
			errors = true;

		if (getSystemOption(7)) {
			securityCheckbox.setSelected(reply.getB());
		}
		else
			errors = true;

		if (getSystemOption(15)) {
			AIMSCheckbox.setSelected(reply.getB());
		}
		else
			errors = true;

		// The AIMS flag decides whether the identity, SMTP and port widgets are enabled; their
		// stored values are fetched only when it is on.
		if (!AIMSCheckbox.isSelected()) {
			smtpLabel.setEnabled(false);
			coNameLabel.setEnabled(false);
			aimsPortLabel.setEnabled(false);
			smtpSocketLabel.setEnabled(false);
			aimsPortField.setEnabled(false);
			smtpSocketField.setEnabled(false);
			customerNameField.setEnabled(false);
			smtpField.setEnabled(false);
		}
		// if AIMs is enabled, display the info
		else {
			smtpLabel.setEnabled(true);
			coNameLabel.setEnabled(true);
			aimsPortLabel.setEnabled(true);
			smtpSocketLabel.setEnabled(true);
			aimsPortField.setEnabled(true);
			smtpSocketField.setEnabled(true);
			customerNameField.setEnabled(true);
			smtpField.setEnabled(true);
			if (getSystemOption(10))
				customerNameField.setText(reply.getS());
			else
				errors = true;
			if (getSystemOption(13))
				smtpField.setText(reply.getS());
			else
				errors = true;

			if (getSystemOption(14))
				smtpSocketField.setText(String.valueOf(reply.getInt()));
			else
				errors = true;

			if (getSystemOption(8))
				aimsPortField.setText(String.valueOf(reply.getInt()));
			else
				errors = true;
		}

		// A single message covers every failed read of this pass.
		if (errors) {
			G2Client.showMessage(getMsg("Attention"), getMsg("Error reading item."), getMsg("Okay"));
		}
	}

	// assigns the default colors for a given color id; returns 0 if the item doesn't exist
	private int getDefaultColor(int i) {
		// Maps a color index to its default by adding 2000000 and switching on the key; for
		// example index 17 becomes 2000017 and returns SETUP_BG. Indexes without a case, such as
		// 41, return 0.
		switch(i+2000000) {
		// screens, users can change these
		case 2000000:
			return SetupData.BLENDEREDIT_BG;
		case 2000001:
			return SetupData.CERTIFICATE_BG;
		case 2000002:
			return SetupData.DOWNLOADLINE_BG;
		case 2000003:
			return SetupData.DOWNLOADWSB_BG;
		case 2000004:
			return SetupData.EXPORTDATA_BG;
		case 2000005:
			return SetupData.GATEWAY_BG;
		case 2000006:
			return SetupData.IMPORTDATA_BG;
		case 2000007:
			return SetupData.LINE_BG;
		case 2000008:
			return SetupData.LINERECIPE_BG;
		case 2000009:
			return SetupData.MATERIAL_BG;
		case 2000010:
			return SetupData.PURGEARCHIVE_BG;
		case 2000011:
			return SetupData.RECIPE_BG;
		case 2000012:
			return SetupData.REPORT_BG;
		case 2000013:
			return 16777215;
		case 2000014:
			return 12632256;
		case 2000015:
			return SetupData.RETRIEVALTIME_BG;
		case 2000016:
			return SetupData.SECURITY_BG;
		case 2000017:
			return SetupData.SETUP_BG;
		case 2000018:
			return SetupData.VIEWBLENDER_BG;
		case 2000019:
			return SetupData.VIEWLINE_BG;

			// screen foregrounds
		case 2000020:
			return SetupData.BLENDEREDIT_FG;
		case 2000021:
			return SetupData.CERTIFICATE_FG;
		case 2000022:
			return SetupData.DOWNLOADLINE_FG;
		case 2000023:
			return SetupData.DOWNLOADWSB_FG;
		case 2000024:
			return SetupData.EXPORTDATA_FG;
		case 2000025:
			return SetupData.GATEWAY_FG;
		case 2000026:
			return SetupData.IMPORTDATA_FG;
		case 2000027:
			return SetupData.LINE_FG;
		case 2000028:
			return SetupData.LINERECIPE_FG;
		case 2000029:
			return SetupData.MATERIAL_FG;
		case 2000030:
			return SetupData.PURGEARCHIVE_FG;
		case 2000031:
			return SetupData.RECIPE_FG;
		case 2000032:
			return SetupData.REPORT_FG;
		case 2000033:
			return SetupData.REPORTPAGE_FG;
		case 2000034:
			return SetupData.REPORTVIEWER_FG;
		case 2000035:
			return SetupData.RETRIEVALTIME_FG;
		case 2000036:
			return SetupData.SECURITY_FG;
		case 2000037:
			return SetupData.SETUP_FG;
		case 2000038:
			return SetupData.VIEWBLENDER_FG;
		case 2000039:
			return SetupData.VIEWLINE_FG;

			// other items
		case 2000040:
			return 0;

		case 2000042:
			return 16776960;

		case 2000043:
			return SetupData.AIMS_BG;

		case 2000044:
			return 6597220;
		case 2000045:
			return SetupData.LANGUAGE_BG;
		case 2000046:
			return SetupData.PLANT_BG;
		case 2000047:
			return SetupData.RECEIVE_BG;
		case 2000048:
			return SetupData.SUPPLIER_BG;
		case 2000049:
			return SetupData.CONTROLLINE_BG;
		case 2000050:
			return SetupData.AIMS_FG;
		case 2000051:
			return SetupData.AIMSPOPUP_FG;
		case 2000052:
			return SetupData.LANGUAGE_FG;
		case 2000053:
			return SetupData.PLANT_FG;
		case 2000054:
			return SetupData.RECEIVE_FG;
		case 2000055:
			return SetupData.SUPPLIER_FG;
		case 2000056:
			return SetupData.CONTROLLINE_FG;
		case 2000057:
			return SetupData.KEYPAD_BG;		
		case 2000058:
			return SetupData.TRENDSCREEN_BG;
		case 2000059:
			return 16777215;
		case 2000060:
			return SetupData.KEYPAD_FG;
		case 2000061:
			return SetupData.TRENDSCREEN_FG;
		case 2000062:
			return SetupData.FILTERSCREEN_BG;
		case 2000063:
			return SetupData.AIMSHISTORY_BG;
		case 2000064:
			return SetupData.DNSCONTROL_BG;
		case 2000065:
			return SetupData.FILTERSCREEN_FG;
		case 2000066:
			return SetupData.AIMSHISTORY_FG;
		case 2000067:
			return SetupData.DNSCONTROL_FG;
		case 2000068:
			return SetupData.TPREPORT_BG;
		case 2000069:
			return SetupData.INVENTORY_BG;
		case 2000070:
			return SetupData.TPREPORT_FG;
		case 2000071:
			return SetupData.INVENTORY_FG;
		case 2000072:
			return SetupData.ACTIVITY_BG;
		case 2000073:
			return SetupData.ACTIVITY_FG;
		case 2000074:
			return SetupData.DNSSCREEN_BG;
		case 2000075:
			return SetupData.DNSBLENDER_BG;
		case 2000076:
			return SetupData.DNSSCREEN_FG;
		case 2000077:
			return SetupData.DNSBLENDER_FG;
		case 2000078:
			return SetupData.SPECIALREPORT_BG;	
		case 2000079:
			return SetupData.SPECIALREPORT_FG;
		default:
			return 0;
		}
	}

	// fill in the values of the color array from the database; return true if everything succeeds
	private boolean readColorArray() {
		// Reads all 80 color keys in order; any failure still leaves a usable value in the array,
		// and the return is false if at least one key was missing.
		boolean success = true;

		for (int key=0; key<color.length; key++) {	
			if (getUserOption(2000000 + key)) {
				color[key] = reply.getInt();
			}
			else {
				// The default is flagged so the next writeColorArray stores it.
				color[key] = getDefaultColor(key);
				colorChange[key] = true;
				success = false;
			}
		}

		return success;
	}

	// save user options to the database
	private void updateUserOptions() {
		// Writes the Personal tab to the stores: the combos first, then the checkboxes, which are
		// written only when they differ, and finally the color table. Every failure sets one flag
		// for a single message at the end.
		boolean errors = false;

		if (!setUserOption(1, dateChoice.getSelectedIndex())) {
			errors = true;
		}

		// Date, print format, currency, orientation, margin, time format and weight unit are
		// written to both the user store and the system store under the same key number.
		if (!setSystemOption(1, dateChoice.getSelectedIndex())) {
			errors = true;
		}

		if (!setUserOption(2, langChoice.getSelectedIndex()))
			errors = true;

		if (!setUserOption(9, printFormat.getSelectedIndex()))
			errors = true;

		if (!setSystemOption(9, printFormat.getSelectedIndex()))
			errors = true;			

		if (!setUserOption(17, fontChoice.getSelectedIndex()))
			errors = true;

		// The item text at the selected index is stored, not the index.
		if (!setUserOption(18, currencyChoice.getItemAt(currencyChoice.getSelectedIndex())))
			errors = true;

		if (!setSystemOption(18, currencyChoice.getItemAt(currencyChoice.getSelectedIndex())))
			errors = true;

		if (!setUserOption(39, orientationChoice.getSelectedIndex()))
			errors = true;

		if (!setSystemOption(39, orientationChoice.getSelectedIndex()))
			errors = true;

		if (!setUserOption(40, paperMarginChoice.getSelectedIndex()))
			errors = true;

		if (!setSystemOption(40, paperMarginChoice.getSelectedIndex()))
			errors = true;

		// Report fonts are saved only for the report shown in reportChoice; placeholder index 0
		// has no keys to write.
		int selectedScreen = reportChoice.getSelectedIndex();
		if (selectedScreen > 0) {
			ReportItem item = (ReportItem)reportChoice.getItemAt(selectedScreen);
			if (!setUserOption(item.fontNameKey, printFontChoice.getSelectedIndex())) {
				errors = true;
			}

			if (!setUserOption(item.fontSizeKey, printSizeChoice.getSelectedIndex())) {
				errors = true;
			}
		}

		if (!setUserOption(3, timeChoice.getSelectedIndex())) {
			errors = true; 
		}

		if (!setSystemOption(3, timeChoice.getSelectedIndex())) {
			errors = true;
		}

		if (!setUserOption(4, wtUnitChoice.getSelectedIndex())) {
			errors = true;
		}

		if (!setSystemOption(4, wtUnitChoice.getSelectedIndex())) {
			errors = true;
		}

		// Each checkbox reads its stored value into reply and writes only if the box differs.
		// Writing the negated stored value then equals writing the box state: stored false with
		// the box ticked writes true.
		getUserOption(34);
		boolean userSetting = reply.getB();

		if (noSettings.isSelected() != reply.getB()) {
			reply.init();

			reply.setB(!userSetting);

			if (!setUserOption(34)) {
				errors = true;
			}
		}

		getUserOption(53);
		boolean alarmSetting = reply.getB();

		if (silenceAlarmSettings.isSelected() != reply.getB()) {
			reply.init();

			reply.setB(!alarmSetting);

			if (!setUserOption(53)) {
				errors = true;
			}
		}
		
		// Alarms are silenced on every save while the box is ticked, whether or not the stored
		// value changed.
		if (silenceAlarmSettings.isSelected()) {
			G2Client.silenceAlarms();
		}

		getUserOption(54);
		boolean gatSetting = reply.getB();

		if (displayGatewayNav.isSelected() != reply.getB()) {
			reply.init();

			reply.setB(!gatSetting);

			if (!setUserOption(54)) {
				errors = true;
			}
		}

		getUserOption(55);
		boolean machineSetting = reply.getB();

		if (displayMachineEditNav.isSelected() != reply.getB()) {
			reply.init();

			reply.setB(!machineSetting);

			if (!setUserOption(55)) {
				errors = true;
			}
		}

		getUserOption(56);
		boolean cycleSetting = reply.getB();

		if (displayCycleReportsNav.isSelected() != reply.getB()) {
			reply.init();

			reply.setB(!cycleSetting);

			if (!setUserOption(56)) {
				errors = true;
			}
		}

		getUserOption(57);
		boolean matSetting = reply.getB();

		if (displayMaterialEditNav.isSelected() != reply.getB()) {
			reply.init();

			reply.setB(!matSetting);

			if (!setUserOption(57)) {
				errors = true;
			}
		}

		getUserOption(58);
		boolean oskSetting = reply.getB();

		if (displayOskNav.isSelected() != reply.getB()) {
			reply.init();

			reply.setB(!oskSetting);

			if (!setUserOption(58)) {
				errors = true;
			}
		}

		// update the colors
		writeColorArray();

		// error message if necessary
		if (errors) {
			G2Client.showMessage(getMsg("Attention"), getMsg("Error Updating item."), getMsg("Okay"));
		}
	}

	// handles "save changes" button
	private void saveChangesButton_Clicked() throws IOException {
		// Tracks, per slot, whether a value differed from the store and whether its write failed;
		// a message is shown only when both are set, so a failed read on its own is silent.
		boolean[] error = new boolean[flagSize];
		boolean[] changed = new boolean[flagSize];

		// User options and colors are saved first; system options follow below, each compared
		// against a fresh read.
		updateUserOptions();

		Arrays.fill(changed, false);
		Arrays.fill(error, false);

		// language
		getSystemOption(2);

		// The result of the read is ignored here, so the comparison uses whatever reply holds
		// afterwards.
		if (langSSChoice.getSelectedIndex() != reply.getInt()) {
			changed[LANGUAGE] = true;

			if (!setSystemOption(2, langSSChoice.getSelectedIndex())) {
				error[LANGUAGE] = true;
				// On a failed write the combo is put back to the stored index, which also moves
				// langChoice through the shared model.
				langSSChoice.setSelectedIndex(reply.getInt());
			}
		}

		// line 
		if (!getSystemOption(16)) {
			// A failed read marks an error without changed, so no message appears for it.
			error[LINE] = true;
		}
		else {
			if (lineCheckbox.isSelected() != reply.getB()) {
				changed[LINE] = true;

				if (!setSystemOption(16, lineCheckbox.isSelected())) {
					// Flipping the box back restores the stored state, because the write was only
					// tried when the two differed.
					lineCheckbox.setSelected(!lineCheckbox.isSelected());
					error[LINE] = true;
				}
			}
		}
		
		// line history
		if (!getSystemOption(51)) {
			error[LINE_HISTORY] = true;
		}
		else {
			if (lineHistoryCheckbox.isSelected() != reply.getB()) {
				changed[LINE_HISTORY] = true;

				if (!setSystemOption(51, lineHistoryCheckbox.isSelected())) {
					lineHistoryCheckbox.setSelected(!lineHistoryCheckbox.isSelected());
					error[LINE_HISTORY] = true;
				}
			}
		}

		// extrusion ctrl
		boolean ok = getSystemOption(12);
		boolean val = reply.getB();
		if (!lineCheckbox.isSelected()) {
			changed[EXTRUSION] = val;

			if (!setSystemOption(12, false)) {
				extrCtrlCheckbox.setSelected(val);
				error[EXTRUSION] = true;
			}
		}
		else if (!ok) {
			changed[EXTRUSION] = false;
			error[EXTRUSION] = true;
		}
		else if (extrCtrlCheckbox.isSelected() != val) {
			changed[EXTRUSION] = true;

			if (!setSystemOption(12, extrCtrlCheckbox.isSelected())) {
				extrCtrlCheckbox.setSelected(val); // reset to original
				error[EXTRUSION] = true;
			}
		}

		// end of day settings
		getSystemOption(5);
		// End of day is read as a long and compared with the time field; on a failed write the
		// field is set back to the stored time.
		long time = reply.getL();

		if (time != eodField.getTime()) {
			changed[END_OF_DAY] = true;

			if (!setSystemOption(5, eodField.getTime())) {
				error[END_OF_DAY] = true;
				eodField.setTime((int)time);
			}
		}
		else
			changed[END_OF_DAY] = false;

		// AIMs is enabled or disabled
		if (AIMSCheckbox.isSelected() && !remoteServer.getDongleInfo().AIMS) {
			// The AIMS flag can only be turned on if the server's dongle info reports AIMS;
			// otherwise the box is unticked and the stored flag is not touched.
			G2Client.showMessage(getMsg("Attention"), 
					getMsg("Can not enable AIMS. AIMS is not installed"), 
					getMsg("Okay"));
			AIMSCheckbox.setSelected(false);
		}
		else if (!getSystemOption(15)) {
			error[AIMS] = true;
		}
		else {
			if (AIMSCheckbox.isSelected() != reply.getB()) {
				// Here changed is set only after a failed write, so that the failure is reported
				// through the common message loop.
				if (!setSystemOption(15, AIMSCheckbox.isSelected())) {	
					changed[AIMS] = true;
					AIMSCheckbox.setSelected(!AIMSCheckbox.isSelected());
					error[AIMS] = true;
				}
			}
		}

		// identity in text box enabled
		if (customerNameField.isEnabled()) {
			// Identity, SMTP and port fields are saved only while enabled, which requires the AIMS
			// box to be ticked; text is trimmed before comparing and saving.
			getSystemOption(10);
			if (!reply.getS().equals(customerNameField.getText().trim())) {
				changed[IDENTITY] = true;
				if (!setSystemOption(10, customerNameField.getText().trim()))
					error[IDENTITY] = true;
			}
		}

		// smtp server name in text box enabled
		if (smtpField.isEnabled()) {
			getSystemOption(13);
			// When the field is blank, the stored name read into reply is replaced by localhost
			// before comparing, and that is the value the field is restored to if the write fails.
			if (smtpField.getText().trim().isEmpty()) {
				reply.setS("localhost");
			}

			String orig = reply.getS();
			String text = smtpField.getText().trim();

			if (!orig.equals(text)) {
				changed[SMTP] = true;
				if (!setSystemOption(13, smtpField.getText().trim())) {
					smtpField.setText(orig);
					error[SMTP] = true;
				}
			}
		}

		// smtp server socket field enabled
		if (smtpSocketField.isEnabled()) {
			getSystemOption(14);
			// A blank socket field compares against 25 instead of the stored port; the same
			// pattern follows for the AIMS port with 5003.
			if (smtpSocketField.getText().trim().isEmpty()) {
				reply.setInt(25);
			}

			long num = reply.getInt();

			if (num != smtpSocketField.toLong()) {
				changed[SMTP_PORT] = true;

				if (!setSystemOption(14, (int)smtpSocketField.toLong())) {
					smtpSocketField.setText(String.valueOf(num));
					error[SMTP_PORT] = true;
				}
			}
		}

		// aims port field enabled
		if (aimsPortField.isEnabled()) {
			getSystemOption(8);
			if (aimsPortField.getText().trim().isEmpty()) {
				reply.setInt(5003);
			}

			int num = reply.getInt();

			if (num != aimsPortField.toLong()) {
				changed[AIMS_PORT] = true;
				if (!setSystemOption(8, (int)aimsPortField.toLong())) {
					aimsPortField.setText(String.valueOf(num));
					error[AIMS_PORT] = true;
				}
			}
		}

		// trend log days enabled 
		boolean trendDaysExists = getSystemOption(19);
		// Three cases write key 19: forever ticked while the stored value is not -1 writes -1;
		// period ticked while stored is -1 writes the field; period ticked with a different count
		// writes the field. For example stored 30 and a field of 14 writes 14. Each failure
		// restores the previous radio or count.
		int trendDays = reply.getInt();
		if (!trendDaysExists) {
			error[TREND_LOG] = true;
		}
		else if (cbcForever.isSelected() && trendDays != -1) {
			changed[TREND_LOG] = true;
			if (!setSystemOption(19, -1)) {
				error[TREND_LOG] = true;
				cbcPeriod.setSelected(true);
			}
		}
		else if (cbcPeriod.isSelected() && trendDays == -1) {
			changed[TREND_LOG] = true;
			if (!setSystemOption(19, (int)cbcDaysField.toLong())) {
				error[TREND_LOG] = true;
				cbcForever.setSelected(true);
			}
		}
		else if (cbcPeriod.isSelected() && trendDays != cbcDaysField.toLong()) {
			changed[TREND_LOG] = true;
			if (!setSystemOption(19, (int)cbcDaysField.toLong())) {
				error[TREND_LOG] = true;
				cbcDaysField.setText(String.valueOf(trendDays));
			}
		}

		// activity log days enabled
		boolean actDaysExists = getSystemOption(21);
		// Same three-case logic as the trend log, for the activity log under system key 21.
		int actDays = reply.getInt();
		if (!actDaysExists) {
			error[ACTIVITY_LOG] = true;
		}
		else if (actForever.isSelected() && actDays != -1) {
			changed[ACTIVITY_LOG] = true;
			if (!setSystemOption(21, -1)) {
				error[ACTIVITY_LOG] = true;
				actPeriod.setSelected(true);
			}
		}
		else if (actPeriod.isSelected() && actDays == -1) {
			changed[ACTIVITY_LOG] = true;
			if (!setSystemOption(21, (int)actDaysField.toLong())) {
				error[ACTIVITY_LOG] = true;
				actForever.setSelected(true);
			}
		}
		else if (actPeriod.isSelected() && actDays != actDaysField.toLong()) {
			changed[ACTIVITY_LOG] = true;
			if (!setSystemOption(21, (int)actDaysField.toLong())) {
				error[ACTIVITY_LOG] = true;
				actDaysField.setText(String.valueOf(actDays));
			}
		}

		// gauge control enabled
		if (!getSystemOption(46)) {
			// Gauge, sheet, trim, line rules and layer offset follow one pattern: read the stored
			// flag, write the box if it differs, and flip the box back on failure.
			error[GAUGE_CONTROL] = true;
		}
		else {
			if (gaugeControl.isSelected() != reply.getB()) {
				changed[GAUGE_CONTROL] = true;
				if (!setSystemOption(46, gaugeControl.isSelected())) {
					gaugeControl.setSelected(!gaugeControl.isSelected());
					error[GAUGE_CONTROL] = true;
				}
			}
		}

		// sheet control enabled
		if (!getSystemOption(52)) {
			error[SHEET_CONTROL] = true;
		}
		else {
			if (sheetControl.isSelected() != reply.getB()) {
				changed[SHEET_CONTROL] = true;
				if (!setSystemOption(52, sheetControl.isSelected())) {
					sheetControl.setSelected(!sheetControl.isSelected());
					error[SHEET_CONTROL] = true;
				}
			}
		}

		// trim control enabled
		if (!getSystemOption(48)) {
			error[TRIM_CONTROL] = true;
		}
		else {
			if (trimControl.isSelected() != reply.getB()) {
				changed[TRIM_CONTROL] = true;
				if (!setSystemOption(48, trimControl.isSelected())) {
					trimControl.setSelected(!trimControl.isSelected());
					error[TRIM_CONTROL] = true;
				}
			}
		}

		// line rules enabled
		if (!getSystemOption(49)) {
			error[LINE_RULES] = true;
		}
		else {
			if (lineRules.isSelected() != reply.getB()) {
				changed[LINE_RULES] = true;
				if (!setSystemOption(49, lineRules.isSelected())) {
					lineRules.setSelected(!lineRules.isSelected());
					error[LINE_RULES] = true;
				}
			}
		}

		// layer offset enabled
		if (!getSystemOption(50)) {
			error[LAYER_OFFSET] = true;
		}
		else {
			if (layerOffset.isSelected() != reply.getB()) {
				changed[LAYER_OFFSET] = true;
				if (!setSystemOption(50, layerOffset.isSelected())) {
					layerOffset.setSelected(!layerOffset.isSelected());
					error[LAYER_OFFSET] = true;
				}
			}
		}


		// give an error message for each error found
		for (int i=0; i<flagSize; i++) {
			// Slots 0 to 10 have their own message text; slots 13 to 18 fall to the default text.
			String text;
			if (error[i] && changed[i]) {
				switch(i) {
				case 0:
					text = getMsg("Error updating END_OF_DAY.");
					break;
				case 1:
					text = getMsg("Error updating LANGUAGE.");
					break;
				case 2:
					text = getMsg("Error updating AIMS.");
					break;
				case 3:
					text = getMsg("Error updating LINE.");
					break;
				case 4:
					text = getMsg("Error updating EXTRUSION CONTROL.");
					break;
				case 5:
					text = getMsg("Error updating trend log days.");
					break;
				case 6:
					text = getMsg("Error updating Activity Log Days.");
					break;
				case 7:
					text = getMsg("Error updating Identity.");
					break;
				case 8:
					text = getMsg("Error updating SMTP.");
					break;
				case 9:
					text = getMsg("Error updating SMTP Socket.");
					break;
				case 10:
					text = getMsg("Error updating AIMS Port.");
					break;
				default:
					text = getMsg("Error Updating item.");
				break;
				}

				G2Client.showMessage(getMsg("Attention"), text, getMsg("Okay"));
			}
		}

		// Security is handled last and separately because changing it may open a login dialog.
		updateSecurity();
	}

	// updates security if changes were made
	private void updateSecurity() throws IOException {
		// Returns quietly if the stored security flag cannot be read; nothing changes in that
		// case.
		if (!getSystemOption(7)) {
			return;
		}

		// Acts only when the checkbox differs from stored key 7; reply still holds that stored
		// value for the toggle below.
		if (securityCheckbox.isSelected() != reply.getB()) {
			boolean newState = securityCheckbox.isSelected();

			// Turning security off requires the server to report this client as admin; otherwise
			// the checkbox is set back and a message is shown.
			if (!newState && !remoteServer.getSecurityInfo(clientId).isAdmin()) {
				G2Client.showMessage(getMsg("Attention"), getMsg("Can't reset system security."), getMsg("Okay"));
				securityCheckbox.setSelected(!securityCheckbox.isSelected());
			}
			else {
				// Login dialog attached to the frame's window; its credentials are read as soon as
				// setVisible returns.
				Login login = new Login((JFrame)SwingUtilities.getWindowAncestor(this));
				login.setLocationRelativeTo(null);
				login.setUserIdLabel(getMsg("User ID"));
				login.setPasswordLabel(getMsg("Password"));
				login.setButtonLabel(getMsg("Login"));
				login.setTitle(getMsg("Login"));

				try {
					// preset and lock the "admin" user name if the record count request succeeds
					String userId = "admin";
					String password = "";
					// If the security record count request succeeds, the user name is preset and
					// locked; otherwise the user types it.
					RemoteRecord record = remoteServer.remoteRequest(clientId, 10, DatabaseMethod.GET_RECORD_COUNT, new SecurityKey(), new SecurityData());
					if (record.result == 0) {
						login.setUsername(userId);
						login.setUsernameDisabled();
					}

					login.setVisible(true);
					userId = login.getUsername();
					password = login.getPassword();
					login.dispose();

					// The server does the toggle with the entered credentials; a false result puts
					// the checkbox back.
					if (!remoteServer.toggleSecurity(clientId, userId, password)) {
						securityCheckbox.setSelected(!securityCheckbox.isSelected());
						G2Client.showMessage(getMsg("Attention"), getMsg("Can't reset system security."), getMsg("Okay"));
					}
					else {
						// reply still holds the key 7 value read at the start, so negating it
						// stores the new security state.
						reply.setB(!reply.getB());
						setSystemOption(7);

						// If the client cannot reconnect to the gateway under the new security
						// state, the user is told to restart the client for it to take effect.
						if (!G2Client.resetSecurityConnectToGateway(newState, userId, password)) {
							if (newState)
								G2Client.showMessage(getMsg("Attention"), getMsg("To enable security, exit and restart client"), getMsg("Okay"));
							else
								G2Client.showMessage(getMsg("Attention"), getMsg("To disable security, exit and restart client"), getMsg("Okay"));
						}
					}
				}
				catch (Exception e) {
					// Any failure during login or toggling puts the checkbox back to its previous
					// state and shows the same message as a refused toggle.
					e.printStackTrace();
					securityCheckbox.setSelected(!newState);
					G2Client.showMessage(getMsg("Attention"), getMsg("Can't reset system security."), getMsg("Okay"));
				}
			}
		}

	}

	// handles font size selection for a report
	private void screenChoice_Selected() {
		// Loads the chosen report's stored font and size into the two print combos; choosing the
		// placeholder resets and disables both.
		int selectedIndex = reportChoice.getSelectedIndex();

		if (selectedIndex == 0) {
			printFontChoice.setSelectedIndex(0);
			printFontChoice.setEnabled(false);
			printSizeChoice.setSelectedIndex(0);
			printSizeChoice.setEnabled(false);

			return;
		}

		ReportItem item = (ReportItem)reportChoice.getItemAt(selectedIndex);


		// Each combo is enabled only if its own read succeeds; for Recipe the keys are 24 and 30.
		// A failed read leaves that combo's state unchanged.
		if (getUserOption(item.fontNameKey)) {
			printFontChoice.setEnabled(true);
			printFontChoice.setSelectedIndex(reply.getInt());
		}

		if (getUserOption(item.fontSizeKey)) {
			printSizeChoice.setEnabled(true);
			printSizeChoice.setSelectedIndex(reply.getInt());
		}

	}

	/**
	 * Stores the server connection, then fills every widget from the stores; with a null server
	 * the load is skipped, since system reads would fail.
	 */
	@Override
	public final void setRemoteServer(ServerConnection serverConnection) {
		clientId = serverConnection.clientId;
		remoteServer = serverConnection.server;
		if (remoteServer != null)
			discardChangesButton_Clicked();
	}

	// writes the current colors to the setup database
	private void writeColorArray() {
		// Writes only flagged entries and clears a flag only on success, so a failed color is
		// tried again on the next write; failures are printed, not shown.
		for (int i=0; i<colorChange.length; i++) {
			if (colorChange[i]) {
				if (setUserOption(2000000+i, color[i]))
					colorChange[i] = false;
				else
					System.err.println("(Setup:writeColorArray): Failed to write color to SETUP database.");
			}
		}
	}

	/**
	 * Handles every action event from this frame's widgets. The reportChoice check runs before the
	 * switch because combos without their own command send the default combo command, which
	 * matches no case.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();

		if (src == reportChoice) {
			screenChoice_Selected();
		}

		switch (e.getActionCommand()) {
		case ACTION_SET_BG: {
			int index = bgChoice.getSelectedIndex();
			if (index > 0) {
				ColorItem item = (ColorItem)bgChoice.getItemAt(index);
				// The selected item's key gives the color entry: Setup at 2000017 gives whichColor
				// 17. The picker opens on the glass pane, showing that entry's current color.
				whichColor = item.key-2000000;
				colorPicker.setTitle(item.name + " " + getMsg("background"));
				colorPicker.setRGB(color[whichColor]);
				colorPicker.setVisible(true);
				colorPicker.setLocation(bgChoice.getLocation());
				getGlassPane().setVisible(true);
				((JPanel)getGlassPane()).add(colorPicker);
			}
			break;}

		case ACTION_SET_FG: {
			int index = fgChoice.getSelectedIndex();
			if (index > 0) {
				ColorItem item = (ColorItem)fgChoice.getItemAt(index);
				whichColor = item.key-2000000;
				colorPicker.setTitle(item.name + " " + getMsg("foreground"));
				colorPicker.setRGB(color[whichColor]);
				colorPicker.setVisible(true);
				colorPicker.setLocation(fgChoice.getLocation());
				getGlassPane().setVisible(true);
				((JPanel)getGlassPane()).add(colorPicker);
			}
			break;}

		case ACTION_SET_OTH: {
			int index = othChoice.getSelectedIndex();
			if (index > 0) {
				// Other items have no stored key, so the index is shifted by 39: index 1 gives
				// entry 40 and index 3 gives entry 42.
				whichColor = index+(2000040-2000000-1);
				colorPicker.setTitle(othChoice.getItemAt(index));
				colorPicker.setRGB(color[whichColor]);
				colorPicker.setVisible(true);
				colorPicker.setLocation(othChoice.getLocation());
				getGlassPane().setVisible(true);
				((JPanel)getGlassPane()).add(colorPicker);
			}
			break;}

		case ACTION_DEFAULT:
			defaultsButton_Clicked();
			break;

		case ACTION_RESTORE:
			discardChangesButton_Clicked();
			break;

		case ACTION_APPLY:
			// Save can throw IOException from the security update; it is only printed here.
			try {
				saveChangesButton_Clicked();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
			break;
		// The days fields are editable only while their period radio is chosen.
		case ACTION_CBC_DAYS:
			cbcDaysField.setEnabled(true);
			break;

		case ACTION_CBC_FOREVER:
			cbcDaysField.setEnabled(false);
			break;

		case ACTION_ACT_DAYS:
			actDaysField.setEnabled(true);
			break;

		case ACTION_ACT_FOREVER:
			actDaysField.setEnabled(false);
			break;

		// The picked color is stored in the array and flagged; it reaches the store only on the
		// next save or construction.
		case "accept":
			color[whichColor] = colorPicker.getRGB();
			colorChange[whichColor] = true;
			hideColorPicker();
			break;

		case "cancel":
			hideColorPicker();
			break;
		}
	}

	/**
	 * Resets all three color combos to their placeholder before removing the picker; those resets
	 * fire action events that the index > 0 checks ignore.
	 */
	private void hideColorPicker() {
		bgChoice.setSelectedIndex(0);
		fgChoice.setSelectedIndex(0);
		othChoice.setSelectedIndex(0);

		colorPicker.setVisible(false);
		((JPanel)getGlassPane()).remove(colorPicker);
		// Hiding the glass pane gives mouse input back to the frame's content.
		getGlassPane().setVisible(false);
	}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {}

	/**
	 * Applies checkbox interlocks after a mouse click; toggling a box with the keyboard does not
	 * trigger these rules.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		Component cmp = e.getComponent();

		// extrusion control is cleared when the line option is clicked
		if (cmp == lineCheckbox) {
			// Any click on the line option clears extrusion control, whatever the line's new
			// state.
			extrCtrlCheckbox.setSelected(false);
		}
		else if (cmp == extrCtrlCheckbox) {
			// if line not selected, extrusion not selected
			if (!lineCheckbox.isSelected())
				extrCtrlCheckbox.setSelected(false);
		}
		// gauge control and sheet control are exclusive
		else if (cmp == gaugeControl) {
			// Ticking or unticking either control always clears the other, so at most one of gauge
			// and sheet control stays ticked after a click.
			sheetControl.setSelected(false);
		}
		else if (cmp == sheetControl) {
			gaugeControl.setSelected(false);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {}

	// private class for the color combo box
	private static class ColorItem {
		/**
		 * Combo entry pairing the text shown in the list with the user setup key of a color;
		 * toString supplies the displayed text.
		 */
		private final String name;
		private final int key;

		private ColorItem(String name, int key) {
			this.name = name;
			this.key = key;
		}

		@Override
		public String toString() { return name; }

		@Override
		public int hashCode() { return name.hashCode(); }
	}

	// private class for the report combo box
	private static class ReportItem {
		/**
		 * Combo entry holding the user keys under which a report's print font index and print size
		 * index are stored.
		 */
		private final String name;
		private final int fontNameKey;
		private final int fontSizeKey;

		private ReportItem(String name, int fontNameKey, int fontSizeKey) {
			this.name = name;
			this.fontNameKey = fontNameKey;
			this.fontSizeKey = fontSizeKey;
		}

		@Override
		public String toString() { return name; }

		@Override
		public int hashCode() { return name.hashCode(); }
	}

	// returns the message associated with a given string
	private static String getMsg(String key) {
		// Looks up translated text for the given English key in a fixed message group; every label
		// on this screen goes through here.
		return G2Client.getText((short) 19, key);
	}
}
