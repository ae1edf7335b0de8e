/*
 * Wraps raw batch values for table cells and renders them as text. CycTime, MatSett and MatTotal
 * each scale a long count to a double once, at construction. Each renderer casts its cell value to
 * the matching type, formats it onto one reused opaque label, and takes font and colours from the
 * table through setLabel. MatTotalRenderer also divides by the static unitsDivider, which setUnits
 * changes for every renderer at once, so totals show in the units chosen last.
 */
package dac.screens.trend;

import com.peldalin.gg.common.MaterialType;

import java.awt.Component;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Definition of types for CBC graphics
 */

final class CBCTypes {

	/**
	 * Class that represents batch cycle time
	 */

	static final class CycTime {
		/**
		 * The raw count divided by 244, e.g. 488 gives 2.0.
		 */
		private final double value;

		CycTime(final long time) {
			value = ((double) time)/244d;
		}

	}

	/**
	 * Class that represents a material setting
	 * (i.e. real valued entity plus material type
	 */

	static final public class MatSett {
		private final MaterialType type;
		private final double value;
		private static final NumberFormat nf0 = NumberFormat.getIntegerInstance();
		private static final NumberFormat nf1 = NumberFormat.getInstance();
		private final NumberFormat nf;

		static {
			nf1.setMinimumFractionDigits(1);
			nf1.setMaximumFractionDigits(1);
		}

		/**
		 * NATURAL divides by 1000 and prints a whole number, e.g. 12600 gives 12.6, shown as 13.
		 * Any other type divides by 10000 and prints one decimal, e.g. 12345 gives 1.2345, shown
		 * as 1.2.
		 */
		MatSett(MaterialType type, final long val) {
			this.type = type;
			if (this.type == MaterialType.NATURAL) {
				nf = nf0;
				value = ((double) val) / 1000;
			} else {
				nf = nf1;
				value = ((double) val) / 10000;
			}
		}

		public String toString() {
			return nf.format(value);
		}

	}

	/**
	 * Total amount of specific material used in a batch
	 */

	static final class MatTotal {
		private final double total;

		/**
		 * One tenth of the raw count, e.g. 25000 gives 2500.0, which the renderer shows as 2.5
		 * when units are set to kg.
		 */
		MatTotal(final long val) {
			total = ((double) val) / 10;
		}
	}

	/**
	 * Stays 1 until setUnits runs, so totals show unconverted until then.
	 */
	private static double unitsDivider = 1;

	static void setUnits(int unitSetting) {
		// Code 1 divides by 1000; code 2 and any other code divide by 453.592.
		switch (unitSetting) {
		case 1: //kg
			unitsDivider = 1000;
			break;
		case 2: // lbs
		default:
			unitsDivider = 453.592;
			break;
		}
	}

	private static void setLabel(JLabel lab, JTable table, boolean selected, boolean hasFocus) {
		lab.setFont(table.getFont());
		if (selected) {
			lab.setBackground(table.getSelectionBackground());
			lab.setForeground(table.getSelectionForeground());
		} else {
			lab.setBackground(table.getBackground());
			lab.setForeground(table.getForeground());
		}
	}


	static class DateRenderer implements TableCellRenderer {
		private final JLabel comp;
		private SimpleDateFormat dateFormat;

		DateRenderer() {
			comp = new JLabel();
			comp.setOpaque(true);
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}

		public Component getTableCellRendererComponent(JTable table, Object cellValue, 
				boolean isSelected, boolean hasFocus, int row, int column) {
			setLabel(comp, table, isSelected, hasFocus);
			// The cell value must be a Date; anything else fails the cast.
			comp.setText(dateFormat.format((Date) cellValue));
			return comp;
		}

	}

	static class MatTotalRenderer implements TableCellRenderer {
		private static final NumberFormat nf = 
			NumberFormat.getInstance();
		private final JLabel comp;

		static {
			nf.setMinimumFractionDigits(1);
			nf.setMaximumFractionDigits(1);
		}

		MatTotalRenderer() {
			comp = new JLabel("", SwingConstants.TRAILING);
			comp.setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object cellValue, 
				boolean isSelected, boolean hasFocus, int row, int column) {
			setLabel(comp, table, isSelected, hasFocus);
			double amount = ((MatTotal) cellValue).total / unitsDivider;
			comp.setText(nf.format(amount));
			return comp;
		}

	}

	static class CycTimeRenderer implements TableCellRenderer {
		private static final NumberFormat nf = NumberFormat.getInstance();
		private final JLabel comp;

		static {
			nf.setMinimumFractionDigits(1);
			nf.setMaximumFractionDigits(2);
		}

		CycTimeRenderer() {
			comp = new JLabel("", SwingConstants.TRAILING);
			comp.setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object cellValue, 
				boolean isSelected, boolean hasFocus, int row, int column) {
			setLabel(comp, table, isSelected, hasFocus);
			comp.setText(nf.format(((CycTime) cellValue).value));
			return comp;
		}

	}

	/**
	 * Only the nested types and static members are used; no instance can be made.
	 */
	private CBCTypes() {}

}
