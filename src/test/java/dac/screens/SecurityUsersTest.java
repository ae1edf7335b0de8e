/*
 * Starts a demo server inside the test JVM and drives it over RMI on a fixed local port. Setup
 * reaches MlanDac's create and init by reflection and points G2Server's static data location at a
 * new temporary folder. It saves the previous static values so they can be put back after
 * shutdown. The single test turns security on, manages a user as admin, lets that user change his
 * own password, and then turns security off again in a finally block.
 */
package dac.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldalin.gg.common.MessagesLoader;
import com.peldalin.gg.common.MessagesReader;
import dac.data.DatabaseMethod;
import dac.data.LanguageData;
import dac.data.LanguageKey;
import dac.data.Pds;
import dac.data.SecurityData;
import dac.data.SecurityKey;
import dac.remote.RemoteClientId;
import dac.remote.RemoteServer;
import dac.servers.G2Server;
import dac.servers.MlanDac;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Main > Security against a demo server started as G2Server starts it, with the requests Setup
 * and the Security screen send: security is switched on (the first Login names the admin
 * password), the admin adds a user and changes his privileges, the user changes his own password,
 * and the admin deletes him but cannot delete "admin".
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class SecurityUsersTest {
    private static final int PORT = 26199;
    /**
     * The previous G2Server differentLocation and dataHome values, restored by stop after the
     * server shuts down.
     */
    private static Object dac, otherBefore, homeBefore;
    private static RemoteServer server;

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Picks the first declared method whose name and argument count match, without checking
     * parameter types; pass a null object for static methods such as create.
     */
    private static Object call(Class<?> c, Object o, String name, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        throw new NoSuchMethodException(name);
    }

    @BeforeAll
    static void demoServer() throws Exception {
        // a data folder of its own, as the server's "other data folder" (dbloc.dat) gives one
        otherBefore = field(G2Server.class, "differentLocation").get(null);
        homeBefore = field(G2Server.class, "dataHome").get(null);
        field(G2Server.class, "differentLocation").set(null, true);
        field(G2Server.class, "dataHome").set(null, Files.createTempDirectory("client2-server").toString());
        // Null writers are installed only when no output is set yet, so writers already in place
        // in this JVM are kept.
        if (G2Server.err == null)
            G2Server.out = G2Server.err = G2Server.debug = new PrintWriter(Writer.nullWriter(), true);
        // A messages loader reading the Language data from the new data folder is created only
        // when none exists yet.
        if (field(G2Server.class, "messagesLoader").get(null) == null)
            field(G2Server.class, "messagesLoader").set(null, new MessagesLoader((short) 0, new MessagesReader(
                    new Pds(G2Server.getDataDir(), "Language", LanguageKey.class, LanguageData.class))));
        dac = call(MlanDac.class, null, "create");
        // The list carries startup arguments that select demo mode and the RMI port the lookup
        // below uses.
        call(MlanDac.class, dac, "init", new ArrayList<>(List.of("mode=demo", "server=" + PORT)));
        server = (RemoteServer) LocateRegistry.getRegistry("127.0.0.1", PORT).lookup("RemoteServer");
    }

    @AfterAll
    static void stop() throws Exception {
        if (dac != null)
            call(MlanDac.class, dac, "shutDown");
        // Restored after shutDown so later tests see G2Server's data location as it was before
        // this class ran.
        field(G2Server.class, "differentLocation").set(null, otherBefore);
        field(G2Server.class, "dataHome").set(null, homeBefore);
    }

    private static SecurityData user(String password, long privileges) {
        SecurityData d = new SecurityData();
        d.setPassword(password);
        d.setPrivilege(privileges);
        return d;
    }

    @Test
    void usersAddedUpdatedDeletedAndOwnPasswordChanged() throws Exception {
        // Setup > Enable security system: the first Login names the admin password
        RemoteClientId anyone = server.openRemoteConnection("", "", false);
        // The empty credentials work only because security is still off at this point.
        assertTrue(server.toggleSecurity(anyone, "admin", "adminpw"));
        // Polls up to 300 times at 100 ms, about 30 seconds and inside the 60-second timeout,
        // because enabling may not show at once.
        for (int i = 0; i < 300 && !server.isSecurityEnabled(); i++)
            Thread.sleep(100);
        assertTrue(server.isSecurityEnabled());
        RemoteClientId root = server.openRemoteConnection("admin", "adminpw", false);
        // A client key of 0 means the login was refused, as the old-password login after the
        // change shows.
        assertNotEquals(0L, root.clientKey);
        try {
            // Main > Security as admin: ADD, then UPDATE of the privileges
            SecurityKey key = new SecurityKey("c2user");
            // Every security request uses database number 10, and a result of 0 means success.
            assertEquals(0, server.remoteRequest(root, 10, DatabaseMethod.ADD, key, user("pw1", 1L)).result);
            SecurityData read = server.remoteRequest(root, 10, DatabaseMethod.GET, key, new SecurityData()).data;
            // Privileges form a bit mask: 1 | 16 gives 17, which the following GET reads back.
            read.setPrivilege(1L | 16L);
            assertEquals(0, server.remoteRequest(root, 10, DatabaseMethod.UPDATE, key, read).result);
            assertEquals(17L, server.remoteRequest(root, 10, DatabaseMethod.GET, key, new SecurityData()).data.getPrivilege());

            // the user changes his own password
            RemoteClientId bob = server.openRemoteConnection("c2user", "pw1", false);
            assertNotEquals(0L, bob.clientKey);
            // The wrong old password must leave pw1 in place, or the next change from pw1 would
            // fail.
            assertFalse(server.updateUserPassword(bob, "wrong", "pw2"), "old password checked");
            assertTrue(server.updateUserPassword(bob, "pw1", "pw2"));
            assertEquals(0L, server.openRemoteConnection("c2user", "pw1", false).clientKey);
            assertNotEquals(0L, server.openRemoteConnection("c2user", "pw2", false).clientKey);

            assertNotEquals(0, server.remoteRequest(root, 10, DatabaseMethod.DELETE,
                    new SecurityKey("admin"), new SecurityData()).result, "admin can't be deleted");
            assertEquals(0, server.remoteRequest(root, 10, DatabaseMethod.DELETE, key, new SecurityData()).result);
            // A nonzero GET result shows the deleted record is gone.
            assertNotEquals(0, server.remoteRequest(root, 10, DatabaseMethod.GET, key, new SecurityData()).result);
        } finally {
            // Toggling again with admin's connection switches security off, and the loop waits for
            // that so the server does not shut down with security on.
            server.toggleSecurity(root, "admin", "adminpw");
            for (int i = 0; i < 300 && server.isSecurityEnabled(); i++)
                Thread.sleep(100);
        }
    }
}
