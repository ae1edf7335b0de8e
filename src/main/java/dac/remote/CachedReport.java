package dac.remote;

import dac.data.Key;

import java.io.Serializable;

/**
 * Describes a cached report: the directory and file name of the report and the key type
 * of the records it holds.
 *
 *
 * @see Serializable
 */
public class CachedReport implements Serializable {

	/**
	 * CachedReport is sent over RMI, so this UID must match on both ends.
	 */
	private static final long serialVersionUID = -7268250806805073626L;  // serialization UID

	// these hold the directory name, the file name and the key type of the records in the report.
	private final String dir;
	/**
	 * The location fields and key type are fixed at construction; only total can change later.
	 */
	private final String fileName;
	private final Class<? extends Key> keyType;
	/**
	 * Stays 0 until setTotal is called, so 0 can mean either "empty" or "not set yet".
	 */
	private long total = 0;

	//Constructor that sets the report's directory name, file name and record type for the report.
	public CachedReport(String dir, String fileName, Class<? extends Key> keyType) {
		this.dir = dir;
		this.fileName = fileName;
		this.keyType = keyType;
	}

	//Sets the report's total.
	public void setTotal(long total) {
		this.total = total ;
	}
	//Returns the report's total.
	public long getTotal() {
		return total ;
	}

	//Returns the directory name where the report file is located.
	public String getDir() {
		return dir ;
	}
	//Returns the report file's name.
	public String getFileName() {
		return fileName ;
	}
	//Returns the record type that the report uses.
	public Class<? extends Key> getKeyType()  {
		return keyType ;
	}
}
