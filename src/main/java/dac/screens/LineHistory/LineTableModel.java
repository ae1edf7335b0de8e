/*
 * Table model showing one row per line history record, read directly from a list supplied by the
 * caller. The list is held by reference and not copied, so clear, addRow, addRows and removeRow
 * all change the caller's list. The viewer relies on this to fill liveList and queryList through
 * the model.
 */
package dac.screens.LineHistory;

import dac.data.LineHistoryData;
import dac.data.LineHistoryRecord;

import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for use by line table.
 * Primarily for use as a wrapper to the records list
 * used to populate the table. The purpose is to provide
 * the table with a custom set of methods for interacting with
 * the list upon addition and removal of rows.
 */
class LineTableModel extends AbstractTableModel {
	private List<LineHistoryRecord> records;
	private String[] columnNames = {"Log Date", "Line", "Mode", "State",
			"Target Throughput", "Throughput", "Takeoff Voltage",
			"Target Speed", "Speed", "Target Yield", "Yield",
			"Specific Gravity", "Width", "Width Type", "Target Gauge",
			"Gauge", "Trim Percent", "Trim ID"};

	private static final long serialVersionUID = 4161669090871780634L;

	LineTableModel(List<LineHistoryRecord> dataList) {
		setData(dataList);
	}

	@Override
	public int getRowCount() {
		return records.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Column 0 yields a Date and column 1 the line name, so they get the date renderer and the
		// default renderer; every other column returns the whole line data object for the
		// LineHistoryData renderer.
		if (columnIndex == 0)
			return Date.class;
		if (columnIndex == 1)
			return String.class;
		return LineHistoryData.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		LineHistoryRecord record = records.get(rowIndex);
		if (columnIndex == 0)
			return new Date(record.lineKey.timestamp);
		if (columnIndex == 1)
			return record.lineData.name;
		return record.lineData;
	}
	
	LineHistoryRecord get(int row) {
		return records.get(row);
	}

	/**
	 * Replace all the data in this model.
	 * 
	 * @param data
	 */
	void setData(List<LineHistoryRecord> data) {
		this.records = data;
		// A full data-changed event is fired because the new list may differ from the old one in
		// both size and content.
		fireTableDataChanged();
	}

	private void appendRow(LineHistoryRecord entry) {
		records.add(entry);
	}

	/**
	 * Removes all rows
	 */
	void clear() {
		if (records.size() > 0) {
			int lastRow = records.size() - 1;
			records.clear();
			fireTableRowsDeleted(0, lastRow);
		}
	}

	/**
	 * Add a single entry to the end of the list
	 * 
	 * @param entry
	 */
	void addRow(LineHistoryRecord entry) {
		appendRow(entry);
		// The new row is the last index, so a list that held 5 records fires an insert for row 5.
		fireTableRowsInserted(records.size()-1, records.size()-1);
	}

	/**
	 * Add multiple entries to the end of the list
	 * 
	 * @param entries
	 */
	void addRows(List<LineHistoryRecord> entries) {
		int beg = records.size();
		for (LineHistoryRecord entry: entries)
			appendRow(entry);
		// A single event covers the whole appended range, from the old size to the new last index.
		fireTableRowsInserted(beg, records.size()-1);
	}

	/**
	 * Removes a single row object and returns it
	 * 
	 * @param index
	 * @return the removed record
	 */
	LineHistoryRecord removeRow(int index) {
		LineHistoryRecord rec = records.remove(index);
		fireTableRowsDeleted(index, index);
		return rec;
	}	

}
