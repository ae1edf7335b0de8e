/*
 * Shows the live status of one blender in an internal frame. The frame has a header with id, state
 * and alarm, a six-row tag table, a twelve-row hopper table, and throughput and voltage readouts.
 * loadBlenderInfo reads the blender record plus totals, settings, throughput and voltage over the
 * ServerConnection. It converts raw totals with the factor chosen by getWtUnit and fills both
 * table models along with parallel numeric arrays. databaseActionPerformed, registered with the
 * parent DNSScreen, updates the header or reloads when blender, shadow-blender or setup data
 * change. Releasing the mouse over a table column opens a pie chart built from those numeric
 * arrays, and the line button locks or unlocks the blender on the server.
 */
package dac.screens.yield;

import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.MaterialType;

import dac.G2Constants;
import dac.G2Prefs;
import dac.awt.PieChart;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.Database;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.remote.RemoteGetSettings;
import dac.remote.RemoteGetThruput;
import dac.remote.RemoteGetTotals;
import dac.remote.RemoteRecord;
import dac.remote.ServerConnection;
import dac.screens.G2Client;
import dac.screens.Screen;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Frame for a single blender id. It acts as the MouseListener for both of its tables and as a
 * database listener of dnsScreen, and it removes itself from dnsScreen when it closes on a DELETE
 * or on a server change.
 */
public class DNSBlender extends JInternalFrame implements Screen, MouseListener {
    private static final long serialVersionUID = 2986069542398421059L;
    /**
     * Normal icon for the blender. WSB_ALARM replaces it while an active alarm from 1 to 15 is
     * reported, and the state and alarm handlers put this one back.
     */
    private static final String WSB = "/icons/WSB.gif";
    private static final String WSB_ALARM = "/icons/WSBAlarm.gif";

    private ServerConnection connection;
    private DNSScreen dnsScreen;
    /**
     * Holds at most one pie chart; columnClicked closes the previous chart before it opens a new
     * one.
     */
    private JInternalFrame pieChartFrame;

    private JLabel iconLabel;
    private JLabel stateField;
    private JLabel alarmField;
    private JButton lineAddRemove;
    private JLabel throughputField;
    /**
     * Raw rate from the server before unit conversion. updateThroughput multiplies it by
     * multiplier each time it is shown.
     */
    private double throughputValue;

    private JLabel voltageLabel;
    private JLabel voltageField;
    private JScrollPane scrollPane1;
    private JTable table1;
    private DefaultTableModel tableModel1;
    private JScrollPane scrollPane2;
    private JTable table2;
    private DefaultTableModel tableModel2;

    /**
     * Blender id, assigned only in the constructor; it keys every server call and filters the
     * incoming database events.
     */
    private short id;
    /**
     * Weight-unit code as handled by getWtUnit: 1 kilograms, 2 ounces, 3 grams, and any other
     * value pounds.
     */
    private int wtUnit;

    /**
     * Factor from raw server totals to the display unit. Grams use 0.1, and the other factors are
     * 0.1 g expressed in their unit (0.1 g = 0.0001 kg = 0.00022046226 lb = 0.0035273961 oz).
     */
    private double multiplier;
    /**
     * Scratch buffers with twelve slots, enough for the twelve hopper rows. columnClicked refills
     * them and passes them to PieChart with the filled count.
     */
    private double[] quantity;

    /**
     * Per-hopper numbers behind hopper-table display columns 3, 4 and 5: usage, elapsed
     * milliseconds and average rate. The cells themselves hold formatted text, so the chart needs
     * these values.
     */
    private double[] table2col4;
    private double[] table2col5;
    private double[] table2col6;
    
    /**
     * Numbers behind tag-table rows: usage, elapsed time and rate. There are ten slots, but
     * loadBlenderInfo and columnClicked touch only rows 0 to 5.
     */
    private double[] tag_Usage;
    private long[] tag_ElapsedTime;
    private double[] tag_ThruputRate;
    
    /**
     * Unit suffix such as "lbs", set together with multiplier in getWtUnit.
     */
    private String unit;
    private String[] lineLabel, text;

    /**
     * Action commands on lineAddRemove; setLineButton assigns one, and lineButtonAction branches
     * on it.
     */
    private static final String CMD_LINE_ADD = "lineAdd";
    private static final String CMD_LINE_REMOVE = "lineRemove";

    DNSBlender(short id, ServerConnection connection, DNSScreen dnsScreen, String title) {
        super(title, true, true, true, true);

        // With a null layout every child is placed by the setBounds calls below, so resizing the
        // frame does not move or stretch them.
        getContentPane().setLayout(null);
        setBackground(new Color(0x78A8A8));

        table2col4 = new double[12];
        table2col5 = new double[12];
        table2col6 = new double[12];
        
        tag_Usage = new double[10];
        tag_ElapsedTime = new long[10];
        tag_ThruputRate = new double[10];
        
        this.id = id;
        this.connection = connection;
        this.dnsScreen = dnsScreen;
        
        Arrays.fill(table2col4, 0.0);
        Arrays.fill(table2col5, 0.0);
        Arrays.fill(table2col6, 0.0);
        Arrays.fill(tag_Usage, 0.0);
        Arrays.fill(tag_ElapsedTime, 0L);
        Arrays.fill(tag_ThruputRate, 0.0);
        
        // Alarm Panel
        alarmField = new JLabel();
        alarmField.setOpaque(true);
        alarmField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        alarmField.setFont(G2Prefs.LABEL_FONT);
        alarmField.setForeground(getContentPane().getForeground());
        alarmField.setText("");

        iconLabel = new JLabel(new ImageIcon(getClass().getResource(WSB)));
        iconLabel.setOpaque(true);
        iconLabel.setPreferredSize(new Dimension(40, 40));

        // The id value label is built once as fixed text, since id does not change after
        // construction.
        JLabel idLabel = new JLabel(getMsg("Blender Id"));
        JLabel idValueLabel = new JLabel(" : " + id + "     ");
        JLabel stateLabel = new JLabel(getMsg("State") + " : ");

        stateField = new JLabel("");

        idLabel.setFont(G2Prefs.LABEL_FONT);
        idValueLabel.setFont(G2Prefs.LABEL_FONT);
        stateLabel.setFont(G2Prefs.LABEL_FONT);
        stateField.setFont(G2Prefs.LABEL_FONT);

        // setLineButton replaces this text and sets the action command once loadBlenderInfo reads
        // the blender record.
        lineAddRemove = new JButton("What???");
        JPanel panel1 = new JPanel();
        panel1.setLayout(new FlowLayout(FlowLayout.LEFT));
        panel1.add(idLabel);
        panel1.add(idValueLabel);
        panel1.add(stateLabel);
        panel1.add(stateField);
        panel1.add(alarmField);
        
        // Labels
        JLabel icon = new JLabel(new ImageIcon(getClass().getResource("/icons/Ext-Image.gif")));
        icon.setOpaque(false);
        
        throughputField = new JLabel();
        throughputField.setOpaque(true);
        throughputField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        throughputField.setBackground(Color.WHITE);
        throughputField.setFont(G2Prefs.LABEL_FONT);

        voltageLabel = new JLabel(getMsg("Voltage"));
        voltageLabel.setOpaque(true);
        voltageLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        voltageLabel.setBackground(Color.WHITE);
        voltageLabel.setFont(G2Prefs.LABEL_FONT);
        
        voltageField = new JLabel();
        voltageField.setOpaque(true);
        voltageField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        voltageField.setBackground(Color.WHITE);
        voltageField.setFont(G2Prefs.LABEL_FONT);

        quantity = new double[12];
        text = new String[12];
        lineLabel = new String[12];

        // Tag-table model: a label column, then Name, Usage, Time Period and Average Thruput. No
        // cell is editable. The column count comes from the names array, so each added row needs
        // five values.
        tableModel1 = new DefaultTableModel() {
			private static final long serialVersionUID = 5872248319932845694L;
			private final String[] names = new String[] {"", getMsg("Name"), getMsg("Usage"), getMsg("Time Period"), getMsg("Average Thruput")};

            public boolean isCellEditable(int row, int column) {
                return false;
            }

            public String getColumnName(int column) {
                return names[column];
            }

            public int getColumnCount() {
                return names.length;
            }
        };

        table1 = new JTable(tableModel1);
        // No vertical scrollbar is shown, so the six tag rows have to fit in the 115-pixel-high
        // pane set below.
        scrollPane1 = new JScrollPane(table1, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        table1.getTableHeader().setReorderingAllowed(false);
        table1.getTableHeader().setResizingAllowed(true);
        table1.getTableHeader().setUpdateTableInRealTime(true);

        // Hopper-table model with six columns: material code, Type, Setting, Usage, Time Period
        // and Average Thruput. No cell is editable.
        tableModel2 = new DefaultTableModel() {
			private static final long serialVersionUID = -8275656418199295612L;
			private final String[] names = new String[] {"", getMsg("Type"), getMsg("Setting"), getMsg("Usage"), getMsg("Time Period"), getMsg("Average Thruput")};

            public boolean isCellEditable(int row, int column) {
                return false;
            }

            public String getColumnName(int column) {
                return names[column];
            }

            public int getColumnCount() {
                return names.length;
            }
        };

        table2 = new JTable(tableModel2);
        scrollPane2 = new JScrollPane(table2);
        table2.getTableHeader().setReorderingAllowed(false);
        table2.getTableHeader().setResizingAllowed(true);

        // columnClicked reads the clicked column through getSelectedColumn, so changes to these
        // selection settings affect which column it sees.
        table1.setRowSelectionAllowed(false);
        table2.setRowSelectionAllowed(false);

        table1.getColumnModel().setColumnSelectionAllowed(true);
        table2.getColumnModel().setColumnSelectionAllowed(true);

        table1.setCellSelectionEnabled(false);
        table2.setCellSelectionEnabled(false);

        // Renderers: left alignment for the first column, right alignment for the rest.
        DefaultTableCellRenderer renderer1 = new DefaultTableCellRenderer();
        renderer1.setBackground(Color.LIGHT_GRAY);
        renderer1.setForeground(Color.BLACK);
        renderer1.setHorizontalAlignment(SwingConstants.LEFT);

        DefaultTableCellRenderer renderer2 = new DefaultTableCellRenderer();
        renderer2.setBackground(Color.WHITE);
        renderer2.setForeground(Color.BLACK);
        renderer2.setHorizontalAlignment(SwingConstants.RIGHT);

        // Column 0 holds row labels and uses the grey left-aligned renderer; every other column is
        // white and right-aligned, like the numbers it shows.
        table1.getColumnModel().getColumn(0).setCellRenderer(renderer1);
        table1.getColumnModel().getColumn(1).setCellRenderer(renderer2);
        table1.getColumnModel().getColumn(2).setCellRenderer(renderer2);
        table1.getColumnModel().getColumn(3).setCellRenderer(renderer2);
        table1.getColumnModel().getColumn(4).setCellRenderer(renderer2);

        table2.getColumnModel().getColumn(0).setCellRenderer(renderer1);
        table2.getColumnModel().getColumn(1).setCellRenderer(renderer2);
        table2.getColumnModel().getColumn(2).setCellRenderer(renderer2);
        table2.getColumnModel().getColumn(3).setCellRenderer(renderer2);
        table2.getColumnModel().getColumn(4).setCellRenderer(renderer2);
        table2.getColumnModel().getColumn(5).setCellRenderer(renderer2);

        Font font1 = new Font("SansSerif", Font.PLAIN, 10);
        table1.setFont(font1);
        table2.setFont(font1);

        // All positions are absolute. The background image spans y 185 to 403, the hopper pane
        // starts just below it at 406, and the throughput and voltage labels sit inside the
        // image's area.
        iconLabel.setBounds(5, 5, 40, 40);
        panel1.setBounds(50, 5, 500, 55);

        lineAddRemove.setBounds(560, 10, 155, 25);
        scrollPane1.setBounds(5, 60, 717, 115);
        scrollPane2.setBounds(5, 406, 717, 102);
        icon.setBounds(5, 185, 717, 218);
        throughputField.setBounds(230, 195, 300, 33);
        voltageLabel.setBounds(45, 260, 95, 30);
        voltageField.setBounds(45, 295, 95, 30);

        // colors[0] becomes the content-pane background and colors[1] its foreground. Later
        // DNSBLENDER_BG or DNSBLENDER_FG setup updates change only the content pane, in
        // databaseActionPerformed.
        Color[] colors = G2Client.get().getColors(
                new int[] {SetupKey.DNSBLENDER_BG, SetupKey.DNSBLENDER_FG},
                new int[] {SetupData.DNSBLENDER_BG, SetupData.DNSBLENDER_FG});

        getContentPane().setBackground(colors[0]);
        getContentPane().setForeground(colors[1]);

        getContentPane().add(iconLabel);
        getContentPane().add(panel1);
        getContentPane().add(lineAddRemove);
        getContentPane().add(scrollPane1);
        getContentPane().add(scrollPane2);
        getContentPane().add(throughputField);
        getContentPane().add(voltageLabel);
        getContentPane().add(voltageField);
        // In a null-layout container the component added first is painted on top. Adding the large
        // image last keeps it behind the throughput and voltage labels that overlap it.
        getContentPane().add(icon);

        // Children copy the content-pane colors once, here; a later setup color change does not
        // reach these copies.
        panel1.setBackground(getContentPane().getBackground());
        panel1.setForeground(getContentPane().getForeground());
        iconLabel.setBackground(getContentPane().getBackground());
        alarmField.setBackground(getContentPane().getBackground());
        throughputField.setForeground(getContentPane().getForeground());
        voltageField.setForeground(getContentPane().getForeground());
        voltageLabel.setForeground(getContentPane().getForeground());
        idLabel.setForeground(getContentPane().getForeground());
        idValueLabel.setForeground(getContentPane().getForeground());
        stateLabel.setForeground(getContentPane().getForeground());
        stateField.setForeground(getContentPane().getForeground());

        // initialize table values
        Object[] array1 = new Object[5];
        Arrays.fill(array1, "");

        // Populate the first 6 rows.
        for (int n1 = 0; n1 < 6; n1++) {
            tableModel1.addRow(array1);
        }

        Object[] array2 = new Object[6];
        Arrays.fill(array2, "");

        for (int n1 = 0; n1 < 12; n1++) {
            tableModel2.addRow(array2);
        }

        // Row labels in column 0. The row order must match numbersUsed in loadBlenderInfo: rows 0
        // to 3 take tags 1 to 4, row 4 tag 6 and row 5 tag 7.
        tableModel1.setValueAt(getMsg("Recipe"), 0, 0);
        tableModel1.setValueAt(getMsg("Operator"), 1, 0);
        tableModel1.setValueAt(getMsg("Work Order"), 2, 0);
        tableModel1.setValueAt(getMsg("Line Recipe"), 3, 0);
        tableModel1.setValueAt(getMsg("RetrievalTime"), 4, 0);
        tableModel1.setValueAt(getMsg("Daily"), 5, 0);

        // Must run before loadBlenderInfo, which uses the multiplier and unit that getWtUnit sets.
        int weightUnit = G2Client.get().getWeightUnit();
        getWtUnit(weightUnit);

        loadBlenderInfo(); // Load state

        lineAddRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                lineButtonAction(ae);
            }
        });
        
        this.table1.addMouseListener(this);
        this.table2.addMouseListener(this);

        // Registering last means database events reach the frame only after its tables and initial
        // load are in place.
        this.dnsScreen.addDatabaseListener(this);
    }

    short getId() {
        return this.id;
    }

    /**
     * Grams show one decimal and every other unit three. For example, a raw rate of 50000 in
     * pounds gives 50000 × 0.00022046226 = 11.023, shown as " Throughput : 11.023 lbs/hr".
     */
    private void updateThroughput() {
        int decimals;

        switch (wtUnit) {
            case 3: // grams
                decimals = 1;
                break;
            default:
                decimals = 3;
                break;
        }

        // Locale.ENGLISH fixes the decimal separator as a point whatever the user's locale is.
        NumberFormat n = NumberFormat.getInstance(Locale.ENGLISH);
        n.setMinimumFractionDigits(decimals);
        n.setMaximumFractionDigits(decimals);
        
        throughputField.setText(String.format(" %s : %s %s/%s", getMsg("Throughput"), n.format(this.throughputValue * this.multiplier), this.unit, getMsg("hr")));
    }

    /**
     * Builds a pie chart from the non-blank cells of the column last clicked in the given table,
     * taking numbers from the parallel arrays rather than from the formatted text.
     */
    private void columnClicked(JTable table) {
        int col = table.getSelectedColumn();
        
        // Columns outside these ranges return at once. That covers the row-label column and, for
        // the tag table, the Name column, neither of which has numbers behind it.
        if (table == this.table1 && (col < 2 || col > 5)) {
            return;
        }

        if (table == this.table2 && (col < 3 || col > 6)) {
            return;
        }

        // cellCount counts the non-blank cells found. Only entries 0..cellCount-1 of quantity, text and
        // lineLabel are filled. Later entries keep values from earlier clicks and are excluded
        // through the count passed to setData.
        int cellCount = 0;

        if (table == this.table1) {
            for (int row = 0; row < 6; row++) {
                // Every cell was seeded with "", so toString is always called on a non-null value
                // here.
                String s = tableModel1.getValueAt(row, col).toString();
                
                if (s == null) {
                    continue;
                } else if (s.trim().length() == 0) {
                    continue;
                }
                
                text[cellCount] = s;
                // For the tag table the slice label is the row label, such as Recipe; for the
                // hopper table it is the material code from column 0.
                lineLabel[cellCount] = tableModel1.getValueAt(row, 0).toString();
                
                // The cell text carries a unit suffix (such as "6.61lbs"), so the number comes
                // from the parallel array for that row; a column with no matching case leaves the
                // slot's old value.
                switch (col) {
                    case 2:
                        quantity[cellCount] = this.tag_Usage[row];
                        break;
                    case 3:
                        quantity[cellCount] = this.tag_ElapsedTime[row];
                        break;
                    case 4:
                        quantity[cellCount] = this.tag_ThruputRate[row];
                        break;
                }
                
                cellCount++;
            }
        } else {
            for (int row = 0; row < 12; row++) {
                String s = tableModel2.getValueAt(row, col).toString();
                
                if (s == null) {
                    continue;
                } else if (s.trim().length() == 0) {
                    continue;
                }
                
                text[cellCount] = s;
                lineLabel[cellCount] = "" + tableModel2.getValueAt(row, 0);
                
                switch (col) {
                    case 2:
                        quantity[cellCount] = Double.valueOf(text[cellCount]);
                        break;
                    case 3:
                        quantity[cellCount] = this.table2col4[row];
                        break;
                    case 4:
                        quantity[cellCount] = this.table2col5[row];
                        break;
                    case 5:
                        quantity[cellCount] = this.table2col6[row];
                        break;
                }
                
                cellCount++;
            }
        }

        if (cellCount == 0) { // no non-empty cells in the selected column
            return;
        }

        // Only one chart frame exists at a time; the old one is closed through the desktop manager
        // before it is replaced.
        if (this.pieChartFrame != null) {
            getDesktopPane().getDesktopManager().closeFrame(this.pieChartFrame);
            this.pieChartFrame = null;
        }

        // getDesktopPane is used here and below, so this frame must already sit inside a
        // JDesktopPane when a column is clicked.
        this.pieChartFrame = new JInternalFrame(getMsg("Pie graph"), true, true, true, true);
        PieChart pieChart = new PieChart(pieChartFrame);

        pieChart.setLabel(getMsg("Print"), getMsg("Close"));
        this.pieChartFrame.setContentPane(pieChart);
        this.pieChartFrame.setBackground(new Color(0x96, 0xC6, 0xC6));
        this.pieChartFrame.setSize(500, 490);
        // Passing cellCount limits the chart to the slots filled in this pass.
        pieChart.setData(quantity, text, lineLabel, cellCount);
        getDesktopPane().add(this.pieChartFrame);
        this.pieChartFrame.setVisible(true);
    }

    /**
     * Formats a hopper setting as a fixed-point string. OFF and NATURAL settings print as plain
     * integers; other types divide by XTCache × 10. With XTCache 10 the divisor is 100 and the
     * fraction width is the length of "99", so 1234 becomes "12.34". With XTCache 1 the divisor is
     * 10, so 57 becomes "5.7".
     */
    private String convertSetting(MaterialType matType, int setting, int XTCache) {
        String retString;
        int divisor = 1;

        if (matType == MaterialType.OFF || matType == MaterialType.NATURAL) {
            divisor = 1;
        } else {
            divisor = XTCache * 10;
        }

        if (divisor == 1) {
            retString = String.valueOf(setting);
        } else {
            // A zero XTCache would make the divisor zero, so it falls back to 1 and the setting is
            // printed with ".0" appended, for example "57.0".
            if (divisor == 0) {
                divisor = 1;
            }

            // The fraction width is the digit count of divisor − 1, which zero-pads the remainder:
            // divisor 100 with setting 1205 gives "12.05", not "12.5".
            retString = String.format("%d.%0" + String.valueOf(divisor - 1).length() + "d", setting / divisor, setting % divisor);
        }

        return retString;
    }

    /**
     * Turns a material type into its display name; OFF and any value not listed show "-OFF-".
     */
    private String getMatTypeName(MaterialType matType) {
        switch (matType) {
            case COLOR:
                return getMsg("Color");
            case ADDITIVE:
                return getMsg("Additive");
            case REGRIND:
                return getMsg("Regrind");
            case NATURAL:
                return getMsg("Natural");
            case OFF:
            default:
                return getMsg("-OFF-");
        }
    }

    /**
     * Turns a device state into display text, with "???" for any state not listed.
     */
    private String getStateName(DeviceState state) {
        switch (state) {
            case OFF_LINE:
                return getMsg("Off Line");
            case NOT_INIT:
                return getMsg("Not Initialized");
            case DISABLED:
                return getMsg("Locked Off Line");
            case ON_LINE:
                return getMsg("On Line");
            case UNKNOWN:
                return getMsg("Unknown");
            default:
                return "???";
        }
    }

    @Override
    public void databaseActionPerformed(DatabaseAction event) {
        int databaseCode = event.getDatabaseCode();
        DatabaseMethod method = event.getMethod();

        if (databaseCode == Database.BLENDER && event.getMethod().isModification()) {
            BlenderKey key = (BlenderKey) event.getKey();
            BlenderData data = (BlenderData) event.getData();

            if (this.id != key.getId()) {
                return;
            }
            
            if (method == DatabaseMethod.DELETE) {
                // A deleted blender closes the frame and unregisters it, so no further events
                // reach a disposed frame.
                dispose();
                this.dnsScreen.removeDatabaseListener(this);
                return;
            }
            
            this.stateField.setText(getStateName(data.getState()));
            
            // When the blender is not on line, the icon and alarm text go back to their normal
            // look and both tables are hidden. An on-line blender is reloaded in full.
            if (data.getState() != DeviceState.ON_LINE) {
                this.iconLabel.setIcon(new ImageIcon(getClass().getResource(WSB)));
                this.iconLabel.setBackground(getContentPane().getBackground());
                this.alarmField.setText("");
                this.scrollPane1.setVisible(false);
                this.scrollPane2.setVisible(false);
            } else {
                loadBlenderInfo();
            }
        } else if (databaseCode == Database.SHADOWBLENDER) {
            if (method != DatabaseMethod.ACTION) {
                return;
            }

            ShadowBlender shadowBlender = (ShadowBlender) event.getData();

            if (this.id != shadowBlender.getId()) {
                return;
            } else {
                int alarm = shadowBlender.getAlarm();
                
                // Alarm codes: 1 to 12 name the hopper that is out of material, 13 is a batch
                // alarm, 14 a bail-out alarm and 15 a dump alarm. Each of these turns the icon and
                // the alarm field red.
                if (alarm >= 1 && alarm < 16) {
                    this.iconLabel.setIcon(new ImageIcon(getClass().getResource(WSB_ALARM)));
                    this.iconLabel.setBackground(Color.RED);
                    this.alarmField.setBackground(Color.RED);
                    
                    String alarmPrefix = "  " + getMsg("Alarm State") + " : " + getMsg("Alarm") + " - ";
                    
                    if (alarm <= 12) {
                        this.alarmField.setText(alarmPrefix + getMsg("The following hopper is out of material") + " : " + alarm + ".");
                    } else if (alarm == 13) {
                        this.alarmField.setText(alarmPrefix + getMsg("Batch alarm"));
                    } else if (alarm == 14) {
                        this.alarmField.setText(alarmPrefix + getMsg("Bail out alarm"));
                    } else {
                        this.alarmField.setText(alarmPrefix + getMsg("Dump alarm"));
                    }
                } else {
                    this.iconLabel.setIcon(new ImageIcon(getClass().getResource(WSB)));
                    this.iconLabel.setBackground(getContentPane().getBackground());
                    this.alarmField.setBackground(getContentPane().getBackground());
                    
                    if (alarm == 0) {
                        this.alarmField.setText("  " + getMsg("Alarm State") + " : " + getMsg("Normal"));
                    } else if ((alarm & 128) == 128) {
                        int silencedAlarm = (alarm & 127);
                        String silencedPrefix = "  " + getMsg("Alarm State") + " : " + getMsg("Silence") + " - ";
                        if (silencedAlarm >= 1 && silencedAlarm <= 12) {
                            this.alarmField.setText(silencedPrefix + getMsg("The following hopper is out of material") + " : " + silencedAlarm);
                        } else if (silencedAlarm == 13) {
                            this.alarmField.setText(silencedPrefix + getMsg("Batch alarm"));
                        } else if (silencedAlarm == 14) {
                            this.alarmField.setText(silencedPrefix + getMsg("Bail out alarm"));
                        } else if (silencedAlarm == 15) {
                            this.alarmField.setText(silencedPrefix + getMsg("Dump alarm"));
                        }
                    }
                }
                
                // Every shadow-blender action for this id triggers a full reload, whatever the
                // alarm value.
                loadBlenderInfo();
            }
        } else if (databaseCode == Database.CS_SETUP && event.getMethod().isUpdate()) {
            // The action here will be to figure out what setting
            // was changed and how.

            SetupKey blenderSetupKey = (SetupKey) event.getKey();
            SetupData blenderSetupData = (SetupData) event.getData();
            int tempId = blenderSetupKey.getId();

            // A new weight unit resets multiplier and unit and then reloads, so the tables and
            // throughput are reformatted in the new unit. An unchanged unit skips the server round
            // trip.
            if (tempId == SetupKey.WEIGHT_UNIT) {
                int tempWtUnit = blenderSetupData.getInt();

                if (tempWtUnit != wtUnit) {
                    getWtUnit(tempWtUnit);
                    loadBlenderInfo();
                }
            } else if  (tempId == SetupKey.DNSBLENDER_BG) { 
                // Only the content pane is recolored; children that copied the colors in the
                // constructor keep the old ones.
                getContentPane().setBackground(new Color(blenderSetupData.getInt()));
            } else if (tempId  == SetupKey.DNSBLENDER_FG) {
                getContentPane().setForeground(new Color(blenderSetupData.getInt()));
            }
        }
    }

    /**
     * Sets wtUnit, multiplier and unit together. Callers must reload or redisplay afterwards,
     * because nothing on screen is refreshed here.
     */
    private void getWtUnit(int value) {
        wtUnit = value;
        
        switch (wtUnit) {
            case 1: // kilograms
                multiplier = 0.0001;
                unit = getMsg("kgs");
                break;
            case 3: // grams
                multiplier = 0.1;
                unit = getMsg("grs");
                break;
            case 2: // ounces
                multiplier = 0.0035273961;
                unit = getMsg("ozs");
                break;
            default: // pounds
                multiplier = 0.00022046226;
                unit = getMsg("lbs");
                break;
        }
    }

    /**
     * Reads the blender record and, if it is on line, its throughput, voltage, totals, hopper
     * caches and settings from the server. It then fills both tables and their numeric arrays and
     * shows them. It is synchronized because the constructor and the database listener both call
     * it.
     */
    private synchronized void loadBlenderInfo () {
        NumberFormat n = NumberFormat.getInstance(Locale.ENGLISH);
        n.setMinimumFractionDigits(2);
        n.setMaximumFractionDigits(2);

        try {
            // BLENDER DATA
            BlenderData blenderData;

            BlenderKey key = new BlenderKey(this.id);
            blenderData = new BlenderData();
            RemoteRecord rec = this.connection.readRecord(Database.BLENDER, key, blenderData);

            // A result of 0 means the record was read. Anything else shows "Unknown", hides both
            // tables and greys the readouts.
            if (rec.result == 0) {
                blenderData = (BlenderData) rec.data;
            } else {
                this.stateField.setText(getMsg("Unknown"));
                this.scrollPane1.setVisible(false);
                this.scrollPane2.setVisible(false);
                this.throughputField.setBackground(Color.GRAY);
                this.voltageField.setBackground(Color.GRAY);
                this.voltageLabel.setBackground(Color.GRAY);
                return;
            }
            
            // A DISABLED blender gets the "Add to Line" button; any other state gets "Remove from
            // Line".
            setLineButton(blenderData.getState() == DeviceState.DISABLED);
            
            this.stateField.setText(getStateName(blenderData.getState()));
            
            if (blenderData.getState() != DeviceState.ON_LINE) {
                this.scrollPane1.setVisible(false);
                this.scrollPane2.setVisible(false);
                this.throughputField.setBackground(Color.GRAY);
                this.voltageField.setBackground(Color.GRAY);
                this.voltageLabel.setBackground(Color.GRAY);
                return;
            } else {
                RemoteGetThruput retGetThruput = connection.server.remoteGetThruput(this.id);

                // If the throughput status is not locked, the steady rate is shown. If it is
                // locked, the rate reported with that status is shown. Both are raw values that
                // updateThroughput converts.
                if (!retGetThruput.ecStatus.isLocked()) {
                    this.throughputValue = connection.server.getSteadyRate(this.id);
                    updateThroughput();
                } else {
                    this.throughputValue = retGetThruput.thruput;
                    updateThroughput();
                }

                int voltage = connection.server.getParameter(this.id, "XCV");
                // The parameter is in hundredths of a volt: 2405 is shown as "24.05 volts".
                this.voltageField.setText((voltage / 100.0d) + " " + getMsg("volts"));

                RemoteGetTotals remoteGetTotals = connection.server.remoteGetTotals(this.id);

                long totals[];
                int x_hopper_caches[];

                // On a totals or settings read failure the method logs and returns. The panes keep
                // whatever visibility and contents they had from an earlier load.
                if (!remoteGetTotals.result) {
                    System.err.println("(DNSBlender:loadBlenderInfo): Blender read failure:" + this.id);
                    return;
                } else {
                    totals = remoteGetTotals.totals;
                    x_hopper_caches = this.connection.server.getXtCache(this.id);
                }

                RemoteGetSettings shadowBlender = this.connection.server.remoteGetSettings(this.id);

                short settings[];
                MaterialType types[];

                if (!shadowBlender.result) {
                    System.err.println("(DNSBlender:loadBlenderInfo): ShadowBlender read failure");
                    return;
                } else {
                    types = shadowBlender.types;
                    settings = shadowBlender.settings;
                }
                
                // Copies the twelve hopper settings and types into the local record, which
                // requires both returned arrays to hold at least twelve entries.
                for (int n1 = 0; n1 < 12; n1++) {
                    blenderData.setMatSetting(settings[n1], n1);
                    blenderData.setMatType(types[n1], n1);
                }
                
                // The current time is shifted by the server offset so it can be compared with the
                // tag change times. An unset change time of 0 leaves elapsedTime at 0, and the
                // period and rate cells stay blank.
                long cTime = System.currentTimeMillis() + G2Client.getServerTimeOffSet();
                long elapsedTime = 0;
                double total = 0;
                int tagNum = 0;
                // The tags shown, in tag-table row order; tag 5 has no row.
                int[] numbersUsed = new int[] {1,2,3,4,6,7};
                
                for (int tag = 0; tag < numbersUsed.length; tag++) {
                    elapsedTime = 0;
                    total = 0;
                    tagNum = numbersUsed[tag];
                    
                    if (blenderData.getChangeTagTime(tagNum) != 0) {
                        elapsedTime = cTime - blenderData.getChangeTagTime(tagNum);
                    }
                    
                    for (int hopper = 0; hopper < 12; hopper++) {
                        double hopperUsage = 0;
                        String matCode = blenderData.getMatCode(hopper).trim();
                        
                        // A hopper that is OFF or has a blank material code gets a blank row in
                        // the hopper table and adds nothing to the tag total.
                        if (blenderData.getMatType(hopper) == MaterialType.OFF || matCode.length() == 0) {
                            for (int col = 0; col < 6; col++) {
                                tableModel2.setValueAt("", hopper, col);
                            }
                            
                            continue;
                        }
                        
                        // usage of this hopper for the tag.
                        hopperUsage = multiplier * (totals[hopper] - blenderData.getLogTagTotal(tagNum, hopper) + blenderData.getChangeTagTotal(tagNum, hopper));
                        total += hopperUsage;
                                    
                        // transfer it to table2 if thats what we are doing.
                        if (tagNum != 1) { // table2 gets only tag 1.
                            continue;
                        }
                        
                        if (blenderData.getMatType(hopper) == MaterialType.OFF) {
                            for (int col = 0; col <= 5; col++) {
                                tableModel2.setValueAt("", hopper, col);
                            }
                        } else {
                            String value3 = matCode;
                            
                            tableModel2.setValueAt(value3, hopper, 0);
                            tableModel2.setValueAt(getMatTypeName(types[hopper]), hopper, 1);
                            
                            // A zero cache is stored back as 1 so that convertSetting divides by
                            // 10 instead of falling into its zero-divisor case.
                            if (x_hopper_caches[hopper] == 0) {
                                x_hopper_caches[hopper] = 1; // assume a scale of one.
                            }
                            
                            value3 = convertSetting(types[hopper], settings[hopper], x_hopper_caches[hopper]);
                            tableModel2.setValueAt(value3, hopper, 2);
                            
                            if (0.0 == hopperUsage) { // usage
                                tableModel2.setValueAt("", hopper, 3);
                            } else {
                                table2col4[hopper] = hopperUsage;
                                String value5 = n.format(hopperUsage) + unit;
                                tableModel2.setValueAt(value5, hopper, 3);
                            }
                            
                            table2col5[hopper] = elapsedTime;
                            
                            if (elapsedTime == 0) {
                                tableModel2.setValueAt("", hopper, 4);
                                tableModel2.setValueAt("", hopper, 5);
                                table2col6[hopper] = 0;
                            } else {
                            tableModel2.setValueAt(timeFormat(elapsedTime), hopper, 4);
                            // The average is usage scaled to one hour of elapsed milliseconds. For
                            // example, 6.61 lbs over 1,800,000 ms (30 min) gives 13.22 lbs/hr,
                            // provided ONE_HOUR is an hour in milliseconds like elapsedTime.
                            double avg = (hopperUsage * G2Constants.ONE_HOUR) / elapsedTime;
                            
                                if (0.0 == (avg)) {
                                    tableModel2.setValueAt("", hopper, 5);
                                } else {
                                    table2col6[hopper] = avg;
                                    String value5 = n.format(avg) + unit + "/" + getMsg("hr");
                                    tableModel2.setValueAt(value5, hopper, 5);
                                }
                            }
                        }
                    }
                    
                    // Get Tags
                    String tagValue = blenderData.getTagValue(tagNum).trim();
                    
                    if (tagValue.length() == 0) {
                        for (int col = 1; col <= 4; col++) {
                            tableModel1.setValueAt("", tag, col);
                        }
                        
                        continue;
                    }
                    
                    tableModel1.setValueAt(tagValue, tag, 1);
                    // The total is the sum of usage over every active hopper for this tag.
                    tag_Usage[tag] = total;
                    
                    if (0.0 == total) {
                        tableModel1.setValueAt("", tag, 2);
                    } else {
                        String total3 = n.format(total) + unit;
                        tableModel1.setValueAt(total3, tag, 2);
                    }
                    
                    tag_ElapsedTime[tag] = elapsedTime;
                    
                    if (elapsedTime == 0) {
                        tableModel1.setValueAt("", tag, 3);
                        tableModel1.setValueAt("", tag, 4);
                        tag_ThruputRate[tag] = 0.0;
                    } else {
                        tableModel1.setValueAt(timeFormat(elapsedTime), tag, 3);
                        double thruput = (total * G2Constants.ONE_HOUR) / elapsedTime;
                        tag_ThruputRate[tag] = thruput;
                        
                        if (0.0 == thruput) {
                            tableModel1.setValueAt("", tag, 4);
                        } else {
                            String total3 = n.format(thruput) + unit + "/" + getMsg("hr");
                            tableModel1.setValueAt(total3, tag, 4);
                        }
                    }
                }
                
                // Column widths are recalculated only after all cells are filled, then the panes
                // are shown and the readouts set back to white.
                setColumnSize();
                this.scrollPane1.setVisible(true);
                this.scrollPane2.setVisible(true);
                this.throughputField.setBackground(Color.WHITE);
                this.voltageField.setBackground(Color.WHITE);
                this.voltageLabel.setBackground(Color.WHITE);
            }
        } catch (Exception e) {
            System.err.println("(DNSBlender.loadBlenderInfo)");
            e.printStackTrace();
            return;
        }
    }

    /**
     * Set the blenders' lock state. True - locked, False - unlocked.
     */
    private void setBlenderLockState(boolean disable) {
        // The wait cursor is set here and restored in the finally block, even when the call fails.
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
            BlenderKey key;
            BlenderData emptyData, blenderData;

            key = new BlenderKey(this.id);
            emptyData = new BlenderData();
            RemoteRecord rec = connection.readRecord(Database.BLENDER, key, emptyData);

            // On a read failure the button goes back to the state it had before lineButtonAction
            // changed it.
            if (rec.result != 0) {
                System.err.println("(DNSBlender:setBlenderLockState): Blender read failure:" + this.id);
                setLineButton(!disable);
                return;
            }
            
            blenderData = (BlenderData) rec.data;
            
            // Writes the record back with every field as read except the disable flag, which is
            // set to the requested lock state.
            this.connection.server.setBlenderData(
                    this.connection.clientId, this.id, blenderData.getDeviceType(), blenderData.getDesc().trim(), 
                    blenderData.getCycleLogDay(), disable, blenderData.getIAddress().trim(), blenderData.getPort(), blenderData.getDisableKeypad());
            // Runs only after the write returns without a RemoteException.
            dnsScreen.clearTargetPercents();
        } catch (RemoteException error) {
            error.printStackTrace();
            setLineButton(!disable);
        } finally {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    // State of button is based on the current Blender State.
    // Disabled - Add - Action: Un-Disable Blender.
    // Enabled - Remove - Action: Disable Blender.
    private void lineButtonAction(ActionEvent e) {
        // No line change is allowed while any device on the screen is locked in throughput.
        if (this.dnsScreen.anyInThroughput()) {
            G2Client.showMessage(
                    getMsg("Warning"), 
                    getMsg("One or more devices are Locked. You must Unlock all devices before making any changes."), 
                    getMsg("OK"));
            return;
        }
        
        String actionCommand = e.getActionCommand();
        
        // The button is updated before the server call, and setBlenderLockState reverts it if the
        // read or write fails.
        if (actionCommand.equals(CMD_LINE_ADD)) {
            setLineButton(false /* not disabled */);
            setBlenderLockState(false);
        } else if (actionCommand.equals(CMD_LINE_REMOVE)) {
            short masterId = this.dnsScreen.getMasterDeviceId();
            
            // A master id of 0 skips the check. Otherwise this blender cannot be removed if it is
            // the line's controlling device.
            if (masterId != 0) {
                if (masterId == this.id) {
                    G2Client.showMessage(getMsg("Warning"), getMsg("Cannot disable the Line's controlling device."), getMsg("OK"));
                    return;
                }
            }

            int rc = G2Client.showMessage(
                    getMsg("Attention"), 
                    String.format(getMsg("About to remove ID #%d from this Line and lock it offline. Continue?"), this.id),
                    getMsg("Yes"), 
                    getMsg("No"));
            
            // Only the "Yes" answer locks the blender; any other return value leaves everything
            // unchanged.
            if (rc == 1) { // rc == 1 yes.
                setLineButton(true /* is disabled */);
                setBlenderLockState(true);
            }
        }
    }

    /**
     * isLocked true shows "Add to Line" with CMD_LINE_ADD; false shows "Remove from Line" with
     * CMD_LINE_REMOVE. lineButtonAction later reads this command.
     */
    private void setLineButton(boolean isLocked) {
        // State of current blender.
        if (isLocked) {
            this.lineAddRemove.setText(getMsg("Add to Line"));
            this.lineAddRemove.setActionCommand(CMD_LINE_ADD);
        } else {
            this.lineAddRemove.setText(getMsg("Remove from Line"));
            this.lineAddRemove.setActionCommand(CMD_LINE_REMOVE);
        }
    }

    /**
     * Sets each column's preferred width to the widest of its header and its cell texts, in the
     * table's own font, then repaints both panes.
     */
    private void setColumnSize() {
        FontMetrics fontMetrics;
        int length;
        int maxLength;
        fontMetrics = getFontMetrics(this.table1.getFont());
        
        // The loop counter is one-based, so each column is at index col − 1. The tag table has
        // five columns and the hopper table six.
        for (int col = 1; col <= 5; col++) {
            length = fontMetrics.stringWidth(this.table1.getColumnName(col - 1));
            
            for (int index = 0; index < 6; index++) {
                maxLength = fontMetrics.stringWidth(this.tableModel1.getValueAt(index, col - 1).toString());
                
                if (maxLength > length) {
                    length = maxLength;
                }
            }
            
            // The column is looked up by its header name, so each table's header names must stay
            // unique for every column to get its own width.
            this.table1.getColumn(this.table1.getColumnName(col - 1)).setPreferredWidth(length);
            
            // sizeColumnsToFit is called once for each table, with resizing-column index 4 for the
            // tag table and 5 for the hopper table.
            switch (col) {
                case 4:
                    table1.sizeColumnsToFit(col);
                    break;
                default:
                    break;
            }
        }
        
        fontMetrics = getFontMetrics(this.table2.getFont());
        
        for (int col = 1; col <= 6; col++) {
            length = fontMetrics.stringWidth(this.table2.getColumnName(col - 1));
            
            for (int index = 0; index < 12; index++) {
                maxLength = fontMetrics.stringWidth(this.tableModel2.getValueAt(index, col - 1).toString());
                
                if (maxLength > length) {
                    length = maxLength;
                }
            }
            
            this.table2.getColumn(this.table2.getColumnName(col - 1)).setPreferredWidth(length);
            
            switch (col) {
                case 5:
                    this.table2.sizeColumnsToFit(col);
                    break;
                default:
                    break;
            }
        }

        scrollPane1.repaint();
        scrollPane2.repaint();
    }

    @Override
    public void setRemoteServer(ServerConnection connection) {
        // Close
        this.connection = connection;
        dispose();
        this.dnsScreen.removeDatabaseListener(this);
    }

    /**
     * Formats a positive millisecond span as days, hours and minutes, plus seconds when under a
     * day; zero or negative gives "". For example, 125000 ms gives " 2 min 5 sec", with a leading
     * space when there are no days, and 5000 ms gives " 5 sec".
     */
    private String timeFormat(long milliSeconds) {
        if (milliSeconds <= 0) {
            return "";
        }

        long temp;
        String value = "";

        long days = milliSeconds / G2Constants.ONE_DAY;

        if (days > 0) {
            milliSeconds = milliSeconds - (days * G2Constants.ONE_DAY);
            value += String.format("%d %s", days, (days == 1 ? getMsg("day") : getMsg("days")));
        }

        temp = milliSeconds / G2Constants.ONE_HOUR;

        if (temp > 0) {
            milliSeconds = milliSeconds - (temp * G2Constants.ONE_HOUR);
            value += String.format(" %d %s", temp, getMsg("hr"));
        }

        temp = milliSeconds / (60 * 1000);

        if (temp > 0) {
            milliSeconds = milliSeconds - (temp * (60 * 1000));
            value += String.format(" %d %s", temp, getMsg("min"));
        }

        // seconds are only shown for periods shorter than a day
        if (days == 0) {
            temp = milliSeconds / 1000;
            value += String.format(" %d %s", temp, getMsg("sec"));
        }

        return value;
    }

    // MouseListener interfaces
    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Only mouse release is handled. It forwards a click on a visible table to columnClicked,
     * which reads the column selected by that click.
     */
    public void mouseReleased(MouseEvent e) {
        Component component = e.getComponent();

        if (component == this.table1 && table1.isVisible()) {
            columnClicked(table1);
        } else if (component == this.table2 && table2.isVisible()) {
            columnClicked(table2);
        }
    }

    /**
     * Fetches display text for a tag from G2Client under the fixed group (short) 45; the frame's
     * labels, headers and messages go through here.
     */
    private static String getMsg(String tag) {
        return G2Client.getText((short) 45, tag);
    }
}
