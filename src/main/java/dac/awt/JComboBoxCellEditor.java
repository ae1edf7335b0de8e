/*
 * A combo box that serves as its own table cell editor and works on ComboCell values. When the
 * table starts an edit, getTableCellEditorComponent refills the box from the cell's items and
 * selects the cell's current item, with action events held back while it loads. stopCellEditing
 * writes the chosen item back into that same ComboCell, and then tells the registered listeners
 * that editing has stopped. actionPerformed ends the edit whenever the box is used as an action
 * listener.
 */
package dac.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

public class JComboBoxCellEditor  extends JComboBox<String> implements TableCellEditor, ActionListener {
    private static final long serialVersionUID = -8935902693111532000L;

    /**
     * Holds the listeners the table registers; both fire methods call them from last to first.
     */
    protected transient List<CellEditorListener> listeners = new Vector<CellEditorListener>();
    /**
     * Holds the ComboCell from the most recent edit. If a later value is not a ComboCell, this
     * field keeps the earlier one.
     */
    private Object value;
    public int row;
    public int column;

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column){
       // Without this flag, removeAllItems, addItem and setSelectedItem could fire action events
       // partway through loading, and those could reach stopCellEditing.
       this.suppressActionEventNotices = true; 
       removeAllItems();
       if (value instanceof ComboCell){
          for (String s : ((ComboCell) value).getItems()){
             addItem(s);
          }
          setSelectedItem(((ComboCell) value).getSelectedItem());
          this.value = value;
       }
       this.suppressActionEventNotices = false;
       // Each edit resets the colour and font, so the editor matches the table however the
       // previous edit left it.
       setForeground(Color.BLACK);
       setFont(table.getFont());
       this.row = row;
       this.column = column;
       return this;
    }

    private boolean suppressActionEventNotices = false;

    @Override
    protected void fireActionEvent() {
       // While items are loading, events are dropped here instead of reaching listeners.
       if (this.suppressActionEventNotices) return;
       super.fireActionEvent();
    }


    
    /* TABLE METHODS */
    @Override
    public void addCellEditorListener(CellEditorListener l) {
        listeners.add(l);
    }

    @Override
    public Object getCellEditorValue() {
        // Returns the ComboCell itself, which stopCellEditing has already updated in place, not
        // the selected string.
        return this.value;
    }

    @Override
    public boolean isCellEditable(EventObject anEvent) {
        return true;
    }

    @Override
    public void removeCellEditorListener(CellEditorListener l) {
        listeners.remove(l);
    }

    @Override
    public boolean shouldSelectCell(EventObject anEvent) {
        return true;
    }

    @Override
    public void cancelCellEditing() {
        fireEditingCanceled();
    }

    /**
     * Before this runs, getTableCellEditorComponent must have received a ComboCell, because the
     * next line casts value to ComboCell and calls a method on it.
     */
    @Override
    public boolean stopCellEditing() {
       ((ComboCell) value).setSelectedItem(getItemAt(getSelectedIndex()));
       fireEditingStopped();
       return true;
    }

    private void fireEditingCanceled() {
        ChangeEvent ce = new ChangeEvent(this);
        // Counting down keeps the indices valid if a listener removes itself while it is being
        // notified.
        for (int i = listeners.size() - 1; i >= 0; i -= 1) {
            listeners.get(i).editingCanceled(ce);
        }
    }

    private void fireEditingStopped() {
        ChangeEvent ce = new ChangeEvent(this);
        for (int i = listeners.size() - 1; i >= 0; i -= 1) {
            listeners.get(i).editingStopped(ce);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
       stopCellEditing();
    }

    
    /* END TABLE METHODS */
}
