/*
 * Holds a description, password and phone string capped at 80, 8 and 40 characters. The strings
 * are stored unpadded and only padded on the way out, by the getters and by toBytes. Serialised as
 * three fixed-width blocks in the order desc, password, phone.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class GatewayData extends AbstractData {
	private static final long serialVersionUID = -7409699689605024946L;

	public static final int VERSION = 2;
	public static final int NUM_OF_FIELDS = 3;
	public static final int MAX_DESC = 80;
	public static final int MAX_PASSWORD = 8;
	public static final int MAX_PHONE = 40;

	/**
	 * 80 + 8 + 40 = 128 bytes, matching the three blocks toBytes writes.
	 */
	public static final int length = MAX_DESC + MAX_PASSWORD + MAX_PHONE;

	private String desc = "";
	private String password = "";
	private String phone = "";

	public GatewayData() {
		super(VERSION);
	}

	/**
	 * Copies through the padded getters, so the copy stores padded strings even when the source
	 * held short ones; another Data type throws ClassCastException.
	 */
	public void copyFrom(Data rhs) {
		setDesc(((GatewayData) rhs).getDesc());
		setPassword(((GatewayData) rhs).getPassword());
		setPhone(((GatewayData) rhs).getPhone());
		version = ((GatewayData) rhs).version;
	}

	public ByteBuffer toBytes(ByteBuffer buffer) {
		buffer.put(Util.padBytes(getDesc(), MAX_DESC));
		buffer.put(Util.padBytes(getPassword(), MAX_PASSWORD));
		buffer.put(Util.padBytes(getPhone(), MAX_PHONE));
		return buffer;
	}

	public final GatewayData copy() {
		GatewayData clone = new GatewayData();
		clone.copyFrom(this);
		return clone;
	}

	public final String getDesc() {
		return Util.pad(desc, MAX_DESC);
	}

	public final String getPassword() {
		return Util.pad(password, MAX_PASSWORD);
	}

	public final String getPhone() {
		return Util.pad(phone, MAX_PHONE);
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public void fromBytes(ByteBuffer buffer) {
		// Reads the blocks in the order toBytes writes them; the setters then cap each length.
		setDesc(Data.makeString(buffer, MAX_DESC));
		setPassword(Data.makeString(buffer, MAX_PASSWORD));
		setPhone(Data.makeString(buffer, MAX_PHONE));
	}

	/**
	 * A longer string is cut, so 100 characters keep the first 80; a shorter one is kept as is,
	 * with padding left to getDesc and toBytes; null throws NullPointerException. setPassword and
	 * setPhone follow the same rule.
	 */
	public void setDesc(String desc) {
		if (desc.length() <= MAX_DESC) {
			this.desc = desc;
		} else {
			this.desc = desc.substring(0, MAX_DESC);
		}
	}

	public void setPassword(String password) {
		if (password.length() <= MAX_PASSWORD) {
			this.password = password;
		} else {
			this.password = password.substring(0, MAX_PASSWORD);
		}
	}

	public void setPhone(String phone) {
		if (phone.length() <= MAX_PHONE) {
			this.phone = phone;
		} else {
			this.phone = phone.substring(0, MAX_PHONE);
		}
	}
}
