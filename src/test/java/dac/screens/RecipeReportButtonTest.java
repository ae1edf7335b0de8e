package dac.screens;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dac.data.Data;
import dac.data.Key;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import javax.swing.JButton;
import org.junit.jupiter.api.Test;

/**
 * Edit > Machine Recipes with security off: the user has no security record, so nothing denies
 * the recipe report and Start Report is offered (as Materials offers its report).
 */
class RecipeReportButtonTest {

    @Test
    void startReportIsOfferedWithoutASecurityRecord() throws Exception {
        ClientTestHome.start("rest-recipe");
        // A server whose tables are all empty: every GET is "not found", every query empty.
        RemoteServer server = (RemoteServer) Proxy.newProxyInstance(RemoteServer.class.getClassLoader(),
                new Class<?>[] {RemoteServer.class}, (proxy, m, a) -> {
                    if (m.getName().equals("multiRequest")) {
                        return new QueryResult<>(0);
                    }
                    if (m.getName().equals("remoteRequest")) {
                        return new RemoteRecord<>(-4, (Key) a[3], (Data) a[4]);
                    }
                    return null;
                });
        RecipeEdit screen = new RecipeEdit("Machine Recipe Edit");
        screen.setRemoteServer(new ServerConnection(server, new RemoteClientId(1, 1L)));
        Field f = RecipeEdit.class.getDeclaredField("reportButton");
        f.setAccessible(true);
        assertTrue(((JButton) f.get(screen)).isEnabled());
    }
}
