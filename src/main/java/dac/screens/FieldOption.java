package dac.screens;

import dac.awt.ComboCell;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;

/**
 * This class just holds the elements of the field choices comboboxes.
 * It keeps the name and code of each option.
 */
class FieldOption {
	
	final String name;
	final int code;

	FieldOption(String name, int code) {
		this.name = name;
		this.code = code;
	}
	
	/**
	 * Adds items 2 to 7 in that order, so fieldItems needs at least eight entries. The cast
	 * assumes the combobox holds FieldOption items.
	 */
	private static void addTagValueItems(JComboBox<?> box, FieldOption[] fieldItems) {
		@SuppressWarnings("unchecked")
		JComboBox<FieldOption> cb = (JComboBox<FieldOption>)box;
		cb.addItem(fieldItems[2]);
		cb.addItem(fieldItems[3]);
		cb.addItem(fieldItems[4]);
		cb.addItem(fieldItems[5]);
		cb.addItem(fieldItems[6]);
		cb.addItem(fieldItems[7]);
	}

	
	/**
	 * Gets the index of the received item from the available field items.
	 * Returns -1 if the item isn't found.
	 */
	private static int indexInFieldItems(FieldOption item, FieldOption[] fieldItems) {
		// A combobox with no selection yields null from getItemAt, which maps to -1, and no branch
		// fills anything for -1.
		if (item == null) return -1;
		
		// Returns the first match by name and code. The entries must not be null.
		for (int i = 0; i < fieldItems.length; i++) 
			if (fieldItems[i].equals(item)) return i;

		return -1;
	}
	
	
	/**
	 * Allows the user to choose only what makes sense in the field choices comboboxes.
	 * <p>
	 * The choices added to the adjusted combobox depend on the field chosen in the first
	 * combobox and, when the third combobox is adjusted, on the index chosen in the second one.
	 * The adjusted combobox is enabled afterwards.
	 * 
	 * @param firstCb the combobox where the first filter's field was chosen.
	 * @param secondCb the combobox where the second filter's field was chosen.
	 * @param thirdCb the combobox where the third filter's field was chosen.
	 * @param cbNumber 1 adjusts the second combobox, any other value the third one.
	 * @param fieldItems the initial available field choices.
	 */
	static void adjustFieldChoices(
			JComboBox<FieldOption> firstCb, 
			JComboBox<?> secondCb, 
			JComboBox<?> thirdCb, 
			int cbNumber, 
			FieldOption[] fieldItems) 
	{
		@SuppressWarnings("unchecked")
		JComboBox<FieldOption> cb2 = (JComboBox<FieldOption>)secondCb;
		@SuppressWarnings("unchecked")
		JComboBox<FieldOption> cb3 = (JComboBox<FieldOption>)thirdCb;
		int row;
		FieldOption selectedItem;
		
		// Items are only appended, so the adjusted combobox must already be empty. A first field
		// of item 0 or none adds nothing but still enables the combobox.
		if (cbNumber == 1) {
			selectedItem = firstCb.getItemAt(firstCb.getSelectedIndex());
			row = indexInFieldItems(selectedItem, fieldItems);
			
			// Every list starts with item 0 and ends with item 9, keeping both available at any
			// position.
			if (row == 1) {
				cb2.addItem(fieldItems[0]);
				addTagValueItems(cb2, fieldItems);
				cb2.addItem(fieldItems[8]);
				cb2.addItem(fieldItems[9]);
			} else if (row == 8) {
				cb2.addItem(fieldItems[0]);
				cb2.addItem(fieldItems[1]);
				addTagValueItems(cb2, fieldItems);
				cb2.addItem(fieldItems[9]);
			} else if (row >= 2 && row <= 6) {
				cb2.addItem(fieldItems[0]);
				cb2.addItem(fieldItems[1]);
				cb2.addItem(fieldItems[8]);
				cb2.addItem(fieldItems[9]);
			} else if (row == 7) {
				cb2.addItem(fieldItems[0]);
				cb2.addItem(fieldItems[1]);
				cb2.addItem(fieldItems[9]);
			} else if (row == 9) {
				cb2.addItem(fieldItems[0]);
				cb2.addItem(fieldItems[1]);
				addTagValueItems(cb2, fieldItems);
				cb2.addItem(fieldItems[8]);
				cb2.addItem(fieldItems[9]);
			}
			
			cb2.setEnabled(true);
		} else {
			// The row is a position in the second combobox's own list, not in fieldItems, so it is
			// read against how that list was filled above. For example, when the first field is
			// item 1 the second list is [0, 2..7, 8, 9], so positions 1 to 5 are items 2 to 6, 6
			// is item 7, 7 is item 8 and 8 is item 9.
			row = cb2.getSelectedIndex();
			selectedItem = firstCb.getItemAt(firstCb.getSelectedIndex());
			int firstRowIndex = indexInFieldItems(selectedItem, fieldItems);
			
			// Each branch below repeats the fill order used for the second combobox. Changing one
			// fill order without updating the matching position tests here pairs the wrong
			// choices.
			if (firstRowIndex == 1) {
				if (row >= 1 && row <= 5) {
					cb3.addItem(fieldItems[0]);
					cb3.addItem(fieldItems[8]);
					cb3.addItem(fieldItems[9]);
				} else if (row == 6) {
					cb3.addItem(fieldItems[0]);
					cb3.addItem(fieldItems[9]);
				} else if (row == 7) {
					cb3.addItem(fieldItems[0]);
					addTagValueItems(cb3, fieldItems);
					cb3.addItem(fieldItems[9]);
				} else if (row == 8) {
					cb3.addItem(fieldItems[0]);
					addTagValueItems(cb3, fieldItems);
					cb3.addItem(fieldItems[8]);
					cb3.addItem(fieldItems[9]);
				}
			} else if (firstRowIndex >= 2 && firstRowIndex <= 6) {
				if (row == 1) {
					cb3.addItem(fieldItems[0]);
					cb3.addItem(fieldItems[8]);
					cb3.addItem(fieldItems[9]);
				} else if (row == 2) {
					cb3.addItem(fieldItems[0]);
					cb3.addItem(fieldItems[1]);
					cb3.addItem(fieldItems[9]);
				} else if (row == 3) {
					cb3.addItem(fieldItems[0]);
					cb3.addItem(fieldItems[1]);
					cb3.addItem(fieldItems[8]);
					cb3.addItem(fieldItems[9]);
				}
			} else if (firstRowIndex == 7) {
				if (row == 1) {
					cb3.addItem(fieldItems[0]);
					cb3.addItem(fieldItems[9]);
				} else if (row == 2) {
					cb3.addItem(fieldItems[0]);
					cb3.addItem(fieldItems[1]);
					cb3.addItem(fieldItems[9]);
				}
			} else if (firstRowIndex == 8) {
				if (row == 1) {
					cb3.addItem(fieldItems[0]);
					addTagValueItems(cb3, fieldItems);
					cb3.addItem(fieldItems[9]);
				} else if (row >= 2 && row <= 6) {
					cb3.addItem(fieldItems[0]);
					cb3.addItem(fieldItems[1]);
					cb3.addItem(fieldItems[9]);
				} else if (row == 7) {
					cb3.addItem(fieldItems[0]);
					cb3.addItem(fieldItems[1]);
					cb3.addItem(fieldItems[9]);
				} else if (row == 8) {
					cb3.addItem(fieldItems[0]);
					cb3.addItem(fieldItems[1]);
					addTagValueItems(cb3, fieldItems);
					cb3.addItem(fieldItems[9]);
				}
			} else if (firstRowIndex == 9) {
				if (row == 1) {
					cb3.addItem(fieldItems[0]);
					addTagValueItems(cb3, fieldItems);
					cb3.addItem(fieldItems[8]);
					cb3.addItem(fieldItems[9]);
				} else if (row >= 2 && row <= 6) {
					cb3.addItem(fieldItems[0]);
					cb3.addItem(fieldItems[1]);
					cb3.addItem(fieldItems[8]);
					cb3.addItem(fieldItems[9]);
				} else if (row == 7) {
					cb3.addItem(fieldItems[0]);
					cb3.addItem(fieldItems[1]);
					cb3.addItem(fieldItems[9]);
				} else if (row == 8) {
					cb3.addItem(fieldItems[0]);
					cb3.addItem(fieldItems[1]);
					addTagValueItems(cb3, fieldItems);
					cb3.addItem(fieldItems[9]);
				} else if (row == 9) {
					cb3.addItem(fieldItems[0]);
					cb3.addItem(fieldItems[1]);
					addTagValueItems(cb3, fieldItems);
					cb3.addItem(fieldItems[8]);
					cb3.addItem(fieldItems[9]);
				}
			}
			
			cb3.setEnabled(true);
		}
	}

	
	/**
	 * Returns an object array with the current elements of the received comboboxes. 
	 * It's the content of a filter row created based on them.
	 * <p>
	 * When one of the field items 2 to 7 is chosen in any of the three comboboxes,
	 * the other items among 2 to 7 aren't kept in the field combobox of the new row.
	 * 
	 * @param fieldCb the first of the three filter comboboxes.
	 * @param connectorCb the second of the three filter comboboxes.
	 * @param valueCb the third of the three filter comboboxes.
	 * @param fieldItems the initial available field choices.
	 * @return the field, operator, value and connective cells of the new row.
	 */
	static Object[] createFilterRow(JComboBox<FieldOption> fieldCb, 
									JComboBox<?> connectorCb, 
									JComboBox<?> valueCb,
									FieldOption[] fieldItems) 
	{
		
		// The other two comboboxes must hold FieldOption items, or the casts below throw
		// ClassCastException.
		FieldOption currFieldSelected = fieldCb.getItemAt(fieldCb.getSelectedIndex());
		FieldOption currConnSelected = (FieldOption)connectorCb.getSelectedItem();
		FieldOption currValSelected = (FieldOption)valueCb.getSelectedItem();

		final List<String> lhItems = new ArrayList<String>();
		lhItems.add(fieldItems[1].name);
		lhItems.add(fieldItems[2].name);
		lhItems.add(fieldItems[3].name);
		lhItems.add(fieldItems[4].name);
		lhItems.add(fieldItems[5].name);
		lhItems.add(fieldItems[6].name);
		lhItems.add(fieldItems[7].name);
		
		// Items 2 to 7 exclude each other. For example, when item 4 is chosen, the list becomes
		// item 1 and item 4. If two different items among 2 to 7 are chosen, both blocks run and
		// only item 1 remains.
		if (fieldItems[2].equals(currFieldSelected) 
				|| fieldItems[2].equals(currConnSelected) 
				|| fieldItems[2].equals(currValSelected)) 
		{
			// Removal is by name and does nothing when the name is already gone, so the blocks may
			// overlap safely in any order.
			lhItems.remove(fieldItems[3].name);
			lhItems.remove(fieldItems[4].name);
			lhItems.remove(fieldItems[5].name);
			lhItems.remove(fieldItems[6].name);
			lhItems.remove(fieldItems[7].name);
		}
		
		if (fieldItems[3].equals(currFieldSelected)
				|| fieldItems[3].equals(currConnSelected)
				|| fieldItems[3].equals(currValSelected)) {
			lhItems.remove(fieldItems[2].name);
			lhItems.remove(fieldItems[4].name);
			lhItems.remove(fieldItems[5].name);
			lhItems.remove(fieldItems[6].name);
			lhItems.remove(fieldItems[7].name);
		}
		
		if (fieldItems[4].equals(currFieldSelected)
				|| fieldItems[4].equals(currConnSelected)
				|| fieldItems[4].equals(currValSelected)) {
			lhItems.remove(fieldItems[3].name);
			lhItems.remove(fieldItems[2].name);
			lhItems.remove(fieldItems[5].name);
			lhItems.remove(fieldItems[6].name);
			lhItems.remove(fieldItems[7].name);
		}
		
		if (fieldItems[5].equals(currFieldSelected)
				|| fieldItems[5].equals(currConnSelected)
				|| fieldItems[5].equals(currValSelected)) {
			lhItems.remove(fieldItems[2].name);
			lhItems.remove(fieldItems[3].name);
			lhItems.remove(fieldItems[4].name);
			lhItems.remove(fieldItems[6].name);
			lhItems.remove(fieldItems[7].name);
		}
		
		if (fieldItems[6].equals(currFieldSelected)
				|| fieldItems[6].equals(currConnSelected)
				|| fieldItems[6].equals(currValSelected)) {
			lhItems.remove(fieldItems[2].name);
			lhItems.remove(fieldItems[3].name);
			lhItems.remove(fieldItems[4].name);
			lhItems.remove(fieldItems[5].name);
			lhItems.remove(fieldItems[7].name);
		}
		
		if (fieldItems[7].equals(currFieldSelected)
				|| fieldItems[7].equals(currConnSelected)
				|| fieldItems[7].equals(currValSelected)) {
			lhItems.remove(fieldItems[2].name);
			lhItems.remove(fieldItems[3].name);
			lhItems.remove(fieldItems[4].name);
			lhItems.remove(fieldItems[5].name);
			lhItems.remove(fieldItems[6].name);
		}
		
		ComboCell fieldList = new ComboCell(lhItems, 1);
		
		final List<String> intermediaryItems = new Vector<String>();
		intermediaryItems.add(">");
		intermediaryItems.add(">=");
		intermediaryItems.add("=");
		intermediaryItems.add("<=");
		intermediaryItems.add("<");
		ComboCell connectiveList = new ComboCell(intermediaryItems, 0);

		final List<String> rhItems = new Vector<String>();
		rhItems.add(getMsg("END"));
		rhItems.add(getMsg("AND"));
		rhItems.add(getMsg("OR"));
		ComboCell valueList = new ComboCell(rhItems, 0);		

		// The empty string fills the value cell between the operator list and the END/AND/OR list.
		return new Object[] { fieldList, connectiveList, "", valueList };
	}

	
	@Override
	public boolean equals(Object obj) {
		// Both name and code must match, so two options sharing a name but not a code stay
		// distinct in indexInFieldItems and in the removals above.
		if (obj instanceof FieldOption) 
			return this.name.equals(((FieldOption)obj).name) && this.code == ((FieldOption)obj).code;
		else
			return false;
	}

	
	@Override
	public String toString() {
		return name;
	}
	
	
	private static String getMsg(String key) {
		return G2Client.getText((short) 15, key);
	}

}
