/*
 * Maps one general material to a MySQL table row, both by building the SQL text a caller runs and
 * by turning result rows back into key and data objects. The column order fixed in createTable is
 * relied on by getColumnName, getMaxColumn and the positional reads in processRecordData, so a
 * change to one needs the same change in the others. getQueryString reads the key, data and filter
 * held from construction, and which of them must be non-null depends on the method asked for.
 */
package dac.servers.mysql;

import com.peldalin.gg.common.MaterialType;

import dac.data.DatabaseMethod;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.filters.SQLFilter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class will represent the record mapping of a general material.
 */

class GeneralMaterialRecord implements MySQLRecord{

	/**
	 * The name of the table on the databases that will be created. 
	 */
	static final String TABLE_NAME = "GeneralMaterial";

	/**
	 * Current table layout version; getUpgradeString turns the older version 3 into the ALTER
	 * statement for this layout, and getMaxColumn reports the column count of each known version.
	 */
	static final int VERSION = 4;
	
	/**
	 * The material key for this record.
	 */
	private final GeneralMaterialKey key;

	/**
	 * The material data for this record.
	 */
	private final GeneralMaterialData data;

	/**
	 * Read only for GET_MULTIPLE_RECORDS; the two-argument constructor leaves it null, so asking
	 * such a record for that query throws a NullPointerException.
	 */
	private final SQLFilter filter;

	
	/**
	 * The constructor that will take a material key and a material data object.
	 * 
	 * @param key The GeneralMaterialKey object that will be used to compare common records.
	 * @param data The material data for this record.
	 */
	GeneralMaterialRecord(GeneralMaterialKey key, GeneralMaterialData data)
	{
		this(key, data, null);
	}

	/**
	 * The constructor that will take a material key, a material data object and an SQL filter.
	 * 
	 * @param key The GeneralMaterialKey object that will be used to compare common records.
	 * @param data The material data for this record.
	 * @param filter The SQL filter used when fetching multiple records.
	 */
	GeneralMaterialRecord(GeneralMaterialKey key, GeneralMaterialData data, SQLFilter filter)
	{
		this.key = key;
		this.data = data;
		this.filter = filter;
	}

	@Override
	public String createTable(){

		StringBuilder command = new StringBuilder(128);
		int i;

		command.append("CREATE TABLE ").append(TABLE_NAME).append('(');
		command.append("material VARCHAR (20) BINARY PRIMARY KEY");
		command.append(", description VARCHAR(80)");
		command.append(", type TINYINT");
		command.append(", quatity BIGINT");
		command.append(", stock_level INT");

		// Three suppliers of four columns each give columns 6 through 17, right after stock_level;
		// getColumnName and processRecordData count on this placement.
		for(i=1;i<=3;i++){
			command.append(", supplier").append(i).append(" VARCHAR (20)");
			command.append(", lead_time").append(i).append(" INT");
			command.append(", ship_time").append(i).append(" INT");
			command.append(", emergence_ship_time").append(i).append(" INT");
		}

		command.append(", notice INT");
		command.append(", average_usage_rate BIGINT");
		command.append(", normal_quantity BIGINT");
		command.append(", normal_price BIGINT");
		command.append(", best_quantity BIGINT");
		command.append(", best_price BIGINT");
		command.append(", min_quantity BIGINT");
		command.append(", min_price BIGINT");
		// auto holds one of the two strings false and true, so the write path puts the auto-order
		// value inside quotes to match one of them.
		command.append(", auto enum (\"false\", \"true\")");
		command.append(", acknowledge_late INT");
		command.append(", ship_late INT");
		command.append(", receive_late INT");
		// specific_gravity is column 30, the one column version 4 has over version 3, as
		// getUpgradeString shows.
		command.append(", specific_gravity INT NOT NULL"); 

		command.append(')');

		return(command.toString());
	}

	@Override
	public String getColumnName(int version, int column){

		String name = "";

		switch (column){

		case 1:{
			name = "material";
			break;
		}
		case 2:{
			name = "description";
			break;
		}
		case 3:{
			name = "type";
			break;
		}
		case 4:{
			name = "quatity";
			break;
		}
		case 5:{
			name = "stock_level";
			break;
		}
		case 18:{
			name = "notice";
			break;
		}
		case 19:{
			name = "average_usage_rate";
			break;
		}
		case 20:{
			name = "normal_quantity";
			break;
		}
		case 21:{
			name = "normal_price";
			break;
		}
		case 22:{
			name = "best_quantity";
			break;
		}
		case 23:{
			name = "best_price";
			break;
		}
		case 24:{
			name = "min_quantity";
			break;
		}
		case 25:{
			name = "min_price";
			break;
		}
		case 26:{
			name = "auto";
			break;
		}
		case 27:{
			name = "acknowledge_late";
			break;
		}
		case 28:{
			name = "ship_late";
			break;
		}
		case 29:{
			name = "receive_late";
			break;
		}
		case 30:{
			name = "specific_gravity";
			break;
		}
		default:{
			// Columns 6 to 17 form three blocks of four; the quotient picks the supplier number
			// and the remainder picks the field. For example, column 13 gives base (13-6)/4+1 = 2
			// and remainder 3, so emergence_ship_time2. Numbers outside every case return the
			// empty string.
			if((column >= 6) && (column <=17)){

				int base = ((column - 6)/4)+ 1;

				switch((column-6)%4){
				case 0:{
					name = "supplier" + base;
					break;
				}
				case 1:{
					name = "lead_time" + base;
					break;
				}
				case 2:{
					name = "ship_time" + base;
					break;
				}
				case 3:{
					name = "emergence_ship_time" + base;
					break;
				}
				}

			}
			break;
		}
		}

		return(name);
	}

	@Override
	public int getMaxColumn(int version) {

		// Version 3 tables lack specific_gravity, so they have 29 columns; any version other than
		// 3 or 4 reports 0.
		if(version == 3)
			return 29;
		else if(version == 4)
			return 30;
		else if(version == 4)
			return 30;
		
		return 0;
	}
	
	
	@Override
	public String getQueryString(DatabaseMethod method){
		
		String command = "SELECT * FROM ";
		String tempStr = "";
		int i;
		
		switch(method){
		// DELETE has no break: it swaps the SELECT prefix for DELETE FROM and falls into GET,
		// which appends the same WHERE on the trimmed, escaped material code.
		case DELETE:
			command = "DELETE FROM ";
		case GET:
			command += TABLE_NAME +" WHERE material = \"" + escape(key.getCode().trim()) + "\"";
			break;

		case UPDATE:
		case WRITE:
		case ADD:
			// UPDATE and WRITE fall through to here and use REPLACE, which in MySQL overwrites the
			// row with the same material key; only ADD uses INSERT, which fails on a duplicate
			// key. Values follow the createTable column order.
			if(method == DatabaseMethod.ADD)
				command = "INSERT " + TABLE_NAME;
			else
				command = "REPLACE " + TABLE_NAME;
			
			tempStr = command + " VALUES (\"" + escape(key.getCode().trim()) + "\",\"" + escape(data.getDesc().trim()) + "\","
			+ data.getType().getValue() + "," + data.getQoh() + "," + data.getMinStockLevel() +
			",";

			// Each supplier code is cut to at most its first 20 characters, the width of its
			// VARCHAR(20) column, before it is escaped; shorter codes pass through whole.
			for(i=0;i<3;i++)

				tempStr += "\""+ escape(data.getSupplier(i).substring(0, Math.min(20, data.getSupplier(i).length()))) + "\"," + data.getLeadTime(i) + "," +
				data.getShipTime(i) + "," + data.getEmergencyShipTime(i) + ",";

			command = tempStr;

			command += data.getAdvanceNotice() + "," +
			data.getAveUsageRate() + ","  +
			data.getNormalOrderQty() + "," + data.getNormalOrderQtyPrice() + "," + 
			data.getBestPriceQty() + "," + data.getBestPriceQtyPrice() + "," + data.getMinSupplierAcceptedQty() +
			"," + data.getMinSupplierAcceptedQtyPrice() + ",\"" + data.getAutoOrder() +
			"\"," + data.getAckLate() + "," + data.getShipLate() + "," + 
			data.getRecievedLate() + "," + (data.getSpecificGravity()) + ")";

			break;
		// Finds the material that follows the key's code: strictly greater, ordered by material,
		// one row. The BINARY column makes MySQL compare the codes byte by byte.
		case NEXT:
		case GET_NEXT:
			command += TABLE_NAME + " WHERE material > \"" + escape(key.getCode().trim()) +
			"\" ORDER BY material LIMIT 1" ;
			break;


		case FIRST:
			command +=  TABLE_NAME + " ORDER BY material LIMIT 1";
			break;
		case GET_RECORD_COUNT:
			command  = "SELECT COUNT(*) FROM " + TABLE_NAME;

			break;

		case GET_MULTIPLE_RECORDS:
			// A blank where clause drops the WHERE keyword so the statement still parses;
			// filter.getSize() caps the number of rows returned.
			if(filter.getWhereClaus().trim().equals("")){
				command += TABLE_NAME + " ORDER BY material LIMIT " + filter.getSize();
			} else {
				command += TABLE_NAME + " WHERE " + filter.getWhereClaus() + " ORDER BY material LIMIT " + filter.getSize();
			}

			break;

		}

		return command;
	}

	/**
	 * Escapes a value for use inside a double quoted MySQL string literal.
	 */
	private static String escape(Object value){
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
	public String getUpgradeString(int version) {
		
		String command = "";
		
		switch(version){
		case 3:{
			// Adds the one column version 4 has over version 3; any other version yields an empty
			// string, meaning no statement.
			command = "ALTER TABLE " + TABLE_NAME + " ADD specific_gravity INT NOT NULL;";
			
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
	public GeneralMaterialData processRecordData(ResultSet rs) throws SQLException{

		GeneralMaterialData result = new GeneralMaterialData();
		int i;
		
		result.setDesc(rs.getString("description"));
		// The type is stored as the byte from MaterialType.getValue and turned back into a
		// MaterialType here through MaterialType.valueOf.
		result.setType(MaterialType.valueOf(rs.getByte(3)));
		result.setQoh(rs.getLong(4));
		result.setMinStockLevel(rs.getInt(5));

		for(i=0;i<3;i++){
			result.setSupplier(rs.getString("supplier"+(i+1)),i);
			result.setLeadTime(rs.getInt("lead_time"+(i+1)),i);
			result.setShipTime(rs.getInt("ship_time"+(i+1)),i);
			result.setEmergencyShipTime(rs.getInt("emergence_ship_time"+(i+1)),i);
		}

		// From column 18 on, values are read by position, so they must stay in the order
		// createTable declares them.
		result.setAdvanceNotice(rs.getInt(18)); 
		result.setAveUsageRate(rs.getInt(19));
		result.setNormalOrderQty(rs.getLong(20)); 
		result.setNormalOrderQtyPrice(rs.getLong(21));
		result.setBestPriceQty(rs.getLong(22));
		result.setBestPriceQtyPrice(rs.getLong(23));
		result.setMinSupplierAcceptedQty(rs.getLong(24));
		result.setMinSupplierAcceptedQtyPrice(rs.getLong(25));
		result.setAutoOrder(rs.getBoolean("auto")); 
		result.setAckLate(rs.getInt(27));
		result.setShipLate(rs.getInt(28));
		result.setRecievedLate(rs.getInt(29)); 
		result.setSpecificGravity(rs.getInt(30));

		return(result);
	}

	@Override
	public GeneralMaterialKey processRecordKey(ResultSet rs) throws SQLException {
		GeneralMaterialKey result = new GeneralMaterialKey();
		
		result.setCode(rs.getString("material"));
		
		return(result);
	}
}
