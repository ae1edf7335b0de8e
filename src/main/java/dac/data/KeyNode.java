/*
 * Wraps a key together with an 8-byte data location and a 1-byte delete flag, serialized as key
 * bytes, then location, then flag. The node owns its own copy of the key: the constructor, setKey
 * and readKey all copy instead of sharing.
 */
package dac.data;

import java.nio.ByteBuffer;

public class KeyNode {

  private static final int DATA_LOCATION_LEN = 8;
  private static final int DELETE_FLAG_LEN = 1;
  /**
   * 8 + 1 = 9. For example, a node holding an InventoryKey takes 28 + 9 = 37 bytes.
   */
  static final int METADATA_LEN = DATA_LOCATION_LEN + DELETE_FLAG_LEN;
  
  private byte deleteFlag;
  private long dataLocation;
  private Key key;

  public KeyNode(Key key)
  {
    deleteFlag  = 0;
    this.key = key.copy();
    dataLocation = 0L;
  }

  public ByteBuffer getBytes()
  {
    ByteBuffer buffer = ByteBuffer.allocate(nodeLength());
    key.toBytes(buffer);
    // Guards the layout. A key that writes more or fewer bytes than its length() would shift the
    // location and flag.
    if (buffer.position() != key.length())
    {
      throw new RuntimeException("Node.getBytes(): keyBuffer.length=" + 
          buffer.position() + ", keyLength=" + key.length());
    }
    buffer.putLong(dataLocation);
    buffer.put(deleteFlag);
    // The buffer comes back with its position at the end, not flipped.
    return buffer;
  }

  long getDataLocation()
  {
    return dataLocation;
  }

  public void readKey(Key key)
  {
    key.copyFrom(this.key);
  }

  public int nodeLength()
  {
    return key.length() + METADATA_LEN;
  }

  public void setBytes(ByteBuffer buffer)
  {
    key.fromBytes(buffer);
    dataLocation = buffer.getLong();
    deleteFlag = buffer.get();
  }

  void setDataLocation(long dataLocation)
  {
    this.dataLocation = dataLocation;
  }

  public void setKey(Key key)
  {
    this.key.copyFrom(key);
  }
}
