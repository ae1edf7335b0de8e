/*
 * Builds a one-row material-usage report file, starts a Reporter on it and finds the new thread
 * running Reporter.run by comparing stack traces before and after. It then opens a ReportWindow on
 * the event thread, sends it a WINDOW_CLOSING event and waits up to five seconds for each such
 * thread to end. The client's static messagesLoader is set only if it was empty, and its old value
 * is put back afterwards.
 */
package dac.screens;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.peldalin.gg.common.MessagesLoader;
import dac.reports.MaterialUsageReportLoader;
import dac.reports.Rdb;
import dac.reports.RdbReportKey;
import dac.reports.ReportData;
import dac.reports.ReportHeader;
import dac.reports.ReportMetrics;
import dac.reports.ReportTestSetup;
import dac.reports.Reporter;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The report window closed with its window button (not through closeWindow) stops the
 * Reporter's page thread.
 */
class ReportWindowCloseTest {
    @TempDir
    Path dir;

    /**
     * Any live thread with Reporter.run anywhere on its stack is counted, including threads from
     * earlier tests, so the caller has to subtract those.
     */
    private static List<Thread> reporterThreads() {
        List<Thread> list = new ArrayList<>();
        Thread.getAllStackTraces().forEach((t, stack) -> {
            for (StackTraceElement e : stack)
                if (e.getClassName().equals(Reporter.class.getName()) && e.getMethodName().equals("run"))
                    list.add(t);
        });
        return list;
    }

    @Test
    void closingTheWindowStopsTheReporter() throws Exception {
        // A ReportWindow has to be shown, so the test is skipped on a headless JVM.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Rdb rdb = new Rdb(dir.toString(), "Report1", RdbReportKey.class);
        // The file must be created and closed before the loader opens the same directory and name;
        // it holds the single key RESIN with usage 1000.
        assertTrue(rdb.create(true));
        RdbReportKey k = new RdbReportKey();
        k.setKey("RESIN");
        k.setMaterialUsage(1000);
        rdb.append(k);
        rdb.close();
        MaterialUsageReportLoader.Settings s = new MaterialUsageReportLoader.Settings();
        s.numOfCols = 1;
        s.start = s.stop = new Date(0);
        s.multiplier = 1;
        s.unitAb = "lbs";
        // reportDir and reportName must match the Rdb just written, or the loader would read a
        // different file.
        s.reportDir = dir.toString();
        s.reportName = "Report1";
        ReportMetrics m = new ReportMetrics();
        m.pageWidth = ReportMetrics.LETTER_WIDTH;
        m.pageHeight = ReportMetrics.LETTER_HEIGHT;
        m.fontName = "Monospaced";
        m.fontSize = 10;
        MessagesLoader msgs = ReportTestSetup.noMessages();
        MaterialUsageReportLoader loader = new MaterialUsageReportLoader(m, s,
                new ReportHeader(0L, 0L, 0, (short) 1, 22, false), msgs);
        // The header height is only known once the loader exists, so it is written back into the
        // same metrics object that the Reporter receives.
        m.headHeight = loader.getHeight();

        // Threads already running Reporter.run are recorded first, so after removeAll only the one
        // this Reporter started is left.
        Set<Thread> running = new HashSet<>(reporterThreads());
        Reporter<RdbReportKey, ReportData> reporter = new Reporter<>(loader, m);
        List<Thread> started = reporterThreads();
        started.removeAll(running);
        // Polled up to 50 times at 100 ms, about five seconds, since the page thread may not yet
        // have reached run when the constructor returns.
        for (int i = 0; i < 50 && started.isEmpty(); i++) {
            Thread.sleep(100);
            started = reporterThreads();
            started.removeAll(running);
        }
        assertFalse(started.isEmpty(), "the reporter runs its page thread");

        // the window's texts come from the client's translations
        if (System.getProperty("GG_HOME") == null)
            System.setProperty("GG_HOME", Files.createTempDirectory("client2-home").toString());
        Field texts = G2Client.class.getDeclaredField("messagesLoader");
        texts.setAccessible(true);
        // messagesLoader is static, so it is read and written with a null target; a loader already
        // present is left in place.
        Object before = texts.get(null);
        if (before == null)
            texts.set(null, msgs);
        try {
            ReportWindow<?, ?>[] window = new ReportWindow<?, ?>[1];
            // The window is built and closed on the event thread; the one-element array carries it
            // out of the first lambda into the second.
            SwingUtilities.invokeAndWait(() -> window[0] = new ReportWindow<>("Report", reporter));
            SwingUtilities.invokeAndWait(() -> window[0].dispatchEvent(
                    new WindowEvent(window[0], WindowEvent.WINDOW_CLOSING)));
        } finally {
            texts.set(null, before);
        }
        // join(5000) gives each page thread five seconds to end; a thread still alive after that
        // means the close did not stop it.
        for (Thread t : started) {
            t.join(5000);
            assertFalse(t.isAlive(), "page thread still waiting after the window closed");
        }
    }
}
