/*
 * Saves a named filter in Filter Edit and reads it back through a second screen instance. Both
 * screens use one proxy server backed by a single Pds of FilterKey and FilterData. The first
 * screen's fields are set by reflection and its private addButton_Clicked handler is invoked. The
 * proxy answers GET and WRITE from the Pds and fills the reopened screen's list through its
 * multiRequest scan. Selecting the list entry then loads the filter's fields, which are compared
 * with what was entered.
 */
package dac.screens;

import static dac.screens.ClientTestHome.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dac.awt.ComboCell;
import dac.data.Data;
import dac.data.DatabaseMethod;
import dac.data.FilterData;
import dac.data.FilterKey;
import dac.data.Key;
import dac.data.Pds;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import org.junit.jupiter.api.Test;

/**
 * Reports > Filter Edit: a named filter limited by Blender only, with one where-row, is saved and
 * then loaded back by a newly opened screen.
 */
class FilterScreenTest {

    /** The server's Filter table (15) as one Pds file; multiRequest scans it as the server does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static RemoteServer server(Pds pds) {
        return (RemoteServer) Proxy.newProxyInstance(RemoteServer.class.getClassLoader(),
                new Class<?>[] {RemoteServer.class}, (proxy, m, a) -> {
                    if (m.getName().equals("multiRequest")) {
                        // The filter is taken from index 2 when there are three arguments or when
                        // a[2] is a filter, and from index 3 otherwise, so both argument layouts
                        // of multiRequest are served.
                        GenericFilter f = (GenericFilter) a[a.length == 3 ? 2 : a[2] instanceof GenericFilter ? 2 : 3];
                        Key k = f.getKey().copy();
                        Data d = f.getData().copy();
                        QueryResult r = new QueryResult<>(0);
                        // Scans forward with getNext until the result holds f.getSize() matches or
                        // getNext returns -1L. Each record the filter satisfies is added as
                        // copies, because k and d are refilled by the next read.
                        while (r.size() < f.getSize() && pds.getNext(k, d) != -1L) {
                            if (f.satisfies(k, d)) {
                                r.add(k.copy(), d.copy());
                            }
                        }
                        return r;
                    }
                    if (!m.getName().equals("remoteRequest")) {
                        return null;
                    }
                    Key k = (Key) a[3];
                    Data d = (Data) a[4];
                    int r;
                    // GET returns -4 when find gives -1L, WRITE returns -5 when write gives -1L,
                    // and any other method returns -1.
                    switch ((DatabaseMethod) a[2]) {
                        case GET: r = pds.find(k, d, false) == -1L ? -4 : 0; break;
                        case WRITE: r = pds.write(k, d) == -1L ? -5 : 0; break;
                        default: r = -1;
                    }
                    return new RemoteRecord<>(r, k, d);
                });
    }

    @Test
    @SuppressWarnings("unchecked")
    void saveAndLoadFilterWithWhereRow() throws Exception {
        Path dir = ClientTestHome.start("client1-filter");
        ServerConnection connection = new ServerConnection(
                server(new Pds(dir.toString(), "Filter", FilterKey.class, FilterData.class)), new RemoteClientId(1, 1L));

        FilterScreen screen = new FilterScreen("Filter Edit");
        screen.setRemoteServer(connection);
        ((JTextField) get(screen, "codeField")).setText("F1");
        ((JComboBox<?>) get(screen, "field1")).setSelectedIndex(1); // Blender; the next levels stay Nothing
        ((JCheckBox) get(screen, "whereCheckbox")).setSelected(true);
        // In the where-table, column 0 of a row holds a ComboCell naming the field and column 2
        // holds the value to match.
        DefaultTableModel rows = (DefaultTableModel) get(screen, "tableModel");
        ((ComboCell) rows.getValueAt(0, 0)).setSelectedItem("Recipe");
        rows.setValueAt("R1", 0, 2);
        Method add = FilterScreen.class.getDeclaredMethod("addButton_Clicked");
        add.setAccessible(true);
        // The handler stores the filter through the proxy, so the reopened screen can only find it
        // in the shared Pds.
        add.invoke(screen);

        // A new screen on the same connection fills its list from the Pds.
        FilterScreen reopened = new FilterScreen("Filter Edit");
        reopened.setRemoteServer(connection);
        DefaultListModel<String> names = (DefaultListModel<String>) get(reopened, "listModel");
        // Exactly one name is expected, so a second copy of the filter would fail here.
        assertEquals(1, names.size());
        ((JList<?>) get(reopened, "filterList")).setSelectedIndex(0);
        assertEquals("F1", ((JTextField) get(reopened, "codeField")).getText());
        assertEquals("Blender", ((JComboBox<?>) get(reopened, "field1")).getSelectedItem().toString());
        DefaultTableModel loaded = (DefaultTableModel) get(reopened, "tableModel");
        assertEquals("Recipe", ((ComboCell) loaded.getValueAt(0, 0)).getSelectedItem());
        // The value is trimmed because stored text may come back padded.
        assertEquals("R1", loaded.getValueAt(0, 2).toString().trim());
    }
}
