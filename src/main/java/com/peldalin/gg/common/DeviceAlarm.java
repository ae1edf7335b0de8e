package com.peldalin.gg.common;

/**
 * Enumeration representing alarms that can be sent by devices.  These codes roughly correspond to the
 * /ngsiv/tcp_comm/comserv.h header.
 */
public enum DeviceAlarm {
  /**
   * Codes are sparse: 31–47 and 59–63 have no constant, so fromInt searches by value instead of
   * indexing by ordinal.
   */
  NONE(0),
  COMP_1(1),
  COMP_2(2),
  COMP_3(3),
  COMP_4(4),
  COMP_5(5),
  COMP_6(6),
  COMP_7(7),
  COMP_8(8),
  COMP_9(9),
  COMP_A(10),
  COMP_B(11),
  COMP_C(12),
  BATCH(13),
  BAILOUT(14),
  DUMP(15),
  NO_PULSE(16),
  XUL_LIMIT(17),
  MAX_XCV(18),
  MAX_TCV(19),
  MOVERWEIGHT(20),
  WAIT_FOR_RECIPE(21),
  WEIGHT_DROP(22),
  MCT_PARAM(23),
  ALT_COLOR(24),
  MIXER_OFF(25),
  G2F(26),
  NO_RATE(27),
  NO_FILL(28),
  SCR5(29),
  USB_RECIPE(30),
  //MGF
  MGF_NO_METERING(48),
  MGF_SLOW_LOAD(49),
  MGF_PRIME_TIMEOUT(50),
  MGF_LOW_WEIGHT(51),
  MGF_OVERLOADED(52),
  MGF_MAX_CAPACITY(53),
  MGF_NO_HOPPER(54),
  MGF_MAX_ADJ_RATE(55),
  MGF_MIN_ADJ_RATE(56),
  MGF_LIW_COMM(57),
  MGF_LOADCELL_FAIL(58),
  //FlexBus
  FLEXBUS_64(64),
  FLEXBUS_65(65),
  FLEXBUS_66(66),
  FLEXBUS_67(67),
  ;
  
  private final int code;
  
  DeviceAlarm(int value) {
    code = value;
  }

  /**
   * Gets the code for this enum
   * @return the integer for this DeviceAlarm code
   */
  public int getValue() {
    return code;
  }
  
  /**
   * Cached because values() returns a new array on every call.
   */
  private static final DeviceAlarm[] values = DeviceAlarm.values();
  
  /**
   * Gets the enum value represented by the integer code
   * @param value the code of the enum
   * @return the value enum for code specified
   */
  public static DeviceAlarm fromInt(int value) {
    for (DeviceAlarm a : values) {
      if (a.getValue() == value)
        return a;
    }
    // Any unlisted code, including the gaps, comes back as NONE and cannot be told apart from code
    // 0.
    return NONE;
  }
}
