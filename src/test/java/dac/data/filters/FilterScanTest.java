/*
 * Runs the filters over Pds tables the way a multi-record request pages through them. scan copies
 * the filter's key and data, positions with getNext, then reads slot after slot with next. It
 * keeps each key the filter accepts until the page holds getSize() keys or the table ends. The
 * activity test pages by twos, restarting from the last key seen. The material usage test checks
 * the time window, code, tag type, page size and purge selection, and the cycle-by-cycle test
 * calls satisfies directly at each bound.
 */
package dac.data.filters;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dac.data.ActivityData;
import dac.data.ActivityKey;
import dac.data.CycleByCycle;
import dac.data.Data;
import dac.data.GenericData;
import dac.data.Key;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.Pds;

/**
 * The filters as the server's multi-record request scans a Pds table with them: GET_NEXT from the
 * filter's key, then NEXT record by record, keeping at most getSize() records that satisfy it.
 */
class FilterScanTest
{
  @TempDir
  Path dir;

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static List<Key> scan( Pds db, GenericFilter filter )
  {
    List<Key> page = new ArrayList<>();
    // Each read overwrites key and data, so working on copies leaves the filter's own start key
    // and data unchanged.
    Key key = filter.getKey().copy();
    Data data = filter.getData().copy();
    // getNext returns the slot of the start key or of the record after it, or -1 when it lies past
    // the last record.
    long ptr = db.getNext(key, data);
    // Rejected records still move the scan forward but do not count toward the size, so one page
    // may read many more records than it keeps.
    while (ptr != -1 && page.size() < filter.getSize())
    {
      if (filter.satisfies(key, data))
        page.add(key.copy());
      // The slot counter follows next by hand: a successful read of ptr + 1 becomes the new
      // position, and a failed one ends the loop with -1.
      ptr = db.next(key, data, ptr + 1) ? ptr + 1 : -1;
    }
    return page;
  }

  private static ActivityKey activity( long time, int source, int type )
  {
    ActivityKey k = new ActivityKey();
    k.setTime(time);
    k.setSource((short) source);
    k.setType((short) type);
    return k;
  }

  @Test
  void activityPagesContinueFromTheLastKeyAndKeepSameTimeRecords()
  {
    // Three records share time 200 and differ only in source and type, so a page boundary that
    // falls among them must lose none and repeat none.
    Pds db = new Pds(dir.toString(), "Activity", ActivityKey.class, ActivityData.class);
    // three activities logged in the same millisecond by different sources
    assertTrue(db.insert(activity(100, 1, 1), new ActivityData()) >= 0);
    assertTrue(db.insert(activity(200, 1, 1), new ActivityData()) >= 0);
    assertTrue(db.insert(activity(200, 2, 1), new ActivityData()) >= 0);
    assertTrue(db.insert(activity(200, 2, 3), new ActivityData()) >= 0);
    assertTrue(db.insert(activity(300, 1, 1), new ActivityData()) >= 0);
    assertTrue(db.insert(activity(900, 1, 1), new ActivityData()) >= 0);
    assertEquals(6, db.getRecordCount());

    // ActivityAlarm: start just before the first day, pages of 2, end bound inclusive
    long end = 300;
    List<String> seen = new ArrayList<>();
    // Time 149 makes getNext start at the first record at 200, and the record at 100 is never
    // read. The end bound of 300 keeps 300/1/1 and drops 900.
    ActivityKey start = activity(150 - 1, 0, 0);
    List<Key> page;
    // Trace: the first page holds 200/1/1 and 200/2/1. From 200/2/1, getNext steps past the found
    // key to 200/2/3 and 300/1/1. From 300/1/1 only 900 remains, which the end bound rejects, so
    // the short empty page ends the loop.
    do
    {
      String where = "time > " + start.getTime();
      page = scan(db, new ActivityFilter(start, new ActivityData(), where, 2, end));
      for (Key k : page)
      {
        ActivityKey a = (ActivityKey) k;
        seen.add(a.getTime() + "/" + a.getSource() + "/" + a.getType());
        start = a;
      }
    } while (page.size() == 2);
    assertEquals(List.of("200/1/1", "200/2/1", "200/2/3", "300/1/1"), seen);
  }

  @Test
  void materialUsageFiltersSelectByWindowCodeAndType()
  {
    Pds db = new Pds(dir.toString(), "MaterialUsage", MaterialUsageKey.class, MaterialUsageData.class);
    String[] codes = { "RESIN", "COLOR", "RESIN", "RESIN", "COLOR" };
    for (int i = 0; i < codes.length; i++)
    {
      // Start times run 100 to 500. Even i gets tag type 1 and tag value WO-7, odd i gets type 2
      // and WO-8, and each stop time is its start plus 50.
      MaterialUsageKey k = new MaterialUsageKey(100L * (i + 1), codes[i]);
      k.setTagType((short) (i % 2 + 1));
      MaterialUsageData d = new MaterialUsageData();
      d.setStopTime(100L * (i + 1) + 50);
      d.setTagValue(i % 2 == 0 ? "WO-7" : "WO-8");
      assertTrue(db.insert(k, d) >= 0);
    }
    MaterialUsageKey from = new MaterialUsageKey(100, "");

    // open window (100, 500): the start record and the end record are left out
    List<Key> r = scan(db, new AIMSMaterialFilter(from, new MaterialUsageData(), "", 10, 500, "RESIN", -1));
    assertEquals(List.of(300L, 400L), startTimes(r));
    // Tag type 2 belongs to odd i, the records at 200 and 400. The code filter is null, so any
    // code passes.
    r = scan(db, new MaterialUsageFilter(from, new MaterialUsageData(), "", 10, 600, null, (short) 2));
    assertEquals(List.of(200L, 400L), startTimes(r));
    // the size caps the page
    r = scan(db, new MaterialUsageFilter(from, new MaterialUsageData(), "", 1, 600, null, (short) -1));
    assertEquals(List.of(200L), startTimes(r));

    // purge/archive: records that started and stopped before the data's stop time, tag 1 = recipe
    MaterialUsageData until = new MaterialUsageData();
    until.setStopTime(460);
    AdvancedPurgeArchiveFilter purge = new AdvancedPurgeArchiveFilter(new MaterialUsageKey(0, ""), until, "", 10,
        (short) 0, null, null, "WO-7");
    assertEquals(List.of(100L, 300L), startTimes(scan(db, purge)));
  }

  @Test
  void cycleByCycleFiltersIncludeBothEnds()
  {
    GenericData stop = new GenericData(300);
    // The forward filter spans key 100 up to the data's 300, the reverse one spans key 300 down to
    // the data's 100. Both bounds are inclusive, and 99 and 301 fall outside.
    CycleByCycleFilter forward = new CycleByCycleFilter(new CycleByCycle(100), stop, "", 10);
    assertFalse(forward.satisfies(new CycleByCycle(99), stop));
    assertTrue(forward.satisfies(new CycleByCycle(100), stop));
    assertTrue(forward.satisfies(new CycleByCycle(300), stop));
    assertFalse(forward.satisfies(new CycleByCycle(301), stop));

    GenericData lower = new GenericData(100);
    CycleByCycleReverseFilter reverse = new CycleByCycleReverseFilter(new CycleByCycle(300), lower, "", 10);
    assertTrue(reverse.satisfies(new CycleByCycle(300), lower));
    assertTrue(reverse.satisfies(new CycleByCycle(100), lower));
    assertFalse(reverse.satisfies(new CycleByCycle(301), lower));
    assertFalse(reverse.satisfies(new CycleByCycle(99), lower));
  }

  private static List<Long> startTimes( List<Key> keys )
  {
    List<Long> l = new ArrayList<>();
    for (Key k : keys)
      l.add(((MaterialUsageKey) k).getStartTime());
    return l;
  }
}
