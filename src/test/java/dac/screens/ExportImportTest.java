/*
 * Round-trips tables through Export Data and Import Data. Records are put into one Pds file,
 * ExportData's private exportDatabase writes them to a text file through a proxy server over that
 * Pds, and ImportData's private importTable reads the file into a second, empty Pds through
 * another proxy. Each test uses a new temp folder as GG_HOME and loads the translations first, and
 * both screens get the same format value so that the writer and the reader agree. The table number
 * passed to both calls (0, 2 or 16) goes with the Pds the proxies serve, and text fields are
 * compared after trimming.
 */
package dac.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.Data;
import dac.data.DatabaseMethod;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.InventoryData;
import dac.data.InventoryKey;
import dac.data.Key;
import dac.data.Pds;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Main > Export Data then Main > Import Data of the Blenders table, in each file format: the file
 * ExportData writes is read back by ImportData into an empty table with the same records.
 */
class ExportImportTest {

    /** The server table both screens reach over RMI, here one Pds file in a temp dir. */
    private static RemoteServer server(Pds pds) {
        // Maps the screens' calls onto one Pds. For remoteRequest, a[2] is the DatabaseMethod and
        // a[3] and a[4] are the key and data that the Pds fills in; both go back in the
        // RemoteRecord with the status. Each multiRequest gets an empty QueryResult(1), and any
        // other method gets null.
        return (RemoteServer) Proxy.newProxyInstance(RemoteServer.class.getClassLoader(),
                new Class<?>[] {RemoteServer.class}, (proxy, m, a) -> {
                    if (m.getName().equals("multiRequest")) {
                        return new QueryResult<>(1);
                    }
                    if (!m.getName().equals("remoteRequest")) {
                        return null;
                    }
                    Key k = (Key) a[3];
                    Data d = (Data) a[4];
                    int r;
                    // Status 0 means success. FIRST and NEXT report 1 when there is no record, as
                    // for FIRST on an empty Pds or NEXT past the last record. ADD reports -3 when
                    // the insert returns -1, and any other method gets -1.
                    switch ((DatabaseMethod) a[2]) {
                        case GET_RECORD_COUNT: r = (int) pds.getRecordCount(); break;
                        case FIRST: r = pds.first(k, d) ? 0 : 1; break;
                        case NEXT: r = pds.getNext(k, d) == -1L ? 1 : 0; break;
                        case ADD: r = pds.insert(k, d) == -1L ? -3 : 0; break;
                        default: r = -1;
                    }
                    return new RemoteRecord<>(r, k, d);
                });
    }

    /**
     * The method is found by its exact parameter types, so an int parameter must be given as
     * int.class, not Integer.class; private methods are opened with setAccessible.
     */
    private static Object call(Object o, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = o.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(o, args);
    }

    /**
     * The field must be declared by the object's own class, because getDeclaredField does not
     * search superclasses.
     */
    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * Every test blender gets the same cycle log day of 30, so that field is checked apart from
     * the description, address and port.
     */
    private static BlenderData blender(String desc, String address, int port) {
        BlenderData data = new BlenderData();
        data.setDesc(desc);
        data.setIAddress(address);
        data.setPort(port);
        data.setCycleLogDay((short) 30);
        return data;
    }

    /**
     * Each format value runs the whole round trip in its own temp folder, with the value set on
     * both screens' format fields.
     */
    @ParameterizedTest(name = "format {0}")
    @ValueSource(ints = {0, 1, 2, 3}) // CSV, Fixed, Quote CSV, Tab, in the order both screens list them
    void blendersRoundTrip(int format) throws Exception {
        // The screens are Swing windows, so the test is skipped without a display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Path dir = Files.createTempDirectory("client1-export");
        System.setProperty("GG_HOME", dir.toString());
        // G2Client reads its data dir only once, when the class is first loaded. If an earlier
        // test loaded it without GG_HOME, the dir stays "./" and this test is skipped rather than
        // writing there.
        assumeFalse("./".equals(G2Client.getDataDir()), "G2Client loaded without GG_HOME");
        // G2Client.main loads the translations before any screen is built.
        call(G2Client.get(), "setupTranslation", new Class<?>[0]);

        Pds source = new Pds(dir.toString(), "Blender", BlenderKey.class, BlenderData.class);
        // The description holds a comma and double quotes, so it reads back as one field only if
        // each format keeps those characters inside the field.
        source.insert(new BlenderKey((short) 20), blender("Sim blender, \"twenty\"", "127.0.0.1", 4120));
        source.insert(new BlenderKey((short) 21), blender("second", "comport", 0));
        // The target Pds has its own file name in the new folder, so the import starts with no
        // records.
        Pds target = new Pds(dir.toString(), "Copy", BlenderKey.class, BlenderData.class);
        RemoteClientId id = new RemoteClientId(1, 1L);
        File file = dir.resolve("blenders.txt").toFile();

        ExportData export = new ExportData("Export Data", false);
        set(export, "exportFormat", format);
        export.setRemoteServer(new ServerConnection(server(source), id));
        // Table 0 here goes with the Blender Pds served by the proxy; the export writes the
        // records to the file before the import reads it.
        call(export, "exportDatabase", new Class<?>[] {int.class, File.class, boolean.class}, 0, file, false);

        ImportData importer = new ImportData("Import Data", false);
        importer.setRemoteServer(new ServerConnection(server(target), id));
        set(importer, "importFormat", format);
        // The reader is closed by try-with-resources once importTable returns or throws.
        try (BufferedReader in = Files.newBufferedReader(file.toPath())) {
            call(importer, "importTable", new Class<?>[] {BufferedReader.class, int.class, boolean.class},
                    in, 0, false);
        }

        // Exactly two records are expected, so a lost row or a duplicated one fails here before
        // the fields are compared.
        assertEquals(2L, target.getRecordCount());
        for (short blender : new short[] {20, 21}) {
            BlenderData want = new BlenderData();
            BlenderData got = new BlenderData();
            source.find(new BlenderKey(blender), want, false);
            target.find(new BlenderKey(blender), got, false);
            // Both sides are trimmed, so padding that a format or the Pds adds to stored text does
            // not count as a difference.
            assertEquals(want.getDesc().trim(), got.getDesc().trim());
            assertEquals(want.getIAddress().trim(), got.getIAddress().trim());
            assertEquals(want.getPort(), got.getPort());
            assertEquals(want.getCycleLogDay(), got.getCycleLogDay());
        }
    }

    /** Materials in each format: the specific gravity, written last, comes back with the rest. */
    @ParameterizedTest(name = "format {0}")
    @ValueSource(ints = {0, 1, 2, 3})
    void materialsRoundTrip(int format) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Path dir = Files.createTempDirectory("client1-export");
        System.setProperty("GG_HOME", dir.toString());
        assumeFalse("./".equals(G2Client.getDataDir()), "G2Client loaded without GG_HOME");
        call(G2Client.get(), "setupTranslation", new Class<?>[0]);

        Pds source = new Pds(dir.toString(), "Material", GeneralMaterialKey.class, GeneralMaterialData.class);
        GeneralMaterialData data = new GeneralMaterialData();
        data.setDesc("Resin A");
        data.setAdvanceNotice(5);
        // The specific gravity is the last value written, so finding 920 again shows that the
        // final column of each format is read.
        data.setSpecificGravity(920);
        source.insert(new GeneralMaterialKey("RESIN-A"), data);
        Pds target = new Pds(dir.toString(), "Copy", GeneralMaterialKey.class, GeneralMaterialData.class);
        RemoteClientId id = new RemoteClientId(1, 1L);
        File file = dir.resolve("materials.txt").toFile();

        ExportData export = new ExportData("Export Data", false);
        set(export, "exportFormat", format);
        export.setRemoteServer(new ServerConnection(server(source), id));
        // Table 2 goes with the Material Pds that the proxy serves.
        call(export, "exportDatabase", new Class<?>[] {int.class, File.class, boolean.class}, 2, file, false);

        ImportData importer = new ImportData("Import Data", false);
        importer.setRemoteServer(new ServerConnection(server(target), id));
        set(importer, "importFormat", format);
        try (BufferedReader in = Files.newBufferedReader(file.toPath())) {
            call(importer, "importTable", new Class<?>[] {BufferedReader.class, int.class, boolean.class},
                    in, 2, false);
        }

        GeneralMaterialData got = new GeneralMaterialData();
        target.find(new GeneralMaterialKey("RESIN-A"), got, false);
        assertEquals("Resin A", got.getDesc().trim());
        assertEquals(5, got.getAdvanceNotice());
        assertEquals(920, got.getSpecificGravity());
    }

    /** Inventory in tab format: each row's type, amount and level come back in their own columns. */
    @Test
    void inventoryRoundTripTab() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Path dir = Files.createTempDirectory("client1-export");
        System.setProperty("GG_HOME", dir.toString());
        assumeFalse("./".equals(G2Client.getDataDir()), "G2Client loaded without GG_HOME");
        call(G2Client.get(), "setupTranslation", new Class<?>[0]);

        // The inventory key is made of a time and a material code, and both must match for the
        // find after the import.
        Pds source = new Pds(dir.toString(), "Inventory", InventoryKey.class, InventoryData.class);
        InventoryKey key = new InventoryKey();
        key.setTime(1700000000000L);
        key.setMatCode("PE-NAT");
        InventoryData data = new InventoryData();
        data.setType((short) 2);
        data.setAmount(5000L);
        data.setInventoryLevel(125000L);
        source.insert(key, data);
        Pds target = new Pds(dir.toString(), "Copy", InventoryKey.class, InventoryData.class);
        RemoteClientId id = new RemoteClientId(1, 1L);
        File file = dir.resolve("inventory.txt").toFile();

        ExportData export = new ExportData("Export Data", false);
        set(export, "exportFormat", 3);
        export.setRemoteServer(new ServerConnection(server(source), id));
        // Table 16 with format 3 (Tab) exports the inventory row.
        call(export, "exportDatabase", new Class<?>[] {int.class, File.class, boolean.class}, 16, file, false);

        ImportData importer = new ImportData("Import Data", false);
        importer.setRemoteServer(new ServerConnection(server(target), id));
        set(importer, "importFormat", 3);
        try (BufferedReader in = Files.newBufferedReader(file.toPath())) {
            call(importer, "importTable", new Class<?>[] {BufferedReader.class, int.class, boolean.class},
                    in, 16, false);
        }

        // One record is expected, so the import must neither skip the row nor split it into
        // several rows.
        assertEquals(1L, target.getRecordCount());
        InventoryData got = new InventoryData();
        target.find(key, got, false);
        assertEquals(2, got.getType());
        assertEquals(5000L, got.getAmount());
        assertEquals(125000L, got.getInventoryLevel());
    }
}
