/*
 * Provides the modal configuration dialog for the simulated blender held in wsb: it shows the
 * blender's values on Control, Status, Parameters and Modbus TCP Console tabs and writes edits
 * back to wsb and the simulator. Edits do not take effect as they are made; each edit records one
 * of the integer codes below in the shared flags list, and updateButton_Clicked later applies only
 * the flagged fields, then the rows whose Change box is ticked, then saves the configuration. The
 * other direction runs through listeners on wsb and the simulator, which repaint fields when the
 * model changes. The constructor fills every field through init() before it attaches any listener,
 * so the initial selections never raise flags.
 */
package dac.simulator;

import dac.awt.MessageBox;
import dac.data.ChipVersion;
import dac.simulator.events.BlenderEvent;
import dac.simulator.events.StatusEvent;
import dac.simulator.events.ToggleEvent;
import dac.simulator.events.UniversalEvent;
import dac.simulator.modbus.ModbusTcpServer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class ConfigScreen extends JDialog implements KeyListener {
	private static final long serialVersionUID = -9071248646136753836L;

	//constants used in the configuration
	//they are used to determine which
	//type of configuration that needs
	//to be changed
	private static final int ID = 0;
	/**
	 * Each code names one group of inputs; setFlag stores it in flags, and the switch in
	 * updateButton_Clicked reads it back to decide which wsb setter to call, so a new input needs
	 * a new code here, a place that raises it, and a case there.
	 */
	private static final int VERSION = 1;
	private static final int SYSTYPE = 2;
	private static final int SOFTWTYPE = 3;
	private static final int RECIPENUM = 4;
	private static final int OPNUM = 5;
	private static final int WO = 6;
	private static final int STEADYRATE = 7;
	private static final int THRUPUT = 8;
	private static final int PORT = 9;
	private static final int CLEARFLAG = 10;
	private static final int PTR = 11;
	private static final int CYCLE = 12;
	private static final int CYCLETIME = 13;
	private static final int BLENDERMODE = 14;
	private static final int CONTRLMODE = 15;
	private static final int WEIGHTUNIT = 16;
	private static final int OUTPUT = 17;
	private static final int ALARM = 18;
	private static final int SENSOR = 19;
	private static final int MODEL = 20;
	private static final int MODBUS_ENABLED = 21;
	private static final int MODBUS_PORT = 22;

	/**
	 * The clear, XCV, TCV, CPL and batch weight fields are made read-only below; they only mirror
	 * wsb values.
	 */
	private final JTextField clearField = new JTextField(); //clear flag
	private final JTextField xcvField = new JTextField();
	private final JTextField tcvField = new JTextField();
	private final JTextField cplField = new JTextField();
	private final JTextField batchWeightField = new JTextField();
	private final JCheckBox varyTotalsField = new JCheckBox();
	private final JFormattedTextField recipeNumField;
	private final JFormattedTextField steadyRateField;
	private final JFormattedTextField thruputField;
	private final JFormattedTextField cyclesField;
	private final JFormattedTextField cycleTimeField;
	private final JFormattedTextField ptrField;
	private final JFormattedTextField portField;
	private final JCheckBox modbusEnabledField = new JCheckBox();
	private final JFormattedTextField modbusPortField;
	private final JTextField versionField = new JTextField();
	private final JTextField opNumField = new JTextField();
	private final JTextField woField = new JTextField();
	private final JComboBox<Integer> idField = new JComboBox<Integer>();
	private final JComboBox<String> modelField = new JComboBox<String>();
	private final JComboBox<Integer> sysTypeField = new JComboBox<Integer>();
	private final JComboBox<Integer> softwTypeField = new JComboBox<Integer>();
	private final JComboBox<String> wtUnitField = new JComboBox<String>();
	private final JComboBox<String> blenderModeField = new JComboBox<String>(); //1 = by Rate, 2 = Extrusion
	private final JComboBox<String> modeField = new JComboBox<String>(); //1 = Voltage mode, 2 = Thruput mode
	/**
	 * The three arrays of check boxes are indexed so that each index maps to a bit or alarm
	 * number; the encoders in updateButton_Clicked and the decoders setAlarm, selectButtons and
	 * valueUpdated depend on that order.
	 */
	private JCheckBox[] sensorButtons;
	private JCheckBox[] alarmButtons;
	private JCheckBox[] outputButtons;
	private DefaultTableModel tableModel;
	private DefaultTableModel settingTableModel;
	private final JButton startStopButton;
	private final JTextArea modbusConsoleArea = new JTextArea();
	/**
	 * A single listener instance is kept so that the same object is handed to attachModbusConsole;
	 * the method reference marshals each message onto the Swing event thread.
	 */
	private final ModbusTcpServer.LogListener modbusLogListener = this::appendModbusLog;
	private CrankinJuice wsb;
	private WSBSimulator simulator;
	/**
	 * Holds the pending change codes, with no duplicates; it is guarded by synchronizing on the
	 * list itself, and a code is removed only once its case has been applied.
	 */
	private final ArrayList<Integer> flags = new ArrayList<Integer>();

	ConfigScreen(Frame parent, CrankinJuice wsb, WSBSimulator simulator) {
		super(parent, "Configure", true);

		this.simulator = simulator;
		this.wsb = wsb;

		// Each numeric field gets its own format with grouping off, so that a typed value such as
		// 12345 is not turned into or rejected as "12,345"; the digit limit caps the integer part
		// that the field accepts.
		NumberFormat integerFormat = NumberFormat.getIntegerInstance();
		integerFormat.setMaximumIntegerDigits(5);
		integerFormat.setGroupingUsed(false);
		recipeNumField = new JFormattedTextField(integerFormat);

		// Steady rate and thruput show exactly one decimal; updateSteadyRate and updateThruput
		// convert the raw wsb value into that display unit.
		NumberFormat numberFormat = NumberFormat.getNumberInstance();
		numberFormat.setMinimumFractionDigits(1);
		numberFormat.setMaximumFractionDigits(1);
		steadyRateField = new JFormattedTextField(numberFormat);

		numberFormat = NumberFormat.getNumberInstance();
		numberFormat.setMinimumFractionDigits(1);
		numberFormat.setMaximumFractionDigits(1);
		thruputField = new JFormattedTextField(numberFormat);

		integerFormat = NumberFormat.getIntegerInstance();
		integerFormat.setMaximumIntegerDigits(14);
		integerFormat.setGroupingUsed(false);
		cyclesField = new JFormattedTextField(integerFormat);

		integerFormat = NumberFormat.getIntegerInstance();
		integerFormat.setMaximumIntegerDigits(19);
		integerFormat.setGroupingUsed(false);
		cycleTimeField = new JFormattedTextField(integerFormat);

		integerFormat = NumberFormat.getIntegerInstance();
		integerFormat.setMaximumIntegerDigits(10);
		integerFormat.setGroupingUsed(false);
		ptrField = new JFormattedTextField(integerFormat);

		integerFormat = NumberFormat.getIntegerInstance();
		integerFormat.setMaximumIntegerDigits(5);
		integerFormat.setGroupingUsed(false);
		portField = new JFormattedTextField(integerFormat);

		integerFormat = NumberFormat.getIntegerInstance();
		integerFormat.setMaximumIntegerDigits(5);
		integerFormat.setGroupingUsed(false);
		modbusPortField = new JFormattedTextField(integerFormat);

		// These fields are only written by init and by the event handlers, so typing in them is
		// blocked.
		clearField.setEditable(false);
		xcvField.setEditable(false);
		tcvField.setEditable(false);
		cplField.setEditable(false);
		batchWeightField.setEditable(false);

		//alarm
		alarmButtons = new JCheckBox[31];
		// Alarm boxes 0 to 29 stand for alarm numbers 1 to 30 (box i is alarm i+1), and the last
		// box, index 30, stands for the silenced bit; setAlarm and the ALARM case rely on that
		// layout.
		for(int i = 0; i < 12; i++) {
			alarmButtons[i] = new JCheckBox("Comp " + (i+1));
		}

		alarmButtons[12] = new JCheckBox("(13) Batch");
		alarmButtons[13] = new JCheckBox("(14) Bailout");
		alarmButtons[14] = new JCheckBox("(15) Dump");
		alarmButtons[15] = new JCheckBox("(16) No Pulses");
		alarmButtons[16] = new JCheckBox("(17) XUL Limit");
		alarmButtons[17] = new JCheckBox("(18) Max XCV");
		alarmButtons[18] = new JCheckBox("(19) Max TCV");
		alarmButtons[19] = new JCheckBox("(20) Over weight");
		alarmButtons[20] = new JCheckBox("(21) Wait for Recipe");
		alarmButtons[21] = new JCheckBox("(22) Weight drop");
		alarmButtons[22] = new JCheckBox("(23) MCT Parameter");
		alarmButtons[23] = new JCheckBox("(24) Alt. color");
		alarmButtons[24] = new JCheckBox("(25) Mixer off");
		alarmButtons[25] = new JCheckBox("(26) G2F Parameter");
		alarmButtons[26] = new JCheckBox("(27) No Rate");
		alarmButtons[27] = new JCheckBox("(28) No Fill");
		alarmButtons[28] = new JCheckBox("(29) SCR 5");
		alarmButtons[29] = new JCheckBox("(30) USB Recipe");
		alarmButtons[30] = new JCheckBox("Silenced");

		//Output
		outputButtons = new JCheckBox[16];
		// All sixteen output boxes exist for every software type; setOutputButtons only relabels
		// them and enables or disables them.
		for(int i = 0; i < outputButtons.length; i++) {
			outputButtons[i] = new JCheckBox();
		}    //end for
		setOutputButtons(wsb.getSoftwareType());

		//Sensors
		sensorButtons = new JCheckBox[5];
		// Sensor box 0 stands for bit 0 of the sensor status, and boxes 1 to 4 stand for bits 4 to
		// 7 (box i is bit i+3).
		sensorButtons[0] = new JCheckBox("Empty bin");
		sensorButtons[1] = new JCheckBox("Manual");
		sensorButtons[2] = new JCheckBox("Program");
		sensorButtons[3] = new JCheckBox("Run");
		sensorButtons[4] = new JCheckBox("Stop");

		JPanel outputPanel = new JPanel(new GridLayout(4, 0));
		JPanel alarmPanel = new JPanel(new GridLayout(0, 4));
		JPanel sensorPanel = new JPanel(new GridLayout(0, 5));

		// A click on any box in a group only records the group code; the whole group is read back
		// and encoded again when Update runs.
		for(JCheckBox b : outputButtons) {
			b.addActionListener(arg0 -> setFlag(OUTPUT));
			outputPanel.add(b);
		}

		for(JCheckBox b : alarmButtons) {
			b.addActionListener(arg0 -> setFlag(ALARM));
			alarmPanel.add(b);
		}

		for(JCheckBox b : sensorButtons) {
			b.addActionListener(arg0 -> setFlag(SENSOR));
			sensorPanel.add(b);
		}

		// Device ids 1 to 254 are offered; init and valueUpdated select an id by its Integer
		// value, so an id outside that range leaves the selection as it was.
		for(int i = 1; i < 255; i++)
			idField.addItem(i);

		sysTypeField.addItem(2);
		sysTypeField.addItem(9);
		// The date taken from the current version string decides whether the four Yield modes and
		// an editable PTR are offered; softwareTypeSelected and the VERSION case repeat the same
		// test when the type or version changes.
		int appDate = getDate(wsb.getVersion());

		// Software type 12 and type 4 each have their own threshold date; an older version, or any
		// other software type, gets only the first three modes. The blender mode index is passed
		// to wsb as is, so the order of items here is the mode number.
		if((wsb.getSoftwareType() == 12 && appDate >= 20020613) || (wsb.getSoftwareType() == 4 && appDate >= 20021025)) {
			blenderModeField.addItem("Off");
			blenderModeField.addItem("Rate");
			blenderModeField.addItem("Extrusion");
			blenderModeField.addItem("Yield-X");
			blenderModeField.addItem("Yield-T");
			blenderModeField.addItem("Yield-D");
			blenderModeField.addItem("Yield-XM");
			ptrField.setEditable(true);
		} else {
			blenderModeField.addItem("Off");
			blenderModeField.addItem("Rate");
			blenderModeField.addItem("Extrusion");
			ptrField.setEditable(false);
		}

		softwTypeField.addItem(4);
		softwTypeField.addItem(12);

		wtUnitField.addItem("Pounds");
		wtUnitField.addItem("Ounces");
		wtUnitField.addItem("Grams");
		wtUnitField.addItem("Kilos");

		modeField.addItem("Voltage Mode");
		modeField.addItem("Thruput Mode");

		modelField.addItem("100");
		modelField.addItem("200");
		modelField.addItem("400");
		modelField.addItem("900");
		modelField.addItem("1800");

		// The model for the Parameters tab has three columns: name, value and a Change box;
		// loadParameters fills it and updateButton_Clicked applies the rows whose Change box is
		// ticked.
		tableModel = new DefaultTableModel()
		{
			private static final long serialVersionUID = 221253770568290565L;

			final String[] names = { "Parameter Name", "Parameter Value", "Change" };

			@Override
			public boolean isCellEditable(int row, int column)   {
				// Only the name column is read-only; value and Change can both be edited in the
				// table.
				if (column > 0)
					return true;
				else
					return false;
			}    //end isCellEditable method

			@Override
			public Class<?> getColumnClass(int column)   {
				// The column class comes from the value in row 0, so a Boolean in the Change
				// column is drawn as a check box and a Number as a numeric cell; the table needs
				// at least one row for this to answer.
				return getValueAt(0, column).getClass();
			}    //end getColumnClass method

			@Override
			public String getColumnName(int column)   {
				return names[column];
			}    //end getColumnName method

			@Override
			public int getColumnCount()   {
				return names.length;
			}    //end getColumnCount method
		};

		// A single selection and a fixed column order keep the column indices that
		// updateButton_Clicked reads stable.
		JTable pNameTable = new JTable(tableModel);

		pNameTable.getTableHeader().setReorderingAllowed(false);
		pNameTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// The model for the hopper table has six columns (name, type, setting, total, rate,
		// Change), with the same editing and column-class rules as the parameter table.
		settingTableModel = new DefaultTableModel()
		{
			private static final long serialVersionUID = 3154563012486462848L;

			final String[] names = { "Name", "Type", "Setting", "Total", "Rate", "Change" };

			@Override
			public boolean isCellEditable(int row, int column)   {
				if (column > 0)
					return true;
				else
					return false;
			}    //end isCellEditable method

			@Override
			public Class<?> getColumnClass(int column)   {
				return getValueAt(0, column).getClass();
			}    //end getColumnClass method

			@Override
			public String getColumnName(int column)   {
				return names[column];
			}    //end getColumnName method

			@Override
			public int getColumnCount()   {
				return names.length;
			}    //end getColumnCount method
		}; //end override
		JTable settingTable = new JTable(settingTableModel);

		//setting table
		settingTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// One array is reused for every row; that works because addRow copies the values into a
		// new row each time.
		Object[] values = new Object[6];

		// Twelve hopper rows are made, one per component index 0 to 11, matching the indices
		// passed to wsb.getSetting, wsb.setTotal and the other hopper calls.
		for(int i = 0; i < 12; i++) {
			values[0] = "Hopper" + (i+1);

			values[1] = wsb.getHopperType(i).getValue();

			values[2] = wsb.getSetting(i);
			values[3] = wsb.getTotal(i);
			values[4] = wsb.getFlowRate(i);
			// The Change box starts unticked, so Update ignores a row until the user ticks it.
			values[5] = Boolean.valueOf(false);

			settingTableModel.addRow(values);
		} //end for

		settingTable.getTableHeader().setReorderingAllowed(false);
		//end setting table


		///Handle Update button
		JButton updateButton = new JButton("Update");
		// Update, Start/Stop and Clear Totals all act on the event thread; Start/Stop first runs
		// the same update that Update does.
		updateButton.addActionListener(arg0 -> updateButton_Clicked());

		//Handle Stop and Start button
		startStopButton = new JButton();

		// The button label starts from the simulator's current state; toggle() keeps it in step
		// later.
		if(this.simulator.getStopped())
			startStopButton.setText("Start");
		else
			startStopButton.setText("Stop");

		startStopButton.addActionListener(arg0 -> startStopButton_Clicked());

		//Handle Clear Totals button
		JButton clearTotalsButton = new JButton("Clear Totals");
		clearTotalsButton.addActionListener(arg0 -> clearTotalsButton_Clicked());

		//Panel for Control information
		JPanel controlPanel = new JPanel(new GridBagLayout());
		// The control grid has four columns: labels in columns 0 and 2 with weight 1, inputs in
		// columns 1 and 3 with weight 0, so extra width goes to the labels.
		GridBagConstraints cons = new GridBagConstraints();
		cons.anchor = GridBagConstraints.WEST;
		cons.fill = GridBagConstraints.HORIZONTAL;
		cons.weightx = 1.0;
		cons.weighty = 0.0;
		cons.gridwidth = 1;

		cons.gridx = 0;
		cons.gridy = 0;
		cons.insets = new Insets(5, 5, 0, 0);
		controlPanel.add(new JLabel("Series", JLabel.RIGHT), cons);

		cons.gridy = 1;
		controlPanel.add(new JLabel("Clear Flag", JLabel.RIGHT), cons);

		cons.gridy = 2;
		controlPanel.add(new JLabel("Version", JLabel.RIGHT), cons);

		cons.gridy = 3;
		controlPanel.add(new JLabel("Operator Number", JLabel.RIGHT), cons);

		cons.gridy = 4;
		controlPanel.add(new JLabel("Steady Rate", JLabel.RIGHT), cons);

		cons.gridy = 5;
		controlPanel.add(new JLabel("XCV", JLabel.RIGHT), cons);

		cons.gridy = 6;
		controlPanel.add(new JLabel("PTR", JLabel.RIGHT), cons);

		cons.gridy = 7;
		controlPanel.add(new JLabel("Cycles", JLabel.RIGHT), cons);

		cons.gridy = 8;
		controlPanel.add(new JLabel("System Type", JLabel.RIGHT), cons);

		cons.gridy = 9;
		controlPanel.add(new JLabel("Extrusion Mode", JLabel.RIGHT), cons);

		cons.gridy = 10;
		controlPanel.add(new JLabel("Batch Weight", JLabel.RIGHT), cons);

		cons.gridy = 11;
		controlPanel.add(new JLabel("Vary Totals", JLabel.RIGHT), cons);

		// Setting weightx back to 0 for the input column keeps the editors at their preferred
		// width.
		cons.weightx = 0.0;

		cons.gridx = 1;
		cons.gridy = 0;
		controlPanel.add(modelField, cons);

		cons.gridy = 1;
		controlPanel.add(clearField, cons);

		cons.gridy = 2;
		controlPanel.add(versionField, cons);

		cons.gridy = 3;
		controlPanel.add(opNumField, cons);

		cons.gridy = 4;
		controlPanel.add(steadyRateField, cons);

		cons.gridy = 5;
		controlPanel.add(xcvField, cons);

		cons.gridy = 6;
		controlPanel.add(ptrField, cons);

		cons.gridy = 7;
		controlPanel.add(cyclesField, cons);

		cons.gridy = 8;
		controlPanel.add(sysTypeField, cons);

		cons.gridy = 9;
		controlPanel.add(blenderModeField, cons);

		cons.gridy = 10;
		controlPanel.add(batchWeightField, cons);

		cons.gridy = 11;
		controlPanel.add(varyTotalsField, cons);

		cons.weightx = 1.0;

		cons.gridx = 2;
		cons.gridy = 0;
		controlPanel.add(new JLabel("ID", JLabel.RIGHT), cons);

		cons.gridy = 1;
		controlPanel.add(new JLabel("MLAN Port", JLabel.RIGHT), cons);

		cons.gridy = 2;
		controlPanel.add(new JLabel("Modbus TCP", JLabel.RIGHT), cons);

		cons.gridy = 3;
		controlPanel.add(new JLabel("Modbus TCP Port", JLabel.RIGHT), cons);

		cons.gridy = 4;
		controlPanel.add(new JLabel("Recipe Number", JLabel.RIGHT), cons);

		cons.gridy = 5;
		controlPanel.add(new JLabel("Work Order", JLabel.RIGHT), cons);

		cons.gridy = 6;
		controlPanel.add(new JLabel("Thruput", JLabel.RIGHT), cons);

		cons.gridy = 7;
		controlPanel.add(new JLabel("TCV", JLabel.RIGHT), cons);

		cons.gridy = 8;
		controlPanel.add(new JLabel("CPL", JLabel.RIGHT), cons);

		cons.gridy = 9;
		controlPanel.add(new JLabel("Cycle Time", JLabel.RIGHT), cons);

		cons.gridy = 10;
		controlPanel.add(new JLabel("Software Type", JLabel.RIGHT), cons);

		cons.gridy = 11;
		controlPanel.add(new JLabel("Mode", JLabel.RIGHT), cons);

		cons.gridy = 12;
		controlPanel.add(new JLabel("Weight Unit", JLabel.RIGHT), cons);

		cons.weightx = 0.0;

		cons.insets = new Insets(5, 5, 0, 5);
		cons.gridx = 3;
		cons.gridy = 0;
		controlPanel.add(idField, cons);

		cons.gridy = 1;
		controlPanel.add(portField, cons);

		cons.gridy = 2;
		controlPanel.add(modbusEnabledField, cons);

		cons.gridy = 3;
		controlPanel.add(modbusPortField, cons);

		cons.gridy = 4;
		controlPanel.add(recipeNumField, cons);

		cons.gridy = 5;
		controlPanel.add(woField, cons);

		cons.gridy = 6;
		controlPanel.add(thruputField, cons);

		cons.gridy = 7;
		controlPanel.add(tcvField, cons);

		cons.gridy = 8;
		controlPanel.add(cplField, cons);

		cons.gridy = 9;
		controlPanel.add(cycleTimeField, cons);

		cons.gridy = 10;
		controlPanel.add(softwTypeField, cons);

		cons.gridy = 11;
		controlPanel.add(modeField, cons);

		cons.gridy = 12;
		controlPanel.add(wtUnitField, cons);
		//end Control panel

		//Output panel
		JPanel statusPanel = new JPanel(new BorderLayout());

		// The Status tab stacks outputs at the top, the scrollable alarms in the middle and
		// sensors at the bottom, so only the alarm grid grows with the window.
		JPanel section = new JPanel(new BorderLayout());
		section.setBorder(BorderFactory.createTitledBorder(" Outputs "));
		section.add(outputPanel, BorderLayout.CENTER);
		statusPanel.add(section, BorderLayout.PAGE_START);
		//end Output panel

		//Alarm panel
		section = new JPanel(new BorderLayout());
		section.setBorder(BorderFactory.createTitledBorder(" Alarms "));
		section.add(new JScrollPane(alarmPanel), BorderLayout.CENTER);
		statusPanel.add(section, BorderLayout.CENTER);
		//end Alarm panel

		//Sensor panel
		section = new JPanel(new BorderLayout());
		section.setBorder(BorderFactory.createTitledBorder(" Sensors "));
		section.add(sensorPanel, BorderLayout.CENTER);
		statusPanel.add(section, BorderLayout.PAGE_END);
		//end Sensor panel

		//Button panel
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttons.add(updateButton);
		buttons.add(startStopButton);
		buttons.add(clearTotalsButton);
		//end Button panel

		/////////////////////////////////////////////////////////////
		//Setting panel have been added at the end of control panel//
		/////////////////////////////////////////////////////////////

		cons.anchor = GridBagConstraints.SOUTH;
		// The hopper table spans all four grid columns in row 13, below the last label row (12),
		// and takes all extra height because of weighty 1.
		cons.fill = GridBagConstraints.BOTH;
		cons.weightx = 1.0;
		cons.weighty = 1.0;
		cons.gridwidth = 4;
		cons.gridheight = 1;
		cons.gridx = 0;
		cons.gridy = 13;
		cons.insets = new Insets(5, 5, 5, 5);

		//Setting table panel
		controlPanel.add(wrapTableScroll(settingTable), cons);
		//end Setting panel

		JTabbedPane tabbedPane = new JTabbedPane();
		// The tab order is fixed here; nothing else in the class depends on tab indices.
		tabbedPane.addTab("Control", controlPanel);
		tabbedPane.addTab("Status", statusPanel);
		tabbedPane.addTab("Parameters", wrapTableScroll(pNameTable));
		tabbedPane.addTab("Modbus TCP Console", createModbusConsolePanel());

		JPanel contentPanel = new JPanel(new BorderLayout());

		contentPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 8));
		contentPanel.add(tabbedPane, BorderLayout.CENTER);
		contentPanel.add(buttons, BorderLayout.PAGE_END);

		setContentPane(contentPanel);

		// The control mode selector is only meaningful when the blender mode index is 2 or more
		// (Extrusion and the Yield modes); the blenderModeField listener keeps this enablement in
		// step later.
		modeField.setEnabled(false);

		// Control mode 1 maps to index 0 (voltage) and any other value to index 1 (thruput).
		if(wsb.getBlenderMode() >= 2) {
    		modeField.setEnabled(true);

    		if(wsb.getControlMode() == 1) //voltage mode
   			 modeField.setSelectedIndex(0);
    		else
   			 modeField.setSelectedIndex(1);
		}    //end if

		// init() runs before any listener is added below, so the selections it makes on the combo
		// boxes raise no flags and do not call modelSelected or softwareTypeSelected.
		init();

		// Each combo box listener ignores index -1, which a combo box reports when it has no
		// selection.
		sysTypeField.addActionListener(arg0 -> {
			if(sysTypeField.getSelectedIndex() >= 0)
				 setFlag(SYSTYPE);
		});

		// Changing the software type is checked against the version and may be undone, so it goes
		// through softwareTypeSelected instead of only raising a flag.
		softwTypeField.addActionListener(arg0 -> softwareTypeSelected()); //end anonymous event listener

		wtUnitField.addActionListener(arg0 -> {
			if(wtUnitField.getSelectedIndex() >= 0)
				 setFlag(WEIGHTUNIT);
		});

		// Choosing a blender mode also enables the control mode selector for indices of 2 or more.
		blenderModeField.addActionListener(arg0 -> {
			if(blenderModeField.getSelectedIndex() >= 0) {
				modeField.setEnabled(blenderModeField.getSelectedIndex() >= 2);
				setFlag(BLENDERMODE);
			} //end if
		});

		modeField.addActionListener(arg0 -> {
			if(modeField.getSelectedIndex() >= 0)
				 setFlag(CONTRLMODE);
		});

		// Picking a model also sets the system type and the batch weight kept in the tooltip; see
		// modelSelected.
		modelField.addActionListener(arg0 -> modelSelected());

		idField.addActionListener(arg0 -> {
			if(idField.getSelectedIndex() >= 0)
				 setFlag(ID);
		}); //end anonymous event listener

		// These text fields report edits through keyReleased, which maps the source component to
		// its flag code.
		recipeNumField.addKeyListener(this);
		steadyRateField.addKeyListener(this);
		thruputField.addKeyListener(this);
		cyclesField.addKeyListener(this);
		cycleTimeField.addKeyListener(this);
		ptrField.addKeyListener(this);
		portField.addKeyListener(this);
		modbusPortField.addKeyListener(this);
		// The Modbus check box is applied at once instead of waiting for Update: it enables the
		// port field, pushes both values to wsb, reconfigures the simulator and saves.
		modbusEnabledField.addActionListener(arg0 -> {
			modbusPortField.setEnabled(modbusEnabledField.isSelected());
			applyModbusSettingsFromUI();
		});
		versionField.addKeyListener(this);
		opNumField.addKeyListener(this);
		woField.addKeyListener(this);

		// Closing only hides the dialog, so the same instance and its registered listeners keep
		// working; the Modbus settings shown are applied on each close.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				applyModbusSettingsFromUI();
			}
		});

		// These four wsb listeners carry model changes into the dialog: hopper rows, the alarm
		// number, output states and single named values.
		wsb.addBlenderEventListener(this::eventChanged);

		wsb.addAlarmEventListener(arg0 -> setAlarm(arg0.getAlarm())); //end adding listener

		wsb.addStatusEventListener(this::statusChanged);

		wsb.addUniversalEventListener(this::valueUpdated); //end universEvt listener

		// The simulator reports run state changes through toggle and Modbus traffic through the
		// log listener.
		this.simulator.addToggleListener(this::toggle);
		this.simulator.attachModbusConsole(modbusLogListener);
		setSize(760, 800);
	}


	/**
	 * Wraps a table with wider scroll bars (22 pixels) and a vertical bar that is always shown.
	 */
	private static JScrollPane wrapTableScroll(JTable table) {
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(22, 100));
		scrollPane.getHorizontalScrollBar().setPreferredSize(new Dimension(100, 22));
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		return scrollPane;
	}

	/**
	 * Writes the Modbus state shown in the dialog into wsb, then has the simulator apply the
	 * configuration and save it. A port outside 1 to 65535, or an empty field, keeps the port
	 * already stored in wsb; the enabled state is always written.
	 */
	private void applyModbusSettingsFromUI() {
		wsb.setModbusEnabled(modbusEnabledField.isSelected());
		modbusPortField.setEnabled(modbusEnabledField.isSelected());
		Number portValue = (Number) modbusPortField.getValue();
		if (portValue != null) {
			int port = portValue.intValue();
			if (port >= 1 && port <= 65535) {
				wsb.setModbusPort(port);
			}
		}
		simulator.applyModbusConfig();
		simulator.saveConfig();
	}

	/**
	 * Builds the console tab around the read-only, wrapping, monospaced area that appendModbusLog
	 * fills; Clear empties both the area and the simulator's console.
	 */
	private JPanel createModbusConsolePanel() {
		modbusConsoleArea.setEditable(false);
		modbusConsoleArea.setLineWrap(true);
		modbusConsoleArea.setWrapStyleWord(true);
		modbusConsoleArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

		JButton clearButton = new JButton("Clear");
		clearButton.addActionListener(e -> {
			modbusConsoleArea.setText("");
			simulator.clearModbusConsole();
		});
		JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.LEADING));
		buttonRow.add(clearButton);

		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		panel.add(new JScrollPane(modbusConsoleArea), BorderLayout.CENTER);
		panel.add(buttonRow, BorderLayout.PAGE_END);
		return panel;
	}

	/**
	 * Appends one line and moves the caret to the end so the view follows new output. The same
	 * code runs directly on the event thread and is queued with invokeLater from any other thread,
	 * because Swing text components are changed only on the event thread.
	 */
	private void appendModbusLog(String message) {
		Runnable update = () -> {
			modbusConsoleArea.append(message);
			modbusConsoleArea.append("\n");
			modbusConsoleArea.setCaretPosition(modbusConsoleArea.getDocument().getLength());
		};
		if (SwingUtilities.isEventDispatchThread()) {
			update.run();
		} else {
			SwingUtilities.invokeLater(update);
		}
	}

	/**
	 * Decodes a packed alarm value into the boxes: only the low byte is used, bit 7 selects the
	 * Silenced box, and the remaining 7 bits are an alarm number where 0 means none. For example,
	 * 0x85 selects Silenced and alarm 5, which is box index 4 ("Comp 5"). At most one alarm box is
	 * selected besides Silenced.
	 */
	private void setAlarm(int alarm) {
		int tmpAlarm = alarm & 0xff;

		//deselect all the buttons first
		for(JCheckBox alarmButton : alarmButtons) {
			alarmButton.setSelected(false);
		}

		//the high bit determines whether the alarm is silenced or not
		if((tmpAlarm & 0x80) == 0x80) {
			alarmButtons[alarmButtons.length - 1].setSelected(true);
			tmpAlarm &= 0x7f; //clear the high bit
		}    //end if

		//find out which alarm is on
		if(tmpAlarm > 0)
			alarmButtons[tmpAlarm - 1].setSelected(true);
	}    //end setAlarm method

	/**
	 * Zeroes all twelve totals both in wsb and in the Total column, so the table does not wait for
	 * an event to show them.
	 */
	private void clearTotalsButton_Clicked() {
		for(int i = 0; i < 12; i++) {
			wsb.setTotal(i, 0L);
			settingTableModel.setValueAt(Long.valueOf(0), i, 3);
		}    //end for

		// Bit 13 of the totals flags is set only when ChipVersion reports that the totals flags
		// command exists for the current version string.
		if(ChipVersion.isCommandImplemented(ChipVersion.GET_TOTALS_FLAGS, wsb.getVersion()))
		    wsb.setTotalsFlagBit(13);
	} //end clearTotalsButton_Clicked

	/**
	 * Copies one hopper's type, setting and total from a blender event into that hopper's table
	 * row; the Rate column is not touched here. Events marked NO_COMPONENT or coming from any
	 * source other than wsb are ignored.
	 */
	private void eventChanged(BlenderEvent evt) {
		if(evt.getIndex() == BlenderEvent.NO_COMPONENT)
		    return;

		if(evt.getSource() == this.wsb) {
		    int index = evt.getIndex();

		    settingTableModel.setValueAt(evt.getState(), index, 1); //column 1 is for hopper type
		    settingTableModel.setValueAt(evt.getSetting(), index, 2); //column 2 is for setting
		    settingTableModel.setValueAt(evt.getTotal(), index, 3); //column 3 is for total
		} //end if
	} //end eventChanged method

	/**
	 * Loads every control from wsb in one pass; it runs from the constructor before any listener
	 * exists, so none of these settings raise flags.
	 */
	private void init() {
    		 // The model combo holds strings, so the numeric model is turned into text to match an
    		 // item; an unmatched model leaves the selection unchanged.
    		 modelField.setSelectedItem("" + wsb.getModel());
    		 idField.setSelectedItem(wsb.getDevId());
    		 clearField.setText("" + wsb.getTotalsFlags());
    		 portField.setValue(wsb.getPort());
    		 modbusEnabledField.setSelected(wsb.isModbusEnabled());
    		 modbusPortField.setValue(wsb.getModbusPort());
    		 modbusPortField.setEnabled(wsb.isModbusEnabled());
    		 versionField.setText(wsb.getVersion());
    		 sysTypeField.setSelectedItem(wsb.getSystemType());
    		 softwTypeField.setSelectedItem(wsb.getSoftwareType());
    		 recipeNumField.setValue(wsb.getRecipeNumber());
    		 opNumField.setText("" + wsb.getOperatorNumber());
    		 woField.setText("" + wsb.getWorkOrderNumber());
    		 // selectButtons uses the software type selected two lines above, so this call has to
    		 // come after that selection.
    		 selectButtons(wsb.getOutputStatus());
    		 setAlarm(wsb.getAlarmStatus());

    		 // The sensor bits decode as in valueUpdated: bit 0 selects the Empty bin box and bits
    		 // 4 to 7 select boxes 1 to 4.
    		 int status = wsb.getSensorStatus();

    		 if((status & 0x01) == 0x01)
    			 sensorButtons[0].setSelected(true);

    		 for(int i = 4; i < 8; i++)
    			if(((status >>> i) & 0x01) == 0x01)
    			    sensorButtons[i-3].setSelected(true);

		// Rate and thruput are converted using the weight unit currently in wsb, and the raw value
		// is kept in the tooltip.
		updateSteadyRate(wsb.getSteadyStateRate());
		updateThruput(wsb.getTargetThruput());

		xcvField.setText("" + wsb.getParameter("XCV"));
		setBatchWeight(wsb.getBatchWeight());
		varyTotalsField.setSelected(wsb.isVaryTotals());
		cyclesField.setValue(wsb.getCycles());
		// wsb keeps the cycle time in ticks; the field shows milliseconds.
		cycleTimeField.setValue(ticksToMillis(wsb.getCycleTime()));
		setWeightUnits(wsb.getWeightUnit());
		ptrField.setValue(wsb.getDownStreamRate());
		cplField.setText("" + wsb.getCPL()); //set CPL field
		tcvField.setText("" + wsb.getParameter("TCV"));

		// Setting the index fails for a mode that is missing from the list, such as a Yield mode
		// on an older version, since only three items exist then.
		blenderModeField.setSelectedIndex(wsb.getBlenderMode());

		// The parameter table is filled last, from the parameter names wsb reports.
		loadParameters();
  	} //end init method

	/**
	 * Turns a raw rate into the display unit: divide by 10, then by 1000 for weight units other
	 * than 0 and 1, or by 453.6 for units 0 and 1. For example, 45360 becomes 4536.0 and then 10.0
	 * for unit 0, or 4.536 shown as 4.5 for unit 4. The STEADYRATE case in updateButton_Clicked
	 * reverses this.
	 */
	private void updateSteadyRate(long rate) {
		double d1 = rate / 10.0;
		double d2;
		int weightUnit = wsb.getWeightUnit();

		//pounds and ounces are shown in pounds, the others in kilograms
		if(weightUnit != 0 && weightUnit != 1)
			d2 = d1 / 1000.0;
		else
			d2 = d1 / 453.6;

		steadyRateField.setValue(Double.valueOf(d2));
		steadyRateField.setToolTipText("" + rate);
	} //end updateSteadyRate

	/**
	 * Uses the same conversion as updateSteadyRate, for the target thruput; the THRUPUT case
	 * reverses it.
	 */
	private void updateThruput(long thruput) {
		double d1 = thruput / 10.0;
		double d2;
		int weightUnit = wsb.getWeightUnit();

		//pounds and ounces are shown in pounds, the others in kilograms
		if(weightUnit != 0 && weightUnit != 1)
			d2 = d1 / 1000.0;
		else
			d2 = d1 / 453.6;

		thruputField.setValue(Double.valueOf(d2));
		thruputField.setToolTipText("" + thruput);
	} //end updateThruput method

	/**
	 * Maps the wsb weight unit code to the combo index: 0, 1 and 2 map directly and 4 maps to
	 * index 3. Any other code leaves the selection unchanged. The WEIGHTUNIT case applies the
	 * reverse mapping.
	 */
	private void setWeightUnits(int weightUnit) {
		switch(weightUnit) {
			case 0: //set to Pounds mode
				wtUnitField.setSelectedIndex(0);
				break;

			case 1: //set to Ounces mode
				wtUnitField.setSelectedIndex(1);
				break;

			case 2: //set to Gram mode
				wtUnitField.setSelectedIndex(2);
				break;

			case 4: //set to Kilograms mode
				wtUnitField.setSelectedIndex(3);
				break;
		} //end switch
	} //end setWeightUnit method

	/**
	 * Shows the batch weight divided by 10 when the system type is 2 (for example, 10000 is shown
	 * as "1000.0") and unchanged otherwise. The raw integer goes into the tooltip because the
	 * MODEL case parses the tooltip back into wsb.
	 */
	private void setBatchWeight(int value) {
		float f = value;

		if(wsb.getSystemType() == 2)
			f /= 10.0f;

		batchWeightField.setText("" + f);
		batchWeightField.setToolTipText("" + value);
	} //end setBatchWeight

	/**
	 * Converts ticks to milliseconds at 244 ticks per 1000 ms, rounded; for example, 244 ticks
	 * give 1000 and 122 ticks give 500.
	 */
	private static long ticksToMillis(long ticks) {
		return Math.round(1000.0 * ticks / 244.0);
	}

	/**
	 * The inverse of ticksToMillis, rounded; for example, 500 ms give 122 ticks. A round trip can
	 * differ by one millisecond because both directions round.
	 */
	private static long millisToTicks(long milliseconds) {
		return Math.round(244.0 * milliseconds / 1000.0);
	}

	//the version starts with a year code followed by the month and day digits
	private int getDate(String appVer)
	{
		// Encodes the version as year*10000 + month*100 + day so that two versions can be compared
		// as plain integers. A string shorter than 1 or longer than 6 characters gets a fixed
		// fallback value, and characters 1 to 4 are read as the two month digits and the two day
		// digits.
		if((appVer.length() < 1) || (appVer.length() > 6))
			return 19920000;

		int yr = 1990;

		// A leading letter adds its base-36 digit value (A is 10) to 1991. A leading digit above 1
		// is added to 1990, and 0 or 1 is added to 2000. Any other first character leaves the year
		// at 1990.
		if(Character.isLetter(appVer.charAt(0)))
			yr = 1991 + Character.digit(appVer.charAt(0), 36);
		else
			if(Character.isDigit(appVer.charAt(0))) {
    			yr = Character.getNumericValue(appVer.charAt(0));
    			if(yr > 1)
    				yr += 1990;
    			else
    				yr += 2000;
			} //else

    		int month = (Character.digit(appVer.charAt(1), 10) * 10) + (Character.digit(appVer.charAt(2), 10));

    		int day = (Character.digit(appVer.charAt(3), 10) * 10) + (Character.digit(appVer.charAt(4), 10));

    		return((((yr * 100) + month) * 100) + day);
        } //end getDate

	/**
	 * Rebuilds the parameter table from scratch in the order wsb reports the names, with every
	 * Change box unticked; valueUpdated calls it again after a software type change, since the set
	 * of parameters can differ by type.
	 */
	private void loadParameters() {
		Object[] values = new Object[3];

		tableModel.setRowCount(0);

		for(String name : wsb.getParameterNames()) {
			values[0] = name;
			values[1] = wsb.getParameter(name);
			values[2] = Boolean.valueOf(false);

			tableModel.addRow(values);
		} //end for
	} //end loadParameters

	/**
	 * Shows a packed output value on the boxes, but only when the selected software type equals
	 * the one in wsb, since the bit layout depends on the type. Type 12 uses bits 0 to 15 one to
	 * one. The other type uses bit 0 and bits 8 to 14, which leaves the reserved boxes as they
	 * are.
	 */
	private void selectButtons(int bits) {
		if(softwTypeField.getItemAt(softwTypeField.getSelectedIndex()).intValue() != wsb.getSoftwareType())
		    return;

        	if(wsb.getSoftwareType() == 12) {
    			for(int i = 0; i < 16; i++)
    				outputButtons[i].setSelected( ((bits >>> i) & 0x01) == 0x01);
		} else {
		        outputButtons[0].setSelected((bits & 0x01) == 0x01);

    			for(int i = 8; i < 15; i++)
				outputButtons[i].setSelected(((bits >>> i) & 0x01) == 0x01);
		} //end if
	}

	/**
	 * Labels and enables or disables the output boxes for a software type: type 12 has twelve
	 * component outputs and four system outputs, while any other type has Mixer at bit 0, reserved
	 * bits 1 to 7 and named outputs at bits 8 to 14. Boxes 8 to 14 are never disabled here, and
	 * any box enabled for one type stays enabled only if this method sets it.
	 */
	private void setOutputButtons(int selection) {
		if(selection == 12) {
			for(int i = 0; i < 12; i++) {
				outputButtons[i].setText("Comp" + (i+1));
				outputButtons[i].setEnabled(true);
			}

			outputButtons[12].setText("Weigh bin");
			outputButtons[13].setText("Mix motor");
			outputButtons[14].setText("Mixer");
			outputButtons[15].setText("Alarm");
			outputButtons[15].setEnabled(true);
		} else {
			outputButtons[0].setText("Mixer");

			for(int i = 1; i < 8; i++)
				{
				outputButtons[i].setText("Reserved");
				outputButtons[i].setEnabled(false);
				}    //end for

			outputButtons[8].setText("Mix motor");
			outputButtons[9].setText("Alarm");
			outputButtons[10].setText("Weigh bin");
			outputButtons[11].setText("Additive");
			outputButtons[12].setText("Color");
			outputButtons[13].setText("Natural");
			outputButtons[14].setText("Regrind");
			outputButtons[15].setText("Reserved");
			outputButtons[15].setEnabled(false);
		} //end else
	} //end setOutputButtons method

	/**
	 * Applies pending edits before the simulator changes its run state, so a start uses the values
	 * on screen; the lock on the button serializes this pair of steps.
	 */
	private void startStopButton_Clicked() {
		synchronized(startStopButton) {
		updateButton_Clicked();
		simulator.continueStopCycle();
		} //end synchronized
	} //end startStopButton_Clicked

	/**
	 * Applies every pending change: commit the typed numbers, take a snapshot of the flags, run
	 * one case per code, then apply the ticked hopper rows and parameter rows, then save. Each
	 * code is removed from flags only after its case completes. If a case throws, for example a
	 * NumberFormatException from a non-numeric operator number, the loop stops: the codes not yet
	 * applied stay pending for the next Update, the row tables are skipped, and a warning is
	 * shown.
	 */
	private void updateButton_Clicked() {
		ArrayList<Integer> tmpFlags;

		// A number typed without Enter is committed first, so Update applies what the fields show.
		for(JFormattedTextField f : new JFormattedTextField[] {recipeNumField, steadyRateField,
				thruputField, cyclesField, cycleTimeField, ptrField, portField, modbusPortField}) {
			// A ParseException leaves the field at its last valid value, which is then what the
			// flagged case reads.
			try {
				f.commitEdit();
			} catch (ParseException e) {
			} //end catch
		} //end for

		// Working on a copy lets setFlag add codes while this loop runs without a
		// ConcurrentModificationException; codes added meanwhile are handled on the next Update.
		synchronized(flags) {
			tmpFlags = new ArrayList<>(flags);
		}    //end synchronized

		try {
    			StringBuilder bits = new StringBuilder();

    			// The order of codes is the order in which they were first flagged, so later cases
    			// see the wsb state left by earlier ones; for example, STEADYRATE converts using
    			// whichever weight unit wsb holds at that moment.
    			for(int flag : tmpFlags) {
				//skip the value if it is already -1
				if(flag < 0) continue;

				switch(flag) {
				// The id is written to wsb and to the simulator only when it actually differs from
				// the current device id.
				case ID:
    					int index = idField.getSelectedIndex();

		    			if(index >= 0) {
						int id = idField.getItemAt(index).intValue();

						if(id != wsb.getDevId()) {
						    wsb.setId(id);
						    simulator.setDeviceId(id);
						} //end if
					} //end if
					break;

				case VERSION:
			    		getDate(wsb.getVersion());
			    		String appVer = versionField.getText().trim();    //get the software version

			    		if(appVer.length() > 0) {
		    				int type = softwTypeField.getItemAt(softwTypeField.getSelectedIndex()).intValue();
		    				// The character at index 5 of the version must be 'T' for software
		    				// type 12 and must not be 'T' for type 4; on a mismatch the version is
		    				// not stored, a warning is shown and the flag is still cleared.
		    				if((type == 4 && appVer.charAt(5) == 'T') ||
		    				    (type == 12 && appVer.charAt(5) != 'T')) {
		    					MessageBox mb = new MessageBox(new JFrame(), "Warning", "System type and version mismatch.", "OK");
		    					mb.setVisible(true);
		    					mb.dispose();

		  					break; //do nothing
		    				} //end if

		    				wsb.setVersion(appVer);

		    				int newAppDate = getDate(appVer);

		    				// Same Yield-mode rule as in the constructor: below the threshold the
		    				// four Yield items are removed and PTR becomes read-only. Otherwise
		    				// they are added back, but only when the list has fewer than four
		    				// items, which keeps them from being added twice.
		    				if((type == 12 && newAppDate < 20020613) || (type == 4 && newAppDate < 20021025)) {
		    					blenderModeField.removeItem("Yield-X");
		    					blenderModeField.removeItem("Yield-T");
		    					blenderModeField.removeItem("Yield-D");
		    					blenderModeField.removeItem("Yield-XM");
		    					ptrField.setEditable(false);
		    				} else if ((type == 12 || type == 4) && blenderModeField.getItemCount() < 4)
		    				{
		    					blenderModeField.addItem("Yield-X");
		    					blenderModeField.addItem("Yield-T");
		    					blenderModeField.addItem("Yield-D");
		    					blenderModeField.addItem("Yield-XM");
		    					ptrField.setEditable(true);
		    				} //else if
					} //end if
					break;

				case SYSTYPE:
					// Combo items are the system type values themselves, so the selected item goes
					// to wsb as is.
					wsb.setSystemType(sysTypeField.getItemAt(sysTypeField.getSelectedIndex()).intValue());
					break;
				case WEIGHTUNIT:
			    		// Reverse of setWeightUnits: index 3 (Kilos) is stored as code 4.
			    		switch(wtUnitField.getSelectedIndex()) {
							case 0:
								wsb.setWeightUnit(0);
								break;
							case 1:
								wsb.setWeightUnit(1);
								break;
							case 2:
								wsb.setWeightUnit(2);
								break;
							case 3:
								wsb.setWeightUnit(4);
								break;
			    		} //end switch
					break;
				case SOFTWTYPE:
		    			// The type is written only when it differs; softwareTypeSelected has
		    			// already checked it against the version.
		    			if(softwTypeField.getItemAt(softwTypeField.getSelectedIndex()).intValue() != wsb.getSoftwareType())
						wsb.setSoftwareType(softwTypeField.getItemAt(softwTypeField.getSelectedIndex()).intValue());

					break;
				case RECIPENUM:
			        	// A negative recipe number is ignored, which leaves the value in wsb
			        	// unchanged.
			        	int value = ((Number) recipeNumField.getValue()).intValue();

			        	if(value >= 0) wsb.setRecipeNumber(value);
					break;

				case OPNUM:
			    		// A blank operator number or work order stores 0; other text goes through
			    		// Integer.parseInt, which does not trim, so stray spaces lead to the
			    		// exception path.
			    		if(!opNumField.getText().trim().equals(""))
			        	wsb.setOperatorNumber(Integer.parseInt(opNumField.getText()));
			    		else
			        	wsb.setOperatorNumber(0);

                    			break;
				case WO:
			   		if(!woField.getText().trim().equals(""))
			        	wsb.setWorkOrderNumber(Integer.parseInt(woField.getText()));
				else
					wsb.setWorkOrderNumber(0);

					break;
				case PTR:
	 	            		wsb.setDownStreamRate(((Number) ptrField.getValue()).intValue());
					break;
				case CYCLE:
	              			wsb.setCycles(((Number) cyclesField.getValue()).intValue());
					break;
				case CYCLETIME:
	              			// The field shows milliseconds, so the value is converted back to
	              			// ticks before it is stored.
	              			wsb.setCycleTime(millisToTicks(((Number) cycleTimeField.getValue()).longValue()));
					break;
				case PORT:
			        	// Port 0 is accepted here although the Modbus port needs at least 1; a
			        	// value above 65535 shows a warning and is not applied.
			        	int portVal = ((Number) portField.getValue()).intValue();

					if((portVal >= 0) && (portVal <= 65535))
						simulator.setPort(portVal);
					else {
			    			MessageBox m = new MessageBox(new JFrame(), "Warning", "Invalid port number.  Port number should be less than 65536.", "OK");
			    			m.setVisible(true);
			    			m.dispose();
					} //end if
					break;
				// Both Modbus codes lead to the same full apply-and-save of the Modbus settings.
				case MODBUS_ENABLED:
				case MODBUS_PORT:
					applyModbusSettingsFromUI();
					break;

				case BLENDERMODE:
	              			// The combo index is the blender mode number, so the item order built
	              			// in the constructor matters here.
	              			wsb.setBlenderMode(blenderModeField.getSelectedIndex());
					break;

				case STEADYRATE:
			    		// Reverses updateSteadyRate: for example, 10.0 in pounds becomes 4536.0,
			    		// and then 45360 after the multiply by 10 and rounding.
			    		double d1 = ((Number) steadyRateField.getValue()).doubleValue();
			    		double d2;
			    		int unit = wsb.getWeightUnit();

			    		if(unit != 0 && unit != 1)
			    			d2 = d1 * 1000.0;
			    		else
			    			d2 = d1 * 453.6;

			    		wsb.setSteadyStateRate(Math.round(d2 * 10.0));
                    			break;
				case SENSOR:
		            		// The string is built from the most significant bit down: boxes 4 to 1
		            		// fill bits 7 to 4, bits 3 to 1 are zero, and box 0 fills bit 0. For
		            		// example, Run and Empty bin give "01000001", which is 65 (0x41). The
		            		// builder is cleared after the parse so that the OUTPUT case can reuse
		            		// it.
		            		for(int i = 4; i > 0; i--)
						if(sensorButtons[i].isSelected()) //if sensor is on
						    bits.append("1");
						else
						    bits.append("0");

					//pad bits 3 to 1 with zeros
					bits.append("0"); //bit 3
					bits.append("0"); //bit 2
					bits.append("0"); //bit 1

					//if bit 0 = 1 then empty bin is on else off
					if(sensorButtons[0].isSelected())
						bits.append("1"); //bit 0
					else
						if (!sensorButtons[0].isSelected())
							bits.append("0"); //bit 0

					int status = Integer.parseInt(bits.toString(), 2);

                    			wsb.setSensorStatus(status);
					bits.setLength(0);
					break;
				case ALARM:
					int alarmIndex;

					status = 0;

					// Only the lowest-numbered selected alarm box counts, since the value can hold
					// one alarm number; the Silenced box then ORs in 0x80, the same layout that
					// setAlarm decodes.
					for(alarmIndex = 0; alarmIndex < alarmButtons.length - 1; alarmIndex++)
						if(alarmButtons[alarmIndex].isSelected()) {
						    status = alarmIndex + 1;
						    break;
						}

                			if(alarmButtons[alarmButtons.length - 1].isSelected()) //if alarm is silence is on
                    				status |= 0x80;

                    			wsb.setAlarmStatus(status & 0xff);
					break;

				case OUTPUT:
					// Box 15 becomes the leftmost character, so box i maps to bit i; for example,
					// boxes 0 and 9 give "1000000001", which is 513.
					for(int i = outputButtons.length - 1; i >= 0; i--) {
				    		if(outputButtons[i].isSelected()) {
                    	    				bits.append("1");
						} else
	      	                                   	bits.append("0");
					} //end for

					status = Integer.parseInt(bits.toString(), 2);
                    			wsb.setOutputStatus(status);
					bits.setLength(0);
					break;

				case THRUPUT:
					// Thruput is applied only while wsb reports a steady state. It then also
					// switches the display to thruput mode, and sets control mode 2 in wsb only
					// when the blender mode index is 2 or more.
					if(wsb.isSteady()) {
    						double d = ((Number) thruputField.getValue()).doubleValue();
    						double f;
    						int thruputUnit = wsb.getWeightUnit();

    						if(thruputUnit != 0 && thruputUnit != 1)
    							f = d * 1000.0;
    						else
    							f = d * 453.6;

                				wsb.setTargetThruput(Math.round(f * 10.0));
                				modeField.setSelectedIndex(1); //select Thruput mode
						if(blenderModeField.getSelectedIndex() >= 2)
									wsb.setControlMode(2);
					} //end is steady
					break;
				case CONTRLMODE:
					// Mode index 0 or 1 becomes control mode 1 or 2. Entering mode 2 seeds the
					// target thruput from the current steady rate, and nothing happens below
					// blender mode index 2.
					if(blenderModeField.getSelectedIndex() >= 2) {
						wsb.setControlMode(modeField.getSelectedIndex()+1);

						if(wsb.getControlMode() == 2)
						   wsb.setTargetThruput(wsb.getSteadyStateRate());
					} //end if
					break;
				case CLEARFLAG:
					break;
				case MODEL:
        				// The batch weight comes from the tooltip, which holds the raw integer
        				// that setBatchWeight or modelSelected put there, not the possibly scaled
        				// text.
        				wsb.setModel(modelField.getItemAt(modelField.getSelectedIndex()));
					int batchWeight = Integer.parseInt(batchWeightField.getToolTipText());
					wsb.setBatchWeight(batchWeight);
					break;
				} //end switch

				synchronized(flags) {
					flags.remove(Integer.valueOf(flag));
				} //end synchronized
			} //end for

					//Process settings
					for(int i = 0; i < settingTableModel.getRowCount(); i++) {
			    			// Only rows whose Change cell is not FALSE are applied; their Change
			    			// box is then cleared so the row is not applied again. Type, setting
			    			// and total are each stored as 0 when they are negative or zero.
			    			if(!Boolean.FALSE.equals(
						settingTableModel.getValueAt(i, 5)))
			   			{
							Number type = (Number)
						       settingTableModel.getValueAt(i, 1);
					                Number setting = (Number)
					                   settingTableModel.getValueAt(i, 2);
							Number total = (Number)
					  			settingTableModel.getValueAt(i, 3);

							if(type.intValue() <= 0)
							   wsb.setHopperType(i, 0);
							else
							   wsb.setHopperType(i, type.intValue());

					                if(setting.intValue() <= 0)
					   	            wsb.setSetting(i, 0);
					                else
					     		   wsb.setSetting(i, setting.intValue());

							if(total.longValue() <= 0)
							    wsb.setTotal(i, 0L);
							else
							    wsb.setTotal(i, total.longValue());

							settingTableModel.setValueAt(Boolean.FALSE, i, 5);
						} //end if
					} //end for

					//Process parameters
					for(int i = 0; i < tableModel.getRowCount(); i++) {
						// The Change box is cleared before the value is checked, so a rejected
						// value does not stay pending. A value outside 0 to 65535 is replaced in
						// the table by the value wsb still holds.
						if(!Boolean.FALSE.equals(tableModel.getValueAt(i, 2))) {
						   	tableModel.setValueAt(Boolean.FALSE, i, 2);

						   	String pName = tableModel.getValueAt(i, 0).toString();
						   	Number num = (Number) tableModel.getValueAt(i, 1);

						   	if((num.intValue() < 0) || (num.intValue() > 65535)) {
						       	tableModel.setValueAt(wsb.getParameter(pName), i, 1);
						   	} else {
								   // Nothing is written when the value equals what wsb already
								   // has. CPL may not be 0, so a 0 is reverted to the current CPL.
								   // TCV is routed through setDownStreamVoltage, and every other
								   // name goes through setParameter.
								   if(wsb.getParameter(pName) != num.intValue()) {
									  if(pName.equals("CPL")) {
											//there has to be at least a CPL
											//we don't allow it to be set
											//to Zero.
										int n = num.intValue();

										if(n != 0)
										   wsb.setParameter(pName, n);
							   			else {
											//reset the value
											n = wsb.getCPL();
											tableModel.setValueAt(Integer.valueOf(n), i, 1);
							   			} //end if

								   			//update the CPL field
							   			cplField.setText("" + n);
									  } else
								   			if(pName.equals("TCV"))
												wsb.setDownStreamVoltage(num.intValue());
									 	else
								   			wsb.setParameter(pName, num.intValue());

									 // Changing XCV also selects voltage mode on screen and, with
									 // blender mode index 2 or more, sets control mode 1 in wsb; a
									 // TCV change only refreshes its read-only field.
									 if(pName.equals("XCV")) {
								   			xcvField.setText(Integer.toString(num.intValue()));

								   			modeField.setSelectedIndex(0); //set voltage mode

											//we don't want to do this
											//if it is in Rate mode.
											//If uer wants ro use rate
											//mode, he or she will have
											//to set the target thruput
								   			if(blenderModeField.getSelectedIndex() >= 2)
											   wsb.setControlMode(1);
									 } else
								   			if(pName.equals("TCV")) {
												tcvField.setText(Integer.toString(num.intValue()));
									 	}
									} //end if
							 	} //end else
							} //end if
						} //end for

				// Vary Totals has no flag code and is written on every Update; saveConfig runs
				// only when every step above has succeeded.
				tmpFlags.clear();
				wsb.setVaryTotals(varyTotalsField.isSelected());
				simulator.saveConfig(); //save configuration
		} catch (Exception e) {
			System.err.println("(ConfigScreen:updateButton_Clicked):");
			e.printStackTrace();
			MessageBox mb = new MessageBox(new JFrame(), "Warning", "Invalid value entered. Not all changes were applied.", "OK");
			mb.setVisible(true);
			mb.dispose();
		} //end catch
	} //end updateButton_Clicked method

	/**
	 * Mirrors a single changed wsb value into its control, keyed by the event type number. These
	 * updates set fields without raising flags, except the combo changes below, which fire the
	 * combo listeners.
	 */
	private void valueUpdated(UniversalEvent evt) {
		switch(evt.getType()) {
		case 1: //cycles
			cyclesField.setValue(Integer.valueOf(evt.getIntValue()));
			break;

      		case 2: //cycle time
			// The event carries ticks, and the field shows milliseconds.
			cycleTimeField.setValue(Long.valueOf(ticksToMillis(evt.getLongValue())));
			break;

     		case 3: //recipe number
			recipeNumField.setValue(Integer.valueOf(evt.getIntValue()));
			break;

      		case 4: //PTR
			ptrField.setValue(Integer.valueOf(evt.getIntValue()));
			break;

      		case 5: //thruput
	       		updateThruput(evt.getLongValue());
	       		break;
      		case 6: //steady rate
	       		updateSteadyRate(evt.getLongValue());
	       		break;

      		case 7: //work order
	       		woField.setText("" + evt.getIntValue());
	       		break;

      		case 8: //operator number
	       		opNumField.setText("" + evt.getIntValue());
	       		break;

      		case 10: //software version
	       		versionField.setText(evt.getStringValue());
	       		break;

    		  	case 11: //clear flags
	       		// Only the low 16 bits are shown, read as a signed short.
	       		clearField.setText("" + (short)evt.getIntValue());
	       		break;
     		 	case 12: //model
	    	    		modelField.setSelectedItem("" + evt.getIntValue());
			break;
      		case 13: //system type
	       		sysTypeField.setSelectedItem(evt.getIntValue());
	       		break;

    		  	case 14: //software type
	       		// Selecting the item runs softwareTypeSelected through the combo listener, and the
	       		// table is reloaded because the parameter set follows the software type.
	       		softwTypeField.setSelectedItem(evt.getIntValue());
	       		loadParameters();
	       		break;

     		 	case 15: //blender mode
	        		blenderModeField.setSelectedIndex(evt.getIntValue());
	        		break;

      		case 16: //control mode
	     	  		// Voltage (index 0) is chosen only when the selector is enabled and the value
	     	  		// is 1; in every other case index 1 is selected.
	     	  		if(modeField.isEnabled() && evt.getIntValue() == 1)
				    modeField.setSelectedIndex(0);
	     	  	else
				 modeField.setSelectedIndex(1);

			break;

      		case UniversalEvent.PARAMETER: //parameter
			// Finds the first row whose name matches, updates its value and, for XCV, TCV or CPL,
			// the matching read-only field; a name not in the table changes nothing.
			for(int i = 0; i < tableModel.getRowCount(); i++) {
			    	String pName = evt.getPName();

		    	   	if(tableModel.getValueAt(i, 0).equals(pName))
				{
			    		Integer num = evt.getPValue();
			    		tableModel.setValueAt(num, i, 1);

			    		switch(pName) {
    				    		case "XCV":
				    	       		xcvField.setText(num.toString());
				    	       		break;
    				    		case "TCV":
				    	    	   	tcvField.setText(num.toString());
				    	  		break;
    				    		case "CPL":
				    	    		cplField.setText(num.toString());
				    	    		break;
				    	   	} // end switch

		    			break;
				} //end if
			 } //end for
			 break;

		case 18: //sensors
			 // All five boxes are cleared first, then set from bit 0 and bits 4 to 7 as in init.
			 for(int i = 0; i < 5; i++)
		   		   sensorButtons[i].setSelected(false);

			if((evt.getIntValue() & 0x01) == 0x01)
		   	   sensorButtons[0].setSelected(true); //Bit zero

					for(int i = 4; i < 8; i++)
		   		if(((evt.getIntValue() >>> i) & 0x01) == 0x01)
		       		   sensorButtons[i-3].setSelected(true);
					break;

		case 19: //weight unit
			setWeightUnits(evt.getIntValue());
			break;

		case 20: //batch weight
			setBatchWeight(evt.getIntValue());
			break;

		case 21: //device id
			idField.setSelectedItem(evt.getIntValue());
			break;
		} //end switch
	} //end valueUpdated method

	/**
	 * Sets each output box from the event's state for that index, where 1 means on and any other
	 * value means off.
	 */
	private void statusChanged(StatusEvent evt) {
		for(int i = 0; i < outputButtons.length; i++) {
			outputButtons[i].setSelected(evt.getState(i) == 1);
		} //end for
	} //end statusChanged method

	/**
	 * A false state means the simulator is stopped, so the button offers Start.
	 */
	private void toggle(ToggleEvent evt) {
		if(!evt.getState())
			startStopButton.setText("Start");
		else
			startStopButton.setText("Stop");
	} //end toggle method

	/**
	 * Adds a change code once; repeated edits of the same field leave a single pending entry.
	 */
	private void setFlag(Integer constant) {
		synchronized(flags) {
			if(!flags.contains(constant)) flags.add(constant);
		} //end synchronized
	}

	/**
	 * Checks a newly chosen software type against the version shown: a version shorter than 6
	 * characters, or a 'T' at index 5 that does not match the type, shows a warning and restores
	 * the type from wsb. Restoring the selection runs this method again, so the restored type is
	 * checked the same way.
	 */
	private void softwareTypeSelected() {
		if(softwTypeField.getSelectedIndex() >= 0) {
		    int type = softwTypeField.getItemAt(softwTypeField.getSelectedIndex()).intValue();
		    String appVer = versionField.getText().trim();    //get the software version

		    if(appVer.length() < 6 || (type == 4 && appVer.charAt(5) == 'T') ||
			(type == 12 && appVer.charAt(5) != 'T')) {
			 	MessageBox mb = new MessageBox(new JFrame(), "Warning", "Chosen System type doesn't match version.", "OK");
			 	mb.setVisible(true);
			 	mb.dispose();

			  	softwTypeField.setSelectedItem(wsb.getSoftwareType());	// Set the system type.
			  	return; //do nothing
			} //end if

            setFlag(SOFTWTYPE);

			// On success the Yield-mode list is adjusted, then the output boxes are cleared,
			// relabelled for the new type and filled again from wsb. selectButtons shows them only
			// if wsb already has this type.
			int newAppDate = getDate(appVer);

			if((type == 12 && newAppDate < 20020613) || (type == 4 && newAppDate < 20021025)) {
		 		blenderModeField.removeItem("Yield-X");
		 		blenderModeField.removeItem("Yield-T");
		 		blenderModeField.removeItem("Yield-D");
		 		blenderModeField.removeItem("Yield-XM");
		 		ptrField.setEditable(false);
		 	} else if ((type == 12 || type == 4) && blenderModeField.getItemCount() < 4) {
		 		blenderModeField.addItem("Yield-X");
		 		blenderModeField.addItem("Yield-T");
		 		blenderModeField.addItem("Yield-D");
		 		blenderModeField.addItem("Yield-XM");
		 		ptrField.setEditable(true);
		 	} //else if

            		for(int i = 0; i < 16; i++)
               			outputButtons[i].setSelected(false);

                	setOutputButtons(type);
            		selectButtons(wsb.getOutputStatus());
        	}
	 } //end softwareTypeSelected method

	/**
	 * Each model index fixes a raw batch weight, which is kept in the tooltip for the MODEL case,
	 * and a system type index (0 for the first two models, 1 for the rest); for example, "900"
	 * gives 9000 and system type index 1. Setting the system type index also flags SYSTYPE through
	 * that combo's listener.
	 */
	private void modelSelected() {
		if(modelField.getSelectedIndex() >= 0) {
    			switch(modelField.getSelectedIndex()) {
    				case 0:
    					batchWeightField.setToolTipText("10000");
    					sysTypeField.setSelectedIndex(0);
    					break;

    				case 1:
    					batchWeightField.setToolTipText("20000");
    					sysTypeField.setSelectedIndex(0);
    					break;

    				case 2:
    					batchWeightField.setToolTipText("4000");
    					sysTypeField.setSelectedIndex(1);
    					break;

    				case 3:
		    			batchWeightField.setToolTipText("9000");
		    			sysTypeField.setSelectedIndex(1);
		    			break;

		    		case 4:
		    			batchWeightField.setToolTipText("18000");
		    			sysTypeField.setSelectedIndex(1);
		    			break;
			 } //end switch

             		setFlag(MODEL);
         	}
	} //end modelSelected

	@Override
	public void keyPressed(KeyEvent evt) {} //end keyPressed method

	@Override
	public void keyTyped(KeyEvent evt) {} //end keyTyped method

	/**
	 * Each key release in a registered field raises the code for that field; components not listed
	 * here, such as the combo boxes and check boxes, raise their codes through their own
	 * listeners.
	 */
	@Override
	public void keyReleased(KeyEvent evt) {
		Component c = evt.getComponent();

		if(c == versionField)
			setFlag(VERSION);
		else
			if(c == opNumField)
			   setFlag(OPNUM);
			else
			     if(c == woField)
			    	 setFlag(WO);
			else
		     	    if(c == steadyRateField)
		    		setFlag(STEADYRATE);
		    		else
				    if(c == thruputField)
				       setFlag(THRUPUT);
			    	else
				     if(c == cyclesField)
				     	setFlag(CYCLE);
			    	else
			    	     if(c == cycleTimeField)
			      	     	setFlag(CYCLETIME);
			    	else
			       	     if(c == ptrField)
				      	setFlag(PTR);
			    	else
			    	     if(c == portField)
				       	setFlag(PORT);
				else
					if(c == modbusPortField)
						setFlag(MODBUS_PORT);
			    	else
			     	     if(c == clearField)
					 setFlag(CLEARFLAG);
			    	else
			       	     if(c == recipeNumField)
				     	setFlag(RECIPENUM);
	} //end keyReleased method

	/**
	 * Lets the caller refresh the MLAN port and Modbus controls from wsb after those values change
	 * outside this dialog; the Modbus port field follows the enabled state.
	 */
	void syncModbusControlsFromWsb() {
		portField.setValue(wsb.getPort());
		modbusEnabledField.setSelected(wsb.isModbusEnabled());
		modbusPortField.setValue(wsb.getModbusPort());
		modbusPortField.setEnabled(wsb.isModbusEnabled());
	}

} //end ConfigScreen class
