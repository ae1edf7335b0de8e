/*
 * Extends a tag-and-blender-ids record with an ordered list of work-order strings, and writes its
 * own Java serialization in fixed widths. The stream holds a 20-byte tag, a blender count, one
 * short per id, a work-order count, and 20 bytes per work order; readObject must consume exactly
 * this order. getCopyValue gives a copy with its own lists.
 */
package dac.data;

import dac.util.Util;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Vector;

// ********************************************************************************************
// Special Report Per Line
// ********************************************************************************************
public class SpecialReportLineRecord extends TagBlendersRecord {
	
	private static final long serialVersionUID = -1592899260427633772L;
	public static final int MAX_ID = 2; 
	/**
	 * Byte width of the serialized tag.
	 */
	public static final int NAME_MAX = 20;
	
	private List<String> workorder = new Vector<String>();
	
	public void addWorkOrder( String s ) {
		this.workorder.add( s );
		return;
	}
	
	public void clearWorkOrder() {
		workorder.clear();
	}
	
	/**
	 * An out-of-range index, negative or too large, yields an empty string instead of throwing.
	 */
	public String getWorkOrder(int i) {
		if ( i < 0 ) return "";
		if ( i>= workorder.size() ) return "";
		return workorder.get(i);
	}
	
	public int getWorkOrderCount() { return workorder.size(); }
	
	private void writeObject(ObjectOutputStream os) throws IOException {
		// Pads the tag and writes only the first NAME_MAX bytes of its default-charset encoding,
		// so the tag field is always exactly 20 bytes.
		os.write( Util.pad(getTag(), NAME_MAX).getBytes(),0, NAME_MAX );
		os.writeInt( getBlenderSize() );
		for ( int i=0; i<getBlenderSize(); ++i ) {
			os.writeShort( getId(i));
		}
		os.writeInt( workorder.size() );
		for ( int i=0; i<workorder.size(); ++i ) {
			os.write( Util.pad(getWorkOrder(i), 20).getBytes() ,0, 20 );
		}
		return;
		
	}
	
	/**
	 * Must read fields in the same order and widths that writeObject produced.
	 */
	private void readObject(ObjectInputStream os) throws IOException {
		// Deserialisation skips the field initialiser, so the list is made here.
		workorder = new Vector<String>();
		byte[] buf = new byte[NAME_MAX];
		int idx = 0;
		os.readFully(buf,0,NAME_MAX);
		// idx is 0, so this skips nothing and the whole 20-byte buffer becomes the tag, padding
		// included; TagBlendersResultSet compares tags trimmed.
		os.skipBytes(idx);
		setTag( new String( buf,idx,NAME_MAX) ); 
		
		int nblender = os.readInt();
		for ( int i=0; i<nblender; ++i ) {
			// addId drops duplicate ids, so a stream that repeats an id yields fewer blenders than
			// its count says.
			addId( os.readShort() );
		}
		
		int nworkorder = os.readInt();
		// A negative count is rejected here; a count larger than the data still present ends in
		// readFully throwing EOFException.
		if ( nworkorder < 0 )
			throw new InvalidObjectException("Invalid work order count: " + nworkorder);
		buf = new byte[20];
		for ( int i=0; i<nworkorder; ++i ) {
			os.readFully( buf, 0, 20 );
			addWorkOrder( new String( buf, 0, 20) );
		}
		return; 
	}
	
	/* 
	 * This is called to return a copy of the Tag record.
	 */ 
	public SpecialReportLineRecord getCopyValue() 
	{
		// Writes into the new record's protected lists directly, so the ids keep their order; the
		// Strings and Shorts are immutable and can be shared.
		SpecialReportLineRecord line = new SpecialReportLineRecord();
		line.setTag( getTag() );
		for ( int i=0; i<getBlenderSize(); ++i ) {
			line.blenders.add(getId(i));
		}
		for ( int i=0; i<workorder.size(); ++i ) {
			line.workorder.add(workorder.get(i));
		}
		return line;
	}
}
