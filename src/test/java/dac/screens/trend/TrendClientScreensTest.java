package dac.screens.trend;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.screens.G2Client;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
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
        assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display");
        Path home = Files.createTempDirectory("yield-trend");
        home.toFile().deleteOnExit();
        // The client data dir is read once, when G2Client is first loaded.
        System.setProperty("GG_HOME", home.toString());
        // Another test may have loaded G2Client first with its own GG_HOME; only "./" is refused.
        assumeFalse("./".equals(G2Client.getDataDir()), "G2Client loaded without GG_HOME");
        // G2Client.main loads the translations the same way before any screen is built.
        Method setup = G2Client.class.getDeclaredMethod("setupTranslation");
        setup.setAccessible(true);
        setup.invoke(G2Client.get());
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
