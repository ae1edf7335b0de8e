package dac.data.filters;

import dac.data.LayerHistoryData;
import dac.data.LayerHistoryKey;

/**
 * The Class LayerHistoryFilter.
 * 
 */
public class LayerHistoryFilter extends GenericFilter<LayerHistoryKey, LayerHistoryData>
{
   /** The line record number to retrieve all data under lineHistory for a given line record number. */
   protected long lineRecordNumber;
   /** The Constant serialVersionUID. */
   private static final long serialVersionUID = -6215854679780740275L;

   /**
    * Instantiates a new layer history filter.
    * 
    * @param lineRecordNumber the line record number
    * @param size SIZE
    */
   public LayerHistoryFilter(long lineRecordNumber, int size)
   {
      // The key is built with -1 as its second value, just before layer 0, since the Pds scan
      // starts after the key. The where clause is set after super because it needs
      // lineRecordNumber.
      super(new LayerHistoryKey(lineRecordNumber, -1), new LayerHistoryData(), "", size);
      this.lineRecordNumber = lineRecordNumber;
      where = "id = " + this.lineRecordNumber;
   }

   @Override
   public boolean satisfies(LayerHistoryKey _key, LayerHistoryData _data)
   {
      // Keeps only layers of the requested line record, matching the where clause's id test.
      return (_key.lineRecord == lineRecordNumber);
   }
}
