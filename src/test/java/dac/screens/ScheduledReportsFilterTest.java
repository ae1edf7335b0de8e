/*
 * Builds a Language table of group-15 words in a temporary directory, installs a MessagesLoader
 * over it as the client's static loader, and drives ScheduledReports' private filter methods by
 * reflection. addFilterRow adds table rows, setFilterClauses turns the rows into filterData with
 * numeric connectors, and setFilterTable rebuilds the rows from filterData. A round trip through
 * the last two shows how a saved schedule looks when it is shown again. A third test writes a
 * SchedReport record through Pds and reads it back.
 */
package dac.screens;

import static dac.screens.ClientTestHome.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.peldalin.gg.common.MessagesLoader;
import com.peldalin.gg.common.MessagesReader;
import dac.awt.ComboCell;
import dac.data.FilterData;
import dac.data.LanguageData;
import dac.data.LanguageKey;
import dac.data.Pds;
import dac.data.SchedReportData;
import dac.data.SchedReportKey;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.table.DefaultTableModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reports > Scheduled Reports with a translated client: the where-clause rows hold the connectors
 * as the Report texts (group 15) translate them, and a schedule's filter is stored and shown again
 * with the same connectors and rows.
 */
class ScheduledReportsFilterTest {
    @TempDir
    Path dir;

    /**
     * Invokes a private no-argument method of ScheduledReports and returns its result.
     */
    private static Object call(ScheduledReports s, String name) throws Exception {
        Method m = ScheduledReports.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(s);
    }

    /**
     * Stores one group-15 phrase for a language under the given item; both tests use items 0, 1
     * and 2 for AND, END and OR.
     */
    private static void word(Pds db, short language, String text, int item) {
        LanguageKey k = new LanguageKey(language);
        k.setGroup((short) 15);
        k.setItem((short) item);
        LanguageData d = new LanguageData();
        d.setWord(text);
        db.insert(k, d);
    }

    @Test
    void translatedConnectorsAreStoredAndShownAgain() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // GG_HOME is pointed at a fresh temporary directory only when nothing has set it, so a
        // value chosen by an earlier test is kept.
        if (System.getProperty("GG_HOME") == null)
            System.setProperty("GG_HOME", Files.createTempDirectory("client2-home").toString());
        Pds db = new Pds(dir.toString(), "Language", LanguageKey.class, LanguageData.class);
        // Each pair is the English and German word for one item, so item i holds the same
        // connector in both languages.
        String[][] words = { { "AND", "UND" }, { "END", "ENDE" }, { "OR", "ODER" } };
        for (int i = 0; i < words.length; i++) {
            word(db, LanguageKey.ENGLISH, words[i][0], i);
            word(db, LanguageKey.GERMAN, words[i][1], i);
        }
        Field loader = G2Client.class.getDeclaredField("messagesLoader");
        loader.setAccessible(true);
        Object before = loader.get(null);
        // German is the active language, so the connector cells below are set with the German
        // words.
        loader.set(null, new MessagesLoader(LanguageKey.GERMAN, new MessagesReader(db)));
        try {
            ScheduledReports screen = new ScheduledReports();
            DefaultTableModel rows = (DefaultTableModel) get(screen, "filterTableModel");
            call(screen, "addFilterRow");
            call(screen, "addFilterRow");
            // Column 2 holds the clause value and column 3 a ComboCell with the connector.
            rows.setValueAt("LINE 1", 0, 2);
            ((ComboCell) rows.getValueAt(0, 3)).setSelectedItem("UND");
            rows.setValueAt("LINE 2", 1, 2);
            ((ComboCell) rows.getValueAt(1, 3)).setSelectedItem("ENDE");

            call(screen, "setFilterClauses");
            FilterData filter = (FilterData) get(screen, "filterData");
            // UND (item 0) must map to 1 and ENDE (item 1) to 0, so the stored number follows the
            // word's meaning rather than its item number in group 15.
            assertEquals(1, filter.getConnector(0), "UND is AND");
            assertEquals(0, filter.getConnector(1), "ENDE is END");

            // shown twice, as when the schedule is picked again: the rows are replaced, not added
            call(screen, "setFilterTable");
            call(screen, "setFilterTable");
            assertEquals(2, rows.getRowCount());
            assertEquals("UND", ((ComboCell) rows.getValueAt(0, 3)).getSelectedItem());
            assertEquals("LINE 2", rows.getValueAt(1, 2));
            assertEquals("ENDE", ((ComboCell) rows.getValueAt(1, 3)).getSelectedItem());
            // Disposal happens inside the try, so the static loader is restored in finally even
            // when an assertion fails first.
            screen.dispose();
        } finally {
            loader.set(null, before);
        }
    }

    @Test
    void shorterFilterDropsTheOldClausesWhenSaved() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        if (System.getProperty("GG_HOME") == null)
            System.setProperty("GG_HOME", Files.createTempDirectory("client2-home").toString());
        Pds db = new Pds(dir.toString(), "Language", LanguageKey.class, LanguageData.class);
        word(db, LanguageKey.ENGLISH, "AND", 0);
        word(db, LanguageKey.ENGLISH, "END", 1);
        word(db, LanguageKey.ENGLISH, "OR", 2);
        Field loader = G2Client.class.getDeclaredField("messagesLoader");
        loader.setAccessible(true);
        Object before = loader.get(null);
        loader.set(null, new MessagesLoader(LanguageKey.ENGLISH, new MessagesReader(db)));
        try {
            ScheduledReports screen = new ScheduledReports();
            DefaultTableModel rows = (DefaultTableModel) get(screen, "filterTableModel");
            for (int i = 0; i < 3; i++) {
                call(screen, "addFilterRow");
                rows.setValueAt("LINE " + i, i, 2);
            }
            call(screen, "setFilterClauses");

            // the filter is edited down to one clause and saved again
            rows.setRowCount(1);
            call(screen, "setFilterClauses");
            call(screen, "setFilterTable");

            assertEquals(1, rows.getRowCount());
            assertEquals("LINE 0", rows.getValueAt(0, 2));
            screen.dispose();
        } finally {
            loader.set(null, before);
        }
    }

    /** A schedule record stored with the default report type 0 reads back whole. */
    @Test
    void scheduleWithoutTypeReadsBack() {
        // Only the description and file name are set, and the report type is left untouched; the
        // record is read back into a new object through the same Pds.
        Pds db = new Pds(dir.toString(), "SchedReport", SchedReportKey.class, SchedReportData.class);
        SchedReportData saved = new SchedReportData();
        saved.setReportDesc("Shift usage");
        saved.setFilename("/tmp/usage");
        db.insert(new SchedReportKey("R1"), saved);

        SchedReportData read = new SchedReportData();
        db.find(new SchedReportKey("R1"), read, false);
        assertEquals("Shift usage", read.getReportDesc());
        assertEquals("/tmp/usage", read.getFilename());
    }
}
