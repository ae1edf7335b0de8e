package dac.reports;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.peldalin.gg.common.MessagesLoader;

import dac.util.Util;

/**
 * A material usage report built the way Report.query builds its Rdb (work order / blender /
 * nothing), written out as plain text by the Reporter: fixed 20-character cells that
 * ReportGenerator's CSV export reads back, subtotal and total lines with blank cells.
 */
class MaterialUsageLoaderTest {
	@TempDir
	Path dir;

	private static void add(Rdb rdb, String wo, String blender, String mat, long usage) {
		RdbReportKey k = new RdbReportKey();
		k.setKey(Util.pad(wo, 20) + Util.pad(blender, 20) + Util.pad("", 20) + mat);
		k.setMaterialUsage(usage);
		rdb.append(k);
	}

	@Test
	void plainExportHasFixedCellsAndBlankTotalCells() throws Exception {
		Rdb rdb = new Rdb(dir.toString(), "Report1", RdbReportKey.class);
		assertTrue(rdb.create(true));
		add(rdb, "WO-2", "051 B", "RESIN", 3000);
		add(rdb, "WO-1", "050 A", "RESIN", 1000);
		add(rdb, "WO-1", "050 A", "COLOR", 500);
		add(rdb, "WO-1", "050 A", "RESIN", 500);
		rdb.sort();
		rdb.scanForDuplicates();
		ReportUtils.addSubTotals(rdb);
		rdb.percentPass(5000);
		rdb.close();

		ReportHeader header = new ReportHeader(0L, 0L, (2 << 16) | (7 << 8) | 1, (short) 3, 22, true);
		header.setTotal(5000);
		MaterialUsageReportLoader.Settings s = new MaterialUsageReportLoader.Settings();
		s.numOfCols = 3;
		s.start = new Date(0);
		s.stop = new Date(0);
		s.multiplier = 0.1;
		s.unitAb = "Grams";
		s.reportDir = dir.toString();
		s.reportName = "Report1";
		ReportMetrics m = ReportTestSetup.letter();
		m.footHeight = 30;
		MessagesLoader msgs = ReportTestSetup.noMessages();
		MaterialUsageReportLoader loader = new MaterialUsageReportLoader(m, s, header, msgs);
		m.headHeight = loader.getHeight();
		Reporter<RdbReportKey, ReportData> reporter = new Reporter<>(loader, m);
		StringWriter out = new StringWriter();
		try (BufferedWriter bw = new BufferedWriter(out)) {
			assertTrue(reporter.exportReport(bw, false));
		} finally {
			reporter.shutDown();
		}
		String[] lines = out.toString().split("\\R");
		assertTrue(lines[0].startsWith(Util.pad("Work Order", 20) + Util.pad("Blender", 20) + "Material Code"));
		// Details: group values once per group, the material and the amount in 20-char cells.
		assertEquals(Util.pad("WO-1", 20) + Util.pad("050 A", 20) + Util.pad("COLOR", 20) + Util.pad("50.0", 20) + "25.0%", lines[1]);
		assertEquals(Util.pad("", 40) + Util.pad("RESIN", 20) + Util.pad("150.0", 20) + "75.0%", lines[2]);
		// Blender then work order subtotals close WO-1; duplicates were summed (1000 + 500).
		assertEquals(Util.pad("", 80) + "Sub Total: 200.0  100.0%", lines[3]);
		assertEquals(Util.pad("", 80) + "Sub Total: 200.0  40.0%", lines[4]);
		assertEquals(Util.pad("WO-2", 20) + Util.pad("051 B", 20) + Util.pad("RESIN", 20) + Util.pad("300.0", 20) + "100.0%", lines[5]);
		assertEquals(Util.pad("", 80) + "Grand Total: 500.0", lines[lines.length - 1]);
	}
}
