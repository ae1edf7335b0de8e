/*
 * Maps layer history rows to a MySQL table whose primary key is the pair id and layer_id. The
 * columns array is the column list used by createTable, getColumnName and getMaxColumn, and
 * processRecordData reads the same positions, so all of these must change together. getQueryString
 * builds the SQL from the key, data and filter given at construction.
 */
package dac.servers.mysql;

import dac.data.DatabaseMethod;
import dac.data.LayerHistoryData;
import dac.data.LayerHistoryKey;
import dac.data.filters.SQLFilter;

import java.sql.ResultSet;
import java.sql.SQLException;

class LayerHistoryMapper implements MySQLRecord{
	
	final static String TABLE_NAME = "LayerHistory";
	static final int VERSION = 2;
	
	/**
	 * offset is written in backticks because it is a reserved word in MySQL; getColumnName strips
	 * them.
	 */
	private final static String[] columns = {
        "id", "layer_id", "mode", "state","voltage",
        "target_rate", "current_rate", "target_pct","current_pct", "layer_sg","`offset`"
      };
	
	private LayerHistoryKey key;
    private LayerHistoryData data;
    private SQLFilter filter;
    
    LayerHistoryMapper(LayerHistoryKey key, LayerHistoryData data, SQLFilter filter)
    {
      this.key    = key;
      this.data   = data;
      this.filter = filter;
    }
 
    @Override
    public String createTable(){
    	return("CREATE TABLE " + TABLE_NAME + " (" + 
    			columns[0] + " BIGINT NOT NULL," + 
    			columns[1] + " INT NOT NULL," + 
    			columns[2] + " INT NOT NULL," + 
    			columns[3] + " INT NOT NULL," + 
    			columns[4] + " FLOAT NOT NULL," + 
    			columns[5] + " FLOAT NOT NULL," + 
    			columns[6] + " FLOAT NOT NULL," + 
    			columns[7] + " FLOAT NOT NULL," + 
    			columns[8] + " FLOAT NOT NULL," + 
    			columns[9] + " FLOAT NOT NULL," + 
    			columns[10] + " FLOAT NOT NULL," +
    			"PRIMARY KEY (id, layer_id))");
    }

	@Override
	public String getUpgradeString(int version) {
		
		return("");
	}

	@Override
	public LayerHistoryKey processRecordKey(ResultSet rs) throws SQLException {
		
		LayerHistoryKey key = new LayerHistoryKey();
		
		// Only id becomes the key; layer_id is read into the data by processRecordData.
		key.lineRecord = rs.getInt(1);
		
		return(key);
	}

	@Override
	public LayerHistoryData processRecordData(ResultSet rs) throws SQLException {
		
		LayerHistoryData data = new LayerHistoryData();
		
		data.layer_id = rs.getInt(2);
		data.mode = rs.getInt(3);
		data.state = rs.getInt(4);
		data.voltage = rs.getFloat(5);
		data.targetRate = rs.getFloat(6);
		data.currentRate = rs.getFloat(7);
		data.targetPercent = rs.getFloat(8);
		data.currentPercent = rs.getFloat(9);
		data.layerSG = rs.getFloat(10);
		data.layerOffset = rs.getFloat(11);
		
		return(data);
	}

	@Override
	public String getQueryString(DatabaseMethod method){
		String command = "SELECT * FROM " + TABLE_NAME;
		
		switch(method){
		case FIRST:{
			command += " ORDER BY id LIMIT 1";
			
			break;
		}
		
		case DELETE:{
			// Matches on id alone, so every layer row sharing that id is removed.
			command = "DELETE FROM " + TABLE_NAME  + " WHERE id = " + key.lineRecord;
			
			break;
		}

		case GET:{
			
			// Needs both the key and the data, since a row is identified by id together with
			// layer_id.
			command += " WHERE id = " + key.lineRecord + " AND layer_id = " + data.layer_id;
			
			break;
		}
		case NEXT:
		case GET_NEXT:{
			
			// Moves to the smallest id greater than the key's id, taking that id's lowest layer_id
			// first.
			command += " WHERE id > " +   key.lineRecord + " ORDER BY id, layer_id LIMIT 1" ;
			
			break;
		}
		
		case GET_RECORD_COUNT:{
			command  = "SELECT COUNT(*) FROM " + TABLE_NAME;
			
			break;
		}
		
		case UPDATE:
		case WRITE:
		case ADD:{

			String tempStr = "";

			if(method == DatabaseMethod.ADD){
				command = "INSERT INTO ";
			} else {
				command = "REPLACE ";
			}
			
			tempStr = command + TABLE_NAME + " VALUES (";
			tempStr += key.lineRecord + "," ; 
			tempStr += data.layer_id + ",";
			tempStr += data.mode + ",";
			tempStr += data.state + ",";
			tempStr += data.voltage + ",";
			tempStr += data.targetRate + ",";
			tempStr += data.currentRate + ",";
			tempStr += data.targetPercent + ",";
			tempStr += data.currentPercent + ",";
			tempStr += data.layerSG + ",";
			tempStr += data.layerOffset + ")";

			command = tempStr;
			break;
		}
		
		case GET_MULTIPLE_RECORDS:{
			if(filter.getWhereClaus().length() > 0){
				command += " WHERE " + filter.getWhereClaus();
			}
			
			command += " ORDER BY id LIMIT " + filter.getSize();
			
			break;
		}
		}
		
		
		return(command);
	}

	@Override
	public int getVersion() {
		
		return(VERSION);
	}


	@Override
	public String getColumnName(int version, int column) {
		
		// column is 1-based, so 0 or any value above 11 throws ArrayIndexOutOfBoundsException.
		return(columns[column -1].replace("`", ""));
	}

	@Override
	public int getMaxColumn(int version) {
		
		// Returns 11 for any version, since the table has only one layout.
		return(columns.length);
	}
}
