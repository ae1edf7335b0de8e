package dac.reports;

import dac.data.Key;

import java.nio.ByteBuffer;

/**
 * RdbIIReportKey is an RdbReportKey that also stores a start and a stop time.
 *
 */
public class RdbIIReportKey extends RdbReportKey
{
	private static final long	serialVersionUID		= -6905915934522901470L;
	static final int MAX_STARTTIME				= 8;
	static final int MAX_STOPTIME				= 8;

	protected long		startTime;
	protected long		stopTime;

	/**
	 * Copy all the attributes from the target Key
	 *
	 * @param keyIn an RdbIIReportKey
	 */
	public void copyFrom(Key keyIn)
	{
		super.copyFrom(keyIn);

		// keyIn must be an RdbIIReportKey, or these casts throw ClassCastException.
		startTime = ((RdbIIReportKey) keyIn).startTime;
		stopTime = ((RdbIIReportKey) keyIn).stopTime;
	}

	public RdbIIReportKey copy()
	{
		RdbIIReportKey newClone = new RdbIIReportKey();
		newClone.copyFrom(this);
		return newClone;
	}

	/**
	 * Requests number of bytes required to contain the key when writing it
	 * to the persistent storge.
	 *
	 */
	public int length()
	{
		// The two times follow the parent fields: 120 + 8 + 8 = 136 bytes.
		return super.length() + MAX_STARTTIME + MAX_STOPTIME;
	}

	/**
	 * Converts the fields of the instance into a ByteBuffer for the
	 * purpose of writing into the persistent storage, like file or disk.
	 *
	 * @param outBuf Place to write bytes to.
	 *
	 * @return The byte buffer written.
	 */
	public ByteBuffer toBytes(ByteBuffer outBuf)
	{
		super.toBytes(outBuf);

		// The order must match fromBytes: parent fields first, then start time and stop time.
		outBuf.putLong(startTime).putLong(stopTime);

		return outBuf;
	}

	/////////////////
	//GET functions//
	/////////////////
	/**
	 * Gets the start time.
	 *
	 * @return     The start time.
	 */
	public long getStartTime()
	{
		return startTime;
	}
	/**
	 * Gets the stop time.
	 *
	 * @return     The stop time.
	 */
	public long getStopTime()
	{
		return stopTime;
	}

	/////////////////
	//SET functions//
	/////////////////
	/**
	 * Sets the start time for this key.
	 *
	 * @param inStartTime The start time.
	 */
	public void setStartTime(long inStartTime)
	{
		startTime = inStartTime;
	}
	/**
	 * Sets the stop time for this key.
	 *
	 * @param inStopTime The stop time.
	 */
	public void setStopTime(long inStopTime)
	{
		stopTime = inStopTime;
	}

	//////////////////////////////
	//Data set accessor methods//
	//////////////////////////////
	/**
	 * Fills in the atributes of the key from the provided buffer according
	 * to the key's blueprint of toBytes\fromBytes.
	 *
	 * @param bb The buffer passed in.
	 */
	public void fromBytes(ByteBuffer bb)
	{
		// Needs at least length() bytes left. With fewer than 136 remaining, the key is
		// left unchanged.
		if (bb.position() + this.length() > bb.limit()) return;

		super.fromBytes(bb);
		setStartTime(bb.getLong());
		setStopTime(bb.getLong());
	}
}
