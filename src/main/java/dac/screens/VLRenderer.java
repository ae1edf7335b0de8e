package dac.screens;

import java.awt.Color;
import java.awt.Component;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Render a Viewlab table sheet.
 */
class VLRenderer implements TableCellRenderer {

	/**
	 * One opaque label is reused for every cell, so each property must be set on every call.
	 */
	private final JLabel comp;
	private final Color[][] bgColors;

	/**
	 * Initializes all the fields
	 * 	 
	 * @param columns int
	 * @param rows    int
	 */
	VLRenderer(int columns, int rows) {
		comp = new JLabel();
		comp.setOpaque(true);

		// Indexed [row][column]. Column 0 starts light gray and the others white.
		bgColors = new Color[rows][columns];

		for (int i = 0; i < rows; i++) {
			bgColors[i] = new Color[columns];
			Arrays.fill(bgColors[i], Color.WHITE);
			bgColors[i][0] = Color.LIGHT_GRAY;
		}
	}

	/**
	 * Set the cell color 
	 * @param column int
	 * @param row    int
	 * @param color  Color
	 */
	public void setCellColor(int column, int row, Color color) {
		// Arguments are column first, but storage is row first.
		bgColors[row][column] = color;
	}

	/**
	 * Get a table cell renderer 
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int rowIndex, int colIndex) {

		comp.setHorizontalAlignment((colIndex == 0) ? SwingConstants.LEFT
				: SwingConstants.RIGHT);

		// Selection and focus are ignored; colors come only from bgColors.
		comp.setBackground(bgColors[rowIndex][colIndex]);
		comp.setForeground(Color.BLACK);
		comp.setFont(table.getFont());
		comp.setText(value == null ? "" : value.toString());
		return comp;
	}
}
