package dac.data.filters;

import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;

public class AIMSMaterialFilter extends GenericFilter<MaterialUsageKey, MaterialUsageData>
{
   private static final long serialVersionUID = -1887313397342345765L;
   private long time;
   private String code;
   private final int type;

   /**
    * @param key the key
    * @param data the data
    * @param where the where
    * @param size the size
    * @param time the time
    * @param code the code
    * @param type the type
    */
   public AIMSMaterialFilter(MaterialUsageKey key, MaterialUsageData data, String where, int size, long time, String code,
            int type)
   {
      super(key, data, where, size);
      this.code = code;
      this.time = time;
      this.type = type;
   }
   
   public boolean satisfies(MaterialUsageKey _key, MaterialUsageData _data)
   {
      // Open start-time window (filter key start, time). A code overrides type, and type is
      // matched against the key's tag type.
      if (_key.getStartTime() <= getKey().getStartTime())
         return false;
      if (_key.getStartTime() >= time)
         return false;
      if (code != null)
         return code.equals(_key.getMatCode().trim());
      if (type > -1)
         return (_key.getTagType() == type);
      return true;
   }

}
