/*
 * Writes two TempActivity records out of time order, exports them through ActivityLoggerLoader and
 * a Reporter as plain text, and checks the lines. The lines must come back sorted by time, each
 * with its date-time stamp and message. The Reporter and the database are shut in finally even if
 * the export fails.
 */
package dac.reports;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import dac.data.Pds;
import dac.screens.ClientTestHome;

/**
 * The activity log print: the local TempActivity store that ActivityAlarm fills, laid out by
 * ActivityLoggerLoader in the Reporter, in time order, each with its whole date and time (AM/PM
 * included).
 */
class ActivityLoggerLoaderTest {

	@Test
	void activityLinesComeInTimeOrder() throws Exception {
		Path dir = ClientTestHome.start("reports-activity");

		Pds db = new Pds(dir.toString(), "TempActivity", TempActivityKey.class, TempActivityData.class);
		TempActivityKey key = new TempActivityKey();
		TempActivityData data = new TempActivityData();
		long afternoon = new GregorianCalendar(2026, 11, 18, 12, 50, 45).getTimeInMillis();
		// The afternoon record goes in first and the morning one second, so the printed order
		// shows the sort by key time, not by insertion order.
		key.setDate(afternoon);
		data.setMessage("Blender 50 recipe changed");
		db.insert(key, data);
		long morning = new GregorianCalendar(2026, 11, 18, 9, 5, 0).getTimeInMillis();
		key.setDate(morning);
		data.setMessage("Operator login");
		db.insert(key, data);

		ReportMetrics m = ReportTestSetup.letter();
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
		// The first line is the heading, and the two records follow. Runs of spaces are squeezed
		// to one, so column padding does not affect the comparison.
		String[] lines = out.toString().split("\\R");
		assertEquals(3, lines.length);
		DateFormat stamp = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
		assertEquals(stamp.format(new Date(morning)) + " Operator login", lines[1].replaceAll(" +", " ").trim());
		assertEquals(stamp.format(new Date(afternoon)) + " Blender 50 recipe changed", lines[2].replaceAll(" +", " ").trim());
	}
}
