/*
 * Drives CycleReportLoader against an in-memory ServerConnection that holds a single cycle at time
 * 2000. It checks that after that record, both the next read and a newly opened run return null
 * rather than failing. The static messagesLoader field of G2Client is filled by reflection only
 * when it is null, and it is restored in finally.
 */
package dac.reports;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import dac.data.CycleByCycle;
import dac.data.Data;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.GenericData;
import dac.data.Key;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.ServerConnection;
import dac.screens.G2Client;

/**
 * Cycles report over a single record: once that record is printed, opening the next run finds
 * nothing after it and ends the report instead of failing.
 */
class CycleReportLoaderTest {
    @Test
    @SuppressWarnings("unchecked")
    void singleRecordReportEndsAfterItsRecord() throws Exception {
        // the server holds one cycle record at time 2000
        ServerConnection server = new ServerConnection(null, null) {
            @Override
            public <K extends Key, D extends Data> QueryResult<K, D> multiRequest(int tableId, DatabaseMethod method, GenericFilter<K, D> filter) {
                QueryResult<K, D> r = new QueryResult<>(0);
                r.noRecords = 1;
                return r;
            }

            @Override
            public <K extends Key, D extends Data> QueryResult<K, D> multiRequest(int tableId, GenericFilter<K, D> filter) {
                QueryResult<K, D> r = new QueryResult<>(0);
                // Trace: the run from 1000 receives the record at 2000. The next run starts from
                // 2000, fails the below-2000 test and gets nothing.
                if (((CycleByCycle) filter.getKey()).getTime() < 2000)
                    r.add((G2Record<K, D>) (G2Record<?, ?>) new G2Record<>(new CycleByCycle(2000), new GenericData()));
                return r;
            }
        };
        Field texts = G2Client.class.getDeclaredField("messagesLoader");
        texts.setAccessible(true);
        Object before = texts.get(null);
        if (before == null)
            texts.set(null, ReportTestSetup.noMessages());
        try {
            ReportMetrics m = ReportTestSetup.letter();
            // The loader covers 1000 to 3000, and its first run starts at the key 1000.
            CycleReportLoader loader = new CycleReportLoader(0, 0, m, 1000, 3000, (short) 1,
                    new CycleByCycle(1000), server, false);
            G2Record<CycleByCycle, GenericData> previous = loader.createRecord();
            assertNotNull(loader.getNextRecord(previous));
            assertNull(loader.nextRecord(previous));
            // the next page opens a run after the only record
            assertNull(loader.getNextRecord(previous));
        } finally {
            texts.set(null, before);
        }
    }
}
