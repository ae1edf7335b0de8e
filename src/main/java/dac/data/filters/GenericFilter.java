package dac.data.filters;

import dac.data.Data;
import dac.data.Key;

import java.io.Serializable;

/**
 * The GenericFilter implements the data filter retrieving data from the database.
 * 
 */
public class GenericFilter<K extends Key, D extends Data> implements QueryFilter<K, D>, SQLFilter, Serializable
{
   /** The Constant serialVersionUID. */
   private static final long serialVersionUID = 6913546225874100580L;

   /**
    * Base filter. The key and data act as query bounds for subclasses, and the stored references
    * are kept as passed. The where clause and size serve the SQL side. Used alone, satisfies
    * accepts every record.
    */
   protected K key;

   protected D data;

   protected String where;

   protected int size;

   /**
    * Instantiates a new generic filter.
    * 
    * @param key KEY
    * @param data DATA
    * @param where where
    * @param size size
    */
   public GenericFilter(K key, D data, String where, int size)
   {
      this.key = key;
      this.data = data;
      this.where = where;
      this.size = size;
   }

   /**
    * Gets the data.
    * 
    * @return DATA
    */
   public D getData()
   {
      return data;
   }

   /**
    * Gets the key.
    * 
    * @return KEY
    */
   public K getKey()
   {
      return key;
   }

   /**
    * Satisfies.
    * 
    * @param _key KEY
    * @param _data DATA
    * @return true, if successful
    * @see dac.data.filters.QueryFilter#satisfies(dac.data.Key, dac.data.Data)
    */
   public boolean satisfies(K _key, D _data)
   {
      return true;
   }

   /**
    * Gets the where claus.
    * 
    * @return whereClaus
    * @see dac.data.filters.SQLFilter#getWhereClaus()
    */
   public String getWhereClaus()
   {
      return where;
   }

   /**
    * Gets the size.
    * 
    * @return size
    * @see dac.data.filters.SQLFilter#getSize()
    */
   public int getSize()
   {
      return size;
   }
}
