/*
 * Static helpers for a desktop app. It detects the operating system once at class load and loads
 * the window icon. It checks file names against Windows rules and keeps Swing list models sorted
 * by a key prefix or an id. It also handles counter rollover, computes blend percentages and
 * material amounts, formats times and packed timestamps for SQL comparison, pads fixed-width text,
 * parses CSV fields and exports record fields. The export methods append to a caller's
 * StringBuilder and use its emptiness to decide whether a separator comes first, so each record
 * must start from an empty builder.
 */
package dac.util;

import com.peldalin.gg.common.MaterialType;

import dac.awt.ListItem;

import java.awt.Image;
import java.awt.Window;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Objects;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.ListModel;

public final class Util {
	
	/**
	 * Format codes taken by the export methods; the fixed format pads numbers to the widths below
	 * and adds no separators, while the other three separate fields with a tab or comma.
	 */
	public static final int FORMAT_CSV = 0;
	public static final int FORMAT_FIXED = 1;
	public static final int FORMAT_QUOTE_CSV = 2;
	public static final int FORMAT_TAB = 3;
    
    // Field Lengths ---------------------------------------------------------
	private static final int BYTE_LEN = 4;
	/**
	 * Each width fits the longest decimal text of its type, such as "-32768" in 6 and
	 * "-2147483648" in 11, so fixed-format numbers are never cut; 7 fits "false".
	 */
	private static final int SHORT_LEN = 6;
	private static final int INT_LEN = 11;
	private static final int LONG_LEN = 20;
	private static final int BOOLEAN_LEN = 7;
    
	/**
	 * SQL expression that packs the row's time columns into one decimal number with the same digit
	 * layout as getSQLTime, so a single numeric comparison orders rows chronologically.
	 */
	private static final String timeExpr = "(year * 10000000000000 + month * 100000000000 + day * 1000000000 "
    		+ "+ hour * 10000000 + minute * 100000 + second * 1000 + millisecond)";
    
    private static final char TAB = '\t';
    private static final char QUOTE = '\"';
    private static final char COMMA = ',';
    private static final String G2_ICON_RESOURCE = "/icons/g2-app-icon.png";
    private static final int OS_TYPE_UNKNOWN = 0;
    private static final int OS_TYPE_WINDOWS = 1;
    private static final int OS_TYPE_OSX = 2;
    /**
     * Set only in the static initializer below and read by getOSName, isWindows and isOSX.
     */
    private static final String osName;
    private static final int osType;
    public static final String WINDOWS_INVALID_FILENAME_CHARS = "\\/:*?\"<>|";
    /**
     * Compared with the trimmed, upper-cased base name, so "con.txt" and "Nul" are rejected.
     */
    private static final String[] WINDOWS_RESERVED_NAMES = {
        "CON", "PRN", "AUX", "NUL",
        "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
        "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"
    };
    // Pre-built run of spaces used for fast padding
    private static final String SPACES = String.join("", Collections.nCopies(100, " "));

    static {
    	String osn = System.getProperty("os.name");
    	int ost = OS_TYPE_UNKNOWN;
        // On Windows the name gets an architecture suffix: " (x86)" when the ProgramFiles(x86)
        // variable is absent and " (x86_64)" when it is present.
        if (osn.contains("Windows")) {
        	ost = OS_TYPE_WINDOWS;
            if (System.getenv("ProgramFiles(x86)") == null)
                osn += " (x86)";
            else
            	osn += " (x86_64)";
        } else if (osn.contains("OS X")) {
        	ost = OS_TYPE_OSX;
        }
        osName = osn;
        osType = ost;
    }
    
    /**
     * Private so the class is used only through its static members.
     */
    private Util () {
    }

    /**
     * Does nothing for a null window, and leaves the window's icon unchanged when the image cannot
     * be loaded.
     */
    public static void applyG2Icon (Window window) {
        if (window == null) {
            return;
        }
        Image icon = getG2Icon();
        if (icon != null) {
            window.setIconImage(icon);
        }
    }

    public static Image getG2Icon () {
        try {
            // requireNonNull turns a missing resource into a NullPointerException, which the catch
            // below turns into a null result instead of an exception.
            return new ImageIcon(Objects.requireNonNull(Util.class.getResource(G2_ICON_RESOURCE))).getImage();
        } catch (RuntimeException e) {
            return null;
        }
    }
	
	public static String getOSName () {
		return osName;
	}
	
	public static boolean isWindows () {
		return osType == OS_TYPE_WINDOWS;
	}
	
	public static boolean isOSX () {
		return osType == OS_TYPE_OSX;
	}
    
    // Index of the first control or Windows-invalid character, or -1.
    public static int indexOfInvalidFileNameChar (String name) {
        // Null counts as having no bad character; invalidFileNameReason rejects null before it
        // calls this.
        if (name == null) {
            return -1;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Characters below 0x20 are control characters, so "a:b" returns 1 and a name holding
            // a tab is rejected too.
            if (c < 0x20 || WINDOWS_INVALID_FILENAME_CHARS.indexOf(c) >= 0) {
                return i;
            }
        }
        return -1;
    }

    // Windows compatibility check for file names; returns null if valid.
    public static String invalidFileNameReason (String name) {
        // Blank or whitespace-only names fail before any character check.
        if (name == null || name.trim().isEmpty()) {
            return "File name is empty.";
        }
        int invalidIndex = indexOfInvalidFileNameChar(name);
        if (invalidIndex >= 0) {
            return "File name contains invalid character '" + name.charAt(invalidIndex)
                + "'. Do not use: " + WINDOWS_INVALID_FILENAME_CHARS;
        }
        String base = name;
        // Only the last extension is removed, so "a.b.txt" is checked as base "a.b".
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
        } else if (dot == 0) {
            // A leading dot with no other dot, as in ".txt", would leave an empty base, so it is
            // rejected here.
            return "File name must not start with a period.";
        }
        // A base of spaces, as in "  .txt", counts as empty.
        if (base.trim().isEmpty()) {
            return "File name is empty.";
        }
        // Checked on the untrimmed base, so "name .txt" fails here before the reserved-name check.
        if (base.endsWith(" ") || base.endsWith(".")) {
            return "File name must not end with a space or period.";
        }
        String upper = base.trim().toUpperCase();
        for (String reserved : WINDOWS_RESERVED_NAMES) {
            if (upper.equals(reserved)) {
                return "File name \"" + base + "\" is reserved by Windows.";
            }
        }
        return null;
    }

    public static boolean isValidFileName (String name) {
        return invalidFileNameReason(name) == null;
    }
	
	/**
	 * Keeps the model ordered by the first dataIdLength characters, assuming it is already
	 * ordered. An entry with the same prefix is replaced, otherwise the new item goes before the
	 * first larger one or at the end. With length 2 and items "01a","03c", adding "02b" inserts at
	 * index 1 and "03x" replaces "03c". The model must be a DefaultListModel, and every string
	 * must be at least dataIdLength long or substring throws.
	 */
	public static void addItem (JList<String> list, String newItem, int dataIdLength) {
		DefaultListModel model = (DefaultListModel) list.getModel();
		int result;
		String comp = newItem.substring(0, dataIdLength);
		for (int i = 0; i < model.getSize(); i++) {
			result = (((String) model.get(i)).substring(0, dataIdLength)).compareTo(comp);
			if (result > 0) {
				model.add(i, newItem);
				return;
			} else if (result == 0) {
				model.set(i, newItem);
				return;
			}
		}
		model.add(model.getSize(), newItem);
	}
    
	/**
	 * Removes only the first entry starting with prefix; the done flag ends the loop right after
	 * the removal.
	 */
	public static void deleteItem (JList<String> list, String prefix) {
		boolean done = false;
        ListModel model = list.getModel();
        for (int i = 0; i < model.getSize() && !done; i++) {
            if (((String) model.getElementAt(i)).startsWith(prefix)) {
                ((DefaultListModel) model).remove(i);
                done = true;
            }
        }
	}

	/**
	 * Same ordered insert-or-replace as addItem, keyed by getId instead of a text prefix.
	 */
	public static void addListItem (JList<ListItem> list, ListItem newItem) {
		DefaultListModel model = (DefaultListModel) list.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			if (((ListItem) model.get(i)).getId() > newItem.getId()) {
				model.add(i, newItem);
				return;
			} else if (((ListItem) model.get(i)).getId() == newItem.getId()) {
				model.set(i, newItem);
				return;
			}
		}
		model.add(model.getSize(), newItem);
	}
	
	/**
	 * Difference between two 16-bit cycle counts. 10 after 4 gives 6, and equal counts give 0. A
	 * drop counts as rollover only when the two counts sum past 65536: 10 after 65530 gives 16.
	 * Otherwise it is a counter reset and the new count is the difference, so 3 after 100 gives 3,
	 * and 0 gives 1.
	 */
	public static int getBlenderCycleDiff (int thisCycle, int lastCycle) {
		int diff = 0;
		if (thisCycle > lastCycle)
			diff = thisCycle - lastCycle;
		else if (thisCycle < lastCycle) {
			// account for roll over
			if (thisCycle + lastCycle > 65536)
				diff = 65536 + thisCycle - lastCycle;
			else // reset
				diff = (thisCycle == 0) ? 1 : thisCycle;
		}
		return diff;
	}
	
	/**
	 * The same rule for a 32-bit usage counter: 5 after 0xFFFFFFFF gives 0x100000000 + 5 -
	 * 0xFFFFFFFF = 6. A reset returns thisUsage as is, so 0 gives 0 here, unlike the cycle
	 * version.
	 */
	public static long getMaterialUsageDiff (long thisUsage, long lastUsage) {
		long diff = 0;
		if (lastUsage < thisUsage)
			diff = thisUsage - lastUsage;
		else if (lastUsage > thisUsage) {
			// account for roll over
			if (thisUsage + lastUsage > 0x00000000FFFFFFFFL)
				diff = 0x0000000100000000L + thisUsage - lastUsage;
			else
				diff = thisUsage;
		}
		return diff;
	}

	/**
	 * Null and "0" both become "", so a zero tag and a missing tag read the same; " 12 " becomes
	 * "12".
	 */
	public static String normalizeLogTagValue (String tag) {
		if (tag == null) {
			return "";
		}
		String trimmed = tag.trim();
		return "0".equals(trimmed) ? "" : trimmed;
	}

	/**
	 * Empty, zero and non-numeric tags all give 0.
	 */
	public static int parseTagForDevice (String tag) {
		String normalized = normalizeLogTagValue(tag);
		if (normalized.isEmpty()) {
			return 0;
		}
		try {
			return Integer.parseInt(normalized);
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}
	
	/**
	 * Fills percent with fractions of the blend, indexed in step with quantity and type. Regrind,
	 * color and additive quantities are in thousandths and natural in hundredths. Regrind keeps
	 * its own fraction, and the other components share what is left, divided by 1 plus the color
	 * and additive total. With regrind 200, one natural and color 50: scaler = 0.8 / 1.05, natural
	 * gets 0.7619, color 0.0381, regrind 0.2, summing to 1. Entries of any other type are left
	 * unchanged.
	 */
	public static void getPercentOfComponent (int[] quantity, MaterialType[] type, double[] percent) {
		int i;
        double regrindDiff = 0;
		double naturalQuantity = 0;
		double colorAdditiveQuantity = 0;
		
		// calculate total amounts added (convert clrs and additives to float)
		for (i = 0; i < quantity.length; i++) {
			if (type[i] == MaterialType.REGRIND)
				regrindDiff += (quantity[i] / 1000.0);
			else if (type[i] == MaterialType.NATURAL)
				naturalQuantity += quantity[i] / 100.0;
			else if (type[i] == MaterialType.ADDITIVE || type[i] == MaterialType.COLOR)
				colorAdditiveQuantity += quantity[i] / 1000.0;
		}
		
		// Normal percent = quantity / (sum of all quantities)
		// but if components add to 100, then percent = quantity / 100.
		// percent of each component is then scaled to account for regrind.
		double normalizer = 1 + colorAdditiveQuantity;
		double normalRegrind = 1 - regrindDiff;
		double scaler = normalRegrind / normalizer;
		for (i = 0; i < quantity.length; i++) {
			if (type[i] == MaterialType.REGRIND) {
				percent[i] = quantity[i] / 1000.0;
				continue;
			} else if (type[i] == MaterialType.COLOR || type[i] == MaterialType.ADDITIVE)
				percent[i] = scaler * (quantity[i] / 1000.0);
			else if (type[i] == MaterialType.NATURAL) {
				// True when this natural holds the whole natural total, including a lone natural
				// of 0, where the ratio below would be 0/0; it then takes the full share.
				if (naturalQuantity == quantity[i] / 100.0) { // only natural added
					percent[i] = normalRegrind / normalizer;
				} else {
					percent[i] = ((quantity[i] / 100.0) / naturalQuantity) * scaler;
				}
			}
		}
		
	}
	
	/**
	 * Calculates the material toward amount of each material.
	 * The material toward algorithm is:
	 * - REGRIND 	= total * percent / percentShare / 1000
	 * - base		= (total - sum of all regrinds) * 1000
	 *                / (1000 + sum of additive and color percent / percentShare)
	 * - NATURAL	= base * (percent / percentShare) / sum of natural percent / percentShare
	 * - ADDITIVE	= base * percent / percentShare / 1000
	 * - COLOR		= base * percent / percentShare / 1000
	 * 
     *@param total
     *@param types
	 *@param percents
	 *@param percentShares
	 *@param materialTowards
	 */
	public static void calcMatTP (long total,
			MaterialType[] types,
			short[] percents,
			int[] percentShares,
			long[] materialTowards) {
		
		if (types == null || percents == null ||
				percentShares == null || materialTowards == null)
			return;
		
		// Outputs are cleared before the all-zero check, so all-zero percents leave every amount
		// at 0.
		Arrays.fill(materialTowards, 0);
		int i;
		for (i = 0; i < percents.length && percents[i] == 0; i++);
		if (i == percents.length)
			return;
	
		long remaining = total, regrindTotal;
		double nonNatTotal = 0.0;
		double natTotal = 0.0;
		double percret[];
	
		// The loops always run over 12 slots, so every array must have at least 12 entries,
		// whatever percents.length is.
		percret = new double[12];
		for (i = 0; i < 12; i++) {
			// A zero share is replaced by 1 in the caller's array, which avoids dividing by zero
			// here and in the second loop.
			if (percentShares[i] == 0)
				percentShares[i] = 1;
			if (types[i] == MaterialType.REGRIND) {
				// With total 10000, percent 200 and share 1, the regrind amount is round(10000 *
				// 200 / 1000) = 2000, taken off the remainder.
				regrindTotal = Math.round(total * 1.0 * percents[i] / percentShares[i] / 1000.0);
				materialTowards[i] = regrindTotal;
				remaining -= regrindTotal;
			} else if (types[i] == MaterialType.ADDITIVE || types[i] == MaterialType.COLOR) {
				nonNatTotal += (double)percents[i] / (double)percentShares[i];
			} else if (types[i] == MaterialType.NATURAL) {
				percret[i] = (double)percents[i] / (double)percentShares[i];
				natTotal += percret[i];
			}
		}
		// Scaled by 1000 so that dividing by 1000 plus the color and additive percents gives the
		// natural base. Continuing the example with color percent 50: 8000000 / 1050 = 7619.05, so
		// a lone natural gets 7619 and the color round(7619.05 * 50 / 1000) = 381, for 10000 in
		// all.
		remaining *= 1000;
		double natMatTotal = remaining / (1000.0 + nonNatTotal);
		for (i = 0; i < 12; i++) {
			if (types[i] == MaterialType.NATURAL)
				materialTowards[i] = Math.round(natMatTotal * percret[i] / natTotal);
			if (types[i] == MaterialType.ADDITIVE || types[i] == MaterialType.COLOR)
				materialTowards[i] = Math.round(natMatTotal * percents[i] / percentShares[i] / 1000.0);
		}
	}
	
	/**
	 * A year divisible by 100 is leap only when it is also divisible by 400, so 100 is not leap
	 * but 400 is.
	 */
	public static boolean isLeapYear (int yr) {
		return ((yr % 4 == 0) && !(yr % 100 == 0)) || (yr % 400 == 0);
	}
	
	/**
	 * timeFormat 0 selects the 12-hour form, where 780 gives "01:00 PM" and 0 gives "12:00 AM".
	 * Any other value gives 24-hour time followed by three spaces.
	 */
	public static String minutesToTime (int minutes, int timeFormat) {
		String clockTime;
		// Hours are not wrapped, so 1500 minutes gives hour 25.
		int hour = minutes / 60;
		int minute = minutes % 60;
		// 720 stays hour 12 with am false, giving "12:00 PM". The 24-hour form ends in three
		// spaces so both forms are eight characters wide.
		if (timeFormat == 0) {
			boolean am = hour >= 0 && hour < 12;
			if(hour > 12)
				hour = hour - 12;
			if(hour == 0)
				hour = 12;
			clockTime = String.format("%02d:%02d %cM", hour, minute, am ? 'A' : 'P');
		} else
			clockTime = String.format("%02d:%02d   ", hour, minute);
		return clockTime;
	}
	
	/**
	 * Cuts or right-fills with spaces: ("ab", 5) gives "ab   " and ("abcdef", 3) gives "abc".
	 * Shortfalls up to 100 use a slice of SPACES, and longer ones append spaces one at a time.
	 */
	public static String pad (String text, int length) {
		if (text.length() == length)
			return text;
		else if (text.length() > length)
			return text.substring(0, length);
		else {
			int deficit = length - text.length();
			if (deficit <= SPACES.length())
				return text + SPACES.substring(0, deficit);
			StringBuilder sb = new StringBuilder(text);
			for (int i = 0; i < deficit; i++)
				sb.append(' ');
			return sb.toString();
		}
	}
	
	/**
	 * The text padded or cut to length chars, as default-charset bytes cut to length bytes: a
	 * fixed-width record field that non-ASCII text under a multi-byte charset cannot outgrow.
	 */
	public static byte[] padBytes (String text, int length) {
		return Arrays.copyOf(pad(text, length).getBytes(), length);
	}

	public static String pad (int num, int length) {
		return pad (Integer.toString(num), length);
	}
	
	/**
	 * The Double.toString text is cut like any string, so 12345.678 at width 5 gives "12345".
	 */
	public static String pad (double num, int length) {
		return pad (Double.toString(num), length);
	}

	/**
	 * alignLeft puts the fill after the text and otherwise before it, so (7, 3, '0', false) gives
	 * "007". Only space fill can use the SPACES fast path.
	 */
	public static String pad (String text, int length, char symbol, boolean alignLeft) {
		if (text.length() == length)
			return text;
		else if (text.length() > length)
			return text.substring(0, length);
		else {
			int deficit = length - text.length();
			if (symbol == ' ' && deficit <= SPACES.length()) {
				if (alignLeft)
					return text + SPACES.substring(0, deficit);
				return SPACES.substring(0, deficit) + text;
			}
			StringBuilder sb = new StringBuilder(length);
			if (alignLeft)
				sb.append(text);
			for (int i = 0; i < deficit; i++)
				sb.append(symbol);
			if (!alignLeft)
				sb.append(text);
			return sb.toString().substring(0, length);
		}
	}

	public static String pad (int num, int length, char symbol, boolean alignLeft) {
		return pad(String.valueOf(num), length, symbol, alignLeft);
	}

	/**
	 * Milliseconds since local midnight of goalTime in the default time zone: 01:02:03.004 gives
	 * ((1 * 60 + 2) * 60 + 3) * 1000 + 4 = 3723004.
	 */
	public static long restOfDay (long goalTime) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(goalTime);
		return ((cal.get(Calendar.HOUR_OF_DAY) * 60L + cal.get(Calendar.MINUTE)) * 60L +
				cal.get(Calendar.SECOND)) * 1000L + cal.get(Calendar.MILLISECOND);
	}

	/**
	 * Packs local time as the decimal digits YYYYMMDDhhmmssSSS, matching timeExpr. One is added to
	 * the month because Calendar months start at 0.
	 */
	public static long getSQLTime (long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		return (((((cal.get(Calendar.YEAR) * 100L + (cal.get(Calendar.MONTH) + 1)) * 100) +
				cal.get(Calendar.DAY_OF_MONTH)) * 100L + cal.get(Calendar.HOUR_OF_DAY)) * 100 +
				cal.get(Calendar.MINUTE)) * 100 * 1000L + cal.get(Calendar.SECOND) * 1000 +
				cal.get(Calendar.MILLISECOND);
	}
	
	public static String getSQLTimeExpr (String operation, long millis) {
		// operation is placed as given between the column expression and the number, so ">="
		// yields "((...)>=<packed time>)".
		return "(" + timeExpr + operation + getSQLTime(millis) + ')';
	}
	
	/**
	 * Escapes backslash and double quote, so text stays inside a double-quoted string of a MySQL
	 * where clause: a"b becomes a\"b.
	 */
	public static String sqlEscape (String s) {
		// Backslashes are doubled first so the backslashes added before quotes are not doubled
		// again.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	/**
	 * Quotes only text holding a comma or a quote, so a"b becomes "a""b" and plain text is
	 * unchanged.
	 */
	public static String csvEscape (String s) {
		if (s.contains(",") || s.contains("\""))
			s = csvQuote(s);
		return s;
	}
	
	private static String csvQuote (String s) {
		return "\"" + s.replaceAll("\"", "\"\"") + "\"";
	}
	
	// returns 0 to n elements of a list of comma-separated-values
	// on separate calls and outputs the remainder after comma
	public static String csvGetField (StringBuilder valuesRef) {
		// Takes one field off the front of valuesRef and leaves valuesRef holding the rest after
		// that field's comma. When there is no comma, the whole text is the field and valuesRef is
		// emptied.
		int position = 0;
		String values = valuesRef.toString();
		StringBuilder sb = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		int nextComma = values.indexOf(',');
		if (nextComma > -1) {
			sb.setLength(0);
			sb2.setLength(0);
			sb.append(values, position, nextComma);
			position = nextComma + 1; //comma
			
			// For example: 'bob "jack" keith''s "book"'

		    if (sb.length() > 0) { // not empty
			    if (sb.charAt(0) != '\"') // not quoted
			    	sb2.append(sb.toString());
			    else { // skip comma
			    	// count number of leading quotes, note if odd number has distinct start
			    	int numSt = 1; // we know the first is a quote
			    	while (numSt < sb.length()) {
			    		if (sb.charAt(numSt) == '\"')
			    			numSt++;
			    		else
			    			break;
			    	}
			    	
			    	// if odd number of starting quotes, has distinct start
			    	// if so then must resume at next comma
			    	if (numSt % 2 == 1) {
			    		sb2.append(sb.toString()); // add beginning quote(s) and commas
			    		while (true) { // keep going until odd # of tail quotes
					    	int numEd = 0;
							// The loop stops before the leading quotes already counted in numSt,
							// so a field like "a" closes at once, while a lone " segment counts no
							// trailing quote and keeps joining.
							for (int i = sb.length() - 1; i > numSt - 1; i--) {
					    		if (sb.charAt(i) == '\"')
					    			numEd++;
					    		else
					    			break;
					    	}
					    	if (numEd % 2 == 1)
					    		break;
					    	nextComma = values.indexOf(',', position);
					    	// With no closing quote, the rest of the text joins this field, and
					    	// valuesRef ends up empty because nextComma is now -1.
					    	if (nextComma == -1) {
					    		sb2.append(',');
					    		sb2.append(values.substring(position));
					    		break;
					    	}
					    	sb.setLength(0);
					    	sb.append(values, position, nextComma);
					    	position = nextComma + 1;
					    	// Set to 0 so every trailing quote of a later segment counts toward
					    	// the closing run.
					    	numSt = 0; // later segments have no leading quotes to skip
							sb2.append(',');
							sb2.append(sb.toString());
			    		}
			    	} else
			    		sb2.append(sb.toString()); // even number of leading quotes, no distinct start
			    }
		    }
		} else {
			sb2.append(values);
		}
	    // sb is reused as the output buffer for the quote-collapsing pass.
	    sb.setLength(0);
	    int strLen = sb2.length();
	    valuesRef.setLength(0); // replaced by the remainder after the comma
	    if (nextComma > -1) {
	        valuesRef.append(values.substring(nextComma + 1));
	    }
	    // remove double quotes
		position = 0;
		// A run of n quotes becomes n/2 quotes, rounded down, and a lone quote is dropped. A field
		// of quotes only is a quoted field, so its closing quote goes too: `""` reads as empty.
		if (strLen > 0 && sb2.toString().replace("\"", "").isEmpty())
			strLen--;
		// Each quote run collapses to half its length, so a""b becomes a"b and the enclosing
		// quotes of "a,b" vanish; "\"\"\"\"" gives one quote.
		while (position < strLen) {
			if (sb2.charAt(position) == '\"') {
				int cnt = 1;
				position++;
				while (position < strLen && sb2.charAt(position) == '\"') {
					cnt++;
					if (cnt % 2 == 0)
						sb.append('\"');
					position++;
				}
			} else
				sb.append(sb2.charAt(position++));
		}
	    return sb.toString();
	}
	
	/**
	 * Fixed format pads or cuts to fixedLen with no separator. The tab and comma formats add a
	 * separator only when sb already holds text. Quote-CSV always quotes, plain CSV only when
	 * needed, and an unknown format appends nothing.
	 */
	private static void exportNumber (int exportFormat, StringBuilder sb, String x, int fixedLen) {
		switch (exportFormat) {
		case FORMAT_FIXED:
			sb.append(pad(x, fixedLen));
			break;
		case FORMAT_TAB:
			if (sb.length() != 0)
				sb.append(TAB);
			sb.append(x);
			break;
		case FORMAT_QUOTE_CSV:
			if (sb.length() != 0)
				sb.append(COMMA);
			sb.append(csvQuote(x));
			break;
		case FORMAT_CSV:
			if (sb.length() != 0)
				sb.append(COMMA);
			sb.append(csvEscape(x));
			break;
		}
	}

	public static void exportLong (int exportFormat, StringBuilder sb, long x) {
		exportNumber(exportFormat, sb, String.valueOf(x), LONG_LEN);
	}

	public static void exportInt (int exportFormat, StringBuilder sb, int x) {
		exportNumber(exportFormat, sb, String.valueOf(x), INT_LEN);
	}

	/**
	 * Takes an int like exportByte; only the fixed width differs from exportInt.
	 */
	public static void exportShort (int exportFormat, StringBuilder sb, int x) {
		exportNumber(exportFormat, sb, String.valueOf(x), SHORT_LEN);
	}

	public static void exportByte (int exportFormat, StringBuilder sb, int x) {
		exportNumber(exportFormat, sb, String.valueOf(x), BYTE_LEN);
	}

	public static void exportBoolean (int exportFormat, StringBuilder sb, boolean b) {
		exportNumber(exportFormat, sb, String.valueOf(b), BOOLEAN_LEN);
	}

	/**
	 * The fixed format appends the string untrimmed and unpadded, so its width is whatever the
	 * caller made it, for example with pad or padBytes; the other formats trim first.
	 */
	public static void exportString (int exportFormat, StringBuilder sb, String s) {
		switch (exportFormat) {
		case FORMAT_FIXED:
			sb.append(s);
			break;
		case FORMAT_TAB:
			if (sb.length() != 0)
				sb.append(TAB);
			sb.append(s.trim());
			break;
		case FORMAT_QUOTE_CSV:
			if (sb.length() != 0)
				sb.append(COMMA);
			sb.append(csvQuote(s.trim()));
			break;
		case FORMAT_CSV:
			if (sb.length() != 0)
				sb.append(COMMA);
			sb.append(csvEscape(s.trim()));
			break;
		}
	}
    
}
