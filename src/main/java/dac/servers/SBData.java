/*
 * Holds a device's state, a timestamp, a total thruput, and twelve per-component thruputs with
 * their averages, as a version 2 record. copy makes a new instance and fills it through copyFrom,
 * which goes through the setters so their range rules apply. Component indexes outside 0..11 read
 * as 0, and writes to them are ignored.
 */
package dac.servers;

import com.peldalin.gg.common.DeviceState;

import dac.data.AbstractData;
import dac.data.Data;
import dac.util.Util;

import java.nio.ByteBuffer;

public class SBData extends AbstractData {

	private static final long serialVersionUID = 7323795829434989723L;

	public static final int VERSION = 2;

	public static final int NUM_OF_FIELDS = 28;

	public static final int length = 218;

	/**
	 * Sets the padded width that toString uses for the thruput value.
	 */
	public static final int LEN_THRUPUT = 11; 

    private DeviceState           state;
    private long                  timeStamp;
	private long                  thruput		= 0;
	/**
	 * Both component arrays have a fixed size of 12, which matches the index checks in the getters
	 * and setters.
	 */
	private long[]                componentThruput = new long[12];
	private long                  aveThruput;
	private long[]                aveComponentThruput = new long[12];
	
	public SBData() {
		super(VERSION);
	}
	
		/**
	 * Synchronize 'this' object with the sbData object.
	 */
	@Override
	public void copyFrom(Data sbData) {
        // Casts the argument to SBData, so any other Data type throws ClassCastException. Array
        // values are copied element by element into this object's own arrays.
        setState(((SBData)sbData).state);
        setTimeStamp(((SBData)sbData).timeStamp);
		setThruput(((SBData)sbData).thruput);
        for( int i = 0; i < 12; i++ ) {
            setComponentThruput(i,((SBData)sbData).componentThruput[i]);
        }
        setAveThruput(((SBData)sbData).aveThruput);
        for( int i = 0; i < 12; i++ ) {
            setAveComponentThruput(i,((SBData)sbData).aveComponentThruput[i]);
        }
		this.version = ((SBData)sbData).version;
	}
	
	/**
	 * Check if the two SBData objects have equal thruput.
	 */
	public boolean equals (Data sbData)
	{
		// Compares only the total thruput; the state, timestamp and component values are ignored.
		return getThruput() == ((SBData) sbData).getThruput();
	}

	/**
	 * Returns a copy of this SBData.
	 */
	@Override
	public final SBData copy() {
		SBData sbData = new SBData();
		sbData.copyFrom(this);
		return sbData;
	}
	
		/* (non-Javadoc)
     * @see dac.data.Data#length()
     */
    @Override
    public int length() {
        return length;
    }

	@Override
	public ByteBuffer toBytes(ByteBuffer sbDataBuf) {
		return sbDataBuf;
	}

	@Override
	public void fromBytes(ByteBuffer sbDataBuf) {
	}

	public long getAveThruput() {
		return aveThruput;
    }

    public DeviceState getState() { return state; }
    
    public long getTimeStamp() { return timeStamp; }

	public final long getThruput() {
		return thruput;
	}

    
    public long getAveComponentThruput( int i ) 
    { 
        // Out-of-range indexes return 0, so a caller cannot tell a bad index from a zero reading.
        if ( (i >= 0) && (i < 12) ) 
        { 
            return aveComponentThruput[i]; 
        }
        return 0; 
    }

    public long getComponentThruput(int component) 
    { 
        if ( (component >= 0) && (component < 12) ) 
        { 
             return componentThruput[component];
        }
        return 0; 
    }

	public void setAveComponentThruput( int component, long val ) {
		// Out-of-range indexes are ignored without any error.
		if ( (component < 0) || (component >= 12) ) {
			return;
		}
		aveComponentThruput[component] = val;
    }

    /**
     * @param aveThruput the aveThruput to set
     */
    public void setAveThruput(long aveThruput)
    {
        this.aveThruput = aveThruput;
    }


	public void setComponentThruput( int component, long val) {
		if ( (component < 0) || (component >= 12) ) {
			return;
		}
		componentThruput[component] = val;
	}

	public void setState(DeviceState state) { this.state = state; }
    
	public void setThruput(long val) {
		// Negative input is clamped, so -5 is stored as 0.
		if (val < 0) {
			thruput = 0;
		} else {
			thruput = val;
		}	
	}

	public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }

	@Override
	public String toString() {
		String str;
		// Shows only the total thruput, padded by Util.pad to LEN_THRUPUT (11) characters.
		str = Util.pad(Long.toString(getThruput()), LEN_THRUPUT, ' ', false);
		return str;
	}
}
