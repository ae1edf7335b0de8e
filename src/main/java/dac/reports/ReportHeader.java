/*
 * Holds the details of one generated report: its date range, report code, tag and database codes,
 * running total, percent flag and access times. The constructor decides once whether the report is
 * complete, and it starts lastAccessed at the creation time; callers then update lastAccessed, the
 * times and the total through the setters. The static helpers pack and unpack cycle report codes,
 * with the report type in bits 16-23, the machine id in bits 8-15 and the totals mode in the low
 * byte.
 */
package dac.reports;

import dac.G2Constants;

public class ReportHeader
{	
	/**
	 * Report type codes; for cycle reports, CYCLE is the value stored in bits 16-23 of the report
	 * code.
	 */
	public final static int DUMP = 0;
	public final static int MU = 1;
	public final static int WORKORDER = 2;
	public final static int OPERATOR = 3;
	public final static int LINE = 4;
	public final static int LINERECIPE = 5;
	public final static int RECIPE = 6;
	public final static int WSB = 7;
	public final static int DAY = 8;
	public final static int RETRIEVALTIME = 9;
	public final static int CYCLE = 10;
		
	/**
	 * Low-byte values of a cycle report code: encodeCycleReportLimit writes 0 when isDiff is true
	 * and 1 otherwise.
	 */
	public final static int CYCLE_TOTALS_DIFF = 0;
	public final static int CYCLE_TOTALS_ABSOLUTE = 1;
		
	public final static int USER = 1;
	public final static int AUTO = 2;
		
	private boolean complete; 
	private short tagCode;
	private int databaseCode;
	private int reportCode;
	private long createdOn = System.currentTimeMillis();
	private long lastAccessed;
	private long total;
	private boolean showPercent;
	private long startDate;
	private long stopDate;
	private long startTime; 
	private long stopTime; 
	
	public ReportHeader(long startDate, long stopDate, int reportCode, short tagCode, int databaseCode, boolean showPercent)
	{
		// Field initializers run before this body, so createdOn is already the current time here;
		// a stopDate more than ONE_DAY in the past makes the report complete.
		complete = (stopDate + G2Constants.ONE_DAY) < createdOn;
		this.databaseCode = databaseCode;
		lastAccessed = createdOn;
		this.reportCode = reportCode;
		this.startDate = startDate;
		this.stopDate = stopDate;
		this.tagCode = tagCode;
		total = 0;
		this.showPercent = showPercent;
	}

	public boolean getComplete() 
	{
		return complete;
	}

	public int getDatabaseCode() 
	{
		return databaseCode;
	}

	public long getLastAccessed() 
	{
		return lastAccessed;
	}

	public int getReportCode() 
	{
		return reportCode;
	}

	public long getStartTime() 
	{
		return startTime;
	}

	public long getStopTime() 
	{
		return stopTime;
	}
	
	public long getStartDate() 
	{
		return startDate;
	}

	public long getStopDate() 
	{
		return stopDate;
	}
	
	public long getTagCode() 
	{
		return tagCode;
	}

	public long getTotal() 
	{
		return total;
	}

	public boolean getShowPercent() 
	{
		return showPercent;
	}

	public void setLastAccessed(long lastAccessed) 
	{
		this.lastAccessed = lastAccessed;
	}

	public void setStartTime(long startTime) 
	{
		this.startTime = startTime;
	}

	public void setStopTime(long stopTime) 
	{
		this.stopTime = stopTime;
	}
	
	public void setTotal(long total) 
	{
		this.total = total;
	}
	
	/**
	 * Determines if a given report code is a cycle report
	 */
	public static boolean isCycleReport(int reportCode)
	{
		// Only bits 16-23 are tested, so any bits above 23 are ignored.
		return ((reportCode >>> 16) & 0x00ff) == ReportHeader.CYCLE;
	}
	/**
	 * Returns the Machine ID encoded within a report code
	 */
	public static short getCycleReportMachineId(int reportCode)
	{
		// For example, code 0x0A0501 yields machine id 5.
		return (short)(reportCode >>> 8 & 0xff);
	}
	/**
	 * Determines whether the cycle report code indicates it should
	 * display the difference between the counter values, or the actual
	 * values themselves. 
	 */
	public static boolean getCycleReportShowDiffs(int reportCode)
	{
		// Any nonzero low byte counts as absolute totals, not only CYCLE_TOTALS_ABSOLUTE.
		return (((reportCode & 0xff) == CYCLE_TOTALS_DIFF));
	}
	
	public static int encodeCycleReportLimit(short machineId, boolean isDiff)
	{
		// Only the low 8 bits of machineId survive; for example, machineId 5 with isDiff false
		// gives 655360 | 1280 | 1 = 656641.
		return (ReportHeader.CYCLE << 16) | ((machineId & 0xff) << 8) | (isDiff ? 0 : 1);
	}
}
