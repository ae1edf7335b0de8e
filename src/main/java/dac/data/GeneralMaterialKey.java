/*
 * Identifies a general material record by a code held padded to MAX_CODE characters, and reads and
 * writes it as a single fixed-width field. matches and isLessThan both compare the stored padded
 * strings.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class GeneralMaterialKey extends AbstractKey {


   private static final long serialVersionUID = 895907018790054866L;

   public static final int VERSION4 = 4;
   public static final int VERSION3 = 3;
   public static final int VERSION2 = 2;
   public static final int VERSION = VERSION4;
   public static final int MAX_CODE = 20;
   private static final int NB_CODE  = 20;

   private static final int V2_LENGTH = MAX_CODE;
   private static final int V3_LENGTH = MAX_CODE;
   private static final int V4_LENGTH = MAX_CODE;
   
   ////// INSTANCE VARIABLES /////////

   private String code;

   ///////////////////////////////

   public GeneralMaterialKey() {
      // The no-argument form gives a key whose code is the empty string passed through Util.pad.
      this("");
   }
   public GeneralMaterialKey(String code) {
      super(VERSION);
      setCode(code);
   }

   /**
    * k must be a GeneralMaterialKey or the cast throws ClassCastException; the version is copied
    * along with the code.
    */
   @Override
   public void copyFrom(Key k) {
      setCode(((GeneralMaterialKey)k).getCode());
      version = ((GeneralMaterialKey)k).version;
   }

   @Override
   public boolean matches(Key k) {
      // Exact String equality on the padded codes; a key of another class throws
      // ClassCastException.
      return code.equals(((GeneralMaterialKey)k).getCode());
   }

   @Override
   public final GeneralMaterialKey copy() {
      GeneralMaterialKey gmKey = new GeneralMaterialKey();
      gmKey.copyFrom(this);
      return gmKey;
   }

   @Override
   public int length() {
      int length = 0;
      length += NB_CODE;
      return length;
   }

   @Override
   public ByteBuffer toBytes(ByteBuffer bb) {
	   bb.put(Util.padBytes(code, MAX_CODE));
	   return bb;
   }

   public final String getCode() {
      return code;
   }

   @Override
   public boolean isLessThan(Key key) {
      if (key instanceof GeneralMaterialKey) {
         return code.compareTo(((GeneralMaterialKey)key).getCode()) < 0;
      }
      else {
         return false;
      }
   }

   @Override
   public void fromBytes(ByteBuffer bb) {
      // Reads a MAX_CODE-wide field and pads it again through setCode.
      setCode(Key.makeString(bb, MAX_CODE));
   }

   ///////////////////////////////////////////////
   // Setters
   ///////////////////////////////////////////////
   public void setCode(String s) {
      code = Util.pad(s, MAX_CODE);
   }

   @Override
   public void export(int format, StringBuilder buf) {
      Util.exportString(format, buf, getCode());
   }
   @Override
   public String toString() {
       return getCode();
   }
}
