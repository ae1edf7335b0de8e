package com.peldalin.gg.common;

/**
 * Enumeration representing XCModes
 */
public enum XCMode {
  OFF(0),
  RATE(1),
  EXTRUSION(2),
  YIELD_X(3),
  YIELD_T(4),
  YIELD_D(5),
  YIELD_XM(6),
  MULTIPLICITY(-1);
  
  private final int mode;
  
  XCMode(int value) {
    mode = value;
  }

  /**
   * Gets the code for this enum
   * @return the integer for this XCMode code
   */
  public int getValue() {
    return mode;
  }
  
  private static final XCMode[] values = values();
  
  /**
   * Gets the enum value represented by the corresponding integer code
   * @param value the code of the enum
   * @return the value enum for code specified
   */
  public static XCMode valueOf(int value) {
    // Indexing works because codes 0–6 match declaration order. MULTIPLICITY (-1) and every other
    // code outside 0–6 come back as OFF.
    if (value >= 0 && value <= 6)
      return values[value];
    else
      return OFF;
  }
}
