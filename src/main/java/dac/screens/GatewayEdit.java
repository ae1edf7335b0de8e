package dac.screens;

import dac.G2Prefs;
import dac.awt.SizedTextField;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.GatewayData;
import dac.data.GatewayKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.ServerConnection;
import dac.remote.SessionId;
import dac.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Screen designed to manage the configuration of gateway connections and
 * adjust which gateway to connect to.
 * 
 */
public class GatewayEdit extends JInternalFrame implements
		Screen, ListSelectionListener, KeyListener, MouseListener {

	// =================================
	// Static variables
	// =================================
	/** SerializeId - not used */
	private static final long serialVersionUID = -6842212252435494876L;

	/** Prefix used to indicate the default host */
	private static final String PREFIX = "***";

	// =====================================
	// Instance variables
	// =====================================
	/** Top label indicating the connection status */
	private JLabel statusLabel;

	/** List to hold list of hosts */
	private JList<String> localList;

	/** Button used to delete the desired location */
	private JButton deleteButton;

	/** Button used to connect to the selected host */
	private JButton connectButton;

	/** Button that clears the inputs */
	private JButton clearButton;

	/** Button used to add or update a location */
	private JButton addButton;

	/** Checkbox to indicate which host to connect to by default */
	private JCheckBox defaultCheckbox;

	/** Flag used to indicate if the current user has database editing access */
	private boolean canEdit = false;

	/** True if changes have been made to the UI */
	private boolean changesMade;

	/** Address of the gateway */
	private SizedTextField addressField;

	/** Description of the gateway */
	private SizedTextField descField;

	/** Format used to display items on the 2 fields on a single line */
	private final String itemFormat = "%-40s%s";

	// ======================================
	// Constructors
	// ======================================
	/**
	 * <p>
	 * Construct a GUI which is used to manage the server's local host
	 * configurations in order to connect to a different host in the cluster.
	 * </p>
	 * 
	 * <p>
	 * This is an internal frame to be used in the main containter of the G2
	 * Manager application.
	 * </p>
	 * 
	 * @param title
	 *            Title for the window
	 */
	GatewayEdit(final String title) {
		// The four flags make the frame resizable, closable, maximizable and iconifiable.
		super(title, true, true, true, true);

		// Set wait cursor
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Use absolute positioning
		this.getContentPane().setLayout(null);
		this.changesMade = false;

		// Create UI components
		this.addButton = new JButton(getMsg("Add/Update"));
		this.clearButton = new JButton(getMsg("Clear Screen"));
		this.connectButton = new JButton(getMsg("Connect"));
		this.deleteButton = new JButton(getMsg("Delete"));
		this.defaultCheckbox = new JCheckBox(getMsg("Default host"));
		final JLabel addressLabel = new JLabel(getMsg("I.P. Address"));
		final JLabel descLabel = new JLabel(getMsg("Description"));
		final JLabel listLabel = new JLabel(getMsg("G2 Server Locations"));
		this.statusLabel = new JLabel(getMsg("Currently not connected."));
		// The label must be opaque, or the background set below would not be painted.
		this.statusLabel.setOpaque(true);
		this.localList = new JList<>(new DefaultListModel<String>());
		// Single selection keeps the two input fields tied to exactly one row.
		this.localList.getSelectionModel().setSelectionMode(
				ListSelectionModel.SINGLE_SELECTION);
		this.localList.getSelectionModel().addListSelectionListener(this);
		JScrollPane scrollPane = new JScrollPane(this.localList);
		this.addressField = new SizedTextField(40);
		this.descField = new SizedTextField(80);

		// Set component bounds
		this.addButton.setBounds(10, 350, 160, 24);
		this.clearButton.setBounds(340, 37, 200, 22);
		this.connectButton.setBounds(380, 350, 160, 24);
		this.deleteButton.setBounds(200, 350, 150, 24);
		this.addressField.setBounds(135, 32, 180, 33);
		this.descField.setBounds(135, 66, 405, 33);
		this.defaultCheckbox.setOpaque(false);
		addressLabel.setBounds(10, 36, 100, 24);
		descLabel.setBounds(10, 70, 120, 24);
		this.defaultCheckbox.setBounds(10, 94, 120, 30);
		listLabel.setBounds(10, 138, 200, 24);
		this.statusLabel.setBounds(10, 6, 500, 24);
		scrollPane.setBounds(10, 162, 530, 175);

		// Set initial status
		this.deleteButton.setEnabled(false);

		// Set fonts
		this.addButton.setFont(G2Prefs.BUTTON_FONT);
		this.clearButton.setFont(G2Prefs.BUTTON_FONT);
		this.connectButton.setFont(G2Prefs.BUTTON_FONT);
		this.deleteButton.setFont(G2Prefs.BUTTON_FONT);
		addressLabel.setFont(G2Prefs.LABEL_FONT);
		descLabel.setFont(G2Prefs.LABEL_FONT);
		this.defaultCheckbox.setFont(G2Prefs.CHECKBOX_FONT);
		listLabel.setFont(G2Prefs.LABEL_FONT);
		this.statusLabel.setFont(G2Prefs.LABEL_FONT);
		this.addressField.setFont(G2Prefs.FIELD_FONT);
		this.descField.setFont(G2Prefs.FIELD_FONT);
		this.localList.setFont(G2Prefs.LIST_FONT);

		// Get the background, foreground and status colors
		final Color[] colors = G2Client.get().getColors(
				new int[] { 2000005, 2000025, 2000040 },
				new int[] { SetupData.GATEWAY_BG, SetupData.GATEWAY_FG, 0 });

		// Apply the colors from the database
		this.getContentPane().setBackground(colors[0]);
		// colors is read in the order of the requested ids: background, foreground, status text.
		this.getContentPane().setForeground(colors[1]);
		// The status label shares the pane background and takes only its text color from the
		// status id.
		this.statusLabel.setBackground(this.getContentPane().getBackground());
		this.statusLabel.setForeground(colors[2]);

		// Add components to the content pane
		this.getContentPane().add(this.addButton);
		this.getContentPane().add(this.clearButton);
		this.getContentPane().add(this.connectButton);
		this.getContentPane().add(this.deleteButton);
		this.getContentPane().add(this.addressField);
		this.getContentPane().add(this.descField);
		this.getContentPane().add(addressLabel);
		this.getContentPane().add(descLabel);
		this.getContentPane().add(this.defaultCheckbox);
		this.getContentPane().add(listLabel);
		this.getContentPane().add(this.statusLabel);
		this.getContentPane().add(scrollPane);

		// Set colors on our controls
		addressLabel.setForeground(this.getContentPane().getForeground());
		descLabel.setForeground(this.getContentPane().getForeground());
		this.defaultCheckbox.setForeground(this.getContentPane().getForeground());
		listLabel.setForeground(this.getContentPane().getForeground());
		this.defaultCheckbox.setBackground(this.getBackground());

		// Add listeners
		this.addButton.addKeyListener(this);
		this.clearButton.addKeyListener(this);
		this.connectButton.addKeyListener(this);
		this.deleteButton.addKeyListener(this);
		this.addressField.addKeyListener(this);
		this.descField.addKeyListener(this);
		this.addressField.addMouseListener(this);
		this.descField.addMouseListener(this);
		this.addButton.addMouseListener(this);
		this.clearButton.addMouseListener(this);
		this.connectButton.addMouseListener(this);
		this.deleteButton.addMouseListener(this);
		// This registration is what routes color changes to databaseActionPerformed.
		G2Client.get().addDatabaseListener(this);

		// Set dimensions
		this.setSize(500, 410);

		// Populate the list of local hosts
		loadLocalGateways();
		// The list and status are loaded before the wait cursor is removed.
		updateConnectStatus();

		// Restore default cursor
		this.setCursor(Cursor.getDefaultCursor());
	}

	// ====================================
	// Private methods
	// ====================================
	/**
	 * <p>
	 * Update the local database with the values from the UI.
	 * </p>
	 * 
	 * @return Returns {@code true} if the operation was successful, otherwise
	 *         {@code false}
	 */
	private boolean addButton_Clicked() {

		// Set operating variables
		boolean returnValue = true;
		String address = "";
		String location = "";

		// An address is required
		if (this.addressField.getText().trim().length() == 0) {
			G2Client.showMessage(getMsg("Attention"),
					getMsg("You must enter an address."), getMsg("Okay"));
			return false;
		} else {
			address = this.addressField.getText().trim();
		}
		location = this.descField.getText().trim();

		// Write the information to the database
		final G2Client client = G2Client.get();
		final GatewayKey key = new GatewayKey(address);
		final GatewayData data = new GatewayData();
		data.setDesc(location);
		if (client.localRequest(10000,
				DatabaseMethod.WRITE, key, data) != 0) {
			G2Client.showMessage(getMsg("Attention"),
					getMsg("Error adding/updating item."), getMsg("Okay"));
			return false;
		}

		// Default host setting depends on whether the user changed the
		// default host flag.
		this.changesMade = false;
		// changesMade was cleared just above, so the clearButton_Clicked calls below do not prompt
		// to save and re-enter this method.
		final int index = this.localList.getSelectedIndex();

		// Address is already the default host and stays so; only the list
		// entry needs to be refreshed.
		if (getHostName().equals(address) && this.defaultCheckbox.isSelected()) {

			// If index is a legitimate index, delete that item
			if (index != -1) {
				((DefaultListModel<String>) this.localList.getModel())
						.removeElementAt(index);
			}
			Util.addItem(this.localList, GatewayEdit.PREFIX
					+ String.format(this.itemFormat, address, location),
					40);
			// The row keeps its prefix because the address stays the default host.
			clearButton_Clicked();
			return true;
		} else if (getHostName().equals(address)
				&& !this.defaultCheckbox.isSelected()) {

			// Need to delete host address in the local database
			final SetupKey setupKey = new SetupKey(20);
			final SetupData setupData = new SetupData();
			setupData.setS(address);
			// Clearing the default flag on the current default host removes the setup entry under
			// key 20. That entry is the one getHostName reads.
			returnValue = client.localRequest(10001,
					DatabaseMethod.DELETE, setupKey, setupData) == 0;

			// Update list UI
			if (index != -1) {
				((DefaultListModel<String>) this.localList.getModel())
						.removeElementAt(index);
			}
			if (!returnValue) {
				// If the setup delete fails, the row is still re-added without the prefix and
				// false is returned.
				Util.addItem(this.localList,
						String.format(this.itemFormat, address, location),
						40);
				clearButton_Clicked();
				return false;
			}
		} else if (!getHostName().equals(address)
				&& this.defaultCheckbox.isSelected()) {

			// User changed default host, set value in local database
			final SetupKey setupKey = new SetupKey(20);
			final SetupData setupData = new SetupData();
			setupData.setS(address);
			if (client.localRequest(10001,
					DatabaseMethod.WRITE, setupKey, setupData) == 0) {

				// Update list UI
				if (index != -1) {
					((DefaultListModel<String>) this.localList.getModel())
							.removeElementAt(index);
				}
				// The selected row was removed first, so this scan finds any other row still
				// marked as default. It removes that row and re-adds it without the prefix, which
				// leaves only one prefixed row. The loop stops right after the removal, so the
				// stale size is never used.
				final int size = this.localList.getModel().getSize();
				for (int i = 0; i < size; i++) {
					final String value = this.localList.getModel()
							.getElementAt(i);
					if (value.startsWith(GatewayEdit.PREFIX)) {
						((DefaultListModel<String>) this.localList.getModel())
								.removeElementAt(i);
						Util.addItem(this.localList,
								value.substring(GatewayEdit.PREFIX.length()),
								40);
						break;
					}
				}
				Util.addItem(this.localList, GatewayEdit.PREFIX
						+ String.format(this.itemFormat, address, location),
						40);
				clearButton_Clicked();
				return true;
			} else {
				// If writing the new default fails, the list is left unchanged apart from clearing
				// the inputs.
				clearButton_Clicked();
				return false;
			}
		}
		// Reached when the address neither is nor becomes the default host, or after the default
		// host setting was deleted. The row is added without the prefix.
		Util.addItem(this.localList,
				String.format(this.itemFormat, address, location),
				40);

		// Clear screen and return results
		clearButton_Clicked();
		this.changesMade = false;
		return returnValue;
	}

	/**
	 * Action performed when the Clear button is clicked and also called after
	 * updates to the screen to clear the UI.
	 */
	private void clearButton_Clicked() {

		// Save changes if specified
		if (this.changesMade
				&& G2Client.showMessage(getMsg("Attention"),
						getMsg("Save changes before clearing?"),
						getMsg("Yes"), getMsg("No")) == 1) {
			// Saving replaces clearing here. addButton_Clicked clears the fields itself on its
			// success paths. It returns before clearing when the address is empty.
			this.addButton_Clicked();
			return;
		}

		// Clear out screen inputs
		this.addressField.setText("");
		this.descField.setText("");
		this.defaultCheckbox.setSelected(false);
		this.localList.clearSelection();
		this.changesMade = false;
		// With no row selected, Delete stays off until a row is picked again.
		this.deleteButton.setEnabled(false);
		this.addressField.requestFocus();
	}

	/**
	 * Action that occurs when the connect button is clicked. This method will
	 * use the currently defined address to connect to a gateway of choice.
	 */
	private void connectButton_Clicked() {

		String newServerName = "";

		// Without a selection, an empty server name is used
		if (this.localList.getSelectedIndex() >= 0) {
			// The address is used only while a row is selected. Otherwise an empty name is passed
			// to connectToGateway.
			newServerName = this.addressField.getText().trim();
		}

		// Check if the new server is currently the connected server
		final String currentServerName = G2Client.get()
				.getRemoteServerName();
		// The comparison ignores case. It is skipped when there is no current connection, so
		// connecting with an empty name is never short-circuited.
		if (currentServerName != null
				&& !currentServerName.trim().equals("")
				&& currentServerName.trim()
						.equalsIgnoreCase(newServerName)) {
			return;
		}

		// Connect to gateway and adjust status message
		G2Client.connectToGateway(newServerName);
		updateConnectStatus();
		clearButton_Clicked();
	}

	/**
	 * Update the connection status of the top label.
	 */
	final void updateConnectStatus() {

		final String address = G2Client.get().getRemoteServerName();
		if (address == null || "".equals(address.trim())) {
			this.statusLabel.setText(getMsg("Currently not connected."));
		} else {
			this.statusLabel
					.setText(getMsg("Currently connected to") + ": "
							+ address.trim());
		}
	}

	/**
	 * <p>
	 * Method invoked whenever a database action occurs in the application.
	 * </p>
	 * 
	 * <p>
	 * This method will detect updates to this screen's colors and update the
	 * UI accordingly.
	 * </p>
	 * 
	 * @param action
	 *            DatabaseAction object that encapsulates the key and data of the
	 *            update action
	 */
	@Override
	public final void databaseActionPerformed(final DatabaseAction action) {

		// Only update methods on database 10001 are handled, and the casts below assume that
		// database uses SetupKey and SetupData. The ids match the background and foreground ids
		// requested in the constructor. The status text color is not refreshed here.
		if (action.getDatabaseCode() != 10001
				|| !action.getMethod().isUpdate()) {
			return;
		}

		final SetupKey key = (SetupKey) action.getKey();
		final SetupData data = (SetupData) action.getData();
		if (key.getId() == 2000005) {
			getContentPane().setBackground(new Color(data.getInt()));
		} else if (key.getId() == 2000025) {
			getContentPane().setForeground(new Color(data.getInt()));
		}
	}

	/**
	 * Method that is invoked when the delete button is pressed.
	 */
	private void deleteButton_Clicked() {

		// Display warning
		if (G2Client.showMessage(
				getMsg("Warning"), getMsg("Item about to be deleted. Are you sure?"),
				getMsg("Yes"), getMsg("No")) != 1) {
			return;
		}

		// Get index, and if it is not a legitimate index, return
		final int index = this.localList.getSelectedIndex();
		// The confirmation is asked before the selection is checked. With no selection, answering
		// Yes does nothing.
		if (index < 0) {
			return;
		}

		// Delete value based on item information
		final String address = this.addressField.getText().trim();
		final GatewayKey key = new GatewayKey(address);
		final GatewayData data = new GatewayData();
		if (G2Client.get().localRequest(10000,
				DatabaseMethod.DELETE, key, data) != 0) {
			G2Client.showMessage(getMsg("Attention"),
					getMsg("Error deleting item."), getMsg("Okay"));
			return;
		}

		// Update UI
		((DefaultListModel<String>) this.localList.getModel())
				.removeElementAt(index);

		// Update local host address
		if (this.defaultCheckbox.isSelected()) {
			final SetupKey setupKey = new SetupKey(20);
			final SetupData setupData = new SetupData();
			// The default host entry is removed only when the checkbox shows this row as default.
			// The result of the request is ignored.
			setupData.setS(address);
			G2Client.get().localRequest(10001,
					DatabaseMethod.DELETE, setupKey, setupData);
		}

		// Clear UI inputs
		clearButton_Clicked();
	}

	/**
	 * This method gets the text for the default host from the local host
	 * database.
	 * 
	 * @return The default host name value to indicate the main server
	 */
	private String getHostName() {

		// Load up from the local database
		final SetupKey key = new SetupKey(20);
		final SetupData data = new SetupData();
		if (G2Client.get().localRequest(10001,
				DatabaseMethod.GET, key, data) == 0) {
			// The stored text is compared with exact equals elsewhere, so an address typed with
			// different case or spacing is not treated as the default host.
			return data.getS();
		} else {
			// Any failed read, including a missing entry, falls back to "localhost".
			return "localhost";
		}
	}

	/**
	 * Initialize the list of local addresses.
	 */
	private void loadLocalGateways() {

		// Clear UI components
		((DefaultListModel<String>) this.localList.getModel()).clear();

		// Operating variables
		final String defaultHost = getHostName();
		final G2Client client = G2Client.get();
		final SessionId sessionId = client
				.openLocalSession(10000);
		try {
			final GatewayKey key = new GatewayKey();
			final GatewayData data = new GatewayData();

			// Add entries to the UI
			int rc = client.localSessionRequest(sessionId,
					10000,
					DatabaseMethod.FIRST, key, data);
			while (rc == 0) {
				final String address = key.getAddress().trim();
				final String description = data.getDesc().trim();
				String item = String.format(this.itemFormat, address,
						description);
				// The row for the default host gets PREFIX in front, so valueChanged and
				// addButton_Clicked can recognise it.
				if (defaultHost.equals(address)) {
					item = GatewayEdit.PREFIX + item;
				}
				Util.addItem(this.localList, item, 40);
				rc = client.localSessionRequest(sessionId,
						10000, DatabaseMethod.NEXT, key,
						data);
			}
		} finally {
			// The session is closed even if reading or formatting an entry throws.
			client.closeLocalSession(sessionId);
		}
	}

	/**
	 * <p>
	 * Set the server to connect to.
	 * </p>
	 * 
	 * <p>
	 * This server will be the source for most data UI, and any actions
	 * performed on the UI that require access to the server will be performed
	 * on the server set here.
	 * </p>
	 * 
	 * @param server
	 *            Server connection object to connect to.
	 */
	@Override
	public final void setRemoteServer(final ServerConnection server) {

		// Clear UI components
		clearButton_Clicked();

		// Set the UI for the connection
		if (server.server != null) {
			// Editing rights are refreshed only when the connection carries a server. Otherwise
			// the Add button keeps its previous state.
			this.canEdit = G2Client.get().canUserEdit();
			this.addButton.setEnabled(this.canEdit);
		}
	}

	/**
	 * <p>
	 * Action performed if the mouse enters one of the UI components on this GUI.
	 * </p>
	 * 
	 * <p>
	 * Currently not used.
	 * </p>
	 * 
	 * @param e
	 *            Mouse event arguments
	 */
	@Override
	public void mouseEntered(final MouseEvent e) {
	}

	/**
	 * <p>
	 * Action performed if the mouse exits one of the UI components on this GUI.
	 * </p>
	 * 
	 * <p>
	 * Currently not used.
	 * </p>
	 * 
	 * @param e
	 *            Mouse event arguments
	 */
	@Override
	public void mouseExited(final MouseEvent e) {
	}

	/**
	 * <p>
	 * Action performed if the mouse is pressed down on one of the UI components
	 * on this GUI.
	 * </p>
	 * 
	 * <p>
	 * Currently not used.
	 * </p>
	 * 
	 * @param e
	 *            Mouse event arguments
	 */
	@Override
	public void mousePressed(final MouseEvent e) {
	}

	/**
	 * <p>
	 * Action performed if the mouse is clicked on one of the UI components
	 * on this GUI.
	 * </p>
	 * 
	 * <p>
	 * Currently not used.
	 * </p>
	 * 
	 * @param e
	 *            Mouse event arguments
	 */
	@Override
	public void mouseClicked(final MouseEvent e) {
	}

	/**
	 * <p>
	 * Action performed if the mouse is pressed then released on one of the UI
	 * components on this GUI.
	 * </p>
	 * 
	 * <p>
	 * This method will then forward the action to the appropriate method on the
	 * action that occurred on the screen.
	 * </p>
	 * 
	 * @param e
	 *            Mouse event arguments
	 */
	@Override
	public void mouseReleased(final MouseEvent e) {

		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		final Component source = e.getComponent();
		// Disabled buttons still deliver mouse events, so add and delete check isEnabled before
		// acting. Clear and Connect are always active.
		if (source == this.addButton && this.addButton.isEnabled()) {
			this.addButton_Clicked();
		} else if (source == this.clearButton) {
			clearButton_Clicked();
		} else if (source == this.deleteButton
				&& this.deleteButton.isEnabled()) {
			deleteButton_Clicked();
		} else if (source == this.connectButton) {
			connectButton_Clicked();
		}

		this.setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * <p>
	 * Action performed after a keypress is released on one of the UI components
	 * on this GUI.
	 * </p>
	 * 
	 * <p>
	 * Currently not used.
	 * </p>
	 * 
	 * @param e
	 *            Key event arguments
	 */
	@Override
	public void keyReleased(final KeyEvent e) {
	}

	/**
	 * <p>
	 * Action performed after a keypress is typed on one of the UI components on
	 * this GUI.
	 * </p>
	 * 
	 * <p>
	 * Currently not used.
	 * </p>
	 * 
	 * @param e
	 *            Key event arguments
	 */
	@Override
	public void keyTyped(final KeyEvent e) {
	}

	/**
	 * <p>
	 * Action performed after a keypress is pressed on one of the UI components
	 * on this GUI.
	 * </p>
	 * 
	 * <p>
	 * If the button is enter or space, this key selection will invoke the
	 * appropriate action based on the UI component on which the button was
	 * selected.
	 * </p>
	 * 
	 * @param e
	 *            Key event arguments
	 */
	@Override
	public void keyPressed(final KeyEvent e) {

		// Determine what type of component triggered this action.
		final Component source = e.getComponent();
		// Any key typed in the address or description field means the inputs no longer match the
		// selected row. Delete is disabled because deleteButton_Clicked deletes by the address
		// field text.
		if (source != this.addressField && source != this.descField) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER
					|| e.getKeyCode() == KeyEvent.VK_SPACE) {
				// Enter or space on a focused button acts like a mouse release on it.
				if (source == this.addButton && this.addButton.isEnabled()) {
					this.addButton_Clicked();
				} else if (source == this.clearButton) {
					clearButton_Clicked();
				} else if (source == this.deleteButton
						&& this.deleteButton.isEnabled()) {
					deleteButton_Clicked();
				} else if (source == this.connectButton) {
					connectButton_Clicked();
				} else {
					this.changesMade = true;
				}
			} else { // Keypress is not enter or space
				// Other keys on a button still count as a change, so the next clear or selection
				// will offer to save.
				this.changesMade = true;
			}
		} else { // Keypress occurred on address or description field
			this.changesMade = true;
			this.deleteButton.setEnabled(false);
		}
	}

	/**
	 * Triggers when an item in the list is selected.
	 * 
	 * @param e
	 *            List selection event arguments
	 */
	@Override
	public void valueChanged(final ListSelectionEvent e) {

		// Do not check values while still adjusting
		if (e.getValueIsAdjusting()) {
			return;
		}

		// Get selected value
		String selectedValue = this.localList.getSelectedValue();

		// If it is not a value, it must have been deselected
		if (selectedValue == null) {
			// A null value means the selection was cleared, for example by clearButton_Clicked.
			return;
		}

		// If changes were made, should we continue?
		if (this.changesMade
				&& G2Client.showMessage(getMsg("Attention"), getMsg("Save current changes before continuing?"), getMsg("Yes"), getMsg("No")) == 1) {
			// selectedValue was read before saving. The save clears the selection and may remove
			// and re-add rows, but the fields below are still filled from the row the user picked.
			// If the save fails, the fields keep their current text.
			if (!this.addButton_Clicked()) {
				return;
			}
		}
		if (selectedValue.startsWith(GatewayEdit.PREFIX)) {
			selectedValue = selectedValue.substring(GatewayEdit.PREFIX.length());
			this.defaultCheckbox.setSelected(true);
		} else {
			this.defaultCheckbox.setSelected(false);
		}
		// The address occupies the first 40 padded characters of an item
		this.addressField.setText(selectedValue.substring(0, 40).trim());
		this.descField.setText(selectedValue.substring(40).trim());
		this.changesMade = false;
		// Delete is offered only to users with edit rights and only while the fields match a
		// selected row.
		this.deleteButton.setEnabled(this.canEdit);
	}

	/**
	 * Get the specified message for the form.
	 * 
	 * @param defaultMsg Default message if specified key does not exist
	 * @return Message indicated with the specified key
	 */
	private static String getMsg(final String defaultMsg) {

		// Every caption on this screen is looked up in the same text group. The given text is the
		// default when no entry exists.
		return G2Client.getText((short) 34, defaultMsg);
	}
}
