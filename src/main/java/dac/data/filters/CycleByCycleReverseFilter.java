/*
 * Inverts CycleByCycleFilter's window: a record passes when its time is at most the filter key's
 * time and at least the data's stop time, both inclusive.
 */
package dac.data.filters;

import dac.data.CycleByCycle;
import dac.data.GenericData;

public class CycleByCycleReverseFilter extends CycleByCycleFilter
{
   private static final long serialVersionUID = -4066600135387584389L;

   public CycleByCycleReverseFilter(CycleByCycle _key, GenericData _data, String where, int size)
   {
      super(_key, _data, where, size);
   }

   @Override
   public boolean satisfies(CycleByCycle _key, GenericData _data)
   {
      if (_key.getTime() > getKey().getTime())
         return false;
      if (_key.getTime() < getData().getStopTime())
         return false;
      return true;
   }
}
