package dac.awt;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

/**
 * Class to handle an Alarm Panel for connected Blender
 */
public class BlenderAlarmPanel extends AlarmPanel {

	private static final long serialVersionUID = 8589417761784798968L;

	/**
	 * Constructs an Alarm Panel whose cells are colored by alarm state.
	 */
	public BlenderAlarmPanel(String[] colNames, int[] colWidths) {
		super(colNames, colWidths);
		// Without this the label's background colour is not painted.
		this.returnLabel.setOpaque(true); // Important for Rendering Color
	}

	/**
	 * Overriding of the original cell renderer 
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int col) {
		Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		// The parent resets the background to white on every call, so ALARM_OFF, OFF_LINE and
		// non-cell values render white, ALARM_ON red and SILENCED yellow.
		if (value instanceof AlarmStatusCell) {
			AlarmStatusCell temp = (AlarmStatusCell) value;
			if (temp.getState() == AlarmStatusCell.ALARM_ON)
				component.setBackground(Color.RED);
			else if (temp.getState() == AlarmStatusCell.SILENCED)
				component.setBackground(Color.YELLOW);
		}
		return component;
	}
}
