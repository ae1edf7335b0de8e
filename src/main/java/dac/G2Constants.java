package dac;

/**
 * All System Wide constants should be added here.
 */
public class G2Constants {
	public final static String version = "5.3.57";
	public final static String RELEASE_DATE = "6 August 2026";
	/**
	 * ONE_DAY is a long while the other two are int; all three are milliseconds.
	 */
	public final static long ONE_DAY = 86400000;	// 24h = 86400 secounds or 86400000 milliseconds
	public final static int ONE_HOUR = 3600000;	// 1h = 3600 secounds or 3600000 milliseconds
	public final static int HALF_HOUR = 1800000;	// 30min = 1800 secounds or 1800000 milliseconds
}
