package com.peldalin.gg.common;

/**
 * Enumeration representing device types.  Corresponds to
 * /ngsiv/src/general.h header.
 */
public enum DeviceType {
  
  NONE(0),
  WSB12_4(1),
  WSB12_12(2),
  LIW12(3),
  MGF(4),
  MGF_PLUS(5),
  WSB88_4(6),
  WSB88_12(7),
  WSB88_TS(8),
  LIW88(9),
  LIW88_TS(10),
  ;
  
  @SuppressWarnings("javadoc")
  private final int type;
  
  @SuppressWarnings("javadoc")
  DeviceType(int value) {
    type = value;
  }
  
  /**
   * Gets the code for this enum
   * @return the integer for this DeviceType code
   */
  public int getValue() {
    return type;
  }
  
  private static final DeviceType[] values = DeviceType.values();
  
  /**
   * Gets the enum value represented by the integer code
   * @param value the code of the enum
   * @return the value Enum for code specified
   */
  public static DeviceType valueOf(int value) {
    
    // Searched by value because codes must match general.h rather than ordinals. Unknown codes
    // give NONE.
    for (final DeviceType d : values) {
      if (d.getValue() == value)
        return d;
    }
    
    return NONE;
  }
  
  /**
   * Does this device use a Weigh Scale Blender control
   * @return true if this device type is a WSB
   */
  public boolean isWSB() {
    return isWSB(this);
  }
  
  /**
   * Does this device use a LIW/MGF control
   * @return true if this device type is a LIW
   */
  public boolean isLIW() {
    return isLIW(this);
  }
  
  /**
   * Gets the number of material feeders for this device type
   * @return the number of material feeders for this device type
   */
  public int getComponentCount() {
    
      // 4-material WSBs have 4, MGF and LIW types have 1, and every other type, including NONE and
      // MGF_PLUS, has 12.
      if (this == WSB12_4 || this == WSB88_4)
        return 4;
      if (this == MGF || isLIW(this))
        return 1;
      return 12;
  }
  
  /**
   * Gets the device's minimum component number
   * @return the device's minimum component number
   */
  public int getMinComponent() {
    
    // MGF and LIW types start at 11, so with a count of 1 their single component is number 11.
    return this == MGF || isLIW(this) ? 11 : 0;
  }
  
  /**
   * NONE, LIW and MGF types are not WSBs.
   */
  private static boolean isWSB(DeviceType dt) {
    return dt == WSB12_4 || dt == WSB12_12 ||
        dt == WSB88_4 || dt == WSB88_12 ||
        dt == WSB88_TS;
  }
  
  /**
   * MGF and MGF_PLUS are not counted as LIW, so callers test MGF separately.
   */
  private static boolean isLIW(DeviceType dt) {
    return dt == LIW12 || dt == LIW88 ||
        dt == LIW88_TS;
  }
}
