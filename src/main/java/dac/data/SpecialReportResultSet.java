/*
 * Record collection whose add, remove and snapshot operations each lock the list itself. getBytes
 * streams every record with writeObject, and getNext streams only the record after a given index.
 * Both work from a snapshot array, so writing to the stream happens outside the lock.
 */
package dac.data;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SpecialReportResultSet {
	
	protected final List<Record> records = new ArrayList<Record>();
	
	public void addRecord( Record record ) { 
		synchronized ( records ) {
			records.add(record); 
		}
	}
	
	public void deleteRecord(Record record ) {	
		synchronized ( records ) {
			records.remove( record );
		}
	}
	
	public Record[] getAllRecords() {
		synchronized ( records ) {
			// Copies into an array while holding the lock, so callers can iterate without holding
			// it.
			return records.toArray( new Record[]{});
		}
	}
	
	public void getBytes( ObjectOutputStream oos ) {
		try {
			for ( Record record : getAllRecords() ) {
				oos.writeObject(record );
			}
		}
		catch( IOException e ) {
			// Write failures are printed and swallowed, so callers cannot tell whether every
			// record reached the stream.
			System.err.println("(SpecialReportResultSet:getBytes):");
			e.printStackTrace();
		}
		return;
	}
	
	public void getNext( ObjectOutputStream oos, int current ) {
		Record[] all = getAllRecords();
		// Writes the record at current+1 or nothing: with 3 records, current 0 sends record 1,
		// current 1 sends record 2, and current 2, 5 or -1 sends nothing.
		if ( current<0 || current>=(all.length-1) ) return;
		
		try {
			oos.writeObject(all[current+1]);
		}
		catch( IOException e ) {
			System.err.println("(SpecialReportResultSet:getNext):");
			e.printStackTrace();
		}
		return;
		
	}
    public int getRecordCount() { return records.size(); }
}
