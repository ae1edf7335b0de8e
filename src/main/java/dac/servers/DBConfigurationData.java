/*
 * Holds database connection settings (type, host, port, user name, password) and converts them to
 * and from a fixed 78-byte record. fromBytes and toBytes use the same field order, and the setters
 * cut strings to the field widths so each value fits its slot.
 */
package dac.servers;

import dac.data.AbstractData;
import dac.data.Data;
import dac.util.Util;

import java.nio.ByteBuffer;

/**
 * DBConfigurationData holds the information necessary to connect to a database.
 *
 */
public class DBConfigurationData extends AbstractData {
	private static final long serialVersionUID = 2778632824867599491L;
	public static final int VERSION = 2;
	public static final int NUM_OF_FIELDS = 3;
	public static final int MAX_IP = 30;
	public static final int MAX_USERNAME = 20;
	public static final int MAX_PASSWD = 20;
	public static final int MAX_PORT = 4;
	public static final int MAX_TYPE = 4;
	public static final int G2 = 0;
	public static final int MYSQL = 1;
	public static final int MSACCESS = 2;
	public static final String INVALID = "INVALID";

	/**
	 * 4 + 30 + 4 + 20 + 20 = 78 bytes; the two 4-byte fields are the ints written by putInt.
	 */
	public static final int length = MAX_TYPE + MAX_IP + MAX_PORT + MAX_USERNAME + MAX_PASSWD;

	/**
	 * The default 1 matches the MYSQL code; G2, MYSQL and MSACCESS are the type codes 0 to 2.
	 */
	private int databaseType = 1; // MYSQL
	private String ip;
	private int port;
	private String userName;
	private String password;

	public DBConfigurationData() {
		// Default version
		super(2);
		// Starts with the INVALID marker and the usual MySQL port 3306 until real settings are
		// loaded.
		setIP(INVALID);
		port = 3306;
		setUsername("");
		setPasswd("");
	}

	@Override
	public int length() {
		return length;
	}

	/**
	 * Reads the DBConfigurationData fields from a byte buffer.
	 */
	@Override
	public void fromBytes(ByteBuffer buffer) {
		setDatabaseType(buffer.getInt());
		// Each string field takes exactly its maximum width in the buffer, so reading must follow
		// the order toBytes writes.
		setIP(Data.makeString(buffer, MAX_IP));
		setPort(buffer.getInt());
		setUsername(Data.makeString(buffer, MAX_USERNAME));
		setPasswd(Data.makeString(buffer, MAX_PASSWD));
	}

	@Override
	public final DBConfigurationData copy() {
		final DBConfigurationData data = new DBConfigurationData();
		data.copyFrom(this);
		return data;
	}

	/**
	 * Copy the values in data into this DBConfigurationData.
	 *
	 * @param data :
	 *            the value to be copied
	 */
	@Override
	public void copyFrom(Data data) {
		// Throws ClassCastException if data is not a DBConfigurationData; the strings are copied
		// into new String objects.
		databaseType = ((DBConfigurationData) data).databaseType;
		ip = new String(((DBConfigurationData) data).ip);
		port = ((DBConfigurationData) data).port;
		userName = new String(((DBConfigurationData) data).userName);
		password = new String(((DBConfigurationData) data).password);
		version = ((DBConfigurationData) data).version;
	}

	public int getDatabaseType() {
		return databaseType;
	}

	public String getIP() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return userName;
	}

	public String getPasswd() {
		return password;
	}

	public void setDatabaseType(int databaseType) {
		this.databaseType = databaseType;
	}

	public void setIP(String ip) {
		// A 35-character address keeps its first 30 characters; a null argument throws
		// NullPointerException.
		if (ip.length() <= MAX_IP) {
			this.ip = ip;
		} else {
			this.ip = ip.substring(0, MAX_IP);
		}
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUsername(String userName) {
		if (userName.length() <= MAX_USERNAME) {
			this.userName = userName;
		} else {
			this.userName = userName.substring(0, MAX_USERNAME);
		}
	}

	public void setPasswd(String password) {
		if (password.length() <= MAX_PASSWD) {
			this.password = password;
		} else {
			this.password = password.substring(0, MAX_PASSWD);
		}
	}

	/**
	 * toBytes methods writes DBConfigurationData to a byte buffer.
	 */
	@Override
	public ByteBuffer toBytes(ByteBuffer buffer) {
		buffer.putInt(databaseType);
		// Util.padBytes brings each string to its field width so the record length stays fixed.
		buffer.put(Util.padBytes(ip, MAX_IP));
		buffer.putInt(port);
		buffer.put(Util.padBytes(userName, MAX_USERNAME));
		buffer.put(Util.padBytes(password, MAX_PASSWD));
		return buffer;

	}

	@Override
	public String toString() {
		return databaseType + ", " + ip + ", " + port + ", " + userName + ", " + password;
	}

}
