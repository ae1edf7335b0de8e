package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

//  public class BlenderKey
//
//  Identifier of the blender.
//
// ===========================================================================*/

public class BlenderKey extends AbstractKey
  {

  /* -- constants ----------------------------------------------------------- */

  private static final long  serialVersionUID = 4635347600685783421L;

  public static final int VERSION = 7;
  /**
   * Serialized size is 2 bytes, one short.
   */
  private static final int MAX_ID = 2, length = MAX_ID;

  /** length of the ID name for the mapping display. This is the visible ID name
   * for humans */
  public static final int LEN_ID = 5; // at least three characters for IDs
  /** min id value for blender legal range */
  private static final int MIN_ID_VALUE = 1;
  /** max id value for blender legal range */
  private static final int MAX_ID_VALUE = 255;


  /* -- attributes ---------------------------------------------------------- */

  /** id of the blender */
  private short id = 0;

  /* -- constructors -------------------------------------------------------- */

  public BlenderKey()
  {
    // id stays 0 here, outside the 1..255 range that setId enforces.
    super(VERSION);
  }

  /*
   * Constructor with initial id value
   * @param id id value
   */
  public BlenderKey(short id)
  {
    super(VERSION);
    this.setId(id);
  }

  /* -- implementation of the abstract methods ------------------------------ */

  @Override
  public void copyFrom(final Key key) {
    // Copies the field directly without setId, so an id of 0 is copied without an exception.
    this.id = ((BlenderKey)key).id;
    this.version = ((BlenderKey)key).version;
  }

  @Override
  public boolean matches(final Key key) {
    return this.id == ((BlenderKey)key).id;
  }

  /**
   * Get the number of bytes that make up the blender key
   *
   * @return length of blender key
   */

  public int length()
  {
    return length;
  }

  /**
   * Get the bytes to written to the file
   */

  public ByteBuffer toBytes(final ByteBuffer bbuf)
  {
    // Only the default branch exists, so every version writes the same 2-byte id.
    switch (this.version) {
      default:
        bbuf.putShort(this.id);
    }
    return bbuf;
  }

  /**
   * Get a copy of the object
   *
   * @return the new copy
   */
  @SuppressWarnings("unchecked")
  public final BlenderKey copy()
  {
    final BlenderKey key = new BlenderKey();
    key.copyFrom(this);
    return key;
  }

  /*--------------------------------------------------------------------------
   *
   *  get... – functions for getting the attributes
   */

  public final short getId()
  {
    return this.id;
  }

  @Override
  public boolean isLessThan(final Key key)
  {
      // The cast throws ClassCastException for any other Key class.
      return this.id < ((BlenderKey)key).id;
  }

  @Override
  public void fromBytes(final ByteBuffer bbuf) {
    // Returns without consuming anything unless at least 2 bytes remain past the position.
    if (bbuf.position() + this.length() > bbuf.limit()) {
      return;
    }
    switch (this.version) {
      default:
        // setId throws IllegalArgumentException for a stored id outside 1..255, after the 2 bytes
        // have been consumed.
        this.setId(bbuf.getShort());
    }
  }

  /**
   * Set the id
   *
   * @param id id to set
   */
  public void setId(final short id)
  {
    // The legal range is 1 to 255 inclusive; 0 and 256 are both rejected.
    if ((id < MIN_ID_VALUE) || (id > MAX_ID_VALUE))
    {
      throw new IllegalArgumentException(
              "Invalid id: " + id);
    }
    this.id = id;
  }

  @Override
  public void export(final int format, final StringBuilder sb) {
    Util.exportShort(format, sb, this.getId());
  }

  @Override
  public String toString() {
    // id padded with spaces to 5 characters.
    return Util.pad(this.id,BlenderKey.LEN_ID,' ',false);
  }

}
