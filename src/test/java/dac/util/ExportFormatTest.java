/*
 * Stores two inventory records in a Pds table in a temporary directory, exports them in each of
 * four formats, one line per record, and checks the exact text. export walks the table with first
 * and then next, and each record's key and data append their fields to a shared builder that is
 * cleared after every line. The first CSV line is then split with csvGetField to check that it
 * reads back to the original fields.
 */
package dac.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dac.data.InventoryData;
import dac.data.InventoryKey;
import dac.data.Pds;

/**
 * Export of the records of a table, one line per record, the way ExportData walks a database and
 * calls Key.export then Data.export for the chosen format; the CSV line is read back with the
 * field reader ImportData uses.
 */
class ExportFormatTest
{
  @TempDir
  Path dir;

  private List<String> export( Pds db, int format )
  {
    List<String> lines = new ArrayList<>();
    InventoryKey key = new InventoryKey();
    InventoryData data = new InventoryData();
    StringBuilder sb = new StringBuilder();
    // Slot 0 calls first and each later slot calls next; the loop ends as soon as either returns
    // false, so an empty table gives no lines.
    for (long slot = 0; slot == 0 ? db.first(key, data) : db.next(key, data, slot); slot++)
    {
      key.export(format, sb);
      data.export(format, sb);
      lines.add(sb.toString());
      sb.setLength(0);
    }
    return lines;
  }

  private static void add( Pds db, long time, String code, short type, long amount, long level )
  {
    InventoryKey k = new InventoryKey();
    k.setTime(time);
    k.setMatCode(code);
    InventoryData d = new InventoryData();
    d.setType(type);
    d.setAmount(amount);
    d.setInventoryLevel(level);
    // insert signals failure with a negative return.
    assertTrue(db.insert(k, d) >= 0);
  }

  @Test
  void recordsExportInEachFormat()
  {
    Pds db = new Pds(dir.toString(), "Inventory", InventoryKey.class, InventoryData.class);
    add(db, 2000, "COLOR", (short) 3, 5, 0);
    add(db, 1000, "Resin \"A\", nat", (short) 2, 150, -25);

    // Lines come out in key order, time 1000 before 2000, although they were inserted the other
    // way round; in plain CSV only the field with quotes and a comma is quoted, with its inner
    // quotes doubled.
    assertEquals(List.of("1000,\"Resin \"\"A\"\", nat\",2,150,-25", "2000,COLOR,3,5,0"),
                 export(db, Util.FORMAT_CSV));
    assertEquals(List.of("\"1000\",\"Resin \"\"A\"\", nat\",\"2\",\"150\",\"-25\"",
                         "\"2000\",\"COLOR\",\"3\",\"5\",\"0\""),
                 export(db, Util.FORMAT_QUOTE_CSV));
    assertEquals(List.of("1000\tResin \"A\", nat\t2\t150\t-25", "2000\tCOLOR\t3\t5\t0"),
                 export(db, Util.FORMAT_TAB));
    // In the fixed format each field is padded to its own width: 20, 20, 6, 20 and 20.
    String fixed = export(db, Util.FORMAT_FIXED).get(0);
    assertEquals(Util.pad("1000", 20) + Util.pad("Resin \"A\", nat", 20) + Util.pad("2", 6)
                 + Util.pad("150", 20) + Util.pad("-25", 20), fixed);

    // the CSV line reads back field by field
    StringBuilder line = new StringBuilder(export(db, Util.FORMAT_CSV).get(0));
    List<String> fields = new ArrayList<>();
    while (line.length() > 0)
      fields.add(Util.csvGetField(line));
    assertEquals(List.of("1000", "Resin \"A\", nat", "2", "150", "-25"), fields);
  }
}
