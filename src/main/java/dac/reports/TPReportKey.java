/*
 * Fixed-size report row key made of a short id, an average, a material usage and a short percent.
 * toBytes writes them and fromBytes reads them back in that order.
 */
package dac.reports;

import dac.data.AbstractKey;
import dac.data.Key;

import java.nio.ByteBuffer;

public class TPReportKey extends AbstractKey
{
	private static final long serialVersionUID = 1806177927745079733L;
	
	public static final int VERSION = 0x2;
	public static final int MAX_ID = 2;
	public static final int MAX_AVGTP = 8;
	public static final int MAX_USAGE = 8;
	public static final int MAX_PERCENT = 2;
	/**
	 * 2 + 8 + 8 + 2 = 20 bytes, the exact size toBytes writes and fromBytes reads.
	 */
	public static final int length = MAX_ID+MAX_AVGTP+MAX_USAGE+MAX_PERCENT; 

	private short id;
	private long avgTP;
	private long materialUsage;
	private short percent;
	
	public TPReportKey()
	{
		this((short)0);
	}
	
	public TPReportKey(short id)
	{
		super(VERSION);
		
		this.id = 0;
		avgTP = 0;
		materialUsage = 0;
		percent = 0;
		
		this.id = id;
	}
	
	@Override
	public void copyFrom(Key sample) 
	{
		// Casting throws ClassCastException if sample is another Key type.
		version = ((TPReportKey) sample).version;
		id = ((TPReportKey) sample).id;
		materialUsage = ((TPReportKey) sample).materialUsage;	
		avgTP = ((TPReportKey) sample).avgTP;
		percent = ((TPReportKey) sample).percent;
	}

	@Override
	public boolean matches(Key sample) 
	{
		// Keys match and order by id alone; the three figures are ignored, so rows with the same
		// id but other numbers still match.
		return (id == ((TPReportKey) sample).id);
	}

	@Override
	public int length() 
	{
		return length;
	}

	@Override
	public ByteBuffer toBytes(ByteBuffer buffer)
	{
		return buffer.putShort(id).putLong(avgTP).putLong(materialUsage).putShort(percent);
	}

	public final TPReportKey copy() 
	{
		TPReportKey sample = new TPReportKey();
		sample.copyFrom(this);

		return sample;
	}
	
	public final short getKey()
	{
		return id;
	}
	
	public final long getAvgTP()
	{
		return avgTP;
	}
	
	public final long getMaterialUsage()
	{
		return materialUsage;
	}
	
	public final short getPercent()
	{
		return percent;
	}
	
	public boolean isLessThan(Key sample) 
	{
		return (id < ((TPReportKey) sample).id);
	}
	
	@Override
	public void fromBytes(ByteBuffer buffer)
	{
		// With fewer than 20 bytes left, the key and the buffer position stay unchanged.
		if (buffer.position()+length > buffer.limit())	return;

		setKey(buffer.getShort());
		setAvgTP(buffer.getLong());
		setMaterialUsage(buffer.getLong());
		setPercent(buffer.getShort());
	}
	
	public void setKey(short id)
	{
		this.id = id;
	}
	
	public void setAvgTP(long avgTP)
	{
		this.avgTP = avgTP;
	}
	
	public void setMaterialUsage(long materialUsage)
	{
		this.materialUsage = materialUsage;
	}
	
	public void setPercent(short percent)
	{
		this.percent = percent;
	}
	
	public String toString()
	{
		return id + " " + avgTP + " " +  materialUsage + "  " + percent;
	}
}
