/*
 * Works like AIMSInventoryFilter but allows two types. A record's key time must be strictly after
 * the filter key's time and strictly before time, and a non-null code then decides alone.
 * Otherwise, if either type is 0 or more, the data type must equal type1 or type2; for example,
 * type1 = 1 and type2 = -1 accept only type 1.
 */
package dac.data.filters;

import dac.data.InventoryData;
import dac.data.InventoryKey;

public class AIMSInventoryFilter2 extends GenericFilter<InventoryKey, InventoryData>
{
   private static final long serialVersionUID = -5100489771307546159L;
   private long time;
   private String code;
   private final int type1, type2;

   public AIMSInventoryFilter2(InventoryKey _key, InventoryData _data, String where, int size, long time, String code, int type1,
            int type2)
   {
      super(_key, _data, where, size);
      this.code = code;
      this.time = time;
      this.type1 = type1;
      this.type2 = type2;
   }

   /* (non-Javadoc)
    * @see dac.data.filters.GenericFilter#satisfies(dac.data.Key, dac.data.Data)
    */
   @Override
   public boolean satisfies(InventoryKey _key, InventoryData _data)
   {
      if (_key.getTime() <= getKey().getTime())
         return false;
      if (_key.getTime() >= time)
         return false;
      if (code != null)
         return code.equals(_key.getMatCode().trim());
      if ((type1 > -1) || (type2 > -1))
         return ((_data.getType() == type1) || (_data.getType() == type2));
      return true;
   }

}
