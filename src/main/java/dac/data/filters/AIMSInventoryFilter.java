/*
 * Accepts inventory records whose key time lies strictly between the filter key's time and time.
 * Inside that window, a non-null code decides alone by trimmed material code. Otherwise a type of
 * 0 or more must equal the data's type, and a negative type passes the whole window; for example,
 * with code null and type 2, only type 2 records pass.
 */
package dac.data.filters;

import dac.data.InventoryData;
import dac.data.InventoryKey;

public class AIMSInventoryFilter extends GenericFilter<InventoryKey, InventoryData>
{
   private static final long serialVersionUID = -858232126917772308L;
   private long time;
   private String code;
   private final int type;

   public AIMSInventoryFilter(InventoryKey _key, InventoryData _data, String where, int size, long time, String code, int type)
   {
      super(_key, _data, where, size);
      this.code = code;
      this.time = time;
      this.type = type;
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
      if (type > -1)
         return (_data.getType() == type);
      return true;
   }
}
