/*
 * Formats rows of line and layer history into table cells. Each history renderer receives the
 * whole row object as the cell value and picks the field to show from the column index. LogDate
 * formats a Date instead. All three reuse one opaque JLabel per renderer and colour it through
 * setLabel, so every call must reset text and alignment. The rate columns of both history
 * renderers divide by unitsDivider, a static value shared by every renderer instance and changed
 * only through setUnits.
 */
package dac.screens.LineHistory;

import dac.data.LayerHistoryData;
import dac.data.LineHistoryData;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

class Renderers {
	/**
	 * Indexed by a row's mode field, so mode must lie in 0 to 5; index 0 also serves as the text
	 * for a status cell whose mode is off.
	 */
	private static final String[] modes = { "OFF", "RATE", "EXTRUSION", "Yield-X", "Yield-T", "Yield-D" };
	/**
	 * Static, so one setUnits call changes the rate columns of every renderer on their next
	 * repaint; e.g. a rate of 907.184 divided by 453.592 shows as 2.0.
	 */
	private static float unitsDivider = 453.592f;

	/**
	 * Units 1 selects a divider of 1000, so a rate of 1500 shows as 1.5; 0 and any other value
	 * fall back to 453.592.
	 */
	static void setUnits(int units) {
		switch (units) {
		case 1:
			unitsDivider = 1000.0f;
			break;
		case 0:
		default:
			unitsDivider = 453.592f;
			break;
		}
	}

	/**
	 * Copies the table's font and its selection or normal colours onto the shared label; the
	 * background colour only shows because each renderer makes its label opaque.
	 */
	private static void setLabel(JLabel label, JTable table, boolean isSelected, boolean hasFocus) {
		label.setFont(table.getFont());
		if (isSelected) {
			label.setBackground(table.getSelectionBackground());
			label.setForeground(table.getSelectionForeground());
		} else {
			label.setBackground(table.getBackground());
			label.setForeground(table.getForeground());
		}
	}

	static class LineHistory implements TableCellRenderer {
		private final JLabel comp;

		LineHistory() {
			this.comp = new JLabel();
			// JLabel paints its background only when opaque, so without this selected rows would
			// not be highlighted.
			this.comp.setOpaque(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			setLabel(comp, table, isSelected, hasFocus);
			// Right alignment is reset on every call because the label is shared, and a centred
			// text column would otherwise leave later numeric cells centred.
			comp.setHorizontalAlignment(SwingConstants.RIGHT);
			// The cell value is the whole row, so the table model must hand every column a
			// LineHistoryData; a different type throws ClassCastException.
			LineHistoryData history_data = (LineHistoryData) value;
			switch (column) {
			case 2:
				this.comp.setHorizontalAlignment(SwingConstants.CENTER);
				this.comp.setText(modes[history_data.mode]);
				break;
			case 3:
				this.comp.setHorizontalAlignment(SwingConstants.CENTER);
				// Mode 0 shows OFF whatever the state; otherwise any non-zero state counts as
				// locked.
				if (history_data.mode == 0)
					this.comp.setText(modes[0]);
				else if (history_data.state != 0)
					this.comp.setText("LOCKED");
				else
					this.comp.setText("UNLOCKED");
				break;
			case 4:
				// Divided by the shared unitsDivider, so a target of 2267.96 with the default
				// divider shows as 5.0.
				this.comp.setText(String.format("%.1f", history_data.targetRate / unitsDivider));
				break;
			case 5:
				this.comp.setText(String.format("%.1f", history_data.currentRate / unitsDivider));
				break;
			case 6:
				this.comp.setText(String.format("%.2f", history_data.takeoffVoltage));
				break;
			case 7:
				this.comp.setText(String.format("%.1f", history_data.targetSpeed));
				break;
			case 8:
				this.comp.setText(String.format("%.1f", history_data.currentSpeed));
				break;
			case 9:
				this.comp.setText(String.format("%.1f", history_data.targetYield));
				break;
			case 10:
				this.comp.setText(String.format("%.1f", history_data.currentYield));
				break;
			case 11:
				this.comp.setText(String.format("%.3f", history_data.currentSG));
				break;
			case 12:
				this.comp.setText(String.format("%d", history_data.width));
				break;
			case 13:
				this.comp.setHorizontalAlignment(SwingConstants.CENTER);
				// Only widthType 0 and 1 have names; any other value shows UNKNOWN rather than
				// failing.
				if (history_data.widthType == 0)
					this.comp.setText("NORMAL");
				else if (history_data.widthType == 1)
					this.comp.setText("LAYFLAT");
				else {
					this.comp.setText("UNKNOWN");
				}
				break;
			case 14:
				// Divided by ten before formatting, so a stored 125 shows as 12.5.
				this.comp.setText(String.format("%.1f", history_data.targetGauge / 10.0f));
				break;
			case 15:
				this.comp.setText(String.format("%.1f", history_data.currentGauge / 10.0f));
				break;
			case 16:
				this.comp.setText(String.format("%.1f", history_data.trimPercent));
				break;
			case 17:
				this.comp.setText(String.format("%d", history_data.trimId));
				break;
			// Column 0, column 1 and any column past 17 show the row's own toString text.
			case 0:
			default:
				this.comp.setText(value.toString());
			}
			return this.comp;
		}
	}

	static class LayerHistory implements TableCellRenderer {
		private final JLabel comp;

		LayerHistory() {
			this.comp = new JLabel();
			this.comp.setOpaque(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			setLabel(comp, table, isSelected, hasFocus);
			comp.setHorizontalAlignment(SwingConstants.RIGHT);
			// As in LineHistory, every column receives the whole LayerHistoryData row, and the
			// column picks the field.
			LayerHistoryData history_data = (LayerHistoryData) value;
			switch (column) {
			case 0:
				this.comp.setHorizontalAlignment(SwingConstants.CENTER);
				this.comp.setText(String.format("%d", history_data.layer_id));
				break;
			case 1:
				this.comp.setHorizontalAlignment(SwingConstants.CENTER);
				this.comp.setText(modes[history_data.mode]);
				break;
			case 2:
				this.comp.setHorizontalAlignment(SwingConstants.CENTER);
				if (history_data.mode == 0)
					this.comp.setText(modes[0]);
				else if (history_data.state != 0)
					this.comp.setText("LOCKED");
				else
					this.comp.setText("UNLOCKED");
				break;
			case 3:
				this.comp.setText(String.format("%.2f", history_data.voltage));
				break;
			case 4:
				// Uses the same shared divider as the line rates, so both tables switch units
				// together.
				this.comp.setText(String.format("%.1f", history_data.targetRate / unitsDivider));
				break;
			case 5:
				this.comp.setText(String.format("%.1f", history_data.currentRate / unitsDivider));
				break;
			case 6:
				this.comp.setText(String.format("%.1f", history_data.targetPercent));
				break;
			case 7:
				this.comp.setText(String.format("%.1f", history_data.currentPercent));
				break;
			case 8:
				this.comp.setText(String.format("%.3f", history_data.layerSG));
				break;
			case 9:
				this.comp.setText(String.format("%.2f", history_data.layerOffset));
				break;
			// Any column past 9 shows the row's toString text.
			default:
				this.comp.setText(value.toString());
			}
			return this.comp;
		}
	}

	static class LogDate implements TableCellRenderer {
		private final JLabel comp;
		private SimpleDateFormat dateFormat;

		LogDate() {
			this.comp = new JLabel();
			this.comp.setOpaque(true);
			// One format instance per renderer, giving minutes but no seconds, with hours on a
			// 24-hour clock, e.g. five past two in the afternoon shows as 14:05.
			this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			setLabel(this.comp, table, isSelected, hasFocus);
			// The value must be a Date; it is cast without a check.
			this.comp.setText(this.dateFormat.format((Date) value));
			return this.comp;
		}
	}
}
