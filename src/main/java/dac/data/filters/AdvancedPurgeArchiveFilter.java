package dac.data.filters;

import dac.data.BlenderData;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;

public class AdvancedPurgeArchiveFilter extends GenericFilter<MaterialUsageKey, MaterialUsageData>
{
   private static final long serialVersionUID = 7515175418601085882L;
   private short queryWSBValue = 0;
   private String queryWorkOrderValue = null;
   private String queryOperatorValue = null;
   private String queryRecipeValue = null;

   /**
    * Instantiates a new advanced archive filter.
    * 
    * @param _key the kEY
    * @param _data the dATA
    * @param where the where
    * @param size the size
    * @param queryWSBValue the query wsb value
    * @param queryWorkOrderValue the query work order value
    * @param queryOperatorValue the query operator value
    * @param queryRecipeValue the query recipe value
    */
   public AdvancedPurgeArchiveFilter(MaterialUsageKey _key, MaterialUsageData _data, String where, int size,
            short queryWSBValue, String queryWorkOrderValue, String queryOperatorValue, String queryRecipeValue)
   {
      super(_key, _data, where, size);
      this.queryWSBValue = queryWSBValue;
      this.queryWorkOrderValue = queryWorkOrderValue;
      this.queryOperatorValue = queryOperatorValue;
      this.queryRecipeValue = queryRecipeValue;
   }

   /*
    * (non-Javadoc)
    * @see dac.data.filters.GenericFilter#satisfies(dac.data.Key, dac.data.Data)
    */
   @Override
   public boolean satisfies(MaterialUsageKey _key, MaterialUsageData _data)
   {
      // A record's key must come after the filter key, and it must start before the filter data's
      // stop time. Its own stop time must also be before that stop time.
      if (!_key.isGreaterThan(getKey()))
         return false;
      if (_key.getStartTime() >= getData().getStopTime())
         return false;
      if (_data.getStopTime() >= getData().getStopTime())
         return false;
      // Only ids 1 to 254 filter by WSB. A value of 0, a negative value or 255 and above means any
      // WSB.
      if (queryWSBValue > 0 && queryWSBValue < 255)
      {
         if (queryWSBValue != _key.getId())
         {
            return false;
         }
      }
      // Only the first non-null value among work order, operator and recipe is checked. Each
      // requires the matching tag type and a trimmed tag-value match.
      if (queryWorkOrderValue != null)
      {
         // tag type 3: work order
         if (_key.getTagType() != BlenderData.WORKORDER_TAG)
         {
            return false;
         }
         else
         {
            return queryWorkOrderValue.equals(_data.getTagValue().trim());
         }
      }
      else if (queryOperatorValue != null)
      {
         // tag type 2: operator
         if (_key.getTagType() != BlenderData.OPERATOR_TAG)
         {
            return false;
         }
         else
         {
            return queryOperatorValue.equals(_data.getTagValue().trim());
         }
      }
      else if (queryRecipeValue != null)
      {
         // tag type 1: recipe
         if (_key.getTagType() != BlenderData.RECIPE_TAG)
         {
            return false;
         }
         else
         {
            return queryRecipeValue.equals(_data.getTagValue().trim());
         }
      }
      else
         return true;
   }

}
