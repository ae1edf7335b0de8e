/*
 * Holds one inventory record of an amount, a short type and an inventory level, and moves it
 * between its fields, an 18-byte binary form and a text export. toBytes and fromBytes use the same
 * order: a long amount, a short type, then a long level. Because of that, length() matches exactly
 * what they write and read. copy builds a fresh record and fills it through copyFrom, version
 * included.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class InventoryData extends AbstractData
{
  public static final int              LOG = 1;
  public static final int               IN = 2;
  public static final int              OUT = 3;

  public static final int          VERSION = 0x2;
  private static final long  serialVersionUID = 5693345044000555034L;
  public static final int         MAX_TYPE = 2;
  public static final int       MAX_AMOUNT = 8;
  public static final int MAX_INVENTORY_LEVEL = 8;

  /**
   * Byte count of the binary form: 8 + 2 + 8 = 18, the sizes of the putLong, putShort and putLong
   * calls in toBytes.
   */
  public static final int            length = 
  MAX_AMOUNT + 
  MAX_TYPE + 
  MAX_INVENTORY_LEVEL;

  private long        amount;
  private short       type;
  private long        inventoryLevel;

  public static final int LEN_MAT_CODE = 20 * 4;
  public static final int   LEN_AMOUNT = 17 + 2; // 19
  public static final int     LEN_TYPE = 3 + 1;  // 4
  public static final int LEN_INVENTORY_LEVEL = 17 + 2; // 19

  public InventoryData()
  {
    super(VERSION);
    type = 0;
    amount = 0;
    inventoryLevel = 0;
  }

  public void setAmount( long value )
  {
    amount = value;
  }

  public long getAmount( )
  {
    return amount;
  }

  public void setType( short value )
  {
    type = value;
  }

  public short getType( )
  {
    return type;
  }

  public void setInventoryLevel( long value )
  {
    inventoryLevel = value;
  }

  public long getInventoryLevel( )
  {
    return inventoryLevel;
  }

  public void copyFrom( Data data )
  {
    // The cast makes any other Data type throw ClassCastException. The version is copied as well,
    // so the copy keeps the source's format tag.
    amount         = ((InventoryData) data).amount;
    type           = ((InventoryData) data).type;
    inventoryLevel = ((InventoryData) data).inventoryLevel;
    version        = ((InventoryData) data).version;
  }

  public ByteBuffer toBytes( ByteBuffer bb )
  {
    // This order must stay in step with fromBytes. The buffer needs 18 bytes remaining, or put
    // throws BufferOverflowException.
    bb.putLong(amount)
    .putShort(type)
    .putLong(inventoryLevel);
    return bb;
  }

  public InventoryData copy()
  {
    InventoryData data = new InventoryData();
    data.copyFrom(this);
    return data;
  }

  public int length()
  {
    return length;
  }

  public void fromBytes( ByteBuffer bb )
  {
    setAmount(bb.getLong());
    setType(bb.getShort());
    setInventoryLevel(bb.getLong());
  }

  public void export( int format, StringBuilder scsv )
  {
    // Export writes type first and amount second, unlike the binary order, so anything reading the
    // columns must follow this order.
    Util.exportShort(format, scsv, getType());
    Util.exportLong(format, scsv, getAmount());
    Util.exportLong(format, scsv, getInventoryLevel());	
  }

  public String toString()
  {
    return amount+" "+type+" "+inventoryLevel;
  }
}
