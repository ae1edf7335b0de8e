package dac.data.filters;

import dac.data.AIMSData;
import dac.data.AIMSKey;

/**
 * QueryFilter for AIMS
 * 
 */
public class AIMSFilter extends GenericFilter<AIMSKey, AIMSData>
{
   /**
    * Accepts only keys in state 3.
    */
   private static final long serialVersionUID = 2080171092281411974L;
   /**
    * When a code is given, keys must also have the filter key's material code. The code's own
    * value is never compared, only whether it is null.
    */
   private String code = null;
   private AIMSKey aKey;

   /**
    * Instantiates a new aimskey filter.
    * 
    * @param key KEY
    * @param data DATA
    * @param code code
    * @param where where
    * @param size size
    */
   public AIMSFilter(AIMSKey key, AIMSData data, String code, String where,  int size)
   {
      super(key, data, where, size);
      this.aKey = key;
      this.code = code;
   }

   /**
    * Satisfies.
    * 
    * @param _key KEY
    * @param _data AIMSDATA
    * @return true, if successful
    * @see dac.data.filters.GenericFilter#satisfies(dac.data.Key, dac.data.Data)
    */
   @Override
   public boolean satisfies(AIMSKey _key, AIMSData _data)
   {
      boolean satisfies = false;
      if (code == null)
         satisfies = (_key.getState() == AIMSKey.SHIPPED);
      else
         satisfies = (_key.getState() == AIMSKey.SHIPPED) && (_key.getMatCode().trim().equals(aKey.getMatCode().trim()));
      return satisfies;
   }
}
