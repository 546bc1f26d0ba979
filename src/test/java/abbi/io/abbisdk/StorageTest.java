/*
 * Drives Storage and PeriodUtils through one sequence after the SDK has loaded its config. A maybe
 * status sets a time two days ahead, and closed and maybe statuses survive a clear-and-reload.
 * Elapsed periods are then judged both by calendar units and by session counts, and impressions
 * are counted per campaign id. All steps share the one Storage instance, so their order matters.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.StubServer;

/** Campaign statuses, "maybe later" and frequency periods (PeriodUtils), impression and session counts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StorageTest {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void statusesAndCountersDecideWhenACampaignMayShowAgain() throws Exception {
        StubServer server = TestSdk.serve("src/test/resources/core"); // maybe_frequency: 2 days
        // The status checks below depend on the loaded config, so the looper runs until it is
        // there.
        TestSdk.idleUntil(() -> AppInspector.getInstance().getConfig() != null);
        Storage storage = Storage.getInstance();

        long now = System.currentTimeMillis();
        storage.updatePromotionStatus(101L, "abbi://maybe");
        long next = storage.getPromotionStatuses().get(101L).getTime();
        // The stored time must fall in a one-minute window starting two days after now (now +
        // 172,800,000 ms up to 60,000 ms more), which leaves slack for time spent between reading
        // the clock and the update.
        assertTrue(next >= now + 2 * DAY && next < now + 2 * DAY + 60_000);
        assertFalse(PeriodUtils.isMaybeExpired(101L));
        // Moving the stored time to one millisecond before now is enough for the maybe status to
        // count as expired.
        storage.getPromotionStatuses().get(101L).setTime(now - 1);
        assertTrue(PeriodUtils.isMaybeExpired(101L));

        storage.updatePromotionStatus(102L, "abbi://close");
        // Emptying the in-memory map and reloading shows that both statuses were persisted, not
        // only held in memory.
        storage.getPromotionStatuses().clear();
        storage.loadPromotionStatuses(); // persisted per user
        assertEquals("abbi://close", storage.getPromotionStatus(102L));
        assertEquals("abbi://maybe", storage.getPromotionStatus(101L));
        assertFalse(PeriodUtils.hasPeriodPassed(102L, 1, "days"));
        // With the status time eight days back, one week has passed but one month has not, and the
        // check with 3 and an empty unit is also expected to pass.
        storage.getPromotionStatuses().get(102L).setTime(now - 8 * DAY);
        assertTrue(PeriodUtils.hasPeriodPassed(102L, 1, "weeks"));
        assertFalse(PeriodUtils.hasPeriodPassed(102L, 1, "months"));
        assertTrue(PeriodUtils.hasPeriodPassed(102L, 3, ""));

        // No session has been counted since the status was set, so a one-session period has not
        // passed yet.
        assertFalse(PeriodUtils.hasPeriodPassed(102L, 1, "sessions"));
        storage.incrementSessionCounters();
        storage.incrementSessionCounters();
        assertTrue(PeriodUtils.hasPeriodPassed(102L, 1, "sessions"));
        // Id 103 has no status at all and still reports the session period as passed.
        assertTrue(PeriodUtils.hasPeriodPassed(103L, 1, "sessions"));

        // Impressions are counted per id: two records give 2, and an id never recorded gives 0.
        storage.recordImpression(101L);
        storage.recordImpression(101L);
        assertEquals(2, storage.getImpressionCount(101L));
        assertEquals(0, storage.getImpressionCount(102L));
    }
}
