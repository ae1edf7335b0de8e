/*
 * Checks that the Blender Keypad screen starts a new idle timer after the keypad is used again
 * once the previous timer has ended. A proxy server grants and returns the remote keypad and
 * accepts every request. After blender 33 is selected in the private wsbField, idleTimer finds the
 * live "RemoteKeypad" thread. The test waits until that thread sleeps, backdates the private time
 * field by just over five minutes and interrupts the thread, then clicks the "1" button. It
 * expects a live RemoteKeypad thread that is a different object.
 */
package dac.screens;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dac.data.Data;
import dac.data.Key;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import javax.swing.JButton;
import javax.swing.JComboBox;
import org.junit.jupiter.api.Test;

/**
 * Control > Blender Keypad: after the remote keypad was disabled for five idle minutes, using the
 * keypad again arms the idle timer again.
 */
class KeyPadIdleTest {

    /**
     * Fields are looked up on KeyPad itself, where they are declared, and opened for private
     * access.
     */
    private static Field field(String name) throws Exception {
        Field f = KeyPad.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Thread.getAllStackTraces gives a snapshot of every live thread; the first live one named
     * "RemoteKeypad" is returned, or null.
     */
    private static Thread idleTimer() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("RemoteKeypad") && t.isAlive()) {
                return t;
            }
        }
        return null;
    }

    private static JButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JButton && text.equals(((JButton) child).getText())) {
                return (JButton) child;
            }
            if (child instanceof Container) {
                JButton b = button((Container) child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    void keypadUsedAfterIdleDisableIsTimedAgain() throws Exception {
        ClientTestHome.start("client-keypad");
        // A server whose blenders take the remote keypad and allow it to be given back.
        RemoteServer server = (RemoteServer) Proxy.newProxyInstance(RemoteServer.class.getClassLoader(),
                new Class<?>[] {RemoteServer.class}, (proxy, m, a) -> {
                    switch (m.getName()) {
                        case "multiRequest": return new QueryResult<>(0);
                        case "remoteRequest": return new RemoteRecord<>(0, (Key) a[3], (Data) a[4]);
                        // Keypad requests succeed, status reads 0, and keystrokes return false.
                        case "setRemoteKeypad": return true;
                        case "remoteSoftStatus": return 0;
                        case "remoteSendKeyStroke": return false;
                        default: return null;
                    }
                });
        KeyPad screen = new KeyPad("Keypad");
        screen.setRemoteServer(new ServerConnection(server, new RemoteClientId(1, 1L)));
        @SuppressWarnings("unchecked")
        JComboBox<String> wsbField = (JComboBox<String>) field("wsbField").get(screen);
        wsbField.addItem("33");
        wsbField.setSelectedIndex(1);

        // The timer wakes after five idle minutes and gives the keypad back to blender 33.
        Thread timer = idleTimer();
        // Waits in 10 ms steps until the timer is in its timed sleep, so the interrupt lands while
        // it waits.
        while (timer.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        // 300001 ms is five minutes plus 1 ms, so the last use looks just older than the
        // five-minute idle limit.
        field("time").setLong(screen, System.currentTimeMillis() - 300001L);
        timer.interrupt();
        // Gives the old timer up to five seconds to end after it has given the keypad back.
        timer.join(5000);

        button(screen.getContentPane(), "1").doClick();
        Thread again = idleTimer();
        // The check again != timer rules out finding the old timer thread a second time.
        assertTrue(again != null && again != timer, "no new idle timer after the keypad was used again");
    }
}
