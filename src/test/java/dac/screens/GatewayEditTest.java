/*
 * Adds, renames and deletes a gateway address in Gateway Edit by invoking the screen's private
 * click handlers. Each result is checked both in local setup record 20 and in the list that a
 * newly built screen shows. defaultHost reads that record through G2Client.localRequest and falls
 * back to "localhost" when the GET does not return 0. Because deleting shows a MessageBox, a
 * helper thread looks for it and clicks its Yes button.
 */
package dac.screens;

import static dac.screens.ClientTestHome.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dac.awt.MessageBox;
import dac.data.DatabaseMethod;
import dac.data.SetupData;
import dac.data.SetupKey;
import java.awt.Window;
import java.lang.reflect.Method;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/**
 * Main > Gateways: a server address is added as the default host (the address G2Client.main
 * connects to when none is given), its description updated, then deleted after the confirmation.
 */
class GatewayEditTest {

    private static void click(GatewayEdit screen, String handler) throws Exception {
        Method m = GatewayEdit.class.getDeclaredMethod(handler);
        m.setAccessible(true);
        m.invoke(screen);
    }

    private static String defaultHost() {
        SetupData data = new SetupData();
        // Table 10001 key 20 holds the default host text; any nonzero status means no default,
        // which reads as "localhost".
        return G2Client.get().localRequest(10001, DatabaseMethod.GET, new SetupKey(20), data, false) == 0
                ? data.getS() : "localhost";
    }

    @SuppressWarnings("unchecked")
    private static List<String> rows(GatewayEdit screen) throws Exception {
        JList<String> list = (JList<String>) get(screen, "localList");
        // Collections.list copies the model's elements, so the result does not change when the
        // list changes later.
        return java.util.Collections.list(((javax.swing.DefaultListModel<String>) list.getModel()).elements());
    }

    @Test
    void addUpdateDeleteDefaultHost() throws Exception {
        ClientTestHome.start("client1-gateway");
        String address = "127.0.0.1:25099";

        GatewayEdit screen = new GatewayEdit("Gateway Edit");
        ((JTextField) get(screen, "addressField")).setText(address);
        ((JTextField) get(screen, "descField")).setText("plant server");
        ((JCheckBox) get(screen, "defaultCheckbox")).setSelected(true);
        click(screen, "addButton_Clicked");
        // Because the default checkbox was ticked, the added address becomes the default host.
        assertEquals(address, defaultHost());

        // The screen opened again lists it as the default, and a changed description replaces it.
        screen = new GatewayEdit("Gateway Edit");
        String row = String.format("***%-40s%s", address, "plant server");
        assertTrue(rows(screen).contains(row), rows(screen).toString());
        JList<?> list = (JList<?>) get(screen, "localList");
        list.setSelectedIndex(rows(screen).indexOf(row));
        ((JTextField) get(screen, "descField")).setText("line 2 server");
        click(screen, "addButton_Clicked");
        // A newly built screen reloads its rows, so the new description must have been stored, not
        // only shown.
        assertTrue(rows(new GatewayEdit("Gateway Edit")).contains(String.format("***%-40s%s", address, "line 2 server")));

        // Delete asks first; the test answers Yes as the user would.
        row = String.format("***%-40s%s", address, "line 2 server");
        list.setSelectedIndex(rows(screen).indexOf(row));
        // Polls up to 100 times, 100 ms apart, which gives about ten seconds. It stops after
        // clicking once or when it is interrupted.
        Thread yes = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof MessageBox && w.isShowing()) {
                        // The click is queued with invokeLater so that it runs on the Swing event
                        // thread.
                        SwingUtilities.invokeLater(() -> ((javax.swing.JButton) find(w, "Yes")).doClick());
                        return;
                    }
                }
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        });
        yes.start();
        click(screen, "deleteButton_Clicked");
        // Join waits for the helper to finish, whether it clicked Yes or gave up.
        yes.join();
        // With the address deleted, the setup record no longer gives a host, so the fallback
        // "localhost" is expected.
        assertEquals("localhost", defaultHost());
        assertTrue(rows(new GatewayEdit("Gateway Edit")).stream().noneMatch(r -> r.contains(address)));
    }

    /**
     * Depth-first search that returns the first button whose text equals the given text exactly,
     * or null when there is none.
     */
    private static java.awt.Component find(java.awt.Container c, String text) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) child).getText())) {
                return child;
            }
            if (child instanceof java.awt.Container) {
                java.awt.Component found = find((java.awt.Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
