package dac.reports;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.BufferedWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import dac.data.Pds;
import dac.screens.G2Client;

/** The activity log print keeps the whole date and time of a record, AM/PM included. */
class ReportsActivityLogDateTest {

	@Test
	void anAfternoonRecordKeepsItsWholeTime() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		Path dir = Files.createTempDirectory("rest-activity");
		System.setProperty("GG_HOME", dir.toString());
		assumeFalse("./".equals(G2Client.getDataDir()), "G2Client loaded without GG_HOME");
		Method setup = G2Client.class.getDeclaredMethod("setupTranslation");
		setup.setAccessible(true);
		setup.invoke(G2Client.get());

		Pds db = new Pds(dir.toString(), "TempActivity", TempActivityKey.class, TempActivityData.class);
		TempActivityKey key = new TempActivityKey();
		TempActivityData data = new TempActivityData();
		long when = new GregorianCalendar(2026, 11, 18, 12, 50, 45).getTimeInMillis();
		key.setDate(when);
		data.setMessage("user changed recipe to 101");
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
		String stamp = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date(when));
		String line = out.toString().split("\\R")[1];
		assertTrue(line.startsWith(stamp + " "), line);
	}
}
