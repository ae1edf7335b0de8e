package dac.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Class to hold a JTable used as a Container for Alarm String Cells
 */
public class AlarmPanel extends JPanel implements TableCellRenderer {

	private static final long serialVersionUID = 2933160948901807084L;

	private JScrollPane pane; // JScrollPane that holds the table
	private DefaultTableModel tableModel; // Model to handle JTable data operations
	private String[] wordArray;
	protected int[] columnAlignment; // Keeps the Horizontal alignment for each column
	protected JLabel returnLabel = new JLabel(); // Label used as Cell Renderer

	/**
	 * Constructor.
	 */
	public AlarmPanel(String[] colNames, int[] colWidths) {
		super(new BorderLayout());
		// Every cell is read-only; content changes only through the methods below.
		tableModel = new DefaultTableModel() {
			private static final long serialVersionUID = 2775907449678604488L;

			public boolean isCellEditable(int rowIndex, int colIndex) {
				return false; // Disallow editing of the JTable cells
			}
		};
		JTable table = new JTable(tableModel);
		pane = new JScrollPane(table);
		// colWidths must be at least as long as colNames.
		columnAlignment = new int[colNames.length];
		// Initialize the columnAlignment array with default HorizontalAlignment (LEFT)
		Arrays.fill(columnAlignment, SwingConstants.LEFT);
		// Initialize column Names and apply this panel as cell renderer
		wordArray = new String[colNames.length];
		for (int i = 0; i < wordArray.length; i++) {
			wordArray[i] = colNames[i];
			tableModel.addColumn((wordArray[i]));
			// Columns are looked up by name, so duplicate names resolve to the first match and the
			// later column keeps the default renderer and width.
			table.getColumn(wordArray[i]).setCellRenderer(this);
			table.getColumn(wordArray[i]).setPreferredWidth(colWidths[i]);
		} // end for
		// Reordering stays off because the renderer indexes columnAlignment by the view column,
		// which only matches the model column while order is fixed.
		table.getTableHeader().setReorderingAllowed(false);
		add(pane);
	}

	// Methods

	/**
	 * Return the table's cell value at row-column
	 */
	public Object getValueAt(int row, int column) {
		return tableModel.getValueAt(row, column);
	}

	/**
	 * Get Row Count
	 */
	public int getRowCount() {
		return tableModel.getRowCount();
	}

	/**
	 * Setter for table's row count
	 */
	public void setRowCount(int rows) {
		tableModel.setRowCount(rows);
	}

	/**
	 * Add a Row to the table
	 */
	public void addRow(Object[] objects) {
		tableModel.addRow(objects);
	}

	/**
	 * Deletes a Row from the table
	 */
	public void removeRow(int row) {
		tableModel.removeRow(row);
	}

	/**
	 * Updates a Cell in the table
	 */
	public void updateCell(Object newValue, int row, int col) {
		tableModel.setValueAt(newValue, row, col);
	}

	/**
	 * Search the table using the given object array and the relevant columns for each object.
	 */
	public int search(Object[] objects, int[] cols) {
		// Returns the first row whose cells at cols equal objects, or -1. At least one column is
		// needed once rows exist, since cols[0] is read, and searched cells must be non-null.
		if (objects.length != cols.length)
			return -1;
		for (int i = 0, j; i < tableModel.getRowCount(); i++)
			if (tableModel.getValueAt(i, cols[0]).equals(objects[0])) {
				for (j = 1; j < cols.length; j++) {
					if (!tableModel.getValueAt(i, cols[j]).equals(objects[j]))
						break;
				}
				// j reaches cols.length only when no column broke out of the loop.
				if (j == cols.length)
					return i;
			}
		return -1;
	}

	/**
	 * Setter for alignment of Horizontal Alignment in the selected column
	 */
	private void setHorizontalAlignment(int col, int Style) {
		columnAlignment[col] = Style;
	}

	/**
	 * Set the Cells alignment at SwingConstants.CENTER
	 */
	public void setAlignmentAtCenter(int col) {
		setHorizontalAlignment(col, SwingConstants.CENTER);
	}

	/**
	 * Set the Cells alignment at SwingConstants.RIGHT
	 */
	public void setAlignmentAtRight(int col) {
		setHorizontalAlignment(col, SwingConstants.RIGHT);
	}

	/**
	 * Sets the viewport's background color
	 */
	public void setBackgroundColors(Color c) {
		// The viewport background shows in the area not covered by table rows.
		this.pane.getViewport().setBackground(c);
	}

	/**
	 * {@inheritDoc}
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int col) {
		// One label is reused for every cell, so all of its state is reset on each call. It is not
		// opaque here, so its background only paints if a subclass makes it opaque. Null cell
		// values throw.
		returnLabel.setHorizontalAlignment(columnAlignment[col]);
		returnLabel.setBackground(Color.WHITE);
		returnLabel.setForeground(Color.BLACK);
		returnLabel.setFont(table.getFont());
		returnLabel.setText(value.toString());
		return returnLabel;
	}	
}
