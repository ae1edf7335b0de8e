package dac.data;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Packages a Key with a Data object and adds some utility.
 * 
 *
 */
public class DataNode {
	private static final int DELETE_FLAG_LEN = 1;
    static final byte RECORDMRK[] = "RECORDMRK".getBytes(StandardCharsets.US_ASCII);
    /**
     * Each stored node is data, then key, then a 1-byte delete flag and the 9-byte "RECORDMRK"
     * mark, so the metadata adds 10 bytes.
     */
    static final int METADATA_LEN = DELETE_FLAG_LEN + RECORDMRK.length;
	
	/** data record used by this database */
	private Data data;

	/** key record used by this database */
	private Key key;
	
	/** value used to mark a record as deleted */
	private byte deleteFlag = 0;
	
	/** value used to mark a record as a record */
	private byte[] recordMark = new byte[RECORDMRK.length];
	
	/**
	 * construct a DataNode containing copies of the given Data and Key objects
	 * @param data the Data object used to initialize the copy
	 * @param key the Key object used to initialize the copy
	 */
	DataNode(Data data, Key key) {
		// The node holds the results of copy(), not the caller's objects.
		this.data = data.copy();
		this.key = key.copy();
	}
	
	public ByteBuffer getBytes() {
		// The buffer is sized for exactly one node, so a toBytes that writes more than length()
		// bytes overflows it.
		ByteBuffer dataBuffer = ByteBuffer.allocate(nodeLength());
		
		data.toBytes(dataBuffer);
		int dataLength = dataBuffer.position();
		// Catches a toBytes whose byte count differs from length(), which would otherwise shift
		// the key and metadata.
		if (dataLength != data.length()) {
			throw new RuntimeException("Node.getBytes(): dataBuffer.length=" + dataLength + ", dataLength=" + data.length());
		}
		
		// write the key
		key.toBytes(dataBuffer);
		int keyLength = dataBuffer.position() - dataLength;
		if (keyLength != key.length()) {
			throw new RuntimeException("Node.getBytes(): keyBuffer.length=" + keyLength + ", keyLength=" + key.length());
		}
		
		// write the delete flag
		dataBuffer.put(deleteFlag);
		
		// write the record mark
		dataBuffer.put(RECORDMRK);
		
		// set to read mode
		dataBuffer.flip();

		// Returned flipped, ready to be read from position 0.
		return dataBuffer;
	}
	
	void readData(Data data) {
		data.copyFrom(this.data);
	}
	
	void readKey(Key key) {
		key.copyFrom(this.key);
	}
	
	int keyLength() {
		return key.length();
	}
	
	int nodeLength() {
		return data.length() + key.length() + METADATA_LEN;
	}

	public void setBytes(ByteBuffer byteBuffer) {
		// Must read in the same order getBytes writes: data, key, delete flag, record mark.
		data.fromBytes(byteBuffer);
		key.fromBytes(byteBuffer);
		
		// read the delete flag
		deleteFlag = byteBuffer.get();
		
		// read the record mark
		byteBuffer.get(recordMark, 0, recordMark.length);
	}
	
	public void setData(Data data) {
		// Copies into the held object, so the caller keeps its own data object.
		this.data.copyFrom(data);
	}
	
	public void setKey(Key key) {
		this.key.copyFrom(key);
	}

}
