/*
 * Drives the private criteriaPurge of the Advanced Purge/Archive screen against a proxy
 * RemoteServer. The proxy answers each multiRequest with the one kept record whenever the screen's
 * filter admits it, and answers every other call with a RemoteRecord built from -1 and no key or
 * data. So the record is never removed, and the test passes only if the purge returns within ten
 * seconds. The screen is built after ClientTestHome.start has set GG_HOME and loaded the
 * translations.
 */
package dac.screens;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import org.junit.jupiter.api.Test;

/** Advanced Purge/Archive's purge by the selection criteria, against the server's answers. */
class AdvancedPurgeArchiveTest {
    @Test
    void criteriaPurgeEndsWhenTheServerKeepsARecord() throws Exception {
        ClientTestHome.start("client-purge");
        MaterialUsageKey kept = new MaterialUsageKey(System.currentTimeMillis(), "RESIN");
        MaterialUsageData data = new MaterialUsageData();
        // The stop time is one second after the key's start time, so the record covers a span that
        // time criteria can match.
        data.setStopTime(kept.getStartTime() + 1000);
        // The server lists the record while the filter admits it, and does not delete it.
        RemoteServer server = (RemoteServer) Proxy.newProxyInstance(RemoteServer.class.getClassLoader(),
                new Class<?>[] {RemoteServer.class}, (proxy, m, a) -> {
                    if (m.getName().equals("multiRequest")) {
                        QueryResult<MaterialUsageKey, MaterialUsageData> r = new QueryResult<>(0);
                        @SuppressWarnings("unchecked")
                        GenericFilter<MaterialUsageKey, MaterialUsageData> filter = (GenericFilter<MaterialUsageKey, MaterialUsageData>) a[2];
                        if (filter.satisfies(kept, data)) {
                            r.add(kept.copy(), data);
                        }
                        return r;
                    }
                    return new RemoteRecord<>(-1, null, null);
                });
        ServerConnection connection = new ServerConnection(server, new RemoteClientId(1, 1L));
        AdvancedPurgeArchive screen = new AdvancedPurgeArchive(connection, "Purge");
        screen.setRemoteServer(connection);
        // criteriaPurge is private, so it is reached by reflection with its exact boolean
        // parameter type.
        Method purge = AdvancedPurgeArchive.class.getDeclaredMethod("criteriaPurge", boolean.class);
        purge.setAccessible(true);
        // The invoke runs in another thread and is cut off after ten seconds, so a purge that
        // never ends fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> purge.invoke(screen, false));
    }
}
