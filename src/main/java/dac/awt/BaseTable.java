package dac.awt;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table model over the caller's own array. The array is not copied, so a screen may
 * change its cells directly and then repaint the table; setValueAt writes into the same array.
 */
public class BaseTable extends AbstractTableModel {

   private static final long serialVersionUID = -3179904311447281042L;

   private final Object[][] data;
   private final String[] columnNames;

   public BaseTable(Object[][] data, String[] columnNames) {
      this.data = data;
      this.columnNames = columnNames;
   }

   @Override
   public int getRowCount() {
      return data.length;
   }

   @Override
   public int getColumnCount() {
      return columnNames.length;
   }

   @Override
   public String getColumnName(int column) {
      return columnNames[column];
   }

   @Override
   public Object getValueAt(int row, int column) {
      return data[row][column];
   }

   @Override
   public void setValueAt(Object value, int row, int column) {
      data[row][column] = value;
      fireTableCellUpdated(row, column);
   }
}
