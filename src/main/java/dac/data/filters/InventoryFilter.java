package dac.data.filters;

import dac.data.InventoryData;
import dac.data.InventoryKey;

import java.util.List;

/**
 * The InventoryFilter acts as a DataQueryFilter and optimization filter. Only the records within the time range and, if material codes
 * are given, matching one of them are processed.
 * 
 */
public class InventoryFilter extends GenericFilter<InventoryKey, InventoryData>
{
   /** The Constant serialVersionUID. */
   private static final long serialVersionUID = 9036269729741227086L;
   /** The time. */
   private long time;
   /** The material code. */
   private List<String> matCodes = null;

   /**
    * Instantiates a new inventory filter.
    * 
    * @param _key KEY
    * @param _data DATA
    * @param _where where
    * @param _size size
    * @param time time
    * @param matCodes material code to filter
    */
   public InventoryFilter(InventoryKey _key, InventoryData _data, String _where, int _size, long time, List<String> matCodes)
   {
      super(_key, _data, _where, _size);
      this.time = time;
      this.matCodes = matCodes;
   }

   /**
    * Sets the key data.
    * 
    * @param _key KEY
    * @param _data DATA
    */
   public void setKeyData(InventoryKey _key, InventoryData _data)
   {
      // Replaces the bounds satisfies compares against, using copy() of each argument.
      key = _key.copy();
      data = _data.copy();
   }

   /**
    * Sets the where claus.
    * 
    * @param _where where
    */
   public void setWhereClaus(String _where)
   {
      where = _where;
   }

   /**
    * Satisfies.
    * 
    * @param _key KEY
    * @param _data DATA
    * @return true, if successful
    * @see dac.data.filters.GenericFilter#satisfies(dac.data.Key, dac.data.Data)
    */
   public boolean satisfies(InventoryKey _key, InventoryData _data)
   {
      // Open window: strictly after the filter key's time and strictly before time.
      if (_key.getTime() <= getKey().getTime())
         return false;
      if (_key.getTime() >= time)
         return false;
      // A null or empty list means no code filter. Otherwise the key must equal one listed code
      // after trimming both sides. A null entry throws NullPointerException.
      if (matCodes != null && matCodes.size() > 0)
      {
         for (String s : matCodes)
         {

            if (s.trim().equals(_key.getMatCode().trim()))
               return true;
         }
         return false;
      }
      return true;
   }
}
