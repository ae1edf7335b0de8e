/*
 * Tracks ordering records through five stages (requested, issued, acknowledged, shipped and
 * recieved) as one table row per record. Each stage cell shows elapsed days against a target and a
 * projected stock margin, tinted yellow or red when the margin runs short. setRemoteServer has to
 * run first: it builds the table and pages the code-11 records in through loadTable, and
 * processRecord reads each material's record to fill and color the cells. databaseActionPerformed
 * then keeps rows current, advancing a row when its record is added one state higher and
 * refreshing rows when material or setup records change. mouseReleased routes clicks on table
 * cells and on five overlapping stage panels, which show details or collect input that the
 * *_Clicked methods send to the server.
 */
package dac.screens;

import com.peldalin.gg.client.DatePanelCreator;

import dac.G2Constants;
import dac.G2Prefs;
import dac.awt.CellRenderer;
import dac.awt.DatePanel;
import dac.awt.NoEditTableModel;
import dac.awt.NumberField;
import dac.awt.SizedRealField;
import dac.data.AIMSData;
import dac.data.AIMSHistoryData;
import dac.data.AIMSHistoryKey;
import dac.data.AIMSKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.SupplierData;
import dac.data.SupplierKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteRecord;
import dac.remote.ServerConnection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * One instance listens for everything: item events from the supplier list, mouse releases from the
 * table, the date panel and most panel buttons and checkboxes, and database events once registered
 * in the constructor. Each handler therefore first sorts events by their source or database code.
 */
public class AIMS extends JInternalFrame implements Screen, ItemListener, MouseListener {
    private static final long serialVersionUID = -764829002061791765L;
    /**
     * Column 0 of the table holds the AIMSKey itself, and columns 1 to 5 hold the requested,
     * issued, acknowledged, shipped and recieved cells. A record in state s writes its current
     * figures to column s + 1.
     */
    private final static int COLUMNS = 6;
    /**
     * Band used by processRecord for the recieved column: a margin above -5 and below 0 means
     * yellow, and -5 or lower means red.
     */
    private final static int WARN = -5;
    private final static int ON_TIME = 0;
    private final static int ADV_WARN = 3;
    /**
     * Small plain and bold fonts shared by every field, label and title on the stage panels.
     */
    private final static Font POPUP_FONT = new Font("SansSerif", Font.PLAIN, 10);
    private final static Font POPUP_BOLD = new Font("SansSerif", Font.BOLD, 10);
    /**
     * Set by setRemoteServer; every read and server call in this class goes through it, so none of
     * them can run before a valid connection has been handed in.
     */
    private ServerConnection connection;
    // table
    private JTable table;
    /**
     * Created in initTable. databaseActionPerformed calls setState on the key read back from
     * column 0, so that later searches by the record's new state find the same row.
     */
    private NoEditTableModel aimsTableModel;
    private JScrollPane scrollPane;
    /**
     * Holds per-cell background colors addressed as (column, row). processRecord and
     * databaseActionPerformed set them, and the same renderer instance is installed on all six
     * columns.
     */
    private CellRenderer aimsCellRenderer;

    /**
     * Holds the single Move to AIMS History item; mouseReleased shows it only over the recieved
     * cell of a state-4 row.
     */
    private JPopupMenu popUp;
    /**
     * English-locale format with at most three fraction digits. It is used both to show converted
     * order quantities and to parse the quantity typed into the order panel, so display and
     * parsing agree on the decimal point.
     */
    private NumberFormat nf;

    // flags
    private int weightUnit;

    /**
     * Date picker shared with the acknowledge panel. A release on the projected ship date label
     * opens it in input mode, and a release on the picker copies its date, formatted with
     * dateFormat, into that label.
     */
    private DatePanel ackDatePanel;

    // other variables
    private int dateFormat;

    // panels
    private OrderPanel orderPanel;
    /**
     * Five stage panels placed over the table, one per stage column. They are built once in the
     * constructor and are only shown, hidden, switched between modes or refilled afterwards.
     */
    private IssuedPanel issuedPanel;
    private AckPanel ackPanel;
    private ShippedPanel shippedPanel;
    private ReceivedPanel receivedPanel;

    /**
     * Builds the panels, popup and colors but not the table. Table, model and renderer stay null
     * until setRemoteServer receives a valid connection, and the event handlers that use them
     * assume that has happened.
     */
    public AIMS(String title) {
        super(title, true, true, true, true);

        // set number format
        this.nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(3);
        // Read before the panels are built, because the AckPanel constructor formats its projected
        // ship date with this value.
        this.dateFormat = G2Client.get().getDateFormat();

        // setup layout
        (getContentPane()).setLayout(null);
        // Must exist before new AckPanel() below, whose constructor calls ackDatePanel.formatDate.
        this.ackDatePanel = DatePanelCreator.getInstance();
        this.ackDatePanel.setBounds(315, 255, 280, 230);
        this.ackDatePanel.setVisible(false);

        this.issuedPanel = new IssuedPanel();
        this.ackPanel = new AckPanel();
        this.shippedPanel = new ShippedPanel();
        this.receivedPanel = new ReceivedPanel();
        this.orderPanel = new OrderPanel();

        // position panels
        this.issuedPanel.setBounds(320, 100, 290, 360);
        // With a null layout these bounds overlap one another and the table's scroll pane. Which
        // panel is seen depends on visibility and on the order in which components were added.
        this.ackPanel.setBounds(15, 100, 295, 330);
        this.shippedPanel.setBounds(85, 100, 290, 324);
        this.receivedPanel.setBounds(225, 100, 296, 290);
        this.orderPanel.setBounds(225, 40, 290, 470);

        // Index 0 of the returned colors is used as the background and index 1 as the foreground,
        // paired the same way as in setPanelColors.
        Color colors[] = G2Client.get().getColors(new int[] { 2000043, 2000050 },
                new int[] { SetupData.AIMS_BG, SetupData.AIMS_FG });
        (getContentPane()).setBackground(colors[0]);
        (getContentPane()).setForeground(colors[1]);

        // Every panel starts hidden. Swing paints the child added first on top, so adding the date
        // panel first puts it above any panel it overlaps. Adding the panels here, before
        // initTable adds the scroll pane, keeps them above the table.
        this.issuedPanel.setVisible(false);
        this.ackPanel.setVisible(false);
        this.shippedPanel.setVisible(false);
        this.receivedPanel.setVisible(false);
        this.orderPanel.setVisible(false);

        (getContentPane()).add(this.ackDatePanel);

        // add panels to pane
        (getContentPane()).add(this.issuedPanel);
        (getContentPane()).add(this.ackPanel);
        (getContentPane()).add(this.shippedPanel);
        (getContentPane()).add(this.receivedPanel);
        (getContentPane()).add(this.orderPanel);
        // Releases on the date picker reach mouseReleased, which copies the picked date into the
        // acknowledge panel's ship date label.
        this.ackDatePanel.addMouseListener(this);

        // initialize flags
        this.weightUnit = G2Client.get().getWeightUnit();

        // The popup action works on whichever table row is selected; mouseReleased selects the
        // right-clicked row before showing the menu.
        JMenuItem menuItem = new JMenuItem(getMsg("Move to AIMS History"));
        menuItem.addActionListener((ActionEvent e) -> {
            moveToHistory();
        });
        this.popUp = new JPopupMenu();
        this.popUp.add(menuItem);
        // Registers databaseActionPerformed with the client for database events; the handler
        // itself filters them by database code.
        G2Client.get().addDatabaseListener(this);
    }

    /**
     * Applies the popup background and foreground to a stage panel. Each panel constructor calls
     * it, so the colors are read once, when the frame is built.
     */
    private void setPanelColors(final JPanel panel) {
        final Color[] colors = G2Client.get().getColors(new int[] { 2000044, 2000051 },
                new int[] { SetupData.AIMSPOPUP_BG, SetupData.AIMSPOPUP_FG });

        panel.setBackground(colors[0]);
        panel.setForeground(colors[1]);
    }

    /**
     * Copies the selected code-11 record into a code-13 AIMSHistoryData keyed by material code and
     * received date. It then deletes the code-11 record only if that add returned 0, so a failed
     * add leaves the record where it was. No table row is removed here; databaseActionPerformed
     * removes a state-4 row when a delete event for its key arrives.
     */
    private void moveToHistory() {
        try {
            final RemoteRecord aimsRec;
            // Relies on the row selection that mouseReleased set when it opened the popup.
            AIMSKey key = (AIMSKey) this.aimsTableModel.getValueAt(this.table.getSelectedRow(), 0);

            // A nonzero result ends the move silently, with nothing copied or deleted.
            if ((aimsRec = this.connection.readRecord(11, key, new AIMSData())).result != 0) {
                return;
            }

            final RemoteRecord histRec;
            // The history entry is keyed by material code and the date the record was recieved,
            // taken from the freshly read data rather than from the table.
            final AIMSHistoryKey histKey = new AIMSHistoryKey();
            histKey.setMatCode(key.getMatCode());
            histKey.setDate(((AIMSData) aimsRec.data).getReceivedDate());
            final AIMSHistoryData histData = new AIMSHistoryData((AIMSData) aimsRec.data);

            histRec = this.connection.remoteRequest(13, DatabaseMethod.ADD, histKey, histData, false);

            if (histRec.result == 0) {
                this.connection.remoteRequest(11, DatabaseMethod.DELETE, key, aimsRec.data, true);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a manual acknowledgement for the selected row. The party input must be non-empty; the
     * comment, the date held by ackDatePanel and the record's ack id go to the server's
     * AIMSAcknowledge. mouseReleased hides the acknowledge panel afterwards whatever the outcome.
     */
    private void ackAckButton_Clicked() {
        String party = this.ackPanel.partyInputField.getText();

        if ((party == null) || (party.length() == 0)) {
            G2Client.showMessage(getMsg("Attention"), getMsg("Empty party field"), getMsg("OK"));
            return;
        }

        try {
            AIMSKey a_key = (AIMSKey) this.aimsTableModel.getValueAt(this.table.getSelectedRow(), 0);
            // Rereads the record for its current ack id; if the read fails, the method returns
            // without sending or telling the user.
            RemoteRecord recData = this.connection.readRecord(11, a_key, new AIMSData());

            if (recData.result != 0) {
                return;
            }

            AIMSData aims_data = (AIMSData) recData.data;
            boolean sentStatus = this.connection.server.AIMSAcknowledge(this.connection.clientId, a_key, party, this.ackPanel.commentArea.getText(), false,
                    this.ackDatePanel.getTimeInMillis(), aims_data.getAckId());

            // Failure is reported as false and shown to the user; a RemoteException is only
            // printed.
            if (!sentStatus) {
                G2Client.showMessage(getMsg("Attention"), getMsg("Error sending acknowledge."), getMsg("OK"));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills order panel with given key
     *
     * @param key
     *            AIMSKey used to fill panel
     */
    private void fillOrderPanel(AIMSKey key) {
        // Clears the form first so fields from a previously shown row do not survive. The quantity
        // and supplier list come from the material's code-2 record, and the email from supplier
        // slot 0. If either read fails the method returns early, leaving the remaining fields
        // empty.
        try {
            this.orderPanel.clearForm();

            // The listener comes off while the list is emptied, so removeAllItems does not run
            // itemStateChanged against a list that is losing its selection.
            if (this.orderPanel.supplierChoice.getItemCount() > 0) {
                this.orderPanel.supplierChoice.removeItemListener(this);
                this.orderPanel.supplierChoice.removeAllItems();
                this.orderPanel.supplierChoice.addItemListener(this);
            }

            // Set before the material read, so the panel names the material even when that read
            // fails.
            this.orderPanel.materialField.setText(key.getMatCode().trim());

            RemoteRecord recData = this.connection.readRecord(2, new GeneralMaterialKey(key.getMatCode().trim()),
                    new GeneralMaterialData());

            if (recData.result != 0) {
                return;
            }

            GeneralMaterialData gmd = (GeneralMaterialData) recData.data;

            // weightUnit 0 or 2 shows pounds and 1 or 3 kilograms. For example, a normal order
            // quantity of 50000 shows as 11.023 lbs (50000 × 0.00022046226, rounded to three
            // decimals by nf) or as 5 kgs. Any other weightUnit leaves the quantity field empty.
            switch (this.weightUnit) {
                case 0:
                case 2:
                    this.orderPanel.qtyField.setText(nf.format(gmd.getNormalOrderQty() * 0.00022046226));  // lbs
                    this.orderPanel.qtyUnit.setSelectedIndex(0);
                    break;
                case 1:
                case 3:
                    this.orderPanel.qtyField.setText(nf.format(gmd.getNormalOrderQty() * 0.0001));  // kgs
                    this.orderPanel.qtyUnit.setSelectedIndex(1);
                    break;
            }

            // add supplier
            for (int i = 0; i < 3; i++) {
                // Adds each of the three supplier slots that is not blank, in slot order, so the
                // list ends up with zero to three names.
                if (!gmd.getSupplier(i).trim().equals("")) {
                    this.orderPanel.supplierChoice.addItem(gmd.getSupplier(i).trim());
                }

            }

            // get email address
            SupplierKey s_key = new SupplierKey(gmd.getSupplier(0).trim());
            // The email comes from supplier slot 0. Choosing a different supplier later replaces
            // it through itemStateChanged, and a failed read leaves it empty as clearForm set it.
            RemoteRecord recData2 = this.connection.readRecord(12, s_key, new SupplierData());

            if (recData2.result != 0) {
                return;
            }

            SupplierData supplier = (SupplierData) recData2.data;
            this.orderPanel.emailField.setText(supplier.getEmail().trim());

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * initialize table to display acquired records
     */
    private synchronized void initTable() {
        // Called from setRemoteServer to build a fresh renderer, model, table and scroll pane each
        // time a connection is set. The model starts with no rows; loadTable adds them.
        String[] aimsColumnNames = new String[COLUMNS];

        aimsColumnNames[0] = getMsg("Material");
        aimsColumnNames[1] = getMsg("Requested");
        aimsColumnNames[2] = getMsg("Issued");
        aimsColumnNames[3] = getMsg("Acknowledged");
        aimsColumnNames[4] = getMsg("Shipped");
        aimsColumnNames[5] = getMsg("Recieved");

        // The renderer is created first because the model is constructed with it, and the same
        // instance is then set on every column.
        this.aimsCellRenderer = new CellRenderer(COLUMNS);
        this.aimsTableModel = new NoEditTableModel(this.aimsCellRenderer);
        this.table = new JTable(this.aimsTableModel);
        this.scrollPane = new JScrollPane(this.table);

        // setup table features
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.table.setFont(G2Prefs.TABLE_FONT);
        // Single selection plus cell selection lets mouseReleased read both the row and the column
        // of the clicked cell from the selection.
        this.table.setCellSelectionEnabled(true);
        this.table.getTableHeader().setResizingAllowed(false);
        this.table.getTableHeader().setReorderingAllowed(false);

        // set columns
        for (int i = 0; i < COLUMNS; i++) {
            // Columns are added by localized name, and each renderer below is looked up by that
            // same name, so the lookup depends on the six names being distinct.
            this.aimsTableModel.addColumn(aimsColumnNames[i]);

        }

        // set column renderers
        for (int i = 0; i < COLUMNS; i++) {
            this.table.getColumn(aimsColumnNames[i]).setCellRenderer(this.aimsCellRenderer);

        }

        // add scroll pane
        this.scrollPane.setBounds(10, 20, 600, 500);
        (getContentPane()).add(this.scrollPane);
        // Runs after the add above, because getParent is null until then. The viewport takes the
        // content pane's background so the area below the last row matches the frame.
        this.scrollPane.getViewport().setBackground((this.scrollPane.getParent()).getBackground());
        // Clicks on cells go to mouseReleased, which opens the panel for the clicked stage column.
        this.table.addMouseListener(this);
    }

    /**
     * Method attempts to load table with past data.
     */
    private void loadTable() {
        // Starts from a default AIMSKey, so the first query is built from its state, material code
        // and sequence number; later queries page forward from the last key of each batch.
        AIMSKey key = new AIMSKey();
        AIMSData data = new AIMSData();
        String query;
        int row = 0;

        try {
            // Taken once, so every row's elapsed days are measured from the same instant.
            long currTime = System.currentTimeMillis();
            QueryResult result;
            Object[] tempData = new Object[COLUMNS];

            // Selects keys that sort after the current key in (state, material, sequence) order.
            // For example, after a key in state 2 with material M100 and sequence 7, the next
            // batch starts at M100 with sequence 8 or higher, then later materials in state 2,
            // then any higher state.
            query = String.format(" (state = %1$d AND material = \"%2$s\" AND sequence > %3$d)"
                    + " OR (state = %1$d AND material > \"%2$s\")"
                    + " OR (state > %1$d)", key.getState(), key.getMatCode(), key.getSeqNo());

            // read records in chunks, continuing after the last key read
            while (true) {
                // Asks for at most 100 records per request, with the key and data objects passed
                // to the filter alongside the query.
                result = this.connection.multiRequest(11,
                        new GenericFilter(key, data, query, 100));

                // A nonzero result or an empty batch ends the paging; rows already added stay in
                // the table.
                if (result.result != 0 || result.size() == 0) {
                    break;
                }

                for (G2Record record : (Iterable<G2Record>) result) {
                    // After the batch, key holds the last record read, which the next query
                    // continues from.
                    key = (AIMSKey) record.key;
                    data = (AIMSData) record.data;

                    // add data to table
                    tempData[0] = key;

                    // Stage cells start blank; processRecord fills only the columns up to the one
                    // for the record's state.
                    for (int i = 1; i < COLUMNS; i++) {
                        tempData[i] = "";
                    }

                    // add row to table, set proper background, and give data to process
                    this.aimsTableModel.addRow(tempData);

                    // row is the table row index handed to processRecord. It advances for every row
                    // added, so a record whose material read fails keeps its own blank row.
                    processRecord(row, currTime, key, data);
                    row++;
                }

                // Rebuilt from the last key of the batch, so each request continues strictly after
                // the previous one and the loop ends once nothing later remains.
                query = String.format(" (state = %1$d AND material = \"%2$s\" AND sequence > %3$d)"
                        + " OR (state = %1$d AND material > \"%2$s\")"
                        + " OR (state > %1$d)", key.getState(), key.getMatCode(), key.getSeqNo());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Method processes AIMSRecord and calculates number of days waiting and projected number of stockouts. This is done for each stage in the AIMS process. This method also colors the
     * appropriate cell background based on aimsRecord and aimsData values.
     *
     * @return boolean if data was retrieved from the general material database successfully.
     */
    private boolean processRecord(int row, long currTime, AIMSKey key, AIMSData data) throws RemoteException {
        // Reads the material's code-2 record; if that fails, false is returned before any cell of
        // the row is touched.
        RemoteRecord recData = this.connection.readRecord(2, new GeneralMaterialKey(key.getMatCode()), new GeneralMaterialData());

        if (recData.result != 0) {
            return false;
        }

        // init variables
        GeneralMaterialData gmd = (GeneralMaterialData) recData.data;
        int si;

        // Finds which of the three supplier slots holds the record's supplier, skipping blank
        // slots; lead and ship times are then read from that slot.
        for (si = 0; si < 3; si++) {
            String tempSupp = gmd.getSupplier(si).trim();

            if (!tempSupp.equals("") && data.getSupplier().trim().equals(tempSupp)) {
                break;
            }
        }

        // When no slot matches, slot 0's times are used.
        if (si == 3) {
            si = 0;
        }

        long temp = 0;
        int stock = 0;
        // Quantity on hand divided by the average usage rate gives how long the stock lasts, in
        // the same units as the lead and ship times subtracted from it.
        double avRate = gmd.getAveUsageRate();

        // A zero or negative rate becomes infinity, so a finite quantity divides to 0 and the
        // margin is just minus the reserve and times, for instance -(5 + 7 + 3) = -15.
        if (avRate <= 0) {
            avRate = Double.POSITIVE_INFINITY;
        }

        // The cases have no breaks, so they run from the record's state down to 0. Each case
        // writes its own column, then sets temp (days) and stock for the stage below from stored
        // dates and quantities; a state-3 row thus fills columns 4, 3, 2 and 1 in one pass. The if
        // blocks run only for the current state, which alone is measured against the current time
        // and colored.
        switch (key.getState()) {
            // recieved
            case 4:
                // For a recieved record: days since receipt, shown against the matched slot's ship
                // time. A receipt 36 hours ago gives 1, because the long division drops the
                // remainder.
                temp = (currTime - data.getReceivedDate()) / G2Constants.ONE_DAY;

                if ((stock > WARN) && (stock < 0)) {
                    this.aimsCellRenderer.setCellColor(5, row, Color.YELLOW);
                } else if (stock <= WARN) {
                    this.aimsCellRenderer.setCellColor(5, row, Color.RED);
                }

                this.aimsTableModel.setValueAt(temp + " " + getMsg("of") + " " + gmd.getShipTime(si), row, 5);
                // Margin from the quantity on hand at receipt, less reserve and ship time.
                // Together with temp, it fills column 4 in the shipped case below.
                stock = (int) (data.getReceivedQoH() / avRate) - gmd.getMinStockLevel() - gmd.getShipTime(si);

                // shipped
            case 3:
                // Only a state-3 row measures from now; for a state-4 row, column 4 gets the temp
                // and stock left by the recieved case.
                if (key.getState() == 3) {
                    // Two margins are computed, one from the quantity on hand when shipped and one
                    // from today's quantity, and the smaller is kept. Example: a shipped quantity
                    // of 600 at rate 50 gives 12 - 5 reserve - 3 ship = 4; today's 300 gives 6 - 5
                    // = 1; so stock is 1.
                    int shipStock = (int) (data.getShippedQoH() / avRate) - gmd.getMinStockLevel() - gmd.getShipTime(si);
                    int currentStock = (int) (gmd.getQoh() / avRate) - gmd.getMinStockLevel();

                    if (currentStock < shipStock) {
                        stock = currentStock;
                    } else {
                        stock = shipStock;
                    }

                    temp = (currTime - data.getShippedDate()) / G2Constants.ONE_DAY;

                    // Yellow when the margin is negative but above minus the recieved-late
                    // allowance, red at or below it. With an allowance of 2, -1 is yellow and -2
                    // red; nonnegative margins leave the cell uncolored.
                    if ((stock > -gmd.getRecievedLate()) && (stock < 0)) {
                        this.aimsCellRenderer.setCellColor(4, row, Color.YELLOW);
                    } else if (stock <= -gmd.getRecievedLate()) {
                        this.aimsCellRenderer.setCellColor(4, row, Color.RED);
                    }
                }

                this.aimsTableModel.setValueAt(temp + " " + getMsg("of") + " " + gmd.getShipTime(si) + " / " + stock, row, 4);
                // Values for column 3 of a record past acknowledgement: days from acknowledgement
                // to shipment, and the margin from the quantity on hand when shipped.
                temp = ((data.getShippedDate() - data.getAckDate()) / G2Constants.ONE_DAY);
                stock = (int) (data.getShippedQoH() / avRate) - gmd.getMinStockLevel() - gmd.getShipTime(si);

                // acknowledged
            case 2:
                if (key.getState() == 2) {
                    // The acknowledged margin subtracts only reserve and ship time, leaving out
                    // the lead time that the issued and requested stages subtract.
                    stock = (int) (gmd.getQoh() / avRate) - gmd.getMinStockLevel() - gmd.getShipTime(si);
                    temp = ((currTime - data.getAckDate()) / G2Constants.ONE_DAY);

                    // Same yellow and red bands as the shipped case, using the ship-late
                    // allowance.
                    if ((stock > -gmd.getShipLate()) && (stock < 0)) {
                        this.aimsCellRenderer.setCellColor(3, row, Color.YELLOW);
                    } else if (stock <= -gmd.getShipLate()) {
                        this.aimsCellRenderer.setCellColor(3, row, Color.RED);
                    }

                }

                this.aimsTableModel.setValueAt(temp + " " + getMsg("of") + " " + gmd.getLeadTime(si) + " / " + stock, row, 3);
                // For column 2 of a record past issue: the margin from the quantity at
                // acknowledgement, now also less lead time, and the days from issue to
                // acknowledgement.
                stock = (int) (data.getAckQoH() / avRate) - gmd.getMinStockLevel() - gmd.getLeadTime(si) - gmd.getShipTime(si);
                temp = (data.getAckDate() - data.getIssuedDate()) / G2Constants.ONE_DAY;

                // issued
            case 1:
                if (key.getState() == 1) {
                    // An issued record measures today's quantity against reserve, lead and ship
                    // time. For example, 1000 on hand at rate 50 gives 20 - 5 - 7 - 3 = 5.
                    stock = (int) (gmd.getQoh() / avRate) - gmd.getMinStockLevel() - gmd.getLeadTime(si) - gmd.getShipTime(si);
                    temp = ((currTime - data.getIssuedDate()) / G2Constants.ONE_DAY);

                    // Bands come from the ack-late allowance. With an allowance of 4, margins of
                    // -1 to -3 are yellow and -4 or lower red.
                    if ((stock > -gmd.getAckLate()) && (stock < 0)) {
                        this.aimsCellRenderer.setCellColor(2, row, Color.YELLOW);
                    } else if (stock <= -gmd.getAckLate()) {
                        this.aimsCellRenderer.setCellColor(2, row, Color.RED);
                    }

                }

                this.aimsTableModel.setValueAt(temp + " " + getMsg("of") + " " + gmd.getLeadTime(si) + " / " + stock, row, 2);
                // For column 1: days from request to issue, and the margin from the quantity on
                // hand when issued.
                stock = (int) (data.getIssuedQoH() / avRate) - gmd.getMinStockLevel() - gmd.getLeadTime(si) - gmd.getShipTime(si);
                temp = (data.getIssuedDate() - data.getRequestedDate()) / G2Constants.ONE_DAY;

                // requested
            case 0:
                if (key.getState() == 0) {
                    stock = (int) (gmd.getQoh() / avRate) - gmd.getMinStockLevel() - gmd.getLeadTime(si) - gmd.getShipTime(si);
                    temp = (currTime - data.getRequestedDate()) / G2Constants.ONE_DAY;

                    // The requested stage uses fixed bands instead of an allowance: a margin of 1
                    // or 2 is yellow, 0 or below is red, and 3 or more stays uncolored.
                    if ((stock > 0) && (stock < 3)) {
                        this.aimsCellRenderer.setCellColor(1, row, Color.YELLOW);
                    } else if (stock <= 0) {
                        this.aimsCellRenderer.setCellColor(1, row, Color.RED);
                    }

                }

                // Column 1 compares elapsed days with the material's advance notice instead of a
                // supplier's lead or ship time.
                this.aimsTableModel.setValueAt(temp + " " + getMsg("of") + " " + gmd.getAdvanceNotice() + " / " + stock, row, 1);
        }

        // Reached for any state, including values outside 0 to 4, which match no case and leave
        // every stage cell blank.
        return true;
    }

    /**
     * Method sends order button clicked response and email. Error messages are given the user if no STMP string is present or connection is bad.
     */
    private boolean orderButton_Clicked() {
        // Four setup records are read in turn, ids 13, 14, 10 and 8, holding SMTP host, SMTP
        // socket, organization name and AIMS server port as their error messages name them. The
        // first failure shows its message and returns false before any field is checked.
        int smtpSocket = 25, port = 9090;
        String smtpHost = "", myIP = "", org_name = "";

        try {
            // One key is reused by changing its id, and the data object from the previous read
            // serves as the template for the next one.
            SetupKey key = new SetupKey();
            RemoteRecord recData;
            SetupData setupData = new SetupData();
            key.setId(13);

            if ((recData = this.connection.readRecord(7, key, setupData)).result != 0) {
                G2Client.showMessage(getMsg("Attention"), getMsg("Error retrieving SMTP from Setup DB."), getMsg("OK"));
                return false;
            }

            setupData = (SetupData) recData.data;
            smtpHost = setupData.getS();
            key.setId(14);

            if ((recData = this.connection.readRecord(7, key, setupData)).result != 0) {
                G2Client.showMessage(getMsg("Attention"), getMsg("Error retrieving SMTP Socket from Setup DB."), getMsg("OK"));
                return false;
            }

            setupData = (SetupData) recData.data;
            smtpSocket = setupData.getInt();
            key.setId(10);

            if ((recData = this.connection.readRecord(7, key, setupData)).result != 0) {
                G2Client.showMessage(getMsg("Attention"), getMsg("Error retrieving organization's name from Setup DB."), getMsg("OK"));
                return false;
            }

            setupData = (SetupData) recData.data;
            org_name = setupData.getS();
            // The server's IP and the port read next form the host part of the acknowledgement
            // link and are also sent as its IP and Port parameters.
            myIP = this.connection.server.getServerIP().trim();
            key.setId(8);
            if ((recData = this.connection.readRecord(7, key, setupData)).result != 0) {
                G2Client.showMessage(getMsg("Attention"), getMsg("Error retrieving AIMS server port from Setup DB."), getMsg("OK"));
                return false;
            }

            port = ((SetupData) recData.data).getInt();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // init variables
        AIMSKey a_key = (AIMSKey) this.aimsTableModel.getValueAt(this.table.getSelectedRow(), 0);
        String po_text = this.orderPanel.poField.getText().trim();
        String email_field = this.orderPanel.emailField.getText().trim();
        String qty_field = this.orderPanel.qtyField.getText().trim();
        String sub_field = this.orderPanel.subjectField.getText().trim();
        String part_field = this.orderPanel.partyField.getText().trim();
        String rtnAddress = this.orderPanel.returnAddress.getText().trim();

        // All six required fields must be non-blank after trimming, or the method drops to the
        // message at its end; Cc and the message text may be empty.
        if (!po_text.equals("") && !email_field.equals("") && !qty_field.equals("") && !sub_field.equals("") && !part_field.equals("") && !rtnAddress.equals("")) {
            // init variables
            qty_field = qty_field + " " + this.orderPanel.qtyUnit.getSelectedItem();
            // The low 32 bits of the current time serve as the request id. It is sent both as the
            // link's Id parameter and to AIMSIssued.
            int timeCode = (int) System.currentTimeMillis();
            String code = String.valueOf(timeCode);

            // message to be sent
            String mat_text = this.orderPanel.materialField.getText().trim();
            String msg_text = this.orderPanel.msgArea.getText().trim();
            final StringBuilder sb = new StringBuilder();

            // The message opens with Subject, Cc, To and From lines. They are followed by the
            // body, a block naming customer, PO, material and quantity, and a link to the server's
            // AckFormServlet that carries those values as parameters.
            sb.append("Subject: ").append(sub_field);
            sb.append("\r\nCc: ").append(this.orderPanel.ccField.getText().trim());
            sb.append("\r\n\r\n").append("To: ").append(email_field);
            sb.append("\r\n\r\n").append("From: ").append("G2Server<").append(rtnAddress).append(">");
            sb.append("\r\n\r\n").append(msg_text);
            sb.append("\r\n\r\n").append(getMsg("Customer")).append("   : ").append(org_name);
            sb.append("\r\n").append(getMsg("PO")).append("          : ").append(po_text);
            sb.append("\r\n").append(getMsg("Material")).append("     : ").append(mat_text);
            sb.append("\r\n").append(getMsg("Qty")).append(" ").append(getMsg("Order")).append(" : ").append(qty_field);
            sb.append("\r\n\r\n").append(getMsg("Click on the following link to acknowledge and address the request"));
            sb.append(":\r\n\r\n").append("http://").append(myIP).append(":").append(port).append("/AckFormServlet?");
            // Link values have spaces turned into '+', so "Blue Widget" becomes Blue+Widget; no
            // other character is changed.
            sb.append("IP=").append(replaceChar(myIP));
            sb.append("&Customer=").append(replaceChar(org_name));
            sb.append("&PO=").append(replaceChar(po_text));
            sb.append("&MaterialCode=").append(replaceChar(mat_text));
            sb.append("&Qty=").append(replaceChar(qty_field));
            sb.append("&Id=").append(replaceChar(code));
            sb.append("&Port=").append(replaceChar(String.valueOf(port)));
            sb.append("&Unit=").append(this.orderPanel.qtyUnit.getSelectedItem());
            sb.append("&SeqNo=").append(replaceChar(String.valueOf(a_key.getSeqNo())));
            
            // The whole message is encoded as UTF-8 bytes, and the same array goes to AIMSIssued
            // and to every Cc send.
            byte message[] = sb.toString().getBytes(StandardCharsets.UTF_8);
            
            long quantity = 0;
            
            try {
                // Converts the typed quantity back to stored units by dividing by the display
                // factor. For example, 5 in kgs gives 5 / 0.0001, about 50000, and the cast to
                // long drops any fraction.
                switch (this.orderPanel.qtyUnit.getSelectedIndex()) {
                    case 0:    // lbs
                        quantity = (long) (this.nf.parse(this.orderPanel.qtyField.getText()).doubleValue() / 0.00022046226);
                        break;
                    case 1:    // kgs
                        quantity = (long) (this.nf.parse(this.orderPanel.qtyField.getText()).doubleValue() / 0.0001);
                        break;
                }
            } catch (NumberFormatException ex) {
                // not a number: the quantity stays 0
            } catch (Exception ex) {
                // Any other exception, including a ParseException from nf.parse, is printed and
                // quantity also stays 0; the order is still sent.
                ex.printStackTrace();
            }

            try {
                // send the order to the server and update the DB
                String supplier = this.orderPanel.supplierChoice.getItemAt(this.orderPanel.supplierChoice.getSelectedIndex()).trim();
                // A nonzero return code is shown with the message and stops the method before any
                // Cc copy is sent.
                int errorCode = this.connection.server.AIMSIssued(this.connection.clientId, a_key, po_text, supplier, part_field, email_field, msg_text, quantity, timeCode,
                        smtpHost, smtpSocket, rtnAddress, message);

                if (errorCode != 0) {
                    G2Client.showMessage(getMsg("Attention"), getMsg("Error sending email.") + ": " + errorCode, getMsg("OK"));
                    return false;
                }

                // The Cc field holds comma-separated addresses, and each non-blank one is sent
                // separately with the same bytes. A failed copy names the address but does not
                // change the true result.
                for (String cc : this.orderPanel.ccField.getText().trim().split(",")) {
                    if (!cc.trim().isEmpty()) {
                        cc = cc.trim();
                        errorCode = this.connection.server.carbonCopy(this.connection.clientId, smtpHost, smtpSocket, rtnAddress, cc, part_field, message);
                        if (errorCode != 0) {
                            G2Client.showMessage(getMsg("Attention"), getMsg("Failed to send to the following address: ") + cc, getMsg("OK"));
                        }
                    }
                }

            } catch (UnknownHostException e) {
                // ConnectException and UnknownHostException are both IOExceptions, so they must be
                // caught before IOException. Every catch here ends the order with false.
                G2Client.showMessage(getMsg("Attention"), getMsg("Invalid STMP address"), getMsg("OK"));
                return false;
            } catch (ConnectException e) {
                G2Client.showMessage(getMsg("Attention"), getMsg("Error sending email."), getMsg("OK"));
                return false;
            } catch (IOException e) {
                G2Client.showMessage(getMsg("Attention"), getMsg("Error sending message."), getMsg("OK"));
                return false;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

            // A true result makes the order panel's listener clear and hide the form; every false
            // return leaves the user's input in place.
            return true;
        }

        G2Client.showMessage(getMsg("Attention"), getMsg("Make sure all required fields are not empty."), getMsg("OK"));
        return false;
    }

    /**
     * Only spaces become '+'; characters such as '&' or '=' pass through as typed.
     */
    private static String replaceChar(String src) {
        return src.replace(' ', '+');
    }

    /**
     * Linear scan that returns the first row whose column-0 key matches by AIMSKey.matches, or -1
     * when none does or the table is empty.
     */
    private int searchTableKeysForRecord(AIMSKey key) {
        int max = this.aimsTableModel.getRowCount();

        for (int i = 0; i < max; i++) {
            AIMSKey tempKey = (AIMSKey) this.aimsTableModel.getValueAt(i, 0);
            if (tempKey.matches(key)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Opens the receive screen for the selected shipped row. The record is reread so the screen
     * gets current data; a failed read is only logged to standard error. A receive action event
     * goes to the client first, then the key and data go to its receive screen.
     */
    private void shipReceiveButton_Clicked() {
        try {
            AIMSKey key = (AIMSKey) this.aimsTableModel.getValueAt(this.table.getSelectedRow(), 0);
            RemoteRecord recData = this.connection.readRecord(11, key, new AIMSData());

            if (recData.result == 0) {
                G2Client.get().actionPerformed(new ActionEvent(this, 0, "receive"));
                G2Client.get().getReceiveScreen().openReceiveScreen(key, (AIMSData) recData.data);
            } else {
                System.err.println("(ReceiveEdit:shipReceiveButton_Clicked): AIMS db GET failure - receive edit screen");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Saves shipping details for the selected row through the server's AIMSShipped, using the
     * record's ship id. The party input must be non-empty; carrier, tracking number and message
     * are passed as typed.
     */
    private void shipShipButton_Clicked() {
        if (this.shippedPanel.partyInputField.getText().equals("")) {
            G2Client.showMessage(getMsg("Attention"), getMsg("Empty party field"), getMsg("OK"));
            return;
        }

        try {
            AIMSKey a_key = (AIMSKey) this.aimsTableModel.getValueAt(this.table.getSelectedRow(), 0);
            RemoteRecord recData = this.connection.readRecord(11, a_key, new AIMSData());

            // Sends only when the read succeeds. When the read fails, nothing is sent, no message
            // appears, and the inputs are still cleared below. When the server returns false, a
            // message is shown and the inputs are kept.
            if (recData.result == 0 && !this.connection.server.AIMSShipped(this.connection.clientId, a_key, this.shippedPanel.partyInputField.getText(),
                    this.shippedPanel.msgArea.getText(), this.shippedPanel.carrierInputField.getText(), (int) this.shippedPanel.trackNoInputField.toLong(),
                    ((AIMSData) recData.data).getShipId())) {
                G2Client.showMessage(getMsg("Attention"), getMsg("Error sending shipped info."), getMsg("OK"));
                return;
            }

            // Cleared so the next manual ship starts empty; mouseReleased hides the panel after
            // this call either way.
            this.shippedPanel.partyInputField.setText("");
            this.shippedPanel.msgArea.setText("");
            this.shippedPanel.carrierInputField.setText("");
            this.shippedPanel.trackNoInputField.setText("");
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * DatabaseListener interface method.
     *
     * @param action
     *            DatabaseAction object holding database information
     */
    @Override
    public void databaseActionPerformed(DatabaseAction action) {
        // Only database codes 7, 11, 0, 2 and 10001 get past here. Codes 7 and 0 match none of the
        // branches below and end with no change.
        if (action.getDatabaseCode() != 7 && action.getDatabaseCode() != 11 && action.getDatabaseCode() != 0
                && action.getDatabaseCode() != 2 && action.getDatabaseCode() != 10001) {
            return;
        }

        DatabaseMethod method = action.getMethod();

        try {
            // Setup changes apply only on WRITE, UPDATE or ADD. Id 1 replaces dateFormat and
            // reformats the projected ship date, and id 4 replaces weightUnit, which quantity
            // displays filled afterwards use.
            if (action.getDatabaseCode() == 10001) {
                if (((SetupKey) action.getKey()).getId() == 1) {
                    if ((method == DatabaseMethod.WRITE) || (method == DatabaseMethod.UPDATE) || (method == DatabaseMethod.ADD)) {
                        this.dateFormat = ((SetupData) action.getData()).getInt();
                        this.ackPanel.shipDateField.setText(this.ackDatePanel.formatDate(this.dateFormat));
                    }
                } else if (((SetupKey) action.getKey()).getId() == 4) {
                    if ((method == DatabaseMethod.WRITE) || (method == DatabaseMethod.UPDATE) || (method == DatabaseMethod.ADD)) {
                        this.weightUnit = ((SetupData) action.getData()).getInt();
                    }
                }
            } else if (action.getDatabaseCode() == 11) {
                // A code-11 event carries one record. An ADD updates or appends a row, a DELETE
                // may remove one, and any other method changes nothing.
                int si = 0;
                int stock = 0;
                int curRecord = -1;
                int temp;
                long date;
                AIMSKey key = (AIMSKey) action.getKey();
                AIMSData data = (AIMSData) action.getData();
                byte state = key.getState();
                double avRate;

                if (method == DatabaseMethod.ADD) {
                    // look for the row holding this record in its previous state
                    if (state != 0) {
                        // A record added in state s is looked for at state s - 1, using a copy so
                        // the event's own key is left unchanged. For example, an ADD in state 2
                        // searches for the same key in state 1.
                        AIMSKey lowKey = key.copy();

                        switch (state) {
                            case 1:
                                lowKey.setState((byte) 0);
                                break;
                            case 2:
                                lowKey.setState((byte) 1);
                                break;
                            case 3:
                                lowKey.setState((byte) 2);
                                break;
                            case 4:
                                lowKey.setState((byte) 3);
                                break;
                        }

                        // Finds the row to advance in place; state 0 skips the search because a
                        // new request has no earlier row.
                        curRecord = searchTableKeysForRecord(lowKey);
                    }

                    // When no earlier row exists, as for a new request or a record whose earlier
                    // state was not in the table, a new row is appended with blank stage cells.
                    if (curRecord == -1) {
                        Object[] tempData = new Object[COLUMNS];

                        // add data to table
                        tempData[0] = key;

                        for (int i = 1; i < COLUMNS; i++) {
                            tempData[i] = "";
                        }

                        // add row to table
                        this.aimsTableModel.addRow(tempData);
                        curRecord = this.aimsTableModel.getRowCount() - 1;
                    }

                    RemoteRecord recData;
                    GeneralMaterialKey gmdKey = new GeneralMaterialKey(key.getMatCode());
                    GeneralMaterialData gmd = new GeneralMaterialData();

                    // If the material read fails, gmd stays the blank object created above and si
                    // stays 0, and the figures below are worked out from that.
                    if ((recData = this.connection.readRecord(2, gmdKey, gmd)).result == 0) {
                        gmd = (GeneralMaterialData) recData.data;

                        // Same slot matching as processRecord: the first non-blank slot equal to
                        // the record's supplier, otherwise slot 0.
                        for (si = 0; si < 3; si++) {
                            String tempSupp = gmd.getSupplier(si).trim();

                            if (!tempSupp.equals("") && data.getSupplier().trim().equals(tempSupp)) {
                                break;
                            }
                        }

                        if (si == 3) {
                            si = 0;
                        }
                    }

                    long currentTime = System.currentTimeMillis();

                    if (gmd.getAveUsageRate() <= 0) {
                        avRate = Double.POSITIVE_INFINITY;
                    } else {
                        avRate = gmd.getAveUsageRate();
                    }
                    // Unlike processRecord, each case writes only the new state's column. It sets
                    // the cell white when the margin is not short, clears the previous stage's
                    // color to white, and returns.
                    switch (state) {
                        case 0:    // requested
                            // For example, 1000 on hand at rate 50 with reserve 5, lead 7 and ship
                            // 3 gives 20 - 15 = 5, which is 3 or more and so turns the cell white.
                            stock = (int) (gmd.getQoh() / avRate) - gmd.getMinStockLevel() - gmd.getLeadTime(si) - gmd.getShipTime(si);
                            temp = (int) ((currentTime - data.getRequestedDate()) / G2Constants.ONE_DAY);

                            if ((stock > 0) && (stock < 3)) {
                                this.aimsCellRenderer.setCellColor(1, curRecord, Color.YELLOW);
                            } else if (stock <= 0) {
                                this.aimsCellRenderer.setCellColor(1, curRecord, Color.RED);
                            } else {
                                this.aimsCellRenderer.setCellColor(1, curRecord, Color.WHITE);
                            }

                            this.aimsTableModel.setValueAt(temp + " " + getMsg("of") + " " + gmd.getAdvanceNotice() + " / " + stock, curRecord, 1);
                            return;
                        case 1:    // issued
                            stock = (int) (gmd.getQoh() / avRate) - gmd.getMinStockLevel() - gmd.getLeadTime(si) - gmd.getShipTime(si);
                            temp = (int) ((currentTime - data.getIssuedDate()) / G2Constants.ONE_DAY);

                            if ((stock > -gmd.getAckLate()) && (stock < 0)) {
                                this.aimsCellRenderer.setCellColor(2, curRecord, Color.YELLOW);
                            } else if (stock <= -gmd.getAckLate()) {
                                this.aimsCellRenderer.setCellColor(2, curRecord, Color.RED);
                            } else {
                                this.aimsCellRenderer.setCellColor(2, curRecord, Color.WHITE);
                            }

                            // The issued cell's earlier requested color is cleared, and the key
                            // stored in column 0 takes state 1. The next ADD for this record, in
                            // state 2, then finds this row.
                            this.aimsCellRenderer.setCellColor(1, curRecord, Color.WHITE);
                            this.aimsTableModel.setValueAt(temp + " " + getMsg("of") + " " + gmd.getLeadTime(si) + " / " + stock, curRecord, 2);
                            ((AIMSKey) this.aimsTableModel.getValueAt(curRecord, 0)).setState((byte) 1);

                            return;
                        case 2:    // acknowledged
                            // As in processRecord, the acknowledged margin leaves out lead time.
                            stock = (int) (gmd.getQoh() / avRate) - gmd.getMinStockLevel() - gmd.getShipTime(si);
                            temp = (int) ((currentTime - data.getAckDate()) / G2Constants.ONE_DAY);

                            if ((stock > -gmd.getShipLate()) && (stock < 0)) {
                                this.aimsCellRenderer.setCellColor(3, curRecord, Color.YELLOW);
                            } else if (stock <= -gmd.getShipLate()) {
                                this.aimsCellRenderer.setCellColor(3, curRecord, Color.RED);
                            } else {
                                this.aimsCellRenderer.setCellColor(3, curRecord, Color.WHITE);
                            }

                            this.aimsCellRenderer.setCellColor(2, curRecord, Color.WHITE);
                            this.aimsTableModel.setValueAt(temp + " " + getMsg("of") + " " + gmd.getLeadTime(si) + " / " + stock, curRecord, 3);
                            ((AIMSKey) this.aimsTableModel.getValueAt(curRecord, 0)).setState((byte) 2);

                            return;
                        case 3:    // shipped
                            // Here temp holds the shipped-quantity margin rather than days. The
                            // smaller of it and today's margin becomes stock, and the elapsed days
                            // go into date instead.
                            temp = (int) (data.getShippedQoH() / avRate) - gmd.getMinStockLevel() - gmd.getShipTime(si);
                            stock = (int) (gmd.getQoh() / avRate) - gmd.getMinStockLevel();

                            if (stock < temp) {
                                stock = (int) stock;
                            } else {
                                stock = temp;
                            }

                            date = (currentTime - data.getShippedDate()) / G2Constants.ONE_DAY;

                            if ((stock > -gmd.getRecievedLate()) && (stock < 0)) {
                                this.aimsCellRenderer.setCellColor(4, curRecord, Color.YELLOW);
                            } else if (stock <= -gmd.getRecievedLate()) {
                                this.aimsCellRenderer.setCellColor(4, curRecord, Color.RED);
                            } else {
                                this.aimsCellRenderer.setCellColor(4, curRecord, Color.WHITE);
                            }

                            this.aimsCellRenderer.setCellColor(3, curRecord, Color.WHITE);
                            this.aimsTableModel.setValueAt(date + " " + getMsg("of") + " " + gmd.getShipTime(si) + " / " + stock, curRecord, 4);
                            ((AIMSKey) this.aimsTableModel.getValueAt(curRecord, 0)).setState((byte) 3);

                            return;
                        case 4:    // recieved
                            // A recieved record shows days since receipt against the ship time,
                            // with no margin in the text.
                            date = (currentTime - data.getReceivedDate()) / G2Constants.ONE_DAY;

                            if ((stock > -5) && (stock < 0)) {
                                this.aimsCellRenderer.setCellColor(5, curRecord, Color.YELLOW);
                            } else if (stock <= -5) {
                                this.aimsCellRenderer.setCellColor(5, curRecord, Color.RED);
                            } else {
                                this.aimsCellRenderer.setCellColor(5, curRecord, Color.WHITE);
                            }

                            this.aimsCellRenderer.setCellColor(4, curRecord, Color.WHITE);
                            this.aimsTableModel.setValueAt(date + " " + getMsg("of") + " " + gmd.getShipTime(si), curRecord, 5);
                            ((AIMSKey) this.aimsTableModel.getValueAt(curRecord, 0)).setState((byte) 4);

                            return;
                    }

                    // Reached only for a state outside 0 to 4; the row found or appended above
                    // keeps blank stage cells.
                    return;
                }

                // Only deletes of state-4 or state-0 records remove their row, matched by the full
                // key; deletes in states 1 to 3 leave the table as it is.
                if (method == DatabaseMethod.DELETE) {
                    if ((state == 4) || (state == 0)) {
                        curRecord = searchTableKeysForRecord(key);

                        if ((curRecord != -1) && (curRecord < this.aimsTableModel.getRowCount())) {
                            this.aimsTableModel.removeRow(curRecord);
                        }
                    }

                    return;
                }
            } else if (action.getDatabaseCode() == 2) {
                // Material changes refresh rows only for UPDATE and WRITE, using the material data
                // carried by the event rather than a fresh read.
                if ((method != DatabaseMethod.UPDATE) && (method != DatabaseMethod.WRITE)) {
                    return;
                }

                if (this.aimsTableModel.getRowCount() < 1) {
                    return;
                }

                int si;
                GeneralMaterialKey gmdKey = (GeneralMaterialKey) action.getKey();
                GeneralMaterialData gmd = (GeneralMaterialData) action.getData();
                double avRate;

                // Every row whose key carries this material code is recomputed; one material can
                // appear in several rows.
                for (int i = 0; i < this.aimsTableModel.getRowCount(); i++) {
                    AIMSKey key = (AIMSKey) this.aimsTableModel.getValueAt(i, 0);

                    if (key.getMatCode().equals(gmdKey.getCode())) {
                        AIMSData data = new AIMSData();
                        // The record is reread for its dates, quantities and supplier. key is
                        // replaced by the key the read returns, and its state picks the case
                        // below.
                        RemoteRecord recData = this.connection.readRecord(11, key, data);
                        key = (AIMSKey) recData.key;
                        data = (AIMSData) recData.data;
                        byte state = key.getState();

                        for (si = 0; si < 3; si++) {
                            String tempSupp = gmd.getSupplier(si).trim();

                            if (!tempSupp.equals("") && data.getSupplier().trim().equals(gmd.getSupplier(si).trim())) {
                                break;
                            }
                        }

                        if (si == 3) {
                            si = 0;
                        }

                        long currentTime = System.currentTimeMillis();

                        if (gmd.getAveUsageRate() <= 0) {
                            avRate = Double.POSITIVE_INFINITY;
                        } else {
                            avRate = gmd.getAveUsageRate();
                        }

                        int temp;
                        int stock;
                        long date;

                        // These cases break instead of falling through, so only the current
                        // stage's cell is recomputed and recolored. Earlier stage cells keep the
                        // values set at load or by earlier events.
                        switch (state) {
                            case 0:    // requested
                                stock = (int) (gmd.getQoh() / avRate) - gmd.getMinStockLevel() - gmd.getLeadTime(si) - gmd.getShipTime(si);
                                date = (int) ((currentTime - data.getRequestedDate()) / G2Constants.ONE_DAY);

                                if ((stock > 0) && (stock < 3)) {
                                    this.aimsCellRenderer.setCellColor(1, i, Color.YELLOW);
                                } else if (stock <= 0) {
                                    this.aimsCellRenderer.setCellColor(1, i, Color.RED);
                                } else {
                                    this.aimsCellRenderer.setCellColor(1, i, Color.WHITE);
                                }

                                this.aimsTableModel.setValueAt(date + " " + getMsg("of") + " " + gmd.getAdvanceNotice() + " / " + stock, i, 1);
                                break;
                            case 1:    // issued
                                stock = (int) (gmd.getQoh() / avRate) - gmd.getMinStockLevel() - gmd.getLeadTime(si) - gmd.getShipTime(si);
                                date = (int) ((currentTime - data.getIssuedDate()) / G2Constants.ONE_DAY);

                                if ((stock > -gmd.getAckLate()) && (stock < 0)) {
                                    this.aimsCellRenderer.setCellColor(2, i, Color.YELLOW);
                                } else if (stock <= -gmd.getAckLate()) {
                                    this.aimsCellRenderer.setCellColor(2, i, Color.RED);
                                } else {
                                    this.aimsCellRenderer.setCellColor(2, i, Color.WHITE);
                                }

                                this.aimsTableModel.setValueAt(date + " " + getMsg("of") + " " + gmd.getLeadTime(si) + " / " + stock, i, 2);
                                break;
                            case 2:    // acknowledged
                                stock = (int) (gmd.getQoh() / avRate) - gmd.getMinStockLevel() - gmd.getShipTime(si);
                                date = (int) ((currentTime - data.getAckDate()) / G2Constants.ONE_DAY);

                                if ((stock > -gmd.getShipLate()) && (stock < 0)) {
                                    this.aimsCellRenderer.setCellColor(3, i, Color.YELLOW);
                                } else if (stock <= -gmd.getShipLate()) {
                                    this.aimsCellRenderer.setCellColor(3, i, Color.RED);
                                } else {
                                    this.aimsCellRenderer.setCellColor(3, i, Color.WHITE);
                                }

                                this.aimsTableModel.setValueAt(date + " " + getMsg("of") + " " + gmd.getLeadTime(si) + " / " + stock, i, 3);
                                break;
                            case 3:    // shipped
                                // Same two-margin minimum as in the ADD branch: the
                                // shipped-quantity margin in temp and today's margin in stock,
                                // with the smaller kept.
                                temp = (int) (data.getShippedQoH() / avRate) - gmd.getMinStockLevel() - gmd.getShipTime(si);
                                stock = (int) (gmd.getQoh() / avRate) - gmd.getMinStockLevel();

                                if (stock < temp) {
                                    stock = (int) stock;
                                } else {
                                    stock = temp;
                                }

                                date = (currentTime - data.getShippedDate()) / G2Constants.ONE_DAY;

                                if ((stock > -gmd.getRecievedLate()) && (stock < 0)) {
                                    this.aimsCellRenderer.setCellColor(4, i, Color.YELLOW);
                                } else if (stock <= -gmd.getRecievedLate()) {
                                    this.aimsCellRenderer.setCellColor(4, i, Color.RED);
                                } else {
                                    this.aimsCellRenderer.setCellColor(4, i, Color.WHITE);
                                }

                                this.aimsTableModel.setValueAt(date + " " + getMsg("of") + " " + gmd.getShipTime(si) + " / " + stock, i, 4);
                                break;
                            case 4:    // recieved
                                date = (currentTime - data.getReceivedDate()) / G2Constants.ONE_DAY;

                                if ((date > -5) && (date < 0)) {
                                    this.aimsCellRenderer.setCellColor(5, i, Color.YELLOW);
                                } else if (date <= -5) {
                                    this.aimsCellRenderer.setCellColor(5, i, Color.RED);
                                } else {
                                    this.aimsCellRenderer.setCellColor(5, i, Color.WHITE);
                                }

                                this.aimsTableModel.setValueAt(date + " " + getMsg("of") + " " + gmd.getShipTime(si), i, 5);
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Method sets the server connection and loads the aims table.
     *
     * @param connection
     *            ServerConnection connected to the database.
     */
    @Override
    public void setRemoteServer(ServerConnection connection) {
        // An invalid connection leaves everything as it was, including the connection field and
        // any table built for an earlier connection.
        if (!connection.isValid()) {
            return;
        }

        // Drops the old renderer, model, table and scroll pane so initTable builds fresh ones. The
        // old table's listener is removed before it is discarded, and the scroll pane is taken off
        // the frame.
        this.aimsCellRenderer = null;
        this.aimsTableModel = null;

        if (this.table != null) {
            this.table.removeMouseListener(this);
            this.table.setVisible(false);
            this.table = null;
        }

        if (this.scrollPane != null) {
            this.scrollPane.setVisible(false);
            this.remove(this.scrollPane);
            this.scrollPane = null;
        }

        // set server
        this.connection = connection;

        // load the table
        initTable();
        // initTable just above must run first, since loadTable adds rows to the model it creates;
        // the connection is assigned before both because loadTable reads through it.
        loadTable();

        // The new scroll pane is normally already visible, and in that case it is repainted so the
        // loaded rows show.
        if (!this.scrollPane.isVisible()) {
            this.scrollPane.setVisible(true);
        } else {
            this.scrollPane.repaint();
        }
    }

    /**
     * Method called when something in an item state changes.
     *
     * @param e
     *            ItemEvent object handling state change
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only the supplier list is handled; other item events return at once.
        if (e.getItemSelectable() != this.orderPanel.supplierChoice) {
            return;
        }

        try {
            RemoteRecord recData;

            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The event type is not checked, so a deselection and a selection both look up
            // whatever item is selected at that moment. An empty list gives getItemAt(-1), which
            // returns null.
            String key_text = this.orderPanel.supplierChoice.getItemAt(this.orderPanel.supplierChoice.getSelectedIndex());
            SupplierKey s_key = new SupplierKey(key_text);

            // If the supplier record cannot be read, the email field keeps its current text.
            if ((recData = this.connection.readRecord(12, s_key, new SupplierData())).result == 0) {
                this.orderPanel.emailField.setText(((SupplierData) recData.data).getEmail().trim());
            }
        } catch (RemoteException except) {
            except.printStackTrace();
        } finally {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

    }

    /**
     * Only releases are acted on; the other callbacks are required by MouseListener and do
     * nothing.
     */
    @Override
    public void mouseEntered(MouseEvent e) {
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
     * Method called when mouse is released over the current source.
     *
     * @param e
     *            MouseEvent object
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        // Every mouse listener registered in this class ends here. Table clicks open stage panels,
        // and the panel buttons, checkboxes, ship date label and date picker switch the
        // acknowledge and shipped panels between display and input modes. The branches test the
        // event's component in turn, and the first match wins.
        try {
            // The finally block restores the default cursor on every exit, including the early
            // returns for an invalid row or a null key.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            Component source = e.getComponent();
            Point loc;
            RemoteRecord recData;

            if (source == this.table) {
                int row, col;

                // The right button shows the history popup only for column 5 of a state 4 row.
                // Every right-button release hides all panels.
                // On release the released button is no longer among the event's modifiers, so the
                // button is read from the event.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    loc = new Point(e.getX(), e.getY());

                    // Outside any cell these return -1, and the row check below then skips the
                    // popup.
                    col = this.table.columnAtPoint(loc);
                    row = this.table.rowAtPoint(loc);

                    // show popup menu for moving msg to the aims history
                    if ((row >= 0) && (row < this.aimsTableModel.getRowCount())) {
                        AIMSKey key = (AIMSKey) this.aimsTableModel.getValueAt(row, 0);

                        if ((key.getState() == 4) && (col == 5)) {
                            this.popUp.show(this.table, loc.x, loc.y);
                            // Selecting the row makes moveToHistory, which reads getSelectedRow,
                            // act on the row that was right-clicked.
                            this.table.setRowSelectionInterval(row, row);
                            this.table.setColumnSelectionInterval(col, col);
                        }
                    }

                    this.orderPanel.setVisible(false);
                    this.issuedPanel.setVisible(false);
                    this.ackPanel.setVisible(false);
                    this.shippedPanel.setVisible(false);
                    this.receivedPanel.setVisible(false);
                } else if (e.getButton() == MouseEvent.BUTTON1) {
                    // Reads the clicked row from the table's selection; an empty selection gives
                    // -1 and ends the click.
                    row = this.table.getSelectedRow();

                    // get content of panel
                    if ((row < 0) || (row >= this.aimsTableModel.getRowCount())) {
                        return;
                    }

                    // reset panels
                    // reset acknowledge panel
                    this.ackPanel.partyField.setVisible(true);
                    // Each left click first returns the acknowledge and shipped panels to display
                    // mode: labels shown, input fields and action buttons hidden, date picker
                    // closed, text areas read-only. The action button that applies is turned back
                    // on below.
                    this.ackPanel.partyInputField.setVisible(false);
                    this.ackPanel.ackButton.setVisible(false);
                    this.ackPanel.shipButton.setVisible(false);
                    this.ackPanel.dateLabel.setVisible(true);
                    this.ackPanel.dateField.setVisible(true);
                    this.ackDatePanel.setVisible(false);
                    this.issuedPanel.ackButton.setVisible(false);

                    // resets shipped panel buttons
                    this.shippedPanel.partyField.setVisible(true);
                    this.shippedPanel.partyInputField.setVisible(false);
                    this.shippedPanel.carrierField.setVisible(true);
                    this.shippedPanel.carrierInputField.setVisible(false);
                    this.shippedPanel.trackNoField.setVisible(true);
                    this.shippedPanel.trackNoInputField.setVisible(false);
                    this.shippedPanel.shipButton.setVisible(false);
                    this.shippedPanel.receiveButton.setVisible(false);
                    this.shippedPanel.dateLabel.setVisible(true);
                    this.shippedPanel.dateField.setVisible(true);

                    // reset recieved panel buttons
                    this.receivedPanel.partyField.setVisible(true);
                    this.receivedPanel.qtyField.setVisible(true);
                    this.receivedPanel.dateField.setVisible(true);
                    this.ackPanel.commentArea.setEditable(false);
                    this.shippedPanel.msgArea.setEditable(false);

                    // get key for current row
                    AIMSKey key = (AIMSKey) this.aimsTableModel.getValueAt(row, 0);

                    // A null key in column 0 ends the click with panels reset but none newly
                    // shown.
                    if (key == null) {
                        return;
                    }

                    // hide the panels not belonging to the selected column
                    if (this.table.getSelectedColumn() != 1) {
                        this.orderPanel.setVisible(false);
                    }

                    if (this.table.getSelectedColumn() != 2) {
                        this.issuedPanel.setVisible(false);
                    }

                    if (this.table.getSelectedColumn() != 3) {
                        this.ackPanel.setVisible(false);
                    }

                    if (this.table.getSelectedColumn() != 4) {
                        this.shippedPanel.setVisible(false);
                    }

                    if (this.table.getSelectedColumn() != 5) {
                        this.receivedPanel.setVisible(false);
                    }

                    // Column 1 opens the order panel only for a requested row whose sequence
                    // number is not -1; a click in column 0 leaves every panel hidden.
                    if (this.table.getSelectedColumn() == 1) {
                        if ((key.getState() == 0) && (key.getSeqNo() != -1)) {
                            this.orderPanel.setVisible(true);
                            // The panel is shown before being filled. fillOrderPanel reads the
                            // material and supplier records itself, so the shared read below is
                            // not used for this column.
                            fillOrderPanel(key);
                        } else {
                            this.orderPanel.setVisible(false);
                        }
                    } else {
                        // get data from the aims database
                        switch (this.table.getSelectedColumn()) {
                            // A stage panel opens only once the row has reached that stage, and
                            // its action button only while the row is exactly at that stage. The
                            // issued panel offers acknowledge at state 1, the acknowledged panel
                            // ship at state 2, and the shipped panel receive at state 3.
                            case 2: // issued
                                if (key.getState() >= 1) {
                                    if (key.getState() == 1) {
                                        this.issuedPanel.ackButton.setVisible(true);
                                    }

                                    this.issuedPanel.setVisible(true);
                                } else {
                                    this.issuedPanel.setVisible(false);
                                }

                                break;
                            case 3: // acknowledged
                                if (key.getState() >= 2) {
                                    if (key.getState() == 2) {
                                        this.ackPanel.shipButton.setVisible(true);
                                    }

                                    this.ackPanel.setVisible(true);
                                } else {
                                    this.ackPanel.setVisible(false);
                                }

                                break;
                            case 4: // shipped
                                if (key.getState() >= 3) {
                                    if (key.getState() == 3) {
                                        this.shippedPanel.receiveButton.setVisible(true);
                                    }

                                    this.shippedPanel.setVisible(true);
                                } else {
                                    this.shippedPanel.setVisible(false);
                                }

                                break;
                            case 5: // recieved
                                if (key.getState() >= 4) {
                                    this.receivedPanel.setVisible(true);
                                } else {
                                    this.receivedPanel.setVisible(false);
                                }

                                break;
                        }

                        try {
                            // The record is reread for columns 2 to 5 even when the panel stayed
                            // hidden. A failed read leaves the panel showing whatever it last
                            // held.
                            recData = this.connection.readRecord(11, key, new AIMSData());

                            if (recData.result == 0) {
                                switch (this.table.getSelectedColumn()) {
                                    case 2:
                                        this.issuedPanel.fillForm((AIMSData) recData.data);
                                        break;
                                    case 3:
                                        this.ackPanel.fillForm((AIMSData) recData.data);
                                        break;
                                    case 4:
                                        this.shippedPanel.fillForm((AIMSData) recData.data);
                                        break;
                                    case 5:
                                        this.receivedPanel.fillForm((AIMSData) recData.data);
                                        break;
                                }
                            }
                        } catch (RemoteException except) {
                            except.printStackTrace();
                        }
                    }
                }
            } else if (source == this.issuedPanel.ackButton) {
                // Puts the acknowledge panel into input mode for a manual acknowledgement. The
                // inputs are cleared, the party entry and Acknowledge button shown, Manual ticked,
                // the comment made editable, and the ship date refreshed from the picker.
                this.ackPanel.partyInputField.setText("");
                this.ackPanel.commentArea.setText("");

                this.issuedPanel.setVisible(false);
                this.issuedPanel.ackButton.setVisible(false);
                this.ackPanel.partyField.setVisible(false);
                this.ackPanel.partyInputField.setVisible(true);
                this.ackPanel.ackButton.setVisible(true);
                this.ackPanel.shipButton.setVisible(false);
                this.ackPanel.dateLabel.setVisible(false);
                this.ackPanel.dateField.setVisible(false);
                this.ackPanel.typeManual.setSelected(true);
                this.ackPanel.typeAuto.setSelected(false);
                this.ackPanel.setVisible(true);
                this.ackPanel.commentArea.setEditable(true);

                this.ackPanel.shipDateField.setText(this.ackDatePanel.formatDate(this.dateFormat));
            } else if ((source == this.ackPanel.closeButton) || (source == this.ackPanel.ackButton)) {
                // Close and Acknowledge share this exit path, and only Acknowledge sends first.
                // The panel then returns to display mode with its ship button visible, and the
                // shipped panel's inputs are emptied.
                if (source == this.ackPanel.ackButton) {
                    ackAckButton_Clicked();
                }

                this.shippedPanel.partyInputField.setText("");
                this.shippedPanel.msgArea.setText("");
                this.shippedPanel.carrierInputField.setText("");
                this.shippedPanel.trackNoInputField.setText("");

                this.ackPanel.setVisible(false);
                this.ackDatePanel.setVisible(false);
                this.ackPanel.partyField.setVisible(true);
                this.ackPanel.partyInputField.setVisible(false);
                this.ackPanel.ackButton.setVisible(false);
                this.ackPanel.shipButton.setVisible(true);
                this.ackPanel.dateLabel.setVisible(true);
                this.ackPanel.dateField.setVisible(true);

            } else if ((source == this.ackPanel.shipDateField) && (!this.ackDatePanel.isVisible()) && (this.ackPanel.ackButton.isVisible())) {
                // The picker opens from the ship date label only in input mode, which is signalled
                // by the Acknowledge button being visible, and only if it is not already open.
                this.ackDatePanel.setVisible(true);
            } else if (source == this.ackDatePanel) {
                // A release on the picker copies its date into the ship date label, formatted by
                // dateFormat. The picker stays open until the acknowledge panel is closed or a
                // table cell is left-clicked.
                this.ackPanel.shipDateField.setText(this.ackDatePanel.formatDate(this.dateFormat));
            } else if (source == this.ackPanel.shipButton) {
                // Moves from the acknowledge panel to the shipped panel in input mode. Party,
                // carrier and tracking number become editable fields, Save takes the place of
                // Reveive PO, and the message area becomes editable.
                this.ackPanel.setVisible(false);
                this.ackPanel.shipButton.setVisible(false);
                this.shippedPanel.setVisible(true);
                this.shippedPanel.partyField.setVisible(false);
                this.shippedPanel.partyInputField.setVisible(true);
                this.shippedPanel.carrierField.setVisible(false);
                this.shippedPanel.carrierInputField.setVisible(true);
                this.shippedPanel.trackNoField.setVisible(false);
                this.shippedPanel.trackNoInputField.setVisible(true);
                this.shippedPanel.shipButton.setVisible(true);
                this.shippedPanel.receiveButton.setVisible(false);
                this.shippedPanel.dateLabel.setVisible(false);
                this.shippedPanel.dateField.setVisible(false);
                this.shippedPanel.msgArea.setEditable(true);
            } else if ((source == this.shippedPanel.shipButton) || (source == this.shippedPanel.closeButton)) {
                if (source == this.shippedPanel.shipButton) {
                    // Save sends before the shared close path; either button then returns the
                    // panel to display mode with the receive button shown.
                    shipShipButton_Clicked();
                }

                this.shippedPanel.setVisible(false);
                this.shippedPanel.partyField.setVisible(true);
                this.shippedPanel.partyInputField.setVisible(false);
                this.shippedPanel.carrierField.setVisible(true);
                this.shippedPanel.carrierInputField.setVisible(false);
                this.shippedPanel.trackNoField.setVisible(true);
                this.shippedPanel.trackNoInputField.setVisible(false);
                this.shippedPanel.shipButton.setVisible(false);
                this.shippedPanel.receiveButton.setVisible(true);
                this.shippedPanel.dateLabel.setVisible(true);
                this.shippedPanel.dateField.setVisible(true);
            } else if (source == this.ackPanel.typeManual) {
                // Makes the two checkboxes act as a pair. After a release on Manual, Manual ends
                // ticked and Auto unticked, and the Auto branch below does the reverse.
                if (!this.ackPanel.typeAuto.isSelected()) {
                    this.ackPanel.typeManual.setSelected(true);
                } else {
                    this.ackPanel.typeManual.setSelected(true);
                    this.ackPanel.typeAuto.setSelected(false);
                }
            } else if (source == this.ackPanel.typeAuto) {
                if (this.ackPanel.typeManual.isSelected()) {
                    this.ackPanel.typeAuto.setSelected(true);
                    this.ackPanel.typeManual.setSelected(false);
                } else {
                    this.ackPanel.typeAuto.setSelected(true);
                }
            }
        } finally {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

    }

    /**
     * Class to hold order panel contents
     */
    private class OrderPanel extends JPanel {
        // constants
        private final static int QTY_LEFTMOST = 13;
        private final static int QTY_RIGHTMOST = 4;


        // buttons
        private JButton orderButton;

        // text fields
        private JTextField poField;
        /**
         * A label rather than an input. fillOrderPanel sets it from the row's key, and it is made
         * opaque below so its white background shows.
         */
        private JLabel materialField;
        private NumberField qtyField;
        /**
         * Index 0 is lbs and 1 is kgs; fillOrderPanel, clearForm and orderButton_Clicked rely on
         * this order.
         */
        private JComboBox<String> qtyUnit;
        private JTextField partyField;
        private JTextField returnAddress;
        /**
         * Filled by fillOrderPanel from the material's non-blank supplier slots; selecting an
         * entry reloads the email field through itemStateChanged.
         */
        private JComboBox<String> supplierChoice;
        private JTextField emailField;
        private JTextField ccField;
        private JTextField subjectField;

        // text areas
        private JTextArea msgArea;

        /**
         * Lays out the order form at fixed positions. The Order button submits through
         * orderButton_Clicked, and Close only hides the panel.
         */
        private OrderPanel() {
            super();
            setLayout(null);
            setPanelColors(this);

            JLabel titleLabel = new JLabel(getMsg("Order"), SwingConstants.CENTER);
            JLabel poLabel = new JLabel(getMsg("PO") + ":");
            JLabel supplierLabel = new JLabel(getMsg("Supplier") + ":");
            JLabel matLabel = new JLabel(getMsg("Material"));
            JLabel qtyLabel = new JLabel(getMsg("Qty") + ":");
            JLabel partyLabel = new JLabel(getMsg("Party") + ":");
            JLabel addressLabel = new JLabel(getMsg("Return Address"));
            JLabel emailLabel = new JLabel(getMsg("Email") + ":");
            JLabel ccLabel = new JLabel(getMsg("Cc") + ":");
            JLabel subLabel = new JLabel(getMsg("Subject") + ":");
            JLabel msgLabel = new JLabel(getMsg("Msg") + ":");

            titleLabel.setForeground(G2Prefs.FIELD_FG);
            poLabel.setForeground(G2Prefs.FIELD_FG);
            supplierLabel.setForeground(G2Prefs.FIELD_FG);
            matLabel.setForeground(G2Prefs.FIELD_FG);
            qtyLabel.setForeground(G2Prefs.FIELD_FG);
            partyLabel.setForeground(G2Prefs.FIELD_FG);
            addressLabel.setForeground(G2Prefs.FIELD_FG);
            emailLabel.setForeground(G2Prefs.FIELD_FG);
            ccLabel.setForeground(G2Prefs.FIELD_FG);
            subLabel.setForeground(G2Prefs.FIELD_FG);
            msgLabel.setForeground(G2Prefs.FIELD_FG);

            this.orderButton = new JButton(getMsg("Order"));
            this.poField = new JTextField();
            this.supplierChoice = new JComboBox<String>();
            this.partyField = new JTextField();
            this.returnAddress = new JTextField();
            this.materialField = new JLabel();
            // A JLabel paints its background only when opaque, which the white background set
            // below needs.
            this.materialField.setOpaque(true);
            this.qtyField = new NumberField(QTY_LEFTMOST, QTY_RIGHTMOST);
            this.qtyUnit = new JComboBox<String>();
            this.qtyUnit.addItem(getMsg("lbs"));
            this.qtyUnit.addItem(getMsg("kgs"));
            this.emailField = new JTextField();
            this.ccField = new JTextField();
            this.subjectField = new JTextField();
            this.msgArea = new JTextArea("", 7, 30);

            // No scrollbars are shown, so text beyond the visible area is reached only by moving
            // the caret; line wrap is turned on below.
            JScrollPane scrollArea = new JScrollPane(this.msgArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            JButton closeButton = new JButton(getMsg("Close"));

            // set bounds
            closeButton.setBounds(185, 5, 100, 25);
            titleLabel.setBounds(90, 5, 80, 25);
            poLabel.setBounds(5, 35, 90, 25);
            this.poField.setBounds(100, 35, 185, 33);
            matLabel.setBounds(5, 73, 90, 25);
            this.materialField.setBounds(100, 73, 185, 25);
            qtyLabel.setBounds(5, 103, 90, 25);
            this.qtyField.setBounds(100, 103, 135, 33);
            this.qtyUnit.setBounds(240, 107, 45, 33);
            partyLabel.setBounds(5, 141, 90, 25);
            this.partyField.setBounds(100, 141, 185, 33);
            addressLabel.setBounds(5, 179, 120, 25);
            this.returnAddress.setBounds(125, 179, 160, 33);
            supplierLabel.setBounds(5, 217, 90, 25);
            this.supplierChoice.setBounds(100, 217, 185, 25);
            emailLabel.setBounds(5, 247, 90, 25);
            this.emailField.setBounds(100, 247, 185, 33);
            ccLabel.setBounds(5, 285, 90, 25);
            this.ccField.setBounds(100, 285, 185, 33);
            subLabel.setBounds(5, 323, 90, 25);
            this.subjectField.setBounds(100, 323, 185, 33);
            msgLabel.setBounds(5, 361, 90, 25);
            scrollArea.setBounds(100, 361, 185, 104);
            this.orderButton.setBounds(5, 440, 90, 25);

            // set fonts
            this.orderButton.setFont(POPUP_FONT);
            titleLabel.setFont(POPUP_BOLD);
            poLabel.setFont(POPUP_FONT);
            this.poField.setFont(POPUP_FONT);
            supplierLabel.setFont(POPUP_FONT);
            this.supplierChoice.setFont(POPUP_FONT);
            matLabel.setFont(POPUP_FONT);
            this.materialField.setFont(POPUP_FONT);
            qtyLabel.setFont(POPUP_FONT);
            this.qtyField.setFont(POPUP_FONT);
            this.qtyUnit.setFont(POPUP_FONT);
            partyLabel.setFont(POPUP_FONT);
            this.partyField.setFont(POPUP_FONT);
            addressLabel.setFont(POPUP_FONT);
            this.returnAddress.setFont(POPUP_FONT);
            emailLabel.setFont(POPUP_FONT);
            this.emailField.setFont(POPUP_FONT);
            ccLabel.setFont(POPUP_FONT);
            this.ccField.setFont(POPUP_FONT);
            subLabel.setFont(POPUP_FONT);
            this.subjectField.setFont(POPUP_FONT);
            msgLabel.setFont(POPUP_FONT);
            this.msgArea.setFont(POPUP_FONT);
            closeButton.setFont(POPUP_FONT);

            // set colours
            this.poField.setBackground(Color.WHITE);
            this.poField.setForeground(G2Prefs.FIELD_FG);
            this.supplierChoice.setBackground(Color.WHITE);
            this.materialField.setBackground(Color.WHITE);
            this.materialField.setForeground(G2Prefs.FIELD_FG);
            this.qtyField.setBackground(Color.WHITE);
            this.qtyUnit.setBackground(Color.WHITE);
            this.partyField.setBackground(Color.WHITE);
            this.partyField.setForeground(G2Prefs.FIELD_FG);
            this.returnAddress.setBackground(Color.WHITE);
            this.returnAddress.setForeground(G2Prefs.FIELD_FG);
            this.emailField.setBackground(Color.WHITE);
            this.emailField.setForeground(G2Prefs.FIELD_FG);
            this.ccField.setBackground(Color.WHITE);
            this.ccField.setForeground(G2Prefs.FIELD_FG);
            this.subjectField.setBackground(Color.WHITE);
            this.subjectField.setForeground(G2Prefs.FIELD_FG);
            this.msgArea.setBackground(Color.WHITE);
            this.msgArea.setForeground(G2Prefs.FIELD_FG);
            this.msgArea.setAlignmentX(LEFT_ALIGNMENT);
            this.msgArea.setLineWrap(true);

            // add components to panel
            add(poLabel);
            add(this.poField);
            add(qtyLabel);
            add(this.qtyField);
            add(this.qtyUnit);
            add(partyLabel);
            add(this.partyField);
            add(addressLabel);
            add(this.returnAddress);
            add(supplierLabel);
            add(this.supplierChoice);
            add(matLabel);
            add(this.materialField);
            add(emailLabel);
            add(this.emailField);
            add(ccLabel);
            add(this.ccField);
            add(subLabel);
            add(this.subjectField);
            add(msgLabel);
            add(scrollArea);
            add(titleLabel);
            add(this.orderButton);
            add(closeButton);

            // setup listeners
            this.orderButton.addActionListener((ActionEvent e) -> {
                // The form is cleared and hidden only on success; after any failure it stays open
                // with what the user typed.
                if (orderButton_Clicked()) {
                    clearForm();
                    setVisible(false);
                }
            });
            closeButton.addActionListener((ActionEvent e) -> {
                setVisible(false);
            });
            // This is the listener that fillOrderPanel takes off and puts back while emptying the
            // list.
            this.supplierChoice.addItemListener(AIMS.this);
        }

        /**
         * Method clears the order form
         */
        private void clearForm() {
            // materialField and supplierChoice are not touched here; fillOrderPanel sets and
            // rebuilds them after calling this.
            this.poField.setText("");
            this.qtyField.setText("");
            try {
                // weightUnit is used as the index, so 0 picks lbs and 1 picks kgs. For 2 or 3,
                // which lie outside the two entries, JComboBox throws IllegalArgumentException and
                // lbs is picked instead; fillOrderPanel sets the unit again after reading the
                // material.
                this.qtyUnit.setSelectedIndex(weightUnit);
            } catch (IllegalArgumentException ex) {
                this.qtyUnit.setSelectedIndex(0);
            }
            this.partyField.setText("");

            this.returnAddress.setText("");
            this.emailField.setText("");
            this.ccField.setText("");
            this.subjectField.setText("");
            this.msgArea.setText("");
        }
    }

    /**
     * Read-only view of an issued record. mouseReleased shows its acknowledge button only while
     * the record is in state 1.
     */
    private class IssuedPanel extends JPanel {
        // labels
        private JLabel poField;
        private JLabel partyField;
        private JLabel supplierField;
        private JLabel emailField;
        private JLabel dateField;
        private JLabel qtyField;

        // text areas
        private JTextArea msgArea;

        // buttons
        private JButton ackButton;

        private IssuedPanel() {
            super();
            setLayout(null);
            setPanelColors(this);

            JLabel titleLabel;
            JButton closeButton = new JButton(getMsg("Close"));
            titleLabel = new JLabel(getMsg("PO Issued"), SwingConstants.CENTER);

            JLabel poLabel = new JLabel(getMsg("PO") + ":");
            this.poField = new JLabel();
            this.poField.setOpaque(true);
            JLabel partyLabel = new JLabel(getMsg("Party") + ":");
            this.partyField = new JLabel();
            this.partyField.setOpaque(true);
            JLabel supplierLabel = new JLabel(getMsg("Supplier") + ":");
            this.supplierField = new JLabel();
            this.supplierField.setOpaque(true);
            JLabel emailLabel = new JLabel(getMsg("Email") + ":");
            this.emailField = new JLabel();
            this.emailField.setOpaque(true);
            JLabel dateLabel = new JLabel(getMsg("Date") + ":");
            this.dateField = new JLabel();
            this.dateField.setOpaque(true);
            JLabel qtyLabel = new JLabel(getMsg("Qty") + ":");
            this.qtyField = new JLabel();
            this.qtyField.setOpaque(true);
            JLabel msgLabel = new JLabel(getMsg("Msg") + ":");
            this.msgArea = new JTextArea("", 7, 30);
            JScrollPane scrollArea = new JScrollPane(this.msgArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            // Handled through mouseReleased, which switches the acknowledge panel into input mode.
            this.ackButton = new JButton(getMsg("Manually Acknowldge PO"));

            // set bounds
            closeButton.setBounds(195, 5, 90, 25);
            titleLabel.setBounds(10, 5, 180, 25);
            poLabel.setBounds(5, 35, 90, 25);
            this.poField.setBounds(100, 35, 185, 25);
            partyLabel.setBounds(5, 65, 90, 25);
            this.partyField.setBounds(100, 65, 185, 25);
            supplierLabel.setBounds(5, 95, 90, 25);
            this.supplierField.setBounds(100, 95, 185, 25);
            emailLabel.setBounds(5, 125, 90, 25);
            this.emailField.setBounds(100, 125, 185, 25);
            dateLabel.setBounds(5, 155, 90, 25);
            this.dateField.setBounds(100, 155, 185, 25);
            qtyLabel.setBounds(5, 185, 90, 25);
            this.qtyField.setBounds(100, 185, 185, 25);
            msgLabel.setBounds(5, 215, 90, 25);
            scrollArea.setBounds(100, 215, 185, 110);
            this.ackButton.setBounds(10, 330, 270, 25);

            // set fonts
            closeButton.setFont(POPUP_FONT);
            titleLabel.setFont(POPUP_BOLD);
            poLabel.setFont(POPUP_FONT);
            this.poField.setFont(POPUP_FONT);
            partyLabel.setFont(POPUP_FONT);
            this.partyField.setFont(POPUP_FONT);
            supplierLabel.setFont(POPUP_FONT);
            this.supplierField.setFont(POPUP_FONT);
            emailLabel.setFont(POPUP_FONT);
            this.emailField.setFont(POPUP_FONT);
            dateLabel.setFont(POPUP_FONT);
            this.dateField.setFont(POPUP_FONT);
            qtyLabel.setFont(POPUP_FONT);
            this.qtyField.setFont(POPUP_FONT);
            msgLabel.setFont(POPUP_FONT);
            this.msgArea.setFont(POPUP_FONT);
            this.ackButton.setFont(POPUP_FONT);

            // set colors
            titleLabel.setForeground(G2Prefs.FIELD_FG);
            poLabel.setForeground(G2Prefs.FIELD_FG);
            partyLabel.setForeground(G2Prefs.FIELD_FG);
            supplierLabel.setForeground(G2Prefs.FIELD_FG);
            emailLabel.setForeground(G2Prefs.FIELD_FG);
            dateLabel.setForeground(G2Prefs.FIELD_FG);
            qtyLabel.setForeground(G2Prefs.FIELD_FG);
            msgLabel.setForeground(G2Prefs.FIELD_FG);
            this.poField.setForeground(G2Prefs.FIELD_FG);
            this.partyField.setForeground(G2Prefs.FIELD_FG);
            this.supplierField.setForeground(G2Prefs.FIELD_FG);
            this.emailField.setForeground(G2Prefs.FIELD_FG);
            this.dateField.setForeground(G2Prefs.FIELD_FG);
            this.qtyField.setForeground(G2Prefs.FIELD_FG);
            this.msgArea.setForeground(G2Prefs.FIELD_FG);
            this.poField.setBackground(Color.WHITE);
            this.partyField.setBackground(Color.WHITE);
            this.supplierField.setBackground(Color.WHITE);
            this.emailField.setBackground(Color.WHITE);
            this.dateField.setBackground(Color.WHITE);
            this.qtyField.setBackground(Color.WHITE);
            this.msgArea.setBackground(Color.WHITE);
            this.msgArea.setEditable(false);
            this.msgArea.setAlignmentX(LEFT_ALIGNMENT);
            this.msgArea.setLineWrap(true);

            // add components to panel
            add(closeButton);
            add(titleLabel);
            add(poLabel);
            add(this.poField);
            add(partyLabel);
            add(this.partyField);
            add(supplierLabel);
            add(this.supplierField);
            add(emailLabel);
            add(this.emailField);
            add(dateLabel);
            add(this.dateField);
            add(qtyLabel);
            add(this.qtyField);
            add(msgLabel);
            add(scrollArea);
            add(this.ackButton);

            // add listeners
            closeButton.addActionListener((ActionEvent e) -> {
                setVisible(false);
            });
            this.ackButton.addMouseListener(AIMS.this);
        }

        /**
         * Fills the panel from a freshly read record; dates are shown with Date.toString rather
         * than dateFormat.
         */
        private void fillForm(AIMSData data) {
            this.poField.setText(data.getPO());
            // Party slot 1, the same number as the issued state; the other panels read slots 2, 3
            // and 4.
            this.partyField.setText(data.getParty(1).trim());
            this.supplierField.setText(data.getSupplier());
            this.emailField.setText(data.getEmail());
            this.dateField.setText((new Date(data.getIssuedDate()).toString()));

            // Shows the ordered quantity in the unit chosen by weightUnit, with the same factors
            // as fillOrderPanel. Other weightUnit values keep the field's previous text.
            switch (weightUnit) {
                case 0:
                case 2:
                    this.qtyField.setText(nf.format(data.getQtyOrdered() * 0.00022046226) + " " + getMsg("lbs"));
                    break;
                case 1:
                case 3:
                    this.qtyField.setText(nf.format(data.getQtyOrdered() * 0.0001) + " " + getMsg("kgs"));
                    break;
            }

            this.msgArea.setText(data.getIssuedComment());
        }
    }

    /**
     * Shows or collects acknowledgement details. The party label shares bounds with its input
     * field, and the Ship button with the Acknowledge button; mouseReleased shows one of each pair
     * depending on the mode.
     */
    private class AckPanel extends JPanel {
        // buttons
        private JButton closeButton;

        // labels
        private JLabel partyField;
        private JLabel dateField;
        /**
         * Opaque label that opens the date picker on release in input mode and shows the chosen
         * projected ship date.
         */
        private JLabel shipDateField;
        private JLabel dateLabel;

        // text areas
        private JTextField partyInputField;
        private JTextArea commentArea;

        // checkboxes
        private JCheckBox typeManual;
        private JCheckBox typeAuto;
        // buttons
        private JButton ackButton;
        private JButton shipButton;

        private AckPanel() {
            super();
            setLayout(null);
            setPanelColors(this);

            this.closeButton = new JButton(getMsg("Close"));
            JLabel titleLabel = new JLabel(getMsg("PO Acknowleged"), SwingConstants.CENTER);

            JLabel partyLabel = new JLabel(getMsg("Party") + ":");
            JLabel typeLabel = new JLabel(getMsg("Type") + ":");
            this.dateLabel = new JLabel(getMsg("Date") + ":");
            JLabel shipLabel = new JLabel(getMsg("Projected Ship Date") + ":");
            JLabel msgLabel = new JLabel(getMsg("Comment") + ":");
            this.shipButton = new JButton(getMsg("Manually Ship PO"));

            // text fields
            this.partyField = new JLabel();
            this.partyField.setOpaque(true);
            this.partyInputField = new JTextField();
            // Manual starts ticked; mouseReleased keeps the two boxes mutually exclusive.
            this.typeManual = new JCheckBox(getMsg("Manual"), true);
            this.typeAuto = new JCheckBox(getMsg("Auto"), false);
            this.dateField = new JLabel();
            this.dateField.setOpaque(true);
            this.shipDateField = new JLabel();
            this.shipDateField.setOpaque(true);

            // text areas
            this.commentArea = new JTextArea("", 7, 30);
            JScrollPane scrollPane = new JScrollPane(this.commentArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            this.ackButton = new JButton(getMsg("Acknowledge"));
            // Needs ackDatePanel and dateFormat, which the AIMS constructor sets before creating
            // this panel.
            this.shipDateField.setText(ackDatePanel.formatDate(dateFormat));

            // set bounds
            this.closeButton.setBounds(220, 5, 70, 25);
            titleLabel.setBounds(1, 5, 215, 25);
            partyLabel.setBounds(5, 35, 90, 25);
            this.partyField.setBounds(90, 35, 195, 25);
            this.partyInputField.setBounds(90, 35, 195, 33);
            this.dateLabel.setBounds(5, 65, 90, 25);
            this.dateField.setBounds(90, 65, 195, 25);
            typeLabel.setBounds(5, 95, 70, 25);
            this.typeManual.setBounds(90, 95, 90, 25);
            this.typeAuto.setBounds(200, 95, 80, 25);
            shipLabel.setBounds(5, 125, 200, 25);
            this.shipDateField.setBounds(90, 155, 195, 25);
            msgLabel.setBounds(5, 185, 90, 25);
            scrollPane.setBounds(90, 185, 195, 110);
            this.ackButton.setBounds(25, 300, 240, 25);
            this.shipButton.setBounds(25, 300, 240, 25);

            // set fonts
            this.closeButton.setFont(POPUP_FONT);
            this.shipButton.setFont(POPUP_FONT);
            titleLabel.setFont(POPUP_BOLD);
            partyLabel.setFont(POPUP_FONT);
            this.partyField.setFont(POPUP_FONT);
            this.partyInputField.setFont(POPUP_FONT);
            this.dateLabel.setFont(POPUP_FONT);
            this.dateField.setFont(POPUP_FONT);
            typeLabel.setFont(POPUP_FONT);
            this.typeManual.setFont(POPUP_FONT);
            this.typeAuto.setFont(POPUP_FONT);
            shipLabel.setFont(POPUP_FONT);
            this.shipDateField.setFont(POPUP_FONT);
            msgLabel.setFont(POPUP_FONT);
            this.commentArea.setFont(POPUP_FONT);
            this.ackButton.setFont(POPUP_FONT);

            // set colours
            titleLabel.setForeground(G2Prefs.FIELD_FG);
            partyLabel.setForeground(G2Prefs.FIELD_FG);
            typeLabel.setForeground(G2Prefs.FIELD_FG);
            this.dateLabel.setForeground(G2Prefs.FIELD_FG);
            shipLabel.setForeground(G2Prefs.FIELD_FG);
            msgLabel.setForeground(G2Prefs.FIELD_FG);
            this.partyField.setForeground(G2Prefs.FIELD_FG);
            this.dateField.setForeground(G2Prefs.FIELD_FG);
            this.shipDateField.setForeground(G2Prefs.FIELD_FG);
            this.commentArea.setForeground(G2Prefs.FIELD_FG);
            this.partyInputField.setForeground(G2Prefs.FIELD_FG);
            // Starts in display mode, with the input field and Acknowledge button hidden and the
            // label and Ship button showing.
            this.partyInputField.setVisible(false);
            this.ackButton.setVisible(false);
            this.partyField.setBackground(Color.WHITE);
            this.dateField.setBackground(Color.WHITE);
            this.shipDateField.setBackground(Color.WHITE);
            this.commentArea.setBackground(Color.WHITE);
            this.partyInputField.setBackground(Color.WHITE);
            this.commentArea.setAlignmentX(LEFT_ALIGNMENT);
            this.commentArea.setLineWrap(true);

            // add components to panel
            add(this.closeButton);
            add(this.shipButton);
            add(titleLabel);
            add(partyLabel);
            add(this.partyInputField);
            add(this.partyField);
            add(this.dateLabel);
            add(this.dateField);
            add(typeLabel);
            add(this.typeManual);
            add(this.typeAuto);
            add(shipLabel);
            add(this.shipDateField);
            add(msgLabel);
            add(scrollPane);
            add(this.ackButton);

            // Copies the colors set by setPanelColors so the checkboxes match the panel.
            this.typeManual.setBackground(getBackground());
            this.typeAuto.setBackground(getBackground());
            this.typeManual.setForeground(getForeground());
            this.typeAuto.setForeground(getForeground());

            // add listeners
            this.typeManual.addMouseListener(AIMS.this);
            // All of these report through mouseReleased rather than through action listeners, so
            // they act on mouse release only.
            this.typeAuto.addMouseListener(AIMS.this);
            this.closeButton.addMouseListener(AIMS.this);
            this.shipButton.addMouseListener(AIMS.this);
            this.ackButton.addMouseListener(AIMS.this);
            this.shipDateField.addMouseListener(AIMS.this);
        }

        /**
         * Display-mode fill from a read record; party slot 2 holds the acknowledging party.
         */
        private void fillForm(AIMSData data) {
            this.partyField.setText(data.getParty(2).trim());
            this.dateField.setText(new Date(data.getAckDate()).toString());

            // A true ack type ticks Manual, and false ticks Auto.
            if (data.getAckType()) {
                this.typeManual.setSelected(true);
                this.typeAuto.setSelected(false);
            } else {
                this.typeManual.setSelected(false);
                this.typeAuto.setSelected(true);
            }

            // Shows the stored projected ship date with Date.toString; in input mode the label
            // instead shows the picker's date formatted by dateFormat.
            this.shipDateField.setText(new Date(data.getProjectedShipDate()).toString());
            this.commentArea.setText(data.getAckComment());
        }
    }

    /**
     * Shows or collects shipping details. Each display label shares bounds with an input field,
     * and Save shares a spot with Reveive PO; mouseReleased decides which of each pair is visible.
     */
    private class ShippedPanel extends JPanel {
        // buttons
        private JButton closeButton;
        private JButton receiveButton;
        private JButton shipButton;

        // labels
        private JLabel partyField;
        private JLabel carrierField;
        private JLabel trackNoField;
        private JLabel dateLabel;
        private JLabel dateField;

        // text areas
        private JTextField partyInputField;
        private JTextField carrierInputField;
        /**
         * Tracking number input; shipShipButton_Clicked reads it with toLong and casts the result
         * to int.
         */
        private SizedRealField trackNoInputField;
        private JTextArea msgArea;

        private ShippedPanel() {
            super();
            setLayout(null);
            setPanelColors(this);

            this.closeButton = new JButton(getMsg("Close"));
            JLabel titleLabel = new JLabel(getMsg("PO Shipped"), SwingConstants.CENTER);

            JLabel partyLabel = new JLabel(getMsg("Party") + ":");
            JLabel carrierLabel = new JLabel(getMsg("Carrier") + ":");
            JLabel trackNoLabel = new JLabel(getMsg("Track No") + ":");
            this.dateLabel = new JLabel(getMsg("Date") + ":");
            JLabel msgLabel = new JLabel(getMsg("Msg") + ":");

            this.partyField = new JLabel();
            this.carrierField = new JLabel();
            this.trackNoField = new JLabel();
            this.dateField = new JLabel();
            this.partyField.setOpaque(true);
            this.carrierField.setOpaque(true);
            this.trackNoField.setOpaque(true);
            this.dateField.setOpaque(true);

            // text field
            this.partyInputField = new JTextField();
            this.carrierInputField = new JTextField();
            this.trackNoInputField = new SizedRealField(9, 0);
            this.receiveButton = new JButton(getMsg("Reveive PO"));
            this.shipButton = new JButton(getMsg("Save"));

            // text areas
            this.msgArea = new JTextArea("", 7, 30);
            JScrollPane scrollPane = new JScrollPane(this.msgArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            // set bounds
            this.closeButton.setBounds(195, 5, 90, 25);
            titleLabel.setBounds(10, 5, 180, 25);
            partyLabel.setBounds(5, 35, 90, 25);
            this.partyField.setBounds(95, 35, 190, 25);
            this.partyInputField.setBounds(95, 35, 190, 33);
            carrierLabel.setBounds(5, 73, 90, 25);
            this.carrierField.setBounds(95, 73, 190, 25);
            this.carrierInputField.setBounds(95, 73, 190, 33);
            trackNoLabel.setBounds(5, 111, 90, 25);
            this.trackNoField.setBounds(95, 111, 190, 25);
            this.trackNoInputField.setBounds(95, 111, 190, 33);
            this.dateLabel.setBounds(5, 149, 90, 25);
            this.dateField.setBounds(95, 149, 190, 25);
            msgLabel.setBounds(5, 179, 90, 25);
            scrollPane.setBounds(95, 179, 190, 110);
            this.shipButton.setBounds(25, 294, 240, 25);
            this.receiveButton.setBounds(25, 294, 240, 25);

            // set fonts
            this.closeButton.setFont(POPUP_FONT);
            titleLabel.setFont(POPUP_BOLD);
            partyLabel.setFont(POPUP_FONT);
            this.partyField.setFont(POPUP_FONT);
            this.partyInputField.setFont(POPUP_FONT);
            carrierLabel.setFont(POPUP_FONT);
            this.carrierField.setFont(POPUP_FONT);
            this.carrierInputField.setFont(POPUP_FONT);
            trackNoLabel.setFont(POPUP_FONT);
            this.trackNoField.setFont(POPUP_FONT);
            this.trackNoInputField.setFont(POPUP_FONT);
            this.dateLabel.setFont(POPUP_FONT);
            this.dateField.setFont(POPUP_FONT);
            msgLabel.setFont(POPUP_FONT);
            this.msgArea.setFont(POPUP_FONT);
            this.shipButton.setFont(POPUP_FONT);
            this.receiveButton.setFont(POPUP_FONT);

            // set colours
            titleLabel.setForeground(G2Prefs.FIELD_FG);
            partyLabel.setForeground(G2Prefs.FIELD_FG);
            carrierLabel.setForeground(G2Prefs.FIELD_FG);
            trackNoLabel.setForeground(G2Prefs.FIELD_FG);
            msgLabel.setForeground(G2Prefs.FIELD_FG);
            this.dateLabel.setForeground(G2Prefs.FIELD_FG);

            // Starts in display mode, with the inputs and Save hidden.
            this.partyInputField.setVisible(false);
            this.carrierInputField.setVisible(false);
            this.trackNoInputField.setVisible(false);
            this.shipButton.setVisible(false);
            this.partyField.setBackground(Color.WHITE);
            this.partyInputField.setBackground(Color.WHITE);
            this.carrierField.setBackground(Color.WHITE);
            this.carrierInputField.setBackground(Color.WHITE);
            this.trackNoField.setBackground(Color.WHITE);
            this.trackNoInputField.setBackground(Color.WHITE);
            this.dateField.setBackground(Color.WHITE);
            this.msgArea.setBackground(Color.WHITE);
            this.msgArea.setForeground(G2Prefs.FIELD_FG);
            this.partyInputField.setForeground(G2Prefs.FIELD_FG);
            this.carrierInputField.setForeground(G2Prefs.FIELD_FG);
            this.partyField.setForeground(G2Prefs.FIELD_FG);
            this.carrierField.setForeground(G2Prefs.FIELD_FG);
            this.trackNoField.setForeground(G2Prefs.FIELD_FG);
            this.dateField.setForeground(G2Prefs.FIELD_FG);
            this.msgArea.setAlignmentX(LEFT_ALIGNMENT);
            this.msgArea.setLineWrap(true);

            // add components
            add(this.closeButton);
            add(titleLabel);
            add(partyLabel);
            add(this.partyField);
            add(this.partyInputField);
            add(carrierLabel);
            add(this.carrierField);
            add(this.carrierInputField);
            add(trackNoLabel);
            add(this.trackNoField);
            add(this.trackNoInputField);
            add(this.dateLabel);
            add(this.dateField);
            add(msgLabel);
            add(scrollPane);
            add(this.receiveButton);
            add(this.shipButton);

            // add listeners
            this.closeButton.addMouseListener(AIMS.this);
            // Close and Save go through mouseReleased. Reveive PO uses an action listener that
            // opens the receive screen and then hides this panel.
            this.shipButton.addMouseListener(AIMS.this);
            this.receiveButton.addActionListener((ActionEvent e) -> {
                shipReceiveButton_Clicked();
                setVisible(false);
            });
        }

        /**
         * Display-mode fill: party slot 3, carrier, tracking number, ship date via Date.toString,
         * and the shipping message.
         */
        private void fillForm(AIMSData data) {
            this.partyField.setText(data.getParty(3));
            this.carrierField.setText(data.getCarrier().trim());
            this.trackNoField.setText(String.valueOf(data.getTrackNo()));
            this.dateField.setText(new Date(data.getShippedDate()).toString());
            this.msgArea.setText(data.getShippedComment());
        }

    }

    /**
     * Read-only view of a recieved record, shown for column 5 once a row reaches state 4. It has
     * no action buttons; moving to history goes through the table popup.
     */
    private class ReceivedPanel extends JPanel {
        private JLabel partyField;
        private JLabel qtyField;
        private JLabel dateField;
        private JTextArea msgArea;

        private ReceivedPanel() {
            super();
            setLayout(null);
            setPanelColors(this);

            JButton closeButton = new JButton(getMsg("Close"));
            JLabel titleLabel = new JLabel(getMsg("PO Recieved"), SwingConstants.CENTER);

            JLabel partyLabel = new JLabel(getMsg("Party") + ":");
            JLabel qtyLabel = new JLabel(getMsg("Qty") + ":");
            JLabel msgLabel = new JLabel(getMsg("Msg") + ":");
            this.partyField = new JLabel();
            this.qtyField = new JLabel();
            this.dateField = new JLabel();

            this.partyField.setOpaque(true);
            this.qtyField.setOpaque(true);
            this.dateField.setOpaque(true);
            this.msgArea = new JTextArea("", 7, 30);
            JScrollPane scrollPane = new JScrollPane(this.msgArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            // bounds
            closeButton.setBounds(195, 5, 90, 25);
            titleLabel.setBounds(5, 5, 180, 25);
            partyLabel.setBounds(5, 35, 80, 25);
            this.partyField.setBounds(95, 35, 190, 25);
            qtyLabel.setBounds(5, 73, 80, 25);
            this.qtyField.setBounds(95, 73, 190, 25);
            // The date field has no label of its own beside it.
            this.dateField.setBounds(95, 111, 190, 25);
            msgLabel.setBounds(5, 141, 80, 25);
            scrollPane.setBounds(95, 141, 190, 110);

            // fonts
            closeButton.setFont(POPUP_FONT);
            titleLabel.setFont(POPUP_BOLD);
            partyLabel.setFont(POPUP_FONT);
            this.partyField.setFont(POPUP_FONT);
            qtyLabel.setFont(POPUP_FONT);
            this.qtyField.setFont(POPUP_FONT);
            this.dateField.setFont(POPUP_FONT);
            msgLabel.setFont(POPUP_FONT);
            this.msgArea.setFont(POPUP_FONT);

            // colours
            titleLabel.setForeground(G2Prefs.FIELD_FG);
            partyLabel.setForeground(G2Prefs.FIELD_FG);
            qtyLabel.setForeground(G2Prefs.FIELD_FG);
            msgLabel.setForeground(G2Prefs.FIELD_FG);
            this.partyField.setBackground(Color.WHITE);
            this.qtyField.setBackground(Color.WHITE);
            this.dateField.setBackground(Color.WHITE);
            this.msgArea.setBackground(Color.WHITE);
            this.partyField.setForeground(G2Prefs.FIELD_FG);
            this.qtyField.setForeground(G2Prefs.FIELD_FG);
            this.dateField.setForeground(G2Prefs.FIELD_FG);
            this.msgArea.setForeground(G2Prefs.FIELD_FG);
            this.msgArea.setAlignmentX(LEFT_ALIGNMENT);
            this.msgArea.setLineWrap(true);

            // add components
            add(closeButton);
            add(titleLabel);
            add(partyLabel);
            add(this.partyField);
            add(qtyLabel);
            add(this.qtyField);
            add(this.dateField);
            add(msgLabel);
            add(scrollPane);

            // setup listeners
            closeButton.addActionListener((ActionEvent e) -> {
                setVisible(false);
            });
        }

        /**
         * Party slot 4. The quantity shown is the ordered quantity, converted as in the issued
         * panel, and the date is the receipt date.
         */
        private void fillForm(AIMSData data) {
            this.partyField.setText(data.getParty(4).trim());

            switch (weightUnit) {
                case 0:
                case 2:
                    this.qtyField.setText(nf.format(data.getQtyOrdered() * 0.00022046226) + " " + getMsg("lbs"));
                    break;
                case 1:
                case 3:
                    this.qtyField.setText(nf.format(data.getQtyOrdered() * 0.0001) + " " + getMsg("kgs"));
                    break;
            }

            this.dateField.setText(new Date(data.getReceivedDate()).toString());
            this.msgArea.setText(data.getReceivedComment());
        }
    }

    /**
     * Looks up display text by passing the fixed code 27 and the given English key to
     * G2Client.getText.
     */
    private static String getMsg(String key) {
        return G2Client.getText((short) 27, key);
    }
}
