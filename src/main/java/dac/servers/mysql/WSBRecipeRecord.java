/*
 * Maps a recipe, keyed by name, to and from a 53-column MySQL table. The table has recipe,
 * description, type, batch and number, then twelve groups of four columns named material, type,
 * setting and xt_setting with the group number appended. getQueryString builds SQL for each
 * DatabaseMethod from the key, data and optional filter, trimming and escaping text values.
 * processRecordData reads a row back, mostly by column name. createTable, getColumnName, the
 * VALUES loop and the read loop all walk groups 1 to 12 in the same order.
 */
package dac.servers.mysql;

import com.peldalin.gg.common.MaterialType;
import com.peldalin.gg.common.RecipeType;

import dac.data.DatabaseMethod;
import dac.data.WSBRecipeData;
import dac.data.WSBRecipeKey;
import dac.data.filters.SQLFilter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database record for WSB recipes.
 */
class WSBRecipeRecord implements MySQLRecord
{
	final static String TABLE_NAME = "WSBRecipe";
	final static int VERSION = 3;

	private final WSBRecipeKey key;
	private final WSBRecipeData data;
	/**
	 * Null from the two-argument constructor; only GET_MULTIPLE_RECORDS reads it.
	 */
	private final SQLFilter filter;

	WSBRecipeRecord(final WSBRecipeKey k, final WSBRecipeData d)
	{
		this(k, d, null);
	}

	WSBRecipeRecord(final WSBRecipeKey k, final WSBRecipeData d, final SQLFilter f)
	{
		key = k;
		data = d;
		filter = f;
	}

	/**
	 * @see MySQLRecord#createTable
	 */
	public String createTable()
	{
		final StringBuilder b = new StringBuilder(128);

		b.append("CREATE TABLE ").append(TABLE_NAME).append('(')
				.append("recipe VARCHAR (20) BINARY PRIMARY KEY")
				.append(", description VARCHAR(80)").append(", type TINYINT")
				.append(", batch INT").append(", number INT");

		// Group j takes columns 4j+2 through 4j+5, so group 1 starts at column 6 and group 12 ends
		// at column 53.
		for (int j = 1; j <= 12; ++j)
		{
			b.append(", material").append(j).append(" char (20)").append(", type").append(j).append(" TINYINT")
					.append(", setting").append(j).append(" SMALLINT")
					.append(", xt_setting").append(j).append(" SMALLINT");
		}

		b.append(')');

		return b.toString();
	}

	/**
	 * @see MySQLRecord#getColumnName(int, int)
	 */
	public String getColumnName(final int version, final int col)
	{
		String name = "";

		switch (col)
		{
		case 1:
		  name = "recipe";
			break;
		case 2:
		  name = "description";
			break;
		case 3:
		  name = "type";
			break;
		case 4:
		  name = "batch";
			break;
		case 5:
		  name = "number";
			break;
		default:
		  // For col 14 the group is (14-6)/4+1 = 3 and the position is (14-6)%4 = 0, giving
		  // material3. Col 53 gives group 12, position 3, xt_setting12. Numbers outside 1 to 53
		  // give an empty string, whatever the version.
		  if (col >= 6 && col <= 53)
		  {
		    final int j = (col - 6) / 4 + 1; // There are 4 entries per group.
		    switch ((col - 6) % 4) // Position within the group.
        {
        case 0:
          name = "material" + j;
          break;
        case 1:
          name = "type" + j;
          break;
        case 2:
          name = "setting" + j;
          break;
        case 3:
          name = "xt_setting" + j;
          break;
        }
		  }
		  break;
		}

		return name;
	}

	/**
	 * @see MySQLRecord#getMaxColumn
	 */
	public int getMaxColumn(final int version)
	{
		// Only version 3 has the 53-column layout; any other version gives 0.
		if (version == 3)
		{
			return 53;
		}

		return 0;
	}

	/**
	 * @see MySQLRecord#getQueryString
	 */
	public String getQueryString(final DatabaseMethod method)
	{
		String tempStr = "SELECT * FROM ";

		switch (method)
		{
		case GET:
			tempStr += TABLE_NAME + " WHERE recipe = \"" + escape(key.getName().trim()) + '"';
			break;

		case DELETE:
			tempStr = "DELETE FROM ";
			tempStr += TABLE_NAME + " WHERE recipe = \"" + escape(key.getName().trim()) + '"';
			break;

		case ADD:
		case UPDATE:
		case WRITE:
			// INSERT fails on an existing recipe name, whereas REPLACE overwrites the row with
			// that primary key.
			if (method == DatabaseMethod.ADD)
			{
				tempStr = "INSERT ";
			}
			else
			{
				tempStr = "REPLACE ";
			}
			tempStr += TABLE_NAME + " VALUES (\"" + escape(key.getName().trim()) + "\",\""
					+ escape(data.getDesc().trim()) + "\"," + data.getType().getValue() + "," + data.getBatch() + ","
					+ data.getNum();
			// Index j writes group j+1: the material code quoted and escaped, then type, setting
			// and xt_setting as bare numbers.
			for (int j = 0; j < 12; ++j)
			{
	      tempStr += ",\""
	          + escape(data.getMatCode(j).trim()) + "\""
	          + "," + data.getMatType(j).getValue()
	          + "," + data.getMatSet(j)
	          + "," + data.getXTSet(j);
			}
			tempStr += ')';
			break;

		case GET_NEXT:
		case NEXT:
			tempStr += TABLE_NAME + " WHERE recipe > \"" + escape(key.getName().trim())
					+ "\" ORDER BY recipe LIMIT 1";
			break;

		case FIRST:
			tempStr += TABLE_NAME + " ORDER BY recipe LIMIT 1";
			break;

		case GET_RECORD_COUNT:
			tempStr = "SELECT COUNT(*) FROM " + TABLE_NAME;
			break;

		case GET_MULTIPLE_RECORDS:
		{
			tempStr += TABLE_NAME;
			// A blank clause leaves out WHERE; otherwise the trimmed clause is used, and
			// filter.getSize() sets the LIMIT.
			if (filter.getWhereClaus().trim().length() != 0)
			{
				tempStr += " WHERE " + filter.getWhereClaus().trim();
			}
			tempStr += " ORDER BY recipe LIMIT " + filter.getSize();
		}
		}

		return tempStr;
	}

	/**
	 * Escapes a value for use inside a quoted MySQL string literal.
	 */
	private static String escape(final String s)
	{
		// A null argument becomes the text null. NUL, line feed, carriage return and control-Z
		// become backslash sequences, and a backslash or either quote gets a backslash in front.
		final String v = String.valueOf(s);
		final StringBuilder b = new StringBuilder(v.length() + 8);

		for (int i = 0; i < v.length(); ++i)
		{
			final char c = v.charAt(i);
			switch (c)
			{
			case '\0':
				b.append("\\0");
				break;
			case '\n':
				b.append("\\n");
				break;
			case '\r':
				b.append("\\r");
				break;
			case '\u001A':
				b.append("\\Z");
				break;
			case '\\':
			case '"':
			case '\'':
				b.append('\\').append(c);
				break;
			default:
				b.append(c);
			}
		}

		return b.toString();
	}

	/**
	 * @see MySQLRecord#getUpgradeString
	 */
	public String getUpgradeString(final int version)
	{
		return "";
	}

	/**
	 * @see MySQLRecord#getVersion
	 */
	public int getVersion()
	{
		return VERSION;
	}

	/**
	 * @see MySQLRecord#processRecordData
	 */
	public WSBRecipeData processRecordData(final ResultSet rs) throws SQLException
	{
		final WSBRecipeData d = new WSBRecipeData();

		d.setDesc(rs.getString("description"));
		d.setType(RecipeType.valueOf(rs.getByte(3)));
		d.setBatch(rs.getInt(4));
		d.setNum(rs.getInt(5));
		// Index j reads the columns suffixed j+1, mirroring the write loop in getQueryString.
		for (int j = 0; j < 12; ++j)
		{
		  d.setMatCode(rs.getString("material" + (j + 1)), j);
		  d.setMatType(MaterialType.valueOf(rs.getByte("type" + (j + 1))), j);
		  d.setMatSet(rs.getShort("setting" + (j + 1)), j);
		  d.setXTSet(rs.getShort("xt_setting" + (j + 1)), j);
		}

		return d;
	}

	/**
	 * @see MySQLRecord#processRecordKey
	 */
	public WSBRecipeKey processRecordKey(final ResultSet rs) throws SQLException
	{
		final WSBRecipeKey k = new WSBRecipeKey();

		k.setName(rs.getString("recipe"));

		return k;
	}

}
