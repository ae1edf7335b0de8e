/*
 * Checks that Download Line shows "Success" on the blender's row after a download that a proxy
 * server accepts. The proxy returns an empty QueryResult for each multiRequest, echoes the passed
 * key and data back in a RemoteRecord built with 0, and answers true to remoteSetTag; any other
 * call gets null. The screen's private fields are set by reflection to describe one row, the
 * private click handler is invoked, and texts then gathers every label text in the content pane.
 */
package dac.screens;

import static dac.screens.ClientTestHome.get;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dac.data.Data;
import dac.data.Key;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import org.junit.jupiter.api.Test;

/**
 * Download > line recipe to a Line: each blender's result is shown on its row.
 */
class DownloadLineTest {

    /**
     * Searches depth first; because a JLabel is itself a Container, its children are searched
     * after its own text is added.
     */
    private static void texts(Container c, List<String> out) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel) {
                out.add(((JLabel) child).getText());
            }
            if (child instanceof Container) {
                texts((Container) child, out);
            }
        }
    }

    @Test
    void downloadResultIsShown() throws Exception {
        ClientTestHome.start("client-downloadline");
        // A server that finds every record and takes every tag.
        RemoteServer server = (RemoteServer) Proxy.newProxyInstance(RemoteServer.class.getClassLoader(),
                new Class<?>[] {RemoteServer.class}, (proxy, m, a) -> {
                    switch (m.getName()) {
                        case "multiRequest": return new QueryResult<>(0);
                        // a[3] and a[4] are the key and data the screen passed, returned unchanged
                        // so that every lookup is found.
                        case "remoteRequest": return new RemoteRecord<>(0, (Key) a[3], (Data) a[4]);
                        case "remoteSetTag": return true;
                        default: return null;
                    }
                });
        DownloadLine screen = new DownloadLine("Download Line Recipe");
        screen.setRemoteServer(new ServerConnection(server, new RemoteClientId(1, 1L)));
        // Line recipe LR1 on a line of blender 12, downloaded without settings.
        ((JLabel) get(screen, "nameField")).setText("LR1");
        ((JLabel[]) get(screen, "wsbNumField"))[0].setText("12");
        ((JLabel[]) get(screen, "newRecipeField"))[0].setText("R1");
        ((JCheckBox[]) get(screen, "noSettings"))[0].setSelected(true);

        Thread t = RecipeEditTest.answer("Yes");
        Method m = DownloadLine.class.getDeclaredMethod("downloadButton_Clicked");
        m.setAccessible(true);
        m.invoke(screen);
        // The answering thread is interrupted and joined once the handler returns, so it does not
        // outlive the test.
        t.interrupt();
        t.join();

        List<String> shown = new ArrayList<>();
        texts(screen.getContentPane(), shown);
        // The message lists every label text found, which shows what the row held when "Success"
        // is missing.
        assertTrue(shown.contains("Success"), shown.toString());
    }
}
