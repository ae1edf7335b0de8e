package dac.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Class used to implement Colors on Table Cells
 */
public class CellRenderer implements TableCellRenderer {

	/**
	 * Holds one Color array per row; addRow and removeRow must be called in step with the table's
	 * rows, or getCellColor throws for unknown rows.
	 */
	private final ArrayList<Color[]> bgColors = new ArrayList<Color[]>();  // Background Colors for each Cell
	private final int columns; // Number of columns
	private final int[] columnAlignment; // Keeps the Horizontal alignment for each column
	private final JLabel comp = new JLabel();

	/**
	 * Constructor
	 */
	public CellRenderer(int columns) {
		this.columns = columns;
		columnAlignment = new int[this.columns];
		// Initialize the columnAlignment array with default HorizontalAlignment (LEFT)
		for (int i = 0; i < columnAlignment.length; i++) {
			columnAlignment[i] = SwingConstants.LEFT;
		}
		// Opaque so that the cell background colors are painted
		comp.setFont(new Font("SansSerif", Font.PLAIN, 10));
		comp.setOpaque(true);
	}

	/**
	 * Overridden method. This renderer doesn't support foreground colors<br>
	 * Usage Notes: This method is actually used by the JTable component itself (not by the client application)
     */@
    Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			final int row, int column) {
		comp.setHorizontalAlignment(columnAlignment[column]);
		// Selection colours take precedence over the stored cell colour.
		if (isSelected) {
			comp.setBackground(table.getSelectionBackground());
			comp.setForeground(table.getSelectionForeground());
		} else {
			comp.setBackground(getCellColor(row, column));
			comp.setForeground(table.getForeground());
		}
		// Null cell values throw here.
		comp.setText(value.toString());
		return comp;
	}

	// Methods
	/**
	 * Gets the background color of the cell at row-col
	 */
	public Color getCellColor(int row, int col) {
		return bgColors.get(row)[col];
	}

	/**
	 * Sets the background color for Cell at row-col
	 */
	public void setCellColor(int col, int row, Color color) {
		// Argument order is col then row, the reverse of getCellColor.
		bgColors.get(row)[col] = color;
	}

	/**
	 * Sets the background color for Row
	 */
	public void setRowColor(int row, Color color) {
		Color rowColor[] = bgColors.get(row);
		for (int i = 0; i < rowColor.length; i++)
			rowColor[i] = color;
	}

	/**
	 * Sets the horizontal alignment for a column
	 */
	public void setHorizontalAlignment(int col, int Style) {
		columnAlignment[col] = Style;
	}

	/**
	 * Setter for cells' font
	 */
	public void setCellFont(Font font) {
		comp.setFont(font);
	}

	/**
	 * Add a row to the BackGround Colors Array
	 */
	public void addRow() {
		// New rows start white in every column.
		Color backGround[] = new Color[columns];
		for (int i = 0; i < backGround.length; i++)
			backGround[i] = Color.WHITE;
		bgColors.add(backGround);
	}

	/**
	 * Remove a row from the BackGround Colors Array
	 */
	public void removeRow(int row) {
		// Out-of-range indexes are ignored here, unlike the colour getters and setters.
		if (row >= 0 && row < bgColors.size())
			bgColors.remove(row);
	}
}
