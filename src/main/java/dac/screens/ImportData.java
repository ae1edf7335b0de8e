/*
 * Imports rows from a text file into one remote database table chosen by the user. The file can be
 * CSV, fixed-column, quoted CSV or tab-delimited. A click on Import opens the file, marks the
 * reader and runs that table's parser as a test pass, which writes nothing and echoes parsed rows
 * into the sampling area. Unless only a test was asked for and the user confirms, it then resets
 * the reader and runs the same parser again, writing each record through writeRecord. The parsers
 * share the check boxes, importFormat and the server handle from setRemoteServer, which also fills
 * the blender list that database events keep current.
 */
package dac.screens;

import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.MaterialType;
import com.peldalin.gg.common.RecipeType;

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
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.util.Util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Internal frame with fixed-position controls for choosing the table, the file format and the
 * file. Every per-table parser follows one pattern: read a line, set field to 1, and parse each
 * value in order while counting field. The parser then writes the record or echoes it. Number and
 * substring errors become numbered messages in the sampling area.
 */
public class ImportData extends JInternalFrame
	implements ItemListener, Screen {
	/**
	 * Creates a ImportData with the passed title and an
	 * option for the language table.
	 * @param title the title
	 * @param hasLanguage <code>true</code> if allow language edit
	 */
	ImportData(String title, boolean hasLanguage) {
		// The four true flags make the frame resizable, closable, maximizable and iconifiable, in
		// the order JInternalFrame takes them.
		super(title, true, true, true, true);
		
		// With a null layout, every component is placed only by the setBounds calls below, so a
		// new or moved control needs explicit bounds of its own.
		getContentPane().setLayout(null);
		JButton bBrowse = new JButton(getMsg("Browse")+" ...");
		JButton bImport = new JButton(getMsg("Import"));
		updateCheckbox = new JCheckBox(getMsg("Update existing record"));
		testOnlyCheckbox = new JCheckBox(getMsg("Test import only"));
		updateCheckbox.setOpaque(false);
		testOnlyCheckbox.setOpaque(false);
		
		fileFormatChoice = new JComboBox<String>();
		dataChoice = new JComboBox<DBItem>();
		JLabel dbLabel = new JLabel(getMsg("Database"));
		JLabel formatLabel = new JLabel(getMsg("File Format"));
		JLabel pathLabel = new JLabel(getMsg("Import File"));
		statusLabel = new JLabel(getMsg("Idle"), SwingConstants.LEFT);
		label1 = new JLabel("");
		label2 = new JLabel("");
		JPanel message = new JPanel();
		message.setOpaque(false);
		importFile = new JTextField("");
		sampling = new JTextArea("", 10, 80);
		JScrollPane sPane = new JScrollPane(
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sPane.getViewport().add(sampling);

		blenderChoice = new JComboBox<Object>();
		JLabel blenderLabel = new JLabel(getMsg("Blender ID:"));
		blenderSelectionPanel = new JPanel();
		blenderSelectionPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		blenderSelectionPanel.add(blenderLabel);
		blenderSelectionPanel.add(blenderChoice);

		// Reads the background and foreground colours from setup entries 2000006 and 2000026,
		// paired with the SetupData IMPORTDATA_BG and IMPORTDATA_FG constants. color[0] is the
		// background and color[1] the foreground. databaseActionPerformed watches the same two ids
		// to recolour the frame while it is open.
		Color[] color = G2Client.get().getColors(
			new int[] {2000006, 2000026},
			new int[] {SetupData.IMPORTDATA_BG, SetupData.IMPORTDATA_FG});
		getContentPane().setBackground(color[0]);
		getContentPane().setForeground(color[1]);
		importFile.setBackground(G2Prefs.FIELD_BG);
		sampling.setBackground(G2Prefs.FIELD_BG);
		testOnlyCheckbox.setBackground(getBackground());
		updateCheckbox.setBackground(getBackground());
		blenderSelectionPanel.setBackground(getContentPane().getBackground());
		blenderSelectionPanel.setForeground(getContentPane().getForeground());
		
		// Positions are in pixels: labels at x 20, fields at x 182, and rows 43 pixels apart from
		// y 10. The sampling pane starts at y 310 and takes the rest.
		bBrowse.setBounds(455, 96, 130, 33);
		dbLabel.setBounds(20, 10, 160, 33);
		dataChoice.setBounds(182, 10, 260, 33);
		formatLabel.setBounds(20, 53, 160, 33);
		fileFormatChoice.setBounds(182, 53, 260, 33);
		bImport.setBounds(20, 204, 120, 33);
		pathLabel.setBounds(20, 96, 160, 33);
		importFile.setBounds(182, 96, 260, 33);
		sPane.setBounds(20, 310, 565, 220);
		message.setBounds(20, 247, 450, 53);
		testOnlyCheckbox.setBounds(20, 169, 500, 30);
		updateCheckbox.setBounds(20, 134, 340, 30);
		blenderSelectionPanel.setBounds(150, 204, 435, 40);

		importFile.setEditable(false);
		sampling.setEditable(false);
		bBrowse.setFont(G2Prefs.BUTTON_FONT);
		dbLabel.setFont(G2Prefs.LABEL_FONT);
		dataChoice.setFont(G2Prefs.CHOICE_FONT);
		formatLabel.setFont(G2Prefs.LABEL_FONT);
		fileFormatChoice.setFont(G2Prefs.CHOICE_FONT);
		bImport.setFont(G2Prefs.BUTTON_FONT);
		pathLabel.setFont(G2Prefs.LABEL_FONT);
		statusLabel.setFont(G2Prefs.LABEL_FONT);
		label1.setFont(G2Prefs.LABEL_FONT);
		label2.setFont(G2Prefs.LABEL_FONT);
		blenderChoice.setFont(G2Prefs.CHOICE_FONT);
		blenderLabel.setFont(G2Prefs.LABEL_FONT);
		testOnlyCheckbox.setFont(G2Prefs.CHECKBOX_FONT);
		updateCheckbox.setFont(G2Prefs.CHECKBOX_FONT);
		importFile.setForeground(G2Prefs.FIELD_FG);
		sampling.setForeground(G2Prefs.FIELD_FG);
		dbLabel.setForeground(color[1]);
		formatLabel.setForeground(color[1]);
		pathLabel.setForeground(color[1]);
		statusLabel.setForeground(color[1]);
		label1.setForeground(color[1]);
		label2.setForeground(color[1]);
		testOnlyCheckbox.setForeground(color[1]);
		updateCheckbox.setForeground(color[1]);
		blenderLabel.setForeground(blenderSelectionPanel.getForeground());
	
		// Test only starts checked, so a first Import click parses and displays the file without
		// writing anything to the server.
		testOnlyCheckbox.setSelected(true);
		
		JPanel messages = new JPanel();
		messages.setOpaque(false);
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.BOTH;
		message.setLayout(gb);
		// The message panel is a two-row grid: statusLabel then label1 stretching to the row end,
		// and an empty panel then label2 on the second row. showImportResults and the error paths
		// fill these three labels.
		gc.weightx = 0; gc.weighty = 0; gc.gridwidth = 1;
		message.add(statusLabel, gc);
		gc.weightx = 1; gc.gridwidth = GridBagConstraints.REMAINDER;
		message.add(label1, gc);
		gc.weightx = 0; gc.gridwidth = 1;
		message.add(messages, gc);
		gc.weightx = 1; gc.gridwidth = GridBagConstraints.REMAINDER;
		message.add(label2, gc);
		
		getContentPane().add(dataChoice);
		getContentPane().add(fileFormatChoice);
		getContentPane().add(bBrowse);
		getContentPane().add(updateCheckbox);
		getContentPane().add(testOnlyCheckbox);
		getContentPane().add(bImport);
		getContentPane().add(dbLabel);
		getContentPane().add(formatLabel);
		getContentPane().add(pathLabel);
		getContentPane().add(message);
		getContentPane().add(importFile);
		getContentPane().add(sPane);
		getContentPane().add(blenderSelectionPanel);
		
		// Each DBItem pairs a shown label with the table number that importTable switches on and
		// writeRecord sends to the server. The list order does not follow number order, so code
		// must read dbNumber, never the list index.
		dataChoice.addItem(new DBItem(getMsg("Blenders"), 0));
		dataChoice.addItem(new DBItem(getMsg("Line Recipes"), 4));
		dataChoice.addItem(new DBItem(getMsg("Lines"), 3));
		dataChoice.addItem(new DBItem(getMsg("Materials"), 2));
		dataChoice.addItem(new DBItem(getMsg("Material Usage"), 5));
		dataChoice.addItem(new DBItem(getMsg("Retrieval Times"), 6));
		dataChoice.addItem(new DBItem(getMsg("WSB Recipes"), 8));
		dataChoice.addItem(new DBItem(getMsg("CycleByCycle"), 124));
		dataChoice.addItem(new DBItem(getMsg("Activity"), 14));
		// AIMS and AIMSHistory, and below them Inventory and Supplier, appear only when
		// G2Client.allowAIMS is set.
		if (G2Client.allowAIMS) {
			dataChoice.addItem(new DBItem(getMsg("AIMS"), 11));
			dataChoice.addItem(new DBItem(getMsg("AIMSHistory"), 13));
		}
		dataChoice.addItem(new DBItem(getMsg("Filter"), 15));
		if (G2Client.allowAIMS) {
			dataChoice.addItem(new DBItem(getMsg("Inventory"), 16));
			dataChoice.addItem(new DBItem(getMsg("Supplier"), 12));
		}
		// Language is offered only when the caller passes hasLanguage. Its label is the one entry
		// not passed through getMsg.
		if (hasLanguage) {
			dataChoice.addItem(new DBItem("Language", 9));
		}
		dataChoice.setSelectedIndex(0);
		
		// The index chosen here becomes importFormat: 0 CSV, 1 fixed format, 2 quoted CSV, 3 tab
		// delimited. Every parser treats 0 and 2 in one branch.
		fileFormatChoice.addItem(getMsg("CSV"));
		fileFormatChoice.addItem(getMsg("Fixed Format"));
		fileFormatChoice.addItem(getMsg("Quote CSV"));
		fileFormatChoice.addItem(getMsg("Tab Delimited"));
		fileFormatChoice.setSelectedIndex(0);
		
		setSize(500, 410);
		
		bBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				browseClicked();
			}
		});
		bImport.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				importClicked();
			}
		});
		// Only the table list is listened to here. loadBlenderChoice later adds this frame as a
		// listener on the blender list too.
		dataChoice.addItemListener(this);

		// Registers for database events, so databaseActionPerformed can keep the blender list and
		// the colours current.
		G2Client.get().addDatabaseListener(this);

		// The blender picker stays hidden until itemStateChanged sees the CycleByCycle table,
		// number 124, selected.
		blenderSelectionPanel.setVisible(false);
	}

	/**
	 * Lets the user pick the import file. The path field is not editable, so this dialog is the
	 * only way the path gets set.
	 */
	private void browseClicked() {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(getMsg("Select database to import"));
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		int t = fileFormatChoice.getSelectedIndex();
		// Formats 0 and 2 (CSV, Quote CSV) add a csv chooser filter, and fixed and tab-delimited
		// add a txt filter.
		if (t == 0 || t == 2)
			fc.addChoosableFileFilter(new DacFileFilter("csv"));
		else
			fc.addChoosableFileFilter(new DacFileFilter("txt"));
		// Cancelling the dialog leaves the previous path in the field.
		if (fc.showOpenDialog(SwingUtilities.getWindowAncestor(this)) ==
				JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			importFile.setText(file.getPath());
		}
	}

	/**
	 * Runs the two-pass import for the selected table: a test pass over the marked reader, then,
	 * after reset and confirmation, the real pass over the same lines. importFormat is taken from
	 * the format list before parsing, so both passes use the same format even if the list changes
	 * later.
	 */
	private void importClicked() {
		DBItem item = dataChoice.getItemAt(dataChoice.getSelectedIndex());
		String importPath = importFile.getText();
		importFormat = fileFormatChoice.getSelectedIndex();
		// getItemAt returns null for the index -1 that means no selection. An empty path or the
		// literal text "null" is also rejected here, before any file is touched.
		if (item == null || importPath.equals("") || importPath.equals("null")) {
			G2Client.showMessage(getMsg("Choose File"),
				getMsg("Choose a destination file."),
				getMsg("Okay"));
			return;
		}
		File read = new File(importPath);

		String error = null;
		BufferedReader in = null;
		try {
			// These two checks only set the status text and do not stop the import. A missing file
			// still fails when the stream is opened below, and that catch's message then
			// overwrites this status.
			if (!read.exists()) {
				statusLabel.setText(getMsg("Invalid file."));
			}
			if (!read.canRead()) {
				statusLabel.setText(getMsg("File cannot be read."));
			}
			// Clears the counts shown by a previous test pass before new output arrives.
			label1.setText("");
			label2.setText("");
			
			in = new BufferedReader(
				new InputStreamReader(new FileInputStream(read), StandardCharsets.UTF_8));
			// The mark lets the test pass and the real pass read the same file. reset() works only
			// if the test pass read no more than 60000 characters after the mark. Past that,
			// BufferedReader throws IOException, and the generic catch below reports the import as aborted.
			in.mark(60000);
			// The test pass: parsers called with TEST write nothing, fill the sampling area, count
			// format errors and leave a summary in statusLabel.
			importTable(in, item.dbNumber, TEST);
// allow import to run to test for errors.  Check to see if ok to continue.			
			in.reset();
			// With Test import only checked, the work ends after the test pass, whose summary
			// already sits in statusLabel.
			if (!testOnlyCheckbox.isSelected()) {
				// Only a return of 1 from the two-button dialog starts the real pass. Any other
				// answer leaves the database untouched.
				if (G2Client.showMessage(
					getMsg("Continue Import?"),
					getMsg("Continue with import?"),
					getMsg("Continue"),
					getMsg("Abort")
					) == 1) {
					repaint();
					// Table 9 (Language) has no case in importTable, so its test pass only clears
					// the sampling area. Its real pass goes to language(), which has no test mode.
					if (item.dbNumber != 9) {
						importTable(in, item.dbNumber, IMPORT);
					}	else {
						language(in);
					}
				}
			}
		} catch (SecurityException e) {
			error = getMsg("Invalid permission.");
		} catch (IllegalArgumentException e) {
			error = getMsg("Error opening file.");
		} catch (FileNotFoundException e) {
			// FileInputStream also raises FileNotFoundException when an existing file cannot be
			// opened for reading, hence the hint about permission.
			error = getMsg("File not found. (Check permission)");
		} catch (Exception e) {
			// Any other failure, such as the IOException that reset() raises after an over-long
			// test pass, is printed to standard error.
			System.err.println("(ImportData:importClicked):");
			e.printStackTrace();
			// The abort message is shown only when a real pass could have followed. A test-only
			// run keeps the summary its parser already set.
			if (!testOnlyCheckbox.isSelected()) {
				error = getMsg("Import aborted.");
			}
		} finally {
			// Restores the default cursor on every exit path, including after a caught error.
			setCursor(Cursor.getDefaultCursor());
			// The reader is closed whether or not the import succeeded, and a failure while
			// closing is ignored.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// A caught error replaces the status line and blanks the two detail labels, hiding any
		// summary a parser left there.
		if (error != null) {
			statusLabel.setText(error);
			label1.setText("");
			label2.setText("");
		}
	}
	
	/**
	 * Clears the sampling area, then hands the reader to the parser for dbNumber. Each parser
	 * reads from the reader's current position until end of file or its own stopping point. A
	 * number with no case here, such as 9, reads nothing.
	 */
	private void importTable(BufferedReader in, int dbNumber, boolean test) {
		sampling.setText("");
		switch (dbNumber) {
			case 0:
				blenders(in, test);
				break;
			case 2:
				materials(in, test);
				break;
			case 3:
				lines(in, test);
				break;
			case 4:
				lineRecipe(in, test);
				break;
			case 8:
				wsbRecipes(in, test);
				break;
			case 6:
				retrievalTimes(in, test);
				break;
			case 5:
				materialUsage(in, test);
				break;
			case 11:
				aims(in, test);
				break;
			case 14:
				activity(in, test);
				break;
			case 15:
				filter(in, test);
				break;
			case 12:
				supplier(in, test);
				break;
			case 13:
					aimsHistory(in, test);
					break;
			case 16:
				inventory(in, test);
				break;
			case 124:
				cycleByCycles(in, test);
				break;
		}
	}

	/**
	 * Sends one parsed record to the server as table dbNumber. With Update existing record
	 * checked, it issues WRITE and succeeds only on result 0. Otherwise it issues ADD and accepts
	 * 0 or -3, so an ADD that returns -3 is not counted as an error. A RemoteException passes to
	 * the caller, whose generic catch logs it.
	 */
	private boolean writeRecord(int dbNumber, Key key, Data data)
		throws RemoteException {
		if (updateCheckbox.isSelected()) {
			return remoteServer.remoteRequest(clientId,
				dbNumber,
				DatabaseMethod.WRITE, key, data, false).result == 0;
		}
		RemoteRecord record = remoteServer.remoteRequest(clientId,
			dbNumber,
			DatabaseMethod.ADD, key, data, false);
		return record.result == -3 || record.result == 0;
	}

	/**
	 * Uses setText, not append, so the area shows only the most recent failing record number and
	 * loses earlier sampled lines.
	 */
	private void appendImportError(int recordNo) {
		sampling.setText(getMsg("Error adding following file record(s) to database :")+
		 " " + recordNo);
	}
	
	/**
	 * Reports a value that did not parse as a number. fieldNo is the 1-based field the parser had
	 * reached, counted the same way in every format.
	 */
	private void appendNumberFormatError(int recordNo, int fieldNo) {
			sampling.append(getMsg("ERROR: line") + " "
				+ recordNo + getMsg(", field") + " " + fieldNo + getMsg("-->Number format error.") + "\n");
	}
	
	/**
	 * Reports a StringIndexOutOfBoundsException, most often from a fixed-format row shorter than
	 * one of its column ends.
	 */
	private void appendRecordFormatError(int recordNo, int fieldNo) {
			sampling.append(getMsg("ERROR: line") + " "
				+ recordNo + getMsg(", field") + " " + fieldNo + getMsg("-->Incorrect field delimiter or wrong # of fields.") + "\n");
	}

	/**
	 * Reports a read failure at the given line. The parser stops at once and skips its summary.
	 */
	private void appendAbortError(int recordNo) {
			sampling.append(getMsg("ERROR: line") + " "
				+ recordNo + getMsg("-->IO error.  Abort.") + "\n");
	}
	
	/**
	 * Called as each line is read. It shows the line number and blanks the detail labels.
	 */
	private void showImportRecord(int recNo) {
		statusLabel.setText(getMsg("Importing record") + " " + recNo);
		label1.setText("");
		label2.setText("");
	}
	
	/**
	 * Picks one of three summaries. With Test only, it shows the total error count. For a test
	 * pass before a real import, it shows records read and errors in the two detail labels. For
	 * the real pass, it shows an abort message when more than 10 records were read and errors
	 * exceed a tenth of them; otherwise it shows the error count.
	 */
	private void showImportResults(boolean test, int recordNo, int errorCount) {
		if (testOnlyCheckbox.isSelected()) {// if test option specified
			statusLabel.setText(getMsg("Import test completed with the following number errors :") + " " + errorCount);
			label1.setText("");
			label2.setText("");
		}
		else if (test) {// if import file test
			statusLabel.setText(getMsg("Sampling:")+" ");
			label1.setText(getMsg("Record(s) completed :")+ " " + recordNo);
			label2.setText(getMsg("Error(s) :")+ " " + errorCount);
		}
		else { // Actual file import
			// The cast makes the ratio floating point. For example, 50 records with 6 errors gives
			// 0.12, which exceeds 0.1 and shows the abort message, while integer division would
			// give 0.
			if (recordNo > 10 && (double) errorCount / recordNo > 0.1) {
				statusLabel.setText(getMsg("Errors exceed 10% of records.") + "  " + getMsg("Import aborted."));
			}
			else {
				statusLabel.setText(getMsg("Import completed with the following number errors :") + " " + errorCount);
			}
			label1.setText("");
			label2.setText("");
		}
	}
	
	/**
	 * Parses activity rows of eight fields: time, source and type go into the key, then party,
	 * attribute, activity, new value and user into the data. One key and one data object serve
	 * every line, so each successful parse overwrites all eight values before the record is
	 * written or sampled.
	 */
	private void activity(BufferedReader in, boolean test) {
		boolean testOnly = testOnlyCheckbox.isSelected();
		// stopAt is the error count that ends the loop. It starts at 11, which the first ten lines
		// can never reach.
		int stopAt = 11;
		int errorCount = 0;
		int line = 0;
		ActivityKey key = new ActivityKey();
		ActivityData data = new ActivityData();
		StringBuilder buff = new StringBuilder();
		
		try {
			String read;
			while (errorCount < stopAt) {
				read = in.readLine();
				if (read == null)
					break;
				line++;
				int field = 1;
				showImportRecord(line);
				
				if (!test && line > 10) {
					stopAt = (int)(0.1 * line) + 1;
				}
				else if (testOnly) {
					stopAt = line + 1;
				}

				try {
					// Every branch fills the same values in the same order and bumps field after
					// each, so an exception reports the 1-based field it was parsing.
					switch (importFormat) {
					case 0: case 2: // CSV and Quote CSV
						// Util.csvGetField is called repeatedly on buff and yields successive
						// fields, so buff is emptied and reloaded with each new line.
						buff.setLength(0);
						buff.append(read);
						key.setTime(Long.parseLong(
							Util.csvGetField(buff).trim()));
						field++;
						key.setSource(Short.parseShort(
							Util.csvGetField(buff).trim()));
						field++;
						key.setType(Short.parseShort(
							Util.csvGetField(buff).trim()));
						field++;
						data.setParty(Short.parseShort(
							Util.csvGetField(buff).trim()));
						field++;
						data.setAttribute(Short.parseShort(
							Util.csvGetField(buff).trim()));
						field++;
						data.setActivity(Short.parseShort(
							Util.csvGetField(buff).trim()));
						field++;
						data.setNewValue(Long.parseLong(
							Util.csvGetField(buff).trim()));
						field++;
						data.setUser(Util.csvGetField(buff));
						field++;
						break;
					// Fixed columns, each after one separator column: time 0-18, source 20-24,
					// type 26-30, party 32-36, attribute 38-42, activity 44-48, new value 50-68,
					// and user from 70 to the line end.
					case 1: // fixed format;
						key.setTime(
							Long.parseLong(read.substring(0, 19).trim()));
						field++;
						key.setSource(
							Short.parseShort(read.substring(20, 25).trim()));
						field++;
						key.setType(
							Short.parseShort(read.substring(26, 31).trim()));
						field++;
						data.setParty(
							Short.parseShort(read.substring(32, 37).trim()));
						field++;
						data.setAttribute(
							Short.parseShort(read.substring(38, 43).trim()));
						field++;
						data.setActivity(
							Short.parseShort(read.substring(44, 49).trim()));
						field++;
						data.setNewValue(
							Long.parseLong(read.substring(50, 69).trim()));
						field++;
						data.setUser(read.substring(70));
						field++;
						break;
					case 3: //tab delimited
						// String.split drops trailing empty items, so a tab row whose last fields
						// are empty yields fewer items than fields. items[field-1] uses the same
						// counter that names the field in error messages.
						String items[] = read.split("\t");
						key.setTime(
							Long.parseLong(items[field-1].trim()));
						field++;
						key.setSource(
								Short.parseShort(items[field-1].trim()));
						field++;
						key.setType(
								Short.parseShort(items[field-1].trim()));
						field++;
						data.setParty(
								Short.parseShort(items[field-1].trim()));
						field++;
						data.setAttribute(
								Short.parseShort(items[field-1].trim()));
						field++;
						data.setActivity(
								Short.parseShort(items[field-1].trim()));
						field++;
						data.setNewValue(
								Long.parseLong(items[field-1].trim()));
						field++;
						data.setUser(items[field-1]);
						field++;
	
						break;
					}
					// The real pass writes to table 14, the number the Activity item carries, and
					// counts a refused write as an error.
					if (!test) {
						if (!writeRecord(14, key, data)) {
							errorCount++;
							appendImportError(line);
						}
					}
					else {
						// The test pass rebuilds the parsed values as a comma-separated line, so
						// the sample shows what was understood rather than the raw text.
						buff.setLength(0);
						buff.append(key.getTime()).append(',');
						buff.append(key.getSource()).append(',');
						buff.append(key.getType()).append(',');
						buff.append(data.getParty()).append(',');
						buff.append(data.getAttribute()).append(',');
						buff.append(data.getActivity()).append(',');
						buff.append(data.getNewValue()).append(',');
						buff.append(data.getUser().trim()).append('\n');
						sampling.append(buff.toString());
						if (testOnly) {
							continue;
						}
						if (line == 10) {
							break;
						}
					}
				} catch (NumberFormatException e) {
					errorCount++;
					appendNumberFormatError(line, field);
					if (!test) continue;
					if (!testOnly && line >= 10)
					break;
				} catch (StringIndexOutOfBoundsException e) {
					errorCount++;
					appendRecordFormatError(line,field);
					if (!test) continue;
					if (!testOnly && line >= 10) break;
				}	catch (Exception e) {
					System.err.println("(ImportData:activity):");
					e.printStackTrace();
				}
			}
			// The summary appears only when the loop ends normally. An IOException skips it and
			// leaves the abort message in the sampling area.
			showImportResults(test, line, errorCount);
		} catch (IOException e) {
			appendAbortError(line);
		} catch (Exception e) {
			System.err.println("(ImportData:activity):");
			e.printStackTrace();
		}
	}

	/**
	 * Parses AIMS records: state, material code and sequence number form the key. The data holds
	 * five history slots of date, party, comment and quantity on hand, followed by twelve order
	 * and shipping fields, so a CSV row has 3 + 5×4 + 12 = 35 fields.
	 */
	private void aims(BufferedReader in, boolean test) {
		boolean testOnly = testOnlyCheckbox.isSelected();
		int stopAt = 11;
		int errorCount = 0;
		int line = 0;
		AIMSKey key = new AIMSKey();
		AIMSData data = new AIMSData();
		StringBuilder buff = new StringBuilder();
		
		try {
			String read;
			int field;
			while (errorCount < stopAt) {
				read = in.readLine();
				if (read == null)
					break;
				line++;
				field = 1;
				showImportRecord(line);
				if (!test && line > 10) {
					stopAt = (int)(0.1 * line) + 1;
				}
				else if (testOnly) {
					stopAt = line + 1;
				}

				try {
					switch (importFormat) {
					// CSV and quoted CSV share this branch, and every value is trimmed, including
					// the material code.
					case 0: case 2: // CSV and Quote CSV
						buff.setLength(0);
						buff.append(read);
						key.setState(Byte.parseByte(
								Util.csvGetField(buff).trim()));
						field++;
						key.setMatCode(
							Util.csvGetField(buff).trim());
						field++;
						key.setSeqNo(Byte.parseByte(
								Util.csvGetField(buff).trim()));
						field++;
						// Slot i takes four consecutive fields, so slot 2's date is field 3 + 2×4
						// + 1 = 12.
						for (int i = 0; i < 5; i++) {
							data.setDate(Long.parseLong(
								Util.csvGetField(buff).trim()), i);
							field++;
							data.setParty(
								Util.csvGetField(buff).trim(), i);
							field++;
							data.setComment(
								 Util.csvGetField(buff).trim(), i);
							field++;
							data.setQoh(Long.parseLong(
								Util.csvGetField(buff).trim()), i);
							field++;
						}
						data.setQtyOrdered(Long.parseLong(
								Util.csvGetField(buff).trim()));
						field++;
						data.setPO(
								Util.csvGetField(buff).trim());
						field++;
						data.setSupplier(
								Util.csvGetField(buff).trim());
						field++;
						data.setEmail(
								Util.csvGetField(buff).trim());
						field++;
						data.setReturnAddress(
								Util.csvGetField(buff).trim());
						field++;
						// Boolean.parseBoolean never throws: anything other than "true", in any
						// letter case, gives false, so this field cannot raise a number format
						// error.
						data.setAckType(Boolean.parseBoolean(
								Util.csvGetField(buff).trim()));
						field++;
						data.setProjectedShipDate(Long.parseLong(
								Util.csvGetField(buff).trim()));
						field++;
						data.setAckId(Integer.parseInt(
								Util.csvGetField(buff).trim()));
						field++;
						data.setCarrier(
								Util.csvGetField(buff).trim());
						field++;
						data.setTrackNo(Integer.parseInt(
								Util.csvGetField(buff).trim()));
						field++;
						data.setShipId(Integer.parseInt(
								Util.csvGetField(buff).trim()));
						field++;
						data.setQtyRecieved(Long.parseLong(
								Util.csvGetField(buff).trim()));
						field++;
						break;
					// Key columns are state 0-2, material code 4-22 and sequence 24-26. After
					// that, e marks the separator before the next field, and each increment is the
					// field's width plus that separator.
					case 1: // fixed format;
						key.setState(
								Byte.parseByte(read.substring(0, 3).trim()));
						field++;
						// The fixed-format material code keeps its padding, unlike the trimmed CSV
						// value.
						key.setMatCode(read.substring(4, 23));
						field++;
						key.setSeqNo(
								Byte.parseByte(read.substring(24, 27).trim()));
						field++;
						int s;
						int e = 27;
						// Each slot spans 316 columns (20 + 20 + 256 + 20), so after five slots e
						// is 27 + 1580 = 1607.
						for (int i = 0; i < 5; i++) {
							s = e + 1; e += 20;
							data.setDate(
								Long.parseLong(read.substring(s, e).trim()), i);
							field++;
							s = e + 1; e += 20;
							data.setParty(read.substring(s, e), i);
							field++;
							s = e + 1; e += 256;
							data.setComment(read.substring(s, e), i);
							field++;
							s = e + 1; e += 20;
							data.setQoh(Long.parseLong(
									read.substring(s, e).trim()), i);
							field++;
						}
						s = e + 1; e += 20;
						data.setQtyOrdered(
								Long.parseLong(read.substring(s, e).trim()));
						field++;
						s = e + 1; e += 20;
						data.setPO(read.substring(s, e));
						field++;
						s = e + 1; e += 20;
						data.setSupplier(read.substring(s, e));
						field++;
						s = e + 1; e += 80;
						data.setEmail(read.substring(s, e));
						field++;
						s = e + 1; e += 80;
						data.setReturnAddress(read.substring(s, e));
						field++;
						s = e + 1; e += 7;
						data.setAckType(Boolean.parseBoolean(
								read.substring(s, e).trim()));
						field++;
						s = e + 1; e += 20;
						data.setProjectedShipDate(Long.parseLong(
								read.substring(s, e).trim()));
						field++;
						s = e + 1; e += 11;
						data.setAckId(Integer.parseInt(
								read.substring(s, e).trim()));
						field++;
						s = e + 1; e += 20;
						data.setCarrier(read.substring(s, e).trim());
						field++;
						s = e + 1; e += 11;
						data.setTrackNo(Integer.parseInt(
								read.substring(s, e).trim()));
						field++;
						s = e + 1; e += 11;
						data.setShipId(Integer.parseInt(
								read.substring(s, e).trim()));
						field++;
						// With e at 1907 after the shipment id, the received quantity reads
						// columns 1908 to 1926, so a fixed AIMS line needs at least 1927
						// characters.
						data.setQtyRecieved(Long.parseLong(
								read.substring(e+1, e+20).trim()));
						field++;
						break;
					case 3: //tab delimited
						// Tab rows are split once per line; a row with fewer items than fields
						// fails with an array index error, which the generic catch below logs.
						String items[] = read.split("\t");
						key.setState(Byte.parseByte(
								items[field-1].trim()));
						field++;
						key.setMatCode(items[field-1]);
						field++;
						key.setSeqNo(Byte.parseByte(
								items[field-1].trim()));
						field++;
						for (int i = 0; i < 5; i++) {
							data.setDate(Long.parseLong(
								items[field-1].trim()), i);
							field++;
							data.setParty(items[field-1], i);
							field++;
							data.setComment(items[field-1], i);
							field++;
							data.setQoh(Long.parseLong(
								items[field-1].trim()), i);
							field++;
						}
						data.setQtyOrdered(Long.parseLong(
								items[field-1].trim()));
						field++;
						data.setPO(items[field-1]);
						field++;
						data.setSupplier(items[field-1]);
						field++;
						data.setEmail(items[field-1]);
						field++;
						data.setReturnAddress(items[field-1]);
						field++;
						data.setAckType(Boolean.parseBoolean(
								items[field-1].trim()));
						field++;
						data.setProjectedShipDate(Long.parseLong(
								items[field-1].trim()));
						field++;
						data.setAckId(Integer.parseInt(
								items[field-1].trim()));
						field++;
						data.setCarrier(items[field-1]);
						field++;
						data.setTrackNo(Integer.parseInt(
								items[field-1].trim()));
						field++;
						data.setShipId(Integer.parseInt(
								items[field-1].trim()));
						field++;
						data.setQtyRecieved(Long.parseLong(
								items[field-1].trim()));
						field++;
						break;
					}
					if (!test) {
						// The real pass writes to table 11, the number of the AIMS item.
						if (!writeRecord(11, key, data)) {
							errorCount++;
							appendImportError(line);
						}
					}
					else {
						// The sample trims the text fields but prints the carrier as stored.
						buff.setLength(0);
						buff.append(key.getState()).append(',');
						buff.append(key.getMatCode().trim()).append(',');
						buff.append(key.getSeqNo()).append(',');
						for (int i = 0; i < 5; i++) {
							buff.append(data.getDate(i)).append(',');
							buff.append(data.getParty(i).trim()).append(',');
							buff.append(data.getComment(i).trim()).append(',');
							buff.append(data.getQoh(i)).append(',');
						}
						buff.append(data.getQtyOrdered()).append(',');
						buff.append(data.getPO().trim()).append(',');
						buff.append(data.getSupplier().trim()).append(',');
						buff.append(data.getEmail().trim()).append(',');
						buff.append(data.getReturnAddress().trim()).append(',');
						buff.append(data.getAckType()).append(',');
						buff.append(data.getProjectedShipDate()).append(',');
						buff.append(data.getAckId()).append(',');
						buff.append(data.getCarrier()).append(',');
						buff.append(data.getTrackNo()).append(',');
						buff.append(data.getShipId()).append(',');
						buff.append(data.getQtyRecieved()).append('\n');
						sampling.append(buff.toString());
						if (testOnly) {
							continue;
						}
						if (line == 10) {
							break;
						}
					}
				} catch (NumberFormatException e) {
					errorCount++;
					appendNumberFormatError(line, field);
					if (!test) continue;
					if (!testOnly && line >= 10)
					break;
				} catch (StringIndexOutOfBoundsException e) {
					errorCount++;
					appendRecordFormatError(line,field);
					if (!test) continue;
					if (!testOnly && line >= 10) break;
				}	catch (Exception e) {
					System.err.println("(ImportData:activity):");
					e.printStackTrace();
				}
			}
			showImportResults(test, line, errorCount);
		} catch (IOException e) {
			appendAbortError(line);
		} catch (Exception e) {
			System.err.println("(ImportData:aims):");
			e.printStackTrace();
		}
	}

	/**
	 * Parses AIMS history with the same data layout as aims, but the key is material code and
	 * date, so a CSV row has 2 + 20 + 12 = 34 fields. The test sample is appended to the area
	 * piece by piece instead of through buff.
	 */
	private void aimsHistory(BufferedReader in, boolean test) {
		boolean testOnly = testOnlyCheckbox.isSelected();
		int stopAt = 11;
		int errorCount = 0;
		int line = 0;
		AIMSHistoryKey key = new AIMSHistoryKey();
		AIMSHistoryData data = new AIMSHistoryData();
		StringBuilder buff = new StringBuilder();
		
		try {
			String read;
			int field;
			while (errorCount < stopAt) {
				read = in.readLine();
				if (read == null)
					break;
				line++;
				field = 1;
				showImportRecord(line);
				
				if (!test && line > 10) {
					stopAt = (int)(0.1 * line) + 1;
				}
				else if (testOnly) {
					stopAt = line + 1;
				}

				try {
					switch (importFormat) {
					case 0: case 2: // CSV and Quote CSV
						buff.setLength(0);
						buff.append(read);
						key.setMatCode(
								Util.csvGetField(buff).trim());
						field++;
						key.setDate(Long.parseLong(
								Util.csvGetField(buff).trim()));
						field++;
						for (int i = 0; i < 5; i++) {
							data.setDate(Long.parseLong(
								Util.csvGetField(buff).trim()), i);
							field++;
							data.setParty(
								Util.csvGetField(buff).trim(), i);
							field++;
							data.setComment(
								 Util.csvGetField(buff).trim(), i);
							field++;
							data.setQoh(Long.parseLong(
								Util.csvGetField(buff).trim()), i);
							field++;
						}
						data.setQtyOrdered(Long.parseLong(
								Util.csvGetField(buff).trim()));
						field++;
						data.setPO(
								Util.csvGetField(buff).trim());
						field++;
						data.setSupplier(
								Util.csvGetField(buff).trim());
						field++;
						data.setEmail(
								Util.csvGetField(buff).trim());
						field++;
						data.setReturnAddress(
								Util.csvGetField(buff).trim());
						field++;
						data.setAckType(Boolean.parseBoolean(
								Util.csvGetField(buff).trim()));
						field++;
						data.setProjectedShipDate(Long.parseLong(
								Util.csvGetField(buff).trim()));
						field++;
						data.setAckId(Integer.parseInt(
								Util.csvGetField(buff).trim()));
						field++;
						data.setCarrier(
								Util.csvGetField(buff).trim());
						field++;
						data.setTrackNo(Integer.parseInt(
								Util.csvGetField(buff).trim()));
						field++;
						data.setShipId(Integer.parseInt(
								Util.csvGetField(buff).trim()));
						field++;
						data.setQtyRecieved(Long.parseLong(
								Util.csvGetField(buff).trim()));
						field++;
						break;
					case 1: // fixed format;
						// The material code takes columns 0-18 and the date 20-38.
						key.setMatCode(read.substring(0, 19));
						field++;
						key.setDate(Long.parseLong(
								read.substring(20, 39).trim()));
						field++;
						int s;
						// e starts at 39, the separator after the date, and five 316-column slots
						// bring it to 1619.
						int e = 39;
						for (int i = 0; i < 5; i++) {
							s = e + 1; e += 20;
							data.setDate(
								Long.parseLong(read.substring(s, e).trim()), i);
							field++;
							s = e + 1; e += 20;
							data.setParty(read.substring(s, e), i);
							field++;
							s = e + 1; e += 256;
							data.setComment(read.substring(s, e), i);
							field++;
							s = e + 1; e += 20;
							data.setQoh(Long.parseLong(
									read.substring(s, e).trim()), i);
							field++;
						}
						s = e + 1; e += 20;
						data.setQtyOrdered(
								Long.parseLong(read.substring(s, e).trim()));
						field++;
						s = e + 1; e += 20;
						data.setPO(read.substring(s, e));
						field++;
						s = e + 1; e += 20;
						data.setSupplier(read.substring(s, e));
						field++;
						s = e + 1; e += 80;
						data.setEmail(read.substring(s, e));
						field++;
						s = e + 1; e += 80;
						data.setReturnAddress(read.substring(s, e));
						field++;
						s = e + 1; e += 7;
						data.setAckType(Boolean.parseBoolean(
								read.substring(s, e).trim()));
						field++;
						s = e + 1; e += 20;
						data.setProjectedShipDate(Long.parseLong(
								read.substring(s, e).trim()));
						field++;
						s = e + 1; e += 11;
						data.setAckId(Integer.parseInt(
								read.substring(s, e).trim()));
						field++;
						s = e + 1; e += 20;
						data.setCarrier(read.substring(s, e).trim());
						field++;
						s = e + 1; e += 11;
						data.setTrackNo(Integer.parseInt(
								read.substring(s, e).trim()));
						field++;
						s = e + 1; e += 11;
						data.setShipId(Integer.parseInt(
								read.substring(s, e).trim()));
						field++;
						// With e at 1919 after the shipment id, the received quantity reads
						// columns 1920 to 1938, so a fixed line needs at least 1939 characters.
						data.setQtyRecieved(Long.valueOf(
								read.substring(e+1, e+20).trim()));
						field++;
						break;
					case 3: //tab delimited
						String items[] = read.split("\t");
						key.setMatCode(items[field-1]);
						field++;
						key.setDate(Long.parseLong(
								items[field-1].trim()));
						field++;
						for (int i = 0; i < 5; i++) {
							data.setDate(Long.parseLong(
								items[field-1].trim()), i);
							field++;
							data.setParty(items[field-1], i);
							field++;
							data.setComment(items[field-1], i);
							field++;
							data.setQoh(Long.parseLong(
								items[field-1].trim()), i);
							field++;
						}
						data.setQtyOrdered(Long.parseLong(
								items[field-1].trim()));
						field++;
						data.setPO(items[field-1]);
						field++;
						data.setSupplier(items[field-1]);
						field++;
						data.setEmail(items[field-1]);
						field++;
						data.setReturnAddress(items[field-1]);
						field++;
						data.setAckType(Boolean.parseBoolean(
								items[field-1].trim()));
						field++;
						data.setProjectedShipDate(Long.parseLong(
								items[field-1].trim()));
						field++;
						data.setAckId(Integer.parseInt(
								items[field-1].trim()));
						field++;
						data.setCarrier(items[field-1]);
						field++;
						data.setTrackNo(Integer.parseInt(
								items[field-1].trim()));
						field++;
						data.setShipId(Integer.parseInt(
								items[field-1].trim()));
						field++;
						data.setQtyRecieved(Long.parseLong(
								items[field-1].trim()));
						field++;
						break;
					}
					if (!test) {
						// The real pass writes to table 13, the AIMSHistory item's number.
						if (!writeRecord(13, key, data)) {
							errorCount++;
							appendImportError(line);
						}
					}
					else {
						sampling.append(key.getMatCode().trim()+",");
						sampling.append(key.getDate()+",");
						for (int i = 0; i < 5; i++) {
							sampling.append(data.getDate(i)+",");
							sampling.append(data.getParty(i).trim()+",");
							sampling.append(data.getComment(i).trim()+",");
							sampling.append(data.getQoh(i)+",");
						}
						sampling.append(data.getQtyOrdered()+",");
						sampling.append(data.getPO().trim()+",");
						sampling.append(data.getSupplier().trim()+",");
						sampling.append(data.getEmail().trim()+",");
						sampling.append(data.getReturnAddress().trim()+",");
						sampling.append(data.getAckType()+",");
						sampling.append(data.getProjectedShipDate()+",");
						sampling.append(data.getAckId()+",");
						sampling.append(data.getCarrier()+",");
						sampling.append(data.getTrackNo()+",");
						sampling.append(data.getShipId()+",");
						sampling.append(data.getQtyRecieved()+"\n");
						if (testOnly) {
							continue;
						}
						if (line == 10) {
							break;
						}
					}
				} catch (NumberFormatException e) {
					errorCount++;
					appendNumberFormatError(line, field);
					if (!test) continue;
					if (!testOnly && line >= 10)
					break;
				} catch (StringIndexOutOfBoundsException e) {
					errorCount++;
					appendRecordFormatError(line,field);
					if (!test) continue;
					if (!testOnly && line >= 10) break;
				}	catch (Exception e) {
					System.err.println("(ImportData:activity):");
					e.printStackTrace();
				}
			}
			showImportResults(test, line, errorCount);
		} catch (IOException e) {
			appendAbortError(line);
		} catch (Exception e) {
			System.err.println("(ImportData:aims):");
			e.printStackTrace();
		}
	}

	/**
	 * Parses blender records: an id key, then description, state and one ignored field. Next come
	 * twelve material slots (code, type, setting) and ten change tags, each with a time and twelve
	 * totals. Ten log tags follow, each with a time and twelve totals, and five device settings
	 * end the row. A CSV row therefore has 4 + 36 + 140 + 130 + 5 = 315 fields.
	 */
	private void blenders(BufferedReader in, boolean test) {
		boolean testOnly = testOnlyCheckbox.isSelected();
		int stopAt = 11;
		int errorCount = 0;
		int line = 0;
		BlenderKey key = new BlenderKey();
		BlenderData data = new BlenderData();
		StringBuilder buff = new StringBuilder();
		
		try {
			String read;
			while (errorCount < stopAt) {
				read = in.readLine();
				if (read == null)
					break;
				line++;
				int field = 1;
				showImportRecord(line);
				if (!test && line > 10) {
					stopAt = (int)(0.1 * line) + 1;
				}
				else if (testOnly) {
					stopAt = line + 1;
				}
				try {
					switch (importFormat) {
					case 0: case 2: // CSV and Quote CSV
						buff.setLength(0);
						buff.append(read);
						key.setId(Short.parseShort(
							Util.csvGetField(buff).trim()));
						field++;
						data.setDesc(Util.csvGetField(buff));
						field++;
						// State and material type are read as numbers and turned into enums
						// through DeviceState.fromInt and MaterialType.valueOf.
						data.setState(DeviceState.fromInt(Short.parseShort(
							Util.csvGetField(buff).trim())));
						field++;
						// The fourth field is read and discarded but still counted, so later field
						// numbers match the file's columns.
						Util.csvGetField(buff);
						field++;  // skipped field
						for (int i = 0; i < 12; i++) {
							data.setMatCode(Util.csvGetField(buff), i);
							field++;
							data.setMatType(MaterialType.valueOf(Byte.parseByte(
								Util.csvGetField(buff).trim())), i);
							field++;
							data.setMatSetting(Short.parseShort(
								Util.csvGetField(buff).trim()), i);
							field++;
						}
						for (int i = 0; i < 10; i++) {
							data.setTagValue(Util.csvGetField(buff), i);
							field++;
							data.setChangeTagTime(Long.parseLong(
								Util.csvGetField(buff).trim()), i);
							field++;
							// Change tag i carries one total per material slot, 12 in all, so the
							// nested loop reads 14 fields per tag.
							for (int j = 0; j < 12; j++) {
								data.setChangeTagTotal(Long.parseLong(
									Util.csvGetField(buff).trim()), i, j);
								field++;
							}
						}
						for (int i = 0; i < 10; i++) {
							data.setLogTagTime(Long.parseLong(
								Util.csvGetField(buff).trim()), i);
							field++;
							for (int j = 0; j < 12; j++) {
								data.setLogTagTotal(Long.parseLong(
									Util.csvGetField(buff).trim()), i, j);
								field++;
							}
						}
						data.setSoftwareType(Byte.parseByte(
							Util.csvGetField(buff).trim()));
						field++;
						data.setCycleLogDay(Short.parseShort(
							Util.csvGetField(buff).trim()));
						field++;
						// The CSV address is stored as read, while the fixed and tab branches trim
						// it.
						data.setIAddress(Util.csvGetField(buff));field++;
						data.setPort(Integer.parseInt(
							Util.csvGetField(buff).trim()));
						field++;
						// Nothing follows this last field, so field is not bumped after it.
						data.setDisableKeypad(Boolean.parseBoolean(
							Util.csvGetField(buff).trim()));
						break;
					case 1: // fixed format;
						key.setId(Short.parseShort(
								read.substring(0, 5).trim()));
						field++;
						data.setDesc(read.substring(6, 85));
						field++;
						data.setState(DeviceState.fromInt(Short.parseShort(
								read.substring(86, 91).trim())));
						field++;
						// The skipped field occupies columns 92 to 110, and p = 111 is the
						// separator before the first material code at 112. Each later increment
						// covers one separator column plus the field.
						int p = 111;
						field++;  // skipped field
						for (int i = 0; i < 12; i++) {
							int s = p + 1; p += 20;
							data.setMatCode(read.substring(s, p), i);
							field++;
							s = p + 1; p += 4;
							data.setMatType(MaterialType.valueOf(Byte.parseByte(
								read.substring(s, p).trim())), i);
							field++;
							s = p + 1; p += 6;
							data.setMatSetting(Short.parseShort(
								read.substring(s, p).trim()), i);
							field++;
						}
						// After twelve 30-column material slots, p is 471. Ten change tags of 280
						// columns bring it to 3271, and ten log tags of 260 columns to 5871.
						for (int i = 0; i < 10; i++) {
							int s = p + 1; p += 20;
							data.setTagValue(read.substring(s, p), i);
							field++;
							s = p + 1; p += 20;
							data.setChangeTagTime(Long.parseLong(
							read.substring(s, p).trim()), i);
							field++;
							for (int j = 0; j < 12; j++) {
								s = p + 1; p += 20;
								data.setChangeTagTotal(Long.parseLong(
									read.substring(s, p).trim()), i, j);
								field++;
							}
						}
						for (int i = 0; i < 10; i++) {
							int s = p + 1; p += 20;
							data.setLogTagTime(Long.parseLong(
									read.substring(s, p).trim()), i);
							field++;
							for (int j = 0; j < 12; j++) {
								s = p + 1; p += 20;
								data.setLogTagTotal(Long.parseLong(
									read.substring(s, p).trim()), i, j);
								field++;
							}
						}
						int s = p + 1; p += 4;
						data.setSoftwareType(
								Byte.parseByte(read.substring(s, p).trim()));
						field++;
						s = p + 1; p += 6;
						data.setCycleLogDay(
								Short.parseShort(read.substring(s, p).trim()));
						field++;
						s = p + 1; p += 80;
						data.setIAddress(read.substring(s, p).trim());
						field++;
						s = p + 1; p += 11;
						data.setPort(
								Integer.parseInt(read.substring(s, p).trim()));
						field++;
						// p is 5972 after the port, so the keypad flag reads columns 5973 to 5978
						// and a fixed blender line needs at least 5979 characters.
						data.setDisableKeypad(Boolean.parseBoolean(
							read.substring(p+1, p+7).trim()));
						break;
					case 3: //tab delimited
						String items[] = read.split("\t");
						key.setId(Short.parseShort(
							items[field-1].trim()));
						field++;
						data.setDesc(items[field-1]);
						field++;
						data.setState(DeviceState.fromInt(Short.parseShort(
							items[field-1].trim())));
						field++;
						// The ignored fourth item is stepped over without being read.
						field++; // skipped field
						for (int i = 0; i < 12; i++) {
							data.setMatCode(items[field-1], i);
							field++;
							data.setMatType(MaterialType.valueOf(Byte.parseByte(
								items[field-1].trim())), i);
							field++;
							data.setMatSetting(Short.parseShort(
								items[field-1].trim()), i);
							field++;
						}
						for (int i = 0; i < 10; i++) {
							data.setTagValue(items[field-1], i);
							field++;
							data.setChangeTagTime(Long.parseLong(
								items[field-1].trim()), i);
							field++;
							for (int j = 0; j < 12; j++) {
								data.setChangeTagTotal(Long.parseLong(
									items[field-1].trim()), i, j);
								field++;
							}
						}
						for (int i = 0; i < 10; i++) {
							data.setLogTagTime(Long.parseLong(
								items[field-1].trim()), i);
							field++;
							for (int j = 0; j < 12; j++) {
								if (i == 9 && j == 11) {
									data.setLogTagTotal(Long.parseLong(
											items[field-1].trim()), i, j);
									field++;									
								}
								else {
									data.setLogTagTotal(Long.parseLong(
											items[field-1].trim()), i, j);
									field++;
								}
							}
						}
						data.setSoftwareType(Byte.parseByte(
							items[field-1].trim()));
						field++;
						data.setCycleLogDay(Short.parseShort(
							items[field-1].trim()));
						field++;
						data.setIAddress(items[field-1].trim());
						field++;
						data.setPort(Integer.parseInt(
							items[field-1].trim()));
						field++;
						data.setDisableKeypad(Boolean.parseBoolean(
								items[field-1].trim()));
						break;
					}
					if (!test) {
						// The real pass writes to table 0, the number of the Blenders item.
						if (!writeRecord(0, key, data)) {
							errorCount++;
							appendImportError(line);
						}
					}
					else {
						// The sample line lists the parsed values in file order, trimming the text
						// fields.
						sampling.append(key.getId()+",");
						sampling.append(data.getDesc().trim()+",");
						sampling.append(data.getState()+",");
						for (int i = 0; i < 12; i++) {
							sampling.append(data.getMatCode(i).trim() + ",");
							sampling.append(data.getMatType(i)+",");
							sampling.append(data.getMatSetting(i)+",");
						}
						for (int i = 0; i < 10; i++) {
							sampling.append(data.getTagValue(i).trim()+",");
							sampling.append(data.getChangeTagTime(i)+",");
							for (int j = 0; j < 12; j++) {
								sampling.append(data.getChangeTagTotal(i, j)+",");
							}
						}
						for (int i = 0; i < 10; i++) {
							sampling.append(data.getLogTagTime(i)+",");
							for (int j = 0; j < 12; j++) {
								if (i == 9 && j == 11) {
									sampling.append(data.getLogTagTotal(i, j)+"\n");
								}
								else {
									sampling.append(data.getLogTagTotal(i, j)+",");
								}
							}
						}
						sampling.append(data.getSoftwareType()+",");
						sampling.append(data.getCycleLogDay()+",");
						sampling.append(data.getIAddress().trim()+",");
						sampling.append(data.getPort()+",");
						sampling.append(data.getDisableKeypad()+"\n");
						if (testOnly) {
							continue;
						}
						if (line == 10) {
							break;
						}
					}
				} catch (NumberFormatException ne) {
					errorCount++;
					appendNumberFormatError(line, field);
					if (!test) continue;
					if (!testOnly && line >= 10)
					break;
				} catch (StringIndexOutOfBoundsException se) {
					errorCount++;
					appendRecordFormatError(line,field);
					if (!test) continue;
					if (!testOnly && line >= 10) break;
				} catch (Exception e) {
					System.err.println("(ImportData:blenders):");
					e.printStackTrace();
				}
			}
			showImportResults(test, line, errorCount);
		} catch (IOException e) {
			appendAbortError(line);
		} catch (Exception e) {
			System.err.println("(ImportData:blenders:");
			e.printStackTrace();
		}
	}

	/**
	 * Parses cycle records for the blender picked in the list, and every parsed value goes into
	 * the CycleByCycle key while the data stays an empty GenericData. A CSV row has 3 + 12×4 + 4 =
	 * 55 fields: time, cycle count and cycle time, then twelve material slots of code, setting,
	 * type and total, and four tag values.
	 */
	private void cycleByCycles(BufferedReader in, boolean test) {
		// Index 0 is the placeholder that loadBlenderChoice adds, so a real blender must be
		// chosen. The check runs in each pass, so with none chosen the warning can appear once for
		// the test pass and again for the real one.
		if (blenderChoice.getSelectedIndex() <= 0) {
			G2Client.showMessage(getMsg("Warning"),
					getMsg("Select a blender to import record")+".",
					getMsg("Okay"));
			return;
		}
		// The item's blender id, not its list position, selects the target table.
		short blenderId = ((ListItem)blenderChoice.getSelectedItem()).getId();

		boolean testOnly = testOnlyCheckbox.isSelected();
		int stopAt = 11;
		int errorCount = 0;
		int line = 0;
		CycleByCycle key = new CycleByCycle();
		GenericData data = new GenericData();
		StringBuilder buff = new StringBuilder();
		
		try {
			String read;
			while (errorCount < stopAt) {
				read = in.readLine();
				if (read == null)
					break;
				line++;
				int field = 1;
				showImportRecord(line);
				
				if (!test && line > 10) {
					stopAt = (int)(0.1 * line) + 1;
				}
				else if (testOnly) {
					stopAt = line + 1;
				}

				try {
					switch (importFormat) {
					case 0: case 2: // CSV and Quote CSV
						buff.setLength(0);
						buff.append(read);
						key.setTime(Long.parseLong(
							Util.csvGetField(buff).trim()));
						field++;
						key.setCycles(Integer.parseInt(
							Util.csvGetField(buff).trim()));
						field++;
						key.setCycleTime(Long.parseLong(
							Util.csvGetField(buff).trim()));
						field++;
						for (int i = 0; i < 12; i++) {
							key.setMatCode(Util.csvGetField(buff), i);
							field++;
							key.setMatSetting(Integer.parseInt(
								Util.csvGetField(buff).trim()), i);
							field++;
							key.setMatType(MaterialType.valueOf(Byte.parseByte(
									Util.csvGetField(buff).trim())), i);
							field++;
							key.setTotal(i, Long.parseLong(Util.csvGetField(buff).trim()));
							field++;
						}
						for (int i = 0; i < 4; i++) {
								key.setTagValue(Util.csvGetField(buff), i);
								field++;
						}
						break;
					case 1: // fixed format;
						// Time takes columns 0-18, cycle count 20-29 and cycle time 31-49.
						key.setTime(
							Long.parseLong(read.substring(0, 19).trim()));
						field++;
						key.setCycles(Integer.parseInt(
							read.substring(20, 30).trim()));
						field++;
						key.setCycleTime(Long.parseLong(
							read.substring(31, 50).trim()));
						field++;
						int s;
						// e = 50 is the separator after the cycle time. Each slot advances 55
						// columns (20 + 11 + 4 + 20) and each tag 20, so a fixed line needs at
						// least 50 + 660 + 80 = 790 characters.
						int e = 50;
						for (int i = 0; i < 12; i++) {
							s = e + 1; e += 20;
							key.setMatCode(read.substring(s, e), i);
							field++;
							s = e + 1; e += 11;
							key.setMatSetting(
								Integer.parseInt(read.substring(s, e).trim()), i);
							field++;
							s = e + 1; e += 4;
							key.setMatType(MaterialType.valueOf(Byte.parseByte(
									read.substring(s, e).trim())), i);
							field++;
							s = e + 1; e += 20;
							key.setTotal(i, Long.parseLong(read.substring(s, e).trim()));
							field++;
						}
						for (int i = 0; i < 4; i++) {
							s = e + 1; e += 20;
							key.setTagValue(read.substring(s, e),i);
							field++;
						}
						break;
					case 3: //tab delimited
						String items[] = read.split("\t");
						key.setTime(
							Long.parseLong(items[field-1].trim()));
						field++;
						key.setCycles(
								Integer.parseInt(items[field-1].trim()));
						field++;
						key.setCycleTime(
								Long.parseLong(items[field-1].trim()));
						field++;
						for (int i = 0; i < 12; i++) {
							key.setMatCode(items[field-1], i);
							field++;
							key.setMatSetting(Integer.parseInt(
								items[field-1].trim()), i);
							field++;
							key.setMatType(MaterialType.valueOf(Byte.parseByte(
								items[field-1].trim())), i);
							field++;
							key.setTotal(i, Long.parseLong(items[field-1].trim()));
							field++;
						}
						for (int i = 0; i < 4; i++) {
							key.setTagValue(items[field-1], i);
							field++;
						}

						break;
					}
					// Blender 1 writes to table 124, and blender 3 to 126.
					if (!test) {
						// each blender has its own cycle-by-cycle table, starting at 124
						if (!writeRecord(124 + blenderId - 1, key, data)) {
							errorCount++;
							appendImportError(line);
						}
					}
					else {
						sampling.append(key.getTime()+",");
						sampling.append(key.getCycles()+",");
						sampling.append(key.getCycleTime()+",");
						for (int i = 0; i < 12; i++) {
							sampling.append(key.getMatCode(i).trim()+",");
							sampling.append(key.getMatSetting(i)+",");
							// The material type is sampled as its byte value through getValue, so
							// the sample shows the same number the file holds.
							sampling.append((byte) key.getMatType(i).getValue()+",");
							sampling.append(key.getTotal(i)+",");
						}
						for (int i = 0; i < 4; i++) {
							sampling.append(key.getTagValue(i).trim()+",");
						}
						sampling.append("\n");
						if (testOnly) {
							continue;
						}
						if (line == 10) {
							break;
						}
					}
				} catch (NumberFormatException ne) {
					errorCount++;
					appendNumberFormatError(line, field);
					if (!test) continue;
					if (!testOnly && line >= 10)
					break;
				} catch (StringIndexOutOfBoundsException se) {
					errorCount++;
					appendRecordFormatError(line,field);
					if (!test) continue;
					if (!testOnly && line >= 10) break;
				} catch (Exception e) {
					System.err.println("(ImportData:blenders):");
					e.printStackTrace();
				}
			}
			showImportResults(test, line, errorCount);
		} catch (IOException e) {
			appendAbortError(line);
		} catch (Exception e) {
			System.err.println("(ImportData:cyclebycycles:");
			e.printStackTrace();
		}
	}

	/**
	 * Parses stored filters: a name key, a limit value, then ten conditions, each with field,
	 * logical, value and connector entries. A CSV row has 2 + 10×4 = 42 fields.
	 */
	private void filter(BufferedReader in, boolean test) {
		boolean testOnly = testOnlyCheckbox.isSelected();
		int stopAt = 11;
		int errorCount = 0;
		int line = 0;
		FilterKey key = new FilterKey();
		FilterData data = new FilterData();
		StringBuilder buff = new StringBuilder();
		
		try {
			String read;
			while (errorCount < stopAt) {
				read = in.readLine();
				if (read == null)
					break;
				line++;
				int field = 1;
				showImportRecord(line);
				
				if (!test && line > 10) {
					stopAt = (int)(0.1 * line) + 1;
				}
				else if (testOnly) {
					stopAt = line + 1;
				}

				try {
					switch (importFormat) {
					case 0: case 2: // CSV and Quote CSV
						buff.setLength(0);
						buff.append(read);
						key.setName(Util.csvGetField(buff));
						field++;
						data.setLimitBy(Integer.parseInt(
							Util.csvGetField(buff).trim()));
						field++;
						for (int i = 0; i < 10; i++) {
							data.setField(Short.parseShort(
								Util.csvGetField(buff).trim()), i);
							field++;
							data.setLogical(Integer.parseInt(
								Util.csvGetField(buff).trim()), i);
							field++;
							// The CSV condition value is trimmed, while the fixed and tab branches
							// keep any padding.
							data.setValue(Util.csvGetField(buff).trim(), i);
							field++;
							data.setConnector(Short.parseShort(
								Util.csvGetField(buff).trim()), i);
							field++;
						}
						break;
					case 1: // fixed format;
						key.setName(read.substring(0, 19));
						field++;
						data.setLimitBy(Integer.parseInt(
								read.substring(20, 30).trim()));
						field++;
						int s;
						// The name takes columns 0-18 and the limit 20-29. e = 30 is the next
						// separator, and each condition advances 87 columns (6 + 11 + 64 + 6), so
						// ten conditions need a line of at least 900 characters.
						int e = 30;
						for (int i = 0; i < 10; i++) {
							s = e + 1; e += 6;
							data.setField(Short.parseShort(
								read.substring(s, e).trim()), i);
							field++;
							s = e + 1; e += 11;
							data.setLogical(
								Integer.parseInt(read.substring(s, e).trim()), i);
							field++;
							s = e + 1; e += 64;
							data.setValue(read.substring(s, e), i);
							field++;
							s = e + 1; e += 6;
							data.setConnector(Short.parseShort(
								read.substring(s, e).trim()), i);
							field++;
						}
						break;
					case 3: //tab delimited
						String items[] = read.split("\t");
						key.setName(items[field-1]);
						field++;
						data.setLimitBy(
								Integer.parseInt(items[field-1].trim()));
						field++;
						for (int i = 0; i < 10; i++) {
							data.setField(Short.parseShort(
								items[field-1].trim()), i);
							field++;
							data.setLogical(Integer.parseInt(
								items[field-1].trim()), i);
							field++;
							data.setValue(items[field-1], i);
							field++;
							data.setConnector(Short.parseShort(
								items[field-1].trim()), i);
							field++;
						}
						break;
					}
					if (!test) {
						// The real pass writes to table 15, the Filter item's number.
						if (!writeRecord(15, key, data)) {
							errorCount++;
							appendImportError(line);
						}
					}
					else {
						// Sampled values are not trimmed, and every sample line ends with a comma
						// before the newline.
						sampling.append(key.getName()+",");
						sampling.append(data.getLimitBy()+",");
						for (int i = 0; i < 10; i++) {
							sampling.append(data.getField(i)+",");
							sampling.append(data.getLogical(i)+",");
							sampling.append(data.getValue(i)+",");
							sampling.append(data.getConnector(i)+",");
						}
						sampling.append("\n");
						if (testOnly) {
							continue;
						}
						if (line == 10) {
							break;
						}
					}
				} catch (NumberFormatException ne) {
					errorCount++;
					appendNumberFormatError(line, field);
					if (!test) continue;
					if (!testOnly && line >= 10)
					break;
				} catch (StringIndexOutOfBoundsException se) {
					errorCount++;
					appendRecordFormatError(line,field);
					if (!test) continue;
					if (!testOnly && line >= 10) break;
				} catch (Exception e) {
					System.err.println("(ImportData:filter):");
					e.printStackTrace();
				}
			}
			showImportResults(test, line, errorCount);
		} catch (IOException e) {
			appendAbortError(line);
		} catch (Exception e) {
			System.err.println("(ImportData:filter):");
			e.printStackTrace();
		}
	}

	/**
	 * Parses inventory movements: a time and material code key, then type, amount and inventory
	 * level. CSV and tab rows have five fields. The fixed columns are 0-18, 20-38, 40-44, 46-64
	 * and 66-84.
	 */
	private void inventory(BufferedReader in, boolean test) {
		boolean testOnly = testOnlyCheckbox.isSelected();
		int stopAt = 11;
		int errorCount = 0;
		int line = 0;
		InventoryKey key = new InventoryKey();
		InventoryData data = new InventoryData();
		StringBuilder buff = new StringBuilder();
		
		try {
			String read;
			while (errorCount < stopAt) {
				read = in.readLine();
				if (read == null)
					break;
				line++;
				int field = 1;
				showImportRecord(line);
				if (!test && line > 10) {
					stopAt = (int)(0.1 * line) + 1;
				}
				else if (testOnly) {
					stopAt = line + 1;
				}

				try {
					switch (importFormat) {
					case 0: case 2: // CSV and Quote CSV
						buff.setLength(0);
						buff.append(read);
						key.setTime(Long.parseLong(
							Util.csvGetField(buff).trim()));
						field++;
						key.setMatCode(Util.csvGetField(buff));
						field++;
						data.setType(Short.parseShort(
							Util.csvGetField(buff).trim()));
						field++;
						data.setAmount(Long.parseLong(
							Util.csvGetField(buff).trim()));
						field++;
						data.setInventoryLevel(Long.parseLong(
						Util.csvGetField(buff).trim()));
						field++;
						break;
					case 1: // fixed format;
						key.setTime(	
							Long.parseLong(read.substring(0, 19).trim()));
						field++;
						key.setMatCode(read.substring(20, 39));
						field++;
						data.setType(
							Short.parseShort(read.substring(40, 45).trim()));
						field++;
						data.setAmount(
							Long.parseLong(read.substring(46, 65).trim()));
						field++;
						data.setInventoryLevel(
							Long.parseLong(read.substring(66, 85).trim()));
						field++;
						break;
					case 3: //tab delimited
						String items[] = read.split("\t");
						key.setTime(Long.parseLong(items[field-1].trim()));
						field++;
						// Only the tab branch trims the material code; CSV and fixed keep it as
						// read.
						key.setMatCode(items[field-1].trim());
						field++;
						data.setType(Short.parseShort(items[field-1].trim()));
						field++;
						data.setAmount(Long.parseLong(items[field-1].trim()));
						field++;
						data.setInventoryLevel(
							Long.parseLong(items[field-1].trim()));
						field++;
						break;
					}
					if (!test) {
						// The real pass writes to table 16, the Inventory item's number.
						if (!writeRecord(16, key, data)) {
							errorCount++;
							appendImportError(line);
						}
					}
					else {
						sampling.append(key.getTime()+",");
						sampling.append(key.getMatCode()+",");
						sampling.append(data.getType()+",");
						sampling.append(data.getAmount()+",");
						sampling.append(data.getInventoryLevel()+"\n");
						if (testOnly) {
							continue;
						}
						if (line == 10) {
							break;
						}
					}
				} catch (NumberFormatException ne) {
					errorCount++;
					appendNumberFormatError(line, field);
					if (!test) continue;
					if (!testOnly && line >= 10)
					break;
				} catch (StringIndexOutOfBoundsException se) {
					errorCount++;
					appendRecordFormatError(line,field);
					if (!test) continue;
					if (!testOnly && line >= 10) break;
				} catch (Exception e) {
					System.err.println("(ImportData:inventory):");
					e.printStackTrace();
				}
			}
			showImportResults(test, line, errorCount);
		} catch (IOException e) {
			appendAbortError(line);
		} catch (Exception e) {
			System.err.println("(ImportData:inventory):");
			e.printStackTrace();
		}
	}
	
	/**
	 * Imports Language entries from CSV rows of language, group, item and word, whatever format is
	 * selected. There is no test mode, so every parsed row is written at once. stopAt never
	 * changes from 11, so the eleventh error ends the loop. Numbers are not trimmed, so a space
	 * beside a value is a number format error.
	 */
	private void language(BufferedReader in) {
		boolean update = updateCheckbox.isSelected();
		int stopAt = 11;
		int errorCount = 0;
		int line = 0;
		LanguageData data = new LanguageData();
		LanguageKey key = new LanguageKey();
		StringBuilder buff = new StringBuilder();
		
		try {
			String read; int field;
			G2Client client;
			while (errorCount < stopAt) {
				read = in.readLine();
				if (read == null)
					break;
				line++;
				showImportRecord(line);
				buff.setLength(0);
				buff.append(read);
				field = 1;
				try {
					key.setLanguage(Short.parseShort(
						Util.csvGetField(buff)));
					field++;
					short group = Short.parseShort(
						Util.csvGetField(buff));
					field++;
					key.setGroup(group);
					key.setItem(Short.parseShort(Util.csvGetField(buff)));
					field++;
					data.setWord(Util.csvGetField(buff));
					field++;
					
					// Groups that LanguageEdit.isRemoteGroup accepts go to the server as table 9
					// through writeRecord. All others are written through G2Client.localRequest
					// against table 10002, with the same WRITE or ADD choice as writeRecord.
					if (LanguageEdit.isRemoteGroup(group)) {
						if (!writeRecord(9, key, data)) {
							// A failed write replaces the sampling text, so only the last failing
							// line stays visible.
							errorCount++;
							sampling.setText("Error adding file record " +
								line + " to database.");
						}
						continue;
					}
					client = G2Client.get();
					if (update) {
						if (client.localRequest(
							10002,
							DatabaseMethod.WRITE, key, data, false) == 0) {
						}
						else {
							errorCount++;
							sampling.setText("Error adding file record " +
									line + " to database.");
						}
					} else {
						int result = client.localRequest(
								10002,
								DatabaseMethod.ADD, key, data, false);
						// As in writeRecord's ADD path, -3 is accepted alongside 0.
						if (result == -3
							|| result == 0) {
						}
						else {
							errorCount++;
							sampling.setText("Error adding file record " +
									line + " to database.");
						}
					}
				} catch (NumberFormatException e) {
					errorCount++;
					sampling.append("ERROR: line " + line + ", field "
						+ field + "-->Number format error.\n");
				} catch (StringIndexOutOfBoundsException e) {
					errorCount++;
					sampling.append("ERROR: line " + line + ", field "
						+ field + "-->Incorrect field delimiter, or wrong # of fields.\n");
				} catch (Exception e) {
					System.err.println("(ImportData:lines):");
					e.printStackTrace();
				}
			}
			// Applies the same 10% rule as showImportResults, with fixed English text instead of
			// getMsg lookups.
			if (line > 10 && (double) errorCount / line > 0.1) {
				statusLabel.setText("Errors exceed 10% of records. Import aborted.");
			}
			else {
				statusLabel.setText("Import completed with " + errorCount + " error(s).");
			}
			label1.setText("");
			label2.setText("");
		} catch (IOException e) {
			sampling.append("ERROR: line " + line + "-->IO error.  Abort.\n");
		} catch (Exception e) {
			System.err.println("(ImportData:lines:");
			e.printStackTrace();
		}
	}

	/**
	 * Parses line recipes: a name key, a description, and twelve slots pairing a blender id with a
	 * recipe name. A CSV row has 2 + 12×2 = 26 fields. The fixed format uses name 0-18,
	 * description 20-98 and 26-column slots from column 100, so it needs 411 characters.
	 */
	private void lineRecipe(BufferedReader in, boolean test) {
		boolean testOnly = testOnlyCheckbox.isSelected();
		int stopAt = 11;
		int errorCount = 0;
		int line = 0;
		LineRecipeKey key = new LineRecipeKey();
		LineRecipeData data = new LineRecipeData();
		StringBuilder buff = new StringBuilder();
		
		try {
			String read;
			while (errorCount < stopAt) {
				read = in.readLine();
				if (read == null)
					break;
				line++;
				int field = 1;
				showImportRecord(line);
				if (!test && line > 10) {
					stopAt = (int)(0.1 * line) + 1;
				}
				else if (testOnly) {
					stopAt = line + 1;
				}
				try {
					switch (importFormat) {
					case 0: case 2: // CSV and Quote CSV
						buff.setLength(0);
						buff.append(read);
						key.setName(Util.csvGetField(buff));
						field++;
						data.setDesc(Util.csvGetField(buff));
						field++;
						for (int i = 0; i < 12; i++) {
							// The blender id is trimmed before parsing, and the recipe name is
							// kept as read.
							data.setBlenderId(Short.parseShort(Util.csvGetField(buff).trim()), i);
							field ++;
							data.setRecipeName(Util.csvGetField(buff), i);
							field++;
						}
						break;
					case 1: // fixed format;
						key.setName(read.substring(0, 19));
						field++;
						data.setDesc(read.substring(20, 99));
						field++;
						int s;
						int e = 99;
						for (int i = 0; i < 12; i++) {
							s = e + 1; e += 6;
							data.setBlenderId(Short.parseShort(
								read.substring(s, e).trim()), i);
							field++;
							s = e + 1; e += 20;
							data.setRecipeName(read.substring(s, e), i);
							field++;
						}
						break;
					case 3: //tab delimited
						String items[] = read.split("\t");
						key.setName(items[field-1]);
						field++;
						data.setDesc(items[field-1]);
						field++;
						// The tab branch fills slots 0 to 10 in the loop and slot 11 after it,
						// which reads the same fields as a twelve-step loop.
						for (int i = 0; i < 11; i++) {
							data.setBlenderId(Short.parseShort(
								items[field-1].trim()), i);
							field++;
							data.setRecipeName(items[field-1], i);
							field++;
						}
						data.setBlenderId(
								Short.parseShort(items[field-1].trim()), 11);
						field++;
						data.setRecipeName(items[field-1], 11);
						field++;
							break;
					}
					if (!test) {
						// The real pass writes to table 4, the Line Recipes item's number.
						if (!writeRecord(4, key, data)) {
							errorCount++;
							appendImportError(line);
						}
					}
					else {
						sampling.append(key.getName().trim()+",");
						sampling.append(data.getDesc().trim()+",");
						// The sample mirrors the tab reading: eleven slots followed by a comma,
						// then slot 11 ending the line.
						for (int i = 0; i < 11; i++) {
							sampling.append(data.getBlenderId(i)+",");
							sampling.append(data.getRecipeName(i).trim()+",");
						}
						sampling.append(data.getBlenderId(11)+",");
						sampling.append(data.getRecipeName(11).trim()+"\n");
						if (testOnly) {
							continue;
						}
						if (line == 10) {
							break;
						}
					}
				} catch (NumberFormatException ne) {
					errorCount++;
					appendNumberFormatError(line, field);
					if (!test) continue;
					if (!testOnly && line >= 10)
					break;
				} catch (StringIndexOutOfBoundsException se) {
					errorCount++;
					appendRecordFormatError(line,field);
					if (!test) continue;
					if (!testOnly && line >= 10) break;
				} catch (Exception ex) {
					System.err.println("(ImportData:lineRecipe):");
					ex.printStackTrace();
				}
			}
			showImportResults(test, line, errorCount);
		} catch (IOException e) {
			appendAbortError(line);
		} catch (Exception e) {
			System.err.println("(ImportData:lineRecipe):");
			e.printStackTrace();
		}
	}

	/**
	 * Parses production lines: a name key, a description, twelve blender ids, three rules,
	 * specific gravity and width type. CSV and tab rows have 2 + 12 + 3 + 2 = 19 fields. In the
	 * real pass, a line is written only when each listed blender exists on the server and names
	 * this line in its tag value 5.
	 */
	private void lines(BufferedReader in, boolean test) {
		boolean testOnly = testOnlyCheckbox.isSelected();
		int stopAt = 11;
		int errorCount = 0;
		int line = 0;
		LineData data = new LineData();
		LineKey key = new LineKey();
		StringBuilder buff = new StringBuilder();
		
		try {
			String read;
			while (errorCount < stopAt) {
				read = in.readLine();
				if (read == null)
					break;
				line++;
				int field = 1;
				showImportRecord(line);
				if (!test && line > 10) {
					stopAt = (int)(0.1 * line) + 1;
				}
				else if (testOnly) {
					stopAt = line + 1;
				}
				try {
					switch (importFormat) {
					case 0: case 2: // CSV and Quote CSV
						buff.setLength(0);
						buff.append(read);
						key.setName(Util.csvGetField(buff));
						field++;
						data.setDesc(Util.csvGetField(buff));
						field++;
						for (int i = 0; i < 12; i++) {
							data.setId(Short.parseShort(Util.csvGetField(buff).trim()), i);
							field++;
						}
						for (int i = 0; i < 3; i++) {
							data.setRule(Integer.parseInt(Util.csvGetField(buff).trim()), i);
							field++;
						}
						data.setSpecificGravity(Byte.parseByte(Util.csvGetField(buff).trim()));
						field++;
						data.setWidthType(Byte.parseByte(Util.csvGetField(buff).trim()));
						field++;
						break;
					case 1: // fixed format;
						key.setName(read.substring(0, 19));
						field++;
						data.setDesc(read.substring(20, 99));
						field++;
						// e = 99 ends the description. Twelve 6-column ids bring it to 171 and
						// three 11-column rules to 204, so gravity at 205-208 and width at 209-212
						// follow directly. These two reads do not advance field.
						int s;
						int e = 99;
						for (int i = 0; i < 12; i++) {
							s = e + 1; e += 6;
							data.setId(Short.parseShort(
								read.substring(s, e).trim()), i);
							field++;
						}
						for (int i = 0; i < 3; i++) {
							s = e + 1; e += 11;
							data.setRule(Integer.parseInt(
								read.substring(s, e).trim()), i);
							field++;
						}
						data.setSpecificGravity(Byte.parseByte(
							read.substring(205, 209).trim()));
						data.setWidthType(Byte.parseByte(
							read.substring(209, 213).trim()));
						break;
					case 3: //tab delimited
						String values[] = read.split("\t");
						key.setName(values[field-1]);
						field++;
						data.setDesc(values[field-1]);
						field++;
						for (int i = 0; i < 12; i++) {
							data.setId(Short.parseShort(
								values[field-1].trim()), i);
							field++;
						}
						for (int i = 0; i < 3; i++) {
							// Tab rules are parsed as bytes, so each must lie in -128 to 127,
							// while CSV and fixed rules accept any int.
							data.setRule(Byte.parseByte(
								values[field-1].trim()), i);
							field++;
						}
						data.setSpecificGravity(Byte.parseByte(
							values[field-1].trim()));
						field++;
						data.setWidthType(Byte.parseByte(
							values[field-1].trim()));
						field++;
						break;
					}
					if (!test) {
						// Checks blenders in slot order and stops at the first zero id. For ids 3,
						// 7, 0, blender 3 is fetched, then 7, and the zero in slot 2 ends the
						// loop. After slot 11, the ternary supplies 0.
						int arrayLength = 12;
						boolean valid = true;
						BlenderKey bKey = new BlenderKey();
						BlenderData bData = new BlenderData();
						RemoteRecord rec;
						short input = data.getId(0);
						// every blender of the line must exist and belong to this line
						for (int i = 1;
							input != 0 && i <= arrayLength; i++) {
							bKey.setId(input);
							// GET fetches the blender by id. On success bKey and bData are
							// replaced by the returned objects, which the next lookup reuses.
							rec = remoteServer.remoteRequest(clientId,
								0,
								DatabaseMethod.GET, bKey, bData);
							if (rec.result == 0) {
								bKey = (BlenderKey)rec.key;
								bData = (BlenderData)rec.data;
								// The blender's tag value 5 must equal the line name, both
								// trimmed. Each mismatching or missing blender adds its own error,
								// so one line can add several.
								if (!bData.getTagValue(5).trim().equals(key.getName().trim())) {
									valid = false;
									errorCount++;
									sampling.append("Blender is not part of the line:"
										+ bKey.getId() + ". " + getMsg("Error adding following file record(s) to database :")
											+ key.getName() + "\n");
								}
							}
							else {
								valid = false;								
								errorCount++;
								sampling.append("Blender dose not exist: "
									+ bKey.getId() + ". " + getMsg("Error adding following file record(s) to database :")
    									 + key.getName() + "\n");
							}
							input = i < arrayLength ? data.getId(i) : 0;
						}
						// The record is written to table 3 only when every listed blender passed;
						// a line that failed the check is not written and gets no further error.
						if (valid && !writeRecord(3, key, data)) {
							errorCount++;
							appendImportError(line);
						}
					}
					else {
						sampling.append(key.getName().trim()+",");
						sampling.append(data.getDesc().trim()+",");
						for (int i = 0; i < 11; i++) {
							sampling.append(data.getId(i)+",");
						}
						sampling.append(data.getId(11)+"\n");
						if (testOnly) {
							continue;
						}
						if (line == 10) {
							break;
						}
					}
				} catch (NumberFormatException ne) {
					errorCount++;
					appendNumberFormatError(line, field);
					if (!test) continue;
					if (!testOnly && line >= 10)
					break;
				} catch (StringIndexOutOfBoundsException se) {
					errorCount++;
					appendRecordFormatError(line,field);
					if (!test) continue;
					if (!testOnly && line >= 10) break;
				} catch (Exception ex) {
					System.err.println("(ImportData:lines):");
					ex.printStackTrace();
				}
			}
			showImportResults(test, line, errorCount);
		} catch (IOException e) {
			appendAbortError(line);
		} catch (Exception e) {
			System.err.println("(ImportData:lines:");
			e.printStackTrace();
		}
	}
	
	/**
	 * A materials CSV line has 31 fields: 7 general ones, 3 groups of 4 supplier fields, then 12
	 * ordering and lateness fields. Exports add the specific gravity as a 32nd; a line without it
	 * imports with 0.
	 */
	private void materials(BufferedReader in, boolean test) {
		boolean testOnly = testOnlyCheckbox.isSelected();
		int stopAt = 11;
		int errorCount = 0;
		int line = 0;
		GeneralMaterialKey key = new GeneralMaterialKey();
		GeneralMaterialData data = new GeneralMaterialData();
		StringBuilder buff = new StringBuilder();
		
		try {
			String read;
			while (errorCount < stopAt) {
				read = in.readLine();
				if (read == null)
					break;
				line++;
				int field = 1;
				showImportRecord(line);
				if (!test && line > 10) {
					stopAt = (int)(0.1 * line) + 1;
				}
				else if (testOnly) {
					stopAt = line + 1;
				}
				try {
					switch (importFormat) {
					case 0: case 2: // CSV and Quote CSV
						buff.setLength(0);
						buff.append(read);
						key.setCode(Util.csvGetField(buff));
						field++;
						data.setDesc(Util.csvGetField(buff));
						field++;
						data.setSupplier(Util.csvGetField(buff));
						field++;
						// Cost, quantity on hand and the order quantities and prices are parsed as
						// long; times and lateness values must fit in an int.
						data.setCost(Long.parseLong(Util.csvGetField(buff).trim()));
						field++;
						data.setType(MaterialType.valueOf(Byte.parseByte(
								Util.csvGetField(buff).trim())));
						field++;
						data.setQoh(Long.parseLong(Util.csvGetField(buff).trim()));
						field++;
						data.setMinStockLevel(Integer.parseInt(Util.csvGetField(buff).trim()));
						field++;
						for (int i = 0; i < 3; i++) {
							data.setSupplier(Util.csvGetField(buff), i);
							field++;
							data.setLeadTime(Integer.parseInt(Util.csvGetField(buff).trim()), i);
							field++;
							data.setShipTime(Integer.parseInt(Util.csvGetField(buff).trim()), i);
							field++;
							data.setEmergencyShipTime(Integer.parseInt(Util.csvGetField(buff).trim()), i);
							field++;
						}
						data.setAveUsageRate(Long.parseLong(Util.csvGetField(buff).trim()));
						field++;
						data.setNormalOrderQty(Long.parseLong(Util.csvGetField(buff).trim()));
						field++;
						data.setNormalOrderQtyPrice(Long.parseLong(Util.csvGetField(buff).trim()));
						field++;
						data.setBestPriceQty(Long.parseLong(Util.csvGetField(buff).trim()));
						field++;
						data.setBestPriceQtyPrice(Long.parseLong(Util.csvGetField(buff).trim()));
						field++;
						data.setMinSupplierAcceptedQty(Long.parseLong(Util.csvGetField(buff).trim()));
						field++;
						data.setMinSupplierAcceptedQtyPrice(Long.parseLong(Util.csvGetField(buff).trim()));
						field++;
						data.setAutoOrder(Boolean.parseBoolean(Util.csvGetField(buff).trim()));
						field++;
						data.setAckLate(Integer.parseInt(Util.csvGetField(buff).trim()));
						field++;
						data.setShipLate(Integer.parseInt(Util.csvGetField(buff).trim()));
						field++;
						data.setRecievedLate(Integer.parseInt(Util.csvGetField(buff).trim()));
						field++;
						data.setAdvanceNotice(Integer.parseInt(Util.csvGetField(buff).trim()));
						field++;
						// An empty 32nd field also imports as 0. Any other text there must parse
						// as an int or the line counts a number format error.
						String gravity = Util.csvGetField(buff).trim();
						data.setSpecificGravity(gravity.isEmpty() ? 0 : Integer.parseInt(gravity));
						break;
					// Fixed columns: code 0-18, description 20-98, supplier 100-138, cost 140-158,
					// type 160-162, on-hand 164-182, minimum stock 184-193.
					case 1: // fixed format;
						key.setCode(read.substring(0, 19));
						field++;
						data.setDesc(read.substring(20, 99));
						field++;
						data.setSupplier(read.substring(100,139));
						field++;
						data.setCost(Long.parseLong(read.substring(140,159).trim()));
						field++;
						data.setType(MaterialType.valueOf(Byte.parseByte(read.substring(160,163).trim())));
						field++;
						data.setQoh(Long.parseLong(read.substring(164,183).trim()));
						field++;
						data.setMinStockLevel(Integer.parseInt(read.substring(184,194).trim()));
						field++;
						// e = 194 is the separator after minimum stock. Three supplier groups of
						// 73 columns (40 + 11 + 11 + 11) bring it to 413, which is why the
						// following reads start at the fixed column 414.
						int s; int e = 194;
						field++;
						for (int i = 0; i < 3; i++) {
							s = e + 1; e += 40;
							// Fixed supplier names are trimmed, while CSV and tab keep them as
							// read.
							data.setSupplier(read.substring(s,e).trim(), i);
							field++;
							s = e + 1; e += 11;
							data.setLeadTime(Integer.parseInt(read.substring(s, e).trim()), i);
							field++;
							s = e + 1; e += 11;
							data.setShipTime(Integer.parseInt(read.substring(s, e).trim()), i);
							field++;
							s = e + 1; e += 11;
							data.setEmergencyShipTime(Integer.parseInt(read.substring(s, e).trim()), i);
							field++;
						}
						data.setAveUsageRate(Long.parseLong(read.substring(414,433).trim()));
						field++;
						data.setNormalOrderQty(Long.parseLong(read.substring(434,453).trim()));
						field++;
						data.setNormalOrderQtyPrice(Long.parseLong(read.substring(454,473).trim()));
						field++;
						data.setBestPriceQty(Long.parseLong(read.substring(474,493).trim()));
						field++;
						data.setBestPriceQtyPrice(Long.parseLong(read.substring(494,513).trim()));
						field++;
						data.setMinSupplierAcceptedQty(Long.parseLong(read.substring(514,533).trim()));
						field++;
						data.setMinSupplierAcceptedQtyPrice(Long.parseLong(read.substring(534,553).trim()));
						field++;
						data.setAutoOrder(Boolean.parseBoolean(read.substring(554,560).trim()));
						field++;
						data.setAckLate(Integer.parseInt(read.substring(561,571).trim()));
						field++;
						data.setShipLate(Integer.parseInt(read.substring(572,582).trim()));
						field++;
						data.setRecievedLate(Integer.parseInt(read.substring(583,593).trim()));
						field++;
						// Advance notice ends the line in older files; exports follow it with the
						// specific gravity from column 605.
						data.setAdvanceNotice(Integer.parseInt(read.substring(594, Math.min(read.length(), 604)).trim()));
						field++;
						data.setSpecificGravity(read.length() > 605 ? Integer.parseInt(read.substring(605).trim()) : 0);
						break;
					case 3: //tab delimited
						String items[] = read.split("\t");
						key.setCode(items[field-1]);
						field++;
						data.setDesc(items[field-1]);
						field++;
						data.setSupplier(items[field-1]);
						field++;
						data.setCost(Long.parseLong(items[field-1].trim()));
						field++;
						data.setType(MaterialType.valueOf(Byte.parseByte(
							items[field-1].trim())));
						field++;
						data.setQoh(Long.parseLong(items[field-1].trim()));
						field++;
						data.setMinStockLevel(Integer.parseInt(items[field-1].trim()));
						field++;
						for (int i = 0; i < 3; i++) {
							data.setSupplier(items[field-1], i);
							field++;
							data.setLeadTime(Integer.parseInt(items[field-1].trim()), i);
							field++;
							data.setShipTime(Integer.parseInt(items[field-1].trim()), i);
							field++;
							data.setEmergencyShipTime(Integer.parseInt(items[field-1].trim()), i);
							field++;
						}
						data.setAveUsageRate(Long.parseLong(items[field-1].trim()));
						field++;
						data.setNormalOrderQty(Long.parseLong(items[field-1].trim()));
						field++;
						data.setNormalOrderQtyPrice(Long.parseLong(items[field-1].trim()));
						field++;
						data.setBestPriceQty(Long.parseLong(items[field-1].trim()));
						field++;
						data.setBestPriceQtyPrice(Long.parseLong(items[field-1].trim()));
						field++;
						data.setMinSupplierAcceptedQty(Long.parseLong(items[field-1].trim()));
						field++;
						data.setMinSupplierAcceptedQtyPrice(Long.parseLong(items[field-1].trim()));
						field++;
						data.setAutoOrder(Boolean.parseBoolean(items[field-1].trim()));
						field++;
						data.setAckLate(Integer.parseInt(items[field-1].trim()));
						field++;
						data.setShipLate(Integer.parseInt(items[field-1].trim()));
						field++;
						data.setRecievedLate(Integer.parseInt(items[field-1].trim()));
						field++;
						data.setAdvanceNotice(Integer.parseInt(items[field-1].trim()));
						field++;
						// field is 32 here, so the gravity is read only when split produced a 32nd
						// item. Because split drops trailing empty items, an empty last field also
						// gives 0.
						data.setSpecificGravity(items.length >= field ? Integer.parseInt(items[field-1].trim()) : 0);
						break;
					}
					if (!test) {
						// The real pass writes to table 2, the Materials item's number.
						if (!writeRecord(2, key, data)) {
							errorCount++;
							appendImportError(line);
						}
					}
					else {
						// The sample ends at the advance notice, so a parsed specific gravity does
						// not appear in it.
						sampling.append(key.getCode()+",");
						sampling.append(data.getDesc().trim()+",");
						sampling.append(data.getSupplier().trim()+",");
						sampling.append(data.getCost()+",");
						sampling.append(data.getType()+",");
						sampling.append(data.getQoh()+",");
						sampling.append(data.getMinStockLevel()+",");
						for (int i = 0; i < 3; i++) {
							sampling.append(data.getSupplier(i).trim()+",");
							sampling.append(data.getLeadTime(i)+",");
							sampling.append(data.getShipTime(i)+",");
							sampling.append(data.getEmergencyShipTime(i)+",");
						}
						sampling.append(data.getAveUsageRate()+",");
						sampling.append(data.getNormalOrderQty()+",");
						sampling.append(data.getNormalOrderQtyPrice()+",");
						sampling.append(data.getBestPriceQty()+",");
						sampling.append(data.getBestPriceQtyPrice()+",");
						sampling.append(data.getMinSupplierAcceptedQty()+",");
						sampling.append(data.getMinSupplierAcceptedQtyPrice()+",");
						sampling.append(data.getAutoOrder()+",");
						sampling.append(data.getAckLate()+",");
						sampling.append(data.getShipLate()+",");
						sampling.append(data.getRecievedLate()+",");
						sampling.append(data.getAdvanceNotice()+"\n");
						if (testOnly) {
							continue;
						}
						if (line == 10) {
							break;
						}
					}
				} catch (NumberFormatException ne) {
					errorCount++;
					appendNumberFormatError(line, field);
					if (!test) continue;
					if (!testOnly && line >= 10)
					break;
				} catch (StringIndexOutOfBoundsException se) {
					errorCount++;
					appendRecordFormatError(line,field);
					if (!test) continue;
					if (!testOnly && line >= 10) break;
				} catch (Exception ex) {
					System.err.println("(ImportData:materials):");
					ex.printStackTrace();
				}
			}
			showImportResults(test, line, errorCount);
		} catch (IOException e) {
			appendAbortError(line);
		} catch (Exception e) {
			System.err.println("(ImportData:materials):");
			e.printStackTrace();
		}
	}

	/**
	 * Parses material usage records: id, material code, tag type and start time form the key, and
	 * stop time, usage and tag value form the data. Rows have seven fields. The fixed columns are
	 * 0-4, 6-24, 26-30, 32-50, 52-70, 72-90, and 92 to the line end.
	 */
	private void materialUsage(BufferedReader in, boolean test) {
		// update only picks the wording of the failure message; writeRecord reads the check box
		// itself to choose WRITE or ADD.
		boolean update = updateCheckbox.isSelected();
		boolean testOnly = testOnlyCheckbox.isSelected();
		int stopAt = 11;
		int errorCount = 0;
		int line = 0;
		MaterialUsageKey key = new MaterialUsageKey();
		MaterialUsageData data = new MaterialUsageData();
		StringBuilder buff = new StringBuilder();
		
		try {
			String read;
			while (errorCount < stopAt) {
				read = in.readLine();
				if (read == null)
					break;
				line++;
				int field = 1;
				showImportRecord(line);
				if (!test && line > 10) {
					stopAt = (int)(0.1 * line) + 1;
				}
				else if (testOnly) {
					stopAt = line + 1;
				}
				try {
					switch (importFormat) {
					case 0: case 2: // CSV and Quote CSV
						buff.setLength(0);
						buff.append(read);
						key.setId(Short.parseShort(
							Util.csvGetField(buff).trim()));
						field++;
						key.setMatCode(Util.csvGetField(buff));
						field++;
						key.setTagType(Short.parseShort(
							Util.csvGetField(buff).trim()));
						field++;
						key.setStartTime(Long.parseLong(
						Util.csvGetField(buff).trim()));
						field++;
						data.setStopTime(Long.parseLong(
						Util.csvGetField(buff).trim()));
						field++;
						data.setMatUsage(Long.parseLong(
						Util.csvGetField(buff).trim()));
						field++;
						data.setTagValue(Util.csvGetField(buff));
						field++;
						break;
					case 1: // fixed format;
							key.setId(Short.parseShort(read.substring(0, 5).trim()));
							field++;
							key.setMatCode(read.substring(6, 25));
							field++;
							key.setTagType(Short.parseShort(read.substring(26, 31).trim()));
							field++;
							key.setStartTime(Long.parseLong(
								read.substring(32, 51).trim()));
							field++;
							data.setStopTime(Long.parseLong(
								read.substring(52, 71).trim()));
							field++;
							data.setMatUsage(Long.parseLong(
								read.substring(72, 91).trim()));
							field++;
							data.setTagValue(read.substring(92));
							field++;
						break;
					case 3: //tab delimited
						String items[] = read.split("\t");
						key.setId(Short.parseShort(items[field-1].trim()));
						field++;
						key.setMatCode(items[field-1]);
						field++;
						key.setTagType(Short.parseShort(items[field-1].trim()));
						field++;
						key.setStartTime(Long.parseLong(items[field-1].trim()));
						field++;
						data.setStopTime(Long.parseLong(items[field-1].trim()));
						field++;
						data.setMatUsage(Long.parseLong(items[field-1].trim()));
						field++;
						data.setTagValue(items[field-1]);
						field++;
						break;
					}
					if (!test) {
						// The real pass writes to table 5, the Material Usage item's number. The
						// failure text is appended without a newline, so consecutive failures run
						// together on one line.
						if (!writeRecord(5, key, data)) {
							errorCount++;
							if (update) {
								sampling.append(getMsg("Error updating following file record(s) to databse :")
									+ " " + line);
							}
							else {
								sampling.append(getMsg("Error adding following file record(s) to database :")
									+ " " + line);
							}
						}
					}
					else {
						buff.setLength(0);
						buff.append(key.getId()).append(',');
						buff.append(key.getMatCode().trim()).append(',');
						buff.append(key.getTagType()).append(',');
						buff.append(key.getStartTime()).append(',');
						buff.append(data.getStopTime()).append(',');
						buff.append(data.getMatUsage()).append(',');
						buff.append(data.getTagValue().trim()).append('\n');
						sampling.append(buff.toString());
						if (testOnly) {
							continue;
						}
						if (line == 10) {
							break;
						}
					}
				} catch (NumberFormatException e) {
					errorCount++;
					appendNumberFormatError(line, field);
					if (!test) continue;
					if (!testOnly && line >= 10)
					break;
				} catch (StringIndexOutOfBoundsException e) {
					errorCount++;
					appendRecordFormatError(line,field);
					if (!test) continue;
					if (!testOnly && line >= 10) break;
				} catch (Exception ex) {
					System.err.println("(ImportData:materialUsage):");
					ex.printStackTrace();
				}
			}
			showImportResults(test, line, errorCount);
		} catch (IOException e) {
			appendAbortError(line);
		} catch (Exception e) {
			System.err.println("(ImportData:materialUsage):");
			e.printStackTrace();
		}
	}

	/**
	 * Parses retrieval times: a short time key and a description. The time must fit in -32768 to
	 * 32767. Fixed rows hold the time in columns 0-4 and the description from column 6 to the end.
	 * Tab rows use the first two items.
	 */
	private void retrievalTimes(BufferedReader in, boolean test) {
		boolean testOnly = testOnlyCheckbox.isSelected();
		int stopAt = 11;
		int errorCount = 0;
		int line = 0;
		RetrievalTimeKey key = new RetrievalTimeKey();
		RetrievalTimeData data = new RetrievalTimeData();
		StringBuilder buff = new StringBuilder();
		
		try {
			String read;
			while (errorCount < stopAt) {
				read = in.readLine();
				if (read == null)
					break;
				line++;
				int field = 1;
				showImportRecord(line);
				if (!test && line > 10) {
					stopAt = (int)(0.1 * line) + 1;
				}
				else if (testOnly) {
					stopAt = line + 1;
				}
				try {
					switch (importFormat) {
					case 0: case 2: // CSV and Quote CSV
						buff.setLength(0);
						buff.append(read);
						key.setTime(Short.parseShort(
							Util.csvGetField(buff).trim()));
						field++;
						data.setDesc(Util.csvGetField(buff));
						field++;
						break;
					case 1: // fixed format;
						key.setTime(Short.parseShort(
								read.substring(0, 5).trim()));
						field++;
						data.setDesc(read.substring(6));
						break;
					case 3: //tab delimited
						String items[] = read.split("\t");
						key.setTime(Short.parseShort(
							items[field-1].trim()));
						field++;
						data.setDesc(items[field-1]);
						break;
					}

					if (!test) {
						// The real pass writes to table 6, the Retrieval Times item's number.
						if (!writeRecord(6, key, data)) {
							errorCount++;
							appendImportError(line);
						}
					}
					else {
						buff.setLength(0);
						buff.append(key.getTime()).append(',');
						buff.append(data.getDesc().trim()).append('\n');
						sampling.append(buff.toString());
						if (testOnly) {
							continue;
						}
						if (line == 10) {
							break;
						}
					}
				} catch (NumberFormatException e) {
					errorCount++;
					appendNumberFormatError(line, field);
					if (!test) continue;
					if (!testOnly && line >= 10)
					break;
				} catch (StringIndexOutOfBoundsException e) {
					errorCount++;
					appendRecordFormatError(line,field);
					if (!test) continue;
					if (!testOnly && line >= 10) break;
				} catch (Exception ex) {
					System.err.println("(ImportData:retrievalTimes):");
					ex.printStackTrace();
				}
			}
			showImportResults(test, line, errorCount);
		} catch (IOException e) {
			appendAbortError(line);
		} catch (Exception e) {
			System.err.println("(ImportData:retrievalTimes):");
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses WSB recipes: a name key, description, batch, number and recipe type, then twelve
	 * material slots of code, type and setting, then twelve XT settings. A CSV row has 5 + 36 + 12
	 * = 53 fields. A fixed row adds 12×30 and 12×6 columns from e = 125, so it needs 557
	 * characters.
	 */
	private void wsbRecipes(BufferedReader in, boolean test) {
		boolean testOnly = testOnlyCheckbox.isSelected();
		int stopAt = 11;
		int errorCount = 0;
		int line = 0;
		WSBRecipeKey key = new WSBRecipeKey();
		WSBRecipeData data = new WSBRecipeData();
		StringBuilder buff = new StringBuilder();
		
		try {
			String read;
			while (errorCount < stopAt) {
				read = in.readLine();
				if (read == null)
					break;
				line++;
				int field = 1;
				showImportRecord(line);
				if (!test && line > 10) {
					stopAt = (int)(0.1 * line) + 1;
				}
				else if (testOnly) {
					stopAt = line + 1;
				}
				try {
					switch (importFormat) {
					case 0: case 2: // CSV and Quote CSV
						buff.setLength(0);
						buff.append(read);
						key.setName(Util.csvGetField(buff));
						field++;
						data.setDesc(Util.csvGetField(buff));
						field++;
						data.setBatch(Integer.parseInt(Util.csvGetField(buff).trim()));
						field++;
						data.setNum(Integer.parseInt(Util.csvGetField(buff).trim()));
						field++;
						data.setType(RecipeType.valueOf(Byte.parseByte(
								Util.csvGetField(buff).trim())));
						field++;
						for (int i = 0; i < 12; i++) {
							String matCode;
							data.setMatCode(matCode = Util.csvGetField(buff), i);
							field++;
							// In CSV, a slot with an empty material code skips its type and
							// setting fields unparsed, so blanks there raise no error. Fixed and
							// tab rows must still carry numbers in those places.
							if (matCode.equals("")) {
								Util.csvGetField(buff);field++;
								Util.csvGetField(buff);field++;
							}
							else {
								data.setMatType(MaterialType.valueOf(Byte.parseByte(
										Util.csvGetField(buff).trim())), i);
								field++;
								data.setMatSet(Short.parseShort(
									Util.csvGetField(buff).trim()), i);
								field++;
							}
						}
						for (int i = 0; i < 12; i++) {
							data.setXTSet(Short.parseShort(
								Util.csvGetField(buff).trim()), i);
							field++;
						}
						break;
					case 1: // fixed format;
						key.setName(read.substring(0, 19));
						field++;
						data.setDesc(read.substring(20, 99));
						field++;
						// Fixed columns: name 0-18, description 20-98, batch 100-109, number
						// 111-120, recipe type 122-124.
						data.setBatch(Integer.parseInt(
							read.substring(100, 110).trim()));
						field++;
						data.setNum(Integer.parseInt(
							read.substring(111, 121).trim()));
						field++;
						data.setType(RecipeType.valueOf(Byte.parseByte(
								read.substring(122, 125).trim())));
						field++;
						int s;
						int e = 125;
						for (int i = 0; i < 12; i++) {
							s = e + 1; e += 20;
							data.setMatCode(read.substring(s, e), i);
							field++;
							s = e + 1; e += 4;
							data.setMatType(MaterialType.valueOf(Byte.parseByte(
									read.substring(s, e).trim())), i);
							field++;
							s = e + 1; e += 6;
							data.setMatSet(Short.parseShort(
								read.substring(s, e).trim()), i);
							field++;
						}
						for (int i = 0; i < 12; i++) {
							s = e + 1; e += 6;
							data.setXTSet(Short.parseShort(
								read.substring(s, e).trim()), i);
							field++;
						}
						break;
					case 3: //tab delimited
						String items[] = read.split("\t");
						key.setName(items[field-1]);
						field++;
						data.setDesc(items[field-1]);
						field++;
						data.setBatch(Integer.parseInt(items[field-1].trim()));
						field++;
						data.setNum(Integer.parseInt(items[field-1].trim()));
						field++;
						data.setType(RecipeType.valueOf(Byte.parseByte(items[field-1].trim())));
						field++;
						for (int i = 0; i < 12; i++) {
							data.setMatCode(items[field-1], i);
							field++;
							data.setMatType(MaterialType.valueOf(Byte.parseByte(items[field-1].trim())), i);
							field++;
							data.setMatSet(Short.parseShort(items[field-1].trim()), i);
							field++;
						}
						for (int i = 0; i < 12; i++) {
							data.setXTSet(Short.parseShort(items[field-1].trim()), i);
							field++;
						}
						break;
					}
					if (!test) {
						// The real pass writes to table 8, the WSB Recipes item's number.
						if (!writeRecord(8, key, data)) {
							errorCount++;
							appendImportError(line);
						}
					}
					else {
						sampling.append(key.getName().trim()+",");
						sampling.append(data.getDesc().trim()+",");
						sampling.append(data.getBatch()+",");
						sampling.append(data.getNum()+",");
						sampling.append(data.getType()+",");
						for (int i = 0; i < 12; i++) {
							sampling.append(data.getMatCode(i).trim()+",");
							sampling.append(data.getMatType(i)+",");
							sampling.append(data.getMatSet(i)+",");
						}
						// The sample ends with XT setting 11 so the line has no trailing comma.
						for (int i = 0; i < 11; i++) {
							sampling.append(data.getXTSet(i)+",");
						}
						sampling.append(data.getXTSet(11)+"\n");
						if (testOnly) {
							continue;
						}
						if (line == 10) {
							break;
						}
					}
				} catch (NumberFormatException ne) {
					errorCount++;
					appendNumberFormatError(line, field);
					if (!test) continue;
					if (!testOnly && line >= 10)
					break;
				} catch (StringIndexOutOfBoundsException se) {
					errorCount++;
					appendRecordFormatError(line,field);
					if (!test) continue;
					if (!testOnly && line >= 10) break;
				} catch (Exception ex) {
					System.err.println("(ImportData:wsbRecipes):");
					ex.printStackTrace();
				}
			}
			showImportResults(test, line, errorCount);
		} catch (IOException e) {
			appendAbortError(line);
		} catch (Exception e) {
			System.err.println("(ImportData:wsbRecipes):");
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses supplier records: a code key, then description, supplier name, e-mail, address, and
	 * lead, ship and emergency ship times. A literal "/n" in the input stands for a line break.
	 * CSV converts it in the address field only, while fixed and tab rows convert the whole line
	 * before reading fields.
	 */
	private void supplier(BufferedReader in, boolean test) {
		boolean testOnly = testOnlyCheckbox.isSelected();
		int stopAt = 11;
		int errorCount = 0;
		int line = 0;
		SupplierKey key = new SupplierKey();
		SupplierData data = new SupplierData();
		StringBuilder buff = new StringBuilder();
		
		try {
			String read;
			while (errorCount < stopAt) {
				read = in.readLine();
				if (read == null)
					break;
				line++;
				int field = 1;
				showImportRecord(line);
				if (!test && line > 10) {
					stopAt = (int)(0.1 * line) + 1;
				}
				else if (testOnly) {
					stopAt = line + 1;
				}
				// buff is loaded before the switch for every format, though only the CSV branch
				// reads from it.
				buff.setLength(0);
				buff.append(read);
				try {
					switch (importFormat) {
					case 0: case 2: // CSV and Quote CSV
						key.setCode(Util.csvGetField(buff));
						field++;
						data.setDesc(Util.csvGetField(buff));
						field++;
						data.setSupplier(Util.csvGetField(buff));
						field++;
						data.setEmail(Util.csvGetField(buff));
						field++;
						data.setAddress(Util.csvGetField(buff).replace("/n", "\n"));
						field++;
						data.setLeadTime(Integer.parseInt(Util.csvGetField(buff).trim()));
						field++;
						data.setShipTime(Integer.parseInt(Util.csvGetField(buff).trim()));
						field++;
						data.setEmergencyShipTime(Integer.parseInt(Util.csvGetField(buff).trim()));
						field++;
						break;
					// Columns are taken from the converted line, in which each "/n" has become one
					// character. They are code 0-18, description 20-98, supplier 100-138, e-mail
					// 140-394 and address 396-650, then the three 10-column times at 652, 663 and
					// 674.
					case 1: // fixed format;
						String s1 = read.replace("/n", "\n");
						key.setCode(s1.substring(0, 19));
						field++;
						data.setDesc(s1.substring(20, 99));
						field++;
						data.setSupplier(s1.substring(100,139));
						field++;
						data.setEmail(s1.substring(140,395));
						field++;
						data.setAddress(s1.substring(396,651));
						field++;
						data.setLeadTime(Integer.parseInt(s1.substring(652,662).trim()));
						field++;
						data.setShipTime(Integer.parseInt(s1.substring(663,673).trim()));
						field++;
						data.setEmergencyShipTime(Integer.parseInt(s1.substring(674,684).trim()));
						field++;
						break;
					case 3: //tab delimited
						String items[] = read.replace("/n", "\n").split("\t");
						// Every tab field is trimmed, including the texts that CSV and fixed keep
						// padded.
						key.setCode(items[field-1].trim());
						field++;
						data.setDesc(items[field-1].trim());
						field++;
						data.setSupplier(items[field-1].trim());
						field++;
						data.setEmail(items[field-1].trim());
						field++;
						data.setAddress(items[field-1].trim());
						field++;
						data.setLeadTime(Integer.parseInt(items[field-1].trim()));
						field++;
						data.setShipTime(Integer.parseInt(items[field-1].trim()));
						field++;
						data.setEmergencyShipTime(Integer.parseInt(items[field-1].trim()));
						field++;
						break;
					}
					if (!test) {
						// The real pass writes to table 12, the Supplier item's number.
						if (!writeRecord(12, key, data)) {
							errorCount++;
							appendImportError(line);
						}
					}
					else {
						buff.setLength(0);
						buff.append(key.getCode().trim()).append(',');
						buff.append(data.getDesc().trim()).append(',');
						buff.append(data.getSupplier().trim()).append(',');
						buff.append(data.getEmail().trim()).append(',');
						buff.append(data.getAddress().trim()).append(',');
						buff.append(data.getLeadTime()).append(',');
						buff.append(data.getShipTime()).append(',');
						buff.append(data.getEmergencyShipTime()).append('\n');
						sampling.append(buff.toString());
						if (testOnly) {
							continue;
						}
						if (line == 10) {
							break;
						}
					}
				} catch (NumberFormatException ne) {
					errorCount++;
					appendNumberFormatError(line, field);
					if (!test) continue;
					if (!testOnly && line >= 10)
					break;
				} catch (StringIndexOutOfBoundsException se) {
					errorCount++;
					appendRecordFormatError(line,field);
					if (!test) continue;
					if (!testOnly && line >= 10) break;
				} catch (Exception ex) {
					System.err.println("(ImportData:supplier):");
					ex.printStackTrace();
				}
			}
			showImportResults(test, line, errorCount);
		} catch (IOException e) {
			appendAbortError(line);
		} catch (Exception e) {
			System.err.println("(ImportData:supplier):");
			e.printStackTrace();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Screen Interface
	///////////////////////////////////////////////////////////////////////////

	@Override
	public final void databaseActionPerformed(DatabaseAction databaseAction) {
		// Reacts to database events. For the blender table, code 0, it keeps blenderChoice ordered
		// by id after the placeholder at index 0. For setup changes under code 10001, it recolours
		// the frame when the entry is one of the two colour ids read in the constructor.
		if (databaseAction.getDatabaseCode() == 0) {
			BlenderKey key = (BlenderKey)databaseAction.getKey();
			BlenderData data = (BlenderData)databaseAction.getData();
			short id = key.getId();
			// An update inserts before the first item with a larger id, replaces an item with the
			// same id, or appends when every id is smaller. With ids 2, 5 and 9 listed, an update
			// for 7 lands between 5 and 9.
			if (databaseAction.getMethod().isUpdate()) {
				ListItem nid = new ListItem(id, 5, data.getDesc().trim());
				if (blenderChoice.getItemCount() > 1) {
					int i = 1;
					for (; i < blenderChoice.getItemCount(); i++) {
						ListItem acid = (ListItem)blenderChoice.getItemAt(i);
						if (id < acid.getId()) {
							// The selection is remembered and moved up by one when the insert
							// happens at or before it, so the same blender stays selected.
							int select = blenderChoice.getSelectedIndex();
							blenderChoice.insertItemAt(nid, i);
							if (select >= i)
								select++;
							blenderChoice.setSelectedIndex(select);
							break;
						}
						else if (id == acid.getId()) {
							// Replacing removes then inserts at the same index, and the selection
							// is restored only if the replaced item was the selected one.
							int select = blenderChoice.getSelectedIndex();
							blenderChoice.removeItemAt(i);
							blenderChoice.insertItemAt(nid, i);
							if (select == i)
								blenderChoice.setSelectedIndex(select);
							break;
						}
					}
					// i reaches the item count only when the loop found no larger or equal id, so
					// the new blender goes to the end.
					if  (i >= blenderChoice.getItemCount())
						blenderChoice.addItem(nid);
				}
				else if (blenderChoice.getItemCount() == 1)
					blenderChoice.addItem(nid);
			}
			else if (databaseAction.getMethod() == DatabaseMethod.DELETE) {
				// Deletion removes each list entry whose id matches, skipping the placeholder at
				// index 0. An IllegalArgumentException from removeItem is ignored.
				if (blenderChoice.getItemCount() > 1) {
					ListItem mid;
					for (int i = 1; i < blenderChoice.getItemCount(); i++) {
						mid = (ListItem)blenderChoice.getItemAt(i);
						if (id == mid.getId()) {
							try {
								blenderChoice.removeItem(mid);
							} catch (IllegalArgumentException nse) {
							}
						}
					}
				}
			}
		} else if (databaseAction.getDatabaseCode() == 10001
				&& databaseAction.getMethod().isUpdate()) {
			SetupKey key = (SetupKey)databaseAction.getKey();
			SetupData data = (SetupData)databaseAction.getData();
			// Entry 2000006 sets the background and 2000026 the foreground, using the stored int
			// as an RGB colour.
			if (key.getId() == 2000006) {
				getContentPane().setBackground(
					new Color(data.getInt()));
			} else if (key.getId() == 2000026) {
				getContentPane().setForeground(
					new Color(data.getInt()));
			}
		}
	}

	/**
	 * Rebuilds the blender list from the server. Index 0 becomes the "Select a blender ..."
	 * placeholder, followed by one ListItem of id and trimmed description per returned blender, in
	 * the order the query returns them.
	 */
	private void loadBlenderChoice() {
		// The listener is detached while the list is emptied and the placeholder added, so those
		// changes do not run itemStateChanged. It is then attached again, which also makes the
		// frame a listener on this list the first time through.
		synchronized (blenderChoice) {
			blenderChoice.removeItemListener(this);
			blenderChoice.removeAllItems();
			blenderChoice.addItem(getMsg("Select a blender")+" ...");
			blenderChoice.addItemListener(this);
		}
		BlenderKey key = new BlenderKey();
		BlenderData data = new BlenderData();
		
		try {
			// Queries table 0 through a GenericFilter on ids greater than a freshly built key's
			// id. Any non-zero result leaves only the placeholder.
			QueryResult result = remoteServer.multiRequest(clientId,
				0,
				new GenericFilter(key, data,
					"id > " + key.getId(), 255));
			if (result.result != 0) {
				return;
			}
			BlenderKey rkey;
			BlenderData rdata;
			for (G2Record rec : (Iterable<G2Record>) result) {
				rkey = (BlenderKey)rec.key;
				rdata = (BlenderData)rec.data;
				blenderChoice.addItem(new ListItem(rkey.getId(), 5,
					rdata.getDesc().trim()));
			}
		} catch (IOException e) {
			System.err.println("(ImportData:loadBlenderChoice):");
			e.printStackTrace();
		}
	}

	/**
	 * Stores the client id and server handle that every remote request uses. The blender list is
	 * reloaded only when a server is present, so a null server leaves the list as it was.
	 */
	@Override
	public final void setRemoteServer(ServerConnection serverConnection) {
		clientId = serverConnection.clientId;
		remoteServer = serverConnection.server;
		if (remoteServer != null) {
			loadBlenderChoice();
		}
	}
	
	/**
	 * Any item event, from the table list or the blender list, clears the status, sampling and
	 * detail labels. Only a change of table toggles the blender picker, shown just for
	 * CycleByCycle, number 124.
	 */
	@Override
	public void itemStateChanged(ItemEvent ie) {
		statusLabel.setText("");
		sampling.setText("");
		label1.setText("");
		label2.setText("");
		if (ie.getItemSelectable() == dataChoice) {
			// The table list is never empty, so the selected item is not null here.
			DBItem item = dataChoice.getItemAt(dataChoice.getSelectedIndex());
			blenderSelectionPanel.setVisible(item.dbNumber == 124);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Private Variables
	///////////////////////////////////////////////////////////////////////////
	
	private static final long serialVersionUID = 1026755824179415174L;

	/**
	 * Names for the boolean that importTable and the parsers take as test.
	 */
	private static final boolean TEST = true;
	private static final boolean IMPORT = false;
	
	/**
	 * Set by setRemoteServer and used by writeRecord, lines and loadBlenderChoice for every remote
	 * call.
	 */
	private RemoteServer remoteServer = null;
	/**
	 * Identifies this client in each remote request and is set together with remoteServer.
	 */
	private RemoteClientId clientId = null;

	/**
	 * When checked, writeRecord issues WRITE instead of ADD and accepts only result 0.
	 */
	private JCheckBox updateCheckbox;
	/**
	 * When checked, only the test pass runs and it reads every line instead of stopping at ten.
	 */
	private JCheckBox testOnlyCheckbox;

	private JComboBox<String> fileFormatChoice;
	private JComboBox<DBItem> dataChoice;
	
	/**
	 * statusLabel carries the main message. label1 and label2 show only the record and error
	 * counts of a pre-import test pass and are blanked otherwise.
	 */
	private JLabel statusLabel;
	private JLabel label1;
	private JLabel label2;

	private JTextField importFile;
	/**
	 * Read-only area for sampled rows and error messages, cleared by importTable at the start of
	 * each pass.
	 */
	private JTextArea sampling;

	/**
	 * Holds a String placeholder at index 0 and ListItem blenders after it, hence the Object
	 * element type.
	 */
	private final JComboBox<Object> blenderChoice;
	private JPanel blenderSelectionPanel;

	///////////////////////////////////////////////////////////////////////////
	// Private Methods
	///////////////////////////////////////////////////////////////////////////
	

	
	private static String getMsg(String key) {
		// Every label and message of this frame passes through this lookup, which calls
		// G2Client.getText with the fixed first argument 8.
		return G2Client.getText((short) 8, key);
	}

	// private variables
	private int importFormat;
	
	/**
	 * Combo entry that pairs the displayed name, returned by toString for JComboBox rendering,
	 * with the table number.
	 */
	private static class DBItem {
		
		public final String name;
		/**
		 * Table number, also used as the case value in importTable and as the database code sent
		 * to the server.
		 */
		final int dbNumber;
		
		DBItem(String name, int num) {
			this.name = name;
			dbNumber = num;
		}
		
		@Override
		public String toString() { return name; }
	}
}
