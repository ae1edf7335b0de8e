package dac.data;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Data records. The data in these records is not sorted.
 * 
 *
 */
public interface Data extends Serializable {
	/**
	 * the version number of this data record. These version numbers
	 * can be used to handle changes in records across releases
	 */
	int getVersion();
	
	/**
	 * set the version of this data record
	 * @param version
	 */
	void setVersion(int version);
	
	/**
	 * make this data object a copy of the given data object
	 * @param data the data source object to copy to this object
	 */
	public void copyFrom(Data data);
	
	/**
	 * create a copy of this object
	 * @return a copy of this object
	 */
	public Data copy();

	/**
	 * return the number of bytes required to store this object in a byte array
	 * @return number of bytes required to store this object
	 */
	public int length();
	
	/**
	 * convert this object to bytes
	 * @param buffer the buffer to store the bytes in
	 * @return the buffer
	 */
	public ByteBuffer toBytes(ByteBuffer buffer);
	
	/**
	 * restore this object from the given ByteBuffer
	 * @param buffer the buffer containing the bytes
	 */
	public void fromBytes(ByteBuffer buffer);
	
	/**
	 * export this object as a formatted string
	 * @param format the export format
	 * @param sb the StringBuilder to write the export to
	 */
	default void export(int format, StringBuilder sb) {
		// Types that do not override this cannot be exported.
		throw new UnsupportedOperationException();
	}
	
	/** utility to read bytes from buffer and make a String */
	static String makeString(ByteBuffer buffer, int nb) {
		// Reads nb bytes straight from the backing array, so the buffer must be array-backed. The
		// bytes are decoded with the platform default charset, and the position then moves past
		// all nb bytes.
		String str = new String(buffer.array(), buffer.position(), nb);
		buffer.position(buffer.position() + nb);
		return str;
	}
}
