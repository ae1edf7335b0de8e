/*
 * Provides an internal-frame editor for extrusion lines. Each line has a name, a description, up
 * to twelve machine ids held in numbered cells, a log rate, two option flags and three adjustment
 * rules. setRemoteServer must run first: it stores the connection and loads the line list, the
 * available machine list, the MGF list and the rule switches. Picking a line shows it, clicking a
 * cell picks where the next machine goes, and picking a machine from the available list fills that
 * cell and moves on. Add/Update writes the line record and then tags each machine with the line
 * name and its MGF links, while database notifications keep the lists and colours current.
 */
package dac.screens;

import com.peldalin.gg.client.LineItem;
import com.peldalin.gg.client.LineList;
import com.peldalin.gg.client.MachineItem;
import com.peldalin.gg.client.MachineList;
import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.XCMode;

import dac.G2Prefs;
import dac.awt.ListItem;
import dac.awt.SizedTextField;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.LineData;
import dac.data.LineKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteRecord;
import dac.remote.ServerConnection;
import dac.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The frame is its own listener for keys, mouse, list selection, combo items and database actions,
 * so each handler tells its sources apart by comparing the event's component with the fields. Most
 * handlers use connection or lineModel, which are null until setRemoteServer has run.
 */
public class LineEdit extends JInternalFrame implements KeyListener, MouseListener, Screen, ItemListener, ListSelectionListener {
	private static final long serialVersionUID = 3506284156435211178L;

	/**
	 * Wraps one MGF machine for the link list; parent holds the id of the line machine it is
	 * linked to on screen, or 0 when unlinked, and is changed in place by the selection and clear
	 * code.
	 */
	private static class MgfItem {
		public final MachineItem machine;
		short parent = 0;

		MgfItem(MachineItem machine) {
			this.machine = machine;
		}

		@Override
		public String toString() {
			// Pads the id left-justified to five characters and then adds the trimmed description,
			// so id 7 with description " Feeder " gives "7    Feeder".
			return String.format("%-5d%s", machine.key.getId(), machine.data.getDesc().trim());
		}
	}

	/**
	 * One opaque label is reused for every row; only its text, font and background change per
	 * call.
	 */
	private final class MgfItemRenderer implements ListCellRenderer<MgfItem> {
		private JLabel comp;

		MgfItemRenderer() {
			comp = new JLabel();
			comp.setOpaque(true);
		}

		@Override
		public Component getListCellRendererComponent(JList<? extends MgfItem> list, MgfItem value, int index,
				boolean isSelected, boolean cellHasFocus) {
			comp.setFont(list.getFont());
			comp.setText(value.toString());
			// The parent > 0 test keeps unlinked rows (parent 0) from being highlighted while no
			// machine is selected (selectedMachine 0); only rows linked to the clicked cell's
			// machine get lockedColor.
			if (value.parent > 0 && value.parent == selectedMachine) {
				comp.setBackground(lockedColor);
			} else {
				comp.setBackground(list.getBackground());
			}
			return comp;
		}
	}

	/**
	 * Set only by setRemoteServer; every remote read, write and XC mode query goes through it.
	 */
	private ServerConnection connection;
	private Color lockedColor;
	/**
	 * Index 0 to 11 of the active cell; machine picks, the Delete key and the delete-machine
	 * button all act on this cell.
	 */
	private int selectedCell;
	/**
	 * True after a cell is clicked, which stops hovering from moving selectedCell;
	 * clearButton_Clicked and displayLine reset it.
	 */
	private boolean cellLocked;
	/**
	 * Drives the save prompts in clearButton_Clicked and lineListSelected; set by typing and by
	 * picking machines, cleared after a save or display.
	 */
	private boolean changesMade;
	/**
	 * This flag and the next two come from setup ids 49, 46 and 52 (via getRulesState or setup
	 * updates) and are read only by updateRulesPanel and setRuleTooltip.
	 */
	private boolean lineRules;
	private boolean gaugeControl;
	private boolean sheetControl;

	// Rules Panel
	private JComboBox<String> tpCombo;
	private JComboBox<String> lsCombo;
	private JComboBox<String> yldCombo;
	/**
	 * Right-hand labels naming what each rule keeps constant; itemStateChanged rewrites them when
	 * a combo changes.
	 */
	private JLabel[] maintainValue;

	private SizedTextField nameField;
	private JButton clearButton;
	private SizedTextField descField;
	/**
	 * The twelve machine cells; text is a machine id or empty, and fillLineData parses them into
	 * the line's ids by index.
	 */
	private final JLabel[] wsbNumValue = new JLabel[12];
	/**
	 * Device-type text for each cell, kept index for index with wsbNumValue and shifted with it.
	 */
	private final JLabel[] devType = new JLabel[12];

	// Line List Model
	private LineList lineModel;
	/**
	 * Its model is set to LineList.get() in setRemoteServer.
	 */
	private JList<LineItem> lineList;

	// machine list
	private DefaultListModel<ListItem> blenderModel;
	/**
	 * Lists non-MGF machines that can be added to a line; entries are removed when placed in a
	 * cell and returned when displaced.
	 */
	private JList<ListItem> blenderList;

	private DefaultListModel<MgfItem> mgfModel;
	private JList<MgfItem> mgfList;
	private JScrollPane mgfListView;
	private JCheckBox autoSpecGrav;
	private JCheckBox layFlat;
	private JCheckBox allowLinks;

	private final JComboBox<Integer> logRate = new JComboBox<>();
	private JPanel rulesPanel;
	private JButton addButton;
	private JButton deleteButton;
	private JButton deleteBlenderButton;
	/**
	 * Id of the machine in the clicked cell, or 0 for an empty cell; MGF links are toggled against
	 * it and the renderer highlights rows linked to it.
	 */
	private short selectedMachine = 0;

	/**
	 * Builds the whole layout while showing the wait cursor; no data is loaded here, that waits
	 * for setRemoteServer.
	 */
	LineEdit(String title) {
		super(title, true, true, true, true);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		changesMade = false;

		addButton = new JButton(getMsg("Add/Update"));
		clearButton = new JButton(getMsg("Clear Screen"));
		deleteButton = new JButton(getMsg("Delete"));
		deleteBlenderButton = new JButton(getMsg("Delete") + " " + getMsg("Machines"));

		// Each rule combo offers the two quantities other than its own; fillLineData turns index 0
		// or 1 into the stored rule code.
		tpCombo = new JComboBox<>();
		tpCombo.addItem(getMsg("Line Speed"));
		tpCombo.addItem(getMsg("Yield"));

		lsCombo = new JComboBox<>();
		lsCombo.addItem(getMsg("Throughput"));
		lsCombo.addItem(getMsg("Yield"));

		yldCombo = new JComboBox<>();
		yldCombo.addItem(getMsg("Line Speed"));
		yldCombo.addItem(getMsg("Throughput"));

		autoSpecGrav = new JCheckBox(getMsg("Automatically calculate specific gravity"));
		// The option checkboxes stay disabled until a line is displayed or the name or description
		// is typed in.
		autoSpecGrav.setEnabled(false);
		autoSpecGrav.setOpaque(false);
		layFlat = new JCheckBox(getMsg("Blown film width (width x 2)"));
		layFlat.setEnabled(false);
		layFlat.setOpaque(false);
		allowLinks = new JCheckBox(getMsg("MGF Offset to LIW"));
		allowLinks.setEnabled(false);
		allowLinks.setOpaque(false);

		JLabel labelMachines = new JLabel(getMsg("Machines"), SwingConstants.CENTER);
		JLabel labelActiveMachines = new JLabel(getMsg("Active Machines"));
		JLabel labelDescription = new JLabel(getMsg("Description"), SwingConstants.RIGHT);
		JLabel labelLineList = new JLabel(getMsg("Line List"));
		JLabel labelName = new JLabel(getMsg("Name"), SwingConstants.RIGHT);

		// Left Rules Panel
		JLabel[] labelTupleInputs = {
				new JLabel(getMsg("An adjustment to throughput will automatically adjust")),
				new JLabel(getMsg("An adjustment to line speed will automatically adjust")),
				new JLabel(getMsg("An adjustment to yield will automatically adjust")) };

		// Middle Rules Panel
		JLabel[] labelTupleMaintains = { new JLabel(getMsg("to maintain")), new JLabel(getMsg("to maintain")),
				new JLabel(getMsg("to maintain")) };

		// Right Rules Panel
		maintainValue = new JLabel[3];
		// Starting texts match index 0 of each combo as itemStateChanged would set them, for
		// example tpCombo at "Line Speed" maintains "Yield".
		maintainValue[0] = new JLabel(getMsg("Yield"));
		maintainValue[1] = new JLabel(getMsg("Yield"));
		maintainValue[2] = new JLabel(getMsg("Throughput"));

		blenderModel = new DefaultListModel<>();
		blenderList = new JList<>(blenderModel);
		blenderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		blenderList.addListSelectionListener(this);
		JScrollPane scrollListView = new JScrollPane(blenderList);

		lineList = new JList<>();
		lineList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lineList.addListSelectionListener(this);
		JScrollPane lineListView = new JScrollPane(lineList);

		mgfModel = new DefaultListModel<>();
		mgfList = new JList<>(mgfModel);
		mgfList.setFont(G2Prefs.LIST_FONT);
		mgfList.setBackground(G2Prefs.LIST_BG);
		mgfList.setForeground(G2Prefs.LIST_FG);
		mgfList.setCellRenderer(new MgfItemRenderer());
		mgfList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mgfList.addListSelectionListener(this);
		mgfListView = new JScrollPane(mgfList);
		// Hidden until allowLinks is ticked or a displayed line already has MGF links.
		mgfListView.setVisible(false);

		descField = new SizedTextField(80);
		nameField = new SizedTextField(20);

		// colors[0] and colors[1] become the frame background and foreground, and colors[2] is the
		// highlight for the active cell and linked MGF rows.
		Color[] colors = G2Client.get().getColors(
				new int[] { 2000007, 2000027, 2000042 },
				new int[] { SetupData.LINE_BG, SetupData.LINE_FG, 16776960 });
		setBackground(colors[0]);
		setForeground(colors[1]);
		lockedColor = colors[2];

		mainPanel.setBackground(getBackground());
		// Twelve rows of two columns put each id cell next to its type cell; the column spans grid
		// rows 3 to 14 beside the number labels.
		JPanel blenders = new JPanel(new GridLayout(12, 2, 5, 5));
		blenders.setOpaque(false);
		JLabel[] numbers = new JLabel[12];
		int i;
		for (i = 0; i < 12; i++) {
			numbers[i] = new JLabel((i + 1) + ".", SwingConstants.RIGHT);
			numbers[i].setFont(G2Prefs.LABEL_FONT);
			wsbNumValue[i] = new JLabel();
			wsbNumValue[i].setOpaque(true);
			wsbNumValue[i].setHorizontalAlignment(SwingConstants.CENTER);
			wsbNumValue[i].setBackground(G2Prefs.FIELD_BG);
			wsbNumValue[i].setForeground(G2Prefs.FIELD_FG);
			wsbNumValue[i].setFont(G2Prefs.FIELD_FONT);
			devType[i] = new JLabel();
			devType[i].setOpaque(true);
			devType[i].setHorizontalAlignment(SwingConstants.CENTER);
			devType[i].setBackground(G2Prefs.FIELD_BG);
			devType[i].setForeground(G2Prefs.FIELD_FG);
			devType[i].setFont(G2Prefs.FIELD_FONT);
			blenders.add(wsbNumValue[i]);
			blenders.add(devType[i]);
		}

		rulesPanel = new JPanel(new GridBagLayout());
		rulesPanel.setOpaque(false);
		rulesPanel.setVisible(false);
		// Choices are minutes; fillLineData stores them times 60 and displayLine divides the
		// stored value by 60, so 15 is stored as 900.
		logRate.addItem(0);
		logRate.addItem(1);
		logRate.addItem(2);
		logRate.addItem(3);
		logRate.addItem(4);
		logRate.addItem(5);
		logRate.addItem(10);
		logRate.addItem(15);
		logRate.addItem(20);
		logRate.addItem(30);
		logRate.addItem(45);
		logRate.addItem(60);
		logRate.addItem(120);
		// Being editable lets a value outside the list be typed; fillLineData parses it with
		// Integer.parseInt, so non-numeric text throws NumberFormatException there.
		logRate.setEditable(true);
		logRate.setEnabled(false);
		JPanel logLevel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		logLevel.setOpaque(false);
		JLabel label1 = new JLabel(getMsg("Log Line data every "));
		label1.setFont(G2Prefs.LABEL_FONT);
		logLevel.add(label1);
		logLevel.add(logRate);
		label1 = new JLabel(getMsg(" minutes."));
		label1.setFont(G2Prefs.LABEL_FONT);
		logLevel.add(label1);

		// Rules grid: column 0 holds the sentence, column 1 the combo, column 2 "to maintain" and
		// column 3 the maintained quantity, one rule per row.
		GridBagConstraints gbc = new GridBagConstraints();
		// Add components
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridx = 0;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.insets = new Insets(5, 0, 0, 0);
		for (i = 0; i < 3; i++) {
			gbc.gridy = i;
			rulesPanel.add(labelTupleInputs[i], gbc);
		}
		gbc.insets = new Insets(5, 3, 0, 0);
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		rulesPanel.add(tpCombo, gbc);
		gbc.gridy = 1;
		rulesPanel.add(lsCombo, gbc);
		gbc.gridy = 2;
		rulesPanel.add(yldCombo, gbc);
		gbc.gridx = 2;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(5, 3, 0, 0);
		for (i = 0; i < 3; i++) {
			gbc.gridy = i;
			rulesPanel.add(labelTupleMaintains[i], gbc);
		}
		gbc.gridx = 3;
		gbc.weightx = 1;
		gbc.insets = new Insets(5, 3, 0, 0);
		for (i = 0; i < 3; i++) {
			gbc.gridy = i;
			rulesPanel.add(maintainValue[i], gbc);
		}

		nameField.setBackground(G2Prefs.FIELD_BG);
		descField.setBackground(G2Prefs.FIELD_BG);
		blenderList.setBackground(G2Prefs.FIELD_BG);
		lineList.setBackground(G2Prefs.FIELD_BG);

		// Main grid: rows 0 and 1 hold name and description, row 2 the headings, rows 3 to 14 the
		// numbers and the four twelve-row columns, rows 16 to 20 the options and rules, and row 21
		// the filler and buttons.
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.weighty = 0;
		gbc.weightx = 0;
		mainPanel.add(labelName, gbc);
		gbc.gridx = 2;
		gbc.gridwidth = 1;
		gbc.weightx = .25;
		mainPanel.add(nameField, gbc);
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx = 4;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		mainPanel.add(clearButton, gbc);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		mainPanel.add(labelDescription, gbc);
		gbc.gridx = 2;
		gbc.gridwidth = 3;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		mainPanel.add(descField, gbc);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy = 2;
		gbc.gridx = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		mainPanel.add(labelMachines, gbc);
		gbc.gridx = 2;
		mainPanel.add(labelActiveMachines, gbc);
		gbc.gridx = 4;
		gbc.weightx = 1;
		mainPanel.add(labelLineList, gbc);
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 4;
		gbc.gridy = 3;
		gbc.gridwidth = 1;
		gbc.gridheight = 12;
		gbc.weightx = 1;
		gbc.weighty = 0;
		mainPanel.add(lineListView, gbc);
		gbc.gridx = 3;
		gbc.gridheight = 12;
		gbc.weightx = 1;
		gbc.weighty = 0;
		mainPanel.add(mgfListView, gbc);
		gbc.gridx = 2;
		gbc.gridheight = 12;
		gbc.weightx = 1;
		gbc.weighty = 0;
		mainPanel.add(scrollListView, gbc);
		gbc.gridx = 1;
		gbc.gridheight = 12;
		gbc.weightx = 0;
		gbc.weighty = 0;
		mainPanel.add(blenders, gbc);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx = 0;
		for (i = 0; i < 12; i++) {
			gbc.gridy = 3 + i;
			mainPanel.add(numbers[i], gbc);
		}

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 0;
		gbc.gridx = 1;
		gbc.gridy = 16;
		gbc.gridwidth = 4;
		mainPanel.add(logLevel, gbc);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 0;
		gbc.gridx = 1;
		gbc.gridy = 17;
		gbc.gridwidth = 4;
		mainPanel.add(autoSpecGrav, gbc);
		gbc.weighty = 0;
		gbc.gridx = 1;
		gbc.gridy = 18;
		gbc.gridwidth = 4;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		mainPanel.add(layFlat, gbc);
		gbc.weighty = 0;
		gbc.gridx = 1;
		gbc.gridy = 19;
		gbc.gridwidth = 4;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		mainPanel.add(allowLinks, gbc);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 0;
		gbc.gridx = 1;
		gbc.gridy = 20;
		gbc.gridwidth = 4;
		mainPanel.add(rulesPanel, gbc);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1;
		gbc.gridx = 0;
		gbc.gridy = 21;
		gbc.gridwidth = 5;
		// The empty label has weighty 1 and takes up spare height, keeping the options at the top;
		// the button bar shares row 21 and is anchored to the south.
		mainPanel.add(new JLabel(), gbc);
		JPanel buttons = new JPanel();
		buttons.setOpaque(false);
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
		buttons.add(addButton);
		buttons.add(Box.createHorizontalGlue());
		buttons.add(deleteButton);
		buttons.add(Box.createHorizontalGlue());
		buttons.add(deleteBlenderButton);
		gbc.anchor = GridBagConstraints.SOUTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridy = 21;
		gbc.gridwidth = 5;
		gbc.weightx = 0;
		gbc.weighty = 0;
		mainPanel.add(buttons, gbc);

		setContentPane(new JScrollPane(mainPanel));
		// Deletion is enabled only when a line is picked from the list.
		deleteButton.setEnabled(false);

		// fonts
		addButton.setFont(G2Prefs.BUTTON_FONT);
		clearButton.setFont(G2Prefs.BUTTON_FONT);
		deleteButton.setFont(G2Prefs.BUTTON_FONT);
		deleteBlenderButton.setFont(G2Prefs.BUTTON_FONT);
		labelMachines.setFont(G2Prefs.LABEL_FONT);
		labelDescription.setFont(G2Prefs.LABEL_FONT);
		labelLineList.setFont(G2Prefs.LABEL_FONT);
		labelName.setFont(G2Prefs.LABEL_FONT);
		labelActiveMachines.setFont(G2Prefs.LABEL_FONT);
		for (i = 0; i < 3; i++) {
			labelTupleInputs[i].setFont(G2Prefs.LABEL_FONT);
			labelTupleMaintains[i].setFont(G2Prefs.LABEL_FONT);
			maintainValue[i].setFont(G2Prefs.LABEL_FONT);
		}
		tpCombo.setFont(G2Prefs.LABEL_FONT);
		lsCombo.setFont(G2Prefs.LABEL_FONT);
		yldCombo.setFont(G2Prefs.LABEL_FONT);
		descField.setFont(G2Prefs.FIELD_FONT);
		nameField.setFont(G2Prefs.FIELD_FONT);
		blenderList.setFont(G2Prefs.LIST_FONT);
		lineList.setFont(G2Prefs.LIST_FONT);
		autoSpecGrav.setFont(G2Prefs.LABEL_FONT);
		layFlat.setFont(G2Prefs.LABEL_FONT);
		allowLinks.setFont(G2Prefs.LABEL_FONT);

		// colors
		nameField.setForeground(G2Prefs.FIELD_FG);
		descField.setForeground(G2Prefs.FIELD_FG);
		blenderList.setForeground(G2Prefs.FIELD_FG);
		lineList.setForeground(G2Prefs.FIELD_FG);
		tpCombo.setForeground(getForeground());
		lsCombo.setForeground(getForeground());
		yldCombo.setForeground(getForeground());
		labelMachines.setForeground(getForeground());
		labelActiveMachines.setForeground(getForeground());
		labelLineList.setForeground(getForeground());
		for (i = 0; i < 3; i++) {
			labelTupleInputs[i].setForeground(getForeground());
			labelTupleMaintains[i].setForeground(getForeground());
			maintainValue[i].setForeground(Color.BLUE);
		}
		autoSpecGrav.setForeground(getForeground());
		layFlat.setForeground(getForeground());
		allowLinks.setForeground(getForeground());

		// add listeners
		descField.addKeyListener(this);
		nameField.addKeyListener(this);
		tpCombo.addItemListener(this);
		lsCombo.addItemListener(this);
		yldCombo.addItemListener(this);
		lineList.addMouseListener(this);
		blenderList.addMouseListener(this);
		descField.addMouseListener(this);
		nameField.addMouseListener(this);
		addButton.addMouseListener(this);
		clearButton.addMouseListener(this);
		deleteButton.addMouseListener(this);
		deleteBlenderButton.addMouseListener(this);
		deleteBlenderButton.setEnabled(false);
		for (i = 0; i < 12; i++) {
			wsbNumValue[i].addKeyListener(this);
			wsbNumValue[i].addMouseListener(this);
			devType[i].addKeyListener(this);
			devType[i].addMouseListener(this);
		}

		// Ticking the box shows the MGF list; validate redoes the layout so the hidden column
		// takes or gives back its space.
		allowLinks.addActionListener(ev -> {
			mgfListView.setVisible(allowLinks.isSelected());
			validate();
		});

		// Registers databaseActionPerformed so updates from the server reach this screen.
		G2Client.get().addDatabaseListener(this);

		// Do this last! Screen begins in non-wait mode
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Returns true only when the line record was written; each validation failure shows a message,
	 * resets the cursor and returns false with the screen left as it was. Machine tags and MGF
	 * links are written only after the line write succeeds, and the screen is then cleared.
	 */
	private boolean addButton_Clicked() throws IOException {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		String lineName = nameField.getText().trim();
		if (lineName.length() == 0) {
			G2Client.showMessage(getMsg("Attention"), getMsg("You must enter a line name."), getMsg("Okay"));
			setCursor(Cursor.getDefaultCursor());
			return false;
		}

		// For an existing line the stored key and data are copied, so the write updates that
		// record instead of creating a new one.
		LineItem item = lineModel.find(lineName);
		LineKey lineKey = new LineKey();
		LineData lineData = new LineData();

		if (item != null) {
			lineKey.copyFrom(item.key);
			lineData.copyFrom(item.data);

			// deselect all blenders that aren't in the box.
			ArrayList<Short> blenders = new ArrayList<>();
			ArrayList<Short> blendersInBox = new ArrayList<>();

			for (int i = 0; i < 12; i++) {
				if (lineData.getId(i) != 0)
					blenders.add(lineData.getId(i));
			}

			for (int i = 0; i < 12; i++) {
				if ((lineData.getId(i) != 0) && !(wsbNumValue[i].getText().trim().isEmpty()))
					blendersInBox.add(Short.parseShort(wsbNumValue[i].getText().trim()));
			}

			for (Short blenderInBox : blendersInBox)
				blenders.remove(blenderInBox);

			for (Short blender : blenders)
				clearBlenderTags(blender);

		}

		int selected = 0;

		// Counts cells whose text parses as a short; empty or non-numeric cells do not count.
		for (int i = 0; i < 12; i++) {
			try {
				Short.parseShort(wsbNumValue[i].getText().trim());
				selected += 1;
			} catch (NumberFormatException ex) {
			}
		}

		if (selected == 0) {
			G2Client.showMessage(getMsg("Attention"), getMsg("You must select at least one blender."),
					getMsg("Okay"));
			setCursor(Cursor.getDefaultCursor());
			return false;
		}

		// Ids are taken from the cells first so the checks below see what will be saved.
		fillLineData(lineData);
		StringBuilder badBlenders = new StringBuilder();
		int yieldCount = 0;
		for (int i = 0; i < 12; i++) {
			short id = lineData.getId(i);
			if (id != 0) {
				MachineItem blender = MachineList.get().find(id);
				if (blender != null) {
					String tag = blender.data.getTagValue(5).trim();
					boolean allowed = false;
					// A machine is accepted when its tag 5 is empty, equals this line's name, or
					// names a line not in lineModel. A tag of "L2" while line L2 exists puts the
					// machine's id in the rejection list.
					if (tag.equals(lineName)) {
						allowed = true;
					} else if (tag.length() == 0) {
						allowed = true;
					}
					if (!allowed) {
						if (!lineModel.lineExists(tag)) {
							allowed = true;
						}
					}
					if (!allowed) {
						if (badBlenders.length() > 0)
							badBlenders.append(", ");
						badBlenders.append(blender.key.getId());
					}
				}
				// The XC mode comes from the server for every non-zero id, including ids missing
				// from MachineList.
				if (connection.server.getXCMode(id) == XCMode.YIELD_D) {
					yieldCount++;
				}
			}
		}
		if (badBlenders.length() > 0) {
			G2Client.showMessage(getMsg("Attention"),
					getMsg("Blender can't be added to the line") + ": " + badBlenders + ". "
							+ getMsg("Please make sure blender is ONLINE and does not belong to another line."),
					getMsg("Okay"));
			setCursor(Cursor.getDefaultCursor());
			return false;
		}
		if (yieldCount > 1) {
			G2Client.showMessage(getMsg("Attention"), getMsg("More than one blender in yield control mode"),
					getMsg("Okay"));
			setCursor(Cursor.getDefaultCursor());
			return false;
		}
		// write the tags
		lineKey.setName(lineName);
		fillLineData(lineData);
		// A non-zero result is a failure; no machine tags have been written at this point.
		if (connection.remoteRequest(3, DatabaseMethod.WRITE, lineKey, lineData).result != 0) {
			G2Client.showMessage(getMsg("Attention"), getMsg("Error adding/updating item."), getMsg("Okay"));
			setCursor(Cursor.getDefaultCursor());
			return false;
		}
		for (int i = 0; i < 12; i++) {
			short id = lineData.getId(i);
			if (id != 0) {
				setBlenderTags(id, lineKey.getName());
				writeMgfLinks(id);
			}
		}
		// changesMade is cleared first so clearButton_Clicked does not prompt to save and call
		// this method again.
		changesMade = false;
		clearButton_Clicked();
		setCursor(Cursor.getDefaultCursor());
		return true;
	}

	/**
	 * Rebuilds tag 9 of one machine from the MGF rows whose parent is that id. Zero rows unlinks
	 * everything; more than two rows returns without writing anything.
	 */
	private void writeMgfLinks(short id) {
		MachineItem blender = MachineList.get().find(id);
		if (blender == null)
			return;
		// gather list of active MGF units for this machine
		ArrayList<Short> ids = new ArrayList<>();
		for (int i = 0; i < mgfModel.getSize(); ++i) {
			MgfItem item = mgfModel.getElementAt(i);
			if (item.parent == id) {
				ids.add(item.machine.key.getId());
			}
		}
		if (ids.size() > 2)
			return;
		// at this point set up a request to update the blender data
		MachineItem item = blender.copy();
		// The tag text before and after is compared so the tag is written only when the link set
		// changed.
		String original = item.data.getTagValue(9);
		item.data.mgfUnlinkAll();
		for (Short lid : ids) {
			short linkId = lid;
			item.data.mgfLink(linkId);
		}
		String modified = item.data.getTagValue(9);
		if (!modified.equals(original)) {
			MachineList.writeTag(id, (short) 9, modified);
		}
	}

	/**
	 * Removes the machine in selectedCell from the stored line. It needs a name, an existing
	 * record and an unlocked line, and each failure shows a message and returns without writing.
	 */
	private void deleteBlenderButton_Clicked() throws IOException {
		String name = nameField.getText().trim();
		if (name.length() == 0) {
			G2Client.showMessage(getMsg("Attention"), getMsg("You must enter a line name."), getMsg("Okay"));
			return;
		}

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		LineKey lineKey = new LineKey(name);
		LineData lineData = new LineData();
		RemoteRecord record = connection.readRecord(3, lineKey, lineData);

		if (record.result == 0) {
			lineKey = (LineKey) record.key;
			lineData = (LineData) record.data;

			if (connection.server.isLineLocked(name)) {
				G2Client.showMessage(getMsg("Attention"), getMsg("The line must be unlocked before deleting"),
						getMsg("Okay"));
				setCursor(Cursor.getDefaultCursor());
				return;
			}

		} else {
			G2Client.showMessage(getMsg("Attention"), getMsg("Extrusion line does not exist"), getMsg("Okay"));
			setCursor(Cursor.getDefaultCursor());
			return;
		}

		lineKey.setName(nameField.getText().trim());
		RemoteRecord lineRec = connection.readRecord(3, lineKey, lineData);
		if (lineRec.result == 0) {
			lineKey = (LineKey) lineRec.key;
			lineData = (LineData) lineRec.data;
			// An empty cell ends here with nothing written.
			if (wsbNumValue[selectedCell].getText().trim().isEmpty()) {
				setCursor(Cursor.getDefaultCursor());
				return;
			}
			// If the stored line has a machine at this index it must match the cell. For example,
			// a cell showing 15 where the record holds 9 returns with no change, while a cell
			// whose stored id is 0 (added but not saved) goes ahead.
			if (lineData.getId(selectedCell) != 0) {
				if (Integer.parseInt(wsbNumValue[selectedCell].getText()) != lineData.getId(selectedCell)) {
					setCursor(Cursor.getDefaultCursor());
					return;
				}
			}
			short id = Short.parseShort(wsbNumValue[selectedCell].getText());
			lineData.removeId(id);
			clearBlenderTags(id); // clear tags
			removeBlenderFromLine(id);
		}

		// fillLineData rebuilds the ids from the cells after removeBlenderFromLine has shifted
		// them, so the written ids follow the screen.
		lineKey.setName(name);
		fillLineData(lineData);
		connection.remoteRequest(3, DatabaseMethod.WRITE, lineKey, lineData);
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Copies the screen into data. Empty or non-numeric cells become id 0, and the log rate
	 * becomes seconds (30 gives 1800). The specific-gravity value is inverted, so a ticked box
	 * stores 0. Rule codes are 0 for throughput, 1 for line speed and 2 for yield, so rule 0 is 1
	 * or 2, rule 1 is 0 or 2, and rule 2 is 1 or 0. displayLine reads them back the same way.
	 */
	private void fillLineData(LineData data) {
		data.setDesc(descField.getText().trim());
		for (int i = 0; i < 12; i++) {
			short id = 0;
			String s = wsbNumValue[i].getText().trim();
			if (s.length() != 0) {
				try {
					id = Short.parseShort(s);
				} catch (NumberFormatException ex) {
				}
			}
			data.setId(id, i);
		}
		data.setUpdateRate(Integer.parseInt(String.valueOf(logRate.getSelectedItem()).trim()) * 60);
		data.setSpecificGravity(autoSpecGrav.isSelected() ? (byte) 0 : (byte) 1);
		data.setWidthType(layFlat.isSelected() ? (byte) 1 : (byte) 0);
		data.setRule(tpCombo.getSelectedIndex() == 0 ? 1 : 2, 0);
		data.setRule(lsCombo.getSelectedIndex() == 0 ? 0 : 2, 1);
		data.setRule(yldCombo.getSelectedIndex() == 0 ? 1 : 0, 2);
	}

	/**
	 * Tag 5 holds the line name; loadBlenderList and the database listener use it to decide
	 * whether a machine is available.
	 */
	private void setBlenderTags(short id, String lineName) {
		MachineList.writeTag(id, (short) 5, lineName);
	}

	/**
	 * Empties tag 5 and tag 4; an empty tag 5 puts the machine back in the available list when its
	 * update arrives.
	 */
	private void clearBlenderTags(short id) {
		MachineList.writeTag(id, (short) 5, "");
		MachineList.writeTag(id, (short) 4, "");
	}

	/**
	 * With unsaved changes, answer 1 saves through addButton_Clicked and returns; a successful
	 * save clears the screen itself, and a failed one leaves it as it was.
	 */
	private void clearButton_Clicked() {
		try {
			if (changesMade) {
				if (G2Client.showMessage(getMsg("Attention"), getMsg("Save changes before clearing?"),
						getMsg("Yes"), getMsg("No")) == 1) {
					addButton_Clicked();
					return;
				}
			}
			nameField.setText("");
			descField.setText("");
			nameField.setEditable(true);
			for (int i = 0; i < wsbNumValue.length; i++) {
				wsbNumValue[i].setText("");
				devType[i].setText("");
			}
			lineList.clearSelection();
			mgfList.clearSelection();
			// Every MGF link shown on screen is dropped; set() is called so the list sees each row
			// change and repaints it.
			for (int i = 0; i < mgfModel.size(); ++i) {
				MgfItem item = mgfModel.get(i);
				item.parent = 0;
				mgfModel.set(i, item);
			}
			changesMade = false;
			nameField.requestFocus();
			deleteButton.setEnabled(false);
			deleteBlenderButton.setEnabled(false);
			mgfListView.setVisible(false);
			rulesPanel.setVisible(false);
			autoSpecGrav.setSelected(false);
			autoSpecGrav.setEnabled(false);
			layFlat.setSelected(false);
			layFlat.setEnabled(false);
			allowLinks.setSelected(false);
			allowLinks.setEnabled(false);
			logRate.setSelectedIndex(0);
			logRate.setEnabled(false);
			selectedMachine = 0;
			cellLocked = false;
			validate();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/*
	 * Keeps the blender list, the shown line and the screen colors in step with
	 * database updates and deletes
	 */
	@Override
	public final void databaseActionPerformed(DatabaseAction action) {
		final int code = action.getDatabaseCode();
		if (action.getMethod().isUpdate()) {
			// Code 0 carries machine records: an empty tag 5 makes the machine available, and any
			// other tag removes it from the list.
			if (code == 0) {
				BlenderKey key = (BlenderKey) action.getKey();
				BlenderData data = (BlenderData) action.getData();
				if (data.getTagValue(5).trim().length() == 0) {
					ListItem new_item = new ListItem(key.getId(), data.getDesc().trim());
					Util.addListItem(blenderList, new_item);
				} else {
					removeBlenderFromList(key.getId());
				}
			} else if (code == 3) {
				LineKey key = (LineKey) action.getKey();
				LineData data = (LineData) action.getData();
				if (nameField.getText().trim().equals(key.getName().trim())) {
					descField.setText(data.getDesc());// change the description
				}
			} else if (code == 7) {
				SetupKey key = (SetupKey) action.getKey();
				SetupData data = (SetupData) action.getData();
				switch (key.getId()) {
				case 46:
					gaugeControl = data.getB();
					updateRulesPanel();
					break;
				case 49:
					lineRules = data.getB();
					updateRulesPanel();
					break;
				case 52:
					sheetControl = data.getB();
					updateRulesPanel();
					break;
				default:
					break;
				}
			} else if (code == 10001) {
				SetupKey key = (SetupKey) action.getKey();
				SetupData data = (SetupData) action.getData();
				if (key.getId() == 2000007) {
					getContentPane().setBackground(new Color(data.getInt()));
				} else if (key.getId() == 2000027) {
					getContentPane().setForeground(new Color(data.getInt()));
				}
			}
		} else if (action.getMethod() == DatabaseMethod.DELETE) {
			if (code == 0) {
				BlenderKey key = (BlenderKey) action.getKey();
				removeBlenderFromList(key.getId());
			} else if (code == 3) {
				// clear the screen if the shown line was deleted
				LineKey key = (LineKey) action.getKey();
				if (key.getName().trim().equals(nameField.getText().trim())) {
					clearButton_Clicked();
				}
			}
		}
	}

	/**
	 * Deletes the line record after confirmation (answer 2 cancels) and then clears tag 5 and tag
	 * 4 on every machine it held. It acts only when the list selection's name equals the name
	 * field.
	 */
	private void deleteButton_Clicked() throws IOException {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (G2Client.showMessage(getMsg("Warning"), getMsg("Item about to be deleted. Are you sure?"), getMsg("Yes"),
				getMsg("No")) == 2) {
			setCursor(Cursor.getDefaultCursor());
			return;
		}
		LineKey lineKey = new LineKey();
		LineData lineData = new LineData();
		LineItem item = lineList.getSelectedValue();
		if (item != null && nameField.getText().trim().equals(item.key.getName().trim())) {
			lineKey.setName(nameField.getText().trim());
			boolean found = false;
			int i;
			short[] ids = new short[12];

			// Check line data
			RemoteRecord createRec = connection.readRecord(3, lineKey, lineData);
			if (createRec.result == 0) {
				found = true;
				lineKey = (LineKey) createRec.key;
				lineData = (LineData) createRec.data;
				for (i = 0; i < 12; i++)
					ids[i] = lineData.getId(i);
			}

			RemoteRecord reply = connection.remoteRequest(3, DatabaseMethod.DELETE, lineKey, lineData);

			// An error is shown when the delete failed or the record could not be read; in that
			// case no tags are cleared.
			if (reply.result != 0 || !found) {
				G2Client.showMessage(getMsg("Attention"), getMsg("Error deleting item."), getMsg("Okay"));
			} else {
				// clear tags and clear screen
				for (i = 0; i < 12; i++) {
					if (ids[i] != 0)
						clearBlenderTags(ids[i]);
				}
				clearButton_Clicked();
			}
		}
		setCursor(Cursor.getDefaultCursor());
	}

	@Override
	public Dimension getMinimumSize() {
		return new Dimension(575, 600);
	}

	/**
	 * Fills the available list with non-MGF machines whose tag 5 is empty or names a line missing
	 * from lineModel, so a machine tagged "OLD" with no line "OLD" is listed. lineModel must
	 * already be set.
	 */
	private void loadBlenderList() {
		blenderModel.clear();
		MachineList m = MachineList.get();
		int n = m.getSize();
		for (int i = 0; i < n; ++i) {
			MachineItem mi = m.getElementAt(i);
			if (mi.data.getDeviceType() == DeviceType.MGF)
				continue;
			String tag = mi.data.getTagValue(5).trim();
			if (tag.isEmpty()) {
				ListItem item = new ListItem(mi.key.getId(), mi.data.getDesc().trim());
				Util.addListItem(blenderList, item);
			} else {
				// Find item in extrusion list
				LineItem item = lineModel.find(tag);
				if (item == null) {
					// it has a lineName but no extrusion line assigned
					ListItem new_item = new ListItem(mi.key.getId(), mi.data.getDesc().trim());
					Util.addListItem(blenderList, new_item);
				}
			}
		}
	}

	/**
	 * Keeps only MGF devices, each starting with parent 0.
	 */
	private void loadMgfList() {
		mgfModel.clear();
		MachineList m = MachineList.get();
		int n = m.getSize();
		for (int i = 0; i < n; ++i) {
			MachineItem mi = m.getElementAt(i);
			if (mi.data.getDeviceType() == DeviceType.MGF) {
				mgfModel.addElement(new MgfItem(mi));
			}
		}

	}

	/* Iterate through to remove the blender from the available list */
	private void removeBlenderFromList(short id) {
		int i;
		// Stops at the first matching id.
		for (i = 0; i < blenderModel.getSize(); i++) {
			if (id == blenderModel.get(i).getId()) {
				blenderModel.remove(i);
				break;
			}
		}
	}

	/* Remove the blender from the line cells, shifting the following cells up */
	private void removeBlenderFromLine(short id) {
		// For example, cells 4, 7, 9 and empty with id 7 removed become 4, 9, empty and empty. The
		// loop stops at index 10, so the final test covers an id found only in cell 11.
		String str = String.valueOf(id);
		boolean shift = false;
		for (int i = 0; i < 11; i++) {
			if (shift) {
				wsbNumValue[i].setText(wsbNumValue[i + 1].getText());
				devType[i].setText(devType[i + 1].getText());
			} else {
				if (str.equals(wsbNumValue[i].getText())) {
					wsbNumValue[i].setText(wsbNumValue[i + 1].getText());
					devType[i].setText(devType[i + 1].getText());
					shift = true;
				}
			}
		}
		if (shift || str.equals(wsbNumValue[11].getText())) {
			wsbNumValue[11].setText("");
			devType[11].setText("");
		}
	}

	/**
	 * Ids no longer in MachineList are not put back.
	 */
	private void addBlenderToList(short id) {
		MachineList list = MachineList.get();
		MachineItem mi = list.find(id);
		if (mi != null) {
			ListItem item = new ListItem(id, mi.data.getDesc().trim());
			Util.addListItem(blenderList, item);
		}
	}

	/**
	 * Clears the screen before the connection is replaced, then loads only when the new connection
	 * is valid. lineModel must be set before loadBlenderList, which looks up tags in it, and the
	 * rule switches are read before the combos are enabled from them.
	 */
	@Override
	public final void setRemoteServer(ServerConnection server) {
		clearButton_Clicked();
		connection = server;
		if (connection.isValid()) {
			lineModel = LineList.get();
			lineList.setModel(lineModel);
			loadBlenderList();
			loadMgfList();
			getRulesState();
			updateRulesPanel();
		}
	}

	/**
	 * Shows a stored line. The MGF link counts of all its machines decide whether the link option
	 * starts ticked, and the rule codes are mapped back to combo indexes as in fillLineData. The
	 * cell selection is reset to cell 0 and unlocked.
	 */
	private void displayLine(LineItem item) {
		LineKey lineKey = item.key;
		LineData lineData = item.data;
		nameField.setText(lineKey.getName().trim());
		nameField.setEditable(false);
		descField.setText(lineData.getDesc().trim());
		autoSpecGrav.setEnabled(true);
		autoSpecGrav.setSelected(lineData.getSpecificGravity() == 0);
		layFlat.setEnabled(true);
		layFlat.setSelected(lineData.getWidthType() == 1);
		// Integer division turns seconds back into minutes, for example 1800 gives 30.
		logRate.setSelectedItem(lineData.getUpdateRate() / 60);
		logRate.setEnabled(true);
		int mgfLinks = 0;
		for (int i = 0; i < 12; ++i) {
			wsbNumValue[i].setText("");
			wsbNumValue[i].setBackground(G2Prefs.FIELD_BG);
			devType[i].setText("");
			devType[i].setBackground(G2Prefs.FIELD_BG);
			short id = lineData.getId(i);
			if (id != 0) {
				wsbNumValue[i].setText(String.valueOf(id));
				// device type
				MachineItem mi = MachineList.get().find(id);
				if (mi != null) {
					mgfLinks += mi.data.mgfLinkCount();
					displayDeviceType(i, mi);
				}
			}
		}
		boolean allowLink = mgfLinks > 0;
		allowLinks.setEnabled(true);
		allowLinks.setSelected(allowLink);
		mgfListView.setVisible(allowLink);
		// Called after the cells are filled, since it reads the ids from them.
		verifyExtrusionControl();
		if (lineData.getRule(0) == 1) {
			tpCombo.setSelectedIndex(0);
		} else {
			tpCombo.setSelectedIndex(1);
		}
		if (lineData.getRule(1) == 0) {
			lsCombo.setSelectedIndex(0);
		} else {
			lsCombo.setSelectedIndex(1);
		}
		if (lineData.getRule(2) == 1) {
			yldCombo.setSelectedIndex(0);
		} else {
			yldCombo.setSelectedIndex(1);
		}
		selectedCell = 0;
		cellLocked = false;
	}

	/**
	 * Groups device types into WSB, LIW, MGF and MGF+; any other type shows an empty string.
	 */
	private void displayDeviceType(int cell, MachineItem machine) {
		String type = "";
		switch (machine.data.getDeviceType()) {
		case WSB12_4:
		case WSB12_12:
		case WSB88_4:
		case WSB88_12:
		case WSB88_TS:
			type = "WSB";
			break;
		case LIW12:
		case LIW88:
		case LIW88_TS:
			type = "LIW";
			break;
		case MGF:
			type = "MGF";
			break;
		case MGF_PLUS:
			type = "MGF+";
			break;
		default:
			break;
		}
		devType[cell].setText(type);
	}

	/**
	 * An id missing from MachineList leaves the cell's type text unchanged.
	 */
	private void displayDeviceType(int cell, short id) {
		MachineItem machine = MachineList.get().find(id);
		if (machine != null) {
			displayDeviceType(cell, machine);
		}
	}

	/**
	 * Marks every MGF row listed in the machine's links with parent = id. Rows linked to other
	 * machines keep their parent, and the renderer highlights only rows matching selectedMachine.
	 */
	private void displayLinks(short id) {
		MachineItem item = MachineList.get().find(id);
		if (item == null)
			return;
		for (Short s : item.data.getMgfIds()) {
			short n = s;
			for (int i = 0; i < mgfModel.size(); ++i) {
				MgfItem mgf = mgfModel.get(i);
				if (mgf.machine.key.getId() == n) {
					mgf.parent = id;
					mgfModel.set(i, mgf);
				}
			}
		}
	}

	/**
	 * The throughput and line-speed rules can be edited only when line rules are on and neither
	 * gauge nor sheet-width control is on; the yield rule depends only on line rules.
	 */
	private void updateRulesPanel() {
		tpCombo.setEnabled(lineRules && !gaugeControl && !sheetControl);
		setRuleTooltip(tpCombo);
		lsCombo.setEnabled(lineRules && !gaugeControl && !sheetControl);
		setRuleTooltip(lsCombo);
		yldCombo.setEnabled(lineRules);
	}

	private void setRuleTooltip(JComboBox box) {
		// Gauge control takes precedence for the message; when neither applies, the tooltip is
		// left as it was.
		if (lineRules && gaugeControl) {
			box.setToolTipText(getMsg("Disabled by Gauge Control"));
		} else if (lineRules && sheetControl) {
			box.setToolTipText(getMsg("Disabled by Sheet-Width Control"));
		}
	}

	/**
	 * Shows the rules panel when any cell's machine is in YIELD_D mode on the server, and hides it
	 * otherwise. A parse or remote error is printed and leaves the panel as it was.
	 */
	private void verifyExtrusionControl() {
		try {
			for (int i = 0; i < 12; i++) {
				if (!wsbNumValue[i].getText().trim().equals("")) {
					String s = wsbNumValue[i].getText().trim();
					short m = Short.parseShort(s);
					if (connection.server.getXCMode(m) == XCMode.YIELD_D) {
						rulesPanel.setVisible(true);
						return;
					}
				}
			}
			rulesPanel.setVisible(false);
		} catch (Exception ex) {
			System.err.println("(LineEdit:verifyExtrusionControl)");
			ex.printStackTrace();
		}
	}

	private void lineListSelected() {
		LineItem item = lineList.getSelectedValue();
		if (item == null)
			return;

		// Answer 1 saves first and stops if the save fails; any other answer returns without
		// displaying, so the screen keeps the current entry. item was read before the save, so the
		// save clearing the list selection does not lose it.
		if (changesMade) {
			if (G2Client.showMessage(getMsg("Attention"), getMsg("Save current changes before continuing?"),
					getMsg("Yes"), getMsg("No")) == 1) {
				try {
					if (!addButton_Clicked()) {
						setCursor(Cursor.getDefaultCursor());
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		displayLine(item);
		deleteButton.setEnabled(true);

		changesMade = false;
	}

	/**
	 * Places the picked machine in selectedCell and advances the cell. Cells above it must already
	 * be filled, and an id already in any cell is refused.
	 */
	private void machineListSelected() {
		deleteButton.setEnabled(false);
		ListItem item = blenderList.getSelectedValue();
		if (item == null)
			return;

		for (int i = 0; i < selectedCell; i++) {
			String s = wsbNumValue[i].getText();
			if ((s == null) || (s.trim().length() == 0)) {
				G2Client.showMessage(getMsg("Attention"), getMsg("Add blenders from top to bottom."), getMsg("Okay"));
				return;
			}
		}

		// make sure blender isn't already added to line
		for (int i = 0; i < 12; i++) {
			// The first five characters of the item's text, trimmed, are compared with each cell's
			// text.
			if (item.toString().substring(0, 5).trim().equals(wsbNumValue[i].getText().trim())) {
				G2Client.showMessage(getMsg("Attention"), getMsg("Blender already exists in line."), getMsg("Okay"));
				setCursor(Cursor.getDefaultCursor());
				return;
			}
		}
		changesMade = true;

		// A machine already in the target cell goes back to the available list before it is
		// overwritten.
		if (!wsbNumValue[selectedCell].getText().trim().isEmpty()) {
			// put old item back in list
			addBlenderToList(Short.parseShort(wsbNumValue[selectedCell].getText().trim()));
		}
		wsbNumValue[selectedCell].setText(String.valueOf(item.getId()));
		displayDeviceType(selectedCell, item.getId());
		removeBlenderFromList(item.getId());
		verifyExtrusionControl();
		wsbNumValue[selectedCell].setBackground(G2Prefs.FIELD_BG);
		devType[selectedCell].setBackground(G2Prefs.FIELD_BG);
		// Advances with wrap-around, so after cell 11 the next pick goes to cell 0; the new cell
		// gets the highlight.
		selectedCell = (short) ((selectedCell + 1) % 12);
		wsbNumValue[selectedCell].setBackground(lockedColor);
		devType[selectedCell].setBackground(lockedColor);
	}

	/**
	 * Toggles the clicked MGF row's link to selectedMachine, and does nothing while no machine is
	 * selected. For selectedMachine 12, parent 0 becomes 12, 12 becomes 0, and a link to 8 moves
	 * to 12.
	 */
	private void mgfListSelected() {
		int position = mgfList.getMinSelectionIndex();
		if (position == -1) {
			return;
		}
		if (selectedMachine > 0) {
			MgfItem item = mgfModel.get(position);
			// toggles the link between the selected machine and this unit
			item.parent = (short) (item.parent == selectedMachine ? 0 : selectedMachine);
			mgfModel.set(position, item);
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Adjusting events are skipped so each selection is handled once.
		if (e.getValueIsAdjusting()) {
			return;
		}
		if (e.getSource() == lineList) {
			lineListSelected();
		} else if (e.getSource() == blenderList) {
			machineListSelected();
		} else if (e.getSource() == mgfList) {
			mgfListSelected();
		}
		// Repaints so renderer highlights and cell colours follow the new state.
		repaint();
    }

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
		try {
			Component key = e.getComponent();
			boolean allowProcessing = true;
			int keyCode = e.getKeyCode();

			// typing in the name or description field
			if ((key == nameField) || (key == descField)) {
				allowProcessing = false;
				deleteButton.setEnabled(false);
				deleteBlenderButton.setEnabled(false);
				logRate.setEnabled(true);
				autoSpecGrav.setEnabled(true);
				layFlat.setEnabled(true);
				allowLinks.setEnabled(true);
				changesMade = true;
			}

			if (allowProcessing) {
				// Enter or Space acts as a click on a focused button; on any other component it
				// only marks a change.
				if ((keyCode == KeyEvent.VK_ENTER) || (keyCode == KeyEvent.VK_SPACE)) {
					if (key == addButton)
						addButton_Clicked();
					else if (key == clearButton)
						clearButton_Clicked();
					else if (key == deleteButton)
						deleteButton_Clicked();
					else if (key == deleteBlenderButton)
						deleteBlenderButton_Clicked();
					else
						changesMade = true;
				} else if (keyCode == KeyEvent.VK_DELETE) {
					// Delete acts only when a cell has the focus and clears selectedCell's text;
					// the mouse handlers move focus to selectedCell, so the two match.
					int i = 0;
					while (i < 12) {
						if (key == wsbNumValue[i])
							break;
						i++;
					}

					if (i != 12) {
						wsbNumValue[selectedCell].setText("");
						e.consume();
						verifyExtrusionControl();
					}
					changesMade = true;
					deleteButton.setEnabled(false);
					deleteBlenderButton.setEnabled(false);
				} else {
					changesMade = true;
					deleteButton.setEnabled(false);
					deleteBlenderButton.setEnabled(false);
				}
			}
		} catch (Exception ex) {
			System.err.println("(LineEdit:keyPressed)");
			ex.printStackTrace();
		}
	}

	@Override
	public void itemStateChanged(ItemEvent ie) {
		// Texts are compared with the localized names; the current selection is read on every
		// event, so both the deselect and select events leave the same result.
		if (ie.getItemSelectable() == tpCombo) {
			if (getMsg("Line Speed").equals(tpCombo.getSelectedItem()))
				maintainValue[0].setText(getMsg("Yield"));
			else
				maintainValue[0].setText(getMsg("Line Speed"));
		} else if (ie.getItemSelectable() == lsCombo) {
			if (getMsg("Throughput").equals(lsCombo.getSelectedItem()))
				maintainValue[1].setText(getMsg("Yield"));
			else
				maintainValue[1].setText(getMsg("Throughput"));
		} else if (ie.getItemSelectable() == yldCombo) {
			if (getMsg("Line Speed").equals(yldCombo.getSelectedItem()))
				maintainValue[2].setText(getMsg("Throughput"));
			else
				maintainValue[2].setText(getMsg("Line Speed"));
		}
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
	 * Clicks are taken on release. The delete buttons are checked for enabled here because mouse
	 * listeners still fire on disabled buttons.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		Component key = e.getComponent();
		try {
			if (key == addButton) {
				addButton_Clicked();
			} else if (key == clearButton) {
				clearButton_Clicked();
			} else if ((key == deleteButton) && deleteButton.isEnabled()) {
				deleteButton_Clicked();
			} else if ((key == deleteBlenderButton) && deleteBlenderButton.isEnabled()) {
				deleteBlenderButton_Clicked();
			} else {
				int i;
				for (i = 0; i < 12; i++) {
					if ((key == wsbNumValue[i]) || (key == devType[i])) {
						wsbNumValue[selectedCell].setBackground(G2Prefs.FIELD_BG);
						devType[selectedCell].setBackground(G2Prefs.FIELD_BG);
						// A clicked cell is locked so hovering no longer moves the selection; a
						// parse failure on a non-numeric cell is caught below.
						cellLocked = true;
						selectedCell = (short) i;
						wsbNumValue[selectedCell].setBackground(lockedColor);
						devType[selectedCell].setBackground(lockedColor);
						if (wsbNumValue[selectedCell].getText().length() != 0) {
							selectedMachine = Short.parseShort(wsbNumValue[selectedCell].getText());
						} else {
							selectedMachine = 0;
						}
						// Clearing the MGF selection means a later click on the same row still
						// fires a selection change and toggles the link.
						mgfList.clearSelection();
						displayLinks(selectedMachine);
						wsbNumValue[selectedCell].requestFocus();
						// Removing a machine is possible only when the clicked cell holds one.
						deleteBlenderButton.setEnabled(selectedMachine != 0);
						repaint();
						break;
					}
				}
			}
		} catch (Exception ex) {
			System.err.println("(LineEdit:mouseReleased): ");
			ex.printStackTrace();
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		Component comp = e.getComponent();
		int i;
		for (i = 0; i < 12; i++) {
			if ((comp == wsbNumValue[i]) || (comp == devType[i])) {
				// While unlocked, hovering moves the highlight to this cell; focus always goes to
				// selectedCell.
				if (!cellLocked) {
					wsbNumValue[selectedCell].setBackground(G2Prefs.FIELD_BG);
					devType[selectedCell].setBackground(G2Prefs.FIELD_BG);
					selectedCell = (short) i;
					wsbNumValue[selectedCell].setBackground(lockedColor);
					devType[selectedCell].setBackground(lockedColor);
					deleteBlenderButton.setEnabled(false);
				}
				wsbNumValue[selectedCell].requestFocus();
				break;
			}
		}
	}

	/**
	 * lineRules starts false so a failed read leaves line rules off; gauge and sheet control keep
	 * their earlier values if their reads fail.
	 */
	private void getRulesState() {
		RemoteRecord reply;
		lineRules = false;
		try {
			reply = connection.readRecord(7, new SetupKey(46), new SetupData());
			if (reply.result == 0) {
				gaugeControl = ((SetupData) reply.data).getB();
			}
			reply = connection.readRecord(7, new SetupKey(52), new SetupData());
			if (reply.result == 0) {
				sheetControl = ((SetupData) reply.data).getB();
			}
			reply = connection.readRecord(7, new SetupKey(49), new SetupData());
			if (reply.result == 0) {
				lineRules = ((SetupData) reply.data).getB();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private static String getMsg(String key) {
		// Looks up the display text for key in G2Client text group 9.
		return G2Client.getText((short) 9, key);
	}
}
