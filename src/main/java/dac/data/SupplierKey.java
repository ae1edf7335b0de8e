package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Key by supplier code, which setCode always pads to MAX_CODE, 20 characters.
 */
public class SupplierKey extends AbstractKey {

	private static final long serialVersionUID = 7415338835254527514L;
	public final static int VERSION = 2;
	public final static int NUM_OF_FIELDS = 1;
	public final static int MAX_CODE = 20;
	public final static int V2_LENGTH = 20;
	
	private String code;
	
	public SupplierKey() {
		this("");
	}
	
	public SupplierKey(String code) {
		super(VERSION);
		setCode(code);
	}
	
	/**
	 * Copies only the code. The new key keeps the version its constructor set.
	 */
	public void copyFrom(Key key) {
		setCode(((SupplierKey) key).getCode());
	}
	
	public boolean matches(Key key) {
		// Compares trimmed codes, so "AB" matches "AB" padded to 20.
		return this.code.trim()
		.equals(((SupplierKey) key).getCode().trim());
	}
		
	public final SupplierKey copy() {
		SupplierKey key = new SupplierKey();
		key.copyFrom(this);
		return key;
	}

	public int length() {
		return V2_LENGTH;
	}

	/**
	 * Writes the padded 20-character code, cut to V2_LENGTH bytes.
	 */
	public ByteBuffer toBytes(ByteBuffer buffer) {
		
		buffer.put(Arrays.copyOf(getCode().getBytes(), V2_LENGTH));
		
		return buffer;
	}

	final public String getCode() { 
		return Util.pad(this.code, MAX_CODE); 
	}
	

	public boolean isLessThan(Key key) {
		boolean flag = false;
		if (key instanceof SupplierKey) {
			// Both sides are padded to 20, so the ordering is by padded text.
			flag = this.code.compareTo(((SupplierKey) key).getCode()) < 0;
		}
		return flag;
	}

	public void fromBytes(ByteBuffer buffer) {
		setCode(Key.makeString(buffer, MAX_CODE));
		
	}

	public void setCode(String code) { 
		this.code = Util.pad(code,MAX_CODE); 
	}

	/**
	 * This export function provides the implementation of export for the SupplierKey object.
	 * @param format	The export format
	 * @param sb	The string builder used for the export process.
	 */
	public void export(int format, StringBuilder sb) {
		Util.exportString(format, sb, getCode());
	}

	public String toString() {
		return getCode();
	}
	
}
