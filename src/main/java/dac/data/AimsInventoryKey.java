/*
 * Defines a 36-byte key of index, log, time and a 20-character material code, serialized in that
 * order as two ints, a long and padded bytes. The code is routed through setMatCode in the
 * constructor, in copyFrom and in fromBytes, so it is normally held at the padded width.
 * Comparison uses a different order from the byte layout: index, log, material code and only then
 * time.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

//  public class AimsInventoryKey
//
//  Identifier of an AIMS inventory entry: index, log, time and material code.
//
// ===========================================================================*/

public class AimsInventoryKey extends AbstractKey
{

  /* -- constants ----------------------------------------------------------- */

  private static final long  serialVersionUID = -7406468806207421631L;

  public static final int AIMS = 1;
  public static final int MAT = 2;
  public static final int INVENTORY = 3;
  public static final int LOG = 4;
  public static final int VERSION = 2;

  /**
   * 4 + 4 + 8 + 20 gives the 36 bytes that length reports and fromBytes requires.
   */
  private static final int
    NB_INDEX = 4,
    NB_LOG = 4,
    NB_TIME = 8,
    NB_MAT_CODE = 20,
                  V2_LENGTH   = NB_INDEX + NB_LOG + NB_TIME + NB_MAT_CODE;

  /* -- attributes ---------------------------------------------------------- */

  private int  index = 0;
  private int  log   = 0;
  private String matCode;
  private long time  = 0;

  /* -- constructors -------------------------------------------------------- */

  public AimsInventoryKey()
  {
    super(VERSION);
    // Starts the material code from an empty string run through setMatCode, so matCode is non-null
    // before any compare or toBytes.
    this.setMatCode("");
  }
  /*--------------------------------------------------------------------------
   *
   *  get... – functions for getting the attributes
   */
  public int getIndex() { return this.index; }
  public void setIndex(int index) { this.index = index; }
  public void setLog(int log) { this.log = log; }
  public int getLog() { return this.log; }
  public long getTime() { return this.time; }
  public void setTime(long time) { this.time = time;}
  public String getMatCode() { return this.matCode; }
  public void setMatCode(String code)
  {
    // A code of exactly 20 characters is kept as is; any other length goes through Util.pad with
    // width 20. A null code throws NullPointerException at length().
    if (code.length() == AimsInventoryKey.NB_MAT_CODE)
    {
      this.matCode = code;
    }
    else
    {
      this.matCode = Util.pad(code, AimsInventoryKey.NB_MAT_CODE);
    }
  }

  /* -- implementation of the abstract methods ------------------------------ */

  @Override
  public void copyFrom(Key key)
  {
    this.index  = ((AimsInventoryKey)key).index;
    this.time   = ((AimsInventoryKey)key).time;
    this.log    = ((AimsInventoryKey)key).log;
    this.setMatCode(((AimsInventoryKey)key).matCode);
    this.version  = key.getVersion();
  }
  @Override
  public boolean matches(Key key)
  {
    // Equal only when all four fields agree; the version is not compared.
    return (this.index == ((AimsInventoryKey)key).index  &&
    this.log   == ((AimsInventoryKey)key).log    &&
            this.matCode.compareTo(((AimsInventoryKey)key).matCode) == 0      &&
            this.time  == ((AimsInventoryKey)key).time);
  }
  public ByteBuffer toBytes(ByteBuffer bbuf)
  {
    bbuf.putInt(this.index);
    bbuf.putInt(this.log);
    bbuf.putLong(this.time);
    // The material code comes last and is written with Util.padBytes at 20 bytes, the same width
    // fromBytes reads back with Key.makeString.
    return bbuf.put(Util.padBytes(this.matCode, AimsInventoryKey.NB_MAT_CODE));
  }
  @SuppressWarnings("unchecked")
  public AimsInventoryKey copy()
  {
    AimsInventoryKey key = new AimsInventoryKey();

    key.copyFrom(this);

    return key;
  }
  @Override
  public boolean isLessThan(Key key)
  {
    // For example index 1, log 2 and code "A" sorts before index 1, log 2 and code "B" whatever
    // the times; a key of another class is never less.
    if (!(key instanceof AimsInventoryKey))
    {
      return false;
    }
    if (index < ((AimsInventoryKey)key).index)
    {
      return true;
    }
    if (index > ((AimsInventoryKey)key).index)
    {
      return false;
    }
    if (log < ((AimsInventoryKey)key).log)
    {
      return true;
    }
    if (log > ((AimsInventoryKey)key).log)
    {
      return false;
    }
    if (matCode.compareTo(((AimsInventoryKey)key).matCode) < 0)
    {
      return true;
    }
    if (matCode.compareTo(((AimsInventoryKey)key).matCode) > 0)
    {
      return false;
    }
    // index, log and material code are equal: order by time
    return time < ((AimsInventoryKey)key).time;
  }
  @Override
  public int length()
  {
    return AimsInventoryKey.V2_LENGTH;
  }

  @Override
  public void fromBytes(ByteBuffer bbuf) {
    // Returns without consuming anything unless at least 36 bytes remain past the position; the
    // key keeps its values.
    if (bbuf.position() + this.length() > bbuf.limit())
    {
      return;
    }
    this.setIndex(bbuf.getInt());
    this.setLog(bbuf.getInt());
    this.setTime(bbuf.getLong());
    this.setMatCode(Key.makeString(bbuf,
                                   AimsInventoryKey.NB_MAT_CODE));
  }
  public String toString() {
    // Shows only the material code and time; index and log are left out.
    return this.matCode + " " + this.time;
  }
}
