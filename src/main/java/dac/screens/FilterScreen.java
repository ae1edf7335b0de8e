/*
 * Lets the user create, edit and delete named report filters kept in database table 15 of the
 * server connection. Three cascading combo boxes pick up to three limit-by field codes, which are
 * packed into one int. The optional "where" table holds up to ten rows of field, comparison, value
 * and connector, and these are written into FilterData slots by row index. Picking a list entry
 * reads the record back and rebuilds the combos and table with their item listeners detached.
 * databaseActionPerformed keeps the name list and colours in step with database changes, and
 * setRemoteServer must run before any button can reach the server.
 */
package dac.screens;

import dac.G2Prefs;
import dac.awt.ComboCell;
import dac.awt.JComboBoxCellEditor;
import dac.awt.JComboBoxCellRenderer;
import dac.awt.SizedTextField;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.FilterData;
import dac.data.FilterKey;
import dac.data.G2Record;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.filters.GenericFilter;
import dac.exceptions.GenericException;
import dac.remote.QueryResult;
import dac.remote.RemoteRecord;
import dac.remote.ServerConnection;
import dac.reports.LogicalNode;
import dac.util.Util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;

/**
 * Screen to handle report filters.  These filters limit the selected logs based on the field selections and
 * for multiple fields on the selected conditions
 */
public class FilterScreen extends JInternalFrame implements ItemListener, Screen, CellEditorListener {
	private static final long serialVersionUID = 3879763976737589513L;
	/**
	 * Stays null until setRemoteServer runs; every button handler and loadFilterList call through
	 * it.
	 */
	private ServerConnection connection;      // server encapsulation
	private JButton deleteButton;
	/**
	 * The levels cascade: field2 and field3 stay disabled and empty until the level before them
	 * has a selection past index 0.
	 */
	private JComboBox<FieldOption> field1, field2, field3; // the wizard choices
	/**
	 * Ten fixed options whose codes differ from their indices; index 0 ("Nothing", code 1) fills
	 * unset levels when saving, and index 9 ("Dump All", code 0) is the fallback in getFilterItem.
	 */
	private FieldOption[] fieldItems;
	private final JCheckBox whereCheckbox; // checkbox to indicate more complicated filter is needed then fields 1 - 3.  Table is provided to enter it
	private SizedTextField codeField;      // the filter code
	private JTable table;
	/**
	 * Columns are 0 field (ComboCell), 1 comparison (ComboCell), 2 value text, 3 connector
	 * (ComboCell); addWhereRow keeps it to at most ten rows.
	 */
	private DefaultTableModel tableModel;  // holds the items defining the filter logic
	/**
	 * Entries from loadFilterList are names padded to 20 characters, the width
	 * deleteButton_Clicked cuts back to.
	 */
	private DefaultListModel<String> listModel;
	private JList<String> filterList;

	/**
	 * Builds a fixed-position layout (null layout, so each setBounds call sets placement) and
	 * registers with G2Client for database events; the filter list itself is filled only later by
	 * setRemoteServer.
	 */
	FilterScreen(String title) {
		super(title, true, true, true, true);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		getContentPane().setLayout(null);
		JButton addButton = new JButton(getMsg("Add Filter"));
		addButton.addActionListener(event -> addButton_Clicked());
		JButton clearButton = new JButton(getMsg("Clear Screen"));
		clearButton.addActionListener(event -> clearButton_Clicked());
		deleteButton = new JButton(getMsg("Delete"));
		deleteButton.addActionListener(event -> deleteButton_Clicked());
		listModel = new DefaultListModel<>();
		filterList = new JList<>(listModel);
		JScrollPane filterPane = new JScrollPane(filterList);
		field1 = new JComboBox<>();
		field2 = new JComboBox<>();
		field3 = new JComboBox<>();
		whereCheckbox = new JCheckBox(getMsg("where") + "...");
		JLabel label = new JLabel(getMsg("Limit By") + " ...");
		JLabel label2 = new JLabel(getMsg("and then by") + " ...");
		JLabel label3 = new JLabel(getMsg("and then by") + " ...");
		JLabel label7 = new JLabel(getMsg("Filter"));
		JLabel label8 = new JLabel(getMsg("Filter"));
		codeField = new SizedTextField(20);

		tableModel = new DefaultTableModel();
		table = new JTable(tableModel); // table holds the filters used in interactions on the screen
		JScrollPane tablePane = new JScrollPane(table);
		whereCheckbox.setOpaque(false);
		// TABLE PROPERTIES
		String[] titles = {getMsg("Field"), getMsg("Logical Operator"), getMsg("Value"), getMsg("Logical Connector")};
		for (String columnName : titles)
			tableModel.addColumn(columnName);

		// Only the value column gets a plain text editor; the other three get a combo editor and
		// renderer, and only the connector column's editor reports back to editingStopped here.
		for (int i = 0 ; i < titles.length ; i++) {
			if (i == 2)  // use a regular cell editor for the value column
				table.getColumnModel().getColumn(i).setCellEditor(
						new DefaultCellEditor(new JTextField()));
			else {
				JComboBoxCellEditor theEditor = new JComboBoxCellEditor();
				if (i == 3)
					theEditor.addCellEditorListener(this);
				theEditor.addActionListener(theEditor);
				table.getColumnModel().getColumn(i).setCellEditor(theEditor);
				table.getColumnModel().getColumn(i).setCellRenderer(new JComboBoxCellRenderer());
			}
		}
		table.getTableHeader().setReorderingAllowed(false);

		// COLOR AND FONT REQUIREMENTS
		Color[] colors = G2Client.get().getColors(new int[]{2000062, 2000065}, new int[]{SetupData.FILTERSCREEN_BG, SetupData.FILTERSCREEN_FG});
		getContentPane().setBackground(colors[0]);
		getContentPane().setForeground(colors[1]);
		filterList.setBackground(G2Prefs.FIELD_BG);
		filterPane.setBackground(G2Prefs.FIELD_BG);

		// SET ON SCREEN LOCATIONS
		addButton.setBounds(10, 500, 200, 25);
		clearButton.setBounds(410, 9, 200, 25);
		deleteButton.setBounds(410, 500, 200, 25);
		label.setBounds(10, 45, 200, 25);
		label2.setBounds(210, 45, 200, 25);
		label3.setBounds(410, 45, 200, 25);
		field1.setBounds(10, 70, 200, 25);
		field2.setBounds(210, 70, 200, 25);
		field3.setBounds(410, 70, 200, 25);
		whereCheckbox.setBounds(10, 105, 75, 25);
		label8.setBounds(10, 9, 130, 25);
		codeField.setBounds(140, 9, 200, 25);
		label7.setBounds(10, 335, 200, 25);
		tablePane.setBounds(10, 135, 600, 180);
		filterPane.setBounds(10, 360, 600, 130);

		// ADJUST FONTS
		addButton.setFont(G2Prefs.BUTTON_FONT);
		clearButton.setFont(G2Prefs.BUTTON_FONT);
		deleteButton.setFont(G2Prefs.BUTTON_FONT);
		field1.setFont(G2Prefs.CHOICE_FONT);
		field2.setFont(G2Prefs.CHOICE_FONT);
		field3.setFont(G2Prefs.CHOICE_FONT);
		label.setFont(G2Prefs.CHOICE_FONT);
		label2.setFont(G2Prefs.CHOICE_FONT);
		label3.setFont(G2Prefs.CHOICE_FONT);
		label7.setFont(G2Prefs.CHOICE_FONT);
		codeField.setFont(G2Prefs.FIELD_FONT);
		label8.setFont(G2Prefs.LABEL_FONT);
		filterList.setFont(G2Prefs.LIST_FONT);

		// ADJUST COLORS
		codeField.setBackground(G2Prefs.FIELD_BG);
		filterList.setForeground(G2Prefs.FIELD_FG);
		whereCheckbox.setBackground(this.getBackground());
		codeField.setOpaque(true);

		// SET INITIAL CHOICES
		fieldItems = new FieldOption[10];
		fieldItems[0] = new FieldOption(getMsg("Nothing"), 1);
		fieldItems[1] = new FieldOption(getMsg("Blender"), 7);
		fieldItems[2] = new FieldOption(getMsg("Line"), 4);
		fieldItems[3] = new FieldOption(getMsg("Recipe"), 6);
		fieldItems[4] = new FieldOption(getMsg("Line Recipe"), 5);
		fieldItems[5] = new FieldOption(getMsg("Work Order"), 2);
		fieldItems[6] = new FieldOption(getMsg("Operator"), 3);
		fieldItems[7] = new FieldOption(getMsg("Retrieval Time"), 9);
		fieldItems[8] = new FieldOption(getMsg("Day"), 8);
		fieldItems[9] = new FieldOption(getMsg("Dump All"), 0); //item that indicates all logs to be dumped

		// LOAD FIELD 1 CHOICE WITH ALL THE OPTIONS
		for (FieldOption item : fieldItems)
			field1.addItem(item);

		field2.setEnabled(false);
		field3.setEnabled(false); //NO CHOICES AVAILABLE YET...
		deleteButton.setEnabled(false);

		// ADD COMPONENTS
		getContentPane().add(label8);
		getContentPane().add(label);
		getContentPane().add(label2);
		getContentPane().add(label3);
		getContentPane().add(label7);
		getContentPane().add(codeField);
		getContentPane().add(field1);
		getContentPane().add(field2);
		getContentPane().add(field3);
		getContentPane().add(whereCheckbox);
		getContentPane().add(tablePane);
		// This runs after the pane is added because getParent() returns the content pane only once
		// it has been added.
		tablePane.getViewport().setBackground(tablePane.getParent().getBackground());
		getContentPane().add(filterPane);
		getContentPane().add(addButton);
		getContentPane().add(deleteButton);
		getContentPane().add(clearButton);
		// Label foregrounds are copied after the labels are added, for the same parent reason.
		label.setForeground(label.getParent().getForeground());
		label2.setForeground(label2.getParent().getForeground());
		label3.setForeground(label3.getParent().getForeground());
		label7.setForeground(label3.getParent().getForeground());
		label8.setForeground(label8.getParent().getForeground());

		// ADD LISTENERS
		field1.addItemListener(this);
		field2.addItemListener(this);
		field3.addItemListener(this);
		whereCheckbox.addItemListener(this);
		filterList.addListSelectionListener(event -> loadFilterInfo());
		G2Client.get().addDatabaseListener(this);
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Adds one where row from the current combo state, up to ten rows. When the table is full it
	 * forces row 9's connector to END instead, so the last row always ends the chain; for example,
	 * choosing AND on row 9 leads back here and is reset to END.
	 */
	private void addWhereRow() {
		if (tableModel.getRowCount() > 9) {
			((ComboCell)tableModel.getValueAt(9, 3)).setSelectedItem(getMsg("END"));
			return;
		}
		// ADD ANOTHER ONE TO THE TABLE

		Object rowArray[] = FieldOption.createFilterRow(field1, field2, field3, fieldItems);
		tableModel.addRow(rowArray);
	}

	/**
	 * Saves the filter under the trimmed code text, which must be non-blank, and clears the screen
	 * only when writeRecord returns result 0.
	 */
	private void addButton_Clicked() {
		if (codeField.getText().trim().isEmpty())
			G2Client.showMessage(getMsg("Attention"), getMsg("Please enter filter code"), getMsg("Okay"));
		else {
			try {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				FilterKey key = new FilterKey();
				key.setName(codeField.getText().trim());
				FilterData data = new FilterData();
				// field codes packed one byte each: field1 << 16, field2 << 8, field3
				// An empty second or third level stores the "Nothing" code, as ScheduledReports does.
				int limitBy = field1.getItemAt(field1.getSelectedIndex()).code * 65536;
				limitBy += (field2.getSelectedIndex() > 0 ? field2.getItemAt(field2.getSelectedIndex()) : fieldItems[0]).code * 256;
				// Example: Line (4), then Recipe (6), then no third level gives 4*65536 + 6*256 +
				// 1 = 263681.
				limitBy += (field3.getSelectedIndex() > 0 ? field3.getItemAt(field3.getSelectedIndex()) : fieldItems[0]).code;
				data.setLimitBy(limitBy);
				// Where rows are written only while the checkbox is ticked; otherwise the
				// FilterData keeps its freshly built slots.
				if (whereCheckbox.isSelected())
					buildFilterData(data);

				// The name list is not touched here; it changes only in databaseActionPerformed
				// and loadFilterList.
				if (connection.writeRecord(15, key, data).result == 0)
					clearButton_Clicked();
				else
					G2Client.showMessage(getMsg("Attention"), getMsg("Error adding/updating item."), getMsg("Okay"));
			}
			catch (GenericException | NumberFormatException exc) {
				// Reached on a retrieval time of 24:00 or later (GenericException) or a
				// non-numeric time (NumberFormatException).
				G2Client.showMessage(getMsg("Attention"), getMsg("Invalid Report Query.  Try again."), getMsg("Okay"));
				exc.printStackTrace();
			}
			catch (RemoteException exc) {
				G2Client.showMessage(getMsg("Attention"), getMsg("Error adding/updating item."), getMsg("Okay"));
				exc.printStackTrace();
			}
			finally {
				setCursor(Cursor.getDefaultCursor());
			}
		}
	}

	/**
	 * Copies each table row into the same-numbered FilterData slot. Any active edit is stopped
	 * first so text still in the editor is committed to the model rather than lost. Connector END
	 * maps to 0, AND to 1 and anything else to 2. The field numbers 0 to 6 used here are separate
	 * from the FieldOption codes, and a row whose field matches none of the seven labels gets its
	 * comparison and connector but no field or value.
	 */
	private void buildFilterData(FilterData filter) throws GenericException {
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
		for (int row = 0 ; row < tableModel.getRowCount() ; row++) {
			String field = ((ComboCell)tableModel.getValueAt(row, 0)).getSelectedItem();
			String logical = ((ComboCell)tableModel.getValueAt(row, 1)).getSelectedItem();
			String connector = ((ComboCell)tableModel.getValueAt(row, 3)).getSelectedItem();
			String value = tableModel.getValueAt(row, 2).toString().trim();

			filter.setLogical(LogicalNode.getComparisonOp(logical), row);
			if (connector.equals(getMsg("END")))
				filter.setConnector((short) 0, row);
			else if (connector.equals(getMsg("AND")))
				filter.setConnector((short) 1, row);
			else
				filter.setConnector((short) 2, row);

			if (field.equals(getMsg("Blender"))) {
				filter.setField((short) 0, row);
				filter.setValue(value, row);
			}
			else if (field.equals(getMsg("Line"))) {
				filter.setField((short) 1, row);
				filter.setValue(value, row);
			}
			else if (field.equals(getMsg("Recipe"))) {
				filter.setField((short) 2, row);
				filter.setValue(value, row);
			}
			else if (field.equals(getMsg("Line Recipe"))) {
				filter.setField((short) 3, row);
				filter.setValue(value, row);
			}
			else if (field.equals(getMsg("Work Order"))) {
				filter.setField((short) 4, row);
				filter.setValue(value, row);
			}
			else if (field.equals(getMsg("Operator"))) {
				filter.setField((short) 5, row);
				filter.setValue(value, row);
			}
			else if (field.equals(getMsg("Retrieval Time"))) {
				filter.setField((short) 6, row);

				// FIX VALUE INTO MINUTES FORMAT
				int colonPos = value.indexOf(':');
				int minutes;
				if (colonPos < 0)
					minutes = Integer.parseInt(value);
				else
					minutes = 60 * Integer.parseInt(value.substring(0, colonPos)) +
							Integer.parseInt(value.substring(colonPos + 1));

				// MAX TIME DOESN'T ALLOW >= 24:00
				if (minutes > (24 * 60) - 1)
					throw new GenericException();

				filter.setValue(Integer.toString(minutes), row);
			}
		}
	}

	/**
	 * Puts the screen back to an empty new filter. Setting field1 to index 0 fires
	 * itemStateChanged if the index changes, and unticking the checkbox fires it again, which
	 * clears the table a second time and re-enables only field1.
	 */
	private void clearButton_Clicked() {
		filterList.clearSelection();
		codeField.setText("");
		codeField.requestFocus();
		field1.setSelectedIndex(0);
		field2.removeAllItems();
		field3.removeAllItems();
		field2.setEnabled(false);
		field3.setEnabled(false);
		deleteButton.setEnabled(false);

		if (whereCheckbox.isSelected()) { //complete filter needs to be cleared
			clearWhereTable();
			field1.setEnabled(true);
			whereCheckbox.setSelected(false);
		}
	}

	/**
	 * Editing is stopped before the rows are dropped so an open editor does not write back into a
	 * removed row.
	 */
	private void clearWhereTable() {
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();

		tableModel.setRowCount(0);
	}

	@Override
	public void databaseActionPerformed(DatabaseAction action) {
		// CHECK FOR COLOR UPDATE THAT APPLIES TO SCREEN
		if (action.getDatabaseCode() == 10001 && action.getMethod().isUpdate()) {
			SetupKey key = (SetupKey)action.getKey();
			SetupData data = (SetupData)action.getData();
			if (key.getId() == 2000062)
				getContentPane().setBackground(new Color(data.getInt()));
			else if (key.getId() == 2000065)
				getContentPane().setForeground(new Color(data.getInt()));
		}
		// IS CORRECT DATABASE TABLE?
		if (action.getDatabaseCode() != 15)
			return;

		String origListContent = filterList.getSelectedValue();
		FilterKey key = (FilterKey)action.getKey();
		String theName = key.getName();
		if (theName.charAt(0) == '[') // ignore bracketed entries
			return;
		if (action.getMethod().isUpdate()) { // Update List (Add Item, Reselect)
			if (origListContent != null && origListContent.equals(theName)) // if writing to current item being displayed, re-fill fields
				loadFilterInfo();
			Util.addItem(filterList, theName, 20);
		}
		else if (action.getMethod() == DatabaseMethod.DELETE) { // Update List (Delete Item, Reset)
			if (origListContent != null && origListContent.equals(theName)) // if deleting current item being displayed, clear fields
				clearButton_Clicked();
			listModel.removeElement(theName);
		}
	}

	/**
	 * Every label and every label comparison in this class goes through this one lookup in text
	 * group 39, so the table's text matches the strings buildFilterData tests against.
	 */
	private static String getMsg(String key) {
		return G2Client.getText((short) 39, key);
	}

	/**
	 * A response of 1 from showMessage is taken as Yes. The key name is the first 20 characters of
	 * the entry, trimmed, matching the padding from loadFilterList, and the delete button is
	 * disabled afterwards whatever the outcome.
	 */
	private void deleteButton_Clicked() {
		String selectedName = filterList.getSelectedValue();
		if (selectedName == null)
			return;
		// DISPLAY "ARE YOU SURE" MESSAGE
		int response = G2Client.showMessage(getMsg("Attention"), getMsg("Item about to be deleted.") + "  " + getMsg("Are you sure?"), getMsg("Yes"), getMsg("No"));
		if (response != 1) // deletion not confirmed
			return;
		try {
			FilterKey key = new FilterKey(selectedName.substring(0, 20).trim());
			FilterData data = new FilterData();

			if (connection.deleteRecord(15, key, data).result == 0)
				clearButton_Clicked();
			else
				G2Client.showMessage(getMsg("Attention"), getMsg("Error deleting item."), getMsg("Okay"));
		}
		catch (Exception exc) {
			System.err.println("(FilterScreen:deleteButton_Clicked): ");
			exc.printStackTrace();
		}
		deleteButton.setEnabled(false);
	}

	/**
	 * Runs on each list selection change; a null selection, as after clearSelection, throws inside
	 * the try and returns early. The three combo listeners are detached so the setSelectedItem
	 * calls below do not trigger itemStateChanged clearing, and finally reattaches them even on
	 * the early returns.
	 */
	private synchronized void loadFilterInfo() {
		String selectedName;
		try {
			selectedName = filterList.getSelectedValue().trim();
		}
		catch (NullPointerException exc) {
			return;
		}

		deleteButton.setEnabled(true);
		try {
			field1.removeItemListener(this);
			field2.removeItemListener(this);
			field3.removeItemListener(this);
			field2.removeAllItems();
			field3.removeAllItems();

			//GET ATTRIBUTES
			if (whereCheckbox.isSelected()) { // if 'where' checkbox selected, that means all new records should remove table logic
				clearWhereTable();
				field1.setEnabled(true);
				whereCheckbox.setSelected(false);
			}

			FilterKey key = new FilterKey(selectedName);
			FilterData data = new FilterData();

			RemoteRecord rec = connection.readRecord(15, key, data);
			// The cast happens before result is checked, so a failed read returns only after the
			// cast.
			FilterData dataRec = (FilterData)rec.data;

			if (rec.result != 0)
				return;

			codeField.setText(selectedName);

			// Undoes the packing in addButton_Clicked; for example 263681 gives code1 4, code2 6
			// and code3 1.
			int limitBy = dataRec.getLimitBy();
			int code1 = (limitBy >>> 16) & 255;
			int code2 = (limitBy >>> 8) & 255;
			int code3 = limitBy & 255;

			FieldOption fitem = getFilterItem(code1);
			field1.setSelectedItem(fitem);
			// Index 0 ("Nothing") means there are no further levels. In every branch the where
			// table is loaded only when slot 0 has a non-zero comparison.
			if (field1.getSelectedIndex() == 0) {
				field2.setEnabled(false);
				field3.setEnabled(false);
				if (dataRec.getLogical(0) != 0)
					loadTable(dataRec);
				return;
			}
			FieldOption.adjustFieldChoices(field1, field2, field3, 1, fieldItems);

			fitem = getFilterItem(code2);
			field2.setSelectedItem(fitem);
			if (field2.getSelectedIndex() != 0) {
				FieldOption.adjustFieldChoices(field1, field2, field3, 2, fieldItems);

				fitem = getFilterItem(code3);
				field3.setSelectedItem(fitem);
				if (dataRec.getLogical(0) != 0)
					loadTable(dataRec);
				return;
			}
			field3.setEnabled(false);
			if (dataRec.getLogical(0) != 0)
				loadTable(dataRec);
		}
		catch (Exception exc) {
			System.err.println("(FilterScreen:loadFilterInfo):");
			exc.printStackTrace();
		}
		finally {
			field1.addItemListener(this);
			field2.addItemListener(this);
			field3.addItemListener(this);
		}
	}

	/**
	 * Does a linear search by code; an unmatched code returns index 9, the same option that code 0
	 * matches.
	 */
	private FieldOption getFilterItem(int code) {
		for (FieldOption item : fieldItems)
			if (item.code == code)
				return item;
		return fieldItems[9];
	}

	/**
	 * Fills the list page by page. Each request asks for names greater than a given name, starting
	 * from a default FilterKey's name and then from the last record of the previous batch. The
	 * loop stops on a non-zero result or an empty batch, and every name is padded to 20
	 * characters.
	 */
	private void loadFilterList() {
		listModel.clear();
		try {
			FilterKey key = new FilterKey();
			FilterData data = new FilterData();
			GenericFilter filter = new GenericFilter(key, data, "filter>\"" + key.getName() + "\"", 100);
			QueryResult result = connection.multiRequest(15, filter);
			while (result.result == 0 && result.size() > 0) {
				for (G2Record record : (Iterable<G2Record>) result) {
					key = (FilterKey)record.key;
					data = (FilterData)record.data;
					if (key.getName().charAt(0) != '[')  // ignore the bracketed entries
						Util.addItem(filterList, Util.pad(key.getName(), 20, ' ', false), 20);
				}
				// continue after the last name received
				filter = new GenericFilter(key, data, "filter>\"" + key.getName() + "\"", 100);
				result = connection.multiRequest(15, filter);
			}
		}
		catch (IOException exc) {
			System.err.println("(FilterScreen:loadFilterList):");
			exc.printStackTrace();
		}
	}

	/**
	 * Ticks the checkbox with its listener detached so itemStateChanged does not add a blank row
	 * or disable the combos. Then it rebuilds one table row per FilterData slot.
	 */
	private void loadTable(FilterData data) {
		String what = null;
		String valueText = null;
		int row = 0;
		synchronized (whereCheckbox) {
			whereCheckbox.removeItemListener(this);
			whereCheckbox.setSelected(true);
			whereCheckbox.addItemListener(this);
		}

		// Stops after 10 rows or at the first row whose logical operator is 0. what and valueText
		// are reset at the end of each pass so a row never inherits the previous row's text.
		do {
			// The new row's index equals row only because the table starts empty; loadFilterInfo
			// clears it when the checkbox was ticked.
			addWhereRow();
			int logicalOp = data.getLogical(row);
			// This is the reverse of buildFilterData's field numbers, except that any number above
			// 5 is shown as Retrieval Time.
			switch(data.getField(row)) {
			case 0: //BLENDER
				what = getMsg("Blender");
				break;
			case 1: // LINE
				what = getMsg("Line");
				break;
			case 2: // RECIPE
				what = getMsg("Recipe");
				break;
			case 3: // LINERECIPE
				what = getMsg("Line Recipe");
				break;
			case 4: // WORKORDER
				what = getMsg("Work Order");
				break;
			case 5: // OPERATOR
				what = getMsg("Operator");
				break;
			default: // RETRIEVALTIME
				what = getMsg("Retrieval Time");

				// FIX VALUE INTO HOURS:MINUTES FORMAT
				try {
					int minutes = Integer.parseInt(data.getValue(row).trim());
					// For example, 90 stored minutes becomes "1:30".
					valueText = "" + (minutes / 60) + ":" + Util.pad("" + (minutes % 60), 2, '0', false);
				}
				// NOT A NUMBER: SHOW THE RAW VALUE
				catch (NumberFormatException exc) {
				}
			}

			((ComboCell)tableModel.getValueAt(row, 0)).setSelectedItem(what);
			String temp = LogicalNode.getComparisonName(logicalOp);
			((ComboCell)tableModel.getValueAt(row, 1)).setSelectedItem(temp);
			// Without a successful time conversion, the stored text is shown unchanged.
			if (valueText == null)
				valueText = data.getValue(row).trim();
			tableModel.setValueAt(valueText, row, 2);
			// This is the reverse of buildFilterData's connector numbers; any value above 1 shows
			// as OR.
			switch(data.getConnector(row)) {
			case 0: // END - done with all rows
				temp = getMsg("END");
				break;
			case 1: // AND
				temp = getMsg("AND");
				break;
			default: // OR
				temp = getMsg("OR");
			}
			((ComboCell)tableModel.getValueAt(row, 3)).setSelectedItem(temp);
			row++;
			what = null;
			valueText = null;
		} while (row < 10 && data.getLogical(row) != 0);
	}

	@Override
	public final void setRemoteServer(ServerConnection connection) {
		clearButton_Clicked();
		this.connection = connection;
		if (connection.isValid())
			loadFilterList();
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
		// RESTORE THE CHOICES (ADAPTING THEM) TO PREVIOUS DEFAULTS IF THIS ONE CHANGES
		ItemSelectable item = event.getItemSelectable();

		// THIS CHECK ASSUMES THAT SELECTION ONES MAKE LISTING ONE, AND SO ON...
		if (item == field1) {
			field2.setEnabled(false);
			field2.removeAllItems();
			field3.setEnabled(false);
			field3.removeAllItems();

			if (field1.getSelectedIndex() > 0)
				FieldOption.adjustFieldChoices(field1, field2, field3, 1, fieldItems);
		}
		else if (item == field2) {
			field3.setEnabled(false);
			field3.removeAllItems();

			if (field2.getSelectedIndex() > 0)
				FieldOption.adjustFieldChoices(field1, field2, field3, 2, fieldItems);
		}
		else if (item == whereCheckbox) {
			if (whereCheckbox.isSelected()) { // DISABLE TOP CHOICE INTERFACE
				field1.setEnabled(false);
				field2.setEnabled(false);
				field3.setEnabled(false);
				addWhereRow();
			}
			else { // CLEAR TABLE INTERFACE AND RESTORE TOP CHOICE INTERFACE IF NEEDED
				clearWhereTable();
				field1.setEnabled(true);
				if (field1.getSelectedIndex() > 0)
					field2.setEnabled(true);
				if (field2.getItemCount() > 0 && field2.getSelectedIndex() > 0)
					field3.setEnabled(true);
			}
		}
	}

	@Override
	public void editingStopped(ChangeEvent event) {
		JComboBoxCellEditor theEditor = (JComboBoxCellEditor)event.getSource();
		if (theEditor.column != 3)
			return;
		// IF PUSH ON LAST ROW AND CHOICE IS NOT END, THEN ADD ANOTHER ROW
		ComboCell cell = (ComboCell)theEditor.getCellEditorValue();
		if (theEditor.row == tableModel.getRowCount() - 1 && !cell.getSelectedItem().equals(getMsg("END")))
			addWhereRow();
		else if (getMsg("END").equals(cell.getSelectedItem())) {
			if (theEditor.row >= tableModel.getRowCount() - 1)
				return;
			tableModel.setRowCount(theEditor.row + 1);
		}
	}

	@Override
	public void editingCanceled(ChangeEvent event) {
	}
}
