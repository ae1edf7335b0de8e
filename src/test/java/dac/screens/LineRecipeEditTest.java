package dac.screens;

import static dac.screens.ClientTestHome.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldalin.gg.client.LineRecipeItem;
import dac.data.Data;
import dac.data.DatabaseMethod;
import dac.data.Key;
import dac.data.LineRecipeData;
import dac.data.LineRecipeKey;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;

/**
 * Edit > Line Recipes: edits that could not be saved stay on screen, and edits are offered for
 * saving before they are replaced.
 */
class LineRecipeEditTest {

    /** Descriptions of the line recipes written to the server. */
    private final List<String> written = new ArrayList<>();
    /** The result the server gives for a write. */
    private int writeResult;

    private LineRecipeEdit open() throws Exception {
        ClientTestHome.start("client-linerecipe");
        RemoteServer server = (RemoteServer) Proxy.newProxyInstance(RemoteServer.class.getClassLoader(),
                new Class<?>[] {RemoteServer.class}, (proxy, m, a) -> {
                    if (m.getName().equals("multiRequest")) {
                        return new QueryResult<>(0);
                    }
                    if (m.getName().equals("remoteRequest")) {
                        if (a[2] == DatabaseMethod.WRITE) {
                            written.add(((LineRecipeData) a[4]).getDesc());
                            return new RemoteRecord<>(writeResult, (Key) a[3], (Data) a[4]);
                        }
                        return new RemoteRecord<>(-4, (Key) a[3], (Data) a[4]);
                    }
                    return null;
                });
        LineRecipeEdit screen = new LineRecipeEdit("Line Recipe Edit");
        screen.setRemoteServer(new ServerConnection(server, new RemoteClientId(1, 1L)));
        return screen;
    }

    /** Runs a handler while the user answers the message boxes it shows. */
    private static void click(LineRecipeEdit screen, String handler, String... answers) throws Exception {
        Thread t = RecipeEditTest.answer(answers);
        Method m = LineRecipeEdit.class.getDeclaredMethod(handler);
        m.setAccessible(true);
        m.invoke(screen);
        t.interrupt();
        t.join();
    }

    @Test
    @SuppressWarnings("unchecked")
    void failedSaveKeepsTheEdits() throws Exception {
        LineRecipeEdit screen = open();
        JTextField name = (JTextField) get(screen, "nameField");
        JLabel slot = ((JLabel[]) get(screen, "recipeValue"))[0];
        slot.setText("R1");
        Field changes = LineRecipeEdit.class.getDeclaredField("changesMade");
        changes.setAccessible(true);
        changes.setBoolean(screen, true);

        // Add without a name is refused; the user acknowledges it.
        click(screen, "addButton_Clicked", "Okay");
        assertEquals("R1", slot.getText());

        // The server refuses the write; the user acknowledges it.
        name.setText("LR1");
        writeResult = -1;
        click(screen, "addButton_Clicked", "Okay");
        assertEquals("LR1", name.getText());
        assertEquals("R1", slot.getText());

        // Picking another line recipe: the user saves first, the server refuses the write, and
        // the picked entry does not replace the edits.
        JList<LineRecipeItem> list = (JList<LineRecipeItem>) get(screen, "lineRecipeList");
        LineRecipeKey key = new LineRecipeKey();
        key.setName("LR2");
        DefaultListModel<LineRecipeItem> model = new DefaultListModel<>();
        model.addElement(new LineRecipeItem(key, new LineRecipeData()));
        list.setModel(model);
        list.setSelectedIndex(0);
        Thread t = RecipeEditTest.answer("Yes", "Okay");
        screen.mouseReleased(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
        t.interrupt();
        t.join();
        assertEquals("LR1", name.getText());
        assertEquals("R1", slot.getText());
    }

    @Test
    void descriptionEditIsOfferedForSaving() throws Exception {
        LineRecipeEdit screen = open();
        ((JTextField) get(screen, "nameField")).setText("LR1");
        JTextField desc = (JTextField) get(screen, "descField");
        // The user types a description and then clears the screen, saving when asked.
        desc.setText("blown film");
        for (KeyListener l : desc.getKeyListeners()) {
            l.keyPressed(new KeyEvent(desc, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_M, 'm'));
        }
        click(screen, "clearButton_Clicked", "Yes");
        assertEquals(List.of("blown film"), written.stream().map(String::trim).toList());
    }
}
