package dac.reports;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.BufferedWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import dac.data.Pds;
import dac.screens.G2Client;

/**
 * The activity log print: the local TempActivity store that ActivityAlarm fills, laid out by
 * ActivityLoggerLoader in the Reporter, in time order.
 */
class ReportsActivityLoggerLoaderTest {

	@Test
	void activityLinesComeInTimeOrder() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		Path dir = Files.createTempDirectory("reports-activity");
		System.setProperty("GG_HOME", dir.toString());
		assumeFalse("./".equals(G2Client.getDataDir()), "G2Client loaded without GG_HOME");
		Method setup = G2Client.class.getDeclaredMethod("setupTranslation");
		setup.setAccessible(true);
		setup.invoke(G2Client.get());

		Pds db = new Pds(dir.toString(), "TempActivity", TempActivityKey.class, TempActivityData.class);
		TempActivityKey key = new TempActivityKey();
		TempActivityData data = new TempActivityData();
		key.setDate(2_000_000_000_000L);
		data.setMessage("Blender 50 recipe changed");
		db.insert(key, data);
		key.setDate(1_000_000_000_000L);
		data.setMessage("Operator login");
		db.insert(key, data);

		ReportMetrics m = new ReportMetrics();
		m.pageWidth = ReportMetrics.LETTER_WIDTH;
		m.pageHeight = ReportMetrics.LETTER_HEIGHT;
		m.horzMargin = m.vertMargin = 18;
		m.fontName = "Monospaced";
		m.fontSize = 10;
		m.headHeight = 60;
		m.footHeight = 30;
		Reporter<TempActivityKey, TempActivityData> reporter = new Reporter<>(new ActivityLoggerLoader(m, db, "a - b"), m);
		StringWriter out = new StringWriter();
		try (BufferedWriter bw = new BufferedWriter(out)) {
			assertTrue(reporter.exportReport(bw, false));
		} finally {
			reporter.shutDown();
			db.close();
		}
		String[] lines = out.toString().split("\\R");
		assertEquals(3, lines.length);
		assertEquals("Operator login", lines[1].substring(20).trim());
		assertEquals("Blender 50 recipe changed", lines[2].substring(20).trim());
	}
}
