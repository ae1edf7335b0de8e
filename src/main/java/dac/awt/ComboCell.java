package dac.awt;

import java.util.List;

/**
 * A table cell value holding a choice list and the chosen item. JComboBoxCellEditor and
 * JComboBoxCellRenderer show it as a combo box; the screens read the choice with getSelectedItem.
 */
public class ComboCell {

   private final List<String> items;
   private int selected;

   public ComboCell(List<String> items, int selected) {
      this.items = items;
      this.selected = selected;
   }

   public List<String> getItems() {
      return items;
   }

   /**
    * @return the chosen item, or null when the index is outside the list
    */
   public String getSelectedItem() {
      if (selected < 0 || selected >= items.size()) return null;
      return items.get(selected);
   }

   /**
    * An item that is not in the list leaves the choice unchanged.
    */
   public void setSelectedItem(String item) {
      int index = items.indexOf(item);
      if (index >= 0) selected = index;
   }

   @Override
   public String toString() {
      String item = getSelectedItem();
      return (item == null) ? "" : item;
   }
}
