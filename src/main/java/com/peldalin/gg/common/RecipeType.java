package com.peldalin.gg.common;

/**
 * Enum representing Recipe Types.  Corresponds to all valid RecipeType record values.
 */
public enum RecipeType {
  /** Invalid Type */
  INVALID(0),
  /** WSB Recipe with only 4 possible materials */
  WSB4(4),
  /** WSB Recipe with all 12 Materials possible */
  WSB12(12),
  /** Volumetric Feeder Recipe for MGF */
  MGF(50),
  /** Load Cell Recipe for LIW/MGF */
  LIW(51),
  /** Load Cell Recipe for LIW/MGF with Specific Gravity turned on */
  LIW_SG(52),
  /** Volumetric Feeder Recipe for MGF Plus */
  MGF_PLUS(53);
  
  private final int type;
  
  RecipeType(int value) {
    type = value;
  }
  
  /**
   * Gets the code for this enum
   * @return the integer for this RecipeType code
   */
  public int getValue() {
    return type;
  }
  
  /**
   * Cached because values() returns a new array on every call.
   */
  private static final RecipeType[] values = values();
  
  /**
   * Gets the enum value represented by the integer code
   * @param value the code of the enum
   * @return the value enum for code specified
   */
  public static RecipeType valueOf(int value) {
    // Codes are sparse (0, 4, 12, 50–53), so a linear search is used. Unknown codes return
    // INVALID.
    for (int i = 0; i < values.length; i++) {
      if (values[i].type == value) return values[i];
    }
    return RecipeType.INVALID;
  }
}
