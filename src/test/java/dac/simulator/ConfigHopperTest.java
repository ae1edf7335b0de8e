/*
 * Checks that one press of CONFIGURE's Update button stores a hopper row's new type, setting and
 * total on the simulated device. The test builds a device and a stealth-mode simulator through its
 * private constructor, and edits row 5 of the screen's private setting table model. It then calls
 * the private click handler by reflection and reads the values back from the device. It is skipped
 * on a headless machine.
 */
package dac.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.swing.table.DefaultTableModel;
import org.junit.jupiter.api.Test;

/** CONFIGURE's hopper table: a row's new type, setting and total are all kept by one Update. */
class ConfigHopperTest {

	@Test
	void updateKeepsTheSettingTypedWithANewType() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		CrankinJuice wsb = new CrankinJuice(); // a new device, as WSBSimulator.main sets it up
		wsb.setId(90);
		wsb.setSoftwareType(12);
		// The simulator constructor is not accessible, so reflection opens it before the screen is
		// given the device and the simulator.
		Constructor<WSBSimulator> sim = WSBSimulator.class.getDeclaredConstructor(CrankinJuice.class, int.class);
		sim.setAccessible(true);
		ConfigScreen screen = new ConfigScreen(null, wsb, sim.newInstance(wsb, WSBSimulator.STEALTH_MODE));
		Field f = ConfigScreen.class.getDeclaredField("settingTableModel");
		f.setAccessible(true);
		DefaultTableModel rows = (DefaultTableModel) f.get(screen);
		// Row 5 is read back as hopper 5: column 1 takes the type, 2 the setting and 3 the total,
		// and column 5 is set true as well.
		rows.setValueAt(2, 5, 1);
		rows.setValueAt(1000, 5, 2);
		rows.setValueAt(7L, 5, 3);
		rows.setValueAt(Boolean.TRUE, 5, 5);
		Method update = ConfigScreen.class.getDeclaredMethod("updateButton_Clicked");
		update.setAccessible(true);
		update.invoke(screen);
		assertEquals(2, wsb.getHopperType(5).getValue());
		assertEquals(1000, wsb.getSetting(5));
		assertEquals(7L, wsb.getTotal(5));
		// Closes the screen's window so it does not outlive the test.
		screen.dispose();
	}
}
