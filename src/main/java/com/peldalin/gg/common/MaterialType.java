package com.peldalin.gg.common;

/**
 * Enumeration representing Material Types.  Corresponds to valid values of the MaterialType field
 * in a MaterialRecord.
 */
public enum MaterialType {
  OFF(0),
  REGRIND(1),
  NATURAL(2),
  ADDITIVE(3),
  COLOR(4);
  
  private final int type;
  
  MaterialType(int value) {
    type = value;
  }

  /**
   * Gets the code for this enum
   * @return the integer for this MaterialType code
   */
  public int getValue() {
    return type;
  }
  
  /**
   * Cached because values() returns a new array on every call.
   */
  private static final MaterialType[] values = MaterialType.values();
  
  /**
   * Gets the enum value represented by the integer code
   * @param value the code of the enum
   * @return the value Enum for code specified
   */
  public static MaterialType valueOf(int value) {
    // Indexing relies on codes 0–4 matching declaration order. Out-of-range codes map to OFF, the
    // same as code 0.
    if (value >= 0 && value <= 4)
      return values[value];
    else
      return OFF;
  }
}
