/*
 * Appends rows with the same key to an RdbII report file and checks that sort followed by
 * scanForDuplicates merges them into one row. The second test makes the key file read-only before
 * the scan, so the scan cannot write and all three rows stay readable.
 */
package dac.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.RandomAccessFile;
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
        // Merged: usage is 100 + 250 + 50 = 400, the start is the smallest of 5000, 1000 and 3000,
        // and the stop is the largest of 6000, 9000 and 4000.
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
        // Only the merged row is left, so next after it returns -1.
        assertEquals(-1, rdb.next(key, null));
        rdb.close();
    }

    @Test
    void aFailedScanKeepsEveryRecord() throws Exception {
        RdbII rdb = new RdbII(new CachedReport(dir.toString(), "D2.rpt", RdbIIReportKey.class));
        rdb.create(true);
        add(rdb, 100, 5000, 6000);
        add(rdb, 250, 1000, 9000);
        RdbIIReportKey other = new RdbIIReportKey();
        other.setKey("WO2 LINE1 001MIXER RESIN");
        rdb.append(other);
        rdb.sort();
        // the file can no longer be written, so the scan fails at its first write
        rdb.keyFile.close();
        // In "r" mode, RandomAccessFile throws IOException on any write, which makes the scan fail
        // at its first write.
        rdb.keyFile = new RandomAccessFile(dir.resolve("D2.rpt.key").toFile(), "r");
        rdb.scanForDuplicates();

        RdbIIReportKey key = new RdbIIReportKey();
        rdb.first(key, null);
        rdb.next(key, null);
        // After first and two calls to next, the third row is still there, and it is the WO2 row,
        // which sorts after the two WO1 rows.
        assertEquals(3, rdb.next(key, null));
        assertEquals("WO2", key.getKey().substring(0, 3));
        rdb.close();
    }
}
