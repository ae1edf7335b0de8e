package dac.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dac.data.CycleByCycle;

/**
 * Cycle-by-cycle file purge: deleting with a key equal to a stored cycle removes every older
 * cycle and keeps that one, as a key between two cycles does.
 */
class AdsPurgeTest {
    @TempDir
    Path dir;

    @Test
    void purgeAtAStoredTimeRemovesAllOlderCycles() throws Exception {
        Ads ads = new Ads(dir.toString(), "P1", CycleByCycle.class);
        assertTrue(ads.create(true));
        for (long t : new long[] { 100, 200, 300, 400 })
            ads.insert(new CycleByCycle(t), null);

        assertEquals(2, ads.delete(new CycleByCycle(300)));
        assertEquals(2, ads.getRecordCount());
        CycleByCycle first = new CycleByCycle();
        assertTrue(ads.first(first, null));
        assertEquals(300, first.getTime());
        ads.close();
    }
}
