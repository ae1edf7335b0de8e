/*
 * Accepts cycle records whose key time lies in the inclusive window from the filter key's time to
 * the filter data's stop time; with 100 and 200, times 100 and 200 both pass.
 */
package dac.data.filters;

import dac.data.CycleByCycle;
import dac.data.GenericData;

/**
 * The Class CycleByCycleFilter.
 * 
 */
public class CycleByCycleFilter extends GenericFilter<CycleByCycle, GenericData>
{
   /** The Constant serialVersionUID. */
   private static final long serialVersionUID = -8513513979104428418L;

   public CycleByCycleFilter(CycleByCycle _key, GenericData _data, String where, int size)
   {
      super(_key, _data, where, size);
   }

   @Override
   public boolean satisfies(CycleByCycle _key, GenericData _data)
   {
      if (_key.getTime() < getKey().getTime())
         return false;
      if (_key.getTime() > getData().getStopTime())
         return false;
      return true;
   }
}
