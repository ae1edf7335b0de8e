/*
 * Names the operations a database request can carry and groups those that change records.
 */
package dac.data;

public enum DatabaseMethod {
	ACTION,
	ADD,
	DELETE,
	FIRST,
	GET,
	NEXT,
	GET_NEXT,
	UPDATE,
	WRITE,
	GET_RECORD_COUNT,
	GET_MULTIPLE_RECORDS,
	GET_MULTIPLE_RECORDS_REVERSE,
	LAST,
	PREVIOUS,
	GET_PREVIOUS;
	
	public boolean isUpdate() {
		return 
			this == ADD 
		||  this == WRITE
		||  this == UPDATE;
	}
	
	/**
	 * Adds DELETE to the isUpdate set; reads and cursor moves give false.
	 */
	public boolean isModification() {
		return 
			this == ADD 
		||  this == WRITE
		||  this == UPDATE
		||  this == DELETE;
	}
}
