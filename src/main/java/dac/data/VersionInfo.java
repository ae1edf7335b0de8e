/*
 * Serializable snapshot of a version string, a device state and a thread state, plus two static
 * helpers that parse a six-character version string. One helper reads a date from its first five
 * characters, the other a software type from its sixth.
 */
package dac.data;

import com.peldalin.gg.common.DeviceState;

import java.io.Serializable;

public class VersionInfo implements Serializable  {
	private static final long serialVersionUID = -9144657005376333841L;
	
	// threadState values
	public static final int NOT_INIT_YET = 1000;
	/**
	 * Thread-state codes start at 1000.
	 */
	public static final int DEAD_THREAD  = 1001;
	public static final int NONEXISTENT  = 1002;
	
	public String version;
	public DeviceState state;
	public int threadState;

	// Returns the date encoded in the version string in YYYYMMDD format
	public static int getDateYYYYMMDD( String version ) {
		// Null, empty or longer-than-six strings give 19920000; any other string needs at least
		// five characters, or charAt throws.
		if ( version == null )
			return 19920000;
		else if ( version.length() == 0 || version.length() > 6 )
			return 19920000;
		else {
			int year;
			char c = version.charAt(0);
			// getNumericValue maps a letter to 10 for 'a'/'A' upward, so 'A' gives 2001 and 'C'
			// gives 2003.
			if ( Character.isLetter(c) ) {
				int t = Character.getNumericValue(c);
				year = 2001 + (t-10);
			}
			else if ( Character.isDigit(c) ) {
				int t = Character.getNumericValue(c);
				// Digits 2 to 9 mean 1992 to 1999, while '0' and '1' mean 2000 and 2001.
				if ( t > 1 ) 
					year = 1990 + t;
				else
					year = 2000 + t;
			}
			else year = 1990;

			int month = (Character.getNumericValue(version.charAt(1)) * 10) +
						Character.getNumericValue(version.charAt(2));

			int day = (Character.getNumericValue(version.charAt(3)) * 10) +
					  Character.getNumericValue(version.charAt(4));

			// E.g. "905120": year 1999, month 05, day 12, giving (1999*100+5)*100+12 = 19990512.
			return ((year * 100) + month) * 100 + day;
				   
		}
	}
	
	public static int getSoftwareType( String version ) {
		if ( version == null )
			return 12;
		else if ( version.length() == 0 || version.length() > 6 )
			return 12;
		else {
			// Reads the sixth character, so a string of one to five characters throws; 'T' gives
			// 12 and any other character gives 4.
			char t = version.charAt(5);
			if ( t == 'T' )
				return 12;
			else
				return 4;
		}
	}
}
