package dac.data.filters;

import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;

/**
 * The MaterialUsageFilter acts as a DataQueryFilter and optimization filter. Only the records within the time range and matching the
 * material code or, if no code is given, the tag type are processed.
 * 
 */
public class MaterialUsageFilter extends GenericFilter<MaterialUsageKey, MaterialUsageData>
{

   /** the serial generated ID */
   private static final long serialVersionUID = 1508102436629139843L;
   /** The time. */
   private long time;
   /** The code. */
   private String code = null;
   /** The type. */
   private short type = -1;

   /**
    * Instantiates a new material usage filter.
    * 
    * @param key KEY
    * @param data DATA
    * @param where WHERE
    * @param size SIZE
    * @param time TIME
    * @param code CODE
    * @param type TYPE
    */
   public MaterialUsageFilter(MaterialUsageKey key, MaterialUsageData data, String where, int size, long time, String code, short type)
   {
      super(key, data, where, size);
      this.code = code;
      this.time = time;
      this.type = type;
   }

   /*
    * (non-Javadoc)
    * @see dac.data.filters.GenericFilter#satisfies(dac.data.Key, dac.data.Data)
    */
   @Override
   public boolean satisfies(MaterialUsageKey _key, MaterialUsageData _data)
   {
      // Open window: start strictly after the filter key's start and strictly before time.
      if (_key.getStartTime() <= getKey().getStartTime())
         return false;
      if (_key.getStartTime() >= time)
         return false;
      // A code takes precedence and makes type ignored. With no code, a negative type accepts
      // every tag type.
      if (code != null)
         return code.equals(_key.getMatCode().trim());
      if (type > -1)
         return (_key.getTagType() == type);
      return true;
   }
}
