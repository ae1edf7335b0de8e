package com.peldalin.mlan;

/**
 * Holds the fields of a serial-number reply. Each PC_ code is four characters, which matches the
 * STRING<4> width of productCode.
 */
public class GetSerialNumData {
   public String         serialNum;      // of type STRING<8>
   public String         productCode;    // of type STRING<4>

   public static final String  PC_WSB12     = "WS12";  // Weigh System Box 12 duty cycles
   public static final String  PC_LIW12     = "LW12";  // Loss-in-Weight System 12 duty cycles
   public static final String  PC_WSB4088   = "WS88";  // Weigh System Box 4088 duty cycles
   public static final String  PC_LIW4088   = "LW88";  // Loss-in-Weight System 4088 duty cycles
   public static final String  PC_SIM       = "WSG2";  // Weigh Simulator
}
