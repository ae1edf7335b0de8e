/*
 * Identifies an inventory record by a time and a material code, orders such keys, and gives them a
 * 28-byte binary form: an 8-byte time followed by a 20-byte code. Every code that enters the key,
 * whether from the constructor, copyFrom or fromBytes, passes through setMatCode with width 20. As
 * a result, matches and isLessThan compare codes prepared the same way.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;
import java.util.Date;

public class InventoryKey extends AbstractKey
{
  public static final int VERSION2 = 0x02;
  public static final int VERSION  = VERSION2;
  
  private static final int NB_TIME     = 8;
  private static final int NB_MAT_CODE = 20;
  private static final int MAX_MAT_CODE = 20;

  private static final long serialVersionUID = 6534422159977506336L;

  /**
   * 8 + 20 = 28. KeyNode.getBytes throws unless toBytes writes exactly this many bytes.
   */
  public static final int V2_LENGTH =
      NB_TIME      +
      NB_MAT_CODE;

  private long              time;
  private String         matCode;

  public InventoryKey()
  {
    super(VERSION);
    time = 0;
    setMatCode("");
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
    time    = ((InventoryKey) key).time;
    setMatCode(((InventoryKey) key).matCode);
    version = key.getVersion();
  }

  public boolean matches( Key key )
  {
    return 
    time == ((InventoryKey) key).time &&
    matCode.equals(((InventoryKey) key).matCode);
  }

  /**
   * Writes the padded code's default-charset bytes, cut to 20 bytes as KeyNode.getBytes needs.
   */
  public ByteBuffer toBytes( ByteBuffer bb )
  {
    bb.putLong(time);
    return bb.put(Util.padBytes(matCode, MAX_MAT_CODE));
  }

  public InventoryKey copy() 
  {
    InventoryKey key = new InventoryKey();
    key.copyFrom(this);
    return key;
  }

  public boolean isLessThan( Key key )
  {
    // A key of any other type is never treated as greater, so this returns false instead of
    // failing on the cast.
    if (!(key instanceof InventoryKey))
      return false;
    // Time decides first and the code only breaks ties. For example, time 100 sorts before time
    // 200 whatever the codes are, and with equal times a code starting "A" sorts before one
    // starting "B".
    if (time < ((InventoryKey) key).time)
      return true;
    else if (time > ((InventoryKey) key).time)
      return false;
    return matCode.compareTo(((InventoryKey) key).matCode) < 0;
  }

  public int length()
  {
    // The VERSION2 branch and the fallback both give 28, so every version reads and writes the
    // same size.
    switch ( version )
    {
    case VERSION2:
      return V2_LENGTH;
    }
    return V2_LENGTH;
  }

  public void fromBytes( ByteBuffer bb )
  {
    // With fewer than 28 bytes left, the key keeps its old fields and the buffer's position does
    // not move.
    if ( bb.position() + length() > bb.limit() )
    {
      return;
    }
    setTime(bb.getLong());
    setMatCode(Key.makeString(bb, NB_MAT_CODE));
  }

  public void export( int format, StringBuilder scsv )
  {
    Util.exportLong(format, scsv, getTime());
    Util.exportString ( format, scsv, getMatCode());
  }

  public String toString()
  {
    // Date reads time as milliseconds since the epoch.
    return matCode + "  " + new Date(time);
  } // toString
}
