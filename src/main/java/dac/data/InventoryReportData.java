/*
 * Holds one inventory report row: a long value, a 20-character activity and a long inventory. Its
 * 36-byte binary form is written as value, inventory, then activity, which differs from the field
 * order. toBytes and fromBytes share that order. Every activity string goes through setActivity,
 * which keeps strings of exactly 20 characters as given and passes any other length to Util.pad.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class InventoryReportData extends AbstractData
{
  public static final int VERSION = 0x2;
  private static final long serialVersionUID = 7233226420120922653L;
  
  public static final int LEN_VALUE = 17 + 2; // 19

  private long             value;
  private String        activity;
  private long           inventory;

  public static final int MAX_VALUE     = 8;
  public static final int MAX_ACTIVITY  = 20;
  public static final int MAX_INVENTORY = 8;
  /**
   * 8 + 20 + 8 = 36, the bytes toBytes writes: two longs plus 20 activity bytes.
   */
  public static final int length        = 
    MAX_VALUE     + 
    MAX_ACTIVITY  + 
    MAX_INVENTORY; // 36


  public InventoryReportData()
  {
    super(VERSION);
    value = 0;
    setActivity("");
    inventory = 0;
  }

  public void setValue(long value)
  {
    this.value = value;
  }

  public long getValue()
  {
    return value;
  }

  public void setInventory(long inventory)
  {
    this.inventory = inventory;
  }

  public long getInventory()
  {
    return inventory;
  }

  public void setActivity(String activity)
  {
    // A null activity throws NullPointerException on this length call.
    if (activity.length() == MAX_ACTIVITY)
    {
      this.activity = activity;
    }
    else
    {
      this.activity = Util.pad(activity, MAX_ACTIVITY); 
    }
  }

  public String getActivity()
  {
    return activity;
  }

  public void copyFrom(Data data)
  {
    value          = ((InventoryReportData)data).value;
    // The copy passes through setActivity, so the source's stored activity is applied under the
    // same 20-character rule.
    setActivity(((InventoryReportData)data).activity);
    inventory      = ((InventoryReportData)data).inventory;
    version        = ((InventoryReportData)data).version;
  }

  public ByteBuffer toBytes(ByteBuffer bb)
  {
    bb.putLong(value);
    bb.putLong(inventory);
    // getBytes uses the platform default charset. put copies exactly 20 bytes, so the encoded text
    // must be at least 20 bytes long, and any bytes past 20 are left out.
    byte[] temp = Util.pad(activity, MAX_ACTIVITY).getBytes();
    bb.put(temp, 0, MAX_ACTIVITY);
    return bb;
  }

  public InventoryReportData copy()
  {
    InventoryReportData data = new InventoryReportData();
    data.copyFrom(this);
    return data;
  }

  public int length()
  {
    return length;
  }

  public void fromBytes(ByteBuffer bb)
  {
    setValue(bb.getLong());
    setInventory(bb.getLong());
    setActivity(Data.makeString(bb, MAX_ACTIVITY));
  }

  public String toString()
  {
    // Only value is shown; activity and inventory do not appear.
    return String.valueOf(value);
  }
}
