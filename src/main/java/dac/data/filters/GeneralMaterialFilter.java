/*
 * Accepts each general material record whose key is greater than the filter key by isGreaterThan,
 * whatever its data.
 */
package dac.data.filters;

import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;

public class GeneralMaterialFilter extends GenericFilter<GeneralMaterialKey, GeneralMaterialData>
{
   private static final long serialVersionUID = 3069857732588976751L;

   public GeneralMaterialFilter(GeneralMaterialKey key, GeneralMaterialData data, String where, int size, String matCode)
   {
      super(key, data, where, size);
   }

   public boolean satisfies(GeneralMaterialKey _key, GeneralMaterialData _data)
   {
      return _key.isGreaterThan(getKey());
   }
}
