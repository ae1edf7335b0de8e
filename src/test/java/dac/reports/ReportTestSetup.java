package dac.reports;

import java.util.ArrayList;

import com.peldalin.gg.common.MessagesLoader;

/**
 * The page and the translations that the report tests lay their reports out with.
 */
public final class ReportTestSetup {
	private ReportTestSetup() {
	}

	/** A letter page with 18-point margins in 10-point Monospaced. */
	public static ReportMetrics letter() {
		ReportMetrics m = new ReportMetrics();
		m.pageWidth = ReportMetrics.LETTER_WIDTH;
		m.pageHeight = ReportMetrics.LETTER_HEIGHT;
		m.horzMargin = m.vertMargin = 18;
		m.fontName = "Monospaced";
		m.fontSize = 10;
		return m;
	}

	/** Translations with no text at all, so each phrase is looked up and found empty. */
	public static MessagesLoader noMessages() {
		return new MessagesLoader((short) 0, new MessagesLoader.Reader() {
			public java.util.List readMasterMessages(Short group) { return new ArrayList<>(); }
			public java.util.List<String> readTranslation(short language, Short group) { return new ArrayList<>(); }
		});
	}
}
