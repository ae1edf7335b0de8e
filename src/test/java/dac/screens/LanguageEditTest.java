package dac.screens;

import static dac.screens.ClientTestHome.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dac.data.SecurityData;
import dac.data.SecurityInfo;
import dac.data.SecurityKey;
import dac.remote.RemoteClientId;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;

/**
 * Edit > Language: a master phrase added in add mode (-mle) is listed again after switching
 * screens, and in translate mode a user who may edit copies it with Copy to the target language;
 * a stored translation does not take the master phrase's place.
 */
class LanguageEditTest {

    private static String showScreen(LanguageEdit screen, int index) throws Exception {
        ((JComboBox<?>) get(screen, "screenChoice")).setSelectedIndex(index);
        return ((JList<?>) get(screen, "phraseList")).getModel().getElementAt(0).toString();
    }

    @Test
    void addedPhraseIsListedAndCopied() throws Exception {
        ClientTestHome.start("client-language");
        // The client's connection: a user with the add and delete privileges (bits 0 and 1).
        SecurityInfo user = new SecurityInfo(new SecurityKey("admin"), new SecurityData());
        user.privilege = 3L;
        RemoteServer server = (RemoteServer) Proxy.newProxyInstance(RemoteServer.class.getClassLoader(),
                new Class<?>[] {RemoteServer.class}, (p, m, a) -> m.getName().equals("getSecurityInfo") ? user : null);
        Field conn = G2Client.class.getDeclaredField("serverConnection");
        conn.setAccessible(true);
        Object before = conn.get(G2Client.get());
        conn.set(G2Client.get(), new ServerConnection(server, new RemoteClientId(1, 1L)));
        try {
            LanguageEdit add = new LanguageEdit("Language Edit", (short) 2);
            showScreen(add, 25);
            // With no row selected, Add writes nothing: row 0 keeps its blank phrase.
            ((JTextField) get(add, "wordSizedTextField")).setText("Stray");
            add.actionPerformed(new ActionEvent(add, ActionEvent.ACTION_PERFORMED, "add"));
            showScreen(add, 24);
            assertEquals("0", showScreen(add, 25).trim());
            ((JList<?>) get(add, "phraseList")).setSelectedIndex(0);
            ((JTextField) get(add, "wordSizedTextField")).setText("Today");
            add.actionPerformed(new ActionEvent(add, ActionEvent.ACTION_PERFORMED, "add"));
            showScreen(add, 24);
            assertEquals("0   Today", showScreen(add, 25).trim());
            // A screen whose group has no item 0 lists a phrase added on row 1 again too.
            showScreen(add, 24);
            ((JList<?>) get(add, "phraseList")).setSelectedIndex(1);
            ((JTextField) get(add, "wordSizedTextField")).setText("Vendor");
            add.actionPerformed(new ActionEvent(add, ActionEvent.ACTION_PERFORMED, "add"));
            showScreen(add, 25);
            showScreen(add, 24);
            assertEquals("1   Vendor", ((JList<?>) get(add, "phraseList")).getModel().getElementAt(1).toString().trim());

            LanguageEdit translate = new LanguageEdit("Language Edit", (short) 0);
            showScreen(translate, 25);
            JButton copy = (JButton) get(translate, "copyButton");
            assertTrue(copy.isEnabled());
            copy.doClick();
            assertEquals("Today", showScreen(translate, 25).substring(44).trim());
            // A translation of the row is stored after the master phrases; the master column keeps
            // the master phrase.
            ((JList<?>) get(translate, "phraseList")).setSelectedIndex(0);
            ((JTextField) get(translate, "wordSizedTextField")).setText("Idag");
            translate.actionPerformed(new ActionEvent(translate, ActionEvent.ACTION_PERFORMED, "xlate"));
            showScreen(translate, 24);
            assertEquals("Today", showScreen(translate, 25).substring(4, 42).trim());
        } finally {
            conn.set(G2Client.get(), before);
        }
    }
}
