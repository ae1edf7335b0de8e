package dac.data.filters;

import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;

import java.util.List;

/**
 * The InventoryMaterialFilter acts as a DataQueryFilter and optimization filter. Only the records within the time range and matching
 * the material type or, if no type is given, one of the listed materials are processed.
 * 
 */
public class InventoryMaterialFilter extends GenericFilter<MaterialUsageKey, MaterialUsageData>
{
   /** The Constant serialVersionUID. */
   private static final long serialVersionUID = 4198639364835237624L;
   /** The time. */
   private long time;
   /** The type */
   private short type;
   /** The list of material */
   private List<String> mats = null;

   /**
    * InventoryMaterialFilter Constructor
    * 
    * @param _key KEY
    * @param _data DATA
    * @param _where where
    * @param _size size
    * @param time time
    * @param mats material codes to filter
    * @param type the type of material
    */
   public InventoryMaterialFilter(MaterialUsageKey _key, MaterialUsageData _data, String _where, int _size, long time,
            List<String> mats, short type)
   {
      super(_key, _data, _where, _size);
      this.time = time;
      this.type = type;
      this.mats = mats;
   }

   /*
    * (non-Javadoc)
    * @see dac.data.filters.GenericFilter#satisfies(dac.data.Key, dac.data.Data)
    */
   public boolean satisfies(MaterialUsageKey _key, MaterialUsageData _data)
   {

      // Open window on start time: strictly after the filter key's start and strictly before time.
      if (_key.getStartTime() <= getKey().getStartTime())
         return false;
      if (_key.getStartTime() >= time)
         return false;

      // filter by type if one is given, else by the material list; with neither, select all
      if (type > -1)
         return (_key.getTagType() == type);
      else if (mats.size() > 0)
      {
         // This branch is reached only with a negative type. mats must then be non-null, or
         // mats.size() throws. Codes are compared trimmed on both sides, and the first match ends
         // the scan.
         boolean has = false;
         for (int i = 0; i < mats.size(); i++)
         {
            if (_key.getMatCode().trim().equals(mats.get(i).trim()))
            {
               has = true;
               break;
            }
         }
         return has;
      }

      return true;
   }
}
