package dac.servers;

import dac.data.AbstractKey;
import dac.data.Key;
import dac.util.Util;

import java.nio.ByteBuffer;

/**
 * Key made of a single short id.
 */
public class SBKey extends AbstractKey {
	
	private static final long serialVersionUID = 5844348622485130537L;

	/**
	 * The version of the SBKey.
	 */
	public static final int VERSION = 2;

	/**
	 * Unique number of fields in SBKey.
	 */
	public static final int NUM_OF_FIELDS = 1;
	
	/**
	 * Max Id.
	 */
	public static final int MAX_ID = 2;

	/**
	 * Length of data in bytes.
	 */
	public static final int length = 2;
	
	
	/** Max length in ASCII of the field. */
	public final static int LEN_ID = 3;

	private short	id		= 0;

	/**
	 * Constructor.
	 */
	public SBKey() {
		this((short)0);
	}
	
	/**
	 * Constructor.
	 */
	public SBKey( short id) {
		super(VERSION);
		this.id		= id;
	}
	
	/**
	 * Synchronize 'this' object with the sbKey object.
	 */
	@Override
	public void copyFrom(Key sbKey){
		setId(((SBKey)sbKey).getId());
		version	= ((SBKey)sbKey).version;
	}

	/**
	 * Check if the two SBKey objects are equal.
	 */
	@Override
	public boolean matches(Key sbKey)
	{
		// Only id is compared; version plays no part in matching or ordering.
		return id == ((SBKey) sbKey).getId();
	}

	/**
	 * Returns a copy of this SBKey.
	 */
	@Override
	public final SBKey copy() {
		SBKey sbKey = new SBKey();
		sbKey.copyFrom(this);
		return sbKey;
	}

	@Override
	public int length() {
		return length;
	}
	
	@Override
	public ByteBuffer toBytes(ByteBuffer sbKeyBuf) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Get the ID for the SBKey.
	 */
	public final short getId() {
		return id;
	}
	
	/**
	 * Navigation is used to verify that the SBKey is in numeric order.
	 * 
	 */
	@Override
	public boolean isLessThan( Key sbKey)
	{
		// Ordering is strictly numeric on id, so equal ids are never less than each other.
		if( id < ((SBKey) sbKey).getId())
			return true;
			
		return false;
	}
	
	@Override
	public void fromBytes(ByteBuffer sbKeyBuf) {
	}

	/**
	 * Set the ID in the SBKey.
	 */
	public void setId(short id) {
		// Negative ids are stored as 0, so setId(-4) keeps 0.
		if( id < 0)
			this.id = 0;
		else
			this.id = id;
	}
	
	@Override
	public String toString() {
		String str;
		// Padded to LEN_ID (3) characters.
		str = Util.pad(Short.toString(getId()), LEN_ID, ' ', false);
		
		return str;
	}
}
