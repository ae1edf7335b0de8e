/*
 * Contract for keys that copy themselves, test equality and order, and move to and from a
 * ByteBuffer. All default comparisons are built on isLessThan, so an implementation needs to
 * supply only a strict order.
 */
package dac.data;

import java.io.Serializable;
import java.nio.ByteBuffer;

public interface Key extends Serializable
{
  int getVersion();
  void setVersion(int version);

  void copyFrom( Key d );

  Key copy();

  boolean matches( Key d );

  default boolean isGreaterThan( Key d )
  {
    // a > b is answered as b < a, so the other key's isLessThan decides.
    return d.isLessThan(this);
  }

  default boolean isGreaterThanEqual( Key d )
  {
    return !isLessThan(d);
  }

  boolean isLessThan( Key d );

  default boolean isLessThanEqual( Key d )
  {
    // a <= b holds when b < a is false.
    return !d.isLessThan(this);
  }

  int length();

  ByteBuffer toBytes( ByteBuffer buffer );

  void fromBytes( ByteBuffer buffer );
  
  default void export( int format, StringBuilder scsv ) 
  {
    throw new UnsupportedOperationException();
  }
  
  static String makeString( ByteBuffer bb, int length )
  {
    // Reads straight from the backing array, so bb must have an accessible array. Bytes are
    // decoded with the default charset, and the position then advances by exactly length bytes.
    String result = new String(bb.array(), bb.position(), length);
    bb.position(bb.position() + length);
    return result;
  }
}
