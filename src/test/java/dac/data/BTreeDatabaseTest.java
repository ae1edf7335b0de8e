package dac.data;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The old BTree file database, which DataSourcePds reads with first and next to convert it to Pds.
 */
class BTreeDatabaseTest
{
  @TempDir
  Path dir;

  private static SetupData setup( long l )
  {
    SetupData d = new SetupData();
    d.setS("value " + l);
    d.setL(l);
    return d;
  }

  private BTree filled( int... ids ) throws Exception
  {
    BTree tree = new BTree(dir.resolve("Setup").toString(), SetupKey.class, SetupData.class);
    assertTrue(tree.create(true));
    for (int id : ids)
      assertTrue(tree.insert(new SetupKey(id), setup(id * 10L)));
    return tree;
  }

  @Test
  void firstAndNextReadTheStoredKeys() throws Exception
  {
    BTree tree = filled(3, 1, 2);
    SetupKey k = new SetupKey();
    SetupData d = new SetupData();
    assertTrue(tree.first(k, d));
    assertEquals(1, k.getId());
    assertEquals(10L, d.getL());
    assertTrue(tree.next(k, d));
    assertEquals(2, k.getId());
    assertEquals(20L, d.getL());
    tree.close();
  }

  @Test
  void deletingAnInternalKeyKeepsTheOtherRecordsData() throws Exception
  {
    // 1..5 give a root [2] over leaves [1] and [3 4 5]; deleting 4 leaves [3 5], so the root key 2
    // is then replaced by its successor 3 from a right child of two keys.
    BTree tree = filled(1, 2, 3, 4, 5);
    assertTrue(tree.delete(new SetupKey(4)));
    assertTrue(tree.delete(new SetupKey(2)));
    assertTrue(tree.insert(new SetupKey(6), setup(60L)));
    assertTrue(tree.insert(new SetupKey(7), setup(70L)));
    for (int id : new int[] { 1, 3, 5, 6, 7 })
    {
      SetupData d = new SetupData();
      assertTrue(tree.find(new SetupKey(id), d, false), "key " + id);
      assertEquals(id * 10L, d.getL(), "data of key " + id);
    }
    tree.close();
  }
}
