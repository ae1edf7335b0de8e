/*
 * Carries the values of one report request in final fields, filled through a fluent Builder.
 * getBuilder returns an empty builder, and each withX call sets one value and returns that same
 * builder for chaining. build copies the builder's current values into a new instance. Any value
 * never set keeps its Java default: 0, false or null.
 */
package dac.reports;

public class ReportParameters
{
	public final long startDate;
	public final long stopDate;
	public final int reportCode;
	public final short tagCode;
	public final Filter filter;
	public final int[] retrievalTimes;
	public final boolean showPercent;
	public final int startTime; 
	public final int stopTime;
	public final boolean showTime;
	public final int numColumns;
	
	/**
	 * Reachable only through Builder.build, so every instance comes from a builder.
	 */
	private ReportParameters(Builder builder)
	{
		this.startDate = builder.startDate;
		this.stopDate = builder.stopDate;
		this.reportCode = builder.reportCode;
		this.tagCode = builder.tagCode;
		this.filter = builder.filter;
		this.retrievalTimes = builder.retrievalTimes;
		this.showPercent = builder.showPercent;
		this.startTime = builder.startTime;
		this.stopTime = builder.stopTime;
		this.showTime = builder.showTime;
		this.numColumns = builder.numColumns;
	}
	
	public static Builder getBuilder()
	{
		return new Builder();
	}
	
	public static final class Builder 
	{
		private long startDate;
		private long stopDate;
		private int reportCode;
		private short tagCode;
		private Filter filter;
		private int[] retrievalTimes;
		private boolean showPercent;
		private int startTime; 
		private int stopTime;
		private boolean showTime;
		private int numColumns;
		
		/**
		 * Private, so getBuilder is the only way to obtain a builder.
		 */
		private Builder()
		{
		}
		
		public Builder withStartDate(long startDate)
		{
			this.startDate = startDate;
			return this;
		}
		
		public Builder withStopDate(long stopDate)
		{
			this.stopDate = stopDate;
			return this;
		}
		
		public Builder withReportCode(int reportCode)
		{
			this.reportCode = reportCode;
			return this;
		}
		
		public Builder withTagCode(short tagCode)
		{
			this.tagCode = tagCode;
			return this;
		}
		
		public Builder withFilter(Filter filter)
		{
			this.filter = filter;
			return this;
		}
		
		public Builder withRetrievalTimes(int[] retrievalTimes)
		{
			this.retrievalTimes = retrievalTimes;
			return this;
		}
		
		public Builder withShowPercent(boolean showPercent)
		{
			this.showPercent = showPercent;
			return this;
		}
		
		public Builder withStartTime(int startTime) 
		{
			this.startTime = startTime;
			return this;
		}
		
		public Builder withStopTime(int stopTime)
		{
			this.stopTime = stopTime;
			return this;
		}
		
		public Builder withShowTime(boolean showTime)
		{
			this.showTime = showTime;
			return this;
		}
		
		public Builder withNumColumns(int numColumns)
		{
			this.numColumns = numColumns;
			return this;
		}
		
		/**
		 * A builder can be built more than once; each call creates a new instance from whatever
		 * values are set at that moment, including those set before earlier builds.
		 */
		public ReportParameters build()
		{
			return new ReportParameters(this);
		}
		
	}

}
