package dac.data;

public class TagBlendersResultSet extends SpecialReportResultSet {
	
	/* Merges TagBlendersRecord objects with the same tag; other records are ignored.
	 * @see dac.data.SpecialReportResultSet#addRecord(dac.data.Record)
	 */
	public void addRecord( Record record ) { 
		if ( record instanceof TagBlendersRecord ) {
			TagBlendersRecord ms = (TagBlendersRecord) record;
			int i = 0;
			for ( i=0; i<records.size(); ++i ) {
				TagBlendersRecord temp = (TagBlendersRecord) records.get(i);
				if ( temp.getTag().trim().equals((ms.getTag().trim()))) {
					// Only the first id of the incoming record is merged. A tag match on a record
					// with no ids throws here.
					temp.addId(ms.getId(0));
					break;
				}
			}
			// i reaches size only when the loop found no tag match.
			if ( i>=records.size() ) // if not found
				super.addRecord(record);
		}
		return; 
	}
}
