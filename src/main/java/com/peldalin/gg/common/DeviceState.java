package com.peldalin.gg.common;

/**
 * Device State enum.  Corresponds enums from
 * /ngsiv/tcp_comm/comserv.h header.
 */
public enum DeviceState {
  OFF_LINE(0),
  ON_LINE(1),
  UNKNOWN(2),
  DISABLED(3),
  NOT_INIT(4);
  
  private final int state;
  
  DeviceState(int value) {
    state = value;
  }

  /**
   * Gets the code for this enum
   * @return the integer for this DeviceState code
   */
  public int getValue() {
    return state;
  }
  
  private static final DeviceState[] values = DeviceState.values();
  
  /**
   * Gets the enum value represented by the integer code
   * @param value the code of the enum
   * @return the value enum for code specified
   */
  public static DeviceState fromInt(int value) {
    // Indexing works only while codes 0–4 match declaration order. Any other code maps to UNKNOWN.
    if (value >= 0 && value <= 4)
      return values[value];
    else
      return UNKNOWN;
  }
}
