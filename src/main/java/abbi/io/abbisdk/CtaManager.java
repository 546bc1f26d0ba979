/*
 * Tracks which call-to-action buttons were clicked for each promotion, split into the current
 * session and earlier sessions, and persists both sets through Storage under the CTA_MANAGER tag.
 * markTriggered adds to the current set, rotateSession folds the current set into the previous one
 * and empties it, and the query methods read from one set or the other. Entries are strings of the
 * form promoId,ctaId, and every click also adds a promoId,ANY marker.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CtaManager {
    public static String tag = "CTA_MANAGER";

    private static String currentSessionKey = "CTA_TRIGGERED_CURRENT_SESSION";
    private static String previousSessionKey = "CTA_TRIGGERED_PREVIOUS_SESSION";

    private static CtaManager instance = null;

    private Set<String> previousSessionCtas;
    private Set<String> currentSessionCtas;

    /**
     * Loads both sets from Storage, and a missing value gives an empty set. If reading throws, the
     * error is logged and the fields may stay null, which is why the two query methods test for
     * null.
     */
    private CtaManager() {
        try {
            Object previousSessionTriggeredCTAs = Storage.getInstance().getValue(tag, previousSessionKey);

            previousSessionCtas = previousSessionTriggeredCTAs != null ?
                    parseSet(previousSessionTriggeredCTAs) : new HashSet<String>();

            Object currentSessionTriggeredCTAs = Storage.getInstance().getValue(tag, currentSessionKey);

            currentSessionCtas = currentSessionTriggeredCTAs != null ?
                    parseSet(currentSessionTriggeredCTAs) : new HashSet<String>();

        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    public static CtaManager getInstance() {
        if (instance == null) {
            instance = new CtaManager();
        }

        return instance;
    }

    /**
     * Reads the text form of a stored set by dropping the first and last character (the brackets)
     * and splitting on ", ". For example "[12,ANY, 12,7]" gives {"12,ANY", "12,7"}, and "[]" gives
     * an empty set.
     */
    private HashSet<String> parseSet(Object object) {
        try {
            String setAsString = object.toString().substring(1, object.toString().length() - 1);
            if (!TextUtils.isEmpty(setAsString)) {
                return new HashSet<String>(Arrays.asList(setAsString.split(", ")));
            }
        } catch (Exception ex) {
            AbbiLog.error("failed to convert Object to hashSet " + ex.getMessage());
        }

        return new HashSet<>();
    }

    /**
     * Looks only at earlier sessions. With entries 12,7 and 12,ANY and promoId 12, it returns
     * ["7"] and leaves out the ANY marker. The trailing comma in the prefix keeps promo 1 from
     * matching entries of promo 12.
     */
    public ArrayList getTriggeredCtaIds(long promoId) {
        ArrayList ctaIds = new ArrayList();
        for (String id : previousSessionCtas) {
            // entries are stored as "<promoId>,<ctaId>"
            if (id.startsWith(promoId + ",")) {
                String[] split = id.split(",");
                if (split.length > 1 && !split[1].equals("ANY")) {
                    ctaIds.add(split[1]);
                }
            }
        }
        return ctaIds;
    }

    public void markTriggered(long promoId, String ctaId) {
        try {
            // The ANY entry lets callers ask whether any CTA of this promotion was hit, without
            // knowing which one.
            String triggeredId = String.format("%d,%s", promoId, ctaId);
            String anyId = String.format("%d,%s", promoId, "ANY");

            currentSessionCtas.add(triggeredId);
            currentSessionCtas.add(anyId);

            Storage.getInstance().putValue(tag, currentSessionKey, currentSessionCtas);
        } catch (Exception ex) {
            AbbiLog.error(ex.getMessage());
        }
    }

    /**
     * Entries hold promoId,ctaId, so callers must pass that combined key, not a bare CTA id.
     */
    public boolean isCurrentSessionTriggered(String ctaId) {
        return (currentSessionCtas != null) && currentSessionCtas.contains(ctaId);
    }

    /**
     * Merges before clearing, then writes both sets so that the next load sees the rotated state.
     */
    public void rotateSession() {
        if (currentSessionCtas != null) {
            previousSessionCtas.addAll(currentSessionCtas);
            currentSessionCtas.clear();
        }
        Storage.getInstance().putValue(tag, currentSessionKey, currentSessionCtas);
        Storage.getInstance().putValue(tag, previousSessionKey, previousSessionCtas);
    }

    public boolean isPreviousSessionTriggered(String ctaId) {
        return (previousSessionCtas != null) && previousSessionCtas.contains(ctaId);
    }
}
