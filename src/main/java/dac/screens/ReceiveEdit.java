/*
 * Builds an internal frame for booking received quantities against open AIMS entries in state 3.
 * The user picks an entry from the AIMS list, or by material code and P.O. number, then enters the
 * quantity received. Update records the receipt on the AIMS record and adds the quantity to the
 * material's quantity on hand. Quantities are stored as whole numbers and shown as stored value
 * times multiplier, so entered values are divided by it before saving. The mouse, key, action and
 * database handlers share seqNumber, loadQoh, loadQty and changesMade, and setRemoteServer must
 * run before any lookup because every request goes through remoteServer and clientId.
 */
package dac.screens;

import dac.G2Prefs;
import dac.awt.NumberField;
import dac.awt.SizedTextField;
import dac.data.AIMSData;
import dac.data.AIMSKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.filters.AIMSFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

/**
 * Listens to its own buttons, fields, list and P.O. combo box, and to database actions; the AIMS
 * handlers do nothing unless AIMSEnabled is true.
 */
public class ReceiveEdit extends JInternalFrame implements KeyListener,
		MouseListener, ActionListener, Screen {

	private static final long serialVersionUID = 2252020576753285201L;

	/**
	 * Numeric field length constants
	 */
	private static final int QTYLEFTMOST = 13;
	private static final int QTYRIGHTMOST = 3;

	/**
	 * Material code length
	 */
	private static final int MAX_CODE = 20;

	/**
	 * instance fields
	 */
	private RemoteServer remoteServer = null;
	/**
	 * Client id passed with every remote request; set together with remoteServer in
	 * setRemoteServer.
	 */
	private RemoteClientId clientId = null;
	/**
	 * Set by key presses on the listened components; clearButton_Clicked then offers to save, and
	 * a successful update or a clear resets it.
	 */
	private boolean changesMade;
	/**
	 * True when qohField holds a quantity in display units, so a weight unit change rescales it;
	 * clearing resets it.
	 */
	private boolean loadQoh;
	/**
	 * Same as loadQoh for qtyField; set only by Enter, Space or a mouse release on that field.
	 */
	private boolean loadQty;
	/**
	 * Fixed at construction; when false, the search, list and combo box handlers return early and
	 * Update only adjusts quantity on hand.
	 */
	private final boolean AIMSEnabled;
	/**
	 * Sequence number of the chosen AIMS record, or -1 when none is chosen; Update searches for a
	 * record only while this is -1, and resets it to -1 after recording a receipt.
	 */
	private byte seqNumber = -1;
	/**
	 * Factor from stored to displayed quantity, set by getMultiplier from the weight unit; with
	 * .0001, a stored 50000 shows as 5.
	 */
	private double multiplier = 1.0;
	private int wtUnit;
	/**
	 * Unit text matching multiplier, shown next to both quantity fields.
	 */
	private String qohUnit;

	/**
	 * GUI components
	 */
	private JButton updateButton;
	private JButton clearButton;
	private JButton searchButton;
	private JButton aimsButton;
	private JButton poButton;
	private JComboBox<String> orderChoice;
	private JLabel qohUnitLabel;
	private JLabel qtyUnitLabel;
	private JLabel qohField;
	private JLabel poNumField;
	private JLabel codeField;
	private JList<String> AIMSList;
	/**
	 * Filled by loadAIMSList and by AIMS database events through Util.addItem; loadAIMSList
	 * empties it before reloading.
	 */
	private final DefaultListModel<String> AIMSListModel;
	/**
	 * English locale makes '.' the decimal separator and ',' the grouping separator whatever the
	 * default locale; at most three fraction digits are shown, so 11.02311 displays as 11.023.
	 */
	private NumberFormat nf;
	private NumberField qtyField;
	private SizedTextField searchCodeField;
	private SizedTextField partyField;
	private JPanel AIMSListPanel;
	private JTextArea commentArea;

	/**
	 * Constructor
	 */
	ReceiveEdit(String title, boolean AIMSEnabled) {

		super(title, true, true, true, true);
		// The wait cursor stays up for the whole build and is restored at the end of the
		// constructor.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// With a null layout, every component below is placed by absolute setBounds values.
		getContentPane().setLayout(null);
		this.AIMSEnabled = AIMSEnabled;
		changesMade = false;
		nf = NumberFormat.getInstance(Locale.ENGLISH);
		nf.setMaximumFractionDigits(3);

		wtUnit = G2Client.get().getWeightUnit();
		// Must run before the unit labels are created, because they take qohUnit's text at that
		// moment.
		getMultiplier(wtUnit);

		setSize(G2Prefs.SCREENWIDTH, G2Prefs.SCREENHEIGHT);

		// Build GUI components
		AIMSListPanel = new JPanel();
		orderChoice = new JComboBox<String>();
		updateButton = new JButton(getMsg("Update"));
		clearButton = new JButton(getMsg("Clear Screen"));
		searchButton = new JButton(getMsg("Search P.O. Number"));
		aimsButton = new JButton(getMsg("AIMS List"));
		poButton = new JButton(getMsg("Search P.O. Number"));
		JLabel codeLabel = new JLabel(getMsg("Code"));
		JLabel searchCodeLabel = new JLabel(getMsg("Code"));
		JLabel qohLabel = new JLabel(getMsg("Quantity Ordered"));
		JLabel partyLabel = new JLabel(getMsg("Name"));
		JLabel qtyLabel = new JLabel(getMsg("Quanitity Received"));
		JLabel poNumLabel = new JLabel(getMsg("P.O."));
		JLabel commentLabel = new JLabel(getMsg("Comment"));
		JLabel listLabel = new JLabel(getMsg("AIMS List"));
		qohUnitLabel = new JLabel(qohUnit);
		qtyUnitLabel = new JLabel(qohUnit);
		AIMSListModel = new DefaultListModel<String>();
		AIMSList = new JList<String>(AIMSListModel);
		JScrollPane AIMSListScroll = new JScrollPane(AIMSList);
		qohField = new JLabel();
		qtyField = new NumberField(QTYLEFTMOST, QTYRIGHTMOST);
		poNumField = new JLabel();
		codeField = new JLabel();
		searchCodeField = new SizedTextField(MAX_CODE);
		partyField = new SizedTextField(MAX_CODE);
		// Three rows by 80 columns, with both scroll bars turned off.
		commentArea = new JTextArea("", 3, 80);
		JScrollPane commentScroller = new JScrollPane(commentArea,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		orderChoice.addItem(getMsg("P.O. Number"));

		// Returns two colours: index 0 becomes the content background, and index 1 the foreground
		// of labels, read-only fields and the list panel.
		Color[] colorCache = G2Client.get().getColors(
				new int[] { 2000047, 2000054 },
				new int[] { dac.data.SetupData.RECEIVE_BG,
						dac.data.SetupData.RECEIVE_FG });
		getContentPane().setBackground(colorCache[0]);
		getContentPane().setForeground(colorCache[1]);
		partyField.setBackground(G2Prefs.FIELD_BG);
		commentArea.setBackground(G2Prefs.FIELD_BG);
		AIMSList.setBackground(G2Prefs.FIELD_BG);
		qtyField.setBackground(G2Prefs.FIELD_BG);
		searchCodeField.setBackground(G2Prefs.FIELD_BG);
		partyField.setBackground(G2Prefs.FIELD_BG);
		AIMSListPanel.setBackground(getBackground());

		// aimsButton and poButton share these bounds. aimsButton sits on the content pane and
		// shows AIMSListPanel; poButton sits on that panel and hides it, so the two switch between
		// the list view and the code/P.O. search view.
		aimsButton.setBounds(260, 8, 340, 33);
		orderChoice.setBounds(115, 153, 230, 33);
		poButton.setBounds(260, 8, 340, 33);
		searchButton.setBounds(115, 113, 340, 33);
		searchCodeLabel.setBounds(115, 71, 70, 33);
		searchCodeField.setBounds(200, 71, 185, 33);
		AIMSListScroll.setBounds(10, 51, 590, 175);
		codeField.setBounds(300, 231, 160, 30);
		codeLabel.setBounds(10, 231, 70, 30);
		poNumField.setBounds(300, 261, 160, 33);
		poNumLabel.setBounds(10, 261, 140, 33);
		qohField.setBounds(300, 294, 160, 33);
		qohLabel.setBounds(10, 294, 240, 33);
		qohUnitLabel.setBounds(475, 294, 75, 33);
		partyLabel.setBounds(10, 327, 60, 33);
		partyField.setBounds(300, 327, 160, 33);
		qtyField.setBounds(300, 360, 160, 33);
		qtyLabel.setBounds(10, 360, 220, 33);
		qtyUnitLabel.setBounds(475, 360, 75, 33);
		commentLabel.setBounds(10, 400, 134, 33);
		commentScroller.setBounds(10, 433, 590, 64);
		listLabel.setBounds(10, 8, 105, 33);
		updateButton.setBounds(10, 505, 150, 33);
		clearButton.setBounds(420, 505, 180, 33);

		updateButton.setFont(G2Prefs.BUTTON_FONT);
		clearButton.setFont(G2Prefs.BUTTON_FONT);
		searchButton.setFont(G2Prefs.BUTTON_FONT);
		aimsButton.setFont(G2Prefs.BUTTON_FONT);
		poButton.setFont(G2Prefs.BUTTON_FONT);
		orderChoice.setFont(G2Prefs.CHOICE_FONT);
		codeLabel.setFont(G2Prefs.LABEL_FONT);
		searchCodeLabel.setFont(G2Prefs.LABEL_FONT);
		qohLabel.setFont(G2Prefs.LABEL_FONT);
		partyLabel.setFont(G2Prefs.LABEL_FONT);
		qtyLabel.setFont(G2Prefs.LABEL_FONT);
		poNumLabel.setFont(G2Prefs.LABEL_FONT);
		commentLabel.setFont(G2Prefs.LABEL_FONT);
		listLabel.setFont(G2Prefs.LABEL_FONT);
		qohUnitLabel.setFont(G2Prefs.LABEL_FONT);
		qtyUnitLabel.setFont(G2Prefs.LABEL_FONT);
		AIMSList.setFont(G2Prefs.LIST_FONT);
		qohField.setFont(G2Prefs.FIELD_FONT);
		qtyField.setFont(G2Prefs.FIELD_FONT);
		poNumField.setFont(G2Prefs.FIELD_FONT);
		codeField.setFont(G2Prefs.FIELD_FONT);
		searchCodeField.setFont(G2Prefs.FIELD_FONT);
		partyField.setFont(G2Prefs.FIELD_FONT);
		commentArea.setFont(G2Prefs.FIELD_FONT);

		codeLabel.setForeground(colorCache[1]);
		searchCodeLabel.setForeground(colorCache[1]);
		qohLabel.setForeground(colorCache[1]);
		partyLabel.setForeground(colorCache[1]);
		qtyLabel.setForeground(colorCache[1]);
		poNumLabel.setForeground(colorCache[1]);
		commentLabel.setForeground(colorCache[1]);
		qohUnitLabel.setForeground(colorCache[1]);
		qtyUnitLabel.setForeground(colorCache[1]);
		qohField.setForeground(colorCache[1]);
		poNumField.setForeground(colorCache[1]);
		codeField.setForeground(colorCache[1]);
		qtyField.setForeground(G2Prefs.FIELD_FG);
		searchCodeField.setForeground(G2Prefs.FIELD_FG);
		partyField.setForeground(G2Prefs.FIELD_FG);
		AIMSListPanel.setForeground(colorCache[1]);

		// The panel spans the top 228 pixels, covering the search code field, search button and
		// combo box while it is visible.
		AIMSListPanel.setSize(600, 228);
		AIMSListPanel.setLayout(null);
		AIMSListPanel.add(poButton);
		AIMSListPanel.add(listLabel);
		AIMSListPanel.add(AIMSListScroll);
		// Added before the search controls, so it lies above them in the content pane's z-order
		// where they overlap.
		getContentPane().add(AIMSListPanel);
		getContentPane().add(searchButton);
		getContentPane().add(qohLabel);
		getContentPane().add(partyLabel);
		getContentPane().add(qtyLabel);
		getContentPane().add(poNumLabel);
		getContentPane().add(commentLabel);
		getContentPane().add(qohUnitLabel);
		getContentPane().add(qtyUnitLabel);
		getContentPane().add(codeLabel);

		getContentPane().add(searchCodeLabel);
		getContentPane().add(searchCodeField);

		getContentPane().add(codeField);
		getContentPane().add(poNumField);
		getContentPane().add(aimsButton);
		getContentPane().add(orderChoice);
		getContentPane().add(qohField);
		getContentPane().add(partyField);
		getContentPane().add(qtyField);
		getContentPane().add(commentScroller);
		getContentPane().add(updateButton);
		getContentPane().add(clearButton);

		listLabel.setForeground(AIMSListPanel.getForeground());

		// Add key and mouse listeners
		updateButton.addKeyListener(this);
		clearButton.addKeyListener(this);
		searchButton.addKeyListener(this);
		aimsButton.addKeyListener(this);
		poButton.addKeyListener(this);
		qohField.addKeyListener(this);
		qtyField.addKeyListener(this);
		poNumField.addKeyListener(this);
		codeField.addKeyListener(this);
		partyField.addKeyListener(this);
		commentArea.addKeyListener(this);

		// Mouse releases on these components trigger the same actions as the keys, plus selection
		// from the AIMS list.
		updateButton.addMouseListener(this);
		clearButton.addMouseListener(this);
		searchButton.addMouseListener(this);
		aimsButton.addMouseListener(this);
		poButton.addMouseListener(this);
		qohField.addMouseListener(this);
		qtyField.addMouseListener(this);
		AIMSList.addMouseListener(this);

		// Choosing a P.O. in orderChoice fills the code, P.O. and ordered quantity fields through
		// actionPerformed.
		orderChoice.addActionListener(this);

		// Set up to receive DB action events
		G2Client.get().addDatabaseListener(this);

		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

	}

	/**
	 * updateButton_Clicked
	 **/
	private void updateButton_Clicked() {

		// Collects failures from both the AIMS lookup and the material update, so one message
		// covers both.
		boolean error = false;
		String code;
		String poNumber;
		long qty;
		GeneralMaterialKey mKey = new GeneralMaterialKey();
		GeneralMaterialData mData = new GeneralMaterialData();
		AIMSKey aKey = new AIMSKey();
		AIMSData aData = new AIMSData();
		RemoteRecord aRecord;

		// See if a material code is given
		if (codeField.getText().trim().length() == 0) {
			G2Client.showMessage(getMsg("Attention"),
					getMsg("Please enter a material code."), getMsg("Okay"));
			return;
		}
		try {
			code = codeField.getText().trim();
			// With AIMS enabled, the receipt is first recorded on a state-3 AIMS record for this
			// code and P.O.; the quantity on hand is adjusted afterwards.
			if (AIMSEnabled) {
				poNumber = poNumField.getText().trim();
				boolean found = false;
				aKey.setState((byte) 3);
				aKey.setMatCode(code);
				// No record chosen yet: scan this code's state-3 records for one whose sequence
				// equals seqNumber and whose P.O. equals poNumber.
				if (seqNumber == -1) {
					// seqNumber is -1 here, so the start key's sequence is -2.
					aKey.setSeqNo((byte) (seqNumber - 1)); // Set all previous
															// sequence numbers
															// to look for
					QueryResult qr = remoteServer.multiRequest(clientId,
							11, new AIMSFilter(aKey,
									aData, code, String.format(
											"state = %d AND material = \"%s\" AND sequence > %d",
											(byte) 3,
											code, seqNumber),
									100));
					// Pages until the server returns a nonzero result or an empty batch; aKey and
					// aData end each pass as the last record read, and the next request starts
					// from them.
					while (qr.result == 0 && qr.size() > 0) {
						for (G2Record record : (Iterable<G2Record>) qr) {
							aKey = (AIMSKey) record.key;
							aData = (AIMSData) record.data;
							if (aKey.getSeqNo() == seqNumber
									&& aData.getPO().trim().equals(poNumber)) {
								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
						qr = remoteServer.multiRequest(clientId,
								11, new AIMSFilter(aKey,
										aData, code, String.format(
												"state = %d AND material = \"%s\" AND sequence > %d",
												(byte) 3,
												code, seqNumber),
										100));
					}
				} else {
					// A record chosen from the list, the combo box or openReceiveScreen already
					// supplies the sequence, so no search is needed.
					aKey.setSeqNo(seqNumber);
					found = true;
				}
				// An empty quantity stops here without a message and leaves seqNumber unchanged.
				if (qtyField.getText().trim().equals("")) {
					return;
				}
				if (found) {
					// The quantity is converted back to stored units and rounded: 10 lbs gives 10
					// / 0.00022046226 ≈ 45359.24, sent as 45359. A false return stops before
					// quantity on hand is changed.
					if (!remoteServer.AIMSRecieved(clientId, aKey, partyField
							.getText().trim(), commentArea.getText().trim(),
							Math.round(nf.parse(qtyField.getText()).doubleValue() / multiplier))) {
						G2Client.showMessage(getMsg("Attention"),
								getMsg("Error adding/updating item."),
								getMsg("Okay"));
						return;
					}
				} else {
					error = true;
				}
				// Reset whether or not the record was found, so the next update searches again.
				seqNumber = -1;
			}
			if (!error) {
				mKey.setCode(code);
				// Reads the material record from file 2, adds the received quantity to its
				// quantity on hand and writes it back; any nonzero result sets error.
				aRecord = remoteServer.remoteRequest(clientId,
						2, DatabaseMethod.GET, mKey,
						mData);
				if (aRecord.result == 0) {
					mData = (GeneralMaterialData) aRecord.data;
					// Same conversion as the AIMS call: 5 kgs with multiplier .0001 adds 50000.
					// The AIMS receipt has already been sent at this point, so a failure here
					// leaves it recorded while qoh stays unchanged.
					qty = mData.getQoh()
							+ Math.round(nf.parse(qtyField.getText())
									.doubleValue() / multiplier);
					mData.setQoh(qty);
					aRecord = remoteServer.remoteRequest(clientId,
							2, DatabaseMethod.UPDATE,
							mKey, mData);
					if (aRecord.result != 0) {
						error = true;
					}
				} else {
					error = true;
				}
			}
			if (error) {
				G2Client.showMessage(getMsg("Attention"),
						getMsg("Error updating item."), getMsg("Okay"));
				return;
			}
			// Cleared first so that clearButton_Clicked does not ask to save again.
			changesMade = false;
			clearButton_Clicked();
		} catch (NumberFormatException | ParseException exc) {
			exc.printStackTrace();
			G2Client.showMessage(getMsg("Attention"),
					getMsg("Error updating item."), getMsg("Okay"));
		} catch (IOException e) {
			System.err.println("(ReceiveEdit:updateButton_Clicked): ");
			if (e != null) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * clearButton_Clicked
	 **/
	private void clearButton_Clicked() {

		// With unsaved edits, an answer of 1 runs the update instead; the update clears the screen
		// itself only if it succeeds.
		if (changesMade) {
			if (G2Client.showMessage(getMsg("Attention"),
					getMsg("Save current changes before clearing?"),
					getMsg("Yes"), getMsg("No")) == 1) {
				updateButton_Clicked();
				return;
			}
		}
		codeField.setText("");
		qohField.setText("");
		qtyField.setText("");
		poNumField.setText("");
		partyField.setText("");
		commentArea.setText("");
		searchCodeField.setText("");
		// Leaves the combo box holding only its placeholder entry.
		orderChoice.removeAllItems();
		orderChoice.addItem(getMsg("P.O. Number"));
		AIMSList.clearSelection();
		// All three flags are reset, so a later weight unit change leaves the emptied quantity
		// fields alone.
		changesMade = false;
		loadQoh = false;
		loadQty = false;
		codeField.requestFocus();
	}

	/**
	 * Receive this internal frame's database action events.
	 */
	@Override
	public final void databaseActionPerformed(DatabaseAction event) {

		AIMSKey aimsKey;
		AIMSData aimsData;
		SetupData sData;
		SetupKey sKey;

		// Captured before getMultiplier can change multiplier, so the ratio below can rescale the
		// values on screen.
		double oldMultiplier = multiplier;

		// Quickly filter out irrelevant database actions
		int fileId = event.getDatabaseCode();
		// Only the setup file (10001) and the AIMS file (11) matter here.
		if (fileId != 10001
				&& fileId != 11) {
			return;
		}

		try {
			DatabaseMethod method = event.getMethod();

			if (fileId == 10001) {
				if (method == DatabaseMethod.ADD
						|| method == DatabaseMethod.UPDATE
						|| method == DatabaseMethod.WRITE) {
					sKey = (SetupKey) event.getKey();
					// Weight unit setting
					if (4 == (short) sKey.getId()) {
						sData = (SetupData) event.getData();
						wtUnit = sData.getInt();
						getMultiplier(wtUnit);
						qohUnitLabel.setText(qohUnit);
						qtyUnitLabel.setText(qohUnit);

						// Displayed equals stored times multiplier, so multiplying by new over old
						// converts in place. Going from kgs to lbs, 0.00022046226 / .0001 =
						// 2.2046226, which turns 5 into 11.023. Fields without loaded values are
						// skipped.
						double ratio = multiplier / oldMultiplier;
						if (ratio != 1.0) {
							if (loadQoh) {
								qohField.setText(nf.format(nf.parse(
										qohField.getText()).doubleValue()
										* ratio));
							}
							if (loadQty) {
								qtyField.setText(nf.format(nf.parse(
										qtyField.getText()).doubleValue()
										* ratio));
							}
						}
					}
				}
			} else {
				if (AIMSEnabled) {
					aimsKey = (AIMSKey) event.getKey();
					aimsData = (AIMSData) event.getData();

					// Only state-3 records appear in the list; records in other states are
					// ignored.
					if (aimsKey.getState() == 3) {
						// Built the same way as loadAIMSList's entries: material code followed by
						// the trimmed P.O.
						String item = aimsKey.getMatCode()
								+ aimsData.getPO().trim();
						// ADD inserts the entry, DELETE removes the entry equal to item, and other
						// methods leave the list unchanged.
						if (method == DatabaseMethod.ADD) {
							dac.util.Util.addItem(AIMSList, item, MAX_CODE);
						} else if (method == DatabaseMethod.DELETE) {
							AIMSListModel.removeElement(item);
						}
					}
				}
			}
		} catch (NumberFormatException | ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * getMultiplier
	 **/
	public void getMultiplier(int unit) {

		// Sets both multiplier and qohUnit without returning anything: units 1 and 3 give kgs, and
		// 2 or any other value gives lbs. Callers must refresh the unit labels themselves.
		switch (unit) {
		case 1:
		case 3:
			// A stored 12340 shows as 1.234 kgs.
			multiplier = .0001;
			qohUnit = getMsg("kgs");
			break;
		case 2:
			// 0.00022046226 is .0001 × 2.2046226, so a stored quantity's lbs value is its kgs
			// value times 2.2046226.
			multiplier = 0.00022046226;
			qohUnit = getMsg("lbs");
			break;
		default:
			multiplier = 0.00022046226;
			qohUnit = getMsg("lbs");
			break;
		}
	}

	/**
	 * loadAIMSList
	 **/
	private void loadAIMSList() {

		// Rebuilds the whole list from the server, replacing any entries added by database events.
		try {
			AIMSListModel.clear();

			AIMSKey aKey = new AIMSKey();
			AIMSData aData = new AIMSData();

			// Keyset paging: each request asks for state-3 records after the last key read,
			// meaning the same material with a higher sequence or any later material, 100 at a
			// time. The first request builds its filter from a fresh AIMSKey and passes null for
			// the code.
			QueryResult qr = remoteServer.multiRequest(clientId,
					11, new AIMSFilter(aKey, aData, null,
							String.format(
									"state = %d AND ((material = \"%s\" AND sequence > %d) OR (material > \"%s\"))",
									(byte) 3, aKey
											.getMatCode(), aKey.getSeqNo(), aKey
											.getMatCode()),
							100));
			while (qr.result == 0 && qr.size() > 0) {
				for (G2Record record : (Iterable<G2Record>) qr) {
					aKey = (AIMSKey) record.key;
					aData = (AIMSData) record.data;

					String item = aKey.getMatCode() + aData.getPO().trim();
					dac.util.Util.addItem(AIMSList, item, MAX_CODE);
				}
				// aKey now holds the last record of the batch, so the rebuilt filter continues
				// after it.
				qr = remoteServer.multiRequest(
						clientId,
						11,
						new AIMSFilter(aKey, aData, null, String
								.format("state = %d AND ((material = \"%s\" AND sequence > %d) OR (material > \"%s\"))",
										(byte) 3, aKey
												.getMatCode(), aKey.getSeqNo(),
										aKey.getMatCode()),
								100));
			}
		} catch (IOException e) {
			System.err.println("(ReceiveEdit:loadAIMSList): ");
			if (e != null) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * openReceiveScreen
	 **/
	public void openReceiveScreen(AIMSKey matKey, AIMSData aData) {

		// Lets a caller preselect an AIMS record: fills the code, P.O. and ordered quantity, and
		// stores the sequence so that Update skips its search.
		codeField.setText(matKey.getMatCode());
		poNumField.setText(aData.getPO());
		qohField.setText(nf.format(aData.getQtyOrdered() * multiplier));
		loadQoh = true;
		seqNumber = matKey.getSeqNo();
	}

	/**
	 * searchButton_Clicked
	 **/
	private void searchButton_Clicked() {

		int index = 0;

		if (!AIMSEnabled)
			return;

		try {
			AIMSKey key;
			AIMSData aData;
			String code = searchCodeField.getText().trim();

			// An empty search code stops with a message and leaves the combo box as it is.
			if (code.length() == 0) {
				G2Client.showMessage(getMsg("Attention"),
						getMsg("Please enter a material code."),
						getMsg("Okay"));
				return;
			}
			// Old choices are dropped first; if nothing is found, the placeholder is put back
			// below.
			orderChoice.removeAllItems();
			key = new AIMSKey();
			key.setState((byte) 3);
			key.setMatCode(code);
			// A start sequence of -1 together with "sequence > -1" covers every sequence of this
			// material.
			key.setSeqNo((byte) -1);
			aData = new AIMSData();
			QueryResult qr = remoteServer.multiRequest(clientId,
					11, new AIMSFilter(key, aData, code,
							String.format(
									"state = %d AND material = \"%s\" AND sequence > -1",
									(byte) 3, code),
							100));
			while (qr.result == 0 && qr.size() > 0) {
				for (G2Record record : (Iterable<G2Record>) qr) {
					key = (AIMSKey) record.key;
					aData = (AIMSData) record.data;
					// Each P.O. is padded to MAX_CODE; actionPerformed trims it again before
					// comparing.
					orderChoice.addItem(dac.util.Util.pad(aData.getPO(),
							MAX_CODE));
					index++;
				}
				qr = remoteServer
						.multiRequest(
								clientId,
								11,
								new AIMSFilter(
										key,
										aData,
										code,
										String.format(
												"state = %d AND material = \"%s\" AND sequence > -1",
												(byte) 3,
												code),
										100));
			}
			if (index == 0) {
				orderChoice.addItem(getMsg("P.O. Number"));
			}
		} catch (IOException e) {
			System.err.println("(ReceiveEdit:searchButton_Clicked): ");
			if (e != null) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set this internal frame's Remote Server connection.
	 */
	@Override
	public final void setRemoteServer(ServerConnection serverConnection) {

		clientId = serverConnection.clientId;
		// The screen is cleared for the new connection, and the AIMS list is loaded only when a
		// server is present and AIMS is enabled.
		clearButton_Clicked();
		remoteServer = serverConnection.server;
		if (remoteServer != null && AIMSEnabled) {
			loadAIMSList();
		}
	}

	/**
	 * Invoked when a key has been released.
	 */
	@Override
	public void keyReleased(KeyEvent event) {
	}

	/**
	 * Invoked when a key has been typed.
	 */
	@Override
	public void keyTyped(KeyEvent event) {
	}

	/**
	 * keyPressed
	 */
	@Override
	public void keyPressed(KeyEvent event) {

		// Handle keyboard events.

		try {
			// Enter and Space act as a click on the focused button; on the quantity fields they
			// also mark changes and set the matching load flag.
			Component eventSource = event.getComponent();
			int keyCode = event.getKeyCode();

			// Any key on codeField counts as an edit.
			if (eventSource == codeField) {
				changesMade = true;
			} else if (keyCode == KeyEvent.VK_ENTER
					|| keyCode == KeyEvent.VK_SPACE) {
				if (eventSource == qohField || eventSource == qtyField) {
					changesMade = true;
				}
				if (eventSource == updateButton) {
					updateButton_Clicked();
				} else if (eventSource == clearButton) {
					clearButton_Clicked();
				} else if (eventSource == aimsButton) {
					AIMSListPanel.setVisible(true);
				} else if (eventSource == poButton) {
					AIMSListPanel.setVisible(false);
				} else if (eventSource == searchButton) {
					searchButton_Clicked();
				} else if (eventSource == qohField) {
					loadQoh = true;
				} else if (eventSource == qtyField) {
					loadQty = true;
				} else {
					changesMade = true;
				}
			} else {
				// Every other key on a listened component marks an edit, including typing in the
				// party and comment fields.
				changesMade = true;
			}
		} catch (Exception e) {
			System.err.println("(ReceiveEdit:keyPressed)");
			if (e != null) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Invoked when the mouse enters a component.
	 */
	@Override
	public void mouseEntered(MouseEvent event) {
	}

	/**
	 * Invoked when the mouse exits a component.
	 */
	@Override
	public void mouseExited(MouseEvent event) {
	}

	/**
	 * Invoked when a mouse button has been pressed on a component.
	 */
	@Override
	public void mousePressed(MouseEvent event) {
	}

	/**
	 * Invoked when a mouse button has been clicked (pressed and released) on a
	 * component.
	 */
	@Override
	public void mouseClicked(MouseEvent event) {
	}

	/**
	 * Invoked when a mouse button has been released on a component.
	 */
	@Override
	public void mouseReleased(MouseEvent event) {

		AIMSKey key;
		AIMSData aData;
		String selectString;
		String code;
		String poNumber;

		// The wait cursor shows during remote lookups; the finally block restores it even after
		// the early returns.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		boolean found = false;

		Component eventSource = event.getComponent();

		try {
			if (eventSource == updateButton) {
				updateButton_Clicked();

			} else if (eventSource == clearButton) {
				clearButton_Clicked();
			} else if (eventSource == searchButton) {
				searchButton_Clicked();
			} else if (eventSource == qohField) {
				loadQoh = true;
			} else if (eventSource == qtyField) {
				loadQty = true;
			} else if (eventSource == aimsButton) {
				AIMSListPanel.setVisible(true);
			} else if (eventSource == poButton) {
				AIMSListPanel.setVisible(false);
			} else if (eventSource == AIMSList) {
				if (!AIMSEnabled)
					return;

				// Choosing from the list resets the search side (search code and combo box), so
				// only the list choice drives the form.
				key = new AIMSKey();
				aData = new AIMSData();
				selectString = null;
				code = null;
				poNumber = null;
				searchCodeField.setText("");
				orderChoice.removeAllItems();
				orderChoice.addItem(getMsg("P.O. Number"));
				selectString = AIMSList.getSelectedValue();
				if (selectString != null) {
					// List entries are the code padded to MAX_CODE followed by the P.O. number
					poNumber = selectString.substring(MAX_CODE,
							selectString.length()).trim();
					code = selectString.substring(0, MAX_CODE).trim();
					codeField.setText(code);
					poNumField.setText(poNumber);
					// aData is still a fresh object here, so this shows its default ordered
					// quantity until the matching record replaces it below.
					qohField.setText(nf.format(aData.getQtyOrdered()
							* multiplier));
					key.setState((byte) 3);
					key.setMatCode(code);
					key.setSeqNo((byte) -1);
					// Scans all state-3 records of the code for the one whose P.O. matches, and
					// keeps its sequence so the later update needs no search.
					QueryResult qr = remoteServer.multiRequest(clientId,
							11, new AIMSFilter(key,
									aData, code, String.format(
											"state = %d AND material = \"%s\" AND sequence > -1",
											(byte) 3,
											code),
									100));
					while (qr.result == 0 && qr.size() > 0) {
						for (G2Record record : (Iterable<G2Record>) qr) {
							key = (AIMSKey) record.key;
							aData = (AIMSData) record.data;
							if (aData.getPO().trim().equals(poNumber)) {
								seqNumber = key.getSeqNo();
								codeField.setText(code);
								poNumField.setText(poNumber);
								qohField.setText(nf.format(aData
										.getQtyOrdered() * multiplier));
								loadQoh = true;
								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
						qr = remoteServer.multiRequest(clientId,
								11, new AIMSFilter(key,
										aData, code, String.format(
												"state = %d AND material = \"%s\" AND sequence > -1",
												(byte) 3,
												code),
										100));
					}
					// No record with that P.O. was found: the message shows, and seqNumber keeps
					// its earlier value.
					if (!found) {
						G2Client.showMessage(getMsg("Attention"),
								getMsg("Error updating item."),
								getMsg("Okay"));
						return;
					}
				}
			}
		} catch (IOException e) {
			System.err.println("(ReceiveEdit:mouseReleased): ");
			if (e != null) {
				e.printStackTrace();
			}
		} finally {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Invoked when an action occurs.
	 */

	@Override
	public void actionPerformed(ActionEvent event) {

		boolean found = false;
		if (!AIMSEnabled)
			return;
		AIMSKey key;
		AIMSData aData;
		String code = "";
		String qoh = "";
		String poNumber = "";
		try {
			Component eventSource = (Component) event.getSource();
			key = new AIMSKey();
			aData = new AIMSData();
			if (eventSource == orderChoice) {
				// The placeholder entry means no P.O. is chosen: nothing is searched, and the
				// fields are emptied below.
				if (!getMsg("P.O. Number").equals(
						orderChoice.getItemAt(orderChoice.getSelectedIndex())
								.trim())) {
					poNumber = orderChoice.getItemAt(
							orderChoice.getSelectedIndex()).trim();
					code = searchCodeField.getText().trim();
					// Starts as the default ordered quantity of a fresh AIMSData and is replaced
					// once the matching record is found.
					qoh = nf.format(aData.getQtyOrdered()
							* multiplier);
					key.setState((byte) 3);
					key.setMatCode(code);
					key.setSeqNo((byte) -1);
					// Same scan as a list selection, except that the material code comes from
					// searchCodeField.
					QueryResult qr = remoteServer.multiRequest(clientId,
							11,
							new AIMSFilter(key, aData, code,
									String.format(
											"state = %d AND material = \"%s\" AND sequence > -1",
											(byte) 3,
											code),
									100));
					while (qr.result == 0 && qr.size() > 0) {
						for (G2Record record : (Iterable<G2Record>) qr) {
							key = (AIMSKey) record.key;
							aData = (AIMSData) record.data;
							if (aData.getPO().trim()
									.equals(poNumber)) {
								seqNumber = key.getSeqNo();
								codeField.setText(code);
								poNumField.setText(poNumber);
								qoh = nf.format(aData
										.getQtyOrdered() * multiplier);
								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
						qr = remoteServer
								.multiRequest(
										clientId,
										11,
										new AIMSFilter(
												key,
												aData,
												code,
												String.format(
														"state = %d AND material = \"%s\" AND sequence > -1",
														(byte) 3,
														code),
												100));
					}
				}
			}
			// Reached after any combo box action that throws nothing, so the placeholder choice
			// writes empty strings to all three fields. With nothing selected, getItemAt returns
			// null and trim throws NullPointerException, which the empty catch below swallows.
			codeField.setText(code);
			poNumField.setText(poNumber);
			qohField.setText(qoh);
		} catch (NullPointerException npe) {
		} catch (NumberFormatException nfe) {
			System.err.println("(ReceiveEdit:actionPerformed): "
					+ nfe.toString());
		} catch (IOException e) {
			System.err.println("(ReceiveEdit:actionPerformed): ");
			if (e != null) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * getMsg: get language text
	 */
	private static String getMsg(String text) {

		// Passes the text with the fixed id 26 to G2Client.getText, which returns the language
		// text shown on screen.
		return (G2Client.getText((short) 26,
				text));
	}
}
