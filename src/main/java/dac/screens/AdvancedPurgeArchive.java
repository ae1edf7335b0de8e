/*
 * Builds an internal-frame screen that deletes records from the server's database code 5 that fall
 * inside a start/stop time window and match optional criteria, and can write each deleted record
 * to a CSV file first. The constructor reads an end-of-day offset (eod), uses it to set today's
 * window, and lays out a criteria panel, a record table and the purge buttons. Every click goes
 * through mouseReleased. In one mode, Select Records counts the matches and a purge deletes all of
 * them page by page in criteriaPurge. In the other, Display Records loads pages of LIST_MAX rows
 * into the table and a purge deletes only the selected rows in listPurge. buildQueryFilter is the
 * one place the server query is built, and all modes share the startDate, stopDate, eod, lastKey
 * and recordsSelected fields.
 */
package dac.screens;

import com.peldalin.gg.client.DatePanelCreator;
import com.peldalin.gg.client.Utils;

import dac.G2Prefs;
import dac.awt.DacFileFilter;
import dac.awt.DatePanel;
import dac.awt.SizedRealField;
import dac.awt.SizedTextField;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.filters.AdvancedPurgeArchiveFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteRecord;
import dac.remote.ServerConnection;
import dac.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Materials removal screen.
 *
 */
public class AdvancedPurgeArchive extends JInternalFrame
    implements MouseListener, ItemListener, Screen
{
    private static final long serialVersionUID = -41722243629121037L;

    /**
     * Field separator written between the seven values of each archived CSV line in purgeRecord.
     */
    private static final char COMMA = ',';
    /**
     * Page size for table loads and for each criteriaPurge pass; a table page that reaches this
     * count enables Reload With Next Records.
     */
    private static final int LIST_MAX = 100;
    
    /**
     * Index passed to the DatePanel formatDate methods; it starts from G2Client and is replaced
     * when setup id 1 changes in databaseActionPerformed.
     */
    private int dateFormatIndex;
    /** Number of records selected for purge */
    private int recordsSelected;
    /** Inclusive */
    private long startDate;
    /** Exclusive */
    private long stopDate;
    /**
     * End-of-day offset in milliseconds, added to both ends of the window; it stays 0 if the setup
     * read in the constructor fails.
     */
    private long eod;
    
    private JButton loadRecordsButton;
    private JButton purgeArchiveButton;
    private JButton purgeButton;
    private JButton reloadRecordsButton;
    private JButton selectRecordsButton;
    
    private JCheckBox displayRecordsCB;
    private JCheckBox operatorCB;
    private JCheckBox recipeCB;
    private JCheckBox workOrderCB;
    private JCheckBox wsbCB;
    
    private JLabel startDateField;
    private JLabel stopDateField;
    private JLabel totalRecordsField;
    
    private DefaultTableModel tableModel;
    private JTable recordTable;
    private JScrollPane scrollPane;

    private DatePanel startDatePanel;
    private DatePanel stopDatePanel;
    
    /**
     * Key of the last row of the most recent page; Reload With Next Records passes it to
     * loadRecords so the next page begins after it.
     */
    private MaterialUsageKey lastKey;
    
    /**
     * Used for every read, count and delete; setRemoteServer replaces it after clearing the
     * screen.
     */
    private ServerConnection connection;
    
    private SizedRealField deviceIdField;
    private SizedTextField recipeField;
    private SizedTextField workOrderField;
    private SizedTextField operatorField;

    
    /**
     * Table cell that keeps a timestamp in milliseconds, so listPurge can rebuild a record key
     * from it, while the table shows it as a short date and time.
     */
    private static final class TimeCell {
        private static final DateFormat dateFormatter = 
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        
        private final Date date;

        TimeCell(long date) {
            this.date = new Date(date);
        }

        public long getTime() {
            return date.getTime();
        }

        @Override
        public String toString() {
            // One formatter is shared by all cells, and its output follows the default locale.
            return dateFormatter.format(date);
        }
    }
    
    /**
     * Table cell that keeps the numeric tag type for rebuilding keys in listPurge and shows it as
     * a two-letter code.
     */
    private static final class TagCell {
        private final short tag;

        TagCell(short tag) {
            this.tag = tag;
        }

        short getTag() {
            return tag;
        }

        @Override
        public String toString() {
            // Types 1, 2 and 3 are the same values buildQueryFilter requires for recipe, operator
            // and work order criteria; any value outside 1 to 5 shows as "??".
            switch (tag) {
            case 1:
                return "RP";
            case 2:
                return "OP";
            case 3:
                return "WO";
            case 4:
                return "LR";
            case 5:
                return "LN";
            default:
                return "??";
            }
        }
    }
    
    /**
     * Builds the screen in counting mode: the table is hidden, only Select Records is shown, both
     * purge buttons are disabled and all criteria fields are off until their boxes are toggled.
     */
    AdvancedPurgeArchive(ServerConnection connection, String title) {
        super(title, true, true, true, true);

        // The wait cursor stays until the last line of the constructor, which covers the blocking
        // setup read below.
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        this.getContentPane().setLayout(new GridBagLayout());
        ((JPanel) getGlassPane()).setLayout(null);
        
        this.connection = connection;

        setSize(G2Prefs.SCREENWIDTH, G2Prefs.SCREENHEIGHT);

        this.dateFormatIndex = G2Client.get().getDateFormat();
        
        lastKey = new MaterialUsageKey();
        
        this.displayRecordsCB = new JCheckBox(getMsg("Display Records"), false);
        this.displayRecordsCB.setOpaque(false);
        
        wsbCB = new JCheckBox(getMsg("ID"), false);
        workOrderCB = new JCheckBox(getMsg("Work Order"), false);
        recipeCB = new JCheckBox(getMsg("Recipe"), false);
        operatorCB = new JCheckBox(getMsg("Operator"), false);
        
        deviceIdField = new SizedRealField(3,0);
        recipeField = new SizedTextField(20);
        workOrderField = new SizedTextField(20);
        operatorField = new SizedTextField(20);
        
        JLabel totalRecordsLabel = new JLabel(getMsg("Total Records Selected:"));
        totalRecordsField = new JLabel();
        
        JPanel limitCriteriaPanel = new JPanel();
        limitCriteriaPanel.setLayout(new GridBagLayout());
        limitCriteriaPanel.setOpaque(true);
        
        JLabel limitLabel = new JLabel(getMsg("Limit Purge By"),
        			SwingConstants.CENTER);
        JLabel startDateLabel = new JLabel(getMsg("Start Date"));
        startDateField = new JLabel("", SwingConstants.CENTER);
        startDateField.setOpaque(true);
        JLabel stopDateLabel = new JLabel(getMsg("Stop Date"));
        stopDateField = new JLabel("", SwingConstants.CENTER);
        stopDateField.setOpaque(true);
        
        String[] colNames = new String[] {
                getMsg("Start Date"),
                getMsg("Stop Date"),
                getMsg("ID"),
                getMsg("Material Code"),
                getMsg("Type"),
                getMsg("Value"),
                getMsg("Usage")
        };
        
        int i;
        
        // Cells are read-only, so the table is used only to select rows; listPurge reads key
        // values back out of the cells.
        tableModel = new DefaultTableModel() {
            private static final long serialVersionUID = 6855054874443739501L;

            @Override
            public boolean isCellEditable(final int row, final int column) {
                return false; // not editable
            }
        };
        this.recordTable = new JTable(tableModel);
        
        this.scrollPane = new JScrollPane(recordTable);
        
        // Columns are added in the same order as the record array filled in loadRecords (0 start,
        // 1 stop, 2 ID, 3 material code, 4 type, 5 value, 6 usage) and the indexes listPurge
        // reads.
        for (i = 0; i < colNames.length; i++)
        {
            tableModel.addColumn(colNames[i]);
        }
        
        DefaultTableCellRenderer tcr = new DefaultTableCellRenderer();
        tcr.setHorizontalAlignment(SwingConstants.CENTER);
        // JTable.getColumn finds a column by its header value, so these lookups depend on the
        // translated header texts above.
        recordTable.getColumn(colNames[2]).setCellRenderer(tcr);
        tcr = new DefaultTableCellRenderer();
        tcr.setHorizontalAlignment(SwingConstants.RIGHT);
        recordTable.getColumn(colNames[6]).setCellRenderer(tcr);
        
        FontMetrics tableFont = this.getFontMetrics(recordTable.getFont());
        int width;
        TableColumn tc;
        for (i = 0; i < colNames.length; i++)
        {
            // Minimum width is the header text width plus 20 pixels, so no header is cut off
            // however the columns are resized.
            width = tableFont.stringWidth(colNames[i]) + 20;
            tc = recordTable.getColumn(recordTable.getColumnName(i));
            tc.setMinWidth(width);
        }
        
        loadRecordsButton = new JButton(getMsg("Load Records"));
        reloadRecordsButton
        = new JButton(getMsg("Reload With Next Records"));
        selectRecordsButton = new JButton(getMsg("Select Records"));
        purgeButton = new JButton(getMsg("Purge Selected Records"));
        purgeArchiveButton
        = new JButton(getMsg("Purge & Archive Selected Records"));

        // Reads the setup value for the end-of-day offset before the window is computed.
        try {
            RemoteRecord r
            = connection.readRecord(
                    7, new SetupKey(5),
                    new SetupData());

            if (r.result == 0) {
                // The setup value is multiplied by 60,000 to get milliseconds; for example 90
                // gives 5,400,000, which is 1 h 30 min.
                eod = ((SetupData) r.data).getL() * 1000L * 60L;
            }
        }
        catch (final Exception exception) {
            // no eod
        }
        
        // Must run after eod is read, because it adds eod to both ends of the window.
        updateStartStopDates();
        
        // Both date panels start at the computed window, and the labels below take their text from
        // the panels.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startDate);
        startDatePanel = DatePanelCreator.getInstance(cal);
        cal.setTimeInMillis(stopDate);
        stopDatePanel = DatePanelCreator.getInstance(cal);
        
        // The panels stay hidden and off the glass pane until a date label is clicked.
        startDatePanel.setVisible(false);
        stopDatePanel.setVisible(false);
        
        startDateField.setText(startDatePanel.formatDate(dateFormatIndex));
        stopDateField.setText(stopDatePanel.formatDate(dateFormatIndex));
                
        // The main layout has five rows: the display box and total, the criteria panel, the table,
        // the select/load/reload buttons, and the two purge buttons.
        GridBagConstraints c = new GridBagConstraints();
        
        c.gridy = 0;
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 0;
        c.gridwidth = 2;
        c.insets = new Insets(10, 10, 0, 0);
        add(displayRecordsCB, c);
        c.gridx = 2;
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.EAST;
        add(totalRecordsLabel, c);
        totalRecordsField.setMinimumSize(new Dimension(50, 27));
        c.gridx = 5;
        c.gridwidth = 1;
        c.insets = new Insets(10, 10, 0, 10);
        c.anchor = GridBagConstraints.WEST;
        add(totalRecordsField, c);
        
        limitCriteriaPanel.setPreferredSize(new Dimension(595, 120));
        limitCriteriaPanel.setMinimumSize(new Dimension(595, 120));

        c.gridy = 1;
        c.gridx = 0;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        add(limitCriteriaPanel, c);
        
        // The weighty of 5 gives the table most of the extra height whenever it is visible.
        c.gridy = 2; c.weighty = 5;
        add(scrollPane, c);
        
        c.gridy = 3;
        c.weighty = 0;
        c.gridx = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 3;
        // Select Records and Load Records share one cell; the code always shows only one of them.
        add(selectRecordsButton, c);
        add(loadRecordsButton, c);
        c.gridx = 3;
        add(reloadRecordsButton, c);
        
        c.gridy = 4;
        c.gridx = 0;
        c.weighty = 1;
        c.weightx = 1;
        c.insets = new Insets(10, 10, 10, 10);
        c.anchor = GridBagConstraints.NORTH;
        add(purgeButton, c);
        c.gridx = 3;
        add(purgeArchiveButton, c);
        
        loadRecordsButton.setFont(G2Prefs.BUTTON_FONT);
        purgeArchiveButton.setFont(G2Prefs.BUTTON_FONT);
        purgeButton.setFont(G2Prefs.BUTTON_FONT);
        reloadRecordsButton.setFont(G2Prefs.BUTTON_FONT);
        selectRecordsButton.setFont(G2Prefs.BUTTON_FONT);
        startDateField.setFont(G2Prefs.BUTTON_FONT);
        startDateLabel.setFont(G2Prefs.BUTTON_FONT);
        stopDateField.setFont(G2Prefs.BUTTON_FONT);
        stopDateLabel.setFont(G2Prefs.BUTTON_FONT);
        limitLabel.setFont(G2Prefs.BUTTON_FONT);
        totalRecordsLabel.setFont(G2Prefs.BUTTON_FONT);
        displayRecordsCB.setFont(G2Prefs.BUTTON_FONT);
        operatorCB.setFont(G2Prefs.BUTTON_FONT);
        recipeCB.setFont(G2Prefs.BUTTON_FONT);
        workOrderCB.setFont(G2Prefs.BUTTON_FONT);
        wsbCB.setFont(G2Prefs.BUTTON_FONT);
        
        Color bg;
        Color fg;
        
        // Background and foreground colours are fetched by setup ids 2000010 and 2000030;
        // databaseActionPerformed applies later changes to the same ids.
        Color[] c_array = G2Client.get().getColors(
                new int[] {2000010,
                    2000030},
                new int[] {SetupData.PURGEARCHIVE_BG,
                    SetupData.PURGEARCHIVE_FG});
        bg = c_array[0];
        fg = c_array[1];
        
        this.getContentPane().setBackground(bg);
        this.getContentPane().setForeground(fg);
        
        totalRecordsLabel.setForeground(this.getForeground());
        totalRecordsField.setForeground(this.getForeground());
        startDateLabel.setForeground(this.getForeground());
        stopDateLabel.setForeground(this.getForeground());
        limitLabel.setForeground(this.getForeground());
        workOrderCB.setForeground(this.getForeground());
        wsbCB.setForeground(this.getForeground());
        operatorCB.setForeground(this.getForeground());
        recipeCB.setForeground(this.getForeground());
        displayRecordsCB.setForeground(this.getForeground());
        startDateField.setForeground(this.getForeground());
        stopDateField.setForeground(this.getForeground());
        limitCriteriaPanel.setForeground(this.getForeground());
        
        displayRecordsCB.setBackground(this.getBackground());
        // The criteria panel and its labels and boxes use the colour that Utils.adjustColor
        // returns for the background, while the entry fields and the date labels stay white.
        bg = Utils.adjustColor(bg);
        startDateLabel.setBackground(bg);
        startDateField.setBackground(Color.WHITE);
        stopDateLabel.setBackground(bg);
        stopDateField.setBackground(Color.WHITE);
        limitCriteriaPanel.setBackground(bg);
        limitLabel.setBackground(bg);
        wsbCB.setBackground(bg);
        deviceIdField.setBackground(Color.WHITE);
        workOrderCB.setBackground(bg);
        workOrderField.setBackground(Color.WHITE);
        recipeCB.setBackground(bg);
        recipeField.setBackground(Color.WHITE);
        operatorCB.setBackground(bg);
        operatorField.setBackground(Color.WHITE);        
        scrollPane.setBackground(Color.WHITE);
        
        // create limit panel
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.CENTER;
        c.gridwidth = GridBagConstraints.REMAINDER;
        // Row 1
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5, 10, 0, 10);
        c.weighty = 0;
        limitCriteriaPanel.add(limitLabel, c);
        // Row 2
        c.gridy = 1; c.gridx = 0; // first column
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 1;
        c.weightx = 0;
        c.insets = new Insets(5, 10, 0, 0);
        limitCriteriaPanel.add(startDateLabel, c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.BOTH;
        limitCriteriaPanel.add(startDateField, c);
        c.gridx = 2;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        limitCriteriaPanel.add(stopDateLabel, c);
        c.gridx = 3;
        c.weightx = 1;
        c.insets = new Insets(5, 10, 0, 10);
        c.fill = GridBagConstraints.BOTH;
        limitCriteriaPanel.add(stopDateField, c);
        // Row 3
        c.gridy = 2; c.gridx = 0;
        c.insets = new Insets(5, 10, 0, 0);
        c.fill = GridBagConstraints.NONE;
        limitCriteriaPanel.add(wsbCB, c);
        c.gridx = 1;
        c.fill = GridBagConstraints.BOTH;
        limitCriteriaPanel.add(deviceIdField, c);
        c.gridx = 2;
        c.fill = GridBagConstraints.NONE;
        limitCriteriaPanel.add(workOrderCB, c);
        c.gridx = 3;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(5, 10, 0, 10);
        limitCriteriaPanel.add(workOrderField, c);
        // Row 4
        c.gridy = 3; c.gridx = 0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5, 10, 5, 0);
        limitCriteriaPanel.add(recipeCB, c);
        c.gridx = 1;
        c.fill = GridBagConstraints.BOTH;
        limitCriteriaPanel.add(recipeField, c);
        c.gridx = 2;
        c.fill = GridBagConstraints.NONE;
        limitCriteriaPanel.add(operatorCB, c);
        c.gridx = 3;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(5, 10, 5, 10);
        limitCriteriaPanel.add(operatorField, c);
        
        // Initial counting mode; clearScreen and displayRecordsCB_Clicked return the buttons and
        // table to this state.
        loadRecordsButton.setVisible(false);
        reloadRecordsButton.setVisible(false);
        selectRecordsButton.setVisible(true);
        scrollPane.setVisible(false);
        purgeButton.setEnabled(false);
        purgeArchiveButton.setEnabled(false);
        operatorField.setEnabled(false);
        recipeField.setEnabled(false);
        workOrderField.setEnabled(false);
        deviceIdField.setEnabled(false);

        // The selection listener keeps recordsSelected and the purge buttons in step with the rows
        // chosen in the table.
        recordTable.getSelectionModel().addListSelectionListener(
        		this::onRecordsSelected);
        
        // All these components report to mouseReleased, which tells them apart by the event's
        // source component.
        loadRecordsButton.addMouseListener(this);
        reloadRecordsButton.addMouseListener(this);
        selectRecordsButton.addMouseListener(this);
        purgeButton.addMouseListener(this);
        purgeArchiveButton.addMouseListener(this);
        startDateField.addMouseListener(this);
        stopDateField.addMouseListener(this);
        displayRecordsCB.addMouseListener(this);
        operatorCB.addMouseListener(this);
        recipeCB.addMouseListener(this);
        workOrderCB.addMouseListener(this);
        wsbCB.addMouseListener(this);
        
        // Only wsbCB has an item listener, so its field follows every state change of the box; the
        // other three boxes are handled on mouse release.
        wsbCB.addItemListener(this);
        
        // Registers the screen for database changes, which arrive in databaseActionPerformed.
        G2Client.get().addDatabaseListener(this);
        
        // When the frame loses focus, any open date panel is taken off the glass pane and hidden,
        // and both date labels are enabled again, so no popup is left behind.
        this.addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameDeactivated(InternalFrameEvent e)
            {
                JPanel p = (JPanel) AdvancedPurgeArchive.this.getGlassPane();
                Component[] c = p.getComponents();
                
                p.removeMouseListener(AdvancedPurgeArchive.this);
                for (int i = 0; i < c.length; i++)
                {
                    p.remove(c[i]);
                    c[i].setVisible(false);
                }
                stopDateField.setEnabled(true);
                startDateField.setEnabled(true);
            }
        });
        
        this.setCursor(Cursor.getDefaultCursor());
    }
    
    /**
     * Sets the window to today's working day. Midnight is found by setting the time-of-day fields
     * to zero, and stop is the following midnight. Both ends are then shifted by eod.
     */
    private void updateStartStopDates() {
        // The calendar starts at the current time in the default time zone; for example, with eod
        // at 90 minutes the window runs from 01:30 today to 01:30 tomorrow.
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        startDate = calendar.getTimeInMillis();
        // Stop is the following midnight.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        stopDate = calendar.getTimeInMillis();
        startDate += eod;
        stopDate += eod;
    }

    /**
     * Returns the screen to counting mode and shows the current window in the date labels; the
     * criteria boxes and fields are left as they are.
     */
    private void clearScreen() {
        displayRecordsCB.setSelected(false);
        recordsSelected = 0;
        totalRecordsField.setText("");
        purgeButton.setEnabled(false);
        purgeArchiveButton.setEnabled(false);
        tableModel.setRowCount(0);
        scrollPane.setVisible(false);
        startDateField.setText(DatePanel.formatDate(dateFormatIndex, startDate));
        stopDateField.setText(DatePanel.formatDate(dateFormatIndex, stopDate));
        startDatePanel.setVisible(false);
        stopDatePanel.setVisible(false);
        loadRecordsButton.setVisible(false);
        reloadRecordsButton.setVisible(false);
        selectRecordsButton.setVisible(true);
    }
    
    /** Build query for selecting records between start/stop times, limited by
     *  the selected criteria.
     *
     * @param startTime      records must start after this time.
     * @param stopTime       records must stop before this time.
     * @param limit          maximum number of records to return.
     * @return query filter.
     */
    private AdvancedPurgeArchiveFilter buildQueryFilter(MaterialUsageKey afterKey,
    		long stopTime, int limit) {
        // create keys for comparing database start/stop times with search times

    	MaterialUsageKey startKey = afterKey.copy();
    	// The stop time goes into a data object because the filter takes the stop bound as record
    	// data, not as part of the key.
    	MaterialUsageData stopData = new MaterialUsageData();

        // set stop time into data field
    	stopData.setStopTime(stopTime);
      
        // Each time is packed into one number with the fields at the decimal positions shown; for
        // example hour 13, minute 5, second 7, millisecond 250 give 130,507,250 before day, month
        // and year are added, so comparing the numbers compares the times.
        StringBuilder query = new StringBuilder()
                .append(" (")
                .append("year   * 10000000000000 + ")
                .append("month  * 100000000000 + ")
                .append("day    * 1000000000 + ")
                .append("hour   * 10000000 + ")
                .append("minute * 100000 + ")
                .append("second * 1000 + ")
                .append("millisecond > ")
                .append(Util.getSQLTime(startKey.getStartTime()))
                // A record of the same start time comes after the key by material, blender and
                // type, the key's own order, so a page may end among records of one start time.
                .append(" OR ")
                .append(Util.getSQLTimeExpr(" = ", startKey.getStartTime()))
                .append(" AND (material, blender, type) > (\"")
                .append(Util.sqlEscape(startKey.getMatCode().trim()))
                .append("\", ").append(startKey.getId())
                .append(", ").append(startKey.getTagType())
                .append(")) ")
                .append("AND")
                .append(" (")
                .append("stop_year   * 10000000000000 + ")
                .append("stop_month  * 100000000000 + ")
                .append("stop_day    * 1000000000 + ")
                .append("stop_hour   * 10000000 + ")
                .append("stop_minute * 100000 + ")
                .append("stop_second * 1000 + ")
                .append("stop_millisecond < ")
                .append(Util.getSQLTime(stopData.getStopTime()))
                .append(")");
        
        // A device ID is used only while its box is ticked, and a value of 0 or less adds no
        // condition.
        short deviceIdCriteria = wsbCB.isSelected()
        		? (short) deviceIdField.toLong() : (short) 0;
        
        if (deviceIdCriteria > 0) {
            query.append(" AND blender=")
            .append(deviceIdCriteria);
        }
        
        // Text criteria depend on whether the field is enabled, which the box toggles control; an
        // empty trimmed text adds no condition.
        String recipeCriteria = recipeField.isEnabled()
        		? recipeField.getText().trim() : null;
        
        // Single quotes are doubled inside the SQL string; each criterion also fixes the record
        // type, which is why the toggle methods allow only one of the three at a time: two would
        // need type to equal two values at once.
        if (recipeCriteria != null && recipeCriteria.length() > 0) {
            query.append(" AND type=")
            .append(1)
            .append(" AND tag='")
            .append(recipeCriteria.replace("'", "''"))
            .append("'");
        }
        
        String workOrderCriteria = workOrderField.isEnabled()
        		? workOrderField.getText().trim() : null;

        if (workOrderCriteria != null && workOrderCriteria.length() > 0) {
            query.append(" AND type=")
            .append(3)
            .append(" AND tag='")
            .append(workOrderCriteria.replace("'", "''"))
            .append("'");
        }
        
        String operatorCriteria = operatorField.isEnabled()
        		? operatorField.getText().trim() : null;

        if (operatorCriteria != null && operatorCriteria.length() > 0) {
            query.append(" AND type=")
            .append(2)
            .append(" AND tag='")
            .append(operatorCriteria.replace("'", "''"))
            .append("'");
        }
        
        // The filter carries the query text together with the raw criteria, the start key, the
        // stop data and the limit.
        AdvancedPurgeArchiveFilter filter
        = new AdvancedPurgeArchiveFilter(startKey, stopData, query.toString(), limit,
        		deviceIdCriteria, workOrderCriteria, operatorCriteria, recipeCriteria);

        return filter;
    }

    /** Count all materials records selected between start/stop dates with/without
     *  criteria and set total records field (label).
     *
     *  When count > 0 enable <em>Purge</em> and <em>Purge &
     *  Archive</em>; otherwise disable these buttons.
     */
    private void countRecords() {
        // Using startDate - 1 with the strict "greater than" test makes the start inclusive at
        // millisecond resolution; the limit passed is 0, not LIST_MAX.
        recordsSelected = 0;
        try {
            recordsSelected =
                connection.multiRequest(
                        5, DatabaseMethod.GET_RECORD_COUNT,
                        buildQueryFilter(new MaterialUsageKey(startDate - 1, ""), stopDate, 0)).noRecords;
        }
        catch (final RemoteException exception) {
            // On a remote failure the count stays 0, so the total shows 0 and both purge buttons
            // are disabled.
            System.err.println("(AdvancedPurgeArchive:countRecords): ");
            exception.printStackTrace();
        }

        totalRecordsField.setText(recordsSelected + "");
        purgeButton.setEnabled(recordsSelected > 0);
        purgeArchiveButton.setEnabled(recordsSelected > 0);
    }

    /** Update date format, colours and end of day on setup changes.
     */
    @Override
    public final void databaseActionPerformed(final DatabaseAction action) {
        // Only update actions matter here; any other method returns without change.
        if (!action.getMethod().isUpdate()) {
            return;
        }

        // setup table
        if (action.getDatabaseCode() == 10001) {
            SetupKey key = 
                    (SetupKey) action.getKey();
            final SetupData data = (SetupData) action.getData();

            // Setup id 1 carries the date format index; both date labels are formatted again from
            // their panels at once.
            if (key.getId() == 1) {
                dateFormatIndex = data.getInt();
                startDateField.setText(startDatePanel.formatDate(dateFormatIndex));
                stopDateField.setText(stopDatePanel.formatDate(dateFormatIndex));
            }
            else if (key.getId() == 2000010) {
                this.getContentPane().setBackground(new Color(data.getInt())); 
            }
            else if (key.getId() == 2000030) {
                this.getContentPane().setForeground(new Color(data.getInt())); 
            }
        }
        else if (action.getDatabaseCode() == 7) {
            SetupKey key
            = (SetupKey) action.getKey();
            final SetupData setup = (SetupData) action.getData();
            
            if (key.getId() == 5) {
                // The same minutes-to-milliseconds conversion as in the constructor; the current
                // window is moved by the change in offset.
                long newEod = setup.getL() * 1000L * 60L;
                // Both ends move by the difference between the new and old offset; for example
                // going from 60 to 90 minutes shifts the window by 1,800,000 ms later.
                startDate += newEod - eod;
                stopDate += newEod - eod;
                eod = newEod;
            }
        }
    }
    
    /**
     * Called from mouseReleased once the start panel is hidden after a pick; it stores the panel
     * time plus eod and enables both date labels again, since opening one panel had disabled the
     * other label.
     */
    private void startDate_Clicked() {
        startDatePanel.removeMouseListener(this);
        startDatePanel.setVisible(false);
        startDateField.setText(startDatePanel.formatDate(dateFormatIndex));
        startDate = startDatePanel.getTimeInMillis() + eod;
        
        startDateField.setEnabled(true);
        stopDateField.setEnabled(true);
    }

    private void stopDate_Clicked() {
        stopDatePanel.removeMouseListener(this);
        stopDatePanel.setVisible(false);
        stopDateField.setText(stopDatePanel.formatDate(dateFormatIndex));
        stopDate = stopDatePanel.getTimeInMillis() + eod;
        
        startDateField.setEnabled(true);
        stopDateField.setEnabled(true);
    }

    /**
     * Any toggle clears the count and disables purging; ticking the box switches to table mode and
     * loads the first page from the start of the window, and unticking returns to counting mode
     * with an empty table.
     */
    private void displayRecordsCB_Clicked()
    {
        recordsSelected = 0;
        totalRecordsField.setText("");
        purgeButton.setEnabled(false);
        purgeArchiveButton.setEnabled(false);
        
        if (!displayRecordsCB.isSelected()) {
            scrollPane.setVisible(false);
            tableModel.setRowCount(0);
            loadRecordsButton.setVisible(false);
            reloadRecordsButton.setVisible(false);
            selectRecordsButton.setVisible(true);
        }
        else {
            selectRecordsButton.setVisible(false);
            scrollPane.setVisible(true);
            reloadRecordsButton.setEnabled(true);
            lastKey = loadRecords(null);
            loadRecordsButton.setVisible(true);
            reloadRecordsButton.setVisible(true);
        }
    }

    /** Purge record and, if stream is not null, write its fields to
     *  stream.
     *
     * @param record      record to be removed.
     * @param stream      archive stream.  May be null.
     *
     * @exception IOException on error writing to stream.
     */
	private void purgeRecord(G2Record<MaterialUsageKey, MaterialUsageData> record,
			final BufferedWriter stream) throws IOException {
    	// The record must hold both key and data, since the archive line uses fields from each and
    	// the delete request sends both.
    	MaterialUsageKey key = record.key;
    	MaterialUsageData data = record.data;

    	if (stream != null) {
            // CSV column order is ID, material code, tag type, start time, stop time, usage and
            // tag value, each passed through Util.csvEscape, with times written as milliseconds.
            stream.append(Util.csvEscape(String.valueOf(key.getId()))
            		).append(AdvancedPurgeArchive.COMMA
                ).append(Util.csvEscape(key.getMatCode().trim())
                ).append(AdvancedPurgeArchive.COMMA
                ).append(Util.csvEscape(String.valueOf(key.getTagType()))
                ).append(AdvancedPurgeArchive.COMMA
                ).append(Util.csvEscape(String.valueOf(key.getStartTime()))
                ).append(AdvancedPurgeArchive.COMMA
                ).append(Util.csvEscape(String.valueOf(data.getStopTime()))
                ).append(AdvancedPurgeArchive.COMMA
                ).append(Util.csvEscape(String.valueOf(data.getMatUsage()))
                ).append(AdvancedPurgeArchive.COMMA
                ).append(Util.csvEscape(data.getTagValue().trim()));

            stream.newLine();
        }

        // The delete is sent only after the line is written, so an IOException while writing
        // leaves this record in the database.
        connection.remoteRequest(
        		5, DatabaseMethod.DELETE, key, data, false);
    }
    
    /// Prompt user for file name and open it as a stream; null if cancelled.
    private BufferedWriter openArchiveFile() throws IOException 
    {
        // A cancelled or closed dialog gives null, and callers then still purge, only without
        // writing any file.
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(
                getMsg("Select database to export"));
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        chooser.addChoosableFileFilter(new DacFileFilter("csv"));
        
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        
        // FileWriter replaces the contents of an existing file.
        return new BufferedWriter(new FileWriter(chooser.getSelectedFile()));
    }

    /** Purge listed records and update list.
    *
    * @param archive       true if archive selected. Ask user for filename;
    *                      false to just remove from database.
    */
    private void listPurge(final boolean archive)
    {
        // Deletes the rows selected in the table, one server read and one delete per row; the
        // caller reloads the table afterwards.
        BufferedWriter writeFile = null;
        
        try {
            if (archive) {
                writeFile = openArchiveFile();
            }

            MaterialUsageKey key = new MaterialUsageKey();

            // The selection is read once, before any deletes, so changes to the table during the
            // loop do not alter which rows are processed.
            final int[] rows = recordTable.getSelectedRows();
            
            for (int i = 0; i < rows.length; i++)
            {
                // Converts a view index to a model index so the right cells are read even if the
                // view is sorted or filtered.
                int ndx = recordTable.convertRowIndexToModel(rows[i]);

                // The key is rebuilt from the start time, ID, material code and tag type cells,
                // the same four fields that loadRecords wrote from each record key.
                key.setStartTime(((TimeCell) tableModel.getValueAt(ndx, 0)).getTime());
                key.setId((Short) tableModel.getValueAt(ndx, 2));
                key.setMatCode(tableModel.getValueAt(ndx, 3).toString());
                key.setTagType(((TagCell) tableModel.getValueAt(ndx, 4)).getTag());
                
                // The full record is read again so that its current data is what gets archived and
                // sent with the delete.
                RemoteRecord result =
                    connection.readRecord(5, key,
                                          new MaterialUsageData());
                
                if (result.result == 0) {
                    purgeRecord(result, writeFile);
                }
                else {
                    // A failed read skips that row and moves on to the next one.
                    System.err.println("(AdvancedPurgeArchive:listPurge): GET Failed");
                }
            }

            if (writeFile != null) {
                writeFile.close();
            }
        }
        catch (final IOException exception) {
            System.err.println("(AdvancedPurgeArchive:listPurge): ");
            exception.printStackTrace();
        }
        finally {
            if (writeFile != null) {
                try {
                    writeFile.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // The count is cleared and reload is enabled again, since the rows on screen are now out
        // of date.
        recordsSelected = 0;
        totalRecordsField.setText("");
        reloadRecordsButton.setEnabled(true);
    }

    /** Load records into the table and return last key read.
     *
     * @param lastKey        last key read (by this method).  May be null to
     *                       start at the start date.
     *
     * @return last key read or otherwise unspecified.
     */
    private MaterialUsageKey loadRecords(MaterialUsageKey lastKey) {
        // Shows at most LIST_MAX records after the given key and up to stopDate, and keeps paging
        // state in the lastKey field and the reload button.
        QueryResult result;
        int count = 0;
        MaterialUsageKey key = new MaterialUsageKey();
        
        if (lastKey == null) {
            // With no key, the first page starts at startDate - 1, which makes records that start
            // exactly at startDate count as inside the window.
            key.setStartTime(startDate - 1);
        }
        else {
            key = lastKey;
        }
        
        // The table is emptied before the request, so a failed or empty request leaves it blank.
        tableModel.setRowCount(0);
        
        try {
            result = connection.multiRequest(5,
                    buildQueryFilter(key, stopDate, LIST_MAX));

            if ((result.result == 0) && (result.size() >= 1)) {
                // One array serves every row, because DefaultTableModel.addRow copies its elements
                // into a new row.
                Object[] record = new Object[7];
                
                for (G2Record r : (Iterable<G2Record>) result) {
                    key = (MaterialUsageKey)r.key;

                    record[0] = new TimeCell(key.getStartTime());
                    record[1] = new TimeCell(((MaterialUsageData) r.data).getStopTime());
                    record[2] = key.getId();
                    record[3] = key.getMatCode().trim();
                    record[4] = new TagCell(key.getTagType());
                    record[5] = ((MaterialUsageData) r.data).getTagValue().trim();
                    record[6] = ((MaterialUsageData) r.data).getMatUsage();

                    tableModel.addRow(record);
                    ++count;
                }
                
                // A full page means more records may follow, so the last key is saved and reload
                // stays enabled; a short page ends paging.
                if (count >= LIST_MAX) {
                    this.lastKey = key;
                    reloadRecordsButton.setEnabled(true);
                }
                else {
                    reloadRecordsButton.setEnabled(false);
                }
            }
            else {
                reloadRecordsButton.setEnabled(false);
            }
        }
        catch (final RemoteException exception) {
            System.err.println("(AdvancedPurgeArchive:loadRecords): ");
            exception.printStackTrace();
        }

        recordsSelected = 0;

        // Returns the key of the last row loaded, or the starting key if nothing was loaded;
        // callers assign it to the lastKey field.
        return key;
    }
    
    /** Toggle operator criteria.
     *
     * This method called whenever criteria button is toggled.
     *
     */
    private void operatorCB_Clicked() {
        
        // Operator, recipe and work order criteria exclude one another: turning one on turns the
        // other two off and clears its own text, and turning it off leaves its text in place.
        if (operatorField.isEnabled()) {
            operatorField.setEnabled(false);
            operatorCB.setSelected(false);
        }
        else {
            recipeField.setEnabled(false);
            recipeCB.setSelected(false);
            workOrderField.setEnabled(false);
            workOrderCB.setSelected(false);
            operatorField.setEnabled(true);
            operatorField.setText("");
            operatorCB.setSelected(true);
            operatorField.requestFocus();
        }
        
        // Re-lays out the frame after the enabled states change.
        validate();
    }

    /** Purge all records with selection criteria.
     *
     * @param archive       true if archive selected. Ask user for filename;
     *                      false to just remove from database.
    */
    private void criteriaPurge(boolean archive) {
        // Deletes every record matching the window and criteria, fetching up to LIST_MAX at a time
        // and repeating until a fetch returns nothing or fails.
        BufferedWriter writeFile = null;
        QueryResult r;
        
        try {
            if (archive) {
                writeFile = openArchiveFile();
            }

            MaterialUsageKey key = new MaterialUsageKey();

            // As in loadRecords, startDate - 1 makes the start of the window inclusive.
            key.setStartTime(startDate - 1);
            r = connection.multiRequest(5,
                    buildQueryFilter(key, stopDate, LIST_MAX));

            // Each pass starts after the last record fetched, so a record the server does not
            // delete is not fetched again. The loop ends on an empty result or a non-zero result
            // code.
            while ((r.result == 0) && (r.size() > 0)) {
                
                for (G2Record record : (Iterable<G2Record>) r) {
                    
                    purgeRecord(record, writeFile);
                    // The key of the last record processed becomes the lower bound for the next
                    // fetch.
                    key = (MaterialUsageKey) record.key;
                }

                r = connection.multiRequest(5,
                        buildQueryFilter(key, stopDate, LIST_MAX));
            } 
        } catch (final IOException exception) {
            // RemoteException extends IOException, so a failed server call also ends the loop
            // here, and any records already deleted stay deleted.
            System.err.println("(AdvancedPurgeArchive:criteriaPurge): ");
            exception.printStackTrace();
        }
        finally {
            if (writeFile != null) {
                try {
                    writeFile.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // The buttons are left as they are; only the count and its label are cleared.
        recordsSelected = 0;
        totalRecordsField.setText("");
    }

    /** Toggle recipe criteria.
     *
     * This method called whenever criteria button is toggled.
     *
     */
    private void recipeCB_Clicked() {
        
        // Same exclusion rule as operatorCB_Clicked, applied to the recipe field.
        if (recipeField.isEnabled()) {
            recipeField.setEnabled(false);
            recipeCB.setSelected(false);
        } else {
            operatorField.setEnabled(false);
            operatorCB.setSelected(false);
            workOrderField.setEnabled(false);
            workOrderCB.setSelected(false);
            recipeField.setEnabled(true);
            recipeField.setText("");
            recipeCB.setSelected(true);
            recipeField.requestFocus();
        }
        
        validate();
    }

    @Override
    public final void setRemoteServer(ServerConnection server) {
        // The screen is cleared before the connection is swapped, so no rows from the old server
        // stay on screen.
        this.clearScreen();
        this.connection = server;
    }

    /** Toggle work order criteria.
     *
     * This method called whenever criteria button is toggled.
     */
    private void workOrderCB_Clicked() {
        
        // Same exclusion rule as operatorCB_Clicked, applied to the work order field.
        if (workOrderField.isEnabled()) {
            workOrderField.setEnabled(false);
            workOrderCB.setSelected(false);
        }
        else {
            operatorField.setEnabled(false);
            operatorCB.setSelected(false);
            recipeField.setEnabled(false);
            recipeCB.setSelected(false);
            workOrderField.setEnabled(true);
            workOrderField.setText("");
            workOrderCB.setSelected(true);
            workOrderField.requestFocus();
        }
        
        validate();
    }

    /** Toggle wsb criteria.
     *
     * This method called whenever criteria button is toggled.
     *
     */
    private void wsbCB_Changed() {
        
        // The device ID is independent of the three text criteria; unticking the box clears the
        // field, so an old value cannot come back later.
        if (wsbCB.isSelected()) {
            deviceIdField.setEnabled(true);
            deviceIdField.requestFocus();
        }
        else {
            deviceIdField.setText("");
            deviceIdField.setEnabled(false);
        }
        
        validate();
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only wsbCB is registered as an item source, so no other component reaches this method.
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); // wait
        
        if (e.getItemSelectable() == wsbCB) {
            wsbCB_Changed();
        }
        
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); // default
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }
    
    @Override
    public void mouseExited(MouseEvent e)
    {
    }
    
    @Override
    public void mousePressed(MouseEvent e)
    {
    }
    
    @Override
    public void mouseClicked(MouseEvent e)
    {
    }
    
    @Override
    public void mouseReleased(MouseEvent e)
    {
        // Every button, box and date label is handled here; several branches can run for one
        // release, in order: closing a date panel, opening one, clicking outside, purge or select,
        // the boxes, then load and reload.
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); // hourglass
        
        JPanel glass;
        
        final Component comp = e.getComponent();
        
        // A release from a date panel counts as a pick only once the panel is no longer visible;
        // the glass pane is then emptied and hidden before the new date is stored.
        if (comp == startDatePanel && !startDatePanel.isVisible())
        {
            glass = (JPanel) this.getGlassPane();
            glass.removeAll();
            glass.setVisible(false);
            glass.removeMouseListener(this);
            startDate_Clicked();
        }
        else if (comp == stopDatePanel && !stopDatePanel.isVisible())
        {
            glass = (JPanel) this.getGlassPane();
            glass.removeAll();
            glass.setVisible(false);
            glass.removeMouseListener(this);
            stopDate_Clicked();
        }
        
        // A new panel opens only while neither panel is showing; it is placed just under the
        // clicked label, and the other label is disabled so only one panel can be open.
        if (!startDatePanel.isVisible() && !stopDatePanel.isVisible())
        {
            if (comp == startDateField && startDateField.isEnabled()) {
                glass = (JPanel) this.getGlassPane();
                startDatePanel.setLocation(
                        SwingUtilities.convertPoint(comp,
                                0, comp.getHeight(), glass));
                glass.add(startDatePanel);
                glass.setVisible(true);
                glass.addMouseListener(this);
                startDatePanel.addMouseListener(this);
                startDatePanel.setVisible(true);
                stopDateField.setEnabled(false);
            }
            else if (comp == stopDateField && stopDateField.isEnabled()) {
                glass = (JPanel) this.getGlassPane();
                stopDatePanel.setLocation(
                        SwingUtilities.convertPoint(comp,
                                0, comp.getHeight(), glass));
                glass.add(stopDatePanel);
                glass.setVisible(true);
                glass.addMouseListener(this);
                stopDatePanel.addMouseListener(this);
                stopDatePanel.setVisible(true);
                startDateField.setEnabled(false);
            }
        }
        
        // A click on the glass pane outside a panel closes both panels without changing either
        // date.
        if (comp == this.getGlassPane())
        {
            glass = (JPanel) this.getGlassPane();
            glass.removeAll();
            glass.setVisible(false);
            glass.removeMouseListener(this);
            stopDatePanel.removeMouseListener(this);
            startDatePanel.removeMouseListener(this);
            startDatePanel.setVisible(false);
            stopDatePanel.setVisible(false);
            stopDateField.setEnabled(true);
            startDateField.setEnabled(true);
        }
        
        if (comp == purgeButton && purgeButton.isEnabled())
        {
            // With the table hidden, a purge deletes everything matching the window and criteria;
            // with it shown, only the selected rows are deleted, and then the table reloads from
            // the start of the window.
            if (!scrollPane.isVisible())
            {
                criteriaPurge(false);
            }
            else
            {
                purgeButton.setEnabled(false);
                purgeArchiveButton.setEnabled(false);
                listPurge(false);
                lastKey = loadRecords(null);
            }
        }
        else if (comp == purgeArchiveButton && purgeArchiveButton.isEnabled()) {
            if (!scrollPane.isVisible())
            {
                criteriaPurge(true);
            }
            else
            {
                purgeButton.setEnabled(false);
                purgeArchiveButton.setEnabled(false);
                listPurge(true);
                lastKey = loadRecords(null);
            }
        }
        else if (comp == selectRecordsButton) {
            countRecords();
        }
        else if (comp == displayRecordsCB) {
            displayRecordsCB_Clicked();
        }
        else if (comp == operatorCB) {
            operatorCB_Clicked();
        }
        else if (comp == recipeCB) {
            recipeCB_Clicked();
        }
        else if (comp == workOrderCB) {
            workOrderCB_Clicked();
        }

        // Loading or reloading while rows are selected first offers to purge them: 1 purges, 2
        // purges and archives, and any other choice purges nothing, but the table is loaded in
        // every case.
        if (scrollPane.isVisible() && recordsSelected > 0
                && (comp == loadRecordsButton || comp == reloadRecordsButton)) {
            purgeButton.setEnabled(false);
            purgeArchiveButton.setEnabled(false);

            int option = G2Client.showMessage(
                getMsg("Purge Records Selected"),
                getMsg("Do you want to purge the records selected?"),
                getMsg("Purge"), getMsg("Purge/Archive"), 
                getMsg("Cancel"));

            if (option == 1)
            {
                listPurge(false);
            }
            else if (option == 2)
            {
                listPurge(true);
            }

            // Load Records starts again from the start of the window; Reload resumes after
            // lastKey.
            if (comp == loadRecordsButton) {
                lastKey = loadRecords(null);
            }
            else {
                lastKey = loadRecords(lastKey);
            }

            totalRecordsField.setText("");
        }
        else if (comp == loadRecordsButton) {
            // Load Records enables reload before loading, and loadRecords then disables it again
            // if the page is short.
            reloadRecordsButton.setEnabled(true);
            lastKey = loadRecords(null);
        }
        else if (comp == reloadRecordsButton && reloadRecordsButton.isEnabled()) {
            lastKey = loadRecords(lastKey);
        }

        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    private void onRecordsSelected(final ListSelectionEvent e) {
        // Waits for the final event of a selection gesture, then takes the count from the table
        // and enables purging only if at least one row is selected.
        if (!e.getValueIsAdjusting()) {
            recordsSelected = recordTable.getSelectedRowCount();
            
            totalRecordsField.setText(recordsSelected + "");
            purgeButton.setEnabled(recordsSelected > 0);
            purgeArchiveButton.setEnabled(recordsSelected > 0);
        }
    }

    private static String getMsg(String message) {
        // Every visible text on the screen goes through G2Client.getText with a first argument of
        // 0.
        return G2Client.getText((short) 0, message);
    }
}
