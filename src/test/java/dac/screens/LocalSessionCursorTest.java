/*
 * Writes three gateway records straight into a CSDBServer under a temporary GG_HOME and walks them
 * with a session cursor, FIRST then NEXT. It then deletes the record already passed through a
 * plain request and checks that the next NEXT still lands on the third record. The client id is
 * used for the writes, the delete and the cleanup, while the session id from openSession drives
 * only the cursor reads.
 */
package dac.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import dac.data.DatabaseMethod;
import dac.data.GatewayData;
import dac.data.GatewayKey;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/**
 * The client's own Gateway table (10000) read record by record with a session, as Export Data
 * does, while another screen deletes a record the session has already passed.
 */
class LocalSessionCursorTest {

    @Test
    void deleteBehindCursorSkipsNothing() throws Exception {
        // GG_HOME must be in place before G2Client is first loaded; if it was loaded earlier
        // without it, getDataDir reports "./" and the test is skipped instead of running against
        // that directory.
        System.setProperty("GG_HOME", Files.createTempDirectory("client1-cursor").toString());
        assumeFalse("./".equals(G2Client.getDataDir()), "G2Client loaded without GG_HOME");
        CSDBServer db = new CSDBServer();
        RemoteClientId id = new RemoteClientId(-1, 0L);
        for (String a : new String[] {"0.0.0.1", "0.0.0.2", "0.0.0.3"}) {
            assertEquals(0, db.processRequestExecute(id, 10000, DatabaseMethod.WRITE,
                    new GatewayKey(a), new GatewayData(), false));
        }
        try {
            SessionId session = db.openSession(id, 10000);
            GatewayKey key = new GatewayKey();
            GatewayData data = new GatewayData();
            // FIRST and NEXT fill the passed key and data objects in place, and the session holds
            // the position, so the same key object is reused for each step.
            assertEquals(0, db.processRequestExecute(session, 10000, DatabaseMethod.FIRST, key, data, false));
            assertEquals("0.0.0.1", key.getAddress().trim());
            assertEquals(0, db.processRequestExecute(session, 10000, DatabaseMethod.NEXT, key, data, false));
            assertEquals("0.0.0.2", key.getAddress().trim());

            assertEquals(0, db.processRequestExecute(id, 10000, DatabaseMethod.DELETE,
                    new GatewayKey("0.0.0.1"), new GatewayData(), false));

            assertEquals(0, db.processRequestExecute(session, 10000, DatabaseMethod.NEXT, key, data, false));
            assertEquals("0.0.0.3", key.getAddress().trim());
            db.closeSession(session);
        } finally {
            for (String a : new String[] {"0.0.0.1", "0.0.0.2", "0.0.0.3"}) {
                db.processRequestExecute(id, 10000, DatabaseMethod.DELETE, new GatewayKey(a), new GatewayData(), false);
            }
        }
    }
}
