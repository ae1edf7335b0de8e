/*
 * Holds the settings for one report run: start and stop times, a minute range, an uptime flag and
 * blender ids, all fixed at construction.
 */
package dac.reports;

import java.util.Arrays;

public final class TPReportInfo
{
	private boolean showUptime;
	private short[] blenderIds;
	private int fromMin;
	private int toMin;
	private long startTime;
	private long stopTime;
	
	public TPReportInfo (long startTime, long stopTime, short[] blenderIds, int fromMin, int toMin, boolean showUptime)
	{
		this.fromMin = fromMin;
		this.toMin = toMin;
		this.startTime = startTime;
		this.stopTime = stopTime;
		this.showUptime = showUptime;
		
		// The ids are copied, so later changes to the caller's array don't show here; null leaves
		// the field null.
		if (blenderIds != null)
		{
			this.blenderIds = new short[blenderIds.length];
			for (int i=0; i<blenderIds.length; i++)
				this.blenderIds[i] = blenderIds[i];
		}
	}
	
	public int getFromMin()
	{
		return fromMin;
	}
	
	public int getToMin()
	{
		return toMin;
	}
	
	public long getStartTime()
	{
		return startTime;
	}
	
	public long getStopTime()
	{
		return stopTime;
	}
	
	public boolean getShowUptime()
	{
		return showUptime;
	}
	
	/**
	 * Arrays.equals compares element by element; two nulls are equal.
	 */
	public boolean compareBlenderIds(short[] blenderIds)
	{
		return Arrays.equals(this.blenderIds, blenderIds);
	}
}
