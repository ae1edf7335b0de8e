/*
 * Works out when scheduled reports are due and which time span each archived report covers.
 * Schedule types are 1 (every plant retrieval), 2 (daily), 3 (weekly) and 4 (monthly), each tied
 * to a retrieval clock given in minutes since local midnight. sanitizeLoadedSchedule and
 * migrateFromLegacy repair or upgrade stored rows. loadPlantRetrievalMinutes reads the plant
 * clocks that type 1 relies on. matchesEvent decides whether a finished retrieval triggers a
 * schedule, and periodEndsForCatchUp, nextPeriodEndAfter and computePeriodStart walk period
 * boundaries from the last archived end. All calendar arithmetic uses Calendar.getInstance, so it
 * follows the default time zone.
 */
package dac.util;

import dac.G2Constants;
import dac.data.Database;
import dac.data.DatabaseMethod;
import dac.data.RetrievalTimeData;
import dac.data.RetrievalTimeKey;
import dac.data.SchedReportData;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;
import dac.servers.DataServer;
import dac.servers.RetrievalTimeEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Shared helpers for {@link dac.data.SchedReportData} scheduling and period math.
 */
public final class ReportScheduleUtil
{
    /** Upper bound on archived reports created in one wake cycle for periodic types. */
    public static final int MAX_CATCHUP_PER_WAKE = 24;

    /** Treat lastReportEnd / reportTime values before this as corrupt (epoch-era). */
    public static final long MIN_VALID_SCHEDULE_MS = 946684800000L;

    private ReportScheduleUtil()
    {
    }

    /**
     * Sorted plant retrieval clock times (minutes since midnight) from the plant database,
     * plus the default retrieval time from setup if not already listed.
     */
    public static int[] loadPlantRetrievalMinutes(DataServer ds, RemoteClientId rcid)
    {
        List<Integer> fromDb = new ArrayList<Integer>();
        // The session is closed in the finally block, so it is released even if a request throws.
        // Rows are read with FIRST and then NEXT until a nonzero code ends the scan.
        SessionId ssid = ds.openSession(rcid, Database.RETRIEVAL_TIME);
        try
        {
            RetrievalTimeKey rtk = new RetrievalTimeKey();
            RetrievalTimeData rtd = new RetrievalTimeData();
            int err = ds.clientRequest(ssid, Database.RETRIEVAL_TIME,
                    DatabaseMethod.FIRST, rtk, rtd, false);
            while (err == 0)
            {
                int t = rtk.getTime();
                // Only minutes within one day (0..1439) are kept; anything else is dropped without
                // notice.
                if (t >= 0
                        && t < 1440)
                {
                    fromDb.add(Integer.valueOf(t));
                }
                err = ds.clientRequest(ssid, Database.RETRIEVAL_TIME,
                        DatabaseMethod.NEXT, rtk, rtd, false);
            }
        }
        finally
        {
            ds.closeSession(ssid);
        }

        SetupData sd = new SetupData();
        // The END_OF_DAY setup value becomes one more retrieval clock if it is in range and not
        // already listed. If the GET fails, it is simply left out. Duplicate rows from the
        // database are not removed, and the result may be empty.
        int err = ds.clientRequest(rcid, Database.SETUP,
                DatabaseMethod.GET, new SetupKey(SetupKey.END_OF_DAY),
                sd, false);

        if (err == 0)
        {
            int endOfDay = (int) sd.getL();
            if (endOfDay >= 0 && endOfDay < 1440)
            {
                Integer mm = Integer.valueOf(endOfDay);
                if (!fromDb.contains(mm))
                {
                    fromDb.add(mm);
                }
            }
        }
        // The list is returned in ascending order, so the isSorted checks further down can usually
        // use the caller's array without copying it.
        Collections.sort(fromDb);
        int[] out = new int[fromDb.size()];
        for (int idx = 0; idx < fromDb.size(); idx++)
        {
            out[idx] = fromDb.get(idx).intValue();
        }
        return out;
    }

    /** Call after loading a row from disk to clear corrupt or inconsistent fields. */
    public static boolean sanitizeLoadedSchedule(SchedReportData sr)
    {
        boolean changed = false;
        // A positive value below MIN_VALID_SCHEDULE_MS is reset to 0, and every other method reads
        // 0 as no value.
        if (sr.getLastReportEnd() > 0 && sr.getLastReportEnd() < MIN_VALID_SCHEDULE_MS)
        {
            sr.setLastReportEnd(0);
            changed = true;
        }
        if (sr.getReportTime() > 0 && sr.getReportTime() < MIN_VALID_SCHEDULE_MS)
        {
            sr.setReportTime(0);
            changed = true;
        }
        // Type 1 follows the plant clocks rather than its own, so its minutes are forced to 0. For
        // other types, negative minutes mean unset and are rebuilt from the local clock of a valid
        // reportTime. The return value reports whether anything changed.
        if (sr.getReportType() == 1)
        {
            if (sr.getRetrievalTimeMinutes() != 0)
            {
                sr.setRetrievalTimeMinutes(0);
                changed = true;
            }
        }
        else if (sr.getRetrievalTimeMinutes() < 0 && sr.getReportTime() >= MIN_VALID_SCHEDULE_MS)
        {
            // Migrate legacy row: derive plant clock from wake time stored in reportTime.
            sr.setRetrievalTimeMinutes(minutesFromReportTime(sr.getReportTime()));
            changed = true;
        }
        return changed;
    }

    /** Populate structured fields from legacy reportTime / reportInfo on load. */
    public static void migrateFromLegacy(SchedReportData sr)
    {
        // Rows already at the current version get only the clock fix-ups; the legacy reportInfo
        // decoding below is skipped.
        if (sr.getVersion() >= SchedReportData.VERSION)
        {
            if (sr.getReportType() == 1)
            {
                sr.setRetrievalTimeMinutes(0);
            }
            else if (sr.getRetrievalTimeMinutes() < 0)
            {
                sr.setRetrievalTimeMinutes(minutesFromReportTime(sr.getReportTime()));
            }
            return;
        }
        long rt = sr.getReportTime();
        Calendar cal = null;
        // A valid legacy reportTime supplies both the clock and the calendar date used below.
        // Without one, the clock falls back to midnight (0).
        if (rt >= MIN_VALID_SCHEDULE_MS)
        {
            if (sr.getReportType() != 1)
            {
                sr.setRetrievalTimeMinutes(minutesFromReportTime(rt));
            }
            cal = Calendar.getInstance();
            cal.setTimeInMillis(rt);
        }
        else
        {
            sr.setRetrievalTimeMinutes(0);
        }

        switch (sr.getReportType())
        {
            case 3: // weekly
                int info = sr.getReportInfo();
                // Only bits 0..6 are tested, and the first set bit i gives day i+1, so bit 0 maps
                // to Calendar.SUNDAY (1). Example: reportInfo 4 sets bit 2, giving day 3.
                int valueEncoded = (info << 7) | info;
                for (int i = 0; i < 7; i++)
                {
                    if ((valueEncoded & (1 << i)) != 0)
                    {
                        sr.setDayOfWeek(i + 1);
                        break;
                    }
                }
                // If no bit was set, the weekday of reportTime is used; otherwise dayOfWeek keeps
                // whatever value it already had.
                if (sr.getDayOfWeek() <= 0 && cal != null)
                {
                    sr.setDayOfWeek(cal.get(Calendar.DAY_OF_WEEK));
                }
                break;
            case 4: // monthly
                // The day of month comes from reportTime. Without a valid reportTime, an unset day
                // defaults to the 1st.
                if (cal != null)
                {
                    sr.setDayOfMonth(cal.get(Calendar.DAY_OF_MONTH));
                }
                else if (sr.getDayOfMonth() <= 0)
                {
                    sr.setDayOfMonth(1);
                }
                break;
            default:
                break;
        }
        // Stamping the current version sends the next call into the early-return branch.
        sr.setVersion(SchedReportData.VERSION);
    }

    /** Minutes since local midnight for a wall-clock epoch time. */
    public static int minutesSinceMidnight(long epochTime)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epochTime);
        // These are local wall-clock fields, so the result follows the default zone, including
        // daylight-saving shifts.
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    private static int minutesFromReportTime(long epochTime)
    {
        return minutesSinceMidnight(epochTime);
    }

    /**
     * Largest calendar day that exists in {@code cal}'s month for a configured monthly day-of-month.
     */
    public static int effectiveDayOfMonth(int dayOfMonth, Calendar cal)
    {
        // The day is clamped to the month's length; for example, day 31 in a 28-day February gives
        // 28. Zero or negative days give 1.
        int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (dayOfMonth <= 0)
        {
            return 1;
        }
        return Math.min(dayOfMonth, maxDay);
    }

    /** Whether {@code schedule} matches a completed retrieval {@code event}. */
    public static boolean matchesEvent(SchedReportData schedule, RetrievalTimeEvent event)
    {
        return matchesEvent(schedule, event, null);
    }

    /**
     * Whether {@code schedule} matches a completed retrieval {@code event}.
     * @param plantMinutes plant retrieval clock times for type 1; null falls back to any retrieval
     */
    public static boolean matchesEvent(SchedReportData schedule, RetrievalTimeEvent event, int[] plantMinutes)
    {
        if (!schedule.isEnabled())
        {
            return false;
        }

        int eventMinute = minutesSinceMidnight(event.getRetrievalTime());
        switch (schedule.getReportType())
        {
            case 1: // every plant retrieval
                // With a plant list, type 1 matches only events at a listed minute. With a null or
                // empty list, every retrieval matches.
                if (plantMinutes != null && plantMinutes.length > 0)
                {
                    return indexOfMinute(plantMinutes, eventMinute) >= 0;
                }
                return true;
            case 2: // daily
                // A negative clock means unset, so the schedule never matches. The comparison is
                // at whole-minute resolution.
                if (schedule.getRetrievalTimeMinutes() < 0)
                {
                    return false;
                }
                if (eventMinute != schedule.getRetrievalTimeMinutes())
                {
                    return false;
                }
                return true;
            case 3: // weekly
                if (schedule.getRetrievalTimeMinutes() < 0)
                {
                    return false;
                }
                if (eventMinute != schedule.getRetrievalTimeMinutes())
                {
                    return false;
                }
                Calendar evWeek = Calendar.getInstance();
                evWeek.setTimeInMillis(event.getRetrievalTime());
                return evWeek.get(Calendar.DAY_OF_WEEK) == schedule.getDayOfWeek();
            case 4: // monthly
                if (schedule.getRetrievalTimeMinutes() < 0)
                {
                    return false;
                }
                if (eventMinute != schedule.getRetrievalTimeMinutes())
                {
                    return false;
                }
                Calendar evMonth = Calendar.getInstance();
                evMonth.setTimeInMillis(event.getRetrievalTime());
                // Because of the clamp, a schedule for the 31st fires on the last day of a shorter
                // month.
                int month = effectiveDayOfMonth(schedule.getDayOfMonth(), evMonth);
                return evMonth.get(Calendar.DAY_OF_MONTH) == month;
            default:
                return false;
        }
    }

    /** Archive period start, aligned to the schedule's retrieval clock. */
    public static long computePeriodStart(SchedReportData sr, long periodEnd)
    {
        return computePeriodStart(sr, periodEnd, null);
    }

    /** Archive period start, aligned to plant retrieval clock times (minutes since midnight). */
    public static long computePeriodStart(SchedReportData sr, long periodEnd,
            int[] plantRetrievalMinutes)
    {
        long last = sr.getLastReportEnd();
        if (last > 0 && last < MIN_VALID_SCHEDULE_MS)
        {
            last = 0;
        }
        // A valid lastReportEnd earlier than periodEnd wins, so consecutive archives join with no
        // gap. Otherwise the start is one period before periodEnd.
        if (last > 0 && last < periodEnd)
        {
            return last;
        }
        switch (sr.getReportType())
        {
            case 1:
                return previousRetrievalInstant(periodEnd, plantRetrievalMinutes);
            case 2:
            {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(periodEnd);
                // periodEnd is first snapped to the schedule's clock on the same day and then
                // stepped back. Example: periodEnd 08:03 with clock 480 gives 08:00 the previous
                // day.
                applyRetrievalClock(c, sr.getRetrievalTimeMinutes());
                c.add(Calendar.DATE, -1);
                return c.getTimeInMillis();
            }
            case 3:
            {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(periodEnd);
                applyRetrievalClock(c, sr.getRetrievalTimeMinutes());
                c.add(Calendar.DATE, -7);
                return c.getTimeInMillis();
            }
            case 4:
            {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(periodEnd);
                applyRetrievalClock(c, sr.getRetrievalTimeMinutes());
                c.add(Calendar.MONTH, -1);
                // Going back one month lets Calendar clamp the day; for example, March 31 becomes
                // February 28. The configured day is then clamped against that earlier month.
                c.set(Calendar.DAY_OF_MONTH, effectiveDayOfMonth(sr.getDayOfMonth(), c));
                applyRetrievalClock(c, sr.getRetrievalTimeMinutes());
                return c.getTimeInMillis();
            }
            // Unknown types fall back to the daily rule.
            default:
            {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(periodEnd);
                applyRetrievalClock(c, sr.getRetrievalTimeMinutes());
                c.add(Calendar.DATE, -1);
                return c.getTimeInMillis();
            }
        }
    }

    /** Period ends to archive in chronological order, at most {@code maxCount}. */
    public static List<Long> periodEndsForCatchUp(SchedReportData sr, long nowEnd, int maxCount)
    {
        return periodEndsForCatchUp(sr, nowEnd, maxCount, null);
    }

    /** Period ends to archive in chronological order, at most {@code maxCount}. */
    public static List<Long> periodEndsForCatchUp(SchedReportData sr, long nowEnd, int maxCount,
            int[] plantRetrievalMinutes)
    {
        List<Long> out = new ArrayList<Long>();
        if (maxCount <= 0 || nowEnd <= 0)
        {
            return out;
        }

        if (sr.getReportType() == 1)
        {
            // Type 1 follows plant retrieval instants rather than its own clock, so it has a
            // separate path.
            return hourlyCatchUpEnds(sr, nowEnd, maxCount, plantRetrievalMinutes);
        }

        if (sr.getRetrievalTimeMinutes() < 0)
        {
            return out;
        }

        long last = sr.getLastReportEnd();
        if (last > 0 && last < MIN_VALID_SCHEDULE_MS)
        {
            last = 0;
        }
        // With no valid previous archive, only nowEnd is returned and nothing earlier is
        // backfilled.
        if (last <= 0)
        {
            out.add(Long.valueOf(nowEnd));
            return out;
        }
        if (last >= nowEnd)
        {
            return out;
        }

        long end = nextPeriodEndAfter(sr, last, plantRetrievalMinutes);
        // Ends are walked forward until nextPeriodEndAfter returns -1, an end passes nowEnd, or
        // maxCount is reached. Example: a daily clock of 06:00, last on Monday at 06:00 and nowEnd
        // on Thursday at 07:00 gives Tuesday, Wednesday and Thursday at 06:00. The cap keeps the
        // oldest ends.
        while (end > 0 && end <= nowEnd && out.size() < maxCount)
        {
            out.add(Long.valueOf(end));
            end = nextPeriodEndAfter(sr, end, plantRetrievalMinutes);
        }
        return out;
    }

    private static List<Long> hourlyCatchUpEnds(SchedReportData sr, long nowEnd, int maxCount,
            int[] plantRetrievalMinutes)
    {
        List<Long> out = new ArrayList<Long>();
        long last = sr.getLastReportEnd();
        if (last > 0 && last < MIN_VALID_SCHEDULE_MS)
        {
            last = 0;
        }
        // Without plant clocks there is nothing to step through, so nowEnd is returned only when
        // there has been no earlier archive.
        if (plantRetrievalMinutes == null || plantRetrievalMinutes.length == 0)
        {
            if (last <= 0)
            {
                out.add(Long.valueOf(nowEnd));
            }
            return out;
        }
        if (last <= 0)
        {
            out.add(Long.valueOf(nowEnd));
            return out;
        }
        List<Long> candidates = new ArrayList<Long>();
        // All plant instants in (last, nowEnd] are collected in ascending order first, and only
        // the oldest maxCount of them are kept.
        collectRetrievalInstants(candidates, last, nowEnd, plantRetrievalMinutes);
        for (Iterator<Long> wi = candidates.iterator(); wi.hasNext() && out.size() < maxCount;)
        {
            long instant = wi.next().longValue();
            out.add(Long.valueOf(instant));
        }
        return out;
    }

    /** Next period end strictly after {@code after} for the schedule's retrieval clock. */
    public static long nextPeriodEndAfter(SchedReportData sr, long after)
    {
        return nextPeriodEndAfter(sr, after, null);
    }

    /** Next period end strictly after {@code after} for the schedule's retrieval clock. */
    public static long nextPeriodEndAfter(SchedReportData sr, long after, int[] plantRetrievalMinutes)
    {
        if (sr.getReportType() == 1)
        {
            return nextRetrievalInstantAfter(after, plantRetrievalMinutes);
        }

        Calendar c = Calendar.getInstance();
        // Searching starts on the day of after plus one second, snapped to the schedule's clock on
        // that day, so the snapped time can still fall at or before after.
        c.setTimeInMillis(after + 1000);
        applyRetrievalClock(c, sr.getRetrievalTimeMinutes());
        switch (sr.getReportType())
        {
            case 2:
                // Example with a 06:00 clock: after Monday 06:00 snaps back to Monday 06:00, which
                // is not later, so the result is Tuesday 06:00. After Monday 05:00, the result is
                // Monday 06:00.
                if (c.getTimeInMillis() <= after)
                {
                    c.add(Calendar.DATE, 1);
                    applyRetrievalClock(c, sr.getRetrievalTimeMinutes());
                }
                return c.getTimeInMillis();
            case 3:
                // Scanning eight days reaches the same weekday a week later when today matches but
                // is not strictly after. If dayOfWeek is outside 1..7, the loop ends with -1.
                for (int i = 0; i < 8; i++)
                {
                    applyRetrievalClock(c, sr.getRetrievalTimeMinutes());
                    if (c.get(Calendar.DAY_OF_WEEK) == sr.getDayOfWeek()
                            && c.getTimeInMillis() > after)
                    {
                        return c.getTimeInMillis();
                    }
                    c.add(Calendar.DATE, 1);
                }
                return -1;
            case 4:
                for (int i = 0; i < 14; i++)
                {
                    // Each month's clamped day is tried in turn. The step moves to the 1st of the
                    // next month, so the next clamp starts from a day that exists.
                    c.set(Calendar.DAY_OF_MONTH, effectiveDayOfMonth(sr.getDayOfMonth(), c));
                    applyRetrievalClock(c, sr.getRetrievalTimeMinutes());
                    if (c.getTimeInMillis() > after)
                    {
                        return c.getTimeInMillis();
                    }
                    c.add(Calendar.MONTH, 1);
                    c.set(Calendar.DAY_OF_MONTH, 1);
                }
                return -1;
            default:
                return -1;
        }
    }

    /** Plant retrieval instant preceding the retrieval at or before {@code at}. */
    public static long previousRetrievalInstant(long at, int[] plantMinutes)
    {
        // Without plant clocks, the result is the same time one day earlier.
        if (plantMinutes == null || plantMinutes.length == 0)
        {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(at);
            c.add(Calendar.DATE, -1);
            return c.getTimeInMillis();
        }
        // The array is copied only when it is unsorted, so the caller's array is never reordered.
        int[] sorted = plantMinutes;
        if (!isSorted(sorted))
        {
            sorted = Arrays.copyOf(plantMinutes, plantMinutes.length);
            Arrays.sort(sorted);
        }
        int atMinute = minutesSinceMidnight(at);
        // Example with clocks 06:00 and 18:00: an `at` of 18:00 gives 06:00 the same day. An `at`
        // of 06:00 or 12:00 gives 18:00 the day before. An `at` of 03:00 first moves to the
        // previous day's 18:00 and returns 06:00 of that day.
        int idx = indexOfMinute(sorted, atMinute);
        if (idx < 0)
        {
            idx = largestIndexNotAfter(sorted, atMinute);
        }
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(at);
        if (idx < 0)
        {
            day.add(Calendar.DATE, -1);
            idx = sorted.length - 1;
        }
        // Index 0 has no earlier clock on the same day, so the result is the last clock of the
        // previous day. With a single clock, that means the same minute one day back.
        if (idx <= 0)
        {
            int previousMinute = sorted[sorted.length - 1];
            Calendar prevDay = (Calendar) day.clone();
            prevDay.add(Calendar.DATE, -1);
            return instantOnDay(prevDay, previousMinute);
        }
        return instantOnDay(day, sorted[idx - 1]);
    }

    /** All plant retrieval instants in {@code (afterExclusive, throughInclusive]}. */
    static void collectRetrievalInstants(List<Long> out, long afterExclusive, long throughInclusive,
            int[] plantMinutes)
    {
        // Nothing is added when there are no clocks or the interval is empty.
        if (plantMinutes == null || plantMinutes.length == 0 || throughInclusive <= afterExclusive)
        {
            return;
        }
        int[] sorted = plantMinutes;
        if (!isSorted(sorted))
        {
            sorted = Arrays.copyOf(plantMinutes, plantMinutes.length);
            Arrays.sort(sorted);
        }
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(afterExclusive);
        // Every calendar day from the day of afterExclusive through the day of throughInclusive is
        // checked against each clock. Days ascend and minutes are sorted, so output is
        // chronological. Duplicate minutes produce duplicate instants.
        truncateToMidnight(day);
        Calendar lastDay = Calendar.getInstance();
        lastDay.setTimeInMillis(throughInclusive);
        truncateToMidnight(lastDay);
        while (day.getTimeInMillis() <= lastDay.getTimeInMillis())
        {
            for (int minute : sorted)
            {
                long instant = instantOnDay(day, minute);
                if (instant > afterExclusive && instant <= throughInclusive)
                {
                    out.add(Long.valueOf(instant));
                }
            }
            day.add(Calendar.DATE, 1);
        }
    }

    /** Earliest plant retrieval instant strictly after {@code after}, searching two weeks ahead. */
    private static long nextRetrievalInstantAfter(long after, int[] plantMinutes)
    {
        if (plantMinutes == null || plantMinutes.length == 0)
        {
            return -1;
        }
        List<Long> candidates = new ArrayList<Long>();
        // The search window is fourteen ONE_DAY spans after `after`. The method returns -1 if no
        // instant falls inside it.
        collectRetrievalInstants(candidates, after, after + (14L * G2Constants.ONE_DAY), plantMinutes);
        if (candidates.isEmpty())
        {
            return -1;
        }
        return candidates.get(0).longValue();
    }

    private static int indexOfMinute(int[] sorted, int minute)
    {
        // This linear search returns the first match and does not depend on the order.
        for (int i = 0; i < sorted.length; i++)
        {
            if (sorted[i] == minute)
            {
                return i;
            }
        }
        return -1;
    }

    private static int largestIndexNotAfter(int[] sorted, int minute)
    {
        int best = -1;
        for (int i = 0; i < sorted.length; i++)
        {
            // Because the array is sorted, the last index with a value at or below the minute
            // belongs to the latest clock not after it. The result is -1 when every clock is
            // later.
            if (sorted[i] <= minute)
            {
                best = i;
            }
        }
        return best;
    }

    private static long instantOnDay(Calendar day, int minutesSinceMidnight)
    {
        // Cloning leaves the caller's day calendar unchanged across repeated calls.
        Calendar c = (Calendar) day.clone();
        applyRetrievalClock(c, minutesSinceMidnight);
        return c.getTimeInMillis();
    }

    private static void truncateToMidnight(Calendar c)
    {
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
    }

    private static boolean isSorted(int[] v)
    {
        for (int i = 1; i < v.length; i++)
        {
            if (v[i] < v[i - 1])
            {
                return false;
            }
        }
        return true;
    }

    private static void applyRetrievalClock(Calendar c, int minutesSinceMidnight)
    {
        // Example: 1085 gives 18:05. A negative value gives a negative minute, which the default
        // lenient Calendar rolls back into the previous day.
        int hour = minutesSinceMidnight / 60;
        int minute = minutesSinceMidnight % 60;
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
    }
}
