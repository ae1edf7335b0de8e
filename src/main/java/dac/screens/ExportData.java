/*
 * Exports a selected database as one text line per record to a UTF-8 file the user picks, in CSV,
 * fixed, quoted CSV or tab-delimited form. The frame collects the database, format, file and
 * append choice; pressing export checks the input and runs exportDatabase on a SwingWorker thread.
 * exportDatabase routes each database number to exportRemote for session-based FIRST/NEXT walks,
 * to language for local-then-remote language data, or to cycleByCycles for time-ordered batch
 * queries. Progress and errors go to a shared status label, and the exportFailed flag decides
 * whether the success message appears. A database listener keeps the blender list and frame
 * colours in step with server changes.
 */
package dac.screens;

import dac.G2Prefs;
import dac.awt.DacFileFilter;
import dac.awt.ListItem;
import dac.data.AIMSData;
import dac.data.AIMSHistoryData;
import dac.data.AIMSHistoryKey;
import dac.data.AIMSKey;
import dac.data.ActivityData;
import dac.data.ActivityKey;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.CycleByCycle;
import dac.data.Data;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.FilterData;
import dac.data.FilterKey;
import dac.data.G2Record;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.GenericData;
import dac.data.InventoryData;
import dac.data.InventoryKey;
import dac.data.Key;
import dac.data.LanguageData;
import dac.data.LanguageKey;
import dac.data.LineData;
import dac.data.LineKey;
import dac.data.LineRecipeData;
import dac.data.LineRecipeKey;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.RetrievalTimeData;
import dac.data.RetrievalTimeKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.SupplierData;
import dac.data.SupplierKey;
import dac.data.WSBRecipeData;
import dac.data.WSBRecipeKey;
import dac.data.filters.CycleByCycleFilter;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.remote.SessionId;
import dac.util.Util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Internal frame that registers itself as a database listener in its constructor and needs
 * setRemoteServer before any export can reach the server.
 */
public class ExportData extends JInternalFrame implements Screen
{
	private static final long serialVersionUID = 4210411809903995613L;
	/**
	 * Set by setRemoteServer; every remote request in this class goes through it with clientId.
	 */
	private RemoteServer                remoteServer = null;
	private RemoteClientId              clientId = null;
	private JCheckBox		            append;
	/**
	 * Each entry pairs a shown name with the database number that exportDatabase switches on.
	 */
	private JComboBox<DBItem>                dataChoice;
	private JLabel                      statusLabel;
	private JTextField                  selectedFile;
	/**
	 * Index 0 holds a "Select a blender" placeholder, and blender ListItems sorted by id follow
	 * it; exportClicked rejects index 0.
	 */
	private final JComboBox<Object>          blenderChoice;
	private JPanel                      blenderSelectionPanel;
	/**
	 * Index into the format combo (0 CSV, 1 Fixed Format, 2 Quote CSV, 3 Tab Delimited), passed to
	 * the Util export helpers and to Key/Data export.
	 */
	private int                         exportFormat;
	/**
	 * Per-blender cycle database number worked out in exportClicked and read by cycleByCycles.
	 */
	private int                         cbcDbNumber;
	/**
	 * Cleared at the start of exportDatabase and set by any write failure, so a partial file does
	 * not get the success message.
	 */
	private boolean                     exportFailed;
	private static final int            LENID = 5;

	/**
	 * Combo entry whose toString gives the label shown, while dbNumber picks the export branch.
	 */
	private static class DBItem
	{
		public final String name;
		final int dbNumber;

		DBItem(final String name, final int dbNumber)
		{
			this.name = name;
			this.dbNumber = dbNumber;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	/**
	 * Builds the form with absolute bounds, fills the database and format choices, and wires
	 * listeners; allowLanguageDatabase alone decides whether the Language entry (number 9) is
	 * offered.
	 */
	ExportData(final String title, final boolean allowLanguageDatabase)
	{
	    super(title, true, true, true, true);
	    final JButton            browse      = new JButton(getMsg("Browse") + " ...");
	    final JButton            exportButton = new JButton(getMsg("Begin Export"));
	    final JComboBox<String>  dataFormat;
	    final JLabel             dataFormatLabel;
	    final JLabel             dataLabel;
	    final JLabel             dataSelLabel;
	    append          = new JCheckBox(getMsg("Append to end of file"));
	    append.setOpaque(false);
	    dataChoice      = new JComboBox<>();
	    dataFormat      = new JComboBox<>();
	    dataFormatLabel = new JLabel(getMsg("Select Destination Name:"));
	    dataFormatLabel.setOpaque(false);
	    dataLabel       = new JLabel(getMsg("Select Database:"));
	    dataSelLabel    = new JLabel(getMsg("Select File Format:"));
	    statusLabel     = new JLabel(getMsg("Idle"));
	    selectedFile    = new JTextField("");
	    blenderChoice = new JComboBox<>();
	    final JLabel blenderLabel = new JLabel(getMsg("Blender ID:"));
	    blenderSelectionPanel = new JPanel();
	    blenderSelectionPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
	    blenderSelectionPanel.add(blenderLabel);
	    blenderSelectionPanel.add(blenderChoice);
	    blenderSelectionPanel.setBackground(getBackground());
	    // Colour ids 2000004 and 2000024 are the same setup ids databaseActionPerformed watches,
	    // so later setup updates recolour this frame.
	    final Color[] bgfg = G2Client.get().getColors(
	                             new int[]{
	                                 2000004,
	                                 2000024
	                            }, new int[]{
	                                 SetupData.EXPORTDATA_BG,
	                                 SetupData.EXPORTDATA_FG
	                            });
	    getContentPane().setBackground(bgfg[0]);
	    getContentPane().setForeground(bgfg[1]);
	    blenderSelectionPanel.setForeground(bgfg[1]);
	    selectedFile.setBackground(G2Prefs.FIELD_BG);
	    append.setBounds(20, 192, 400, 33);
	    browse.setBounds(420, 149, 120, 33);
	    dataChoice.setBounds(250, 30, 290, 33);
	    dataFormat.setBounds(250, 73, 290, 33);
	    exportButton.setBounds(20, 235, 250, 33);
	    selectedFile.setBounds(20, 149, 390, 33);
	    dataFormatLabel.setBounds(20, 116, 435, 33);
	    dataLabel.setBounds(20, 30, 230, 33);
	    dataSelLabel.setBounds(20, 73, 230, 33);
	    statusLabel.setBounds(20, 278, 400, 33);
	    blenderSelectionPanel.setBounds(20, 321, 620, 35);
	    selectedFile.setEditable(false);
	    append.setFont(G2Prefs.CHECKBOX_FONT);
	    browse.setFont(G2Prefs.BUTTON_FONT);
	    dataChoice.setFont(G2Prefs.CHOICE_FONT);
	    dataFormat.setFont(G2Prefs.CHOICE_FONT);
	    exportButton.setFont(G2Prefs.BUTTON_FONT);
	    dataFormatLabel.setFont(G2Prefs.LABEL_FONT);
	    dataLabel.setFont(G2Prefs.LABEL_FONT);
	    dataSelLabel.setFont(G2Prefs.LABEL_FONT);
	    statusLabel.setFont(G2Prefs.LABEL_FONT);
	    append.setForeground(bgfg[1]);
	    append.setBackground(getBackground());
	    statusLabel.setForeground(bgfg[1]);
	    dataFormatLabel.setForeground(bgfg[1]);
	    dataLabel.setForeground(bgfg[1]);
	    dataSelLabel.setForeground(bgfg[1]);
	    selectedFile.setForeground(G2Prefs.FIELD_FG);
	    blenderLabel.setForeground(blenderSelectionPanel.getForeground());
	    // A null layout means the setBounds calls above fix every position; a new control needs
	    // its own bounds or it stays invisible.
	    getContentPane().setLayout(null);
	    getContentPane().add(dataChoice);
	    getContentPane().add(dataFormat);
	    getContentPane().add(selectedFile);
	    getContentPane().add(browse);
	    getContentPane().add(append);
	    getContentPane().add(exportButton);
	    getContentPane().add(statusLabel);
	    getContentPane().add(dataFormatLabel);
	    getContentPane().add(dataLabel);
	    getContentPane().add(dataSelLabel);
	    getContentPane().add(blenderSelectionPanel);
	    dataFormatLabel.setForeground(dataFormatLabel.getParent().getForeground());
	    // Make sure to keep the numbers constants here same as the ones being used at other places in the code.
	    dataChoice.addItem(new DBItem(getMsg("Blenders"), 0));
	    dataChoice.addItem(new DBItem(getMsg("Line Recipes"), 4));
	    dataChoice.addItem(new DBItem(getMsg("Lines"), 3));
	    dataChoice.addItem(new DBItem(getMsg("Materials"), 2));
	    dataChoice.addItem(new DBItem(getMsg("Material Usage"), 5));
	    dataChoice.addItem(new DBItem( getMsg("Retrieval Times"), 6));
	    dataChoice.addItem(new DBItem( getMsg("WSB Recipes"), 8));
	    // 124 is the base cycle-by-cycle number; the real database used is picked per blender in
	    // exportClicked.
	    dataChoice.addItem(new DBItem( getMsg("CycleByCycle"), 124));
	    dataChoice.addItem(new DBItem( getMsg("Activity"), 14));

	    // AIMS and AIMSHistory, and later Inventory and Supplier, are listed only when
	    // G2Client.allowAIMS is set.
	    if(G2Client.allowAIMS){
	        dataChoice.addItem(new DBItem( getMsg("AIMS"), 11));
	        dataChoice.addItem(new DBItem( getMsg("AIMSHistory"), 13));
	    }
	    dataChoice.addItem(new DBItem( getMsg("Filter"), 15));
	    if(G2Client.allowAIMS){
	        dataChoice.addItem(new DBItem( getMsg("Inventory"), 16));
	        dataChoice.addItem(new DBItem( getMsg("Supplier"), 12));
	    }

	    if (allowLanguageDatabase)
	        dataChoice.addItem(new DBItem("Language", 9));

	    dataChoice.setSelectedIndex(0);
	    // The order of these four entries sets the exportFormat index values the rest of the class
	    // and Util rely on.
	    dataFormat.addItem(getMsg("CSV"));
	    dataFormat.addItem(getMsg("Fixed Format"));
	    dataFormat.addItem(getMsg("Quote CSV"));
	    dataFormat.addItem(getMsg("Tab Delimited"));
	    dataFormat.setSelectedIndex(0);
	    setSize(500, 410);
	    blenderSelectionPanel.setVisible(false);
	    browse.addActionListener((final ActionEvent event) -> browseClicked());
	    exportButton.addActionListener((final ActionEvent event) -> exportClicked());
	    // Keeps exportFormat in sync with the combo, since export code reads the field and not the
	    // combo.
	    dataFormat.addActionListener((final ActionEvent event) -> exportFormat = dataFormat.getSelectedIndex());
	    dataChoice.addActionListener((final ActionEvent event) -> {
	        statusLabel.setText("");
	        DBItem dbSel = dataChoice.getItemAt(dataChoice.getSelectedIndex());
	        // The blender selector only matters for cycle-by-cycle data, so it is shown only for
	        // database 124, and the status line is cleared on every database change.
	        blenderSelectionPanel.setVisible(dbSel.dbNumber == 124);
	    });
	    G2Client.get().addDatabaseListener(this);
	}

	/**
	 * Each append overload hands the value to the matching Util exporter, which formats it by
	 * exportFormat; cycleByCycles builds its lines through them.
	 */
	private void append(final StringBuilder buf, final long value)
	{
	    Util.exportLong(exportFormat, buf, value);
	}

	private void append(final StringBuilder buf, final int value)
	{
	    Util.exportInt(exportFormat, buf, value);
	}

	private void append(final StringBuilder buf, final byte value)
	{
	    Util.exportByte(exportFormat, buf, value);
	}

	private void append(final StringBuilder buf, final String value)
	{
	    Util.exportString(exportFormat, buf, value);
	}

	/**
	 * File filter follows the current format: csv for formats 0 and 2, txt for Fixed and Tab; the
	 * chosen path is only shown in the read-only field, and the file is opened later.
	 */
	private void browseClicked()
	{
		JFileChooser chooser = new JFileChooser();
	    chooser.setDialogTitle(getMsg("Select database to export"));
	    chooser.setDialogType(JFileChooser.SAVE_DIALOG);

	    if ((exportFormat == 0) || (exportFormat == 2))
	        chooser.addChoosableFileFilter(new DacFileFilter("csv"));
	    else
	        chooser.addChoosableFileFilter(new DacFileFilter("txt"));

	    if (chooser.showSaveDialog(SwingUtilities.getWindowAncestor(this)) == JFileChooser.APPROVE_OPTION)
	        selectedFile.setText(chooser.getSelectedFile().getPath());
	}

	/**
	 * Exports the cycle-by-cycle database chosen in cbcDbNumber by time range queries rather than
	 * a FIRST/NEXT session, writing 55 fields per line: time, cycles, cycle time, four values for
	 * each of 12 materials and four tag values.
	 */
	private void cycleByCycles( final BufferedWriter buf)
	{
	    CycleByCycle       key = new CycleByCycle();
	    GenericData              data = new GenericData();
	    int               cnt = 1;
	    long              newSyncTime;
	    // Captured once so every batch query gets the same stop time.
	    newSyncTime = System.currentTimeMillis();

	    try {
	        final int numRecs = remoteServer.remoteRequest(clientId, cbcDbNumber,
	                          DatabaseMethod.GET_RECORD_COUNT, key, data).result;

	        // A zero count ends the export here with a message; exportFailed stays false.
	        if (numRecs == 0)
	        {
	            statusLabel.setText(getMsg("No records in database.") +
	                                " " + getMsg("Import cancelled."));
	            return;
	        }

	        updateStatus(cnt, numRecs);
	        RemoteRecord rec = remoteServer.remoteRequest(clientId, cbcDbNumber,
	                                          DatabaseMethod.FIRST, key, data);

	        // Proceed only if the first record was found.
	        if (rec.result == 0) {
	            // Starts only when FIRST succeeded (result 0), using the first record's time as
	            // the lower bound of the first query.
	            int           ctr;
	            final StringBuilder bufStr = new StringBuilder();
	            String         whereCls;
	            String         filterSql;
	            CycleByCycleFilter       filter;
	            QueryResult                    queryResults;

	            key = (CycleByCycle) rec.key;
	            whereCls = "";

	            // Packs the row's date fields into one comparable number: millisecond takes three
	            // digits, second, minute, hour, day and month two each, and year sits above them.
	            // For example hour 12, minute 34, second 56 and millisecond 789 add up to
	            // 123456789 in the low digits.
	            whereCls = whereCls + " year * 10000000000000 + month * 100000000000 + day * 1000000000 + hour * 10000000 "
	                                + "+  minute * 100000 + second * 1000 + millisecond  >= "
	                                + Util.getSQLTime(key.getTime());
	            data.setStopTime(newSyncTime);
	            filter = new CycleByCycleFilter(key, data, whereCls, 50);
	            // -99 or an empty result from the first query ends the export with no lines
	            // written.
	            queryResults = remoteServer.multiRequest(clientId, cbcDbNumber, filter);

	            if ((queryResults.result == -99) || queryResults.isEmpty())
	                return;

	            // Each pass writes one batch, then queries again from the last written record's
	            // time, until an error result, an empty batch, or the count is reached.
	            while (true) {
	                if ((queryResults.result != 0) ||
	                        (queryResults.size() <= 0))
	                    return;

	                // key and data are replaced by each result so that, after the loop, key holds
	                // the last record written, which the next query starts from.
	                for(G2Record gResult: (Iterable<G2Record>) queryResults)
	                {
	                    key = (CycleByCycle) gResult.key;
	                    data = (GenericData) gResult.data;

	                    updateStatus(cnt, numRecs);
	                    bufStr.setLength(0);
	                    append(bufStr,key.getTime());
	                    append(bufStr,key.getCycles());
	                    append(bufStr,key.getCycleTime());

	                    // Fixed 12 material slots and 4 tag slots per record; the material type is
	                    // written as its byte value.
	                    for (ctr = 0; ctr < 12; ctr++) {
	                        append(bufStr,key.getMatCode(ctr));
	                        append(bufStr,key.getMatSetting(ctr));
	                        append(bufStr,(byte)key.getMatType(ctr).getValue());
	                        append(bufStr,key.getTotal(ctr));
	                    }

	                    for (ctr = 0; ctr < 4; ctr++)
	                        append(bufStr,key.getTagValue(ctr));

	                    // A write failure stops the export at once and marks it failed, leaving
	                    // the lines already written in the file.
	                    try {
	                        buf.write(bufStr.toString());
	                        buf.newLine();
	                    } catch (final IOException ioe) {
	                        statusLabel.setText(getMsg("Error writing to file"));
	                        exportFailed = true;
	                        return;
	                    }

	                    cnt++;

	                    // Flushes every 512 records to limit data held in the buffer.
	                    if ((cnt % 512) == 0)
	                        buf.flush();
	                }

	                // cnt starts at 1, so once numRecs records are written it is numRecs + 1 and
	                // the loop ends even if the server would return more rows.
	                if (cnt > numRecs)
	                    return;

	                whereCls = "";
	                // Strictly greater than the last time, so the boundary record from the
	                // previous batch is not written twice.
	                whereCls = whereCls + " year * 10000000000000 + month * 100000000000 + day * 1000000000 + hour * 10000000 "
	                                    + "+  minute * 100000 + second * 1000 + millisecond  > "
	                                    + Util.getSQLTime(key.getTime());   // Only greater than, needed for next query.
	                data.setStopTime(newSyncTime);
	                filterSql = whereCls;
	                filter = new CycleByCycleFilter(key, data, filterSql, 50);
	                queryResults = remoteServer.multiRequest(clientId, cbcDbNumber, filter);
	            }
	        }
	    } catch (final IOException ioe) {
	        statusLabel.setText(getMsg("Error opening file for write."));
	        exportFailed = true;
	        System.err.println("(ExportData:cycleByCycles)");
	        ioe.printStackTrace();
	    }
	}

	/**
	 * Runs on the event thread: checks the input, asks about overwriting or appending, then hands
	 * the export to a background worker so the frame stays responsive.
	 */
	private void exportClicked()
	{
		// find selected database : Integer associated with it.
	    final DBItem dbSel = dataChoice.getItemAt(dataChoice.getSelectedIndex());
	    final String  fileName = selectedFile.getText();
	    final boolean  appendIt = append.isSelected();

	    // The destination field is empty until Browse succeeds; an empty path or the literal text
	    // "null" counts as no file.
	    if ((dbSel == null) || fileName.equals("") || fileName.equals("null"))
	    {
	        G2Client.showMessage(getMsg("Choose File"),
	                             getMsg("Choose a destination file."), getMsg("Okay"));
	        return;
	    }
	    if (dbSel.dbNumber == 124)
	    {
	    	// Index 0 is the placeholder entry, so a real blender must be chosen.
	    	if(blenderChoice.getSelectedIndex() <= 0){
		        G2Client.showMessage(getMsg("Attention"),
		                getMsg("Select a blender to export record") + ".", getMsg("Okay"));
		        return;

	    	}
	    	// Maps blender id to its own database by offset from 124: blender id 1 uses 124 and id
	    	// 3 uses 126.
	    	cbcDbNumber = 124 + ((ListItem)blenderChoice.getItemAt(blenderChoice.getSelectedIndex())).getId() - 1;
	    }
	    final File f = new File(fileName);

	    // Overwriting an existing file needs confirmation, and a result of 2 abandons the export;
	    // a missing file needs no prompt in either mode.
	    if (!appendIt && f.exists())
	    {
	        if (G2Client.showMessage(getMsg("Warning"),
	                                 getMsg("Overwrite file") + " " + fileName, getMsg("Okay"),
	                                 getMsg("Cancel")) == 2)
	            return;
	    }
	    else if (appendIt && f.exists() && !f.canWrite()) {
	        G2Client.showMessage(getMsg("Attention"),
	                             getMsg("Cannot append to file") + " " + fileName, getMsg("Okay"));
	        return;
	    }
	    // The wait cursor is set here and reset only in done, so it covers the whole background
	    // export.
	    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

	    // Run the export in a swing worker thread.
	    (new SwingWorker<Void, Void>()
	    {
	        @Override
			protected Void doInBackground()
	        {
	            exportDatabase(dbSel.dbNumber, f, appendIt);
	            return null;
	        }

	        @Override
			protected void done()
	        {
	            setCursor(Cursor.getDefaultCursor());
	        }
	    }).execute();
	}

	/**
	 * Opens the file once for the whole export, appending or truncating by doAppend, and routes
	 * dbNum to the right exporter; unknown numbers write nothing.
	 */
	private void exportDatabase( final int dbNum, final File file, final boolean doAppend)
	{
		// Reset per export so a failure in an earlier run does not hide this run's success.
		exportFailed = false;
		try (final FileOutputStream fout = new FileOutputStream(file, doAppend);
	         final BufferedWriter   buf  = new BufferedWriter(new OutputStreamWriter(fout, StandardCharsets.UTF_8)))
	    {

	        // UTF-8 output takes care of all languages, including those
	        // the Java Virtual Machine was not configured with.
	        switch (dbNum)
	        {
	            case 16:   //inventory database
	                exportRemote(16, new InventoryKey(),
	                              new InventoryData(), buf);
	                break;

	            case 15: //filter database
	                exportRemote(15, new FilterKey(),
	                              new FilterData(), buf);
	                break;

	            case 14: //activity database
	                exportRemote(14, new ActivityKey(),
	                              new ActivityData(), buf);
	                break;

	            case 13: //AIMS History database
	                exportRemote(13, new AIMSHistoryKey(),
	                              new AIMSHistoryData(), buf);
	                break;

	            case 12: //AIMS supplier database
	                exportRemote(12, new SupplierKey(),
	                              new SupplierData(), buf);
	                break;

	            case 11: //AIMS database
	                exportRemote(11, new AIMSKey(),
	                              new AIMSData(), buf);
	                break;

	            // Cycle-by-cycle uses cbcDbNumber set in exportClicked, not dbNum.
	            case 124://CycleByCycle
	                cycleByCycles(buf);
	                break;

	            case 8 : //WSBRecipe
	                exportRemote(8, new WSBRecipeKey(),
	                              new WSBRecipeData(), buf);
	                break;

	            case 9 :   // Language: local language file first, then the remote database
	                language(buf);
	                break;

	            case 2 :   // General Material
	                exportRemote(2, new GeneralMaterialKey(),
	                              new GeneralMaterialData(), buf);
	                break;

	            case 0 :   // Blenders
	                exportRemote(0,
	                              new BlenderKey(), new BlenderData(), buf);
	                break;

	            case 4 :   // RECIPE names
	                exportRemote(4, new LineRecipeKey(),
	                              new LineRecipeData(), buf);
	                break;

	            case 5 : // Material usage
	                exportRemote(5, new MaterialUsageKey(),
	                              new MaterialUsageData(), buf);
	                break;

	            case 3 :   // Lines

	                exportRemote(3, new LineKey(),
	                              new LineData(), buf);
	                break;

	            case 6 :   // Retrieval times
	                exportRemote(6,
	                              new RetrievalTimeKey(), new RetrievalTimeData(), buf);
	                break;

	            default :
	                break;
	        }

	        // Closing here flushes the buffer inside the try, so a final write failure is reported
	        // before any success message; the later automatic close then has nothing left to do.
	        buf.close();
	        if (!exportFailed)
	            statusLabel.setText(getMsg("Export completed successfully."));
	    } catch (final IOException ioe) {
	        statusLabel.setText(getMsg("Error opening file for write."));
	    }
	}

	/**
	 * Walks a remote database with a dedicated session: FIRST, then NEXT from each returned
	 * record, writing key then data exports on one line until a non-zero result.
	 */
	private void exportRemote( final int dbNum, final Key key, final Data data,
	        final BufferedWriter buf) throws RemoteException
	{
	    // Get the number of records for updateStatus(cnt,tot)
	    final int numRecs = remoteServer.remoteRequest(clientId, dbNum,
	                DatabaseMethod.GET_RECORD_COUNT, key, data).result;

	    if (numRecs == 0)
	    {
	        statusLabel.setText(getMsg("No records in database.") +
	                            " " + getMsg("Import cancelled."));
	        return;
	    }

	    int           cnt    = 1;
	    final StringBuilder sb     = new StringBuilder();
	        updateStatus(cnt, numRecs);

	    // Null until openSession succeeds, so finally closes only a session that was opened,
	    // including when a remote call throws.
	    SessionId mySession = null;

	    try {
	        mySession = remoteServer.openSession(clientId, dbNum);
	        RemoteRecord rec = remoteServer.remoteRequest(mySession, dbNum, DatabaseMethod.FIRST, key, data);

	        while (rec.result == 0) {
	            final Key recKey = rec.key;
	            final Data recData = rec.data;
	                updateStatus(cnt, numRecs);
	            // Key and data export both append to sb, which is cleared after each write so each
	            // line holds one record.
	            recKey.export(exportFormat, sb);
	            recData.export(exportFormat, sb);

	            try {
	                buf.write(sb.toString());
	                buf.newLine();
	                cnt++;

	                // Flush the writer in batches.
	                if ((cnt % 40) == 0)
	                    buf.flush();
	            } catch (final IOException ioe) {
	                statusLabel.setText(getMsg("Error writing to file"));
	                ioe.printStackTrace();
	                exportFailed = true;
	                return;
	            }

	            sb.setLength(0);
	            // NEXT is positioned from the record just written, so the returned record objects,
	            // not the originals passed in, drive the walk.
	            rec = remoteServer.remoteRequest(mySession, dbNum, DatabaseMethod.NEXT, recKey, recData);
	        }

	    } finally {
	        if (mySession != null)
	            remoteServer.closeSession(mySession);
	    }
	}

	/**
	 * Local-database twin of exportRemote: same counting, line layout and flushing, but through
	 * G2Client's local session calls, reusing the same key and data objects for every record.
	 */
	private void exportLocal( final int dbNum, final Key key, final Data data,
	        final BufferedWriter buf)
	{
	    int           cnt     = 1;
	    final G2Client        myParent = G2Client.get();
	    final StringBuilder sb = new StringBuilder();

	    // Get the number of records for updateStatus(cnt,tot)
	    final int numRecs = myParent.localRequest(dbNum, DatabaseMethod.GET_RECORD_COUNT, key, data);

	    if (numRecs == 0)
	    {
	        statusLabel.setText(getMsg("No records in database.") +
	                            " " + getMsg("Import cancelled."));
	        return;
	    }
	        updateStatus(cnt, numRecs);

	    SessionId mySession = null;

	    try {
	        mySession = myParent.openLocalSession(dbNum);
	        int result = myParent.localSessionRequest(mySession, dbNum, DatabaseMethod.FIRST, key, data);

	        while (result == 0) {
	                updateStatus(cnt, numRecs);
	            // The same key and data objects are exported after each request, so the local
	            // session request must leave the current record in them.
	            key.export(exportFormat, sb);
	            data.export(exportFormat, sb);

	            try {
	                buf.write(sb.toString());
	                buf.newLine();
	                cnt++;

	                // Flush the writer in batches.
	                if ((cnt % 40) == 0)
	                    buf.flush();
	            } catch (final IOException ioe) {
	                statusLabel.setText(getMsg("Error writing to file"));
	                ioe.printStackTrace();
	                exportFailed = true;
	                return;
	            }

	            sb.setLength(0);
	            result = myParent.localSessionRequest(mySession, dbNum, DatabaseMethod.NEXT, key, data);
	        }

	    } finally {
	        if (mySession != null)
	            myParent.closeLocalSession(mySession);
	    }
	}

	/**
	 * Writes language data as CSV whatever format is selected: first the local language database
	 * 10002, then the remote database 9, into the same file.
	 */
	private void language(final BufferedWriter buf) throws IOException
	{
	    final int savedExportFormat = exportFormat;
	    // Use CSV format for exporting the language data.
	    exportFormat = 0;
	    final LanguageKey key = new LanguageKey();
	    final LanguageData data = new LanguageData();

	    try {
	        // First the local data.
	        exportLocal(10002, key, data, buf);

	        // Then the remote data.
	        exportRemote(9, key, data, buf);
	    } finally {
	        exportFormat = savedExportFormat;   // Restore previous setting.
	    }
	}

	/**
	 * Percentage is truncated to an int: record 3 of 8 gives 300 / 8 = 37.5, shown as 37%. Callers
	 * return before this when the total is zero.
	 */
	private void updateStatus(final int currentRecord, final int totalRecord)
	{
	    statusLabel.setText(getMsg("Export record :") + " " + currentRecord + " : " +
	                        totalRecord + " (" + (int) ((currentRecord * 100.0F) / totalRecord)
	                        + "%)");
	}


	/**
	 * Keeps the blender combo in step with blender database (code 0) changes and applies colour
	 * changes from setup (code 10001) updates.
	 */
	@Override
	public final void databaseActionPerformed( final DatabaseAction dbAction )
	{
		if(dbAction.getDatabaseCode() == 0)
		{
			BlenderKey bKeyTemp = new BlenderKey();
	        BlenderData bDatTemp = new BlenderData();
	        bKeyTemp.copyFrom(dbAction.getKey());
	        bDatTemp.copyFrom(dbAction.getData());
	        // Copies go into fresh key and data objects, so the action's own objects are never
	        // stored in the combo.
	        short blenderId = bKeyTemp.getId();
			DatabaseMethod m = dbAction.getMethod();
			if(dbAction.getMethod().isUpdate()){
				// Update keeps entries after the placeholder sorted by id: it inserts before the
				// first larger id, replaces an entry with the same id, or adds at the end.
				ListItem item = new ListItem(blenderId, LENID, bDatTemp.getDesc().trim());
				if( blenderChoice.getItemCount() > 1 ){
					int count = 1;
					for(; count < blenderChoice.getItemCount(); count++){
						ListItem temp = (ListItem)blenderChoice.getItemAt(count);
						// Inserting at or before the selection shifts it down one, so the index is
						// bumped to keep the same blender selected. For example with items
						// placeholder, 2, 5 and id 5 selected at index 2, inserting id 3 at index
						// 2 moves the selection to 3.
						if( blenderId < temp.getId() ){
							int selectId = blenderChoice.getSelectedIndex();
		          			blenderChoice.insertItemAt(item, count);
			            	if(selectId >= count) selectId++;
		        	    	blenderChoice.setSelectedIndex(selectId);
		        	    	break;
						}
						else if(blenderId == temp.getId()){
				  			// Removing the selected entry would change the selection, so the index
				  			// is put back after the replacement goes into the same slot.
				  			int selIdx = blenderChoice.getSelectedIndex();
					  		blenderChoice.removeItemAt(count);
						  	blenderChoice.insertItemAt(item, count);
				      		if(selIdx == count)
				      			blenderChoice.setSelectedIndex(selIdx);
					  		break;
				  		}
					}
					// The loop ran past every entry without breaking, so the new id is the largest
					// and goes last.
					if( count >= blenderChoice.getItemCount() ){
						blenderChoice.addItem(item);
					}
				}
				else if (blenderChoice.getItemCount() == 1){
					blenderChoice.addItem(item);
		    	}
			}
			else if( m == DatabaseMethod.DELETE ){
		    	if(blenderChoice.getItemCount() > 1){
					for(int count = 1; count < blenderChoice.getItemCount(); count++){
						ListItem temp = (ListItem)blenderChoice.getItemAt(count);
		 				if(blenderId == temp.getId()){
							try{
								blenderChoice.removeItem(temp);
							}catch(IllegalArgumentException illE){}
						}
					}
	    		}
			}
		}
		else if(dbAction.getDatabaseCode() == 10001 &&
	    		dbAction.getMethod().isUpdate()){
			SetupKey key = (SetupKey) dbAction.getKey();
			SetupData data = (SetupData) dbAction.getData();
			// Only the two colour ids used in the constructor are acted on; other setup changes
			// are ignored.
			if(key.getId() == 2000004){
				getContentPane().setBackground(new Color(data.getInt()));
		    }
			else if(key.getId() == 2000024){
				getContentPane().setForeground(new Color(data.getInt()));
		    }
	    }
	}

	/**
	 * Rebuilds the blender list: the placeholder first, then every blender returned by a filtered
	 * query on database 0, in result order.
	 */
	private void loadBlenderChoice(){
		// Clearing and adding the placeholder are grouped under the combo's lock so the
		// placeholder is always at index 0 before blenders are added.
		synchronized (blenderChoice) {
			blenderChoice.removeAllItems();
			blenderChoice.addItem(getMsg("Select a blender")+ " ...");
		}
		try{
			BlenderKey keyObj = new BlenderKey();
			BlenderData dataObj = new BlenderData();
			// The filter's lower bound comes from a freshly made key's id, and 0xff is passed as
			// the filter's last argument.
			GenericFilter blenderFilter =
				new GenericFilter<>(keyObj, dataObj, "id > "+keyObj.getId(), 0xff);
			QueryResult queryResults =
				remoteServer.multiRequest(clientId, 0, blenderFilter);
			// On a non-zero result the list keeps only the placeholder, so no cycle-by-cycle
			// export can start.
			if(queryResults.result != 0)
				return;

			for(final G2Record gResult: (Iterable<G2Record>) queryResults)
			{
				keyObj = (BlenderKey) gResult.key;
				dataObj = (BlenderData) gResult.data;
				ListItem item = new ListItem(keyObj.getId(), LENID, dataObj.getDesc().trim());
				blenderChoice.addItem(item);
			}
		}catch (IOException ioe) {
			System.err.println("(ImportData:loadBlenderChoice):");
			ioe.printStackTrace();
	    }
	}

	/**
	 * Stores the client id and server; blenders are loaded only when a server is present, so the
	 * combo stays empty until then.
	 */
	@Override
	public final void setRemoteServer( final ServerConnection serverConn )
	{
		clientId = serverConn.clientId;
		remoteServer  = serverConn.server;
		if(remoteServer != null)
			loadBlenderChoice();
	}

	/**
	 * All labels and messages in this frame come from language set 6 through G2Client.getText.
	 */
	private static String getMsg(final String msg)
	{
	    return G2Client.getText((short) 6, msg);   // Language Set 6
	}
}
