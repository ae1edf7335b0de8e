package dac.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dac.data.CycleByCycle;
import dac.data.DatabaseMethod;
import dac.data.GenericData;
import dac.data.filters.CycleByCycleFilter;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/**
 * Main > Export Data of a blender's cycle-by-cycle table: every record the table counts is written
 * to the file, also when the count is one more than a full batch of 50.
 */
class ExportCycleByCycleTest {

    /** A blender's cycle table of 51 records one second apart, queried as the server does. */
    private static RemoteServer server(long first, int records) {
        return (RemoteServer) Proxy.newProxyInstance(RemoteServer.class.getClassLoader(),
                new Class<?>[] {RemoteServer.class}, (proxy, m, a) -> {
                    if (m.getName().equals("multiRequest") && !(a[2] instanceof CycleByCycleFilter)) {
                        return new QueryResult<>(1); // the blender list stays empty
                    }
                    if (m.getName().equals("multiRequest")) {
                        GenericFilter<?, ?> f = (GenericFilter<?, ?>) a[2];
                        long from = ((CycleByCycle) f.getKey()).getTime();
                        // The first query asks for ">=" the first record, the later ones for ">"
                        // the last record written.
                        boolean inclusive = f.getWhereClaus().contains(">=");
                        QueryResult<CycleByCycle, GenericData> r = new QueryResult<>(0);
                        for (int i = 0; i < records && r.size() < f.getSize(); i++) {
                            long t = first + i * 1000L;
                            if (t > from || (inclusive && t == from)) {
                                r.add(new CycleByCycle(t), new GenericData());
                            }
                        }
                        return r;
                    }
                    if (!m.getName().equals("remoteRequest")) {
                        return null;
                    }
                    switch ((DatabaseMethod) a[2]) {
                        case GET_RECORD_COUNT: return new RemoteRecord<>(records, (CycleByCycle) a[3], (GenericData) a[4]);
                        case FIRST: return new RemoteRecord<>(0, new CycleByCycle(first), new GenericData());
                        default: return new RemoteRecord<>(-1, (CycleByCycle) a[3], (GenericData) a[4]);
                    }
                });
    }

    @Test
    void exportsEveryRecordOfFiftyOne() throws Exception {
        Path dir = ClientTestHome.start("client1-cbc-export");
        File file = dir.resolve("cbc.txt").toFile();

        ExportData export = new ExportData("Export Data", false);
        export.setRemoteServer(new ServerConnection(server(1_600_000_000_000L, 51), new RemoteClientId(1, 1L)));
        Field db = ExportData.class.getDeclaredField("cbcDbNumber");
        db.setAccessible(true);
        db.set(export, 124); // blender 1
        Method m = ExportData.class.getDeclaredMethod("exportDatabase", int.class, File.class, boolean.class);
        m.setAccessible(true);
        m.invoke(export, 124, file, false);

        assertEquals(51, Files.readAllLines(file.toPath()).size());
    }
}
