/*
 * Holds one recipe's value: a description, a recipe type, batch and num counts, and NUM_OF_MAT
 * material slots, each with a code, a material type, a set and an xt set. toBytes and fromBytes
 * move these fields through a ByteBuffer in one fixed order whose extent depends on the inherited
 * version. length reports the byte count of that same layout, so all three must change together.
 * Setters clamp or truncate their input, and indexed accessors ignore indexes outside 0 to
 * NUM_OF_MAT - 1.
 */
package dac.data;

import com.peldalin.gg.common.MaterialType;
import com.peldalin.gg.common.RecipeType;

import dac.util.Util;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The WSBRecipeData class is the value data for a WSB recipe record.
 * 
 */
public class WSBRecipeData extends AbstractData
{
   public static final int VERSION3 = 3;
   public static final int VERSION2 = 2;
   public static final int VERSION = 3;
   public static final int NUM_OF_FIELDS = 52;
   public static final int NUM_OF_MAT = 12;
   /**
    * The MAX_ values are the byte widths of each field in the serialized layout; length sums them,
    * and toBytes passes strings to Util.padBytes with them.
    */
   public static final int MAX_DESC = 80;
   public static final int MAX_TYPE = 1;
   public static final int MAX_BATCH = 4;
   public static final int MAX_NUM = 4;
   public static final int MAX_MAT_CODE = 20;
   public static final int MAX_MAT_TYPE = 1;
   public static final int MAX_MAT_SET = 2;
   public static final int MAX_XT_SET = 2;

   private static final long serialVersionUID = 3872523971413700903L;

   private String desc = "";
   private RecipeType type = RecipeType.WSB4;
   private int batch = 0;
   private int num = 0;
   private String matCode[]; // NUM_OF_MAT x 20 = 240 byte
   private MaterialType matType[]; // NUM_OF_MAT x 1 = 12 byte
   private short matSet[]; // NUM_OF_MAT x 2 = 24 byte
   private short xtSet[]; // NUM_OF_MAT x 2 = 24 byte

   /**
    * Starts at the current VERSION with every slot set to a blank code, MaterialType.OFF and zero
    * sets, so a fresh record has no null slot.
    */
   public WSBRecipeData()
   {
      super(VERSION);
      matCode = new String[NUM_OF_MAT];
      matType = new MaterialType[NUM_OF_MAT];
      matSet = new short[NUM_OF_MAT];
      xtSet = new short[NUM_OF_MAT];
      for (int i = 0; i < NUM_OF_MAT; i++)
      {
         matCode[i] = "";
         matType[i] = MaterialType.OFF;
         matSet[i] = 0;
         xtSet[i] = 0; 
      }
   }

   /**
    * Keeps the model's version rather than VERSION, so the copy serializes with its source's
    * layout; the arrays are copied, so later slot changes do not reach the model.
    */
   public WSBRecipeData(WSBRecipeData model)
   {
      super(model.version);
      this.desc = model.desc;
      this.type = model.type;
      this.batch = model.batch;
      this.num = model.num;
      this.matCode = Arrays.copyOf(model.matCode, model.matCode.length);
      this.matType = Arrays.copyOf(model.matType, model.matType.length);
      this.matSet = Arrays.copyOf(model.matSet, model.matSet.length);
      this.xtSet =  Arrays.copyOf(model.xtSet, model.xtSet.length);
   }

   /**
    * The cast throws ClassCastException for any other Data type, and slots are copied into this
    * object's existing arrays, so both sides need NUM_OF_MAT entries.
    */
   public void copyFrom(Data data)
   {
      WSBRecipeData model = (WSBRecipeData) data;
      this.version = model.version;
      this.desc = model.desc;
      this.type = model.type;
      this.batch = model.batch;
      this.num = model.num;
      for (int i = 0; i < NUM_OF_MAT; i++)
      {
         this.matCode[i] = model.matCode[i];
         this.matType[i] = model.matType[i];
         this.matSet[i] = model.matSet[i];
         this.xtSet[i] = model. xtSet[i];
      }
   }

   /**
    * Writes nothing for a version below VERSION2, and the buffer needs length() bytes remaining or
    * ByteBuffer throws BufferOverflowException.
    */
   public ByteBuffer toBytes(ByteBuffer buffer)
   {
      if (version >= VERSION2)
      {
         buffer.put(Util.padBytes(desc, MAX_DESC));
         buffer.put((byte) type.getValue());
         buffer.putInt(batch);
         buffer.putInt(num);
         for (int i = 0; i < NUM_OF_MAT; i++)
         {
            buffer.put(Util.padBytes(matCode[i], MAX_MAT_CODE));
            buffer.put((byte) matType[i].getValue());
            buffer.putShort(matSet[i]);
         }
      }
      // The xt sets follow all twelve material slots instead of sitting inside them, so a version
      // 2 record simply ends before them.
      if (version >= VERSION3)
      {
         for (int i = 0; i < NUM_OF_MAT; i++)
         {
            buffer.putShort(xtSet[i]);
         }
      }
      return buffer;
   }

   public final WSBRecipeData copy()
   {
      return new WSBRecipeData(this);
   }

   public final int getBatch()
   {
      return batch;
   }

   /**
    * Returns the stored description passed through Util.pad with MAX_DESC, not the raw field.
    */
   public final String getDesc()
   {
      return Util.pad(desc, MAX_DESC);
   }

   /**
    * An index such as 12 or -1 yields an empty string instead of an exception; the other indexed
    * getters likewise return 0 or MaterialType.OFF.
    */
   public final String getMatCode(int index)
   {
      if (index >= 0 && index < NUM_OF_MAT)
         return Util.pad(matCode[index], MAX_MAT_CODE);
      else
         return "";
   }
   
   public final short getXTSet(int index)
   {
      if (index >= 0 && index < NUM_OF_MAT)
         return xtSet[index];
      else
         return 0;
   }
   public final short getMatSet(int index)
   {
      if (index >= 0 && index < NUM_OF_MAT)
         return matSet[index];
      else
         return 0;
   }

   public final MaterialType getMatType(int index)
   {
      if (index >= 0 && index < NUM_OF_MAT)
         return matType[index];
      else
         return MaterialType.OFF;
   }

   public final int getNum()
   {
      return num;
   }

   public final RecipeType getType()
   {
      return type;
   }

   public final int getVersion()
   {
      return version;
   }

   /**
    * Mirrors toBytes: version 2 gives 80 + 1 + 4 + 4 + 12 * (20 + 1 + 2) = 365 bytes, version 3
    * adds 12 * 2 = 24 for 389, and a lower version gives 0.
    */
   @Override
   public int length()
   {
      int length = 0;
      if (version >= VERSION2)
         length += (MAX_DESC + MAX_TYPE + MAX_BATCH + MAX_NUM + NUM_OF_MAT * (MAX_MAT_CODE + MAX_MAT_TYPE + MAX_MAT_SET));
      if (version >= VERSION3)
          length += NUM_OF_MAT * MAX_XT_SET;
      return length;
   }
   
   /**
    * Reads in toBytes order, so the version must already match the one the bytes were written
    * with. Values pass through the setters, so they are clamped and truncated; for example, a
    * stored negative set comes back as 0.
    */
   public void fromBytes(ByteBuffer buffer)
   {
      if (version >= VERSION2)
      {
         setDesc(Data.makeString(buffer, MAX_DESC));
         setType(RecipeType.valueOf(buffer.get()));
         setBatch(buffer.getInt());
         setNum(buffer.getInt());
         for (int i = 0; i < NUM_OF_MAT; i++)
         {
            setMatCode(Data.makeString(buffer, MAX_MAT_CODE), i);
            setMatType(MaterialType.valueOf(buffer.get()), i);
            setMatSet(buffer.getShort(), i);
         }
      }
      if (version >= VERSION3)
      {
         for (int i = 0; i < NUM_OF_MAT; i++)
         {
            setXTSet(buffer.getShort(), i);
         }
      }
   }

   public void setBatch(int batch)
   {
      this.batch = batch;
   }

   /**
    * A null description throws NullPointerException; a 95-character one keeps only its first 80
    * characters.
    */
   public void setDesc(String desc)
   {
      if (desc.length() <= MAX_DESC)
         this.desc = desc;
      else
         this.desc = desc.substring(0, MAX_DESC);
   }

   public void setMatCode(String code, int index)
   {
      if (index >= 0 && index < NUM_OF_MAT)
      {
         if (code.length() <= MAX_MAT_CODE)
            matCode[index] = code;
         else
            matCode[index] = code.substring(0, MAX_MAT_CODE);
      }
   }

   /**
    * Negative values are stored as 0, so -3 becomes 0; setXTSet does the same.
    */
   public void setMatSet(short set, int index)
   {
      if (index >= 0 && index < NUM_OF_MAT)
      {
         matSet[index] = (set > 0) ? set : 0;
      }
   }

   public void setMatType(MaterialType type, int index)
   {
      if (index >= 0 && index < NUM_OF_MAT)
      {
         matType[index] = type;
      }
   }

   /**
    * Negative counts become 0; setBatch has no such bound.
    */
   public void setNum(int num)
   {
      if (num >= 0)
         this.num = num;
      else
         this.num = 0;
   }

   public void setType(RecipeType type)
   {
      this.type = type;
   }
   public void setXTSet(short value, int index)
   {
      if (index >= 0 && index < NUM_OF_MAT)
      {
         xtSet[index] = (value > 0) ? value : 0; 
      }
   }
   /**
    * Unlike the binary layout, type is exported after batch and num, and the xt sets are exported
    * whatever the version.
    */
   public void export(int format, StringBuilder builder)
   {
      Util.exportString(format, builder, getDesc());
      Util.exportInt(format, builder, getBatch());
      Util.exportInt(format, builder, getNum());
      Util.exportByte(format, builder, getType().getValue());
      for (int i = 0; i < NUM_OF_MAT; i++)
      {
         Util.exportString(format, builder, getMatCode(i));
         Util.exportByte(format, builder, getMatType(i).getValue());
         Util.exportShort(format, builder, getMatSet(i));
      }
      for (int i = 0; i < NUM_OF_MAT; i++)
      {
         Util.exportShort(format, builder, getXTSet(i));
      }
   }

}
