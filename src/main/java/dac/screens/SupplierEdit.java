/*
 * Provides an editing screen for supplier records, with a form for one supplier and a list of all
 * suppliers, working through a remote server. The list is filled by paging through the supplier
 * database when a connection arrives. It is then kept current by database-action callbacks rather
 * than by the buttons themselves. Selecting a list row fetches that supplier into the form, and
 * Add/Update writes the form back. Delete first scans every general material for the supplier and
 * refuses if one still names it. The changesMade flag is shared by the key, mouse and button
 * handlers, so that unsaved edits prompt before they would be overwritten or cleared.
 */
package dac.screens;

import dac.G2Prefs;
import dac.awt.SizedRealField;
import dac.awt.SizedTextField;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.SetupData;
import dac.data.SupplierData;
import dac.data.SupplierKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

/**
 * Registers itself as key and mouse listener on its own components, so every user action arrives
 * through keyPressed or mouseReleased, which dispatch on the event source.
 */
public class SupplierEdit extends JInternalFrame 
	implements KeyListener, MouseListener, Screen {
	
	private static final long serialVersionUID = 349913721234973590L;
	/**
	 * Both stay null until setRemoteServer supplies a connection, and every request method in the
	 * class reads them.
	 */
	private RemoteServer	remoteServer	= null;
	private RemoteClientId	clientId		= null;

	// screen components
	private boolean changesMade;
	/**
	 * deleteButton starts disabled and is enabled only after a supplier has been loaded from a
	 * list selection.
	 */
	private JButton addButton, clearButton, deleteButton;
	private JList<String> supplierList;
	/**
	 * The three day fields are read by addButton_Clicked even when hasEmergency kept them off the
	 * pane, so their values then come only from a load or a clear.
	 */
	private SizedRealField leadTimeField, shipTimeField, emgShipTimeField;
	private SizedTextField codeField, descField, emailField;
	private JTextArea addressArea;

	
	/**
	 * hasEmergency decides whether the lead, ship and emergency ship day labels and fields are
	 * added to the pane; they are built and listened to either way.
	 */
	SupplierEdit(String title, boolean hasEmergency) { // constructor
		// create the entire screen--screen is typically invisible when created
		// because the top level window is invisible (and screen not added yet)
		super(title, true, true, true, true);
		// The wait cursor is switched back to the default as the last step of the constructor.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); // cursor on
		// With no layout manager, nothing is positioned automatically, which is why every
		// component gets explicit setBounds values below.
		this.getContentPane().setLayout(null); // layout is null
		changesMade = false;
		this.setSize(G2Prefs.SCREENWIDTH, G2Prefs.SCREENHEIGHT);
		
		/*************** Buttons ***************/
		addButton = new JButton(getMsg("Add/Update"));
		clearButton = new JButton(getMsg("Clear Screen"));
		deleteButton = new JButton(getMsg("Delete"));

		/*************** Labels ****************/
		JLabel descLabel = new JLabel(getMsg("Description"));
		JLabel codeLabel = new JLabel(getMsg("Name"));
		JLabel emailLabel = new JLabel(getMsg("Email"));
		JLabel addrLabel = new JLabel(getMsg("Address"));
		JLabel listLabel = new JLabel(getMsg("Supplier List"));
		JLabel leadTimeLabel = new JLabel(getMsg("Lead days"));
		JLabel shipTimeLabel = new JLabel(getMsg("Ship days"));
		JLabel emgShipTimeLabel = new JLabel(getMsg("Emer. Ship days"));

		/*************** Misc. components ****************/
		supplierList = new JList<>(new DefaultListModel<String>());
		JScrollPane suppListScroll = new JScrollPane(supplierList);
		leadTimeField = new SizedRealField(9, 0);
		shipTimeField = new SizedRealField(9, 0);
		emgShipTimeField = new SizedRealField(9, 0);

		/*************** Text fields *********************/
		codeField = new SizedTextField(20);
		descField = new SizedTextField(80);
		emailField = new SizedTextField(256);
		addressArea = new JTextArea("", 3, 80);
		JScrollPane addrScroll = new JScrollPane(addressArea,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		/****** COLORS ********/
		
		int[] cid = { 2000048, 2000055 };
		int[] def = { SetupData.SUPPLIER_BG, SetupData.SUPPLIER_FG };
		// The two ids are paired index by index with the SetupData defaults; c[0] becomes the pane
		// background, and c[1] becomes the pane and label foreground.
		Color[] c = G2Client.get().getColors(cid, def);
		this.getContentPane().setBackground(c[0]);
		this.getContentPane().setForeground(c[1]);
		codeField.setBackground(G2Prefs.FIELD_BG);
		descField.setBackground(G2Prefs.FIELD_BG);
		emailField.setBackground(G2Prefs.FIELD_BG);
		addressArea.setBackground(G2Prefs.FIELD_BG);
		leadTimeField.setBackground(G2Prefs.FIELD_BG);
		shipTimeField.setBackground(G2Prefs.FIELD_BG);
		emgShipTimeField.setBackground(G2Prefs.FIELD_BG);
		supplierList.setBackground(G2Prefs.FIELD_BG);

		/*************************** PlacedComponents *****************************/
		
		clearButton.setBounds(420, 5, 170, 30);
		addButton.setBounds(10, 505, 190, 30);
		deleteButton.setBounds(420, 505, 170, 30);
		codeLabel.setBounds(10, 5, 70, 33);
		descLabel.setBounds(10, 43, 120, 33);
		emailLabel.setBounds(10, 81, 160, 33);
		addrLabel.setBounds(10, 119, 100, 33);
		leadTimeLabel.setBounds(10, 215, 300, 27);
		shipTimeLabel.setBounds(10, 253, 300, 27);
		emgShipTimeLabel.setBounds(10, 291, 300, 27);
		listLabel.setBounds(10, 322, 240, 33);
		codeField.setBounds(180, 5, 160, 33);
		descField.setBounds(180, 43, 410, 33);
		emailField.setBounds(180, 81, 410, 33);
		addrScroll.setBounds(180, 119, 410, 80);
		leadTimeField.setBounds(320, 210, 80, 33);
		shipTimeField.setBounds(320, 248, 80, 33);
		emgShipTimeField.setBounds(320, 286, 80, 33);
		suppListScroll.setBounds(10, 355, 580, 140);

		/************************* Font stuff *********************************/
		supplierList.setEnabled(true);
		addButton.setFont(G2Prefs.BUTTON_FONT);
		clearButton.setFont(G2Prefs.BUTTON_FONT);
		deleteButton.setFont(G2Prefs.BUTTON_FONT);
		codeField.setFont(G2Prefs.FIELD_FONT);
		descField.setFont(G2Prefs.FIELD_FONT);
		emailField.setFont(G2Prefs.FIELD_FONT);
		addressArea.setFont(G2Prefs.FIELD_FONT);
		leadTimeField.setFont(G2Prefs.FIELD_FONT);
		shipTimeField.setFont(G2Prefs.FIELD_FONT);
		emgShipTimeField.setFont(G2Prefs.FIELD_FONT);
		codeLabel.setFont(G2Prefs.LABEL_FONT);
		descLabel.setFont(G2Prefs.LABEL_FONT);
		emailLabel.setFont(G2Prefs.LABEL_FONT);
		addrLabel.setFont(G2Prefs.LABEL_FONT);
		leadTimeLabel.setFont(G2Prefs.LABEL_FONT);
		shipTimeLabel.setFont(G2Prefs.LABEL_FONT);
		emgShipTimeLabel.setFont(G2Prefs.LABEL_FONT);
		listLabel.setFont(G2Prefs.LABEL_FONT);
		supplierList.setFont(G2Prefs.LIST_FONT);
		deleteButton.setEnabled(false);
		codeField.setForeground(G2Prefs.FIELD_FG);
		descField.setForeground(G2Prefs.FIELD_FG);
		emailField.setForeground(G2Prefs.FIELD_FG);
		addressArea.setForeground(G2Prefs.FIELD_FG);
		leadTimeField.setForeground(G2Prefs.FIELD_FG);
		shipTimeField.setForeground(G2Prefs.FIELD_FG);
		emgShipTimeField.setForeground(G2Prefs.FIELD_FG);
		codeLabel.setForeground(c[1]);
		descLabel.setForeground(c[1]);
		emailLabel.setForeground(c[1]);
		addrLabel.setForeground(c[1]);
		leadTimeLabel.setForeground(c[1]);
		shipTimeLabel.setForeground(c[1]);
		emgShipTimeLabel.setForeground(c[1]);
		listLabel.setForeground(c[1]);
		supplierList.setForeground(G2Prefs.FIELD_FG);

		/************** add components to content pane ***************/
		getContentPane().add(codeLabel);
		getContentPane().add(descLabel);
		getContentPane().add(emailLabel);
		getContentPane().add(addrLabel);

		// The day labels and fields are added only together, so the form never shows a field
		// without its label.
		if (hasEmergency) {
			getContentPane().add(leadTimeLabel);
			getContentPane().add(shipTimeLabel);
			getContentPane().add(emgShipTimeLabel);
		}

		getContentPane().add(listLabel);
		getContentPane().add(codeField);
		getContentPane().add(descField);
		getContentPane().add(emailField);
		getContentPane().add(addrScroll);

		if (hasEmergency) {
			getContentPane().add(leadTimeField);
			getContentPane().add(shipTimeField);
			getContentPane().add(emgShipTimeField);
		}

		getContentPane().add(suppListScroll);
		getContentPane().add(addButton);
		getContentPane().add(deleteButton);
		getContentPane().add(clearButton);

		// add listeners for the components
		codeField.addKeyListener(this);
		descField.addKeyListener(this);
		emailField.addKeyListener(this);
		addressArea.addKeyListener(this);
		leadTimeField.addKeyListener(this);
		shipTimeField.addKeyListener(this);
		emgShipTimeField.addKeyListener(this);
		addButton.addKeyListener(this);
		clearButton.addKeyListener(this);
		deleteButton.addKeyListener(this);
		addButton.addMouseListener(this);
		clearButton.addMouseListener(this);
		deleteButton.addMouseListener(this);
		supplierList.addMouseListener(this);
		// The database listener is the only path by which individual entries are added to or
		// removed from supplierList after the initial load.
		G2Client.get().addDatabaseListener(this);

		// cursor off
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

	}

	
	/**
	 * add/update button clicked
	 *
	 */
	private boolean addButton_Clicked() {
		// Returns true only when the WRITE request reports result 0; a blank code, a nonzero
		// result or any exception returns false, which mouseReleased uses to cancel loading
		// another supplier.
		SupplierKey key = new SupplierKey();
		SupplierData data = new SupplierData();
		RemoteRecord record;

		try {
			// The code is trimmed before the check, so a code of only spaces counts as empty and
			// nothing is sent.
			if (codeField.getText().trim().length() == 0) {
				G2Client.showMessage(getMsg("Attention"), 
						getMsg("You must enter a supplier code."), 
						getMsg("Okay"));
				return false;
			}
			key.setCode(codeField.getText().trim());
			data.setDesc(descField.getText().trim());
			data.setEmail(emailField.getText().trim());
			data.setAddress(addressArea.getText().trim());
			data.setLeadTime((int) leadTimeField.toLong());
			data.setShipTime((int) shipTimeField.toLong());
			data.setEmergencyShipTime((int) emgShipTimeField.toLong());

			// The WRITE is used for both adding and updating; the key built from the trimmed code
			// decides which record it lands on.
			record = remoteServer.remoteRequest(clientId,
					12, 
					DatabaseMethod.WRITE, key, data);
			if (record.result == 0) {
				// changesMade is cleared before clearing the form, so clearButton_Clicked does not
				// ask again whether to save.
				changesMade = false;
				clearButton_Clicked();
			} else {
				G2Client.showMessage(getMsg("Attention"), 
						getMsg("Error adding/updating item."), 
						getMsg("Okay"));
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Clear screen button clicked
	 */
	private void clearButton_Clicked() {

		// Show dialog first if there are any changes made on any of the fields
		if (changesMade) {
			// The dialog result 1 is treated as Yes; any other answer discards the edits and falls
			// through to clearing.
			int option = G2Client.showMessage(getMsg("Attention"), 
					getMsg("Save changes before clearing?"), getMsg("Yes"), getMsg("No"));

			if (option == 1) { // yes
				// Returning here leaves the clearing to addButton_Clicked, which clears only when
				// the save succeeds, so a failed save keeps the user's input on screen.
				addButton_Clicked();
				return;
			}
		}
		codeField.setText("");
		descField.setText("");
		emailField.setText("");
		addressArea.setText("");
		leadTimeField.setText("");
		shipTimeField.setText("");
		emgShipTimeField.setText("");
		changesMade = false;

		// Dropping the selection keeps a highlighted row from suggesting that the empty form
		// belongs to it.
		if (supplierList.getSelectedIndex() != -1)
			supplierList.clearSelection();
	}

	/**
	 * databaseActionPerformed
	 */
	@Override
	public final void databaseActionPerformed(DatabaseAction e) {

		// Actions for any database code other than the one used for supplier requests are ignored,
		// so the casts below see only supplier keys and data.
		if (e.getDatabaseCode() != 12)
			return;

		SupplierKey key = (SupplierKey) e.getKey();
		SupplierData data = (SupplierData) e.getData();
		// Any update-type method adds or refreshes the entry; the entry text joins the code and
		// the trimmed description in the same way as loadSupplierList.
		if (e.getMethod().isUpdate()) {

			String element = key.getCode() + data.getDesc().trim();
			Util.addItem(supplierList, element, 20);

		} else if (e.getMethod() == DatabaseMethod.DELETE) {
			// Deletion passes only the trimmed code, since the description is not needed to find
			// the entry.
			Util.deleteItem(supplierList, key.getCode().trim());
		}
	}

	/**
	 * delete button clicked
	 */
	private void deleteButton_Clicked() {
		// The code is read back as the first 20 characters of the entry, matching the width 20
		// passed to Util.addItem.
		String itemSelected = supplierList.getSelectedValue();
		if (itemSelected == null)
			return;
		String supplierCode = itemSelected.substring(0, 20).trim();
		GeneralMaterialKey gmKey = new GeneralMaterialKey();
		GeneralMaterialData gmData = new GeneralMaterialData();
		QueryResult result;

		int option = G2Client.showMessage(getMsg("Warning"), getMsg("Item about to be deleted.") + "  " + 
                getMsg("Are you sure?"), getMsg("Yes"), getMsg("No"));

		try {
				// Deleting needs both a Yes answer and the form's code to equal the selected
				// entry's code, so the record removed is the one displayed; typing in the code
				// field also disables Delete.
				if (option == 1 && (codeField.getText().trim().equals(supplierCode))) {
					// refuse to delete a supplier that is still used by a material
					result = remoteServer.multiRequest(clientId,
							2, 
							new GenericFilter(gmKey, gmData, "material>\"" + 
								gmKey.getCode() + "\"", 100));

					// Pages of up to 100 materials are fetched, each starting after the last key
					// of the previous page, until a request fails or returns an empty page.
					while (result.result == 0 && result.size() > 0) {
						for (G2Record record : (Iterable<G2Record>) result) {

							gmKey = (GeneralMaterialKey) record.key;
							gmData = (GeneralMaterialData) record.data;

							// Each material names up to three suppliers. A match in any slot, for
							// example slot 1 holding the selected code, stops the delete with a
							// message before any DELETE request is sent.
							for (int i = 0; i < 3; i++) {
								if (gmData.getSupplier(i).trim().equals(supplierCode)) {
									G2Client.showMessage(getMsg("Attention"), 
											getMsg("Supplier cannot be deleted since it exists in a material."), 
											getMsg("Okay"));
									return;
								}
							}
						}
						result = remoteServer.multiRequest(clientId,
								2, 
								new GenericFilter(gmKey, gmData, "material>\"" + 
									gmKey.getCode() + "\"", 100));
					}
					SupplierKey key = new SupplierKey();
					SupplierData data = new SupplierData();
					key.setCode(supplierCode);

					// On success the form is cleared; the list entry itself is removed only
					// through databaseActionPerformed.
					if (remoteServer.remoteRequest(clientId,
							12, 
							DatabaseMethod.DELETE, key, data).result == 0) {
						clearButton_Clicked();
					}

					else
						G2Client.showMessage(getMsg("Attention"), 
								getMsg("Error deleting item."), 
								getMsg("Okay"));
				} // if selected yes to delete screen
		} catch (IOException e) {
			System.err.println("(SupplierEdit:deleteButton_Clicked): ");
			e.printStackTrace();
		}

	}

	/**
	 * Load the supplier list from the database
	 */
	private void loadSupplierList() {
		SupplierKey ky = new SupplierKey();
		SupplierData da = new SupplierData();
		QueryResult result;
		
		// The model is emptied first, so a reload after a new connection replaces the list instead
		// of appending duplicates.
		DefaultListModel<String> listModel = (DefaultListModel<String>)supplierList.getModel();
		listModel.clear();
		String tmp;

		try {
			// Paging starts from a freshly built key and asks for up to 100 suppliers whose code
			// sorts after it.
			result = remoteServer.multiRequest(clientId,
					12,
					new GenericFilter(ky, da, "supplier> \"" + ky.getCode() + "\"", 100));

			// The loop ends on a failed request or an empty page; ky keeps the last record read,
			// so the next filter continues after it.
			while (result.result == 0 && result.size() > 0) {
				for (G2Record record : (Iterable<G2Record>) result) {
					ky = (SupplierKey) record.key;
					da = (SupplierData) record.data;
					tmp = ky.getCode() + da.getDesc().trim();
					Util.addItem(supplierList, tmp, 20);
				}

				result = remoteServer.multiRequest(clientId,
						12, 
						new GenericFilter(ky, da, "supplier> \"" + ky.getCode() + "\"",
								100));
			}
		} catch (IOException e) {
			System.err.println("(SupplierEdit:loadSupplierList): ");
			e.printStackTrace();
		}
	}

	/**
	 * set remote server
	 */
	@Override
	public final void setRemoteServer(ServerConnection rs) {
		// The form is cleared before the new connection is stored, so a save accepted at the
		// prompt goes through the previous connection.
		clearButton_Clicked();
		clientId = rs.clientId;
		remoteServer = rs.server;
		// Without a server the list stays as cleared or as it was, since loadSupplierList needs
		// remoteServer for its requests.
		if (remoteServer != null)
			loadSupplierList();
	}

	/******************************************************************/
	/*** The following abstract methods in interfaces are NOT used. ***/
	/******************************************************************/

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/******************************************************************/
	/***************** KeyListener method below ***********************/
	/******************************************************************/

	/**
	 * Any key pressed
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		Component source = e.getComponent();
		int keyCode = e.getKeyCode();

		// Any key in the code field marks the form as changed and disables Delete, because the
		// form may no longer match the loaded supplier; Enter and Space are not checked here.
		if (source == codeField) {
			changesMade = true;
			deleteButton.setEnabled(false);
			return;
		}

		// Enter or Space on a button acts like a click; on a disabled Delete button, or on any
		// other source, the key only marks the form as changed.
		if (keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_SPACE) {
			if (source == addButton)
				addButton_Clicked();

			else if (source == clearButton)
				clearButton_Clicked();

			else if (source == deleteButton && deleteButton.isEnabled())
				deleteButton_Clicked();

			else
				changesMade = true;
		} else
			changesMade = true;

	}

	/******************************************************************/
	/**************** MouseListener method below **********************/
	/******************************************************************/

	/**
	 * MouseEntered
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
	}

	/**
	 * Mouse exited
	 */
	@Override
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Mouse Pressed
	 */
	@Override
	public void mousePressed(MouseEvent e) {
	}

	/**
	 * MouseClicked
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Mouse Released
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		// Every path out of this method restores the default cursor, including the early returns
		// and the end after the catch.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); // cursor wait
		Component source = e.getComponent();
		try {
			if (source == supplierList) {
				// itemSelected is captured before any save, so the selection cleared by a
				// successful save does not change which supplier is loaded next.
				String itemSelected = this.supplierList.getSelectedValue();
				if (itemSelected == null) {
					setCursor(Cursor.getDefaultCursor()); // cursor off
					return;
				}

				// show dialog if changes was made on the screen
				if (changesMade) {
					int option = G2Client.showMessage(getMsg("Attention"), 
							getMsg("Save current changes before continuing?"), getMsg("Yes"), getMsg("No"));

					if (option == 1) { // YES selected
						// A failed save aborts the switch, leaving the unsaved form and its
						// changesMade flag untouched.
						if (!addButton_Clicked()) {
							setCursor(Cursor.getDefaultCursor()); // cursor off
							return; // save error
						}
					}
				}

				SupplierKey key = new SupplierKey();
				SupplierData data = new SupplierData();
				RemoteRecord record;

				// Just take the first 20 chars to be the CODE
				key.setCode(itemSelected.substring(0, 20).trim());
				// The GET fills the form only on result 0; otherwise the form keeps its current
				// text and Delete stays as it was.
				record = remoteServer.remoteRequest(clientId,
						12, 
						DatabaseMethod.GET, key, data);
				if (record.result == 0) {
					key = (SupplierKey) record.key;
					data = (SupplierData) record.data;

					codeField.setText(key.getCode().trim());
					descField.setText(data.getDesc().trim());
					emailField.setText(data.getEmail().trim());
					addressArea.setText(data.getAddress().trim());
					leadTimeField.setText(String.valueOf(data.getLeadTime()));
					shipTimeField.setText(String.valueOf(data.getShipTime()));
					emgShipTimeField.setText(String.valueOf(data.getEmergencyShipTime()));

					deleteButton.setEnabled(true);

				}
				// The form now matches stored data, or the user chose to discard edits, so later
				// clears and selections do not prompt.
				changesMade = false;
			} 
			else if (source == addButton)
				addButton_Clicked();
			else if (source == clearButton)
				clearButton_Clicked();
			else if (source == deleteButton && deleteButton.isEnabled()) {
				deleteButton_Clicked();
			}
		}

		catch (Exception e2) {
			System.err.println("(SupplierEdit:mouseReleased): ");
			e2.printStackTrace();
		}
		setCursor(Cursor.getDefaultCursor()); // cursor off
	}

	/**
	 * Every label and message on this screen is translated through G2Client.getText with the same
	 * fixed short 24.
	 */
	private static String getMsg(String msg) {
		return G2Client.getText((short) 24, msg);
	}
	
}
