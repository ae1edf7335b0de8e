/*
 * Holds one public byte, starting at zero, that callers change in place.
 */
package dac.util;

public class MutableByte
{
    public byte value;

    public MutableByte()
    {
        value = 0;
    }
}
