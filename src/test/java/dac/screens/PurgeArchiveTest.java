/*
 * Drives Purge/Archive's purge handler against a proxy server and checks that the user is shown an
 * Error message box. The proxy returns one old material-usage record for FIRST and a -1 record for
 * every other call. Meanwhile a background thread clicks through each message box as it appears
 * and records its title, so the handler's dialogs do not hold up the test thread.
 */
package dac.screens;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dac.awt.MessageBox;
import dac.data.DatabaseMethod;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import java.awt.Window;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** Purge/Archive's Purge Records Now, against the server's answers. */
class PurgeArchiveTest {
    @Test
    void purgeTellsTheUserWhenTheServerDoesNotDeleteARecord() throws Exception {
        ClientTestHome.start("client-purge-archive");
        MaterialUsageKey old = new MaterialUsageKey(1000L, "RESIN");
        MaterialUsageData data = new MaterialUsageData();
        data.setStopTime(2000L);
        // The server lists an old record first and refuses to delete it.
        RemoteServer server = (RemoteServer) Proxy.newProxyInstance(RemoteServer.class.getClassLoader(),
                new Class<?>[] {RemoteServer.class}, (proxy, m, a) ->
                        m.getName().equals("remoteRequest") && a[2] == DatabaseMethod.FIRST
                                ? new RemoteRecord<>(0, old.copy(), data) : new RemoteRecord<>(-1, null, null));
        ServerConnection connection = new ServerConnection(server, new RemoteClientId(1, 1L));
        PurgeArchive screen = new PurgeArchive(connection, "Purge/Archive");

        // Answers Yes to both confirmations and Okay to anything else, noting each box's title.
        List<String> titles = new CopyOnWriteArrayList<>();
        // The window list is polled every 100 ms; the seen list keeps a box from being answered
        // twice while it is still closing.
        Thread answers = new Thread(() -> {
            List<Window> seen = new CopyOnWriteArrayList<>();
            while (!Thread.currentThread().isInterrupted()) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof MessageBox && w.isShowing() && !seen.contains(w)) {
                        seen.add(w);
                        titles.add(((MessageBox) w).getTitle());
                        AbstractButton b = RecipeEditTest.find(w, "Yes");
                        // Yes is preferred so that both confirmations go ahead; a box with no Yes
                        // button, such as the error report, gets Okay.
                        AbstractButton click = b != null ? b : RecipeEditTest.find(w, "Okay");
                        // The click is posted to the event thread, where Swing components must be
                        // touched and where the box's dialog loop runs.
                        SwingUtilities.invokeLater(click::doClick);
                    }
                }
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        });
        // Daemon, so a box that never closes cannot keep the JVM running.
        answers.setDaemon(true);
        answers.start();
        Method purge = PurgeArchive.class.getDeclaredMethod("purgeButton_Clicked", long.class, boolean.class);
        purge.setAccessible(true);
        // The handler is private, so it is reached by reflection, with the current time and false
        // as its two arguments.
        purge.invoke(screen, System.currentTimeMillis(), false);
        answers.interrupt();
        // The collected titles go into the failure message, so a failing run shows which boxes did
        // appear.
        assertTrue(titles.contains("Error"), titles.toString());
    }
}
