/*
 * Data record that keeps one message at a fixed 80 characters and serializes it as exactly 80
 * bytes.
 */
package dac.reports;

import dac.data.AbstractData;
import dac.data.Data;
import dac.util.Util;

import java.nio.ByteBuffer;

public class TempActivityData extends AbstractData
{
	private static final long serialVersionUID = -1315075744602520595L;
	
	public static final int VERSION = 0x2;
	public static final int MAX_MESSAGE = 80;
	public static final int length =  MAX_MESSAGE;
		
	private String message;
	
	public TempActivityData()
	{
		super (VERSION);
		
		setMessage("");
	}
	
	/**
	 * A message of exactly 80 characters is kept as it is; any other length goes through Util.pad
	 * with 80. A null message throws NullPointerException at length().
	 */
	public void setMessage(String message)
	{
		if (message.length() == MAX_MESSAGE)
			this.message = message;
		else
			this.message = Util.pad(message, MAX_MESSAGE);
	}
	
	public String getMessage()
	{
		return message;
	}
	
	@Override
	public void copyFrom (Data sample)
	{
		setMessage(((TempActivityData) sample).message);
		version = ((TempActivityData) sample).version;
	}
	
	@Override
	public ByteBuffer toBytes(ByteBuffer buffer) 	
	{
		// getBytes uses the platform default charset; exactly MAX_MESSAGE bytes are put, so the
		// written size equals length().
		byte[] buf = Util.pad(message, MAX_MESSAGE).getBytes();		
		buffer.put(buf, 0, MAX_MESSAGE);

		return buffer;
	}

	@Override
	public TempActivityData copy() 
	{
		TempActivityData data = new TempActivityData();
		data.copyFrom(this);
		
		return data;
	}

	@Override
	public int length() 
	{
		return length;
	}

	@Override
	public void fromBytes(ByteBuffer buffer)
	{
		setMessage(Data.makeString(buffer, MAX_MESSAGE));
	}
	
	public String toString()
	{
		return message;
	}
}
