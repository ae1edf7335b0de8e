/*
 * Table model that flattens line history records into one row per layer and keeps each row's layer
 * key beside its data. A record's layers are appended as one contiguous group, taken from the
 * parallel layerKeys and layerData lists. The key's lineRecord is what removeRows and find later
 * use to locate that group. Each mutating method fires the matching insert or delete event so the
 * attached table repaints only the changed range.
 */
package dac.screens.LineHistory;

import dac.data.LayerHistoryData;
import dac.data.LayerHistoryKey;
import dac.data.LineHistoryRecord;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class LayerTableModel extends AbstractTableModel {
	private List<LayerRecord> rows = new ArrayList<LayerTableModel.LayerRecord>();
	private String[] columnNames = { "ID", "Mode", "State", "Layer Voltage",
			"Target Throughput", "Throughput", "Target Percent", "Percent",
			"Specific Gravity", "Offset" };

	private static final long serialVersionUID = 312884761225505859L;

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	/**
	 * Every column reports the same class and getValueAt returns the whole data object for any
	 * column, so the renderer registered for LayerHistoryData draws every cell and chooses what
	 * each column shows.
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return LayerHistoryData.class;
	}

	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return rows.get(rowIndex).data;
	}

	private void appendRow(LayerHistoryKey key, LayerHistoryData data) {
		LayerRecord rec = new LayerRecord();
		rec.key = key;
		rec.data = data;
		rows.add(rec);
	}

	/**
	 * Removes all data from the table
	 */
	void clear() {
		if (rows.size() > 0) {
			// lastRow is captured before clearing because the size drops to zero afterwards; an
			// empty model fires no event.
			int lastRow = rows.size() - 1;
			rows.clear();
			fireTableRowsDeleted(0, lastRow);
		}
	}

	/**
	 * Add a single data entry to the table
	 * 
	 * @param entry
	 */
	void addEntry(LineHistoryRecord entry) {
		int beg = rows.size();
		int layers = entry.layerKeys.size();
		for (int i = 0; i < layers; i++) {
			// layerKeys and layerData are read at the same index, so they are expected to have
			// equal length; a record with three layers adds three rows.
			appendRow(entry.layerKeys.get(i), entry.layerData.get(i));
		}
		fireTableRowsInserted(beg, rows.size()-1);
	}

	/**
	 * Add a list of entries to the table.
	 * This will not clear any existing entries.
	 * 
	 * @param entries
	 */
	void addEntries(List<LineHistoryRecord> entries) {
		int beg = rows.size();
		for (LineHistoryRecord entry : entries) {
			int layers = entry.layerKeys.size();
			for (int i = 0; i < layers; i++) {
				appendRow(entry.layerKeys.get(i), entry.layerData.get(i));
			}
		}
		fireTableRowsInserted(beg, rows.size()-1);
	}

	/**
	 * Clears all existing table entries and inserts
	 * a list of entries.
	 * 
	 * @param entries
	 */
	void setData(List<LineHistoryRecord> entries) {
		clear();
		addEntries(entries);
	}

	/**
	 * Remove all rows with a matching line record key
	 * 
	 * @param lineRecord
	 * @return number of rows removed
	 */
	int removeRows(long lineRecord) {
		int removed = 0;
		synchronized (rows) {
			for (int i = 0; i < rows.size(); i++) {
				// Each match fires its own single-row delete at its current index, so a group at
				// rows 3 to 5 produces three deletes, all at row 3.
				if (rows.get(i).key.lineRecord == lineRecord) {
					rows.remove(i);
					fireTableRowsDeleted(i, i);
					removed += 1;
					// The next row has shifted into this index
					i--;
				}
			}
		}
		return removed;
	}

	/**
	 * Find the first occurrence of a row containing
	 * the given line record key.  This can be used
	 * to determine the offset of the group of layers
	 * corresponding to a line record.
	 * 
	 * @param lineRecord
	 * @return row index, or -1 if not found
	 */
	int find(long lineRecord) {
		for (int i = 0; i < rows.size(); i++) {
			// Because a record's layers are always appended together, the first match is the start
			// of its group.
			if (rows.get(i).key.lineRecord == lineRecord) {
				return i;
			}
		}
		return -1;
	}

	private class LayerRecord {
		LayerHistoryKey key;
		LayerHistoryData data;
	}
}
