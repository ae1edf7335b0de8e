package dac.screens;

import static dac.screens.ClientTestHome.get;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JTable;
import org.junit.jupiter.api.Test;

/**
 * View > Line: a click on the Target Thruput column while one blender is unlocked (so the Line
 * Total target cell is blank) shows a pie of every blender that has a target.
 */
class ViewLinePieTest {

    @Test
    void targetPieKeepsEveryBlenderWhenLineTotalIsBlank() throws Exception {
        ClientTestHome.start("client-viewline");
        // A server with no lines.
        RemoteServer server = (RemoteServer) Proxy.newProxyInstance(RemoteServer.class.getClassLoader(),
                new Class<?>[] {RemoteServer.class}, (proxy, m, a) -> new QueryResult<>(0));
        ServerConnection sc = new ServerConnection(server, new RemoteClientId(1, 1L));
        Field conn = G2Client.class.getDeclaredField("serverConnection");
        conn.setAccessible(true);
        Object before = conn.get(G2Client.get());
        conn.set(G2Client.get(), sc);
        try {
            ViewLine screen = new ViewLine(sc, "Examine A Line");
            new JDesktopPane().add(screen);

            // Blenders 1 and 2 locked with targets, blender 3 unlocked, so no line target total.
            JTable tab2 = (JTable) get(screen, "tab2");
            for (int i = 0; i < tab2.getRowCount(); i++) {
                for (int j = 0; j < tab2.getColumnCount(); j++) {
                    tab2.setValueAt("", i, j);
                }
            }
            String[][] rows = {{"Blender #1", "10.0 lbs/hr"}, {"Blender #2", "20.0 lbs/hr"}, {"Blender #3", ""}, {"Line Total", ""}};
            for (int i = 0; i < rows.length; i++) {
                tab2.setValueAt(rows[i][0], i, 0);
                tab2.setValueAt(rows[i][1], i, 4);
            }
            tab2.changeSelection(0, 4, false, false);
            Method click = ViewLine.class.getDeclaredMethod("clickTable2");
            click.setAccessible(true);
            click.invoke(screen);

            JInternalFrame pie = (JInternalFrame) get(screen, "pieChartFrame");
            assertArrayEquals(new String[] {"Blender #1", "Blender #2"},
                    (String[]) get(pie.getContentPane(), "globalNumber"));
        } finally {
            conn.set(G2Client.get(), before);
        }
    }
}
