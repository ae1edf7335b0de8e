package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

//  class AimsInventoryData
//
//  This class holds counter values for all supported clients and devices
//
// ===========================================================================*/

public class AimsInventoryData extends AbstractData
{
  /* -- constants ----------------------------------------------------------- */

  private static final long  serialVersionUID = -1803109959036927201L;

  public static final int VERSION = 2;

  /**
   * Record size is 8 + 8 + 20 = 36 bytes: value and inventory as longs, then the 20-character
   * activity.
   */
  public static final int
    MAX_VALUE    = 8,
    MAX_ACTIVITY = 20,
    MAX_INVENTORY= 8,
    length       = MAX_VALUE + MAX_INVENTORY + MAX_ACTIVITY,
    LEN_VALUE    = 19;

  /* -- attributes ---------------------------------------------------------- */

  private long   value    = 0;
  private String activity;
  private long   inventory;

  /* -- constructor --------------------------------------------------------- */

  public AimsInventoryData()
  {
    super(VERSION);
    // Activity starts as a padded string, so toBytes and getActivity never see null after
    // construction.
    this.setActivity(new String(""));
    this.inventory  = 0;
  }


  /* -- set "parameter" ----------------------------------------------------- */

  /*--------------------------------------------------------------------------
   *
   *  setValue – function to set the counter value
   *
   *  @param value   The new value of this entry.
   */

  public void setValue(long value) {this.value = value;}


  /*--------------------------------------------------------------------------
   *
   *  getValue – gives the value
   */

  public long getValue() {return this.value;}


  /*--------------------------------------------------------------------------
   *
   *  setInventory – function to set the Inventory state
   *
   *  @param inv   The new state of inventory.
   */

  public void setInventory(long inv) {this.inventory = inv;}


  /*--------------------------------------------------------------------------
   *
   *  getInventory – gives the inventory state
   */

  public long getInventory() {return this.inventory;}


  /*--------------------------------------------------------------------------
   *
   *  setActivity – function to set the activity, padded to MAX_ACTIVITY
   *
   *  @param act   The new activity of this entry.
   */

  public void setActivity(String act)
  {
    // A string of exactly 20 characters is kept as given; any other length goes through Util.pad
    // to 20.
    if (act.length() == AimsInventoryData.MAX_ACTIVITY)
    {
      this.activity = act;
    }
    else
    {
      this.activity = new String(Util.pad(act,
                                          AimsInventoryData.MAX_ACTIVITY));
    }
  }


  /*--------------------------------------------------------------------------
   *
   *  getActivity – gives the activity state
   */

  public String getActivity() {return this.activity;}


  /* -- implementation of the abstract methods ------------------------------ */

  @Override
  public void copyFrom(Data data)
  {
    this.value  = ((AimsInventoryData)data).value;
    // Goes through setActivity, so the copied activity is padded again.
    this.setActivity(((AimsInventoryData)data).activity);
    this.inventory  = ((AimsInventoryData)data).inventory;
    this.version  = ((AimsInventoryData)data).version;
  }


  @Override
  public ByteBuffer toBytes(ByteBuffer bbuf)
  {
    bbuf.putLong(this.value);
    bbuf.putLong(this.inventory);
    byte[] temp = Util.pad(this.activity, AimsInventoryData.MAX_ACTIVITY).getBytes();
    bbuf.put(temp, 0, AimsInventoryData.MAX_ACTIVITY);
    return bbuf;
  }

  @SuppressWarnings("unchecked")
  public AimsInventoryData copy()
  {
    AimsInventoryData data = new AimsInventoryData();

    data.copyFrom(this);

    return data;
  }

  public int length() { return AimsInventoryData.length ; }

  /**
   * Reads value, inventory, then 20 characters of activity, the same order toBytes writes them.
   */
  @Override
  public void fromBytes(ByteBuffer bbuf)
  {
    this.setValue(bbuf.getLong());
    this.setInventory(bbuf.getLong());
    this.setActivity(Data.makeString(bbuf,
                                     AimsInventoryData.MAX_ACTIVITY));
  }


  /*--------------------------------------------------------------------------
   *
   *  toString – Implementation of the corresponding standard method to get a
   *             readable result of the data class.
   */

  public String toString()
  {
    // Only the counter value is shown; activity and inventory are left out.
    return String.valueOf(this.value);
  }
}
