/*
 * Appends three report lines out of order to an RdbII, then sorts, merges duplicates and runs
 * percentPass with a total of 100 before closing. It then reopens the same CachedReport and checks
 * each field read back in key order.
 */
package dac.reports;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dac.remote.CachedReport;

/**
 * A special report file (RdbII of RdbIIReportKey) built the way the server builds it and read
 * back the way a report request reads it.
 */
class RdbIIReportKeyTest
{
  @TempDir
  Path dir;

  private static RdbIIReportKey line( String name, long usage, long start, long stop )
  {
    RdbIIReportKey k = new RdbIIReportKey();
    k.setKey(name);
    k.setMaterialUsage(usage);
    k.setStartTime(start);
    k.setStopTime(stop);
    return k;
  }

  @Test
  void specialReportKeysRoundTrip() throws Exception
  {
    CachedReport ref = new CachedReport(dir.toString(), "2026352001.rpt", RdbIIReportKey.class);
    RdbII rdb = new RdbII(ref);
    assertTrue(rdb.create(true));
    assertTrue(rdb.append(line("B", 30, 3000, 3500)));
    assertTrue(rdb.append(line("A", 10, 1000, 1500)));
    assertTrue(rdb.append(line("C", 60, 6000, 6500)));
    rdb.sort();
    rdb.scanForDuplicates();
    // With a total of 100, A's usage of 10 is 10 percent, which getPercent(3) gives in thousandths
    // as 100.
    rdb.percentPass(100);
    rdb.close();

    RdbII read = new RdbII(ref);
    assertTrue(read.open());
    RdbIIReportKey k = new RdbIIReportKey();
    // getNext from an empty key lands on A at slot 0, and next reads slot 1 directly for B.
    // getNext from the found B then steps to C at slot 2, and from C it returns -1.
    assertEquals(0, read.getNext(k, null));
    assertEquals("A", k.getKey().trim());
    assertEquals(10, k.getMaterialUsage());
    assertEquals(1000, k.getStartTime());
    assertEquals(1500, k.getStopTime());
    assertEquals(100, k.getPercent(3), "10 of 100 in thousandths");
    assertTrue(read.next(k, null, 1));
    assertEquals("B", k.getKey().trim());
    assertEquals(3000, k.getStartTime());
    assertEquals(3500, k.getStopTime());
    assertEquals(2, read.getNext(k, null));
    assertEquals("C", k.getKey().trim());
    assertEquals(6500, k.getStopTime());
    assertEquals(-1, read.getNext(k, null));
    read.close();
  }
}
