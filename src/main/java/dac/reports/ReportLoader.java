package dac.reports;

import dac.data.Data;
import dac.data.G2Record;
import dac.data.Key;

/**
 * Supplies the page writer with the records, the page header and the page footer for one report's
 * key and data types.
 */
public interface ReportLoader<K extends Key, D extends Data>
{
	/**
	 * Polymorphism - allows the implementor to do different things
	 * depending on the record.
	 */
	public TextPadRecord nextRecord(G2Record<K, D> current);
	
	/**
	 * Returns the next record to be placed on the page the ReportPageWriter is 
	 * currently writing to. Returns null if there are no more available records
	 * for this page.
	 */
	public TextPadRecord getNextRecord(G2Record<K, D> current);
	
	/**
	 * Returns the header record to be placed at the top of each page.
	 */
	public TextPadRecord getHeader();
	
	/**
	 * Returns the record to be placed at the bottom of each page.
	 */
	public TextPadRecord getFooter(int pageNumber);
	
	public G2Record<K, D> createRecord();
}
