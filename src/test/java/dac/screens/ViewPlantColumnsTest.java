package dac.screens;

import static dac.screens.ClientTestHome.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import java.lang.reflect.Proxy;
import javax.swing.JTable;
import org.junit.jupiter.api.Test;

/**
 * View > Plant with AIMS off and lines unused: saving the System Settings (which writes the cost
 * unit, then the weight unit) keeps the line and material tables to their own columns.
 */
class ViewPlantColumnsTest {

    private static DatabaseAction userOption(int id, SetupData data) {
        return new DatabaseAction(10001, DatabaseMethod.WRITE, new SetupKey(id), data);
    }

    @Test
    void settingsSaveAddsNoCostColumnsWithoutAims() throws Exception {
        ClientTestHome.start("client-plant");
        // A server with no AIMS, no lines and no blenders: every request answers "not found".
        RemoteServer server = (RemoteServer) Proxy.newProxyInstance(RemoteServer.class.getClassLoader(),
                new Class<?>[] {RemoteServer.class}, (p, m, a) -> {
                    Class<?> type = m.getReturnType();
                    if (type == RemoteRecord.class)
                        return new RemoteRecord<>(1, null, null);
                    if (type == QueryResult.class)
                        return new QueryResult<>(1);
                    if (type == boolean.class)
                        return false;
                    if (type == int.class)
                        return 0;
                    if (type == long.class)
                        return 0L;
                    return null;
                });

        ViewPlant screen = new ViewPlant("View Plant");
        screen.setRemoteServer(new ServerConnection(server, new RemoteClientId(1, 1L)));
        SetupData cost = new SetupData();
        cost.setS("$");
        screen.databaseActionPerformed(userOption(18, cost));
        SetupData unit = new SetupData();
        unit.setInt(1);
        screen.databaseActionPerformed(userOption(4, unit));

        assertEquals(0, ((JTable) get(screen, "lTable")).getColumnCount());
        assertEquals(3, ((JTable) get(screen, "mTable")).getColumnCount());
        screen.dispose();
    }
}
