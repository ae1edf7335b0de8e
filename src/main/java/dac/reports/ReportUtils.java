package dac.reports;

import dac.util.Util;

import java.util.Calendar;

public final class ReportUtils 
{
	private ReportUtils()
	{
		// util class
	}
	
	/** Converts a calendar object into the retrieval tag that would be used
	 *  at that time. For example if there is a retrieval time at 6am, 9am then for
	 *  a time of 7am it would process to the 6am-9am range.
	 */
	public static String processRTTag(int[] retrievalTimes, Calendar calendar)
	{
		// retrievalTimes must be non-empty, in minutes since midnight and sorted ascending. An
		// empty array throws on the first index.
		int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60;
		minutes += calendar.get(Calendar.MINUTE);
		
		int index = 0;
		int start = 0;
		int stop = 0;
		
		do
		{
			// The last-index test must come first, because the next branch reads index + 1. For
			// example, with {360, 540}, 07:00 gives "06:00-09:00", and both 23:00 and 05:00 give
			// "09:00-06:00".
			if(minutes >= retrievalTimes[index] && index == (retrievalTimes.length - 1))
			{
				start = retrievalTimes[index];
				stop = retrievalTimes[0];
				break;
			}
			else if(minutes >= retrievalTimes[index] && minutes < retrievalTimes[index + 1])
			{
				start = retrievalTimes[index];
				stop = retrievalTimes[index + 1];
				break;
			}
			else if(minutes < retrievalTimes[index] && index == 0)
			{
				start = retrievalTimes[retrievalTimes.length - 1];
				stop = retrievalTimes[0];
				break;
			}
			
			index++;
		}
		while((index < retrievalTimes.length) && (index < 24 * 60));
		
		return Util.minutesToTime(start, 1).substring(0, 5) + "-" +
			   Util.minutesToTime(stop, 1).substring(0, 5);
	}
	
	/** Converts a calendar object into the day tag that would be used
	 *  at that time. For example if there is a retrieval time at 6am then for
	 *  a time of 5am on 2009-01-17 the tag would be "20090116", for a time of
	 *  6am or 7am it would be "20090117".
	 */
	public static String processDayTag(int[] retrievalTimes, int[] columnCodes, Calendar calendar)
	{
		int day, month, year;
		int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
				
		// columnCodes needs at least three entries.
		if((columnCodes[0] == ReportHeader.RETRIEVALTIME || columnCodes[1] == ReportHeader.RETRIEVALTIME ||
		    columnCodes[2] == ReportHeader.RETRIEVALTIME) && (retrievalTimes != null) && (retrievalTimes.length > 0) &&
   		    (minutes < retrievalTimes[0]))
		{
			// This modifies the caller's calendar. It steps back to midnight and then one day, so
			// times before the first retrieval belong to the previous day.
			calendar.add(Calendar.MINUTE, -minutes); 
			calendar.add(Calendar.DATE, -1);
		}

		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DATE);
			
		return String.format("%04d%02d%02d", year, month, day);
	}
	
	public static void addSubTotals(Rdb rdb) 
	{
		RdbReportKey key = new RdbReportKey();
		
		if (rdb.first(key, null)) 
		{
			// Keys hold three 20-character group fields: chars 0-20 total into index 0, 20-40 into
			// index 1 and 40-60 into index 2. Keys shorter than 60 characters throw.
			long subTotal[] = new long[3]; 
			String lastKey = key.getKey();
			
			subTotal[0] = key.getMaterialUsage();
			subTotal[1] = key.getMaterialUsage();
			subTotal[2] = key.getMaterialUsage();
			
			boolean low = false;
			boolean mid = false;
			boolean high = false;
			boolean count = false;
			
			while (rdb.next(key, null) != -1L) 
			{
				String thisKey = key.getKey();
				
				if (!thisKey.substring(40, 60).equals(lastKey.substring(40, 60))) 
				{
					// While subtotals are written, the key is pointed back at the previous record;
					// it is restored to thisKey further down.
					key.setKey(lastKey);
					count = true;
					rdb.writeSubTotal(2, subTotal[2], false);
					high = true;
					subTotal[2] = 0L;
				}
				
				// On a group change, inner subtotals are written before outer ones and then reset.
				// The current record's usage is added only after the reset, so it opens the new
				// group.
				if (!thisKey.substring(20, 40).equals(lastKey.substring(20, 40))) 
				{
					if (!count) 
					{
						key.setKey(lastKey);
						count = true;
					}
					
					if (subTotal[2] > 0 && !thisKey.substring(40, 60).trim().equals("")) 
					{
						rdb.writeSubTotal(2, subTotal[2], false);
						high = true;
					}
					
					rdb.writeSubTotal(1, subTotal[1], false);
					mid = true;
					subTotal[2] = 0L;
					subTotal[1] = 0L;
				}
				
				if (!thisKey.substring(0, 20).equals(lastKey.substring(0, 20))) 
				{
					if (!count) 
					{
						key.setKey(lastKey);
						count = true;
					}
					
					if (subTotal[2] > 0 && !thisKey.substring(40, 60).trim().equals("")) 
					{
						rdb.writeSubTotal(2, subTotal[2], false);
						high = true;
					}
					
					if (subTotal[1] > 0 && !thisKey.substring(20, 40).trim().equals("")) 
					{
						rdb.writeSubTotal(1, subTotal[1], false);
						mid = true;
					}
					
					rdb.writeSubTotal(0, subTotal[0], false);
					low = true;
					subTotal[2] = 0L;
					subTotal[1] = 0L;
					subTotal[0] = 0L;
				}
				
				
				if (count) 
				{
					key.setKey(thisKey);
					count = false;
				}
				
				lastKey = thisKey;
				subTotal[2] += key.getMaterialUsage();
				subTotal[1] += key.getMaterialUsage();
				subTotal[0] += key.getMaterialUsage();
			}
			
			// At the end, remaining subtotals are written with the final flag set to true.
			if (high && subTotal[2] != 0) rdb.writeSubTotal(2, subTotal[2], true);
			if (mid && subTotal[1] != 0) rdb.writeSubTotal(1, subTotal[1], true);
			if (low || subTotal[0] != 0) 
			{
				if (subTotal[2] != 0 && !lastKey.substring(40, 60).trim().equals("")) rdb.writeSubTotal(2, subTotal[2], true);
				if (subTotal[1] != 0 && !lastKey.substring(20, 40).trim().equals("")) rdb.writeSubTotal(1, subTotal[1], true);
				rdb.writeSubTotal(0, subTotal[0], true);
			}
		}
	}
}
