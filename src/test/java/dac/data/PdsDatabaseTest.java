/*
 * Exercises one Pds table as a key file and a data file under the JUnit temporary directory, so
 * each test starts with empty files. The first test inserts, writes, finds, walks, updates and
 * deletes Supplier records, then opens a second instance over the same files. The second test
 * stores AIMS history records, and the third damages the data file, verifies it and rebuilds it.
 * Most calls answer with the record's zero-based slot in key order, or -1 when nothing matches.
 */
package dac.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Pds file database as the server's DataSourcePds and G2Server use it.
 */
class PdsDatabaseTest
{
  @TempDir
  Path dir;

  private Pds supplierDb()
  {
    // Construction alone makes the table exist: the test checks Pds.exists and a count of 0 before
    // any insert, and later reads Supplier.key and Supplier.data by these names.
    return new Pds(dir.toString(), "Supplier", SupplierKey.class, SupplierData.class);
  }

  private static SupplierData supplier( String desc, int leadTime )
  {
    SupplierData d = new SupplierData();
    d.setDesc(desc);
    d.setLeadTime(leadTime);
    return d;
  }

  @Test
  void recordsAreKeptInKeyOrderAndSurviveReopen()
  {
    Pds db = supplierDb();
    assertTrue(Pds.exists(dir.toString(), "Supplier"));
    assertEquals(0, db.getRecordCount());
    assertTrue(db.getVersion().startsWith(Pds.VERSION));

    // Slots shift as keys arrive: C takes slot 0 of the empty table, A then takes slot 0 ahead of
    // C, and B written between them gets slot 1. A second insert of B returns -1 and leaves the
    // count at 3.
    assertEquals(0, db.insert(new SupplierKey("C"), supplier("Cee", 3)));
    assertEquals(0, db.insert(new SupplierKey("A"), supplier("Ay", 1)));
    assertEquals(1, db.write(new SupplierKey("B"), supplier("Bee", 2)));
    assertEquals(-1, db.insert(new SupplierKey("B"), supplier("again", 9)), "duplicate key");
    assertEquals(3, db.getRecordCount());

    // exact find
    SupplierKey k = new SupplierKey("B");
    SupplierData d = new SupplierData();
    assertEquals(1, db.find(k, d, false));
    assertEquals("Bee", d.getDesc().trim());
    assertEquals(2, d.getLeadTime());
    // "AB" sorts between A and B, so the exact find returns -1, while getNext below resolves the
    // same key to B.
    assertEquals(-1, db.find(new SupplierKey("AB"), new SupplierData(), false));

    // nearest: getNext of a missing key reads the record at its insertion point
    k = new SupplierKey("AB");
    // getNext overwrites k with the key it reads. A missing "AB" lands on B at slot 1, a found B
    // steps on to C at slot 2, and a found C has no successor, so -1.
    assertEquals(1, db.getNext(k, d));
    assertEquals("B", k.getCode().trim());
    assertEquals(2, db.getNext(k, d), "getNext of a found key reads its successor");
    assertEquals("C", k.getCode().trim());
    assertEquals(-1, db.getNext(k, d), "past the last record");

    // first / next / previous / last by slot
    assertTrue(db.first(k, d));
    assertEquals("A", k.getCode().trim());
    assertEquals("Ay", d.getDesc().trim());
    // next reads an absolute slot, not the one after k: slot 2 gives C, slot 1 gives B, and slot 3
    // past the end gives false.
    long last = db.getRecordCount() - 1;
    assertTrue(db.next(k, d, last));
    assertEquals("C", k.getCode().trim());
    assertTrue(db.next(k, d, last - 1));
    assertEquals("B", k.getCode().trim());
    assertFalse(db.next(k, d, last + 1));

    // update: write of an existing key and find with write set overwrite its data
    assertEquals(1, db.write(new SupplierKey("B"), supplier("Bee 2", 20)));
    assertEquals(3, db.getRecordCount());
    assertEquals(2, db.find(new SupplierKey("C"), supplier("Cee 2", 30), true));
    assertEquals(-1, db.find(new SupplierKey("D"), supplier("Dee", 4), true), "write-find never inserts");

    // delete the record whose data node sits in the middle of the data file
    assertEquals(1, db.delete(new SupplierKey("B")));
    assertEquals(-1, db.delete(new SupplierKey("B")));
    assertEquals(2, db.getRecordCount());

    // a new instance over the same files sees everything
    Pds reopened = supplierDb();
    assertEquals(2, reopened.getRecordCount());
    k = new SupplierKey();
    assertTrue(reopened.first(k, d));
    assertEquals("A", k.getCode().trim());
    assertEquals("Ay", d.getDesc().trim());
    assertTrue(reopened.next(k, d, 1));
    assertEquals("C", k.getCode().trim());
    assertEquals("Cee 2", d.getDesc().trim());
    assertEquals(30, d.getLeadTime());
  }

  @Test
  void aimsHistoryRecordsReadBackWithTheirData()
  {
    // AIMS history keys are read from inside key and data nodes, not from the front of a buffer
    Pds db = new Pds(dir.toString(), "AIMSHistory", AIMSHistoryKey.class, AIMSHistoryData.class);
    for (int i = 1; i <= 3; i++)
    {
      AIMSHistoryKey k = new AIMSHistoryKey();
      k.setMatCode("MAT" + i);
      k.setDate(1000L * i);
      AIMSHistoryData d = new AIMSHistoryData();
      d.setPO("PO" + i);
      assertTrue(db.insert(k, d) >= 0);
    }
    AIMSHistoryKey k = new AIMSHistoryKey();
    AIMSHistoryData d = new AIMSHistoryData();
    for (int i = 1; i <= 3; i++)
    {
      // Slots are zero-based, so record i is read at slot i - 1. Both key fields and the data's PO
      // must come back intact.
      assertTrue(db.next(k, d, i - 1));
      assertEquals("MAT" + i, k.getMatCode().trim());
      assertEquals(1000L * i, k.getDate());
      assertEquals("PO" + i, d.getPO().trim());
    }
  }

  @Test
  void verifyAndRecoverADamagedDatabase() throws Exception
  {
    Pds db = supplierDb();
    for (String code : new String[] { "A", "B", "C", "D" })
      db.insert(new SupplierKey(code), supplier("desc " + code, code.charAt(0)));
    File keyFile = dir.resolve("Supplier.key").toFile();
    File dataFile = dir.resolve("Supplier.data").toFile();

    // An intact pair verifies as 0, and a key file that does not exist gives -1.
    assertEquals(0, Pds.verifyDatabase("dac.data.SupplierKey", keyFile, "dac.data.SupplierData", dataFile));
    assertEquals(-1, Pds.verifyDatabase("dac.data.SupplierKey", dir.resolve("none.key").toFile(),
                                        "dac.data.SupplierData", dataFile));

    // cut 5 bytes out of the second data node (record "B")
    byte[] bytes = java.nio.file.Files.readAllBytes(dataFile.toPath());
    // A quarter of the file is taken as one node's length. With a 400-byte file, node is 100,
    // bytes 110 to 114 are dropped, the rest moves left by 5, and the file becomes 395 bytes.
    int node = bytes.length / 4;
    byte[] damaged = new byte[bytes.length - 5];
    System.arraycopy(bytes, 0, damaged, 0, node + 10);
    System.arraycopy(bytes, node + 15, damaged, node + 10, bytes.length - node - 15);
    java.nio.file.Files.write(dataFile.toPath(), damaged);

    assertEquals(1, Pds.verifyDatabase("dac.data.SupplierKey", keyFile, "dac.data.SupplierData", dataFile));

    // The first count equals the four stored records and the second equals the three records the
    // rebuilt table holds. B is the record lost.
    long[] counts = Pds.recoverDatabase(dir.toString(), "Supplier", "Supplier");
    assertArrayEquals(new long[] { 4, 3 }, counts);
    // the damaged files are kept under a time-stamped name
    assertEquals(2, dir.toFile().list((f, n) -> n.startsWith("Supplier_")).length);

    // With B gone, slot 1 now holds C, find of B fails, and the rebuilt pair verifies as 0 again.
    Pds rebuilt = supplierDb();
    assertEquals(3, rebuilt.getRecordCount());
    SupplierKey k = new SupplierKey();
    SupplierData d = new SupplierData();
    assertTrue(rebuilt.next(k, d, 1));
    assertEquals("C", k.getCode().trim());
    assertEquals("desc C", d.getDesc().trim());
    assertEquals(-1, rebuilt.find(new SupplierKey("B"), d, false));
    assertEquals(0, Pds.verifyDatabase("dac.data.SupplierKey", keyFile, "dac.data.SupplierData", dataFile));

    // a key file without a Pds header
    try (RandomAccessFile raf = new RandomAccessFile(keyFile, "rw"))
    {
      // Overwriting the start of the key file removes its Pds header, and verifyDatabase then
      // answers -2.
      raf.write("BTREE".getBytes());
    }
    assertEquals(-2, Pds.verifyDatabase("dac.data.SupplierKey", keyFile, "dac.data.SupplierData", dataFile));
  }
}
