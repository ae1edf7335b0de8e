/*
 * Turns a dash-separated certificate string into date, serial and numeric fields, and records the
 * outcome in result. The constructor runs decode once. decode strips the dashes, checks a
 * three-character checksum against the rest, reads a salt from the last payload character, undoes
 * a column interleave keyed by that salt, maps each character through a substitution table to a
 * digit, and parses fixed-width digit fields with range checks. getTimestamp then builds a local
 * time from the date fields. Each intermediate char array is zero-filled once it has been used.
 */
package dac.util;

import java.util.Arrays;
import java.util.Calendar;

public final class CertificateDecoder
{
    public final static int SUCCESS = 0;
    public final static int INVALID_DATA = 2;

    public final static int SET = 1;
    public final static int INCREMENT = 2;
    public final static int MASK = 3;

    /**
     * A character at index i of cipher decodes to the character at index i of plain. A character
     * that is not in cipher makes decrypt throw.
     */
    private final static String cipher = "ADNUZEBXWGLSVRPJFCTM";
    private final static String plain = "01234567890123456789";
    /**
     * This is set once by the constructor, to either SUCCESS or INVALID_DATA.
     */
    public final int result;

    public int year;
    public int month;
    public int day;
    public int hour;
    public int min;
    public int sec;
    public int milli;

    public int serial;
    public int key;
    public int register;
    public int sim;
    public int value;

    private int salt;
    private static final boolean DEBUG = false;

    public CertificateDecoder(String s)
    {
        result = decode(s);
    }

    /** Returns the timestamp of the decoded certificate data in the default time zone.
     *
     * @return timestamp in milliseconds. */
    public long getTimestamp()
    {
        Calendar c = Calendar.getInstance();
        c.clear();
        // month is zero-based like Calendar's months, which decode enforces with its 0..11 range.
        // clear() zeroes milliseconds and milli is never applied, so the result has whole-second
        // precision.
        c.set(year, month, day, hour, min, sec);
        return c.getTimeInMillis();
    }

    private final int parseField(char[] data, int offset, int len, String name, int lower, int upper)
    {
        // The range is inclusive. NumberFormatException is a subclass of IllegalArgumentException,
        // so decode's handlers return INVALID_DATA for a bad number and for an out-of-range one
        // alike.
        int value = Integer.parseInt(String.valueOf(data, offset, len));
        if ((value < lower) || (value > upper))
        {
            throw new IllegalArgumentException();
        }

        return value;
    }

    private int decode(String src)
    {
        // Strip -'s out
        src = src.replaceAll("-", "");
        char[] cert = src.toCharArray();

        // Split off checksum
        int len = cert.length;
        // The last three characters are the checksum. Input shorter than three characters throws
        // here, outside the try blocks, so the exception leaves the constructor.
        char[] enc = Arrays.copyOfRange(cert, 0, len - 3);
        char[] csum = Arrays.copyOfRange(cert, len - 3, len);
        Arrays.fill(cert, (char) 0);

        try
        {
            // verify checksum
            int checkSum = 100 * Character.getNumericValue(decrypt(csum[0]))
                    + 10 * Character.getNumericValue(decrypt(csum[1]))
                    + Character.getNumericValue(decrypt(csum[2]));

            if ((int) calcCheckSum(enc) != checkSum)
            {
                return INVALID_DATA;
            }

            // Obtain the SALT
            salt = Character.getNumericValue(decrypt(enc[enc.length - 1]));
        }
        catch (Exception e)
        {
            return INVALID_DATA;
        }

        int cnt = 0;
        char[] certData = new char[enc.length - 1];
        // Encoded characters fill columns of stride salt, starting with the highest column.
        // Example with salt 3 and seven slots: slots 2 and 5 are filled first, then 1 and 4, then
        // 0, 3 and 6. The salt character itself is never copied, because certData is one shorter
        // than enc.
        for (int i = salt - 1; i >= 0; i--)
        {
            for (int j = i; j < certData.length; j += salt)
            {
                certData[j] = enc[cnt];
                cnt++;
            }
        }
        Arrays.fill(enc, (char) 0);

        char[] values = new char[certData.length];
        try
        {
            for (int i = 0; i < values.length; i++)
            {
                // Upper-casing lets lowercase certificates decode the same way.
                values[i] = decrypt(Character.toUpperCase(certData[i]));
            }
        }
        catch (Exception e)
        {
            return INVALID_DATA;
        }
        Arrays.fill(certData, (char) 0);

        try
        {
            // Time
            this.year = parseField(values, 0, 4, "Year: ", 2000, 2040);
            this.month = parseField(values, 4, 2, "Month: ", 0, 11);
            this.day = parseField(values, 6, 2, "Day: ", 0, 31);
            this.hour = parseField(values, 8, 2, "Hour: ", 0, 23);
            this.min = parseField(values, 10, 2, "Min: ", 0, 59);
            this.sec = parseField(values, 12, 2, "Sec: ", 0, 59);
            this.milli = parseField(values, 14, 4, "Milli: ", 0, 999);

            this.serial = parseField(values, 18, 10, "Serial: ", 200000, 999999);

            this.key = parseField(values, 28, 3, "Key: ", 0, 255);
            this.register = parseField(values, 31, 3, "Reg: ", 0, 255);
            this.sim = parseField(values, 34, 1, "Sim: ", 1, 3);
            this.value = parseField(values, 35, 3, "Value: ", 0, 255);
        }
        catch (java.lang.NumberFormatException e)
        {
            return INVALID_DATA;
        }
        catch (IllegalArgumentException e)
        {
            return INVALID_DATA;
        }
        Arrays.fill(values, (char) 0);

        return SUCCESS;
    }

    private char decrypt(char c) throws Exception
    {
        int pos = cipher.indexOf(c);

        if (pos >= 0)
        {
            return plain.charAt(pos);
        }
        else
        {
            throw new Exception("Invalid Character");
        }
    }

    private final int calcCheckSum(char[] data)
    {
        // The sum is complemented and only its low 8 bits are kept, so the result is always
        // between 0 and 255. Example: a sum of 300 (0x12C) gives 255 - 0x2C = 211.
        final int MASK = 255;

        int sum = 0;
        for (int i = 0; i < data.length; i++)
        {
            sum += data[i];
        }

        sum = ~sum & MASK;

        return sum;
    }
}
