package dac.servers.mysql;

import dac.data.DatabaseMethod;
import dac.data.FilterData;
import dac.data.FilterKey;
import dac.data.filters.SQLFilter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class will represent the record maping of a filter
 */
class FilterRecord implements MySQLRecord
{	
	/**
	 * The name of the table on the databases that will be created. 
	 */
	final static String TABLE_NAME = "Filter";
	
	/**
	 * The version of this table.
	 */
	final static int VERSION = 2;
	
	/**
	 * The filter key for this record.
	 */
	private FilterKey key;
	
	/**
	 * The filter data for this record.
	 */
	private FilterData data;
	
	private SQLFilter filter;

	/**
	 * The constructor that will take a filter key and a filter data object.
	 * 
	 * @param key The FilterKey object that will be used to compare common records.
	 * @param data The filter data for this record.
	 */
	FilterRecord(FilterKey key, FilterData data)
	{
		this(key, data, null);
	}
	
	/**
	 * The constructor that will take a filter key, a filter data object and an SQL filter.
	 * 
	 * @param key The FilterKey object that will be used to compare common records.
	 * @param data The filter data for this record.
	 * @param filter The SQL filter used when fetching multiple records.
	 */
	FilterRecord(FilterKey key, FilterData data, SQLFilter filter)
	{
		this.key = key;
		this.data = data;
		this.filter = filter;
	}
	
	/* (non-Javadoc)
	 * @see MySQLRecord#createTable()
	 */
	@Override
	public String createTable()
	{
		String command = "";
		String tempStr;

		command = "CREATE TABLE " + TABLE_NAME + "(filter VARCHAR(20) BINARY PRIMARY KEY, limitby INT, ";

		for(int i=0;i<9;i++)
		{
			tempStr ="field" + (i+1) + " SMALLINT, logical" + (i+1) + " INT, value" +
			(i+1) + " VARCHAR (20), connector" + (i+1) + " SMALLINT,";

			command +=tempStr;
		}

		command += "field10 SMALLINT, logical10 INT, value10 VARCHAR (20), connector10 SMALLINT)";

		return command;

	}

	/* (non-Javadoc)
	 * @see MySQLRecord#getColumnName(int, int)
	 */
	@Override
	public String getColumnName(int version, int column)
	{
		String name = "";

		switch(column)
		{
		case 1:
		{
			name = "filter";

			break;
		}      
		case 2:
		{
			name = "limitby";

			break;
		}
		default:
		{
			if((column>=3) && (column <= 42)){

				int base = ((column - 3) / 4) + 1;

				switch((column-3)%4){
				case 0:{
					name = "field" + base;
					break;
				}
				case 1:{
					name = "logical" + base;
					break;
				}
				case 2:{
					name = "value" + base;
					break;
				}
				case 3:{
					name = "connector" + base;
					break;
				}
				}

			}

			break;
		}

		}

		return name; 
	}
	

	@Override
	public int getMaxColumn(int version) {
		
		if (version == 2)
			return 42;
		
		return 0;
	}

	
	

	/* (non-Javadoc)
	 * @see MySQLRecord#getQueryString(dac.data.DatabaseMethod)
	 */
	@Override
	public String getQueryString(DatabaseMethod method)
	{
		String command = "SELECT * FROM ";
		String tempStr = "";
		int i;

		switch(method)
		{
		case DELETE:
			command = "DELETE FROM ";

		case GET:
			command += TABLE_NAME +" WHERE filter = \"" + escape(key.getName().trim())+ "\"";

			break;

		case UPDATE:
		case WRITE:
		case ADD:
			if(method == DatabaseMethod.ADD)
				command = "INSERT ";
			else
				command = "REPLACE ";
			
			tempStr = command + TABLE_NAME +" VALUES (\"" 
			+ escape(key.getName().trim()) + "\"," + data.getLimitBy() + ",";

			for(i=0;i<9;i++)
				tempStr += data.getField(i) + "," + data.getLogical(i)
				+ ",\"" + escape(data.getValue(i)) + "\"," + data.getConnector(i) + ",";

			tempStr += data.getField(9) + "," + data.getLogical(9) + ",\""
			+ escape(data.getValue(9)) + "\"," + data.getConnector(9) + ")";

			command = tempStr;

			break;
		case NEXT:
		case GET_NEXT:

			command += TABLE_NAME +" WHERE filter > \"" + escape(key.getName()) + "\" ORDER BY filter LIMIT 1" ;

			break;
		case FIRST:
			command += TABLE_NAME + " ORDER BY filter LIMIT 1";
			
			break;
			
		case GET_RECORD_COUNT:
			command  = "SELECT COUNT(*) FROM " + TABLE_NAME;
			
			break;
			
			
		case GET_MULTIPLE_RECORDS:
			if(filter.getWhereClaus().trim().isEmpty()){
				command += TABLE_NAME + " ORDER BY filter LIMIT " + filter.getSize();
			} else {
				command += TABLE_NAME + " WHERE " + filter.getWhereClaus() +
						" ORDER BY filter LIMIT " + filter.getSize();
			}
			
			break;

		}

		return command;
	}

	/**
	 * Escapes a value for use inside a double quoted MySQL string literal.
	 */
	private static String escape(Object value)
	{
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 8);
		for(int j = 0; j < text.length(); j++){
			char c = text.charAt(j);
			switch(c){
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\0': sb.append("\\0"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\u001A': sb.append("\\Z"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public int getVersion()
	{
		return(VERSION);
	}

	@Override
	public String getUpgradeString(int version)
	{
		return("");
	}
	
	/* (non-Javadoc)
	 * @see MySQLRecord#processRecordData(java.sql.ResultSet)
	 */
	@Override
	public FilterData processRecordData(ResultSet rs) throws SQLException{

		FilterData value = new FilterData();
		int i;

		value.setLimitBy(rs.getInt(2));

		for(i=0;i<10;i++){
			value.setField(rs.getShort((i*4)+3), i);
			value.setLogical(rs.getInt((i*4)+4), i);
			value.setValue(rs.getString("value"+(i+1)), i);
			value.setConnector(rs.getShort((i*4)+6), i);
		}

		return(value);
	}

	@Override
	public FilterKey processRecordKey(ResultSet rs) throws SQLException {
		FilterKey result = new FilterKey();
		
		result.setName(rs.getString("filter"));
		
		return(result);
	}
}
