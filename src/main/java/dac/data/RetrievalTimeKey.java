/*
 * Keys a record by a time of day counted in minutes, which setTime keeps within 0 to 1439, and
 * stores it as one 2-byte short. matches tests for equal minutes and isLessThan orders by minutes.
 * copy and copyFrom carry both the time and the version. fromBytes reads only when two bytes
 * remain; otherwise it leaves the current time in place.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class RetrievalTimeKey extends AbstractKey {
  private static final long serialVersionUID = -8289259910501750115L;
  public static final int VERSION2 = 2;
  public static final int VERSION = VERSION2;
  private static final  int NB_TIME = 2;
  public static final int V2_LENGTH = NB_TIME;
  private short time;

  public RetrievalTimeKey() {
    this((short)0);
  }
  public RetrievalTimeKey(short time) {
    super(VERSION);
    setTime(time);
  }

  @Override
  public void copyFrom(Key source) {
    setTime(((RetrievalTimeKey)source).getTime());

    version = ((RetrievalTimeKey)source).version;

  }

  @Override
  public boolean matches(Key other) {
    // Casts without a type check, so a key of another class throws ClassCastException here,
    // whereas isLessThan returns false for one.
    return time == ((RetrievalTimeKey)other).getTime();
  }

  @Override
  public final RetrievalTimeKey copy() {
    RetrievalTimeKey duplicate = new RetrievalTimeKey();

    duplicate.copyFrom(this);

    return duplicate;
  }

  @Override
  public int length() {
    return NB_TIME;
  }

  @Override
  public ByteBuffer toBytes(ByteBuffer miniBuffer) {

    return miniBuffer.putShort(time);
  }

  /**
   * @return Returns the time.
   */
  public final short getTime() {
    return time;
  }
  @Override
  public boolean isLessThan(Key other) {
    boolean retval = false;
    if(other instanceof RetrievalTimeKey) {
      retval = time<((RetrievalTimeKey)other).getTime();
    }

    return retval;
  }

  @Override
  public void fromBytes(ByteBuffer buf) {

    // Skips the read unless at least 2 bytes remain. With position 9 and limit 10, nothing is
    // read and the time keeps its previous value.
    if((buf.position()+length())>buf.limit()) {
      return;
    }
    setTime(buf.getShort());

  }

  /**
   * Sets the time in minutes of the day; values outside 0..1439 become 0.
   */
  public void setTime( short time) {
    // For example, 1439 is kept, while 1440 or -5 stores 0.
    if((time<0)||(time>(24*60)-1)) {
      this.time = 0;
    }else {
      this.time = time;
    }

  }

  @Override
  public void export(int format, StringBuilder buff) {
    Util.exportShort(format,buff, getTime());

  }
  @Override
  public String toString() {
    return time+"";
  }
}
