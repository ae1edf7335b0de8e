package dac.screens;

import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The client as G2Client.main prepares it before any screen is built: GG_HOME set and the
 * translations loaded.
 */
public final class ClientTestHome {
    private ClientTestHome() {
    }

    /**
     * Skips the test without a display, points GG_HOME at a new temporary folder and loads the
     * translations. The client data dir is read once, when G2Client is first loaded, so another
     * test may have loaded it first with its own GG_HOME; only "./" is refused.
     *
     * @return the new folder
     */
    public static Path start(String prefix) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Path dir = Files.createTempDirectory(prefix);
        System.setProperty("GG_HOME", dir.toString());
        assumeFalse("./".equals(G2Client.getDataDir()), "G2Client loaded without GG_HOME");
        Method setup = G2Client.class.getDeclaredMethod("setupTranslation");
        setup.setAccessible(true);
        setup.invoke(G2Client.get());
        return dir;
    }

    /** Reads a field of the screen that its own class declares, private ones too. */
    public static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
