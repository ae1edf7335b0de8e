package dac.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The server window's log table: a message logged off the event thread reaches it on the event thread. */
class LogHistoryTest {
    @Test
    void messageFromBackgroundThreadIsAddedOnEventThread() throws Exception {
        LogHistory history = new LogHistory(new String[] { "Message" });
        AtomicBoolean onEventThread = new AtomicBoolean(false);
        history.addTableModelListener(e -> onEventThread.set(SwingUtilities.isEventDispatchThread()));

        history.logMsg(LogHistory.OUT, "poll thread message");
        SwingUtilities.invokeAndWait(() -> { });

        assertTrue(onEventThread.get());
        assertEquals(1, history.getRowCount());
    }
}
