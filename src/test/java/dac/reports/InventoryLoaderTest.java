package dac.reports;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.text.DateFormat;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import dac.data.G2Record;
import dac.data.InventoryReportData;
import dac.data.InventoryReportKey;
import dac.data.Pds;
import dac.screens.ClientTestHome;

/**
 * Inventory date-range report with the end of day at 06:00 (360 minutes): a level taken before
 * 06:00 belongs to the previous day, one taken later to its own day.
 */
class InventoryLoaderTest {

	@Test
	void levelsAreDatedByTheEndOfDay() throws Exception {
		Path dir = ClientTestHome.start("reports-inventory");

		Pds db = new Pds(dir.toString(), "Inventory", InventoryReportKey.class, InventoryReportData.class);
		// One key and one data object are reused for both inserts. Indexes 0 and 1 keep the two
		// levels apart as separate keys.
		InventoryReportKey key = new InventoryReportKey();
		InventoryReportData data = new InventoryReportData();
		long early = new GregorianCalendar(2026, 11, 18, 3, 30, 0).getTimeInMillis();
		key.setIndex(0);
		key.setTime(early);
		key.setMatCode("RESIN");
		data.setInventory(1000);
		db.insert(key, data);
		long late = new GregorianCalendar(2026, 11, 18, 10, 5, 0).getTimeInMillis();
		key.setIndex(1);
		key.setTime(late);
		db.insert(key, data);

		ReportMetrics m = ReportTestSetup.letter();
		// 360 minutes is 06:00. The early level at 03:30 is 210 minutes into the day, before the
		// end of day, so it is dated the previous day. The late level at 10:05 is 605 minutes in
		// and keeps its own day.
		InventoryReportLoader loader = new InventoryReportLoader(true, false, 1, m, 0L, "a", "b", db, 360);
		G2Record<InventoryReportKey, InventoryReportData> rec = loader.createRecord();
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		try {
			assertEquals(df.format(new GregorianCalendar(2026, 11, 17).getTime()),
					loader.getNextRecord(rec).getFormattedRecord().substring(0, 20).trim());
			assertEquals(df.format(new GregorianCalendar(2026, 11, 18).getTime()),
					loader.nextRecord(rec).getFormattedRecord().substring(0, 20).trim());
		} finally {
			db.close();
		}
	}
}
