/*
 * Does the time and session arithmetic that decides when a promotion may show again, reading
 * promotion statuses and session counters from Storage and frequency settings from the app config.
 * hasPeriodPassed chooses between a wall-clock check and a session-count check from the period
 * type name. computeNextEligibleTime returns an epoch-millisecond time a whole number of days
 * ahead.
 */
package abbi.io.abbisdk;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class PeriodUtils {

    /**
     * Uses the configured interval when the frequency type is "days", and otherwise a random 1 to
     * 5 days. nextInt(5) returns 0 to 4, so adding 1 shifts the range to 1 to 5.
     */
    public static Long computeNextEligibleTime() {
        int interval = 0;
        AppDefinition ac = AppInspector.getInstance().getConfig();
        if (ac != null && ac.getMaybeFrequencyType() != null && ac.getMaybeFrequencyType().equals("days")) {
            interval = AppInspector.getInstance().getConfig().getMaybeInterval();
        } else {
            Random n = new Random();
            //if interval is not set we make the default to 1-5 days
            interval = 1 + n.nextInt(5);
        }
        Date date = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, interval);
        return c.getTime().getTime();
    }

    /**
     * Maps "sessions" to "session" and the three calendar units to "time", and passes other values
     * through unchanged. A null type throws from the switch.
     */
    private static String normalizePeriodType(String type) {
        switch (type) {
            case "sessions":
                type = "session";
                break;
            case "months":
            case "weeks":
            case "days":
                type = "time";
                break;
            default:
                break;
        }
        return type;
    }

    public static boolean isMaybeExpired(Long promotionId) {
        Long eventPlayTime = Storage.getInstance().getPromotionStatuses().get(promotionId).getTime();
        String state = Storage.getInstance().getPromotionStatuses().get(promotionId).getState();
        Long currentTime = new Date().getTime();
        return state.equals("abbi://maybe") && currentTime >= eventPlayTime;
    }

    /**
     * Returns true for unknown types and on any exception, such as a null type or a missing
     * status. For sessions with period 2, a count of 3 has passed, a count of 2 has not, and no
     * count at all counts as passed.
     */
    public static boolean hasPeriodPassed(Long promotionId, int period, String periodType) {
        try {
            if (normalizePeriodType(periodType).equals("time")) {
                Long eventPlayTime = Storage.getInstance().getPromotionStatuses().get(promotionId).getTime();
                return isTimePeriodPassed(eventPlayTime, period, periodType);

            } else if (normalizePeriodType(periodType).equals("session")) {
                Integer dismissCount = Storage.getInstance().getSessionCounters().get(promotionId);
                if (dismissCount == null) return true;
                return dismissCount > period;
            }
        } catch (Exception ex) {
            AbbiLog.error("Failed to check if period passed " + ex.getMessage());
        }
        return true;
    }

    /**
     * A month is taken as 30 days. For 2 weeks the deadline is eventPlayTime plus 2*7*24*3600000 =
     * 1,209,600,000 ms.
     */
    private static boolean isTimePeriodPassed(Long eventPlayTime, int period, String periodType) {
        Long timePassed = 0L, currentTime = new Date().getTime();
        Long hours = 1000L * 60 * 60;

        switch (periodType) {
            case "months":
                timePassed = eventPlayTime + hours * 24 * 30 * period;
                break;
            case "weeks":
                timePassed = eventPlayTime + hours * 24 * 7 * period;
                break;
            case "days":
                timePassed = eventPlayTime + hours * 24 * period;
                break;
            default: break;
        }
        return currentTime >= timePassed;
    }
}
