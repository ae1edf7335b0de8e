/*
 * Draws every ComboCell in a table with one shared combo box. Each call sizes the box to the row's
 * height, refills it with the cell's items and selects the cell's current item.
 */
package dac.awt;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class JComboBoxCellRenderer implements TableCellRenderer {
    
    /**
     * This one instance is reused for every cell, so each call must clear and rebuild all of its
     * state.
     */
    private final JComboBox<String> comp;
    
    public JComboBoxCellRenderer(){
      super();
      comp = new JComboBox<String>();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
       
       comp.setFont(table.getFont());
       comp.setSize(comp.getWidth(), table.getRowHeight(row));
       // Clearing first stops items from the previously drawn cell from carrying over; a value
       // that is not a ComboCell is drawn as an empty box.
       comp.removeAllItems();
       
       if (value instanceof ComboCell){
          for (String s : ((ComboCell) value).getItems()){
             comp.addItem(s);
          }
          comp.setSelectedItem(((ComboCell) value).getSelectedItem());
       }
       comp.setForeground(Color.BLACK);
       return comp;  
    }
}
