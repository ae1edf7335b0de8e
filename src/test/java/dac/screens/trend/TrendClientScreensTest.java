package dac.screens.trend;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dac.data.CycleByCycle;
import dac.data.Database;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.GenericData;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.screens.ClientTestHome;
import dac.screens.G2Client;
import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * View > Trend and Reports > Cycle Reports as G2Client builds them, across the connection changes
 * G2Client passes on to its screens (reconnect, and a closed screen shown again), and the trend's
 * buttons, drags and live records against a server with few or no cycle records.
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

    /** A server without cycle records, or with only the given latest one. */
    private static ServerConnection server(CycleByCycle last) {
        RemoteServer server = (RemoteServer) Proxy.newProxyInstance(RemoteServer.class.getClassLoader(),
                new Class<?>[] {RemoteServer.class}, (p, m, a) -> {
                    if (m.getReturnType() == QueryResult.class)
                        return new QueryResult<>(1);
                    if (last != null && a[2] == DatabaseMethod.LAST)
                        return new RemoteRecord<>(0, last, new GenericData());
                    return new RemoteRecord<>(1, null, null);
                });
        return new ServerConnection(server, new RemoteClientId(1, 1L));
    }

    /** Blender 1's trend on an 800 px graph, live in the given x-axis mode (0 cycles, 1 minutes). */
    private static TrendScreen liveTrend(int xAxis, CycleByCycle last) throws Exception {
        TrendScreen[] screen = new TrendScreen[1];
        SwingUtilities.invokeAndWait(() -> {
            screen[0] = new TrendScreen((short) 1);
            screen[0].setRemoteServer(server(last));
            ((Trend) field(screen[0], "trendPanel")).setSize(800, 400);
            ((JComboBox<?>) field(screen[0], "xAxisChoice")).setSelectedIndex(xAxis);
            screen[0].runLiveMode(false);
        });
        return screen[0];
    }

    private static Object field(Object owner, String name) {
        try {
            Field f = TrendScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Drags a box over the graph, which opens the detail view of the points under it. */
    private static void dragDetailView(TrendScreen screen) throws Exception {
        dragDetailView(screen, 100, 300);
    }

    /** Drags a box from x fromX, y 100 to x toX, y 300. */
    private static void dragDetailView(TrendScreen screen, int fromX, int toX) throws Exception {
        Trend graph = (Trend) field(screen, "trendPanel");
        SwingUtilities.invokeAndWait(() -> {
            screen.mousePressed(new MouseEvent(graph, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
                    fromX, 100, 1, false, MouseEvent.BUTTON1));
            screen.mouseReleased(new MouseEvent(graph, MouseEvent.MOUSE_RELEASED, 0, 0, toX, 300, 1, false,
                    MouseEvent.BUTTON1));
        });
    }

    /** Presses a toolbar button's handler on the event thread, as a click does. */
    private static void click(TrendScreen screen, String handler, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++)
            types[i] = args[i] instanceof Integer ? int.class : boolean.class;
        Method m = TrendScreen.class.getDeclaredMethod(handler, types);
        m.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            try {
                m.invoke(screen, args);
            } catch (ReflectiveOperationException ex) {
                throw new RuntimeException(ex.getCause());
            }
        });
    }

    @Test
    void scrollingRightBackOntoTheCurrentMinute() throws Exception {
        TrendScreen screen = liveTrend(1, null);
        try {
            click(screen, "scrollLeftButton_Clicked");
            assertDoesNotThrow(() -> click(screen, "scrollRightButton_Clicked"));
        } finally {
            screen.shutDown();
        }
    }

    @Test
    void zoomingOutWhileTheCurrentMinuteIsShown() throws Exception {
        TrendScreen screen = liveTrend(1, null);
        try {
            assertDoesNotThrow(() -> click(screen, "zoomButton_Clicked", 2, true));
        } finally {
            screen.shutDown();
        }
    }

    @Test
    void undoFromTheDetailViewKeepsTheNextPage() throws Exception {
        TrendScreen screen = liveTrend(1, null);
        try {
            TrendData[] nextPage = (TrendData[]) field(screen, "dataSetB");
            String firstMinute = nextPage[0].getLabel();
            dragDetailView(screen);
            click(screen, "undoButton_Clicked");
            assertEquals(firstMinute, nextPage[0].getLabel());
        } finally {
            screen.shutDown();
        }
    }

    @Test
    void liveCycleWhileScrolledBackGoesToTheNewestPage() throws Exception {
        CycleByCycle last = new CycleByCycle();
        last.setCycles(1000);
        last.setTime(System.currentTimeMillis() - 3_600_000L);
        TrendScreen screen = liveTrend(0, last);
        try {
            // Pages of 75 cycles: 80 live cycles fill page 1 and start page 2.
            liveCycles(screen, 1001, 1080);
            click(screen, "scrollLeftButton_Clicked");
            liveCycles(screen, 1081, 1081);
            assertEquals("1081", ((TrendData[]) field(screen, "dataSetX"))[5].getLabel());
        } finally {
            screen.shutDown();
        }
    }

    /** Sends live cycle records numbered from to to, one by one, as the server does. */
    private static void liveCycles(TrendScreen screen, int from, int to) throws Exception {
        for (int cycles = from; cycles <= to; cycles++) {
            CycleByCycle cycle = new CycleByCycle();
            cycle.setCycles(cycles);
            SwingUtilities.invokeAndWait(() -> screen.databaseActionPerformed(new DatabaseAction(
                    Database.CYCLEBYCYCLE, DatabaseMethod.ADD, cycle, new GenericData())));
        }
    }

    /**
     * Sends live cycles 1001 to the given last one to a live cycle trend (pages of 75, 60 shown), drags
     * from x 745 to x 795 and answers the first cycle of the zoomed view.
     */
    private static String zoomAfterLiveCycles(int lastCycle) throws Exception {
        CycleByCycle last = new CycleByCycle();
        last.setCycles(1000);
        TrendScreen screen = liveTrend(0, last);
        try {
            liveCycles(screen, 1001, lastCycle);
            dragDetailView(screen, 745, 795);
            return ((Trend) field(screen, "trendPanel")).getRow(0).getLabel();
        } finally {
            screen.shutDown();
        }
    }

    @Test
    void zoomingOnCyclesPastThePageEnd() throws Exception {
        // The 60 shown are cycles 1021 to 1080, and page 2 starts at 1076.
        assertEquals("1076", zoomAfterLiveCycles(1080));
        // The 60 shown are cycles 1016 to 1075: the view ends at the last slot of page 1.
        assertEquals("1071", zoomAfterLiveCycles(1075));
    }

    @Test
    void liveCyclesGoOnAfterAJumpOfTenCycles() throws Exception {
        CycleByCycle last = new CycleByCycle();
        last.setCycles(1000);
        TrendScreen screen = liveTrend(0, last);
        try {
            // The blender ran 20 cycles while the client was not told, then goes on cycle by cycle.
            liveCycles(screen, 1020, 1021);
            TrendData first = ((TrendData[]) field(screen, "dataSetB"))[0];
            assertEquals("1021", first == null ? "no point" : first.getLabel());
        } finally {
            screen.shutDown();
        }
    }

    @Test
    void wideningACycleTrendWithoutRecords() throws Exception {
        TrendScreen screen = liveTrend(0, null);
        try {
            Trend graph = (Trend) field(screen, "trendPanel");
            Method resized = TrendScreen.class.getDeclaredMethod("onTrendPanelResize");
            resized.setAccessible(true);
            // As maximising the window does: the graph grows from 800 to 1500 px.
            assertDoesNotThrow(() -> SwingUtilities.invokeAndWait(() -> {
                graph.setSize(1500, 400);
                try {
                    resized.invoke(screen);
                } catch (ReflectiveOperationException ex) {
                    throw new RuntimeException(ex.getCause());
                }
            }));
        } finally {
            screen.shutDown();
        }
    }

    @Test
    void editingOneMaterialKeepsAnotherMaterialsAlarm() throws Exception {
        TrendScreen screen = liveTrend(0, null);
        try {
            DotData resin = new DotData(10, "RECIPE:RESIN", Color.RED);
            DotData colour = new DotData(90, "RECIPE:COLOUR", Color.BLUE);
            colour.setMaxValue(50);
            colour.setAlarmEnabled(true);
            @SuppressWarnings("unchecked")
            List<DotData> features = (List<DotData>) field(screen, "dotsFeatures");
            features.add(resin);
            features.add(colour);
            click(screen, "alarmLoud");
            // The user gives the resin line another colour in the legend.
            DotData edited = new DotData();
            edited.copyValueOf(resin);
            edited.setColor(Color.GREEN);
            SwingUtilities.invokeAndWait(() -> screen.setDotFeatures(edited));
            assertEquals(TrendScreen.BLENDER_ALARM_ON, field(screen, "blenderAlarmState"));
        } finally {
            screen.shutDown();
        }
    }

    @Test
    void undoFromTheDetailViewOfACycleTrendWithoutRecords() throws Exception {
        TrendScreen screen = liveTrend(0, null);
        try {
            dragDetailView(screen);
            assertDoesNotThrow(() -> click(screen, "undoButton_Clicked"));
        } finally {
            screen.shutDown();
        }
    }
}
