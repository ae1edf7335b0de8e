package dac.screens.trend;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dac.data.CycleByCycle;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JTable;
import org.junit.jupiter.api.Test;

/**
 * Cycle Reports' "Show differences": each row shows a record's totals less those of the record
 * before it, the oldest record only serves as the base, and the reversed view keeps that pairing.
 */
class CBCTableModelDifferencesTest {
    private static CycleByCycle record(int cycle, long total1) {
        CycleByCycle r = new CycleByCycle(1000L * cycle);
        r.setCycles(cycle);
        r.setTotal(0, total1);
        return r;
    }

    /** "Total 1" (column 6) as the table shows it, in kg: raw totals are tenths of grams. */
    private static String total1(CBCTableModel model, int row) {
        CBCTypes.setUnits(1);
        JLabel cell = (JLabel) new CBCTypes.MatTotalRenderer().getTableCellRendererComponent(
                new JTable(model), model.getValueAt(row, 6), false, false, row, 6);
        return cell.getText();
    }

    @Test
    void differencesPairEachRecordWithTheOneBefore() {
        CBCTableModel model = new CBCTableModel();
        model.addRows(List.of(record(1, 10000), record(2, 30000), record(3, 70000)));
        model.setShowDifferences(true);

        assertEquals(2, model.getRowCount());
        assertEquals(2, model.getValueAt(0, 1));
        assertEquals("2.0", total1(model, 0));
        assertEquals("4.0", total1(model, 1));

        model.setShowReverse(true);
        assertEquals(3, model.getValueAt(0, 1));
        assertEquals("4.0", total1(model, 0));
        assertEquals("2.0", total1(model, 1));
    }

    @Test
    void fullLiveTableKeepsTheNewestCycle() {
        CBCTableModel model = new CBCTableModel();
        model.setShowReverse(true);
        List<CycleByCycle> old = new ArrayList<>();
        for (int i = 1; i <= 100000; i++)
            old.add(record(i, 0));
        model.addRows(old);

        model.addRow(record(100001, 0));

        assertEquals(100000, model.getRowCount());
        assertEquals(100001, model.getValueAt(0, 1));
        assertEquals(2, model.getValueAt(99999, 1));
    }
}
