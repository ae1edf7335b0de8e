package dac.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.Pds;
import dac.data.filters.AdvancedPurgeArchiveFilter;

/**
 * Advanced Purge/Archive pages through the material usage table from the last key it listed: a
 * page that ends among records of one start time goes on with the rest of them.
 */
class AdvancedPurgePagingTest {
	@TempDir
	Path dir;

	@Test
	void nextPageKeepsRecordsOfTheLastStartTime() {
		Pds db = new Pds(dir.toString(), "MaterialUsage", MaterialUsageKey.class, MaterialUsageData.class);
		for (String code : new String[] { "COLOR", "RESIN" }) {
			MaterialUsageData d = new MaterialUsageData();
			d.setStopTime(250);
			assertTrue(db.insert(new MaterialUsageKey(200, code), d) >= 0);
		}
		MaterialUsageData until = new MaterialUsageData();
		until.setStopTime(1000);
		MaterialUsageKey listed = new MaterialUsageKey(200, "COLOR");
		AdvancedPurgeArchiveFilter next = new AdvancedPurgeArchiveFilter(listed, until, "", 1, (short) 0, null, null, null);

		MaterialUsageKey key = listed.copy();
		MaterialUsageData data = new MaterialUsageData();
		assertTrue(db.getNext(key, data) >= 0);
		assertEquals("RESIN", key.getMatCode().trim());
		assertTrue(next.satisfies(key, data));
	}
}
