/*
 * Holds a WSB recipe key made of one name, which setName keeps passed through Util.pad with
 * NB_NAME. The key is serialized as NB_NAME bytes whatever the version, and it is compared by
 * string equality and by lexicographic order.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class WSBRecipeKey extends AbstractKey
{
   public static final int VERSION3 = 3;
   public static final int VERSION = VERSION3;
   public static final int MAX_NAME = 20;
   
   private static final long serialVersionUID = -3722949030687516028L;
   private static final int NB_NAME = MAX_NAME;

   public static final int V3_LENGTH = NB_NAME;

   private String name;

   public WSBRecipeKey()
   {
      this("");
   }

   /**
    * Every name goes through setName, so matches, isLessThan and toString all see the Util.pad
    * result.
    */
   public WSBRecipeKey(String name)
   {
      super(VERSION);
      setName(name);
   }

   /**
    * The unchecked casts throw ClassCastException for any other Key type.
    */
   public void copyFrom(Key _key)
   {
      this.setName(((WSBRecipeKey) _key).getName());
      this.version = ((WSBRecipeKey) _key).version;
   }

   public boolean matches(Key _key)
   {
      return (name.equals(((WSBRecipeKey) _key).getName()));
   }

   public final WSBRecipeKey copy()
   {
      WSBRecipeKey key = new WSBRecipeKey();
      key.copyFrom(this);
      return key;
   }

   public int length()
   {
      return V3_LENGTH;
   }

   public ByteBuffer toBytes(ByteBuffer buffer)
   {
      buffer.put(Util.padBytes(name, NB_NAME));
      return buffer;
   }

   public final String getName()
   {
      return name;
   }

   /**
    * Orders names with String.compareTo, so "A" sorts before "a"; a key of another type is
    * reported as not less.
    */
   public boolean isLessThan(Key _key)
   {
      if (_key instanceof WSBRecipeKey)
         return (name.compareTo(((WSBRecipeKey) _key).getName()) < 0);
      else
         return false;
   }

   public void fromBytes(ByteBuffer buffer)
   {
      setName(Key.makeString(buffer, NB_NAME));
   }

   public void setName(String name)
   {
      this.name = Util.pad(name, NB_NAME);
   }
   
   public void export(int format, StringBuilder builder)
   {
      Util.exportString(format, builder, getName());
   }

   public String toString()
   {
      return name;
   }
}
