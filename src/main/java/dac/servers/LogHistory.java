/*
 * Keeps up to 512 log messages as type and text pairs in arrival order and serves them to a JTable
 * as string cells. Each cell is rendered with one shared label, colored by the message type.
 * Messages logged off the event thread are re-posted to it, so list changes and row events happen
 * on that thread.
 */
package dac.servers;

import java.awt.Color;
import java.awt.Component;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/** Table model and cell renderer for the most recent log messages.</br> */
class LogHistory extends AbstractTableModel implements TableCellRenderer {
    private static final long serialVersionUID = 4337508729771772943L;
    private static final int MAX_HISTORY = 512;

    static final String ERROR = "err";
    static final String OUT = "out";
    static final String DEBUG = "dbg";

    private final String[] names;
    private List<String[]> msgLog = new LinkedList<String[]>();

    LogHistory(final String[] names) {
        this.names = Arrays.copyOf(names, names.length);

        // The comp field initializer has already run, so comp is set here; it must be opaque for
        // the background color to show.
        comp.setOpaque(true);
    }

    public int getColumnCount() {
        return names.length;
    }

    public String getColumnName(final int col) {
        return names[col];
    }


    public Class<?> getColumnClass(final int col) {
        return String.class;
    }

    public int getRowCount() {
        return msgLog.size();
    }

    public Object getValueAt(final int rowIndex, final int columnIndex) {
        // Every column shows the message text at element 1; the type at element 0 only picks the
        // color in the renderer.
        return msgLog.get(rowIndex)[1];
    }

    synchronized void logMsg(final String type, final String text) {
        // Messages starting with "DD:" are dropped before being re-posted or stored.
        if (text.startsWith("DD:")) return;
        // The list and the table events belong to the event thread, which reads the rows.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> logMsg(type, text));
            return;
        }
        // Removing the head and firing a delete for row 0 keeps the table rows matched to the
        // list, so with 512 entries the new message lands at row 511.
        if (msgLog.size() >= MAX_HISTORY) {
            msgLog.remove(0);
            fireTableRowsDeleted(0, 0);
        }
        msgLog.add(new String[] { type, text });
        int row = msgLog.size() - 1;
        fireTableRowsInserted(row, row);
    }

    private JLabel comp = new JLabel();

    /**
     * The same label is returned for every cell, so each call resets its background, foreground,
     * font and text. Errors are red, debug messages are blue, and all others use the table's
     * foreground.
     */
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int col) {
        if (isSelected) {
            comp.setBackground(table.getSelectionBackground());
        } else {
            comp.setBackground(table.getBackground());
        }

        String[] entry =  msgLog.get(row);
        if (ERROR.equals(entry[0])) {
            comp.setForeground(Color.RED);
        } else if (DEBUG.equals(entry[0])) {
            comp.setForeground(Color.BLUE);
        } else {
            comp.setForeground(table.getForeground());
        }

        comp.setFont(table.getFont());
        comp.setText(entry[1]);

        return comp;
    }
}
