package dac.data.filters;

/**
 * The SQLFilter is meant to be used in conjunction with a query of which to obtain key-value pairs. It implements the WHERE SQL clause
 * according to the properties of the filter.
 * 
 */
public interface SQLFilter
{
   /**
    * Gets the where claus.
    * 
    * @return WHERE
    */
   public String getWhereClaus();

   /**
    * Provides an estimate (or upper bound) of the number of records the filter will obtain once the query has been executed.
    * 
    * @return the estimation of the number of records a query will obtain when using this filter.
    */
   public int getSize();
}
