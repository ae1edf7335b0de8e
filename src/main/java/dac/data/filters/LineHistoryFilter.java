package dac.data.filters;

import dac.data.LineHistoryData;
import dac.data.LineHistoryKey;

/**
 * The Class LineHistoryFilter.
 * 
 */
public class LineHistoryFilter extends GenericFilter<LineHistoryKey, LineHistoryData>
{
   /** The beginning time to retrieve data. */
   protected long begin;
   /** The ending time to retrieve data. */
   protected long end;
   /** The Constant serialVersionUID. */
   private static final long serialVersionUID = 764746948460041825L;

   /**
    * Instantiates a new line history filter.
    * 
    * @param begin BEGIN
    * @param end END
    * @param size SIZE
    */
   public LineHistoryFilter(long begin, long end, int size)
   {
      // The SQL clause excludes both begin and end. satisfies keeps begin: with begin=100 and
      // end=200, a key at 100 passes satisfies and one at 200 does not.
      super(new LineHistoryKey(begin), new LineHistoryData(), "", size);
      this.begin = begin;
      this.end = end;
      where = "timestamp > " + begin + " AND timestamp < " + end;
   }

   @Override
   public boolean satisfies(LineHistoryKey _key, LineHistoryData _data)
   {
      return (_key.timestamp >= begin) && (_key.timestamp < end);
   }
}
