package dac.screens.yield;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldalin.gg.common.MaterialType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.jupiter.api.Test;

/**
 * The hopper settings the blender window of the Yield Screen shows: a setting is divided by ten
 * times the hopper's cache value, so with cache 10 the setting 1205 reads 12.05.
 */
class DNSBlenderSettingTest {
    @Test
    void settingFractionKeepsItsLeadingZero() throws Exception {
        // the window itself is not needed to format a setting
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
        DNSBlender blender = (DNSBlender) unsafe.allocateInstance(DNSBlender.class);
        Method convert = DNSBlender.class.getDeclaredMethod("convertSetting", MaterialType.class, int.class, int.class);
        convert.setAccessible(true);

        assertEquals("12.05", convert.invoke(blender, MaterialType.ADDITIVE, 1205, 10));
        assertEquals("123.4", convert.invoke(blender, MaterialType.ADDITIVE, 1234, 1));
        assertEquals("1205", convert.invoke(blender, MaterialType.NATURAL, 1205, 10));
    }
}
