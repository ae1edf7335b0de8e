/*
 * Sets up a proxy server whose line-recipe query returns LR1 (R2 then R1) and LR2 (R2 only) and
 * which records every delete. It selects recipe R1, runs the delete handler while a helper thread
 * answers the message boxes, and then checks that nothing was deleted and that showLineRecipes
 * lists one line recipe. The static helpers answer and find are also used by other screen tests in
 * this package to click through MessageBox dialogs by button text.
 */
package dac.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldalin.gg.client.RecipeItem;
import dac.awt.MessageBox;
import dac.data.Data;
import dac.data.DatabaseMethod;
import dac.data.Key;
import dac.data.LineRecipeData;
import dac.data.LineRecipeKey;
import dac.data.WSBRecipeData;
import dac.data.WSBRecipeKey;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/**
 * Edit > Machine Recipes: Delete of a recipe that a line recipe uses is refused.
 */
class RecipeEditTest {

    @Test
    @SuppressWarnings("unchecked")
    void recipeUsedInALineRecipeIsNotDeleted() throws Exception {
        ClientTestHome.start("client-recipe");
        // LR1 runs R1 on its second blender, LR2 runs only R2.
        LineRecipeData lr1 = new LineRecipeData();
        // R1 sits in slot 1, not slot 0, so the usage check has to look past a line recipe's first
        // blender to find it.
        lr1.setRecipeName("R2", 0);
        lr1.setRecipeName("R1", 1);
        LineRecipeData lr2 = new LineRecipeData();
        lr2.setRecipeName("R2", 0);
        List<String> deleted = new ArrayList<>();
        RemoteServer server = (RemoteServer) Proxy.newProxyInstance(RemoteServer.class.getClassLoader(),
                new Class<?>[] {RemoteServer.class}, (proxy, m, a) -> {
                    // Only a query whose second argument is 4 returns the two line recipes; every
                    // other query comes back empty with result 0.
                    if (m.getName().equals("multiRequest")) {
                        QueryResult<Key, Data> r = new QueryResult<>(0);
                        if ((Integer) a[1] == 4) {
                            LineRecipeKey key = new LineRecipeKey();
                            key.setName("LR1");
                            r.add(key, lr1);
                            key = new LineRecipeKey();
                            key.setName("LR2");
                            r.add(key, lr2);
                        }
                        return r;
                    }
                    if (m.getName().equals("remoteRequest")) {
                        // Deletes succeed with 0 and add the trimmed recipe name to deleted, so
                        // any delete the screen sends shows up in the check below.
                        if (a[2] == DatabaseMethod.DELETE) {
                            deleted.add(((WSBRecipeKey) a[3]).getName().trim());
                            return new RemoteRecord<>(0, (Key) a[3], (Data) a[4]);
                        }
                        // Any other single-record request gets -4 back together with the request's
                        // own key and data.
                        return new RemoteRecord<>(-4, (Key) a[3], (Data) a[4]);
                    }
                    return null;
                });
        RecipeEdit screen = new RecipeEdit("Machine Recipe Edit");
        screen.setRemoteServer(new ServerConnection(server, new RemoteClientId(1, 1L)));
        // recList is private; its model is replaced with a single R1 entry and that row is
        // selected, which is the recipe the delete handler acts on.
        Field f = RecipeEdit.class.getDeclaredField("recList");
        f.setAccessible(true);
        JList<RecipeItem> recList = (JList<RecipeItem>) f.get(screen);
        DefaultListModel<RecipeItem> model = new DefaultListModel<>();
        model.addElement(new RecipeItem(new WSBRecipeKey("R1"), new WSBRecipeData()));
        recList.setModel(model);
        recList.setSelectedIndex(0);

        // The user confirms the delete and acknowledges whatever is shown next.
        Thread answers = answer("Yes", "Okay");
        Method delete = RecipeEdit.class.getDeclaredMethod("deleteButton_Clicked");
        delete.setAccessible(true);
        delete.invoke(screen);
        // Interrupt, then join, so the answering thread has stopped before the next step and
        // cannot click a later box with a leftover answer.
        answers.interrupt();
        answers.join();

        // If the check fails, the message shows which names were deleted.
        assertTrue(deleted.isEmpty(), "deleted " + deleted);
        // View Line Recipes for R1 lists only the line recipe that uses it.
        Field lf = RecipeEdit.class.getDeclaredField("lineRecipeList");
        lf.setAccessible(true);
        Method view = RecipeEdit.class.getDeclaredMethod("showLineRecipes");
        view.setAccessible(true);
        view.invoke(screen);
        // LR1 uses R1 in slot 1 and LR2 does not use it at all, so exactly one entry is expected.
        assertEquals(1, ((JList<?>) lf.get(screen)).getModel().getSize());
    }

    /**
     * Answers the message boxes shown, one after another, with the given buttons and then with No
     * (or Okay where there is no No), until interrupted.
     */
    static Thread answer(String... buttons) {
        // The set compares by identity, so each box is answered once however its equals behaves;
        // next indexes the answer list across boxes in the order they appear.
        Thread t = new Thread(() -> {
            Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            int next = 0;
            while (!Thread.currentThread().isInterrupted()) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof MessageBox && w.isShowing() && seen.add(w)) {
                        // With answer("Yes", "Okay"), the first box gets Yes, the second Okay and
                        // any third No; if a box has no button with the chosen text, Okay is
                        // clicked instead.
                        AbstractButton b = find(w, next < buttons.length ? buttons[next++] : "No");
                        AbstractButton click = b != null ? b : find(w, "Okay");
                        // The click is posted to the event thread, since the box's dialog loop
                        // runs there.
                        SwingUtilities.invokeLater(click::doClick);
                    }
                }
                // An interrupt during the sleep ends the thread at once; one that arrives between
                // sleeps ends it at the loop test.
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        });
        // Daemon, so a thread that is never interrupted cannot keep the JVM running.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Depth-first search of the component tree for the first AbstractButton whose text equals the
     * given text exactly; returns null if none is found. The text must not be null, since equals
     * is called on it.
     */
    static AbstractButton find(java.awt.Container c, String text) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            // Buttons are Containers too, so a button that does not match is searched into as
            // well, and the first match in component order wins.
            if (child instanceof java.awt.Container) {
                AbstractButton found = find((java.awt.Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
