/*
 * Defines a fixed-size sort key made of a time, a source and a type, and moves it to and from a
 * ByteBuffer as 12 bytes: the time as a long, then source and type as shorts. Reads go through the
 * setters, which clamp negative values to 0, while copyFrom and copy transfer the fields directly
 * and also carry the version. Ordering compares time first, then source, then type, and matches
 * uses the same three fields but not the version.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;
import java.util.Date;

//  public class ActivityKey
//
//  Identifier of an activity. The activity key defines all information to an
//  activity entry in the database.
//
// ===========================================================================*/

public class ActivityKey extends AbstractKey
{

  /* -- constants ----------------------------------------------------------- */

  private static final long  serialVersionUID = -4315882537947479092L;

  public static final int VERSION = 2;

  /**
   * Three, matching the time, source and type fields that toBytes, fromBytes and export handle.
   */
  public static final int NUM_OF_FIELDS  = 3;

  /**
   * Byte widths of the serialized fields: 2 + 2 + 8 gives the 12 bytes that length reports and
   * fromBytes requires.
   */
  private static final int
    NB_TYPE   = 2,
    NB_SUBTYPE    = 2,
    NB_TIME = 8,
    V2_LENGTH   = NB_TYPE + NB_SUBTYPE + NB_TIME; // version 2 length

  public static final short
   DEVICE           = (short) 0,
   G2               = (short) 1,
   AIMS             = (short) 2;

  public static final short
   ALARM        = (short) 0,
   PROPERTY     = (short) 1;


  /* -- attributes ---------------------------------------------------------- */

  private long  time  = 0;
  private short source = 0;
  private short type   = 0;

  /* -- constructors -------------------------------------------------------- */

  public ActivityKey()
  {
    super(VERSION);
  }

  /* -- implementation of the abstract methods ------------------------------ */

  @Override
  public void copyFrom(Key key)
  {
    // Assigns fields directly instead of through the setters, so no clamping happens; a key of
    // another Key subclass makes the cast throw ClassCastException.
    this.time   = ((ActivityKey)key).time;
    this.source = ((ActivityKey)key).source;
    this.type   = ((ActivityKey)key).type;
    this.version  = ((ActivityKey)key).version;
  }

  @Override
  public boolean matches(Key key)
  {
    return this.time   == ((ActivityKey)key).time   &&
           this.source == ((ActivityKey)key).source &&
           this.type   == ((ActivityKey)key).type;
  }

  public ByteBuffer toBytes(ByteBuffer bbuf)
  {
    // Writes time, source, type in that order; fromBytes reads the same order, so changing one
    // requires changing the other.
    return bbuf.putLong(this.time)
               .putShort(this.source)
               .putShort(this.type);
  }

  @SuppressWarnings("unchecked")
  public final ActivityKey copy()
  {
    ActivityKey key = new ActivityKey();

    key.copyFrom(this);

    return key;
  }

  /*--------------------------------------------------------------------------
   *
   *  get... – functions for getting the attributes
   */

  public short getType()
  {
    return this.type;
  }

  public short getSource()
  {
    return this.source;
  }
  
  public long getTime()
  {
    return this.time;
  }

  @Override
  public boolean isLessThan(Key key)
  {
    // Orders by time, then source, then type; for example equal times of 1000 with sources 1 and 2
    // give true without looking at type. A key of another class is never less.
    if (!(key instanceof ActivityKey))
    {
      return false;
    }
    if (this.time < ((ActivityKey)key).getTime())
    {
      return true;
    }
    else if (this.time > ((ActivityKey)key).getTime())
    {
      return false;
    }
    else if (this.source < ((ActivityKey)key).getSource())
    {
      return true;
    }
    else if (this.source > ((ActivityKey)key).getSource())
    {
      return false;
    }
    else
    {
      return this.type < ((ActivityKey)key).getType();
    }
  }

  @Override
  public int length() {
    return V2_LENGTH;
  }

  @Override
  public void fromBytes(ByteBuffer bbuf)
  {
    // Fields are read only while position plus 12 does not exceed the limit; otherwise nothing is
    // consumed and the key keeps its values.
    if (bbuf.position() + this.length() <= bbuf.limit())
    {

      // The setters clamp on the way in, so a stored source of -5 reads back as 0.
      this.setTime(bbuf.getLong());

      this.setSource(bbuf.getShort());

      this.setType(bbuf.getShort());
    }
  }

  /* -- set... – functions for setting the attributes ----------------------- */
  public void setType(short type)
  {
    if (type < 0)
    {
      this.type = 0;
    }
    else
    {
      this.type = type;
    }
  }

  /**
   * Routine to set the time of the object
   *
   * @param time the new activity time
   */
  public void setTime(long time)
  {
    if (time > 0)
    {
      this.time = time;
    }
    else
    {
      this.time = 0L;
    }
  }

  public void setSource(short source)
  {
    if (source > 0)
    {
      this.source = source;
    }
    else
    {
      this.source = 0;
    }
  }

  @Override
  public void export(int format, StringBuilder sb) {
    Util.exportLong(format,  sb,  this.getTime());
    Util.exportShort(format, sb, this.getSource());
    Util.exportShort(format, sb, this.getType());
  }

  @Override
  public String toString() {
    // Pads the date text to width 21 and the two codes to width 4 each, right-aligned.
    return String.format("%21s%4d%4d", new Date(this.getTime()).toString(),this.getSource(),this.getType());
  }

}
