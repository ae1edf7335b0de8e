/*
 * Lays out cycle records as three fixed columns followed by four columns per component, for a
 * contiguous range of components starting at firstComponent. Rows can be shown newest first, and
 * in difference mode, where each row's totals are reduced by the previous record's. In that mode
 * the oldest record serves only as a baseline, so one row fewer is shown. addRow, addRows and
 * clear change the list under a lock on it and fire the matching table events.
 */
package dac.screens.trend;

import com.peldalin.gg.common.MaterialType;

import dac.data.CycleByCycle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class CBCTableModel extends AbstractTableModel {
    /**
     * Upper bound on stored rows, enforced by trimRows after each insertion.
     */
    private static final int MAX_ROWS = 100000;
    private static final int COLUMNS_PER_COMPONENT = 4;
    /**
     * Indexed by MaterialType value, so type values must lie in 0 to 4.
     */
    private static final String[] typeNames = {"OFF", "REG", "NAT", "ADD", "COL"};

    private String[] names;
    private final int firstComponent;
    private final int componentCount;
    private final ArrayList<CycleByCycle> data;
    private boolean showDiffs = false;
    private boolean showReverse = false;
    private static final long serialVersionUID = -3590352615882873791L;

    /**
     * The default layout covers components 0 through 11, as the History table uses.
     */
    public CBCTableModel() {
        this(0, 12);
    }

    public CBCTableModel(int firstComponent, int componentCount) {
        this.firstComponent = firstComponent;
        this.componentCount = componentCount;
        data = new ArrayList<>();
        setNames();
    }

    /**
     * Column count is 3 + 4 per component; with 12 components that gives 51 names.
     */
    private void setNames() {
        names = new String[3 + (componentCount * COLUMNS_PER_COMPONENT)];
        names[0] = "Date";
        names[1] = "Cycle #";
        names[2] = "Cycle Time";
        for (int i = 0; i < componentCount; ++i) {
            names[3 + (i * COLUMNS_PER_COMPONENT + 0)] = "Name " + (i + 1);
            names[3 + (i * COLUMNS_PER_COMPONENT + 1)] = "Type " + (i + 1);
            names[3 + (i * COLUMNS_PER_COMPONENT + 2)] = "Setting " + (i + 1);
            names[3 + (i * COLUMNS_PER_COMPONENT + 3)] = "Total " + (i + 1);
        }
    }

    /**
     * Removes the oldest rows until MAX_ROWS remain and reports the removed view rows, e.g. 100003
     * rows fire a deletion of rows 0 to 2.
     */
    private void trimRows() {
        if (data.size() > MAX_ROWS) {
            int oldRows = getRowCount();
            data.subList(0, data.size() - MAX_ROWS).clear();
            int newRows = getRowCount();
            if (showReverse)
                fireTableRowsDeleted(newRows, oldRows - 1);
            else
                fireTableRowsDeleted(0, oldRows - newRows - 1);
        }
    }

    private void fireRowsAdded(int oldRows) {
        int newRows = getRowCount();
        if (newRows > oldRows) {
            if (showReverse)
                fireTableRowsInserted(0, newRows - oldRows - 1);
            else
                fireTableRowsInserted(oldRows, newRows - 1);
        }
    }

    public boolean getShowDifferences() {
        return showDiffs;
    }

    /**
     * Fires a full data change because toggling the mode changes both the row count and every
     * total.
     */
    public void setShowDifferences(boolean showDiffs) {
        if (showDiffs != this.showDiffs) {
            this.showDiffs = showDiffs;
            fireTableDataChanged();
        }
    }

    public boolean getShowReverse() {
        return showReverse;
    }

    /**
     * Fires no event, so views only see the change on their next repaint; CBCReport sets it right
     * after creating a model.
     */
    public void setShowReverse(boolean showReverse) {
        this.showReverse = showReverse;
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public List<CycleByCycle> getRecords() {
        return data;
    }

    public void clear() {
        synchronized (data) {
            if (!data.isEmpty()) {
                int end = data.size();
                data.clear();
                fireTableRowsDeleted(0, end - 1);
            }
        }
    }

    /* num recs increases; add row and fire event */
    public void addRow(CycleByCycle data) {
        synchronized (this.data) {
            int rows = getRowCount();
            this.data.add(data);
            fireRowsAdded(rows);
            trimRows();
        }
    }

    public void addRows(Collection<CycleByCycle> records) {
        synchronized (data) {
            int rows = getRowCount();
            data.addAll(records);
            fireRowsAdded(rows);
            trimRows();
        }
    }

    /**
     * Returns a copy and needs at least one stored record; getLast below behaves the same.
     */
    public CycleByCycle getFirst() {
        return data.get(0).copy();
    }

    public CycleByCycle getLast() {
        return data.get(data.size() - 1).copy();
    }

    @Override
    public int getRowCount() {
        // Difference mode hides the oldest record, so 5 stored records give 4 rows.
        int rows = data.size();
        if (showDiffs && rows > 0) {
            --rows;
        }
        return rows;
    }

    @Override
    public int getColumnCount() {
        return names.length;
    }

    @Override
    public String getColumnName(int column) {
        return names[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        if (column == 0)
            return Date.class;
        else if (column == 1)
            return Number.class;
        else if (column == 2)
            return CBCTypes.CycTime.class;
        else if (column >= 3) {
            // Column 9 gives (9 - 3) % 4 = 2, a setting column.
            column = (column - 3) % COLUMNS_PER_COMPONENT;
            if (column == 0 || column == 1)
                return String.class;
            else if (column == 2)
                return CBCTypes.MatSett.class;
            else if (column == 3)
                return CBCTypes.MatTotal.class;
        }
        return Object.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Reverse mode maps view row r to stored index size - r - 1. In difference mode the
        // decrement here and the increment below cancel, e.g. with 5 records row 0 becomes index 4
        // and the last row, 3, becomes index 1.
        if (showReverse) {
            row = data.size() - row - 1;
            /* undo the diff offset applied below */
            if (showDiffs && row > 0)
                --row;
        }
        // Without reversal, difference mode shifts every row up one stored index, so row 0 shows
        // the second record.
        if (showDiffs)
            ++row;
        CycleByCycle rec = data.get(row);
        if (column == 0)
            return new Date(rec.getTime());
        else if (column == 1)
            return rec.getCycles();
        else if (column == 2)
            return new CBCTypes.CycTime(rec.getCycleTime());
        else if (column >= 3) {
            // With firstComponent 0, column 9 gives component (9 - 3) / 4 = 1 and sub-column 2.
            int mat = firstComponent + (column - 3) / COLUMNS_PER_COMPONENT;
            column = (column - 3) % COLUMNS_PER_COMPONENT;
            MaterialType type = rec.getMatType(mat);

            switch (column) {
                case 0:
                    return rec.getMatCode(mat).trim();
                case 1:
                    return typeNames[type.getValue()];
                case 2:
                    return new CBCTypes.MatSett(type, rec.getMatSetting(mat));
                case 3:
                    long total = rec.getTotal(mat);
                    // Subtracts the previous stored record's total; row is at least 1 here because
                    // difference mode always shifts it up.
                    if (showDiffs)
                        total -= data.get(row - 1).getTotal(mat);
                    return new CBCTypes.MatTotal(total);
            }
        }
        return null;
    }
}
