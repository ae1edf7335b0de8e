/*
 * Provides an internal frame for configuring the machines known to the remote server: ID,
 * description, device type, trend purge, network address, and the lock and keypad flags. It also
 * edits and sends a live machine's parameter table. Selecting a machine in the list fills the form
 * through fillForm, and Add/Update writes the form back via setBlenderData, plus a tag write for
 * an LIW's alternate SG machine. The changesMade and canEdit flags, set by the key and mouse
 * listeners and by setRemoteServer, decide whether leaving or clearing a form first asks to save.
 * Database notifications refresh the shown machine, the default purge days and the panel colors,
 * and setRemoteServer must run before the buttons are used.
 */
package dac.screens;

import com.peldalin.gg.client.LineList;
import com.peldalin.gg.client.MachineItem;
import com.peldalin.gg.client.MachineList;
import com.peldalin.gg.client.RecipeList;
import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.DeviceType;
import com.tiinc.GBC;

import dac.G2Prefs;
import dac.awt.KeyCell;
import dac.awt.NumberField;
import dac.awt.SizedRealField;
import dac.awt.SizedTextField;
import dac.awt.StatusCell;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.ResponseKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * BlenderEdit is used as a container for the blender Configuration
 * parameters such as the blender ID number.  It is also capable
 * of sending parameters to a particular blender and downloading
 * the entire parameter set for display.
 *
 **/
public class BlenderEdit extends JInternalFrame implements KeyListener, MouseListener, Screen, ActionListener, ListSelectionListener
{
	private static final long serialVersionUID = -2120972071287307822L;

	private static final int CYCLEBYCYCLEMOST = 3;

	/**
	 * Supplied by setRemoteServer; every server call in this frame goes through its server,
	 * clientId or remoteRequest.
	 */
	private ServerConnection connection;

	/**
	 * Taken from the client in setRemoteServer; while false, key presses are ignored, selecting a
	 * machine leaves the form disabled and no save prompt appears.
	 */
	private boolean           canEdit;
	/**
	 * Set by key presses and by the lock and keypad checkboxes; when true and canEdit holds,
	 * selecting another machine or clearing the form first asks whether to save. Reset after every
	 * save, fill or clear.
	 */
	private boolean           changesMade;
	/**
	 * Default trend-log days from setup key 19; -1 means no value is known, in which case the form
	 * falls back to 30 days.
	 */
	private short             cycleLogDay;
	/**
	 * Incremented before each parameter send so every event id built in sendButton_Clicked differs
	 * within this frame.
	 */
	private int               eventCounter;

	private JCheckBox         disableKeypad;
	private JCheckBox         lockOffLine;
	private JComboBox<DeviceTypeItem> deviceType;
	private JCheckBox         liwUseAltSG;
	private JComboBox<String> liwAltSG;
	private JComboBox<String> purgeOptions;
	private JCheckBox         networkCheckbox;

	private DefaultTableModel tableModel;


	private JButton           addButton;
	private JButton           deleteButton;
	private JButton           clearTotalsButton;
	private JButton           sendButton;
	private JLabel            state;
	private JLabel            serverLabel;
	private JLabel            portLabel;

	private MachineList       machineModel;
	private JList<MachineItem>        blenderList;
	/**
	 * The entry being edited, taken from copy() of the list item; sendButton_Clicked reads the
	 * machine id from it, and clearButton_Clicked sets it back to null.
	 */
	private MachineItem       selectedItem;


	private JTextField  serverField;
	private SizedRealField    portField;
	private SizedRealField    idField;
	private SizedTextField descField;

	private NumberField       purgeDays;

	private G2Client mlanClient ;


	/**
	 * Action commands routed by actionPerformed; each button, checkbox or combo box registers one
	 * of these in the constructor.
	 */
	private static final String ADD        = "add";
	private static final String DELETE     = "delete";
	private static final String UPDATE_PARAMS   = "psend";
	private static final String CLEAR      = "clear";
	private static final String CLEAR_TOTALS      = "clear_totals";
	private static final String TREND_PURGE = "trend-purge";
	private static final String ENABLE_NET = "enable-net";
	private static final String TYPE_SELECT = "type-select";
	private static final String USE_LIW_ALT = "use-liw-alt";


	/**
	 * Renders each list entry as HTML preformatted text so the id, device type, state and
	 * description line up in fixed-width columns, followed for LIW machines by their alternate SG
	 * machine.
	 */
	private class MachineRenderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = -6460223120109595702L;

		/**
		 * Indexed by DeviceType.getValue() in format; two entries give the same short name WSB to
		 * two different device values.
		 */
		private final String[] devNames = {"None", "WSB", "WSB", "LIW", "MGF", "MGF+"};

		/**
		 * Returns an empty string when the LIW has no alternate (zero or negative), which format
		 * uses to skip the column. Otherwise the alternate id is padded to 5 characters, then WSB,
		 * then the trimmed tag 1 of the alternate padded to 20; that last part is blank when the
		 * alternate is not in the machine list. Example: alternate 7 gives a line beginning with 7
		 * and four spaces, then WSB.
		 */
		private String formatAltSG(MachineItem it) {
			
			short alternate = it.data.getLiwAlternate();
			if(alternate <= 0) {
				return "";
			}
			
			MachineItem alt = machineModel.find(alternate);
			String sg = (alt == null) ? "" : alt.data.getTagValue(1).trim();
			return String.format("%-5dWSB  %-20s", alternate, sg);
		}

		/**
		 * Decides the color of the alternate column: false when no alternate is set or it is
		 * missing from the machine list, otherwise true only when RecipeList.calcRecipeSG gives a
		 * non-negative value for the alternate's trimmed tag 1.
		 */
		private boolean validAltSG(MachineItem it) {
			
			short alternate = it.data.getLiwAlternate();
			if(alternate == 0) {
				return false;
			}

			MachineItem alt = machineModel.find(alternate);
			if(alt == null) {
				return false;
			}

			String sg = alt.data.getTagValue(1).trim();
			double value = RecipeList.calcRecipeSG(sg);

			return value >= 0;
		}
		
		private String format(MachineItem item)
		{
			String text = "<html><body><pre style='margin: 0 0'>";

			String formatted = String.format("<span>%-5s</span><span style='font-weight: bold'>%-6s</span><span style='background-color: %s; font-weight: bold'>%-10s</span><span>  %-20s</span>",
					item.key.getId(),
					devNames[item.data.getDeviceType().getValue()],
					(item.data.getState() == DeviceState.ON_LINE) ? "green" : "#DC143C",
					(item.data.getState() == DeviceState.ON_LINE) ? "ONLINE": "OFFLINE",
					item.data.getDesc().trim());
			
			text += formatted;
			
			// LIW rows get an extra 30-wide span, green when validAltSG holds and crimson
			// otherwise; nothing is added when formatAltSG returns an empty string.
			if(item.data.getDeviceType().isLIW()) {
				String altSG = formatAltSG(item);
				if(altSG.length() > 0) {
					String color = validAltSG(item) ? "green" : "#DC143C";
					altSG = String.format("<span style='background-color: %s'>%-30s</span>", color, altSG);
					text += altSG;
				}
			}
			
			text += "</pre></body></html>";

			return text;
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list,
				Object value, int index, boolean isSelected, boolean cellHasFocus)
		{

			// The superclass call applies the selection colors, font and border; only the text is
			// then replaced, and values that are not MachineItem keep the default text.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			if (value instanceof MachineItem)
			{
				MachineItem item = (MachineItem) value;
				setText(format(item));
			}

			return this;
		}

	}

	/**
	 * Builds the Configuration and parameter table tabs, sets fonts and colors, wires listeners
	 * and registers with the client for database notifications. Almost every input starts disabled
	 * until a machine is selected or an id is typed. The wait cursor covers construction up to
	 * setting the content pane, and createTooltips then fills the map read by ParamCellRenderer.
	 */
	public BlenderEdit(String title)
	{
		super(title, true, true, true, true);

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		changesMade = false;
		// Shared client, used below to register for database notifications and later to reach the
		// event monitor when parameters are sent.
		mlanClient  = G2Client.get();

		//---------------------------------------------------------------------
		// Create all the components.
		//---------------------------------------------------------------------
		JPanel gui = new JPanel(new GridBagLayout());
		gui.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		lockOffLine       = new JCheckBox(getMsg("Lock Off Line"), false);


		// Disabled until enableForm runs; toggling it enables or disables the server and port
		// fields through the ENABLE_NET action.
		networkCheckbox   = new JCheckBox(getMsg("TCP/IP Access"));
		networkCheckbox.setEnabled(false);
		networkCheckbox.setActionCommand(ENABLE_NET);
		networkCheckbox.addActionListener(this);

		
		disableKeypad     = new JCheckBox(getMsg("Disable Keypad"));

		// Index 0 means never purge, stored as -1 days, and index 1 means purgeDays holds the day
		// count; addButton_Clicked, fillForm and keyPressed all depend on this order.
		purgeOptions      = new JComboBox<>();
		purgeOptions.setFont(G2Prefs.CHOICE_FONT);
		purgeOptions.addItem(getMsg("Trend - Never Purge"));
		purgeOptions.addItem(getMsg("Trend - Days to Log"));
		purgeOptions.setActionCommand(TREND_PURGE);
		purgeOptions.addActionListener(this);
		purgeOptions.setEnabled(false);

		// Index 0 is a placeholder holding DeviceType.NONE; code reading the selection treats
		// index 0 as no choice, and addButton_Clicked saves it as WSB12_4.
		deviceType = new JComboBox<>();
		deviceType.setFont(G2Prefs.CHOICE_FONT);
		deviceType.addItem(new DeviceTypeItem(DeviceType.NONE, getMsg("Select Type...")));
		deviceType.addItem(new DeviceTypeItem(DeviceType.WSB12_4, getMsg("Blender (4 Component)")));
		deviceType.addItem(new DeviceTypeItem(DeviceType.WSB12_12,  getMsg("Blender (12 Component)")));
		deviceType.addItem(new DeviceTypeItem(DeviceType.LIW12, getMsg("Loss-in-Weight / LIW")));
		deviceType.addItem(new DeviceTypeItem(DeviceType.MGF, getMsg("Gravimetric Feeder / MGF")));
		deviceType.addItem(new DeviceTypeItem(DeviceType.MGF_PLUS, getMsg("MGF+")));
		deviceType.setEnabled(false);
		deviceType.setActionCommand(TYPE_SELECT);
		deviceType.addActionListener(this);

		liwUseAltSG = new JCheckBox(getMsg("Alternate WSB for SG"));
		liwUseAltSG.setFont(G2Prefs.CHECKBOX_FONT);
		liwUseAltSG.setContentAreaFilled(false);
		liwUseAltSG.setEnabled(false);
		liwUseAltSG.setActionCommand(USE_LIW_ALT);
		liwUseAltSG.addActionListener(this);

		// Item 0 is a placeholder; any further items are WSB machine ids as strings, added by the
		// TYPE_SELECT action and parsed back to short in addButton_Clicked.
		liwAltSG = new JComboBox<>();
		liwAltSG.setFont(G2Prefs.CHOICE_FONT);
		liwAltSG.addItem("<WSB ID>");
		liwAltSG.setEnabled(false);

		addButton         = new JButton(getMsg("Add/Update"));
		JButton clearButton   = new JButton(getMsg("Clear Screen"));
		deleteButton      = new JButton(getMsg("Delete"));
		clearTotalsButton = new JButton(getMsg("Clear Totals"));
		sendButton        = new JButton(getMsg("Send"));

		// Three columns: the parameter name, its value as Integer and a Boolean send flag shown as
		// a checkbox. sendButton_Clicked sends only flagged rows and clears the flag after a
		// successful send.
		tableModel = new DefaultTableModel()
		{

			private static final long serialVersionUID = -2527375767324904327L;
			private final String[] names = {getMsg("parameter name"), getMsg("value"), getMsg("Send")};

			@Override
			public boolean isCellEditable(int row, int column)
			{
				// The name column is read only because sendButton_Clicked sends each row under its
				// name and reads the server's value by it.
				if(column == 0)
				{
					return false;
				}
				return true;
			}

			// These column classes make JTable use its number editor for values and a checkbox for
			// the send flag.
			private final Class<?> types[] = new Class[]{String.class, Integer.class, Boolean.class};

			@Override
			public Class<?> getColumnClass(int column)
			{
				return types[column];

			}

			@Override
			public String getColumnName(int column) { return names[column]; }

			@Override
			public int getColumnCount() { return names.length; }

		};


		JTable table = new JTable(tableModel);
		// Only the name column uses ParamCellRenderer, which adds the parameter's tooltip.
		table.getColumnModel().getColumn(0).setCellRenderer(new ParamCellRenderer());

		JScrollPane     tableScroll = new JScrollPane(table);
		JLabel          descLabel   = new JLabel(getMsg("Description"), SwingConstants.TRAILING);
		JLabel          idLabel     = new JLabel(getMsg("Machine ID"), SwingConstants.TRAILING);
		JLabel          listLabel   = new JLabel(getMsg("Machine List"));
		JLabel          tableLabel  = new JLabel(getMsg("Parameter") + " " + getMsg("Table"));
		JLabel          stateLabel  = new JLabel(getMsg("State"));
		state       = new JLabel();

		serverLabel       = new JLabel(getMsg("WSB IP"), SwingConstants.TRAILING);
		portLabel         = new JLabel(getMsg("Port"), SwingConstants.TRAILING);

		serverField = new JTextField();
		portField         = new SizedRealField(5, 0);

		blenderList       = new JList<>();
		blenderList.setCellRenderer(new MachineRenderer());
		blenderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		blenderList.addListSelectionListener(this);

		idField           = new SizedRealField(5, 0);
		descField         = new SizedTextField(80);
		purgeDays         = new NumberField(3, 0);
		purgeDays.setEnabled(false);

		//---------------------------------------------------------------------
		// Suppress the ability for users to move and thus re-order columns.
		//---------------------------------------------------------------------
		table.getTableHeader().setReorderingAllowed(false);

		// Keys 2000000 and 2000020 give the Configuration panel's background and foreground;
		// databaseActionPerformed handles the same keys under code 10001 to recolor it while open.
		Color colors[] = G2Client.get().getColors(new int[]{2000000, 2000020}, new int[]{SetupData.BLENDEREDIT_BG, SetupData.BLENDEREDIT_FG});
		gui.setBackground(colors[0]);
		gui.setForeground(colors[1]);

		purgeDays.setBackground(G2Prefs.FIELD_BG);
		idField.setBackground(G2Prefs.FIELD_BG);
		descField.setBackground(G2Prefs.FIELD_BG);
		blenderList.setBackground(G2Prefs.FIELD_BG);

		deleteButton.setEnabled(false);
		clearTotalsButton.setEnabled(false);
		lockOffLine.setEnabled(false);
		disableKeypad.setEnabled(false);

		sendButton.setEnabled(false);

		addButton.setFont(G2Prefs.BUTTON_FONT);
		clearButton.setFont(G2Prefs.BUTTON_FONT);
		deleteButton.setFont(G2Prefs.BUTTON_FONT);
		clearTotalsButton.setFont(G2Prefs.BUTTON_FONT);
		sendButton.setFont(G2Prefs.BUTTON_FONT);


		idLabel.setFont(G2Prefs.LABEL_FONT);
		descLabel.setFont(G2Prefs.LABEL_FONT);
		listLabel.setFont(G2Prefs.LABEL_FONT);
		tableLabel.setFont(G2Prefs.LABEL_FONT);
		stateLabel.setFont(G2Prefs.LABEL_FONT);
		state.setFont(G2Prefs.LABEL_FONT);
		serverLabel.setFont(G2Prefs.LABEL_FONT);
		portLabel.setFont(G2Prefs.LABEL_FONT);


		idField.setFont(G2Prefs.FIELD_FONT);
		descField.setFont(G2Prefs.FIELD_FONT);
		purgeDays.setFont(G2Prefs.FIELD_FONT);
		serverField.setFont(G2Prefs.FIELD_FONT);
		portField.setFont(G2Prefs.FIELD_FONT);
		blenderList.setFont(G2Prefs.LIST_FONT);

		lockOffLine.setFont(G2Prefs.CHECKBOX_FONT);
		disableKeypad.setFont(G2Prefs.CHECKBOX_FONT);
		networkCheckbox.setFont(G2Prefs.CHECKBOX_FONT);

		// Server and port stay disabled until TCP/IP access is ticked on an editable form.
		setRemoteFieldsVisible(false);

		//---------------------------------------------------------------------
		// Begin layout the components.
		//---------------------------------------------------------------------
		JPanel idPanel = new JPanel(new GridBagLayout());
		idPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		idPanel.setOpaque(false);

		idPanel.add(idLabel, new GBC().setInsets(0, 0, 5, 5).setAnchor(GridBagConstraints.WEST).setLocation(0, 0));
		idField.setMinimumSize(new Dimension(40, 25));
		idField.setPreferredSize(new Dimension(40, 25));

		idPanel.add(idField, new GBC().setInsets(0, 5, 5, 5).setAnchor(GridBagConstraints.WEST).setLocation(1, 0));
		idPanel.add(stateLabel, new GBC().setInsets(0, 5, 5, 5).setAnchor(GridBagConstraints.WEST).setLocation(2, 0));
		idPanel.add(state, new GBC().setWeight(1, 0).setHorizFill().setInsets(0, 5, 5, 5).setAnchor(GridBagConstraints.WEST).setLocation(3, 0));
		idPanel.add(clearButton, new GBC().setInsets(0, 5, 5, 0).setAnchor(GridBagConstraints.EAST).setLocation(4, 0));

		idPanel.add(descLabel, new GBC().setInsets(5, 0, 0, 5).setAnchor(GridBagConstraints.WEST).setLocation(0, 1));
		idPanel.add(descField, new GBC().setBothFill().setInsets(5, 5, 0, 0).setAnchor(GridBagConstraints.WEST).setLocation(1, 1).setSpan(4, 1));

		gui.add(idPanel, new GBC().setWeight(1, 0).setBothFill().setAnchor(GridBagConstraints.NORTH).setSpan(5, 1));
		gui.add(deviceType, new GBC().setHorizFill().setInsets(5,  0, 0,  5).setAnchor(GridBagConstraints.WEST).setLocation(0, 1));
		gui.add(lockOffLine, new GBC().setHorizFill().setInsets(5,  5, 0,  5).setAnchor(GridBagConstraints.EAST).setLocation(3, 1));
		gui.add(disableKeypad, new GBC().setHorizFill().setInsets(5,  5, 0,  0).setAnchor(GridBagConstraints.EAST).setLocation(4, 1));

		gui.add(purgeOptions, new GBC().setHorizFill().setInsets(5,  0, 0,  5).setAnchor(GridBagConstraints.WEST).setLocation(0, 2));
		purgeDays.setPreferredSize(new Dimension(30, 25));
		purgeDays.setMinimumSize(new Dimension(30, 25));
		gui.add(purgeDays, new GBC().setInsets(5,  5, 0,  5).setAnchor(GridBagConstraints.WEST).setLocation(1, 2).setSpan(3, 1));

		gui.add(networkCheckbox, new GBC().setHorizFill().setInsets(5,  0, 5, 10).setAnchor(GridBagConstraints.WEST).setLocation(4, 2));

		gui.add(liwUseAltSG, new GBC().setHorizFill().setInsets(5,  0, 5, 5).setAnchor(GridBagConstraints.EAST).setLocation(0, 3));
		gui.add(liwAltSG, new GBC().setHorizFill().setInsets(5, 0, 5, 5).setAnchor(GridBagConstraints.EAST).setLocation(1, 3));

		gui.add(serverLabel, new GBC().setHorizFill().setInsets(5,  0, 5,  5).setAnchor(GridBagConstraints.EAST).setLocation(2, 3).setSpan(2, 1));
		gui.add(serverField, new GBC().setHorizFill().setInsets(5,  5, 5,  0).setAnchor(GridBagConstraints.EAST).setLocation(4, 3));

		gui.add(portLabel, new GBC().setHorizFill().setInsets(5,  0, 0,  5).setAnchor(GridBagConstraints.EAST).setLocation(3, 4));
		gui.add(portField, new GBC().setHorizFill().setInsets(5,  5, 5,  0).setAnchor(GridBagConstraints.EAST).setLocation(4, 4));

		gui.add(listLabel, new GBC().setWeight(1, 0).setHorizFill().setInsets(5,  0, 5, 0).setAnchor(GridBagConstraints.WEST).setLocation(0, 6).setSpan(4, 1));
		gui.add(new JScrollPane(blenderList), new GBC().setWeight(0, 1).setBothFill().setLocation(0, 7).setSpan(5, 1));

		JPanel buttons = new JPanel(new GridBagLayout());
		buttons.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		buttons.setOpaque(false);

		buttons.add(addButton, new GBC().setLocation(0, 0));
		buttons.add(new JLabel(), new GBC().setWeight(1, 0).setHorizFill().setLocation(1, 0));
		buttons.add(clearTotalsButton, new GBC().setLocation(2, 0));
		buttons.add(new JLabel(), new GBC().setWeight(1, 0).setHorizFill().setLocation(3, 0));
		buttons.add(deleteButton, new GBC().setAnchor(GridBagConstraints.EAST).setLocation(4, 0));

		gui.add(buttons, new GBC().setHorizFill().setAnchor(GridBagConstraints.SOUTH).setLocation(0, 8).setSpan(5, 1));
		tableScroll.getViewport().setBackground(gui.getBackground());

		lockOffLine.setContentAreaFilled(false);
		disableKeypad.setContentAreaFilled(false);
		networkCheckbox.setContentAreaFilled(false);

		//---------------------------------------------------------------------
		// Add listeners.
		//---------------------------------------------------------------------

		idField.addKeyListener(this);
		// Key presses on these fields reach keyPressed, where the id field starts a new entry and
		// other fields mark the form changed.
		descField.addKeyListener(this);

		lockOffLine.addKeyListener(this);
		disableKeypad.addKeyListener(this);

		// Mouse releases on the two checkboxes mark changes through mouseReleased, since a click
		// fires no key event.
		lockOffLine.addMouseListener(this);
		disableKeypad.addMouseListener(this);

		addButton.setActionCommand(ADD);
		addButton.addActionListener(this);

		deleteButton.setActionCommand(DELETE);
		deleteButton.addActionListener(this);

		clearButton.setActionCommand(CLEAR);
		clearButton.addActionListener(this);

		clearTotalsButton.setActionCommand(CLEAR_TOTALS);
		clearTotalsButton.addActionListener(this);

		sendButton.setActionCommand(UPDATE_PARAMS);
		sendButton.addActionListener(this);

		//---------------------------------------------------------------------
		// Add self as a listener.
		//---------------------------------------------------------------------
		mlanClient.addDatabaseListener(this);

		//---------------------------------------------------------------------
		// Add the panels to the frame in a tabbed fashion.
		//---------------------------------------------------------------------
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Configuration", gui);

		JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.setBackground(colors[0]);
		tablePanel.setForeground(colors[1]);

		tablePanel.add(tableScroll, BorderLayout.CENTER);
		JPanel sendPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		sendPanel.add(sendButton);
		sendPanel.setOpaque(false);

		tablePanel.add(sendPanel, BorderLayout.SOUTH);
		// The table tab reuses the translated label text as its title.
		tabs.addTab(tableLabel.getText(), tablePanel);

		//---------------------------------------------------------------------
		// Finalize the visual components of the frame.
		//---------------------------------------------------------------------
		setContentPane(tabs);
		setCursor(Cursor.getDefaultCursor());

		createTooltips();
	}

	@Override
	public Dimension getMinimumSize() {
		// Fixed minimum of 575 by 500 pixels, whatever the content.
		return new Dimension(575, 500);
	}

	/**
	 * Walks the table and sends each flagged row whose value differs from the server's current
	 * one. A value outside 0 to 65535, a refused send, or an XT value other than 0, 10 or 100
	 * shows a message, restores the server's value, clears the flag and stops the loop, so later
	 * rows are not sent while earlier ones stay sent. An exception on one row is logged and the
	 * loop moves on.
	 */
	private void sendButton_Clicked()
	{
		// Needs a selected machine; selectedItem is null after a clear.
		short id = selectedItem.key.getId();

		for(int row = 0; row < tableModel.getRowCount(); row++)
		{
			if(Boolean.FALSE.equals(tableModel.getValueAt(row, 2)))
			{
				continue;
			}

			try
			{
				RemoteServer server   = connection.server;
				RemoteClientId cid    = connection.clientId;

				String name = tableModel.getValueAt(row, 0).toString();
				// The server's current value serves both to skip unchanged rows and to restore the
				// cell after a rejected value.
				int    old  = server.getParameter(id, name);
				int    temp = ((Number)tableModel.getValueAt(row, 1)).intValue();

				// Example: 70000 is rejected and the cell gets the server's value back.
				if((temp < 0) || (temp > 65535))
				{
					G2Client.showMessage(getMsg("Attention"), getMsg("Parameter value must be between 0 and 99999"), getMsg("Okay"));
					tableModel.setValueAt(old, row, 1);
					tableModel.setValueAt(Boolean.FALSE, row, 2);
					return;
				}

				// Unchanged values are skipped even when flagged, and their flag stays set.
				if(old == temp)
				{
					continue;
				}

				// Names beginning with XT accept only 0, 10 or 100; any other name passes with any
				// in-range value. Example: XT set to 50 is rejected, XT set to 10 is sent.
				if(!name.startsWith("XT") || ((temp == 0) || (temp == 10) || (temp == 100)))
				{
					eventCounter++;

					// Joins the local host's text form, this class name and the counter, so
					// counter 3 gives a string ending in dac.screens.BlenderEdit3. The same id is
					// passed to the server and keys the event monitor row through ResponseKey.
					String eid = InetAddress.getLocalHost() + this.getClass().getName() + eventCounter;

					if(server.sendParameter(cid, id, name, temp, eid))
					{
						// Clearing the flag keeps the row from being sent again on the next click.
						tableModel.setValueAt(Boolean.FALSE, row, 2);

						mlanClient.getEventMonitor().addRow(
								new KeyCell(new ResponseKey(eid, 6)),
								new JLabel(name),
								new JLabel("" + temp),
								new JLabel("" + id),
								new StatusCell());
					}
					else
					{
						G2Client.showMessage(getMsg("Attention"), getMsg("Error setting parameter."), getMsg("Okay"));
						tableModel.setValueAt(old, row, 1);
						tableModel.setValueAt(Boolean.FALSE, row, 2);
						return;
					}
				}
				else
				{
					G2Client.showMessage(getMsg("Attention"), getMsg("XTSetting is invalid"), getMsg("Okay"));
					tableModel.setValueAt(old, row, 1);
					tableModel.setValueAt(Boolean.FALSE, row, 2);
					return;
				}
			}
			catch(Exception remoteException)
			{
				System.err.println("(BlenderEdit:sendButton_Clicked):");
				remoteException.printStackTrace();
			}
		}
	}

	/**
	 * Saves the form to the server and returns true, or returns false when the id is out of range
	 * or a RemoteException is thrown. After the machine data, an LIW's alternate SG id is written
	 * or cleared, then the form is cleared.
	 */
	private boolean addButton_Clicked()
	{
		try
		{

			short days;
			short id = (short)idField.toLong();

			// Accepts 1 to 254 only; 0 or 255, for example, shows the message and nothing is sent.
			if((id <= 0) || (id >= 255))
			{
				G2Client.showMessage(getMsg("Attention"), getMsg("Machine ID must be between 1 and 254"), getMsg("Okay"));
				return false;
			}

			// -1 means the trend log is never purged
			if(purgeOptions.getSelectedIndex() == 0)
			{
				days = -1;
			}
			else
			{
				// With the purge option at index 1 the typed day count is stored.
				days = (short)purgeDays.toLong();
			}

			// comport is the address stored for a machine without TCP/IP access, with port 0;
			// fillForm compares the stored address with the same text to decide whether to tick
			// the network box.
			String ip     = "comport";
			int    port   = 0;


			if(networkCheckbox.isSelected())
			{
				ip = serverField.getText().trim();
				port = (int)portField.toLong();
			}

			// A placeholder or unselected type saves as a 4 component blender.
			DeviceType device = DeviceType.WSB12_4;
			int idx = deviceType.getSelectedIndex();

			if(idx > 0)
			{
				device = deviceType.getItemAt(idx).device;
			}

			connection.server.setBlenderData(connection.clientId, id, device,
					descField.getText().trim(),
					days,
					lockOffLine.isSelected(),
					ip,
					port,
					disableKeypad.isSelected());

			if(device.isLIW()) {
				// Index 0 is the placeholder, so only a real WSB id is stored; an unticked box or
				// the placeholder clears the alternate instead.
				if(liwUseAltSG.isSelected() && liwAltSG.getSelectedIndex() > 0) {
					setLiwAlternate(id, Short.parseShort(liwAltSG.getItemAt(liwAltSG.getSelectedIndex())));
				}
				else {
					clearLiwAlternate(id);
				}
			}

			// Reset first so clearButton_Clicked does not ask to save again and call back into
			// this method.
			changesMade = false;
			clearButton_Clicked();

			return true;
		}
		catch(RemoteException remoteException)
		{
			System.err.println("(BlenderEdit:addButton_Clicked):");
			remoteException.printStackTrace();
		}

		return false;
	}

	/**
	 * Stores altID as the alternate SG machine of liwID in tag 9, passing the alternate's device
	 * type along. Nothing happens when either id is missing from the machine list. The change is
	 * made on the result of copy(), and the tag goes to the server only when its text actually
	 * changes.
	 */
	private void setLiwAlternate(short liwID, short altID) {
		MachineItem alt = machineModel.find(altID);
		if(alt == null) {
			return;
		}

		MachineItem liwItem = machineModel.find(liwID);
		if(liwItem == null) {
			return;
		}

		MachineItem it = liwItem.copy();

		String original = it.data.getTagValue(9);
		it.data.setLiwAlternate(altID,  alt.data.getDeviceType());
		String updated = it.data.getTagValue(9);

		if(!updated.equals(original)) {
			MachineList.writeTag(liwID, (short)9, updated);
		}
	}

	/**
	 * Counterpart of setLiwAlternate: removes the alternate from tag 9 of the LIW, writing the tag
	 * only when its text differs and skipping ids missing from the machine list.
	 */
	private void clearLiwAlternate(short liwID) {
		MachineItem liwItem = machineModel.find(liwID);
		if(liwItem == null) {
			return;
		}

		MachineItem it = liwItem.copy();

		String original = it.data.getTagValue(9);
		it.data.clearLiwAlternate();
		String updated = it.data.getTagValue(9);

		if(!updated.equals(original)) {
			MachineList.writeTag(liwID, (short)9, updated);
		}
	}

	/**
	 * Loads the chosen machine into the form, first offering to save unsaved edits when the user
	 * may edit. If that save fails the new selection is not loaded and the old form stays as it
	 * was.
	 */
	private void blenderListSelected()
	{
		MachineItem key = blenderList.getSelectedValue();


		if (key == null)
		{
			return;
		}

		if (changesMade && canEdit)
		{
			int ans = G2Client.showMessage(getMsg("Attention"), getMsg("Save current changes before continuing?"),
					getMsg("Yes"),
					getMsg("No"));

			// 1 is the first button, Yes; any other answer drops the edits.
			if (ans == 1)
			{
				if (!addButton_Clicked())
				{
					setCursor(Cursor.getDefaultCursor());
					return;
				}
				// A successful save clears the form and the list selection, so the chosen entry is
				// reselected with this listener detached to keep valueChanged from calling back
				// into this method.
				blenderList.removeListSelectionListener(this);
				blenderList.setSelectedValue(key, false);
				blenderList.addListSelectionListener(this);
			}
		}


		// Enabling runs before fillForm so fillForm's settings for each state, such as the lock
		// box, keypad box and send button, override the blanket enable.
		enableForm(canEdit);

		fillForm(key);
		selectedItem = key.copy();

		changesMade = false;
	}

	/**
	 * Shows a machine's stored data: id, description, state text, lock and keypad flags, parameter
	 * table, purge setting, device type, LIW alternate and network address. Parameters are fetched
	 * from the server only for an ON_LINE machine; any other state empties the table and disables
	 * the send button and the keypad box.
	 */
	private void fillForm(MachineItem item)
	{
		BlenderKey id = item.key;
		BlenderData data = item.data;

		String msg      = null;
		idField.setText(String.valueOf(id.getId()));
		descField.setText(data.getDesc().trim());

		msg = getMsg("Unknown");

		// A state without a case keeps the Unknown text.
		switch (data.getState())
		{
		case ON_LINE:
			msg = getMsg("On Line");
			break;
		case OFF_LINE:
			msg    = getMsg("Off Line");
			break;
		case DISABLED:
			msg    = getMsg("Locked Off Line");
			break;
		case NOT_INIT:
			msg    = getMsg("Not Initialized");
			break;
		default:
			break;
		}

		state.setText(msg);

		// A locked machine has state DISABLED; the box cannot be changed while the machine is not
		// initialized or the user may not edit.
		lockOffLine.setSelected(data.getState() == DeviceState.DISABLED);
		lockOffLine.setEnabled(canEdit && (data.getState() != DeviceState.NOT_INIT));

		disableKeypad.setSelected(data.getDisableKeypad());

		if (data.getState() == DeviceState.ON_LINE)
		{
			if (!loadAllParameters(id.getId()))
			{
				sendButton.setEnabled(false);
				this.tableModel.setRowCount(0);
			}
		}
		else
		{
			disableKeypad.setEnabled(false);
			sendButton.setEnabled(false);
			this.tableModel.setRowCount(0);
		}

		// A non-negative count selects Days to Log. A negative count means never purge, but the
		// days field still gets a value for when the user switches: the setup value when known,
		// otherwise 30. Example: stored -1 with cycleLogDay 14 shows 14 with Never Purge selected.
		short days = data.getCycleLogDay();

		if (days >= 0)
		{
			purgeDays.setText(String.valueOf(days));
			purgeOptions.setSelectedIndex(1);
		}
		else
		{
			if(cycleLogDay != -1)
			{
				purgeDays.setText(String.valueOf(cycleLogDay));
			}
			else
			{
				purgeDays.setText(String.valueOf(30));
			}

			purgeOptions.setSelectedIndex(0);
		}

		// Runs before the LIW block so the TYPE_SELECT action fired by the combo box refills
		// liwAltSG with WSB ids before one is selected from it below.
		setDeviceType(data.getDeviceType());

		if(data.getDeviceType().isLIW()) {
			liwUseAltSG.setEnabled(true);
			short liwAlternate = data.getLiwAlternate();
			// setSelected on a checkbox fires no action event, so the combo box is enabled by hand
			// here.
			liwUseAltSG.setSelected(liwAlternate > 0);
			if(liwUseAltSG.isSelected()) {

				liwAltSG.setEnabled(true);
				// The alternate is matched by its id as a string, the form the combo box holds.
				liwAltSG.setSelectedItem(String.valueOf(liwAlternate));
			}
		}

		serverField.setText("");
		portField.setText("");

		String ip = data.getIAddress().trim();

		// Any address other than comport counts as a network machine and shows its address and
		// port.
		if (!"comport".equals(ip))
		{
			networkCheckbox.setSelected(true);
			serverField.setText(ip);
			portField.setText(String.valueOf(data.getPort()));
		}
		else
		{
			networkCheckbox.setSelected(false);
		}
	}



	/**
	 * Turns the editing controls and buttons on or off together; the LIW alternate controls are
	 * left to the device type action. The server and port fields follow the flag here, and
	 * keyPressed disables them again after enabling the form.
	 */
	private void enableForm(boolean enable)
	{
		lockOffLine.setEnabled(enable);
		disableKeypad.setEnabled(enable);
		addButton.setEnabled(enable);
		deleteButton.setEnabled(enable);
		clearTotalsButton.setEnabled(enable);


		networkCheckbox.setEnabled(enable);
		setRemoteFieldsVisible(enable);

		purgeOptions.setEnabled(enable);
		purgeDays.setEnabled(enable);
		deviceType.setEnabled(enable);

		sendButton.setEnabled(enable);
	}

	/**
	 * Resets every field to the blank, disabled state of a new form. With unsaved edits on an
	 * editable form the user may save instead: Yes saves through addButton_Clicked, which clears
	 * on success, so this call returns without clearing twice. If that save fails the form is left
	 * as it is.
	 */
	private void clearButton_Clicked()
	{
		if (changesMade && canEdit)
		{
			int ans = G2Client.showMessage(getMsg("Attention"), getMsg("Save changes before clearing?"),
					getMsg("Yes"),
					getMsg("No"));

			if (ans == 1)
			{
				addButton_Clicked();
				return;
			}

		}

		selectedItem = null;
		idField.setText("");
		descField.setText("");
		state.setText("");

		serverField.setText("");
		portField.setText("");

		lockOffLine.setSelected(false);
		disableKeypad.setSelected(false);
		networkCheckbox.setSelected(false);

		blenderList.clearSelection();

		purgeOptions.setSelectedIndex(0);
		purgeDays.setText("");

		// Selecting index 0 fires the TYPE_SELECT action, which rebuilds liwAltSG with the
		// placeholder alone.
		deviceType.setSelectedIndex(0);

		liwAltSG.setSelectedIndex(0);
		liwAltSG.setEnabled(false);
		liwUseAltSG.setSelected(false);
		liwUseAltSG.setEnabled(false);

		tableModel.setRowCount(0);

		enableForm(false);

		// Focus goes to the id field, where typing starts a new entry.
		idField.requestFocus();
		changesMade = false;
	}

	/**
	 * After the user confirms, asks the server to clear totals for the shown machine; a false
	 * result and a RemoteException both show the same error message.
	 */
	private void clearTotalsButton_Clicked()
	{
		int ret = G2Client.showMessage(getMsg("Attention"),
				getMsg("Although totals may be cleared, it is not necessary."),
				getMsg("Continue"),
				getMsg("Abort"));

		// 2 is the second button, Abort.
		if (ret == 2)
		{
			return;
		}

		short bid = (short)idField.toLong();

		MachineItem item = blenderList.getSelectedValue();

		// Proceeds only when the id in the field matches the selected list entry, so a different
		// id typed over a selection is not cleared.
		if (item == null || bid != item.key.getId())
		{
			return;
		}

		try
		{
			if (!connection.server.clearTotals(connection.clientId, bid))
			{
				G2Client.showMessage(getMsg("Attention"), getMsg("Error clearing totals."), getMsg("Close"));
			}
		}
		catch (RemoteException fail)
		{
			System.err.println("BlenderEdit:clearTotalsButton_Clicked");
			fail.printStackTrace();

			G2Client.showMessage(getMsg("Attention"), getMsg("Error clearing totals."), getMsg("Close"));
		}
	}

	/**
	 * Reacts to modifications only. Code 0 refreshes the form from the machine list when it shows
	 * the changed id; code 7 with setup key 19 updates the default purge days; code 10001 recolors
	 * the Configuration tab for keys 2000000 and 2000020.
	 */
	@Override
	public final void databaseActionPerformed(DatabaseAction da)
	{
		if (!da.getMethod().isModification())
		{
			return;
		}
		if (da.getDatabaseCode() == 0)
		{
			BlenderKey key = (BlenderKey) da.getKey();

			// Compared as text, so the refresh happens whenever the id field shows this id, typed
			// or selected.
			if (idField.getText().trim().equals(String.valueOf(key.getId()).trim()))
			{
				MachineItem item = machineModel.find(key.getId());
				if(item != null) {
					fillForm(item);
				}
			}
		}
		else if (da.getDatabaseCode() == 7)
		{
			SetupKey  key  = (SetupKey)da.getKey();
			SetupData data = (SetupData)da.getData();

			if (key.getId() == 19)
			{
				int temp = data.getInt();

				// Unchanged values and -1 are ignored, and the days field is updated only on an
				// empty form so a shown machine's own setting is not overwritten.
				if (temp != cycleLogDay && temp != -1)
				{
					cycleLogDay = (short) temp;

					if (idField.getText().trim().isEmpty())
					{
						purgeDays.setText(String.valueOf(temp));
					}
				}
			}
		}
		else if (da.getDatabaseCode() == 10001)
		{
			SetupKey key   = (SetupKey)da.getKey();
			SetupData data = (SetupData)da.getData();

			// Component 0 of the tabbed pane is the Configuration panel.
			if (key.getId() == 2000000)
			{
				((JTabbedPane) getContentPane()).getComponentAt(0).setBackground(new Color(data.getInt()));
			}
			else if (key.getId() == 2000020)
			{
				((JTabbedPane) getContentPane()).getComponentAt(0).setForeground(new Color(data.getInt()));
			}
		}
	}

	/**
	 * Deletes the selected machine after confirmation, unless the id field no longer matches the
	 * selection or the machine's tag 5 names a line that LineList finds. A zero result clears the
	 * form; any other result shows an error.
	 */
	private void deleteButton_Clicked()
	{
		if (G2Client.showMessage(getMsg("Warning"),
				getMsg("Item about to be deleted.") + " " + getMsg("Are you sure?"),
				" " + getMsg("Yes") + " ",
				" " + getMsg("No") + " ") != 1)
		{
			return;
		}

		try
		{
			MachineItem key = blenderList.getSelectedValue();

			short bid = (short)idField.toLong();

			if (key == null || bid != key.key.getId())
			{
				return;
			}

			// An empty tag skips the line lookup and allows the delete.
			String tag = key.data.getTagValue(5).trim();

			if(!tag.isEmpty() && LineList.get().find(tag) != null)
			{
				G2Client.showMessage(getMsg("Attention"), getMsg("Can't delete an ID which is part of a line.") + ".", getMsg("Okay"));
			}
			else
			{
				BlenderKey id = key.key.copy();
				BlenderData data = key.data.copy();

				// Uses database code 0, the same code databaseActionPerformed handles for machine
				// changes.
				RemoteRecord rec = connection.remoteRequest(0, DatabaseMethod.DELETE, id, data);
				if (rec.result != 0)
				{
					G2Client.showMessage(getMsg("Attention"), getMsg("Error deleting item."), getMsg("Okay"));
				}
				else
				{
					clearButton_Clicked();
				}
			}
		}
		catch (RemoteException fail)
		{
			System.err.println("(BlenderEdit:deleteButton_Clicked):");
			fail.printStackTrace();
		}
	}

	/**
	 * Refills the table from the server's ShadowBlender for the id, one row per non-empty
	 * parameter name with its value. A null blender leaves the table empty; a RemoteException
	 * leaves the rows added before it.
	 */
	private boolean loadAllParameters(short id)
	{
		tableModel.setRowCount(0);

		try
		{
			ShadowBlender blender = connection.server.getShadowBlender(connection.clientId, id);

			if (blender != null)
			{
				for (String name : blender.getPNames())
				{
					if(name.length() != 0) {
						// Rows start unflagged so nothing is sent until the user ticks a row.
						tableModel.addRow(new Object[]{name, blender.getPValue(name), Boolean.FALSE});
					}
				}
			}
		}
		catch (RemoteException fail) {}

		return true;
	}

	/**
	 * Enables or disables the server and port labels and fields; they stay visible either way.
	 */
	private void setRemoteFieldsVisible(boolean flag)
	{
		serverLabel.setEnabled(flag);
		serverField.setEnabled(flag);

		portLabel.setEnabled(flag);
		portField.setEnabled(flag);
	}

	/**
	 * Clears the form, stores the connection and, when it is valid, reads the edit permission,
	 * attaches the shared machine list as the list model and fetches the default purge days. With
	 * an invalid connection, canEdit and the list model keep their previous values.
	 */
	@Override
	public final void setRemoteServer(ServerConnection connection)
	{
		clearButton_Clicked();

		this.connection = connection;

		if (this.connection.isValid())
		{

			canEdit = G2Client.get().canUserEdit();

			machineModel = MachineList.get();
			blenderList.setModel(machineModel);

			cycleLogDay = getCycleLogDay();
		}
	}

	/**
	 * Ignores a box that is disabled, so it cannot mark the form changed.
	 */
	private void lockOffLineChecked()
	{
		if (lockOffLine.isEnabled())
		{
			changesMade = true;
		}
	}

	private void disableKeypadChecked()
	{
		if (disableKeypad.isEnabled())
		{
			changesMade = true;
		}
	}

	/**
	 * Selects the entry whose device equals value, or index 0, the placeholder, when none matches;
	 * the selection fires the TYPE_SELECT action.
	 */
	private void setDeviceType(DeviceType value)
	{
		int idx = 0;

		for(int x = 0; x < deviceType.getItemCount(); x++)
		{
			DeviceTypeItem it = deviceType.getItemAt(x);
			if(it.device == value)
			{
				idx = x;
				break;
			}

		}

		deviceType.setSelectedIndex(idx);
	}

	//--------------------------------------------------------------------------
	//--------------- BEGIN IMPLEMENTATION OF KEYLISTENER METHODS --------------
	//--------------------------------------------------------------------------
	@Override
	public void keyReleased(KeyEvent evt)
	{

	}

	@Override
	public void keyTyped(KeyEvent evt)
	{

	}

	/**
	 * Ignored when the user may not edit. A key in the id field starts a new or updated entry: the
	 * form is enabled, purge and type defaults are filled, and delete, send, clear totals and the
	 * network fields are disabled since the typed id may not match a stored machine. Enter on a
	 * checkbox marks changes only if it is enabled; any other key elsewhere marks changes.
	 */
	@Override
	public void keyPressed(KeyEvent evt)
	{

		if (!canEdit)
		{
			return;
		}

		Component c = evt.getComponent();

		if (c == idField)
		{
			changesMade = true;
			enableForm(true);
			// Example: a known setup value of 14 gives 14 days with Days to Log; without one, 30
			// days with Never Purge.
			if (cycleLogDay != -1)
			{
				purgeDays.setText(String.valueOf(cycleLogDay));
				purgeOptions.setSelectedIndex(1);
			}
			else
			{
				purgeDays.setText(String.valueOf(30));
				purgeOptions.setSelectedIndex(0);
			}

			// Keeps a type already chosen; only the placeholder is replaced.
			if(this.deviceType.getSelectedIndex() <= 0) {
				setDeviceType(DeviceType.WSB12_4);
			}

			deleteButton.setEnabled(false);
			sendButton.setEnabled(false);
			clearTotalsButton.setEnabled(false);
			setRemoteFieldsVisible(false);
		}
		else if (evt.getKeyCode() == KeyEvent.VK_ENTER)
		{
			if (c == lockOffLine)
			{
				lockOffLineChecked();
			}
			else if (c == disableKeypad)
			{
				disableKeypadChecked();
			}
		}
		else
		{
			changesMade = true;
		}
	}

	//--------------------------------------------------------------------------
	//--------------- END IMPLEMENTATION OF KEYLISTENER METHODS ----------------
	//--------------------------------------------------------------------------

	//--------------------------------------------------------------------------
	//--------------- BEGIN IMPLEMENTATION OF MOUSELISTENER METHODS -------------
	//--------------------------------------------------------------------------
	@Override
	public void mouseEntered(MouseEvent e) {}
	@Override
	public void mouseExited(MouseEvent e) {}
	@Override
	public void mousePressed(MouseEvent e) {}
	@Override
	public void mouseClicked(MouseEvent e) {}
	/**
	 * Only the lock and keypad checkboxes register this listener; the wait cursor shows while
	 * their change check runs.
	 */
	@Override
	public void mouseReleased(MouseEvent e)
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		Component c = e.getComponent();

		if (c == lockOffLine)
		{
			lockOffLineChecked();
		}
		else if (c == disableKeypad)
		{
			disableKeypadChecked();
		}
		setCursor(Cursor.getDefaultCursor());
	}
	//--------------------------------------------------------------------------
	//--------------- END IMPLEMENTATION OF MOUSELISTENER METHODS --------------
	//--------------------------------------------------------------------------

	private short getCycleLogDay()
	{
		// Reads setup key 19 through database code 7; 30 is returned when the request throws or
		// its result is nonzero. A server value of -1 passes through, which callers treat as
		// unknown.
		short days = 30;

		try
		{
			SetupKey key = new SetupKey(19);

			SetupData data = new SetupData();


			RemoteRecord record = connection.remoteRequest(7, DatabaseMethod.GET, key, data);
			if (record.result == 0)
			{
				SetupData rdata = (SetupData) record.data;
				days = rdata.getShort();
			}
		}
		catch (RemoteException err)
		{
			System.err.println("(BlenderEdit:getCycleLogDay):");
			err.printStackTrace();
		}

		return days;
	}

	//--------------------------------------------------------------------------
	//--------- BEGIN IMPLEMENTATION OF ACTIONLISTENER METHODS -----------------
	//--------------------------------------------------------------------------

	@Override
	public void actionPerformed(ActionEvent e)
	{

		// Dispatches on the action command set in the constructor, with the wait cursor shown
		// while the handler runs.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		final String event = e.getActionCommand();

		if (UPDATE_PARAMS.equals(event))
		{
			this.sendButton_Clicked();
		}
		else if (CLEAR.equals(event))
		{
			this.clearButton_Clicked();
		}
		else if (CLEAR_TOTALS.equals(event))
		{
			this.clearTotalsButton_Clicked();
		}
		else if (ADD.equals(event))
		{
			this.addButton_Clicked();
		}
		else if (DELETE.equals(event))
		{
			this.deleteButton_Clicked();
		}
		else if (TREND_PURGE.equals(event))
		{
			// Only Days to Log, index 1, allows typing a day count.
			int pos = this.purgeOptions.getSelectedIndex();

			this.purgeDays.setEnabled(pos == 1);

		}
		else if (ENABLE_NET.equals(event))
		{
			setRemoteFieldsVisible(networkCheckbox.isSelected());
		}
		else if(TYPE_SELECT.equals(event)) {
			// Rebuilds the alternate list on each type change: the placeholder first, then for an
			// LIW type the id of every WSB machine in the list model, in list order. Other types
			// get the placeholder alone and a disabled checkbox.
			boolean show = false;
			if(deviceType.getSelectedIndex() > 0) {

				DeviceType type = deviceType.getItemAt(deviceType.getSelectedIndex()).device;
				show = type.isLIW();
			}

			liwAltSG.removeAllItems();
			liwAltSG.addItem("<WSB ID>");

			if(show) {
				int machines = machineModel.getSize();
				for(int x = 0; x < machines; x++) {
					MachineItem machine = machineModel.getElementAt(x);

					if(machine.data.isWSB()) {
						liwAltSG.addItem(String.valueOf(machine.key.getId()));
					}
				}
			}

			liwUseAltSG.setEnabled(show);
			// Keeps the combo box's enabled state in step with the checkbox, which this handler
			// does not change.
			liwAltSG.setEnabled(liwUseAltSG.isSelected());

		}
		else if(USE_LIW_ALT.equals(event)) {
			liwAltSG.setEnabled(liwUseAltSG.isSelected());
			// Each toggle resets the choice to the placeholder, so after ticking the box an id
			// must be picked before Add/Update stores one.
			liwAltSG.setSelectedIndex(0);
		}
		this.setCursor(Cursor.getDefaultCursor());
	}
	//--------------------------------------------------------------------------
	//--------- END IMPLEMENTATION OF ACTIONLISTENER METHODS -------------------
	//--------------------------------------------------------------------------

	@Override
	public void valueChanged(ListSelectionEvent evt)
	{
		// Skips intermediate events while the selection is still changing.
		if (evt.getValueIsAdjusting()) return;

		// clearSelection also fires this event with no selection, which is skipped here.
		if(blenderList.getSelectedIndex() >= 0)
		{
			blenderListSelected();

		}

	}

	/**
	 * Reuses one opaque, centered label for every name cell, copying the table's selection or
	 * normal colors and its font. The tooltip comes from the tooltips map by parameter name; a
	 * name without an entry gets a null tooltip, so none shows.
	 */
	private final class ParamCellRenderer implements TableCellRenderer
	{
		private final JLabel comp;
		private ParamCellRenderer()
		{

			comp = new JLabel("", SwingConstants.CENTER);
			comp.setOpaque(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{

			if (isSelected)
			{
				comp.setForeground(table.getSelectionForeground());
				comp.setBackground(table.getSelectionBackground());
			}
			else
			{
				comp.setForeground(table.getForeground());
				comp.setBackground(table.getBackground());
			}

			comp.setFont(table.getFont());
			comp.setText(value.toString());
			comp.setToolTipText(tooltips.get(value.toString()));

			return comp;
		}

	}

	/**
	 * Pairs a DeviceType with its translated label; toString supplies the text the combo box
	 * shows.
	 */
	private final static class DeviceTypeItem
	{
		final String text;
		final DeviceType device;

		DeviceTypeItem(DeviceType device, String text)
		{
			this.device = device;
			this.text = text;
		}

		@Override
		public String toString()
		{
			return this.text;
		}
	}

	/**
	 * Maps parameter names to translated help text; filled once by createTooltips and read by
	 * ParamCellRenderer. Field initializers run before the constructor body, so the map exists
	 * when the constructor calls createTooltips.
	 */
	private final HashMap<String, String> tooltips = new HashMap<>(256);

	/**
	 * Fills the map with fixed entries, then with entries for each of the components 1 to 12.
	 */
	private void createTooltips()
	{
		HashMap<String, String> tips = this.tooltips;

		tips.put("FLG", getMsg("Turns on the RECIPE, BATCH, FAST, and TAG keys."));
		tips.put("TH", getMsg("The highest acceptable TARE weights for blend cycle to start."));
		tips.put("MIX", getMsg("MIX TIME"));
		tips.put("JOG", getMsg("JOG count"));
		tips.put("FCV", getMsg("TIME the Flow Control valve delays before opening"));
		tips.put("DTI", getMsg("Weigh bin dump TIME at end of cycle."));
		tips.put("KDF", getMsg("Maximum variation in GRAMS between two consecutive weight"));
		tips.put("WDF", getMsg("readings for reading to be accepted."));
		tips.put("BER", getMsg("Excess GRAM weight before dispense is aborted."));
		tips.put("ROC", getMsg("Helps control regrind usage."));
		tips.put("ROV", getMsg("Helps control regrind usage."));
		tips.put("RHL", getMsg("Helps control regrind usage."));
		tips.put("FUL", getMsg("Full batch weight, determined by weigh bin size."));
		tips.put("MAX", getMsg("Maximum GRAM weight the software will target."));
		tips.put("TL", getMsg("The lowest acceptable TARE weights for blend cycle to start."));
		tips.put("PRT", getMsg("MINUTE interval between automatic print of TOTALS."));
		tips.put("DLY", getMsg("Delay before cycle start."));
		tips.put("PRC", getMsg("Maximum allowable PERCENT rate change per cycle."));
		tips.put("STL", getMsg("Dispense settle TIME before a weight reading is taken."));
		tips.put("LCL", getMsg("LOAD CELL limits, low slope, high slope, frequency, zero."));
		tips.put("LCH", getMsg("DO NOT CHANGE except for different weight load cells."));
		tips.put("LCF", getMsg("DO NOT CHANGE except for different weight load cells."));
		tips.put("LCZ", getMsg("DO NOT CHANGE except for different weight load cells."));
		tips.put("DS1", getMsg("Thumbwheel switch override setting."));
		tips.put("DS2", getMsg("Thumbwheel switch override setting."));
		tips.put("XCV", getMsg("Extrusion control voltage output value."));
		tips.put("XRC", getMsg("Rate of change of XCV value."));
		tips.put("TCV", getMsg("Takeoff equipment voltage output value."));
		tips.put("TRC", getMsg("Rate of change of TCV value."));
		tips.put("XTP", getMsg("Trip point to force a correction."));
		tips.put("XAL", getMsg("Percentage adjustment limit."));
		tips.put("XUL", getMsg("Voltage adjustment limit."));
		tips.put("MPO", getMsg("For air drive reciprocating mix motor."));
		tips.put("SCR", getMsg("Special customer request."));
		tips.put("BCR", getMsg("Use only for blender with BAR CODE reader input."));
		tips.put("CDL", getMsg("Yield control-extrusion control."));
		tips.put("AAL", getMsg("Last digit = number of retries before ALARM."));
		tips.put("RAL", getMsg("Last digit = number of retries before ALARM."));
		tips.put("NAL", getMsg("Last digit = number of retries before ALARM."));
		tips.put("CAL", getMsg("Last digit = number of retries before ALARM."));
		tips.put("CXT", getMsg("Move decimal left on color and additive settings."));
		tips.put("AXT", getMsg("Move decimal left on color and additive settings."));
		tips.put("RSE", getMsg("Upper SETTING limits for thumbwheels. Settings greater than limit are held to limit."));
		tips.put("CSE", getMsg("Upper SETTING limits for thumbwheels. Settings greater than limit are held to limit."));
		tips.put("ASE", getMsg("Upper SETTING limits for thumbwheels. Settings greater than limit are held to limit."));
		tips.put("RWT", getMsg(" WT/TI = the rate that will be used for calculating the next dispense time."));
		tips.put("CWT", getMsg(" WT/TI = the rate that will be used for calculating the next dispense time."));
		tips.put("AWT", getMsg(" WT/TI = the rate that will be used for calculating the next dispense time."));
		tips.put("NWT", getMsg(" WT/TI = the rate that will be used for calculating the next dispense time."));
		tips.put("RTI", getMsg(" WT/TI = the rate that will be used for calculating the next dispense time."));
		tips.put("CTI", getMsg(" WT/TI = the rate that will be used for calculating the next dispense time."));
		tips.put("ATI", getMsg(" WT/TI = the rate that will be used for calculating the next dispense time."));
		tips.put("NTI", getMsg(" WT/TI = the rate that will be used for calculating the next dispense time."));
		tips.put("RMI", getMsg("Minimum valid dump rate GRAMS/sec."));
		tips.put("CMI", getMsg("Minimum valid dump rate GRAMS/sec."));
		tips.put("AMI", getMsg("Minimum valid dump rate GRAMS/sec."));
		tips.put("NMI", getMsg("Minimum valid dump rate GRAMS/sec."));
		tips.put("RNC", getMsg("Allowable GRAM error within which NO correction is made."));
		tips.put("CNC", getMsg("Allowable GRAM error within which NO correction is made."));
		tips.put("ANC", getMsg("Allowable GRAM error within which NO correction is made."));
		tips.put("NNC", getMsg("Allowable GRAM error within which NO correction is made."));
		tips.put("RPT", getMsg("Reduce the target of the first try dispense."));
		tips.put("CPT", getMsg("Reduce the target of the first try dispense."));
		tips.put("APT", getMsg("Reduce the target of the first try dispense."));
		tips.put("NPT", getMsg("Reduce the target of the first try dispense."));
		tips.put("RRP", getMsg("PERCENT shortage error that will force a retry."));
		tips.put("CRP", getMsg("PERCENT shortage error that will force a retry."));
		tips.put("ARP", getMsg("PERCENT shortage error that will force a retry."));
		tips.put("NRP", getMsg("PERCENT shortage error that will force a retry."));
		tips.put("RRD", getMsg("GRAM weight shortage error that will force a retry."));
		tips.put("CRD", getMsg("GRAM weight shortage error that will force a retry."));
		tips.put("ARD", getMsg("GRAM weight shortage error that will force a retry."));
		tips.put("NRD", getMsg("GRAM weight shortage error that will force a retry."));
		tips.put("RLA", getMsg("Lag TIME before dispense ACTUALLY starts."));
		tips.put("CLA", getMsg("Lag TIME before dispense ACTUALLY starts."));
		tips.put("ALA", getMsg("Lag TIME before dispense ACTUALLY starts."));
		tips.put("NLA", getMsg("Lag TIME before dispense ACTUALLY starts."));
		tips.put("RPO", getMsg("Pulse rate of MICRO PULSE valves."));
		tips.put("CPO", getMsg("Pulse rate of MICRO PULSE valves."));
		tips.put("APO", getMsg("Pulse rate of MICRO PULSE valves."));
		tips.put("NPO", getMsg("Pulse rate of MICRO PULSE valves."));

		// Components are numbered with one hex digit, so c from 1 to 12 gives prefixes 1 to 9,
		// then A, B and C; c = 11, for example, gives keys such as BTY and BPO. Prefixes A and C
		// repeat some fixed keys above, such as AAL or CXT, which are overwritten with the same
		// text.
		for (int c = 1; c <= 12; c++)
		{
			String comp = Integer.toHexString(c).toUpperCase();

			tips.put(comp + "TY", getMsg("DESIGNATES MATERIAL TYPE for the component."));
			tips.put(comp + "CS", getMsg("Thumbwheel assignment or current setting entry."));
			tips.put(comp + "AL", getMsg("Last digit = number of retries before ALARM."));
			tips.put(comp + "XT", getMsg("Move decimal left on color and additive settings."));
			tips.put(comp + "SE", getMsg("Upper SETTING limits for thumbwheels. Settings greater than limit are held to limit."));
			tips.put(comp + "WT", getMsg(" WT/TI = the rate that will be used for calculating the next dispense time."));
			tips.put(comp + "TI", getMsg(" WT/TI = the rate that will be used for calculating the next dispense time."));
			tips.put(comp + "MI", getMsg("Minimum valid dump rate GRAMS/sec."));
			tips.put(comp + "NC", getMsg("Allowable GRAM error within which NO correction is made."));
			tips.put(comp + "PT", getMsg("Reduce the target of the first try dispense."));
			tips.put(comp + "RP", getMsg("PERCENT shortage error that will force a retry."));
			tips.put(comp + "RD", getMsg("GRAM weight shortage error that will force a retry."));
			tips.put(comp + "LA", getMsg("Lag TIME before dispense ACTUALLY starts."));
			tips.put(comp + "PO", getMsg("Pulse rate of MICRO PULSE valves."));
		}
	}

	//--------------------------------------------------------------------------
	// Static Section
	//--------------------------------------------------------------------------

	private static String getMsg(String key)
	{
		// Translates through G2Client.getText with a fixed first argument of 1, using the English
		// text as the key; every label and message in this frame goes through here.
		return G2Client.getText((short) 1, key);
	}
}
