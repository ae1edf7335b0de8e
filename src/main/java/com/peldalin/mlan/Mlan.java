/*
 * Holds the command codes, result codes and message helpers for a byte-level request/response
 * exchange with a device. Three lookup arrays, each indexed by a code, are built once when the
 * class loads and are only read after that: the command and response byte lengths, the command
 * display names and the result display names. The caller sizes an outgoing message with
 * getCommandLength, packs big-endian fields with putUInt16/putUInt32, and closes it with a byte
 * from calcCheckSum. A reply is sized with getResponseLength, checked with testCheckSum over the
 * whole reply including its checksum byte, and read back with getUInt16, getInt16 and getUInt32.
 */
package com.peldalin.mlan;

import java.util.Arrays;

public class Mlan {
   public static final int ACK_NAK_RESP = 0x30;

   public static final int ACK          = 0x06;  // ASCII character to acknowledge receipt
   public static final int NAK          = 0x15;  // ASCII character for negative acknowledge  
   
   /**
    * Each command code must stay within 0..255, because it is used directly as an index into the
    * 256-entry tables below. A new code also needs entries in initCmdTable and initCmdNames, or
    * its lengths read as 0 and its name as "(unknown)".
    */
   public static final short GET_DONGLE_MEMORY = 10;
   public static final short SET_DONGLE_MEMORY = 11;
   
   public static final short GET_TOTALS = 16;
   public static final short PEEK_TOTALS = 17;
   public static final short GET_YIELD_EX = 18;
   public static final short SET_SETTINGS = 19;
   public static final short GET_SETTINGS = 20;
   public static final short GET_ALL_PARAMETERS = 22;
   public static final short CLEAR_TOTALS = 24;
   public static final short CYCLE_STOP = 27;
   public static final short CLEAR_TOTALS_IMM = 28;
   public static final short GET_THRUPUT = 29;
   public static final short SET_THRUPUT = 30;
   public static final short GET_YIELD = 31;
   public static final short SET_YIELD = 33;
   public static final short GET_TYPE = 49;
   public static final short GET_CWT = 50;
   public static final short GET_STATUS = 53;
   public static final short GET_ADDRESS = 54;
   public static final short CYCLE_STATUS_START_STOP = 55;
   public static final short GET_DISPLAY = 56;
   public static final short GET_DS_RATE = 57;
   public static final short SET_DS_RATE = 58;
   public static final short SET_DS_VOLTAGE = 59;
   public static final short GET_EXTR_MODE = 60;
   public static final short GET_PTR_TARGET = 61;
   public static final short SET_NET_CONFIG = 62;
   public static final short GET_NET_CONFIG = 63;
   public static final short GET_STEADY_RATE = 64;
   public static final short SET_STEADY_RATE = 65;
   public static final short SET_PARAMETER = 68;
   public static final short GET_PARAMETER = 69;
   public static final short SET_STAR_INSTR = 70;
   public static final short GET_STAR_INSTR = 71;
   public static final short GET_CWT_EX = 79;
   public static final short GET_VERSION = 80;
   public static final short SET_RTC = 81;
   public static final short SILENCE_ALARM = 82;
   public static final short SET_BATCH_WEIGHT = 83;
   public static final short GET_BATCH_INFO = 84;
   public static final short GET_WEIGHT_UNITS = 85;
   public static final short SET_WEIGHT_UNITS = 86;
   public static final short SEND_KEYSTROKE = 87;
   public static final short SET_REMOTE_KP = 88;
   public static final short SET_TAG_INFO = 90;
   public static final short GET_SERIAL_NUM = 94;
   public static final short GET_DISPLAY_EX = 112;  
   public static final short SET_THRUPUT_EXTENDED = 120;
   public static final short GET_YIELD_EXTENDED = 121;

   /**
    * These codes are above 127, so they do not fit in a signed byte but still index the 256-slot
    * tables.
    */
   public static final short  OPERATE_DEVICE = 220;        // 0xDC
   public static final short  CALIBRATE_DEVICE = 221;      // 0xDD
   public static final short  GET_CAL_RESULTS = 222;       // 0xDE
   public static final short  ZERO_CALIBRATION = 223;      // 0xDF
   public static final short  GET_MODEL = 224;             // 0xE0
   public static final short  SET_MODEL = 225;             // 0xE1
   public static final short  GET_FAST = 226;              // 0xE2
   public static final short  SET_FAST = 227;              // 0xE3
   public static final short  IMMEDIATE_PAUSE = 228;       // 0xE4
   public static final short  GET_PAUSE_STATE = 229;       // 0xE5

   // Some IDs to identify various problems:
   public static final int SUCCESS = 0;         // Operation successful.       

   /**
    * Result codes 0..8 index the nine-slot resultNames array directly, so a new code needs a
    * larger array and its own name entry.
    */
   public static final int TIMEOUT = 1;         // Serial port timed out (No response or partial response)
   public static final int TBR_NE_RESPLEN = 2;  // The number of bytes received is not equal to the
                                                // expected response length.

   public static final int ERROR = 3;           // Unknown error... 
   public static final int CHECKSUM_ERROR = 4;  // Checksum of response message is not valid.
   public static final int ERROR_NO_HOST = 5;   // No host computer is available.
   public static final int UNEXPECTED_RESP_ID = 6;  // Unexpected response ID
   public static final int INVALID_RESP   = 7;  // Response code is not ACK or NAK
   public static final int NAK_RESPONSE   = 8;  // Received a NAK response
      
   /**
    * Column indices into the second dimension of cmdTable: 0 holds the command byte count and 1
    * holds the expected response byte count.
    */
   private static final short CMD_LEN = 0;
   private static final short RESP_LEN = 1;
   
   // The first index of this array is the command.  The second index determines whether it is the command
   // length (CMD_LEN) or the response length (RESP_LEN).
   
   private static short[][] initCmdTable() {
      // Java zero-fills new arrays, so any command not listed here reports 0 for both lengths.
      short[][] table = new short[256][2];

      // For example, GET_STATUS (53) is sent as 3 bytes and its reply is expected to be 7 bytes.
      table[GET_DONGLE_MEMORY][CMD_LEN] = 5; table[GET_DONGLE_MEMORY][RESP_LEN] = 4;
      
      table[SET_DONGLE_MEMORY][CMD_LEN] = 6; table[SET_DONGLE_MEMORY][RESP_LEN] = 4;
      table[GET_TOTALS][CMD_LEN] = 3; table[GET_TOTALS][RESP_LEN] = 59;
      table[PEEK_TOTALS][CMD_LEN] = 3; table[PEEK_TOTALS][RESP_LEN] = 59;
      
      table[SET_SETTINGS][CMD_LEN] = 46; table[SET_SETTINGS][RESP_LEN] = 4;
      table[GET_SETTINGS][CMD_LEN] = 3; table[GET_SETTINGS][RESP_LEN] = 49;
      table[GET_ALL_PARAMETERS][CMD_LEN] = 5; table[GET_ALL_PARAMETERS][RESP_LEN] = 37;
      table[CLEAR_TOTALS][CMD_LEN] = 3; table[CLEAR_TOTALS][RESP_LEN] = 4;
      table[CLEAR_TOTALS_IMM][CMD_LEN] = 3; table[CLEAR_TOTALS_IMM][RESP_LEN] = 4;
      table[GET_THRUPUT][CMD_LEN] = 3; table[GET_THRUPUT][RESP_LEN] = 8;
      table[SET_THRUPUT][CMD_LEN] = 7; table[SET_THRUPUT][RESP_LEN] = 4;
      table[GET_YIELD][CMD_LEN] = 3; table[GET_YIELD][RESP_LEN] = 8;
      table[SET_YIELD][CMD_LEN] = 7; table[SET_YIELD][RESP_LEN] = 4;
      
      table[GET_TYPE][CMD_LEN] = 3; table[GET_TYPE][RESP_LEN] = 5;
      table[GET_CWT][CMD_LEN] = 3; table[GET_CWT][RESP_LEN] = 9;
      table[GET_STATUS][CMD_LEN] = 3; table[GET_STATUS][RESP_LEN] = 7;
      table[GET_ADDRESS][CMD_LEN] = 3; table[GET_ADDRESS][RESP_LEN] = 6;
      table[CYCLE_STATUS_START_STOP][CMD_LEN] = 4; table[CYCLE_STATUS_START_STOP][RESP_LEN] = 4;
      table[GET_DISPLAY][CMD_LEN] = 3; table[GET_DISPLAY][RESP_LEN] = 11;
      table[GET_DS_RATE][CMD_LEN] = 3; table[GET_DS_RATE][RESP_LEN] = 7;
      table[SET_DS_RATE][CMD_LEN] = 5; table[SET_DS_RATE][RESP_LEN] = 4;
      table[SET_DS_VOLTAGE][CMD_LEN] = 5; table[SET_DS_VOLTAGE][RESP_LEN] = 4;
      table[GET_EXTR_MODE][CMD_LEN] = 3; table[GET_EXTR_MODE][RESP_LEN] = 5;
      table[GET_PTR_TARGET][CMD_LEN] = 3; table[GET_PTR_TARGET][RESP_LEN] = 11;
      table[GET_STEADY_RATE][CMD_LEN] = 3; table[GET_STEADY_RATE][RESP_LEN] = 7;
      table[SET_PARAMETER][CMD_LEN] = 8; table[SET_PARAMETER][RESP_LEN] = 4;
      table[GET_PARAMETER][CMD_LEN] = 8; table[GET_PARAMETER][RESP_LEN] = 5;
      table[SET_STAR_INSTR][CMD_LEN] = 5; table[SET_STAR_INSTR][RESP_LEN] = 4;
      table[GET_STAR_INSTR][CMD_LEN] = 4; table[GET_STAR_INSTR][RESP_LEN] = 23;
      table[GET_VERSION][CMD_LEN] = 3; table[GET_VERSION][RESP_LEN] = 9;
      table[SILENCE_ALARM][CMD_LEN] = 4; table[SILENCE_ALARM][RESP_LEN] = 4;
      table[SET_BATCH_WEIGHT][CMD_LEN] = 6; table[SET_BATCH_WEIGHT][RESP_LEN] = 4;
      table[GET_BATCH_INFO][CMD_LEN] = 3; table[GET_BATCH_INFO][RESP_LEN] = 11;

      table[GET_WEIGHT_UNITS][CMD_LEN] = 3; table[GET_WEIGHT_UNITS][RESP_LEN] = 4;
      table[SET_WEIGHT_UNITS][CMD_LEN] = 4; table[SET_WEIGHT_UNITS][RESP_LEN] = 4;
      table[SEND_KEYSTROKE][CMD_LEN] = 4; table[SEND_KEYSTROKE][RESP_LEN] = 4;
      table[SET_REMOTE_KP][CMD_LEN] = 4; table[SET_REMOTE_KP][RESP_LEN] = 4;
      table[GET_SERIAL_NUM][CMD_LEN] = 3; table[GET_SERIAL_NUM][RESP_LEN] = 16;
      table[GET_DISPLAY_EX][CMD_LEN] = 3; table[GET_DISPLAY_EX][RESP_LEN] = 43;
      table[SET_THRUPUT_EXTENDED][CMD_LEN] = 7; table[SET_THRUPUT_EXTENDED][RESP_LEN] = 4;
      table[GET_YIELD_EXTENDED][CMD_LEN] = 3; table[GET_YIELD_EXTENDED][RESP_LEN] = 10;
      
      table[OPERATE_DEVICE][CMD_LEN] = 6; table[OPERATE_DEVICE][RESP_LEN] = 4;   
      table[CALIBRATE_DEVICE][CMD_LEN] = 4; table[CALIBRATE_DEVICE][RESP_LEN] = 4;
      table[GET_CAL_RESULTS][CMD_LEN] = 4; table[GET_CAL_RESULTS][RESP_LEN] = 8;      
      table[ZERO_CALIBRATION][CMD_LEN] = 4; table[ZERO_CALIBRATION][RESP_LEN] = 4;
      table[GET_MODEL][CMD_LEN] = 3; table[GET_MODEL][RESP_LEN] = 4;
      table[SET_MODEL][CMD_LEN] = 4; table[SET_MODEL][RESP_LEN] = 4;
      table[GET_FAST][CMD_LEN] = 3; table[GET_FAST][RESP_LEN] = 4;
      table[SET_FAST][CMD_LEN] = 4; table[SET_FAST][RESP_LEN] = 4;
      table[IMMEDIATE_PAUSE][CMD_LEN] = 4; table[IMMEDIATE_PAUSE][RESP_LEN] = 4;
      table[GET_PAUSE_STATE][CMD_LEN] = 3; table[GET_PAUSE_STATE][RESP_LEN] = 4;
      return table;
   }

   /**
    * Built once when the class loads, before any static method can read it, and never written
    * again.
    */
   private static final short[][] cmdTable = initCmdTable();

// -----------------------
// METHOD: getCommandName
// -----------------------
/**
 * Returns the name of the command.
 *
 * @param cmd  The command as represented by the command code, such as GET_STATUS.
 * @return     Returns the name of the command, such as "GetStatus"; if the
 *             name is not found, will return command of "(unknown)";
 */
   private static final String[] cmdNames = initCmdNames();

  /**
   * Filling first means every unlisted slot reads "(unknown)". Slots 25, 66, 89, 91 and 95 get
   * names without a constant or a length entry, so getCommandLength returns 0 for them.
   */
  private static String[] initCmdNames() {
      String[] names = new String[256];
      Arrays.fill(names, "(unknown)");
      names[GET_DONGLE_MEMORY] = "GetDongleMem";
      names[SET_DONGLE_MEMORY] = "SetDongleMem";
      names[GET_TOTALS] = "GetTotals";
      names[PEEK_TOTALS] = "PeekTotals";
      names[GET_YIELD_EX] = "GetYieldEx";
      names[SET_SETTINGS] = "SetSettings";
      names[GET_SETTINGS] = "GetSettings";
      names[GET_ALL_PARAMETERS] = "GetAllParameters";
      names[CLEAR_TOTALS] = "ClearTotals";
      names[25] = "SetPause";
      names[CYCLE_STOP] = "StopCycle";
      names[CLEAR_TOTALS_IMM] = "ClearTotalsImm";
      names[GET_THRUPUT] = "GetTargetTrhuput";
      names[SET_THRUPUT] = "SetTargetThruput";    
      names[GET_YIELD] = "GetYield";
      names[SET_YIELD] = "SetTargetYield";
      names[GET_TYPE] = "GetType";
      names[GET_CWT] = "GetCycleWeightAndTime";
      names[GET_STATUS] = "GetStatus";
      names[GET_ADDRESS] = "GetAddress";
      names[CYCLE_STATUS_START_STOP] = "GetStartStopStatus";
      names[GET_DISPLAY] = "GetDisplay";
      names[GET_DS_RATE] = "GetTakeoffRateAndCPL";
      names[SET_DS_RATE] = "SetTakeoffRate"; 
      names[SET_DS_VOLTAGE] = "SetTakeoffVoltage";
      names[GET_EXTR_MODE] = "GetExtrusionMode";
      names[GET_PTR_TARGET] = "GetTargetPTR";
      names[SET_NET_CONFIG] = "SetNetworkConfig";
      names[GET_NET_CONFIG] = "GetNetworkConfig";
      names[GET_STEADY_RATE] = "GetSteadyRate";
      names[SET_STEADY_RATE] = "SetSteadyRate";
      names[66] = "MixerControl";
      names[SET_PARAMETER] = "SetParameter";
      names[GET_PARAMETER] = "GetParameter";      
      names[SET_STAR_INSTR] = "SetInstructionValue";      
      names[GET_STAR_INSTR] = "GetInstructionValue";
      names[GET_CWT_EX] = "GetCycleWeightAndTimeEx";
      names[GET_VERSION] = "GetVersion";
      names[SET_RTC] = "SetDateAndTime";
      names[SILENCE_ALARM] = "SilenceAlarm";
      names[SET_BATCH_WEIGHT] = "SetBatchWeight";
      names[GET_BATCH_INFO] = "GetBatchInfo";
      names[GET_WEIGHT_UNITS] = "GetWeigthUnits";
      names[SET_WEIGHT_UNITS] = "SetWeightUnits";          
      names[SEND_KEYSTROKE] = "SendKey";
      names[SET_REMOTE_KP] = "SetRemoteKeypad";
      names[89] = "RestartBatch";
      names[SET_TAG_INFO] = "SetTagInfo";
      names[91] = "GetCycleInfo";
      names[GET_SERIAL_NUM] = "GetSerialNum";
      names[95] = "SetTotals";          
      names[GET_DISPLAY_EX] = "GetDisplayEx";
      names[SET_THRUPUT_EXTENDED] = "SetThruputExtended";
      names[GET_YIELD_EXTENDED] = "GetYieldExtended";          
      return names;
  }

   
  /**
   * The code is used as a raw index, so a negative value or one of 256 or more throws
   * ArrayIndexOutOfBoundsException instead of returning "(unknown)".
   */
  public static String getCommandName(short cmd) {
      return cmdNames[cmd];
   }

// -----------------------
// METHOD: getResultName
// -----------------------
/**
 * Returns the name of the Result as represented by the Result code.
 *
 * @param theResCode  Possible Result codes are 0 to 8:
 *                    (0)SUCCESS              (1)TIMEOUT
 *                    (2)TBR_NE_RESPLEN       (3)ERROR
 *                    (4)CHECKSUM_ERROR       (5)ERROR_NO_HOST
 *                    (6)UNEXPECTED_RESP_ID   (7)INVALID_RESP
 *                    (8)NAK_RESPONSE
 * @return            Returns the name of the Result as a String per the above:
 *                    "OK", "Timeout", "PartialResponse", "Error", "InvalidChecksum",
 *                    "NoHost", "BadResponseID", "BadResponseCode", "NAKResponse".
 */
   private static final String[] resultNames = initResultNames();

   /**
    * Exactly nine slots, one for each result code from SUCCESS (0) through NAK_RESPONSE (8). Every
    * slot is assigned, so none is left null.
    */
   private static String[] initResultNames() {
      String[] names = new String[9];
      names[SUCCESS] = "OK";
      names[TIMEOUT] = "Timeout";
      names[TBR_NE_RESPLEN] = "PartialResponse";
      names[ERROR] = "Error";
      names[CHECKSUM_ERROR] = "InvalidChecksum";
      names[ERROR_NO_HOST] = "NoHost";
      names[UNEXPECTED_RESP_ID] = "BadResponseID";
      names[INVALID_RESP] = "BadResponseCode";
      names[NAK_RESPONSE] = "NAKResponse";
      return names;
   }

   /**
    * Any code outside 0..8 throws ArrayIndexOutOfBoundsException.
    */
   public static String getResultName(int theResCode) {
      return resultNames[theResCode];
   }

   /**
    * Returns 0 for codes with no table entry, such as CYCLE_STOP or GET_CWT_EX, as well as for
    * unused slots. Codes outside 0..255 throw.
    */
   public static short getCommandLength(short theCommand) {
      return cmdTable[theCommand][CMD_LEN];
   }

   /**
    * Reads the RESP_LEN column. As with the command length, commands that have no entry give 0.
    */
   public static short getResponseLength(short theCommand) {
      return cmdTable[theCommand][RESP_LEN];
   }

   // The checksum byte makes the bytes of the message sum to 0xFF modulo 256.
   public static byte calcCheckSum(byte[] theByteArray, int startOffset, int endOffset) {
      int i;  // looping variable
      int MOD=256;
      int tempTotal = 0;

      // endOffset is exclusive, and the bytes are added as signed values. The Java % result can
      // therefore be negative, but the final byte cast keeps only the low 8 bits, so the checksum
      // comes out the same as with an unsigned sum.
      for (i=startOffset; i<endOffset; i++) {
         tempTotal += theByteArray[i];
      }
      // Example: 0x10 and 0x20 sum to 48, and 255-48=207 gives 0xCF. With a single byte 0x80
      // (-128), -128 % 256 = -128 and 255+128=383, which casts to 0x7F; 0x80+0x7F=0xFF in both
      // cases. An empty range gives 0xFF.
      return (byte) (0xFF - (tempTotal % MOD));
   }

   /**
    * The range must cover the payload and the checksum byte written by calcCheckSum, with
    * endOffset exclusive. Masking each byte to 0..255 keeps the sum non-negative, so the %
    * comparison works directly. An empty range sums to 0 and returns false.
    */
   public static boolean testCheckSum(byte[] theByteArray, int startOffset, int endOffset) {
      int i;  // looping variable
      int MOD=256;
      int tempTotal = 0;
      final int BYTE_MASK = 0xFF;

      for (i=startOffset; i<endOffset; i++) {
         tempTotal += (theByteArray[i] & BYTE_MASK);
      }
      // Example: 0x10 + 0x20 + 0xCF = 0xFF, so the test returns true. A sum of 0x1FF also passes,
      // since only the low 8 bits are compared.
      return 0xFF == (tempTotal % MOD);
   }

   /**
    * Reads the same two big-endian bytes as getUInt16, and the cast to short restores the sign.
    * For example, bytes 0xFF 0xFE give 65534, which becomes -2.
    */
   public static short getInt16(byte[] ary, int offset) {
      return (short) (getUInt16(ary, offset) & 0xFFFF);
   }

   /**
    * The high byte comes first, and masking with 0xFF stops sign extension. For example, 0x12 0x34
    * gives 0x1234 = 4660, so the result is always in 0..65535.
    */
   public static int getUInt16(byte[] ary, int offset) {
      return ((ary[offset] & 0xFF) << 8) + (ary[offset+1] & 0xFF);
   }

   /**
    * Writes the high byte first, matching getUInt16. Only the low 16 bits of s are kept, so
    * 0x12345 is stored as 0x23 0x45, and a negative value such as -2 is stored as 0xFF 0xFE.
    */
   public static void putUInt16(int s, byte[] ary, int offset) {
      ary[offset  ] = (byte) (s >>> 8);
      ary[offset+1] = (byte) (s);
   }

   /**
    * Casting the first byte to long before the 24-bit shift keeps a leading byte of 0x80 or above
    * positive. For example, 0xFF 0xFF 0xFF 0xFF gives 4294967295 rather than -1. The remaining
    * terms cannot exceed int range.
    */
   public static long getUInt32(byte[] ary, int offset) {
      return (((long) (ary[offset  ] & 0xFF) << 24) +
              ((ary[offset+1] & 0xFF) << 16) +
              ((ary[offset+2] & 0xFF) << 8) +
              ((ary[offset+3] & 0xFF)));
   }

   /**
    * Writes big-endian to match getUInt32. Only the low 32 bits of s are kept, and four bytes from
    * offset must fit in the array or it throws.
    */
   public static void putUInt32(long s, byte[] ary, int offset) {
      ary[offset  ] = (byte) (s >>> 24);
      ary[offset+1] = (byte) (s >>> 16);
      ary[offset+2] = (byte) (s >>> 8);
      ary[offset+3] = (byte) (s);
   }

}
