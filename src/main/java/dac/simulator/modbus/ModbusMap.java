package dac.simulator.modbus;

/**
 * The documented register layout: holding registers 40001.. (PDU address 0..), name registers
 * 15001.. and last-cycle registers 16001.. (PDU address 15000.. and 16000..), global parameters
 * at 40201.. and 32 registers per hopper from 40401.
 */
final class ModbusMap {
    private ModbusMap() {
    }

    /** Global parameters in register order (40201 + index), in their documented names. */
    static final String[] GLOBAL_PARAM_NAMES = {
        "FLG", "MIX", "JOG", "FCV", "FCA", "DTI", "KDF", "WDF", "BER", "PRN",
        "RAC", "RLC", "FUL", "MAX", " TH", " TL", "PRT", "DLY", "PRC", "STL",
        "LCL", "LCH", "LCF", "LCZ", "DS1", "DS2", "XCV", "XRC", "TCV", "TCR",
        "XTP", "MPO", "SCR", "XAL", "XUL", "BCR", "CPL", "PTD", "MCT", "DS3",
        "LIQ", "G2F", "XMO", "LTP", "LLF", "HLF", "RLO", "LT1", "LT2", "SBO",
        "XOF", "XOD"
    };

    /** Per-hopper parameters at offset p of each 32-register block. */
    static final String[] HOPPER_PARAM_SUFFIXES = {
        "TY", "CS", "AL", "XT", "SE", "WT", "TI", "MI", "NC", "PT", "RP", "RD", "LA", "PO"
    };

    private static final String HOPPER_DIGITS = "123456789ABC";

    /**
     * PDU addresses below 10000 are offsets from 40001; higher ones already name the documented
     * register less one (15000 is 15001, 40000 is 40001).
     */
    static int toDocumentedRegister(int pduAddr) {
        return pduAddr < 10000 ? 40001 + pduAddr : pduAddr + 1;
    }

    /** Parameter name of hopper h (0-11), suffix p, for example "1WT" or "AXT". */
    static String hopperParamName(int hopper, int p) {
        return HOPPER_DIGITS.charAt(hopper) + HOPPER_PARAM_SUFFIXES[p];
    }
}
