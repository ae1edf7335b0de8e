package dac.data.filters;

import dac.data.Data;
import dac.data.Key;

/**
 * The QueryFilter is meant to be used in conjunction with a query of which to obtain key-value pairs. It filters out some of the data you
 * query.
 * 
 */
public interface QueryFilter<K extends Key, D extends Data>
{
   /**
    * Satisfies.
    * 
    * @param key the key
    * @param data the data
    * 
    * @return true, if successful
    */
   public boolean satisfies(K key, D data);
}
