/*
 * Key holding one long date, serialized as 8 bytes, by which keys match and are ordered.
 */
package dac.reports;

import dac.data.AbstractKey;
import dac.data.Key;

import java.nio.ByteBuffer;
import java.util.Date;

public class TempActivityKey extends AbstractKey
{
	private static final long serialVersionUID = -2075914050695067621L;
	
	public static final int VERSION = 0x2;
	private static final int NB_DATE = 8;
	public static final int V2_LENGTH = NB_DATE;
	
	private long date;
	
	public TempActivityKey()
	{
		super (VERSION);
		
		this.date = 0;
	}
	
	public long getDate()
	{
		return date;
	}

	public void setDate (long date)
	{
		this.date = date;
	}
	
	@Override
	public void copyFrom (Key sample)
	{
		date = ((TempActivityKey) sample).date;
		version = ((TempActivityKey) sample).getVersion();
	}
	
	@Override
	public boolean matches(Key sample)
	{
		return (date == ((TempActivityKey) sample).date);
	}

	@Override
	public ByteBuffer toBytes(ByteBuffer buffer) 	
	{
		return buffer.putLong(date);
	}

	@Override
	public TempActivityKey copy() 
	{
		TempActivityKey key = new TempActivityKey();
		key.copyFrom(this);

		return key;
	}
	
	@Override
	public boolean isLessThan (Key sample)
	{
		// A sample of another type returns false here, while matches and copyFrom cast and would
		// throw ClassCastException.
		if (sample instanceof TempActivityKey)
			return (date < ((TempActivityKey) sample).date);
		else
			return false;
	}

	@Override
	public int length() 
	{
		return V2_LENGTH;
	}

	@Override
	public void fromBytes(ByteBuffer buffer)
	{
		// With fewer than 8 bytes left, the date and the buffer position stay unchanged.
		if (buffer.position()+length() > buffer.limit())	return;
		
		setDate(buffer.getLong());
	}

	public String toString()
	{
		// Date reads the value as milliseconds since the epoch and prints it in the default time
		// zone.
		return "[" + date + " (" + new Date(date) + ")"+ "]";
	}
}
