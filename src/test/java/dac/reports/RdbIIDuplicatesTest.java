package dac.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dac.remote.CachedReport;

/**
 * Special report file: two rows with the same key merge into one that sums the usage and spans
 * from the earliest start to the latest stop.
 */
class RdbIIDuplicatesTest {
    @TempDir
    Path dir;

    private static void add(RdbII rdb, long usage, long start, long stop) {
        RdbIIReportKey k = new RdbIIReportKey();
        k.setKey("WO1 LINE1 001MIXER RESIN");
        k.setMaterialUsage(usage);
        k.setStartTime(start);
        k.setStopTime(stop);
        rdb.append(k);
    }

    @Test
    void duplicatesMergeToTheirTimeSpan() throws Exception {
        RdbII rdb = new RdbII(new CachedReport(dir.toString(), "D1.rpt", RdbIIReportKey.class));
        rdb.create(true);
        add(rdb, 100, 5000, 6000);
        add(rdb, 250, 1000, 9000);
        add(rdb, 50, 3000, 4000);
        rdb.sort();
        rdb.scanForDuplicates();
        RdbIIReportKey key = new RdbIIReportKey();
        rdb.first(key, null);
        assertEquals(400, key.getMaterialUsage());
        assertEquals(1000, key.getStartTime());
        assertEquals(9000, key.getStopTime());
        assertEquals(-1, rdb.next(key, null));
        rdb.close();
    }
}
