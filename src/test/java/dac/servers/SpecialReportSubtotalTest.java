package dac.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dac.remote.CachedReport;
import dac.reports.RdbII;
import dac.reports.RdbIIReportKey;
import dac.util.Util;

/**
 * Special report (work order / line / blender): the blender subtotal of the first group holds
 * every row of that group, the first one included (19.84 + 66.14 + 440.92 = 526.90).
 */
class SpecialReportSubtotalTest {
    @TempDir
    Path dir;

    private static void add(RdbII rdb, String blender, String mat, long usage) {
        RdbIIReportKey k = new RdbIIReportKey();
        k.setKey(Util.pad("WO1", 20) + Util.pad("LINE1", 20) + Util.pad(blender, 20) + mat);
        k.setMaterialUsage(usage);
        rdb.append(k);
    }

    @Test
    void firstBlenderSubtotalIncludesItsFirstRow() throws Exception {
        RdbII rdb = new RdbII(new CachedReport(dir.toString(), "S1.rpt", RdbIIReportKey.class));
        rdb.create(true);
        add(rdb, "001MIXER", "A", 1984);
        add(rdb, "001MIXER", "B", 6614);
        add(rdb, "001MIXER", "C", 44092);
        add(rdb, "002PRESS", "A", 1000);
        rdb.sort();
        rdb.scanForDuplicates();
        Method calc = SpecialReportHandler.class.getDeclaredMethod("calcSubtotals", RdbII.class);
        calc.setAccessible(true);
        calc.invoke(null, rdb);

        RdbIIReportKey key = new RdbIIReportKey();
        rdb.first(key, null);
        rdb.next(key, null);
        rdb.next(key, null);
        ByteBuffer b = key.toBytes(ByteBuffer.allocate(key.length()));
        // subtotal level 2 (blender) of the group's last row, after name and usage
        assertEquals(52690, b.getLong(80 + 8 + 2 * 8));
        rdb.next(key, null);
        b = key.toBytes(ByteBuffer.allocate(key.length()));
        // the last row closes the line with level 1 = all four rows
        assertEquals(53690, b.getLong(80 + 8 + 1 * 8));
        rdb.close();
    }
}
