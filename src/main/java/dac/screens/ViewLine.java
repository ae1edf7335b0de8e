/*
 * Shows one production line's live figures in an internal frame: a line selector, a tag summary
 * table (tab1), a per-blender status table (tab2) and a per-material table (tab3) that is built or
 * discarded as the number of material codes changes. Choosing a line runs getLineData, which fills
 * the shared per-slot arrays (bKey, bData, totals, thr_target, thr_actual, volts, extCtlStatus)
 * from the remote server. refreshTables then runs loadTable1, loadTable2 and loadTable3 in that
 * order, and loadTable3 depends on the ctime that loadTable1 sets. Timer alarms, the Refresh
 * button and weight-unit changes redraw from the cached arrays without refetching them, while
 * database events patch those arrays and the line list in place. Releasing the mouse over a
 * numeric column gathers it into the quantity and text fields and opens a single pie chart frame
 * that replaces any earlier one.
 */
package dac.screens;

import dac.G2Constants;
import dac.G2Prefs;
import dac.awt.BaseTable;
import dac.awt.PieChart;
import dac.data.ActionKey;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.ECStatus;
import dac.data.G2Record;
import dac.data.LineData;
import dac.data.LineKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteGetThruput;
import dac.remote.RemoteGetTotals;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.util.Sleeper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ViewLine extends JInternalFrame 
implements ItemListener, MouseListener, Screen, Sleeper {

    /**
     * Chart frame opened by showPieChart; it is kept so the previous chart can be closed before a
     * new one opens, and again when the server connection changes.
     */
    private JInternalFrame pieChartFrame = null;
    private final BaseTable tab1Model;
    private final BaseTable tab2Model;
    /**
     * Table 3 model, table and scroll pane stay null until createTable3 runs, and loadTable3 sets
     * them back to null when no material codes remain; code that touches them checks tab3rows or
     * null first.
     */
    private BaseTable tab3Model = null;
    private JTable tab1;
    private JTable tab2;
    private JTable tab3 = null;
    private JScrollPane tab1_ScrollPane;
    private JScrollPane tab2_ScrollPane;
    private JScrollPane tab3_ScrollPane = null;
    /**
     * Filled by clickTable1/2/3 and read by showPieChart; each click replaces both arrays, and
     * only the first count entries are meaningful.
     */
    private double[] quantity;
    private String[] text;
    private JComboBox<String> lineChoice;
    private JButton refreshButton;
    /**
     * Per-slot caches indexed 0..NOM-1. getLineData nulls every slot and refills from slot 0, and
     * the table loaders skip null slots.
     */
    private BlenderKey[] bKey;
    private BlenderData[] bData;
    private RemoteServer remoteServer;
    private RemoteClientId clientId;
    /**
     * Numeric values behind the formatted cells, indexed by table row and -1 until written. The
     * pie chart uses these as slice sizes because the cells hold text with units appended.
     */
    private double[] tb1col3;
    private double[] tb1col4;
    private double[] tb1col5;
    private double[] tb2col4;
    private double[] tb2col5;
    private double[] tb2col6;
    private double[] tb3col2;
    private double[] tb3col3;
    private double[] tb3col4;
    /**
     * totals[slot][k] holds the 12 running totals of a blender slot; blendToArr replaces a whole
     * row and ACTION events overwrite it element by element.
     */
    private long[] totals[];
    private NumberFormat nf1;
    private NumberFormat nf2;
    /**
     * Per-slot live values. volts is stored raw and shown times 0.01; the two throughput arrays
     * are already scaled by 10 for gram-based blenders.
     */
    private long[] volts;
    private ECStatus[] extCtlStatus;
    private long[] thr_actual;
    private long[] thr_target;
    /**
     * Slots filled by the latest getLineData and the count before it; loadTable1 and loadTable2
     * compare the two to blank rows left over from a longer previous layout.
     */
    private int blendersLoaded;
    private int prevBlendersLoaded;
    private String unitAb;
    /**
     * Scratch arrays of 144 entries, 12 material slots times NOM blender slots, so every distinct
     * code loadTable3 can find fits. loadTable1 also uses tagTime for tag indices 1..7.
     */
    private String[] matCode;
    private double[] matUsage;
    private long[] tagTime;
    /**
     * Set by getMultiplier from the weight unit; every weight and rate shown is a raw count times
     * multiplier followed by unitAb.
     */
    private double multiplier;
    private int tab3rows;
    private int prevTab3rows;
    /**
     * Current time plus the server offset, set by loadTable1 and reused by loadTable3 for its
     * elapsed times.
     */
    private long ctime;
    private VLRenderer tab2Renderer;
    /**
     * Row cursor shared by the three loaders; each resets it before use.
     */
    private int irow;
    /**
     * Monitor held by getLineData while it clears and reloads the slot arrays.
     */
    private final Object lock = new Object();
    private int wtUnit;
    
    /**
     * Number of blender slots per line; the literal 12 loops over slots and totals use the same
     * count.
     */
    private static final int NOM = 12;
    /**
     * Refresh causes passed to refreshTables; only ISC is treated differently there, by making
     * hidden panes visible.
     */
    private static final int ALARM = 1;
    private static final int DBACTION = 2;
    private static final int ISC = 3;
    private static final int REF_BUT = 4;
    private static final int TAB1COLS = 5;
    /**
     * 17 rows is up to 12 per-blender recipe rows plus one row for each of the 5 other tag indices
     * in loadTable1.
     */
    private static final int TAB1ROWS = 17;
    private static final int TAB2COLS = 6;
    /**
     * 13 rows is up to 12 blender rows plus the Line Total row.
     */
    private static final int TAB2ROWS = 13;
    private static final int TAB3COLS = 4;
    private static final Font TABLE_FONT = new Font("SansSerif", Font.PLAIN, 10);

    private static final long serialVersionUID = -5388944241728709193L;
       
    /**
     * Builds the frame for a server connection, then loads the line list and starts the timer; no
     * line is selected yet, so the tables stay hidden.
     */
    ViewLine(ServerConnection sc, String title) {
        super(title, true, true, true, true);
        addMouseListener(this);

        Color[] colors;

        // The wait cursor covers the remote calls made below and is reset at the end of the
        // constructor.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        prevBlendersLoaded = 0;
        remoteServer = sc.server;
        clientId = sc.clientId;
        //Set up number format
        nf1 = NumberFormat.getInstance(Locale.ENGLISH);
        // The English locale fixes '.' as the decimal separator whatever the default locale is;
        // nf1 shows one decimal for throughput, nf2 shows two for usage, rates and volts.
        nf1.setMinimumFractionDigits(1);
        nf1.setMaximumFractionDigits(1);
        nf2 = NumberFormat.getInstance(Locale.ENGLISH);
        nf2.setMinimumFractionDigits(2);
        nf2.setMaximumFractionDigits(2);
        
        //Set up data structures
        bKey = new BlenderKey[NOM];
        // Until getLineData runs, every slot holds an empty BlenderKey and BlenderData rather than
        // null.
        bData = new BlenderData[NOM];
        extCtlStatus = new ECStatus[NOM];
        thr_actual = new long[NOM];
        thr_target = new long[NOM];
        volts = new long[NOM];
        totals = new long[12][12];
        for (int i = 0; i < 12; i++){
            for (int j = 0; j < 12; j++){
                totals[i][j] = 0;
            }
        }
        for (int i = 0; i < NOM; i++){
            bKey[i] = new BlenderKey();
            bData[i] = new BlenderData();
            extCtlStatus[i] = null;
            thr_actual[i] = 0;
            thr_target[i] = 0;
            volts[i] = 0;
        }
        // 144 = 12 material slots times 12 blender slots.
        matCode = new String[144];
        matUsage = new double[144];
        tagTime = new long[144];
        Arrays.fill(matCode, "");
        Arrays.fill(tagTime, 0);
        
        //Check Database for colors to use
        colors = G2Client.get().getColors(
                new int[]{2000019, 2000039},
                new int[]{SetupData.VIEWLINE_BG, SetupData.VIEWLINE_FG});
        // colors follows the order of the setup ids requested: background, then foreground.
        // databaseActionPerformed reapplies the same two ids when their setup records change.
        getContentPane().setBackground(colors[0]);
        getContentPane().setForeground(colors[1]);
        // Grid rows: 0 is the line selector, 1 is tab1, 2 is tab2, 3 is tab3 (added by
        // createTable3) and 4 is the Refresh button.
        getContentPane().setLayout(new GridBagLayout());
        
        //Panel for line selection
        JLabel plab = new JLabel(getMsg("Line ID"));
        lineChoice = new JComboBox<>();
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.weighty = 0.0;
        c.insets = new Insets(10, 10, 0, 0);
        getContentPane().add(plab, c);
        // weightx 1 gives the combo's cell the spare width, while fill NONE and anchor WEST keep
        // the combo itself at its natural size on the left.
        c.weightx = 1.0;
        getContentPane().add(lineChoice, c);
        
        //Panel for main table
        String[] columnNames1 = new String[]{
            "",
            getMsg("Name"),
            getMsg("Usage"),
            getMsg("Elapsed Time"),
            getMsg("Average Thruput")
        };
        tab1Model = new BaseTable(new String[TAB1ROWS][TAB1COLS], columnNames1);
        tab1 = new JTable(tab1Model);
        tab1_ScrollPane = new JScrollPane(tab1);
        // Both tables stay hidden until refreshTables is called with ISC after a line is chosen.
        tab1_ScrollPane.setVisible(false);
        
        //Panel for blender table
        String[] columnNames2 = new String[]{
            getMsg("Name"),
            getMsg("Description"),
            getMsg("State"),
            getMsg("Voltage"),
            getMsg("Target Thruput"),
            getMsg("Actual Thruput")
        };
        tab2Model = new BaseTable(new String[TAB2ROWS][TAB2COLS], columnNames2);
        tab2 = new JTable(tab2Model);
        tab2_ScrollPane = new JScrollPane(tab2);
        tab2_ScrollPane.setVisible(false);
        
        refreshButton = new JButton(getMsg("Refresh"));

        // -1 marks a cell that has no numeric value yet.
        tb1col3 = new double[TAB1ROWS];
        tb1col4 = new double[TAB1ROWS];
        tb1col5 = new double[TAB1ROWS];
        for (int i = 0; i < TAB1ROWS; i++) {
            tb1col3[i] = -1;
            tb1col4[i] = -1;
            tb1col5[i] = -1;
        }
        tb2col4 = new double[TAB2ROWS];
        tb2col5 = new double[TAB2ROWS];
        tb2col6 = new double[TAB2ROWS];
        for (int i = 0; i < TAB2ROWS; i++) {
            tb2col4[i] = -1;
            tb2col5[i] = -1;
            tb2col6[i] = -1;
        }

        tab1_ScrollPane.setBounds(10, 35, 600, 164);
        tab2_ScrollPane.setBounds(10, 210, 600, 84);
        refreshButton.setBounds(10, 475, 100, 24);


        tab1.setFont(TABLE_FONT);
        tab2.setFont(TABLE_FONT);
        plab.setFont(G2Prefs.LABEL_FONT);
        lineChoice.setFont(G2Prefs.CHOICE_FONT);
        refreshButton.setFont(G2Prefs.BUTTON_FONT);
        
        //Column Renderers
        VLRenderer r = new VLRenderer(TAB1COLS, TAB1ROWS);
        // One renderer serves all columns and is sized cols by rows for per-cell state.
        // tab2Renderer is kept in a field because loadTable2 colours its cells.
        tab1.getColumn(columnNames1[0]).setCellRenderer(r);
        tab1.getColumn(columnNames1[1]).setCellRenderer(r);
        tab1.getColumn(columnNames1[2]).setCellRenderer(r);
        tab1.getColumn(columnNames1[3]).setCellRenderer(r);
        tab1.getColumn(columnNames1[4]).setCellRenderer(r);
        tab2Renderer = new VLRenderer(TAB2COLS, TAB2ROWS);
        tab2.getColumn(columnNames2[0]).setCellRenderer(tab2Renderer);
        tab2.getColumn(columnNames2[1]).setCellRenderer(tab2Renderer);
        tab2.getColumn(columnNames2[2]).setCellRenderer(tab2Renderer);
        tab2.getColumn(columnNames2[3]).setCellRenderer(tab2Renderer);
        tab2.getColumn(columnNames2[4]).setCellRenderer(tab2Renderer);
        tab2.getColumn(columnNames2[5]).setCellRenderer(tab2Renderer);
        
        //Turn off table header reordering, allow resizing.
        tab1.getTableHeader().setReorderingAllowed(false);
        tab2.getTableHeader().setReorderingAllowed(false);
        tab1.getTableHeader().setResizingAllowed(true);
        tab2.getTableHeader().setResizingAllowed(true);

        //Update table in real time.
        tab1.getTableHeader().setUpdateTableInRealTime(true);
        tab2.getTableHeader().setUpdateTableInRealTime(true);

        //Resize subsequent columns
        tab1.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        tab2.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        //Turn off row selection in tables
        tab1.setRowSelectionAllowed(false);
        tab2.setRowSelectionAllowed(false);

        //Allow column selection in tables
        tab1.setCellSelectionEnabled(false);
        tab2.setCellSelectionEnabled(false);
        tab1.getColumnModel().setColumnSelectionAllowed(true);
        tab2.getColumnModel().setColumnSelectionAllowed(true);

        // The same constraints object is reused, so each field that differs from the selector row
        // is set again before each add.
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new java.awt.Insets(10, 10, 0, 10);
        c.weighty = 8.0;
        c.gridx = 0;
        c.gridy = 1;
        getContentPane().add(tab1_ScrollPane, c);
        c.weighty = 6.0;
        c.gridy = 2;
        getContentPane().add(tab2_ScrollPane, c);

        // add buttons
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.fill = GridBagConstraints.NONE;
        c.weighty = 1.0;
        c.gridy = 4;
        c.insets = new java.awt.Insets(10, 10, 10, 10);
        getContentPane().add(refreshButton, c);

        // Listeners are attached only after all components exist. The Refresh button is handled
        // through mouseReleased, not an action listener.
        lineChoice.addItemListener(this);
        refreshButton.addMouseListener(this);
        tab1.addMouseListener(this);
        tab2.addMouseListener(this);

        tab3rows = 0;
        prevTab3rows = 0;
        
        // The weight unit is read before the line list and timer start because every weight shown
        // is scaled by the multiplier.
        wtUnit = G2Client.get().getWeightUnit();

        getMultiplier(wtUnit);
        
        // Registration order: database events, then the line list, then the timer with 60 as its
        // argument, and alarm() is the timer callback.
        G2Client.get().addDatabaseListener(this);
        loadLineChoice();
        G2Client.setTimer(this, 60);
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Process a timer alarm
     */
    @Override
    public final void alarm() {
        // Redraws from the cached slot arrays without refetching them; with the placeholder
        // selected, refreshTables only clears the screen.
        refreshTables(ALARM);
    }
    
    // Store blender tags for use by other methods.
    private boolean blendToArr(short bId, int i) {
        // Loads blender bId into slot i in stages: totals, the blender record (request code 0),
        // throughput and steady rate through getThrp, then the "XCV" parameter into volts[i]. It
        // returns false at the first failing stage, and getLineData then does not count the slot.
        RemoteGetTotals rtotals;
        BlenderKey blkey = new BlenderKey();
        BlenderData bldata = new BlenderData();
        RemoteRecord rec;

        try {
            rtotals = remoteServer.remoteGetTotals(bId);
            // Only a failed totals read shows a message box; later failures just return false or
            // print the stack trace.
            if (!rtotals.result) {
                G2Client.showMessage(getMsg("Attention"), getMsg("Error reading blender"), getMsg("Okay"));
                return false;
            }
            blkey.setId(bId);

            rec = remoteServer.remoteRequest(clientId, 0,
                    DatabaseMethod.GET, blkey, bldata);
            if (rec.result != 0) {
                return false;
            }
            // totals, key and data are stored only after both remote reads have succeeded.
            totals[i] = rtotals.totals;
            bKey[i] = (BlenderKey) rec.key;
            bData[i] = (BlenderData) rec.data;
            if (!getThrp(bId, i)) {
                return false;
            }
            volts[i] = remoteServer.getParameter(bId, "XCV");
            return true;
        } catch (Exception ex) {
            System.err.println("(ViewLine:blendToArr):");
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * tab3 is cleared only when tab3rows > 0, because the table exists only in that case.
     */
    private void clearScreen() {
        tab1_ScrollPane.setVisible(false);
        tab2_ScrollPane.setVisible(false);
        if (tab3rows > 0) {
            tab3_ScrollPane.setVisible(false);
            clearTable(tab3, TAB3COLS, tab3rows);
        }
        clearTable(tab1, TAB1COLS, TAB1ROWS);
        clearTable(tab2, TAB2COLS, TAB2ROWS);
    }
    
    /**
     * Writes empty strings rather than null, so the toString().trim() reads in the click handlers
     * keep working on cleared cells.
     */
    private void clearTable(JTable t, int cols, int rows) {
        for (int i = 0; i < rows; i++){
           for(int j = 0; j < cols; j++){
              t.setValueAt("", i, j);
           }
        }
    }
    
    private void clickTable1() {
        int modelIndex;
        int i, count;
        String[] lbl;
        int[] columnList = {2, 3, 4};

        // Converts the view column to the model column before choosing which numeric array to
        // read.
        modelIndex = tab1.convertColumnIndexToModel(tab1.getSelectedColumn());
        // Only columns 2..4 (Usage, Elapsed Time, Average Thruput) have numbers; a click on column
        // 0 or 1 returns without a chart.
        if (modelIndex < columnList[0] || columnList[columnList.length - 1] < modelIndex) {
            return;
        }

        count = 0;
        text = new String[TAB1ROWS];
        lbl = new String[TAB1ROWS];
        quantity = new double[TAB1ROWS];

        // Blank rows are skipped, so text, lbl and quantity are packed from index 0. text gets the
        // displayed string, lbl the row label from column 0, and quantity the matching tb1col
        // value.
        for (i = 0; i < TAB1ROWS; i++){
            String value = tab1Model.getValueAt(i, modelIndex).toString().trim();
            if (value.length() != 0) {
                text[count] = value;
                lbl[count] = tab1Model.getValueAt(i, 0).toString();

                switch (modelIndex) {
                    case 2:
                        quantity[count] = tb1col3[i];
                        break;
                    case 3:
                        quantity[count] = tb1col4[i];
                        break;
                    case 4:
                        quantity[count] = tb1col5[i];
                        break;
                    default:
                        break;
                }
                count++;
            }
        }

        if (count > 0) {
            showPieChart(lbl, count);
        }
    }
    
    /**
     * Same pattern as clickTable1 over columns 3..5 (Voltage, Target Thruput, Actual Thruput) of
     * the blender table.
     */
    private void clickTable2() {
        int modelIndex, i, count;
        String[] lbl;
        int[] columnList = {3, 4, 5};
        boolean grandTotals = false;

        modelIndex = tab2.convertColumnIndexToModel(tab2.getSelectedColumn());
        if (modelIndex < columnList[0] || columnList[columnList.length - 1] < modelIndex) {
            return;
        }

        text = new String[TAB2ROWS];
        lbl = new String[TAB2ROWS];
        quantity = new double[TAB2ROWS];

        count = 0;
        for (i = 0; i < TAB2ROWS; i++){
            String value = tab2Model.getValueAt(i, modelIndex).toString().trim();
            if (value.length() != 0) {

                // The Line Total row is found by its translated label in column 0.
                if (((String) tab2Model.getValueAt(i, 0)).trim().equals(getMsg("Line Total"))) {
                    grandTotals = true;
                }
                    text[count] = tab2Model.getValueAt(i, modelIndex).toString();
                lbl[count] = tab2Model.getValueAt(i, 0).toString();

                switch (modelIndex) {
                    case 3:
                        quantity[count] = tb2col4[i];
                        break;
                    case 4:
                        quantity[count] = tb2col5[i];
                        break;
                    case 5:
                        quantity[count] = tb2col6[i];
                        break;
                    default:
                        break;
                }
                count++;
            }
        }
            // For the target and actual throughput columns, decrementing count drops the last
            // collected entry. This keeps the Line Total row, written below the blender rows, from
            // being drawn as a slice beside its own parts.
            if ((count > 0 && modelIndex == 4 && grandTotals) || (count > 0 && modelIndex == 5 && grandTotals)) {
                count--;
            }

            if (count > 0) {
                showPieChart(lbl, count);
        }
    }

    /**
     * Same pattern over columns 1..3 of the material table; the arrays are sized tab3rows because
     * this table's height varies.
     */
    private void clickTable3() {
        int modelIndex, count;
        int[] columnList = {1, 2, 3};
        String[] lbl;

        modelIndex = tab3.convertColumnIndexToModel(tab3.getSelectedColumn());
        if (modelIndex < columnList[0] || columnList[columnList.length - 1] < modelIndex) {
            return;
        }

        text = new String[tab3rows];
        lbl = new String[tab3rows];
        quantity = new double[tab3rows];

        count = 0;
        for (int i = 0; i < tab3rows; i++){
            String value = tab3Model.getValueAt(i, modelIndex).toString().trim();
            if(value.length() != 0){
                text[count] = value;
                lbl[count] = tab3Model.getValueAt(i, 0).toString();
                switch (modelIndex) {
                    case 1:
                        quantity[count] = tb3col2[i];
                        break;
                    case 2:
                        quantity[count] = tb3col3[i];
                        break;
                    case 3:
                        quantity[count] = tb3col4[i];
                        break;
                    default:
                        break;
                }
                count++;
            }
        }

        if (count > 0) {
            showPieChart(lbl, count);
        }
    }

    /**
     * Closes any earlier chart through the desktop manager so only one chart frame exists.
     * PieChart receives the quantity, text and lbl arrays with count, so only their first count
     * entries are charted.
     */
    private void showPieChart(String[] lbl, int count) {
        
        if (pieChartFrame != null) {
            getDesktopPane().getDesktopManager().closeFrame(pieChartFrame);
            pieChartFrame = null;
        }

        pieChartFrame = new JInternalFrame(getMsg("Pie Graph"), true, true, true, true);
        getDesktopPane().add(pieChartFrame);

        PieChart chart = new PieChart(pieChartFrame);
        chart.setData(quantity, text, lbl, count);
        
        pieChartFrame.setContentPane(chart);
        pieChartFrame.setSize(500, 490);
        pieChartFrame.setBackground(new Color(150, 198, 198));
        pieChartFrame.setVisible(true);
        pieChartFrame.toFront();
    }

    /**
     * Builds tab3 with tab3rows rows, so loadTable3 must set tab3rows before calling. Numeric
     * backing values start at -1, the pane goes in grid row 3, and refreshTables controls its
     * visibility afterwards.
     */
    private void createTable3() {
        tb3col2 = new double[tab3rows];
        tb3col3 = new double[tab3rows];
        tb3col4 = new double[tab3rows];

        Arrays.fill(tb3col2, -1.0);
        Arrays.fill(tb3col3, -1.0);
        Arrays.fill(tb3col4, -1.0);

        // Panel for extra table
        String[] columnNames3 = new String[]{
            getMsg("Name"),
            getMsg("Usage"),
            getMsg("Elapsed Time"),
            getMsg("Average Thruput")
        };
        tab3Model = new BaseTable(new String[tab3rows][TAB3COLS], columnNames3);
        tab3 = new JTable(tab3Model);
        tab3_ScrollPane = new JScrollPane(tab3);
        tab3.setFont(TABLE_FONT);

        //Column Renderers
        VLRenderer r = new VLRenderer(TAB3COLS, tab3rows);
        tab3.getColumn(columnNames3[0]).setCellRenderer(r);
        tab3.getColumn(columnNames3[1]).setCellRenderer(r);
        tab3.getColumn(columnNames3[2]).setCellRenderer(r);
        tab3.getColumn(columnNames3[3]).setCellRenderer(r);

        // Turn off table header reordering, allow resizing.
        tab3.getTableHeader().setReorderingAllowed(false);
        tab3.getTableHeader().setResizingAllowed(true);

        //Turn off row and cell selection, allow column selection in table 3

        tab3.setRowSelectionAllowed(false);
        tab3.setCellSelectionEnabled(false);
        // Column selection is re-enabled after cell selection is turned off, so clickTable3 can
        // read the clicked column.
        tab3.setColumnSelectionAllowed(true);

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weighty = 6.0;
        c.gridy = 3;
        c.insets = new java.awt.Insets(10, 10, 10, 10);
        getContentPane().add(tab3_ScrollPane, c);

        tab3.addMouseListener(this);
    }
    
    /**
     * Reacts to server database events by database code. The key types follow from the casts:
     * BlenderKey for 0, LineKey for 3, ActionKey with ShadowBlender for 123, SetupKey for 10001.
     * Only a weight-unit change redraws the tables here; the other cases update caches or the line
     * list, and the next refresh shows them. Any exception is printed and swallowed.
     */
    @Override
    public final void databaseActionPerformed(DatabaseAction evt) {
        int id = 0;
        int j;
        Color c = null;
        boolean flag;
        int tempFlag;
        LineKey lnkey = null;
        LineData lndata = null;

        try {
            DatabaseMethod method = evt.getMethod();
            switch (evt.getDatabaseCode()) {
                // Blender changes: keep current data.
                case 0:
                    // A blender record change copies the new key and data into each cached slot
                    // with the same id; null slots are skipped.
                    if (method == DatabaseMethod.WRITE
                            || method == DatabaseMethod.UPDATE
                            || method == DatabaseMethod.ADD) {
                        id = ((BlenderKey) evt.getKey()).getId();
                        for (j = 0; j < bKey.length; j++) {
                            if (bKey[j] == null) {
                                continue;
                            }
                            if (bKey[j].getId() == id) {
                                bKey[j].copyFrom(evt.getKey());
                                bData[j].copyFrom(evt.getData());
                            }
                        }
                    }
                    break;
                case 3:
                    flag = false;
                    lnkey = new LineKey();
                    lndata = new LineData();
                    switch (method) {
                        case WRITE:
                        case UPDATE:
                        case ADD:
                        case DELETE:
                            flag = false;
                            // j is the selected index; id is reused here to hold the item count.
                            j = lineChoice.getSelectedIndex();
                            id = lineChoice.getItemCount();
                            lnkey.copyFrom(evt.getKey());
                            lndata.copyFrom(evt.getData());
                                // Items from index 1 on are treated as sorted by name. The scan
                                // stops at an equal name (flag true) or at the first larger one,
                                // so k is the match or the insertion point. Example: items A at 1
                                // and C at 2, with B changed: B > A gives k=2, then B < C stops
                                // the scan, and B is inserted at 2.
                                String changedId = lnkey.getName().trim();
                                int k = 1;
                                while (k < id) {
                                    tempFlag = changedId.compareTo(
                                            lineChoice.getItemAt(k).substring(0, 20).trim());
                                    if (tempFlag == 0) {
                                        flag = true;
                                        break;
                                    }
                                    if (tempFlag < 0) {
                                        break;
                                    }
                                    k++;
                            }
                            // A name not in the list is inserted unless the event is a delete;
                            // deleting an unlisted line changes nothing.
                            if (!flag) {
                                if (method != DatabaseMethod.DELETE) {
                                            String str = lnkey.getName() + "  " + lndata.getDesc().trim();
                                            lineChoice.insertItemAt(str, k);
                                    // An insert at or above the selected index pushes the selected
                                    // item down one place, so j++ selects the same line again.
                                    if (k <= j) {
                                        j++;
                                        lineChoice.setSelectedIndex(j);
                                    }
                                }
                            } else {
                                // Deleting the selected line returns the selector to the
                                // placeholder and blanks every table.
                                if (method == DatabaseMethod.DELETE) {
                                            lineChoice.removeItemAt(k);

                                    // changed item is selected item
                                    if (k == j) {
                                                // clear the tables
                                        lineChoice.setSelectedIndex(0);
                                        tab1_ScrollPane.setVisible(false);
                                        tab2_ScrollPane.setVisible(false);
                                        if (tab3rows > 0) {
                                            tab3_ScrollPane.setVisible(false);
                                                    clearTable(tab3, TAB3COLS, tab3rows);
                                        }
                                                clearTable(tab1, TAB1COLS, TAB1ROWS);
                                                clearTable(tab2, TAB2COLS, TAB2ROWS);
                                    }
                                } else {
                                            // Any other change to a listed line replaces its text
                                            // with the new description, then restores the previous
                                            // selection index.
                                            lineChoice.removeItemAt(k);
                                            String str = lnkey.getName() + "  " + lndata.getDesc().trim();
                                            lineChoice.insertItemAt(str, k);
                                    lineChoice.setSelectedIndex(j);
                                }
                            }
                        default:
                            break;
                    }
                    break;
                // Live blender actions are ignored while no line is selected.
                case 123:
                    if (lineChoice.getSelectedIndex() == 0) {
                        break;
                    }
                    switch (method) {
                        case ACTION:
                                ActionKey actKey = (ActionKey) evt.getKey();
                                ShadowBlender actData = (ShadowBlender) evt.getData();
                                // Finds the slot holding the action's blender id; j equal to
                                // bKey.length means no slot matched.
                                for (j = 0; j < bKey.length; j++) {
                                    if (bKey[j] == null) {
                                        continue;
                                    }
                                    if (bKey[j].getId() == actKey.id) {
                                        break;
                                    }
                                }
                                // no match found
                                if (j == bKey.length) {
                                    break;
                                }

                                for (int i = 0; i < 12; i++) {
                                    totals[j][i] = actData.getTotal(i);
                                }
                                long rate = actData.getSteadyRate();
                                long thruput = actData.getThruput();
                                long volt = actData.getVoltage();
                                ECStatus status = actData.getECStatus();

                                // Gram-based blenders are scaled by 10, the same as getThrp does,
                                // so both sources give values on one scale.
                                if (status.isGrams()) {
                                    thruput *= 10;
                                    rate *= 10;
                                }

                                // Check for changes.
                                if (volt != volts[j]) {
                                    volts[j] = volt;
                                }
                                // Same target rule as getThrp: an unlocked blender shows its
                                // steady rate as the target, a locked one shows its thruput.
                                if (!status.isLocked()) {
                                    thr_target[j] = rate;
                                } else if (thruput != thr_target[j]) {
                                    thr_target[j] = thruput;
                                }
                                if (rate != thr_actual[j]) {
                                    thr_actual[j] = rate;
                                }
                                // extCtlStatus[j] must be non-null here; getThrp sets it for every
                                // slot that loaded successfully.
                                if (status.isLocked() != extCtlStatus[j].isLocked()
                                        || status.isSteady() != extCtlStatus[j].isSteady()) {
                                    extCtlStatus[j] = status;
                                }
                            break;
                    }
                    break;
                // Setup ids 2000019 and 2000039 recolour the frame. Id 4 carries the weight unit,
                // which redraws the tables only if the unit actually changed and a line is
                // selected.
                case 10001:
                    SetupKey setKey = (SetupKey) evt.getKey();
                    SetupData setData = (SetupData) evt.getData();
                    switch (method) {
                        case WRITE:
                        case UPDATE:
                        case ADD:
                            switch (setKey.getId()) {
                                case 2000019:
                                    c = new Color(setData.getInt());
                                    getContentPane().setBackground(c);
                                    break;
                                case 2000039:
                                    c = new Color(setData.getInt());
                                    getContentPane().setForeground(c);
                                    break;
                                case 4:
                                    tempFlag = setData.getInt();
                                    if (tempFlag == wtUnit) {
                                        break;
                                    }
                                    wtUnit = tempFlag;
                                    getMultiplier(wtUnit);
                                    if(lineChoice.getSelectedIndex() != 0) {
                                        refreshTables(DBACTION);
                                    }
                                    break;
                            }
                            break;
                    }
                    break;    
                default:
            }
        } catch (Exception ex) {
            System.err.println("(ViewLine:databaseActionPerformed):");
            ex.printStackTrace();
        }
    }
    
    /**
     * Splits a duration into days, hours and whole minutes, and drops the remainder below 60000.
     * Example: ONE_DAY + 2*ONE_HOUR + 300000 gives "1 day 2 hr 5 min " with a trailing space. Zero
     * or a negative value gives "".
     */
    private String formatElapsedTime(long et) {
        long hrCnt;
        long minCnt;
        long dyCnt;
        String eTime = "";
 
        if(et <= 0) {
            return eTime;
        }
        
        dyCnt = et / G2Constants.ONE_DAY;
        if (dyCnt > 0) {            
            et = et - (dyCnt * G2Constants.ONE_DAY);
            if (dyCnt == 1) {
                eTime = eTime + dyCnt + " " + getMsg("day") + " ";
            }
            else {
                eTime = eTime + dyCnt + " " + getMsg("days") + " ";
            }
        }
        hrCnt = et / G2Constants.ONE_HOUR;
        if (hrCnt > 0) {
            et = et - (hrCnt * G2Constants.ONE_HOUR);
            eTime = eTime + hrCnt + " " + getMsg("hr") + " ";
        }
        minCnt = et / 60000;
        if (minCnt > 0) {
            eTime = eTime + minCnt + " " + getMsg("min") + " ";
        }

        return eTime;
    }
    
    /**
     * Reloads the cached data for the selected line. A failed line read returns and leaves the
     * previous cache untouched. RemoteException is passed on to itemStateChanged.
     */
    private void getLineData() throws RemoteException {
        LineKey key;
        LineData data;
        String lineName;
        RemoteRecord rs;
        
        lineName = lineChoice.getItemAt(lineChoice.getSelectedIndex());
        synchronized (lock) {
            // The line name is read from the first 20 characters of the item text, so items must
            // be at least that long.
            key = new LineKey(lineName.substring(0, 20).trim());
            data = new LineData();
            rs = remoteServer.remoteRequest(clientId, 3,
                                DatabaseMethod.GET, key, data);
            if (rs.result != 0) {
                return;
            }
            // All 12 slots are emptied before loading, so nothing from the previous line remains.
            for (int i = 0; i < 12; i++) {
                for (int j = 0; j < 12; j++) {
                    totals[i][j] = 0;
                }
                bKey[i] = null;
                bData[i] = null;
            }
            // Nonzero blender ids are packed into consecutive slots. Example: ids 5, 0, 7 put 5 in
            // slot 0 and 7 in slot 1, with blendersLoaded ending at 2.
            prevBlendersLoaded = blendersLoaded;
            blendersLoaded = 0;
            for (int i = 0; i < 12; i++) {
                if (((LineData) rs.data).getId(i) != 0) {
                    if (blendToArr(((LineData) rs.data).getId(i), blendersLoaded)) {
                        blendersLoaded++;
                    }
                }
            }
        }
    }

    /**
    * Sets the multiplier and unit abbreviation for a weight unit
    *
    * @param wtUnit1 Identification of Weight Unit
    */
    public void getMultiplier(int wtUnit1){
        // Each factor is 0.1 gram expressed in the target unit. Example: a raw 10000 gives 1.0
        // kgs, 35.27 ozs, 1000 grs, or 2.20 lbs by default. Any unit id other than 1..3 falls to
        // pounds.
        switch (wtUnit1) {
            case 1:
                multiplier = .0001;
                unitAb = " " + getMsg("kgs");
                break;
            case 2:
                multiplier = .0035273961;
                unitAb = " " + getMsg("ozs");
                break;
            case 3:
                multiplier = .1;
                unitAb = " " + getMsg("grs");
                break;
            default:    // pounds
                multiplier = .00022046226;
                unitAb = " " + getMsg("lbs");
        }
    }
    
    /**
     * A negative thruput or steady rate counts as failure. The target starts as the reported
     * thruput and is replaced by the steady rate when the blender is not locked. Gram blenders
     * scale both by 10, and the status is kept for loadTable2's colours and line-total rule.
     */
    private boolean getThrp(short bId, int i){
        long target, actual;
        RemoteGetThruput rth;

        try {
            rth = remoteServer.remoteGetThruput(bId);
            actual = remoteServer.getSteadyRate(bId);
            if (rth.thruput < 0 || actual < 0) {
                System.err.println("(ViewLine:getThrp): failed");
                return false;
            }
            target = rth.thruput;
            thr_target[i] = target;
            thr_actual[i] = actual;
            if (!rth.ecStatus.isLocked()) {
                thr_target[i] = actual;
            }
            if (rth.ecStatus.isGrams()) {
                thr_actual[i] *= 10;
                thr_target[i] *= 10;
            }
            extCtlStatus[i] = rth.ecStatus;
            return true;
        } catch (Exception ex) {
            System.err.println("(ViewLine:getThrp):");
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Selects the first line whose item text starts with label, skipping the placeholder; with no
     * match, the selection stays as it was.
     */
    void jumpFromViewPlant(String label) {
        for (int i = 1; i < lineChoice.getItemCount(); i++) {
            if (lineChoice.getItemAt(i).startsWith(label)) {
                lineChoice.setSelectedIndex(i);
                break;
            }
        }
    }
    
    /**
     * Rebuilds the selector with the placeholder at index 0, which every other method treats as
     * "no line selected".
     */
    private void loadLineChoice() {
        LineKey key;
        LineData data;

        // Initialize combo box
        lineChoice.removeItemListener(this);
        lineChoice.removeAllItems();
        lineChoice.addItem(getMsg("select a line") + " ...");
        lineChoice.addItemListener(this);

        key = new LineKey();
        data = new LineData();

        try {
            QueryResult result = remoteServer.multiRequest(clientId, 3,
                    new GenericFilter(key, data, "line > \"" + key.getName() + "\"", 100));
            while (result.result == 0 && result.size() > 0) {
                for (G2Record r : (Iterable<G2Record>) result) {
                    key = (LineKey) r.key;
                    data = (LineData) r.data;
                    // getLineData and databaseActionPerformed read the line name back from the
                    // first 20 characters of this text.
                    lineChoice.addItem(key.getName() + data.getDesc().trim());
                }
                result = remoteServer.multiRequest(clientId, 3,
                        new GenericFilter(key, data, "line > \"" + key.getName() + "\"", 100));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Fills tab1 with one recipe row per loaded blender, then one summed row for each other tag
     * index, in the order given by nums. Each row shows usage, elapsed time and average rate, and
     * the backing numbers go into tb1col3..5.
     */
    private void loadTable1() {
        String msg;
        double ppo, trate, lTr, lTp;
        long etime, maxetime;
        int[] nums = {1, 4, 2, 3, 6, 7};

        irow = 0;
        maxetime = 0;
        // loadTable3 also uses this ctime, so it must run after this method.
        ctime = Calendar.getInstance().getTimeInMillis() + G2Client.getServerTimeOffSet();
        // With fewer blenders than before, only the stale tail is blanked. Example: prev 4 and now
        // 2 leaves rows 0..6 in use and blanks rows 7 and 8.
        if (prevBlendersLoaded > blendersLoaded) {
            irow = blendersLoaded + 5;
            while (irow < prevBlendersLoaded + 5) {
                for (int j = 0; j < TAB1COLS; j++) {
                    tab1Model.setValueAt("", irow, j);
                }
                irow++;
            }
        }
        // On the first load or with more blenders, everything from row blendersLoaded down is
        // blanked before refilling.
        if (prevBlendersLoaded == 0 || prevBlendersLoaded < blendersLoaded) {
            irow = blendersLoaded;
            while (irow < TAB1ROWS) {
                for (int j = 0; j < TAB1COLS; j++) {
                    tab1Model.setValueAt("", irow, j);
                }
                irow++;
            }
        }
        irow = 0;
        for (int i : nums) {
            lTr = 0.0;
            lTp = 0.0;
            tagTime[i] = 0;
            switch (i) {
                case 2:
                    tab1Model.setValueAt(getMsg("Operator"), irow, 0);
                    break;
                case 3:
                    tab1Model.setValueAt(getMsg("Work Order"), irow, 0);
                    break;
                case 4:
                    tab1Model.setValueAt(getMsg("Line Recipe"), irow, 0);
                    break;
                case 6:
                    tab1Model.setValueAt(getMsg("Retrieval Time"), irow, 0);
                    break;
                case 7:
                    tab1Model.setValueAt(getMsg("Daily"), irow, 0);
                    break;
                default:
            }
            // Usage for tag i sums multiplier * (total - log tag total + change tag total) over
            // the blender's 12 totals.
            for (int j = 0; j < 12; j++) {
                if (bData[j] != null && bKey[j] != null) {
                    ppo = 0.0;
                    for (int k = 0; k < 12; k++) {
                        ppo += multiplier
                                * (totals[j][k]
                                - bData[j].getLogTagTotal(i, k)
                                + bData[j].getChangeTagTotal(i, k));
                    }
                    // tagTime[i] keeps the latest change-tag time seen so far in this loop. Each
                    // blender's elapsed time therefore runs from the newest tag among itself and
                    // the blenders before it.
                    if (bData[j].getChangeTagTime(i) > tagTime[i]) {
                        tagTime[i] = bData[j].getChangeTagTime(i);
                    }
                    etime = ctime - tagTime[i];
                    if (etime > maxetime) {
                        maxetime = etime;
                    }
                    // Rate per hour: usage 5 over an etime of ONE_HOUR/2 gives 10 per hour.
                    trate = ppo * G2Constants.ONE_HOUR / etime;
                    if (i == 1) {
                        msg = getMsg("Recipe, blender #") + bKey[j].getId();
                        tab1Model.setValueAt(msg, irow, 0);
                        msg = bData[j].getTagValue(i);
                        tab1Model.setValueAt(msg, irow, 1);

                        msg = nf2.format(ppo);
                        msg = msg.trim() + unitAb;
                        tab1Model.setValueAt(msg, irow, 2);
                        tb1col3[irow] = ppo;
                        msg = formatElapsedTime(etime);
                        tab1Model.setValueAt(msg.trim(), irow, 3);
                        tb1col4[irow] = etime;
                        msg = nf2.format(trate);
                        msg = msg.trim() + unitAb + getMsg("/hr");
                        tab1Model.setValueAt(msg, irow, 4);
                        tb1col5[irow] = trate;
                        irow++;
                    }
                    // Rates and usages add across blenders into the single row for tags other than
                    // 1.
                    lTr += trate;
                    lTp += ppo;
                }
            }
            // The tag value shown for a summed row comes from the first non-null slot;
            // blendersLoaded > 0 guarantees this scan stops.
            if (blendersLoaded > 0 && i != 1) {
                int firstBlender = 0;
                while (bData[firstBlender] == null) {
                    firstBlender++;
                }
                String tagValue = bData[firstBlender].getTagValue(i);
                // A blank tag value blanks the row's cells but keeps its label, and the row still
                // takes up its place.
                if (tagValue.trim().equals("")) {
                    for (int m = 1; m < TAB1COLS; m++) {
                        tab1Model.setValueAt("", irow, m);
                    }
                } else {
                    msg = bData[firstBlender].getTagValue(i);
                    tab1Model.setValueAt(msg, irow, 1);
                    msg = nf2.format(lTp);
                    msg = msg.trim() + unitAb;
                    tab1Model.setValueAt(msg, irow, 2);
                    tb1col3[irow] = lTp;
                    msg = formatElapsedTime(maxetime);
                    tab1Model.setValueAt(msg.trim(), irow, 3);
                    tb1col4[irow] = maxetime;
                    msg = nf2.format(lTr);
                    msg = msg.trim() + unitAb + getMsg("/hr");
                    tab1Model.setValueAt(msg, irow, 4);
                    tb1col5[irow] = lTr;
                }
                irow++;
            }
            maxetime = 0;
        }
        // Each column's preferred width is its widest header or cell text in TABLE_FONT.
        FontMetrics fm = getFontMetrics(TABLE_FONT);
        int width;
        for (int k = 0; k < TAB1COLS; k++) {
            width = fm.stringWidth(tab1Model.getColumnName(k));
            for (int j = 0; j < TAB1ROWS; j++) {
                int w = fm.stringWidth(String.valueOf(tab1Model.getValueAt(j, k)));
                if (w > width) {
                    width = w;
                }
            }
            tab1.getColumn(tab1Model.getColumnName(k)).setPreferredWidth(width);
            switch (k) {
                case 3:
                    tab1.sizeColumnsToFit(k);
                    break;
                default:
            }
        }
    }

    /**
     * Fills tab2 with one row per loaded blender (name, description, state, voltage, target and
     * actual throughput, state colours), then the Line Total row at index blendersLoaded.
     */
    private void loadTable2() {
        double tp, trTotal, tpTotal;
        short id;
        int y;
        String msg;
        boolean lockFlag;

        trTotal = 0.0;
        tpTotal = 0.0;
        irow = 0;

        // Example: prev 4 and now 2 blanks rows 2..4, including the old Line Total row at 4, and
        // resets their colours.
        if (prevBlendersLoaded > blendersLoaded) {
            irow = blendersLoaded;
            while (irow < prevBlendersLoaded + 1) {
                for (int i = 0; i < TAB2COLS; i++) {
                    tab2.setValueAt("", irow, i);
                    if (i > 0) {
                        tab2Renderer.setCellColor(i, irow, Color.WHITE);
                    }
                }
                irow++;
            }
        }
        if (prevBlendersLoaded == 0 || prevBlendersLoaded < blendersLoaded) {
            irow = blendersLoaded + 1;
            while (irow < TAB2ROWS) {
                for (int i = 0; i < TAB2COLS; i++) {
                    tab2.setValueAt("", irow, i);
                }
                irow++;
            }
        }
        y = 0;
        lockFlag = true;
        // y is the next table row to fill
        for (int i = 0; i < NOM; i++) {
            if (bData[i] == null || bKey[i] == null) {
                continue;
            }
            // lockFlag stays true only when every loaded blender is locked.
            if (!extCtlStatus[i].isLocked()) {
                lockFlag = false;
            }
            id = bKey[i].getId();
            msg = getMsg("Blender #") + id;
            tab2.setValueAt(msg, y, 0);
            tab2.setValueAt(bData[i].getDesc().trim(), y, 1);
            switch (bData[i].getState()) {
                case OFF_LINE:
                    tab2.setValueAt(getMsg("off line"), y, 2);
                    break;
                case DISABLED:
                    tab2.setValueAt(getMsg("locked off line"), y, 2);
                    break;
                case ON_LINE:
                    tab2.setValueAt(getMsg("on line"), y, 2);
                    break;
                case NOT_INIT:
                    tab2.setValueAt(getMsg("not init"), y, 2);
                    break;
                default:
                    tab2.setValueAt(getMsg("unknown"), y, 2);
            }
            tp = multiplier * thr_target[i];
            trTotal += tp;
            tb2col5[i] = tp;
            msg = "" + nf1.format(tp);
            msg = msg.trim() + unitAb + getMsg("/hr");

            tab2.setValueAt(msg, y, 4);
            tp = multiplier * thr_actual[i];
            tpTotal += tp;
            tb2col6[i] = tp;
            msg = "" + nf1.format(tp);
            msg = msg.trim() + unitAb + getMsg("/hr");
            tab2.setValueAt(msg, y, 5);

            // tb2col4 keeps the raw value; the cell shows it times 0.01, so 2450 becomes "24.50
            // volts".
            tb2col4[i] = volts[i];
            msg = "" + nf2.format(volts[i] * 0.01);
            msg = msg.trim() + " " + getMsg("volts");
            tab2.setValueAt(msg, y, 3);
            // For a locked blender, the target cell is green when steady and yellow otherwise. For
            // an unlocked one, the target is blanked and the voltage cell takes that colour
            // instead.
            if (extCtlStatus[i].isLocked()) {
                tab2Renderer.setCellColor(3, y, Color.WHITE);
                if (extCtlStatus[i].isSteady()) {
                    tab2Renderer.setCellColor(4, y, Color.GREEN);
                } else {
                    tab2Renderer.setCellColor(4, y, Color.YELLOW);
                }
            } else {
                tab2Renderer.setCellColor(4, y, Color.WHITE);
                tab2.setValueAt("", y, 4);
                if (extCtlStatus[i].isSteady()) {
                    tab2Renderer.setCellColor(3, y, Color.GREEN);
                } else {
                    tab2Renderer.setCellColor(3, y, Color.YELLOW);
                }
            }
            y++;
        }
        msg = getMsg("Line Total");
        tab2.setValueAt(msg, blendersLoaded, 0);
        tab2.setValueAt("", blendersLoaded, 1);
        tab2.setValueAt("", blendersLoaded, 2);
        tab2.setValueAt("", blendersLoaded, 3);
        // The summed target is shown only when lockFlag holds; the actual total is always shown.
        if (lockFlag) {
            msg = "" + nf1.format(trTotal);
            msg = msg.trim() + unitAb + getMsg("/hr");
            tab2.setValueAt(msg, blendersLoaded, 4);
        } else {
            tab2.setValueAt("", blendersLoaded, 4);
        }
        msg = "" + nf1.format(tpTotal);
        msg = msg.trim() + unitAb + getMsg("/hr");
        tab2.setValueAt(msg, blendersLoaded, 5);
        FontMetrics fm = getFontMetrics(G2Prefs.LABEL_FONT);
        int width;
        for (int i = 0; i < TAB2COLS; i++) {
            width = fm.stringWidth(tab2.getColumnName(i));
            for (int j = 0; j < TAB2ROWS; j++) {
                int w = fm.stringWidth(String.valueOf(tab2.getValueAt(j, i)));
                if (w > width) {
                    width = w;
                }
            }
            tab2.getColumn(tab2.getColumnName(i)).setPreferredWidth(width);
            switch (i) {
                case 4:
                    tab2.sizeColumnsToFit(i);
                    break;
                default:
            }
        }
    }

    /**
     * Groups recipe-tag (index 1) usage by material code across all slots, then writes the codes
     * to tab3 in ascending order with usage, elapsed time and rate. The table is rebuilt when it
     * has to grow and removed when there are no codes.
     */
    private void loadTable3() {
        double tp;
        double trate;
        long etime;
        int minIndex;

        irow = 0;

        // The scratch arrays are reset each time, so codes from an earlier line do not carry over.
        Arrays.fill(matCode, "");
        Arrays.fill(tagTime, 0);
        Arrays.fill(matUsage, 0);

        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 12; j++) {
                if (bData[j] != null && bKey[j] != null && bData[j].hasMatCode(i)) {
                    // A material slot with zero usage since the recipe tag adds no row.
                    if ((totals[j][i] - bData[j].getLogTagTotal(1, i)
                            + bData[j].getChangeTagTotal(1, i)) == 0) {
                        continue;
                    }
                    // Linear search for the code. cmp starts at 1, so an empty list appends at
                    // k=0; an existing code accumulates usage and keeps the latest change-tag
                    // time.
                    int k = 0, cmp = 1;
                    while (matCode[k].length() != 0 && k < matCode.length) {
                        cmp = matCode[k].compareTo(bData[j].getMatCode(i).trim());
                        if (cmp == 0) {
                            break;
                        }
                        k++;
                    }
                    if (cmp == 0) {
                        matUsage[k] += multiplier
                                * (totals[j][i]
                                - bData[j].getLogTagTotal(1, i)
                                + bData[j].getChangeTagTotal(1, i));
                        if (bData[j].getChangeTagTime(1) > tagTime[k]) {
                            tagTime[k] = bData[j].getChangeTagTime(1);
                        }
                    } else {
                        matCode[k] = bData[j].getMatCode(i).trim();
                        matUsage[k] = multiplier
                                * (totals[j][i]
                                - bData[j].getLogTagTotal(1, i)
                                + bData[j].getChangeTagTotal(1, i));
                        tagTime[k] = bData[j].getChangeTagTime(1);
                    }
                }
            }
        }

        // Codes are packed from index 0, so the first empty entry marks the count.
        int count = 0;
        while (count < matCode.length && matCode[count].length() != 0) {
            count++;
        }

        prevTab3rows = tab3rows;
        tab3rows = count;

        // With no codes, the table is discarded and removed from the frame; tab3rows of 0 then
        // tells clearScreen and refreshTables to skip it.
        if (tab3rows == 0) {
            tab3Model = null;
            if (tab3 != null) {
                tab3.setVisible(false);
            }
            tab3 = null;
            if (tab3_ScrollPane != null) {
                tab3_ScrollPane.setVisible(false);
                remove(tab3_ScrollPane);
                tab3_ScrollPane = null;
            }
            return;
        }
        // A table that is tall enough is reused and cleared over its old height; a taller one is
        // rebuilt by createTable3 at the new height.
        if (tab3rows <= prevTab3rows) {
            clearTable(tab3, TAB3COLS, prevTab3rows);
        } else {
            tab3Model = null;
            if (tab3 != null) {
                tab3.setVisible(false);
            }
            tab3 = null;
            if (tab3_ScrollPane != null) {
                tab3_ScrollPane.setVisible(false);
                remove(tab3_ScrollPane);
                tab3_ScrollPane = null;
            }
            createTable3();
        }

        // Each pass picks the smallest code among the first count entries, writes it to row i,
        // moves the last entry into its place and shrinks count. Example: B, A, C gives rows A, B,
        // C.
        count = tab3rows;
        for (int i = 0; i < tab3rows; i++) {
            minIndex = 0;
            for (int j = 1; j < count; j++) {
                if (matCode[j].compareTo(matCode[minIndex]) < 0) {
                    minIndex = j;
                }
            }
            // A code whose summed usage is exactly zero leaves its row unwritten.
            if (matUsage[minIndex] != 0.0) {
                String msg = "";
                msg = matCode[minIndex].trim();
                tab3Model.setValueAt(msg, i, 0);
                tb3col2[i] = matUsage[minIndex];
                tp = matUsage[minIndex];
                msg = nf2.format(tp);
                msg = msg + unitAb;
                tab3Model.setValueAt(msg, i, 1);

                etime = (ctime - tagTime[minIndex]);
                tb3col3[i] = etime;
                msg = formatElapsedTime(etime);
                tab3Model.setValueAt(msg, i, 2);

                trate = matUsage[minIndex] * G2Constants.ONE_HOUR / etime;
                tb3col4[i] = trate;
                msg = nf2.format(trate);
                msg = msg + unitAb + getMsg("/hr");
                tab3Model.setValueAt(msg, i, 3);
            }
            matCode[minIndex] = matCode[count - 1];
            matUsage[minIndex] = matUsage[count - 1];
            tagTime[minIndex] = tagTime[count - 1];
            count--;
        }
        // Sets each column's preferred width to its widest text, then fits the columns from column
        // 2 on.
        FontMetrics fm = getFontMetrics(G2Prefs.LABEL_FONT);
        int width;
        for (int i = 0; i < tab3.getColumnCount(); i++) {
            width = fm.stringWidth(tab3.getColumnName(i));
            for (int j = 0; j < tab3rows; j++) {
                int w = fm.stringWidth(tab3Model.getValueAt(j, i).toString());
                if (w > width) {
                    width = w;
                }
            }
            tab3.getColumn(tab3Model.getColumnName(i)).setPreferredWidth(width);
            switch (i) {
                case 2:
                    tab3.sizeColumnsToFit(i);
                    break;
                default:
            }
        }
    }
    
    /**
     * Synchronized on the frame, so timer, button and database-driven refreshes do not interleave
     * with each other.
     */
    private synchronized void refreshTables(int x) {

        if(lineChoice.getSelectedIndex() == 0){
            // case 0 is top line (select a line ...)
            clearScreen();
            return;
        }
        // The load order matters: loadTable1 sets ctime, which loadTable3 reads.
        loadTable1();
        loadTable2();
        loadTable3();
        // Only a line selection makes the panes visible; other causes repaint tab1 and tab2. tab3
        // may be newly built after any load, so its visibility is checked on every path.
        if (x == ISC){
            if (!tab1_ScrollPane.isVisible()) {
                tab1_ScrollPane.setVisible(true);
            } else {
                tab1_ScrollPane.repaint();
            }
            if (!tab2_ScrollPane.isVisible()) {
                tab2_ScrollPane.setVisible(true);
            } else {
                tab2_ScrollPane.repaint();
            }
            if (tab3_ScrollPane != null && tab3rows > 0) {
                if (!tab3_ScrollPane.isVisible()) {
                    tab3_ScrollPane.setVisible(true);
                } else {
                    tab3_ScrollPane.repaint();
                }
            }
        } else {
            tab1_ScrollPane.repaint();
            tab2_ScrollPane.repaint();
            if (tab3_ScrollPane != null && tab3rows > 0) {
                if (!tab3_ScrollPane.isVisible()) {
                    tab3_ScrollPane.setVisible(true);
                } else {
                    tab3_ScrollPane.repaint();
                }
            }
        }
    }
    
    /**
     * Set new remoteServer.
     * @param sc the new server connection
     */
    @Override
    public final void setRemoteServer(ServerConnection sc) {
        // Closes the chart, switches to the new connection, and reloads the line list when a
        // server is present.
        if (pieChartFrame != null) {
            getDesktopPane().getDesktopManager().closeFrame(pieChartFrame);
            pieChartFrame = null;
        }
        clientId = sc.clientId;
        remoteServer = sc.server;
        if (remoteServer != null) {
            clearScreen();
            loadLineChoice();
        }
    }

    @Override
    public void itemStateChanged(ItemEvent evt) {
        // Every item event from the selector goes through here whatever its state change, and each
        // reloads from the current selection.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            if (evt.getItemSelectable() == lineChoice) {
                if(lineChoice.getSelectedIndex() == 0){
                    clearScreen();
                } else {
                    getLineData();
                    refreshTables(ISC);
                }
            }
        } catch(Exception ex){
            System.err.println("(ViewLine:itemStateChanged):");
            ex.printStackTrace();
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    
    /**
     * Only mouseReleased acts; the other mouse events are ignored.
     */
    @Override
    public void mouseEntered(MouseEvent evt) {
    }

    @Override
    public void mouseExited(MouseEvent evt) {
    }

    @Override
    public void mousePressed(MouseEvent evt) {
    }

    @Override
    public void mouseClicked(MouseEvent evt) {
    }

    @Override
    public void mouseReleased(MouseEvent evt) {
        // Dispatches on the component that received the release: the Refresh button, or one of the
        // three tables. The frame's own events match none of them.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Component c;
        c = evt.getComponent();
        if (c == refreshButton) {
            refreshTables(REF_BUT);
        } else if (c == tab1) {
            clickTable1();
        } else if (c == tab2) {
            clickTable2();
        } else if (c == tab3) {
            clickTable3();
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    private static String getMsg(String key) {
        // Looks up display text for key in text group 21.
        return G2Client.getText((short) 21, key);
    }
}
