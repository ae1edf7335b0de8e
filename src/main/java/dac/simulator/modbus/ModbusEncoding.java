package dac.simulator.modbus;

/**
 * Splits 32-bit values into 16-bit registers and back, and packs ASCII into registers.
 */
final class ModbusEncoding {
    private ModbusEncoding() {
    }

    static int highWord(long value) {
        return (int) ((value >>> 16) & 0xFFFF);
    }

    static int lowWord(long value) {
        return (int) (value & 0xFFFF);
    }

    static long fromWords(int hi, int lo) {
        return ((long) (hi & 0xFFFF) << 16) | (lo & 0xFFFF);
    }

    /** Cycle times are counted in ticks of 1/244 s. */
    static long ticksToMillis(long ticks) {
        return Math.round(1000.0 * ticks / 244.0);
    }

    /** Characters i and i+1 of s as one register, first character in the high byte. */
    static int packAsciiPair(String s, int charIndex) {
        int hi = charIndex < s.length() ? s.charAt(charIndex) & 0xFF : 0;
        int lo = charIndex + 1 < s.length() ? s.charAt(charIndex + 1) & 0xFF : 0;
        return (hi << 8) | lo;
    }
}
