package dac.data;

import static org.junit.jupiter.api.Assertions.*;

import com.peldalin.gg.common.MaterialType;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * The server's shadow of a blender, as G2Blender uses it to send a setting and undo it.
 */
class ShadowBlenderTest
{
  @Test
  void aFailedOffsetSendRestoresEveryHopperSetting()
  {
    ShadowBlender sb = new ShadowBlender((short) 1);
    short[] settings = { 500, 300, 200, 0, 0, 0, 0, 0, 0, 0, 0, 7 };
    sb.setHopperSettings(settings);

    // G2Blender.sendOffset on an MGF blender, then a failed send restores the settings
    assertTrue(sb.setHopperSetting(11, (short) 9, true));
    sb.restoreHopperSettings();

    assertArrayEquals(settings, sb.getHopperSettings());
    assertFalse(sb.getChangeFlag(ShadowBlender.HOPPER_SETTINGS));
  }

  @Test
  void restoringHopperTypesKeepsTheReportedTypes()
  {
    ShadowBlender sb = new ShadowBlender((short) 1);
    MaterialType[] types = new MaterialType[12];
    Arrays.fill(types, MaterialType.OFF);
    types[0] = MaterialType.REGRIND;
    types[1] = MaterialType.NATURAL;
    sb.setHopperTypes(types); // as G2Blender stores the types the blender reports

    sb.restoreHopperTypes();

    assertArrayEquals(types, sb.getHopperTypes());
  }
}
