/*
 * A table model that refuses every cell edit. It passes each single row added or removed through
 * addRow and removeRow on to a CellRenderer, so the renderer's per-row bookkeeping stays in step
 * with the model.
 */
package dac.awt;

import javax.swing.table.DefaultTableModel;

public class NoEditTableModel extends DefaultTableModel{
        private static final long serialVersionUID = -1141477209716544526L;
        private CellRenderer cellRenderer;
        
        public NoEditTableModel(CellRenderer cellRenderer){
            this.cellRenderer = cellRenderer;
        }
        
        @Override
        public void addRow( Object[] rowData ){
            super.addRow( rowData );
            // The renderer is told about the row only after the model has stored it.
            cellRenderer.addRow();
        }
        
        @Override
        public void removeRow( int row ){
            super.removeRow( row );
            // The renderer gets the same index the model just removed, so later rows shift the
            // same way in both.
            cellRenderer.removeRow( row );
        }
        
        @Override
        public boolean isCellEditable(int row, int column){        
             return false;               
        }
}
