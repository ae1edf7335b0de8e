/*
 * Orders inventory report rows by index, material code, log, time and finally id. It stores all of
 * these except id in a 36-byte binary form (4 + 4 + 8 + 20), written as index, log, time, then
 * code. Codes pass through setMatCode on every path in, so they share width 20. id is set only
 * through setId and is not written, read, copied or checked by matches. A copy or a key rebuilt
 * from bytes therefore has id 0, and only isLessThan looks at it.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;
import java.util.Date;

public class InventoryReportKey extends AbstractKey
{
private static final long serialVersionUID = -1883519377493337082L;

  public static final int  INVENTORY  =  1;
  public static final int  LOG        =  2;
  public static final int  AIMS       =  3;
  public static final int  MAT        =  4;

  private static final int  NB_INDEX     = 4;
  private static final int  NB_LOG       = 4;
  private static final int  NB_TIME      = 8;
  private static final int  NB_MAT_CODE  = 20;
  private static final int  MAX_MAT_CODE = 20;

  /**
   * 4 + 4 + 8 + 20 = 36, matching the putInt, putInt, putLong and 20-byte code in toBytes.
   */
  public static final int V2_LENGTH =
    NB_INDEX       +
    NB_LOG         +
    NB_TIME        +
    NB_MAT_CODE;

  public static final int VERSION = 0x2;
  private int          index;
  private int        id;
  private int           log;
  private long         time;
  private String       matCode;

  public InventoryReportKey()
  {
    super(VERSION);
    index      = 0;
    id         = 0;
    log        = 0;
    time       = 0;
    setMatCode("");
  }

  public void setId(int id)
  {
    this.id = id;
  }

  public int getIndex()
  {
    return index;
  }

  public void setIndex( int value )
  {
    index = value;
  }

  public void setLog(int value)
  {
    log = value;
  }

  public int getLog()
  {
    return log;
  }

  public long getTime()
  {
    return time;
  }

  public void setTime( long value )
  {
    time = value;
  }

  public String getMatCode()
  {
    return matCode;
  }

  public void setMatCode( String value )
  {
    matCode = Util.pad(value, MAX_MAT_CODE);
  }

  public void copyFrom( Key key )
  {
    index      = ((InventoryReportKey) key).index;
    time       = ((InventoryReportKey) key).time;
    log        = ((InventoryReportKey) key).log;
    setMatCode(((InventoryReportKey) key).matCode);
    version    = key.getVersion();
  }

  public boolean matches( Key key )
  {
    // Equality covers index, log, code and time only. Two keys that match can still differ in
    // order through id.
    return 
      index == ((InventoryReportKey) key).index &&
      log   == ((InventoryReportKey) key).log &&
      matCode.compareTo(((InventoryReportKey) key).matCode) == 0 &&
      time  == ((InventoryReportKey) key).time;
  }

  public ByteBuffer toBytes( ByteBuffer bb )
  {
    // The write order (index, log, time, code) differs from the comparison order in isLessThan.
    // fromBytes reads in this same write order.
    bb.putInt(index)
      .putInt(log)
      .putLong(time);
    return bb.put(Util.padBytes(matCode, MAX_MAT_CODE));
  }

  public InventoryReportKey copy()
  {
    InventoryReportKey key = new InventoryReportKey();
    key.copyFrom(this);
    return key;
  }

  public boolean isLessThan(Key key)
  {
    // There is no type check, so any other Key type throws ClassCastException at this cast.
    // Example: index 1 against 2 returns true at once. With equal indexes, codes starting "A" and
    // "B" settle the result before log or time are looked at.
    if (index < ((InventoryReportKey) key).index)
    {
      return true;
    }
    else if (index > ((InventoryReportKey) key).index)
    {
      return false;
    }
    else if (matCode.compareTo(((InventoryReportKey) key).matCode) < 0)
    {
      return true;
    }
    else if (matCode.compareTo(((InventoryReportKey) key).matCode) > 0)
    {
      return false;
    }
    else if (log < ((InventoryReportKey) key).log)
    {
      return true;
    }
    else if (log > ((InventoryReportKey) key).log)
    {
      return false;
    }
    else if (time < ((InventoryReportKey) key).time)
    {
      return true;
    }
    else if (time > ((InventoryReportKey) key).time)
    {
      return false;
    }
    // Final tie-break on id. When every field including id is equal, the result is false, so a key
    // is never less than an equal key.
    return (id < ((InventoryReportKey) key).id);
  }

  public int length()
  {
    // The size is fixed at 36 whatever the version.
    return V2_LENGTH;
  }

  public void fromBytes(ByteBuffer bb)
  {
    // With fewer than 36 bytes left, the fields stay unchanged and the position does not move.
    if (bb.position() + length() > bb.limit())
    {
      return;
    }
    setIndex(bb.getInt());
    setLog(bb.getInt());
    setTime(bb.getLong());
    setMatCode(Key.makeString(bb, NB_MAT_CODE));
  }

  public String toString()
  {
    // Date reads time as milliseconds since the epoch. Index and log are not shown.
    return matCode + " " + new Date(time);
  } // toString
}
