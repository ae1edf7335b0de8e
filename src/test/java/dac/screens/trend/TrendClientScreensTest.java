package dac.screens.trend;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.screens.ClientTestHome;
import dac.screens.G2Client;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * View > Trend and Reports > Cycle Reports as G2Client builds them, across the connection changes
 * G2Client passes on to its screens (reconnect, and a closed screen shown again).
 */
class TrendClientScreensTest {
    @BeforeAll
    static void clientWithTranslations() throws Exception {
        Path home = ClientTestHome.start("yield-trend");
        home.toFile().deleteOnExit();
    }

    @Test
    void shutDownOfTrendOpenedWhileDisconnected() {
        TrendScreen screen = new TrendScreen((short) 40);
        assertDoesNotThrow(screen::shutDown);
    }

    @Test
    void cycleReportsReloadMachinesOnEachConnection() {
        // A server that knows no machines: every query answers "no records".
        RemoteServer server = (RemoteServer) Proxy.newProxyInstance(RemoteServer.class.getClassLoader(),
                new Class<?>[] {RemoteServer.class}, (p, m, a) -> new QueryResult<>(1));
        ServerConnection conn = new ServerConnection(server, new RemoteClientId(1, 1L));
        CBCReport screen = new CBCReport();
        screen.setRemoteServer(conn);
        assertDoesNotThrow(() -> screen.setRemoteServer(conn));
    }
}
