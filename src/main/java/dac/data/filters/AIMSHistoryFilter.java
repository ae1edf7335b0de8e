package dac.data.filters;

import dac.data.AIMSHistoryData;
import dac.data.AIMSHistoryKey;

public class AIMSHistoryFilter extends GenericFilter<AIMSHistoryKey, AIMSHistoryData>
{
   private static final long serialVersionUID = -7711125737260060836L;
   private long time;
   private String code;
   private String po;
   private String supplier;

   /**
    * Instantiates a new aims history filter.
    * 
    * @param key the key
    * @param data the data
    * @param where the where
    * @param size the size
    * @param time the time
    * @param code the code
    * @param po the po
    * @param supplier the supplier
    */
   public AIMSHistoryFilter(AIMSHistoryKey key, AIMSHistoryData data, String where, int size, long time, String code, String po,
            String supplier)
   {
      super(key, data, where, size);
      this.time = time;
      this.code = code;
      this.po = po;
      this.supplier = supplier;
   }

   /*
    * (non-Javadoc)
    * @see dac.data.filters.GenericFilter#satisfies(dac.data.Key, dac.data.Data)
    */
   @Override
   public boolean satisfies(AIMSHistoryKey _key, AIMSHistoryData _data)
   {
      // The time window excludes both ends: strictly after the filter key's date and strictly
      // before time.
      if (_key.getDate() <= getKey().getDate())
         return false;
      if (_key.getDate() >= time)
         return false;
      // Only the first non-null criterion applies, in the order code, po, supplier. A code makes
      // po and supplier ignored.
      if (code != null)
         return code.equals(_key.getMatCode().trim());
      if (po != null)
         return po.equals(_data.getPO().trim());
      if (supplier != null)
         return supplier.equals(_data.getSupplier().trim());
      return true;
   }
}
