/*
 * Supplier record of four text fields and three int times, serialized in a fixed layout of padded
 * strings followed by 4-byte ints. The getters pad each text field to its maximum width, so
 * toBytes, copyFrom and export all see fixed-width text. The setters differ: desc and address are
 * stored padded, while supplier code and email are stored only truncated.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class SupplierData extends AbstractData {
	private static final long serialVersionUID = 6552350370906394901L;
	public final static int VERSION = 2;
	public final static int NUM_OF_FIELDS = 5;
	
	public final static int MAX_DESC = 80; 
	public final static int MAX_SUPPLIER_CODE = 40;
	public final static int MAX_EMAIL = 256;
	public final static int MAX_ADDRESS = 256;
	public final static int MAX_LEADTIME = 4;
	public final static int MAX_SHIPTIME = 4;
	public final static int MAX_EMERGENCY = 4;

	/**
	 * 80 + 40 + 256 + 256 + 4 + 4 + 4 = 644 bytes, covering the four text fields and the three
	 * ints written by toBytes.
	 */
	public final static int     length          = MAX_DESC + MAX_SUPPLIER_CODE + 
	                                              MAX_EMAIL + MAX_ADDRESS + 
	                                              MAX_LEADTIME + MAX_SHIPTIME + MAX_EMERGENCY;
	
	public final static int    LEN_LEADTIME     = 9;
	public final static int    LEN_SHIPTIME     = 9;
	public final static int    LEN_EMERGENCY    = 9;


	
	private String desc;
	private String supplierCode;
	private String email;
	private String address; 
	private int leadTime;
	private int shipTime;
	private int emergencyShipTime;
	
	/**
	 * Routing the empty strings through the setters keeps every text field non-null; desc and
	 * address start out already padded.
	 */
	public SupplierData() {
		super(VERSION);
		
		setDesc( 	 "");
		setSupplier("");
		setEmail(	 "");
		setAddress( "");
		
		leadTime   = 0;
		shipTime   = 0;
		emergencyShipTime = 0;
	}
	
	
	/**
	 * Reads through the getters, so the copy receives padded strings; also copies the version, and
	 * a non-SupplierData argument throws ClassCastException.
	 */
	public void copyFrom(Data data) {
		setDesc(					((SupplierData)  data).getDesc());
		setSupplier(			((SupplierData)  data).getSupplier());
		setEmail(				((SupplierData)  data).getEmail());
		setAddress(				((SupplierData)  data).getAddress());
		setLeadTime(			((SupplierData)  data).getLeadTime());
		setShipTime(			((SupplierData)  data).getShipTime());
		setEmergencyShipTime(	((SupplierData)  data).getEmergencyShipTime());
		setVersion(				((SupplierData)  data).getVersion());
	}

	/**
	 * The field order and widths must match fromBytes and the sum in length, or records written
	 * and read will not line up.
	 */
	public ByteBuffer toBytes(ByteBuffer buffer) {
	
		buffer.put(Util.padBytes(getDesc(),	 MAX_DESC));
		buffer.put(Util.padBytes(getSupplier(),	 MAX_SUPPLIER_CODE));
		buffer.put(Util.padBytes(getEmail(),			 MAX_EMAIL));
		buffer.put(Util.padBytes(getAddress(),		 MAX_ADDRESS));
		buffer.putInt( getLeadTime());
		buffer.putInt( getShipTime());
		buffer.putInt( getEmergencyShipTime());
		
		return buffer;
	}

	public final SupplierData copy() {
		SupplierData data = new SupplierData();
		data.copyFrom(this);
		return data;
	}

	/**
	 * Padding happens on every read, so callers get a fixed width however the field was stored.
	 */
	public final String getDesc() { 
		return Util.pad(this.desc,MAX_DESC); 
	}	

	public final String getSupplier() {
		return Util.pad(this.supplierCode,MAX_SUPPLIER_CODE);
	}
	public final String getEmail() {
		return Util.pad(this.email,MAX_EMAIL);
	}
	public final String getAddress() {
		return Util.pad(this.address,MAX_ADDRESS);
	}

	public final int getLeadTime()           { return this.leadTime;        }
	public final int getShipTime()           { return this.shipTime;        }
	public final int getEmergencyShipTime()  { return this.emergencyShipTime;      }

	public int length() {
		return length;
	}

	/**
	 * Each makeString call consumes the given number of bytes, then the three ints follow in the
	 * order toBytes wrote them.
	 */
	public void fromBytes(ByteBuffer buffer) {
		
		setDesc(Data.makeString(       buffer, 	MAX_DESC));
		setSupplier(Data.makeString(   buffer, 	MAX_SUPPLIER_CODE));
		setEmail(Data.makeString(      buffer, 	MAX_EMAIL));
		setAddress(Data.makeString(    buffer,	MAX_ADDRESS));
		setLeadTime(buffer.getInt());
		setShipTime(buffer.getInt());
		setEmergencyShipTime(buffer.getInt());
		}

	
	public void setLeadTime( int leadTime)             { this.leadTime = leadTime; }
	public void setShipTime( int shipTime)             { this.shipTime = shipTime; }
	public void setEmergencyShipTime( int emergencyShipTime)    { this.emergencyShipTime = emergencyShipTime;  }

	
	/**
	 * A string of exactly 80 characters is kept as is; any other is passed to Util.pad. A null
	 * argument throws NullPointerException from length().
	 */
	public void setDesc( String desc ) {
		if ( desc.length()==MAX_DESC )
			this.desc = desc;
		else
			this.desc = Util.pad(desc, MAX_DESC);
	}
	/**
	 * A code of up to 40 characters is stored unpadded; a longer one keeps only its first 40, e.g.
	 * 45 characters become the first 40.
	 */
	public void setSupplier(String  s) {
		if ( s.length()<=MAX_SUPPLIER_CODE )
			this.supplierCode = s;
		else
			this.supplierCode = s.substring(0, MAX_SUPPLIER_CODE);
	}
	public void setEmail(String s) {
		if ( s.length()<=MAX_EMAIL)
			this.email = s;
		else {
			this.email = s.substring(0, MAX_EMAIL);
		}
	}
	/**
	 * The stored address is the same 256-character string, a shorter one padded by Util.pad, or
	 * the first 256 characters of a longer one.
	 */
	public void setAddress(String address){
		if ( address.length()==MAX_ADDRESS )
			this.address = address;
		else if ( address.length()<MAX_ADDRESS)
			this.address = Util.pad(address, MAX_ADDRESS);
		else this.address = address.substring(0, MAX_ADDRESS);
	}

	/**
	 * This export function provides the implementation of export for the SupplierData object.
	 * @param format	The export format
	 * @param sb	The string builder used for the export process.
	 */
	public void export(int format, StringBuilder sb) {
		
		Util.exportString(format, sb, getDesc());
		Util.exportString(format, sb, getSupplier());
		Util.exportString(format, sb, getEmail());
		// Newlines in the address become the two characters "/n", so the exported text holds no
		// line breaks.
		Util.exportString(format, sb, getAddress().replace("\n", "/n"));
		Util.exportInt(format,sb,getLeadTime());
		Util.exportInt(format,sb,getShipTime());
		Util.exportInt(format,sb,getEmergencyShipTime());
	}
}
