/*
 * Keeps a weighted list of candidate promotions and picks one at random, or none, using how long
 * the session has run. setDynamicPromotions must run first: it stores the PromotionManager and
 * fills the candidate list by adding each promotion once per unit of weight.
 * getCurrentDynamicPromotion then draws from that list. Short sessions, compared with the sample
 * rate and with per-path thresholds, make a null result more likely. Both methods read the current
 * views path from the shared EventTracker, so the weights and thresholds depend on the screen the
 * user is on at the time of each call.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DynamicPromotionSelector {
    /**
     * Weighted pool, where a promotion appears once per unit of weight. Example: weight 4 means
     * four entries, so it is four times as likely as a weight-1 promotion to be drawn.
     */
    private ArrayList<WMPromotionObject> candidates = new ArrayList<>();
    private EventTracker userSegment = EventTracker.getInstance();

    /**
     * Set only by setDynamicPromotions; getCurrentDynamicPromotion reads URI statistics and
     * promotions by id from it.
     */
    private PromotionManager data;

    /**
     * Returns a candidate, a fresh lookup from the manager, or null when no pick is made. Any
     * exception is logged and also gives null.
     */
    public WMPromotionObject getCurrentDynamicPromotion() {
        try {

            double currentRankValue = UserData.getInstance().getSessionDurationSeconds();
            double rankParam = UserData.getInstance().getSampleRate();
            int availableCount = candidates.size();

            if (availableCount > 0) {
                int randomIndex = availableCount - 1;
                long F = 0;
                // When the session is shorter than the sample rate, F extra "empty" slots are
                // added to the draw. Example: 5 candidates, 25 s of session, rate 100: F = (1 -
                // 0.25) * 4 = 3, so there are 8 slots (0..7).
                if ((0 < rankParam) && (currentRankValue < rankParam)) {
                    F = (long) ((1 - currentRankValue / rankParam) * randomIndex);
                }

                randomIndex += F;

                Random rand = new Random();
                int random = rand.nextInt(randomIndex + 1);

                // Slots past the last real candidate mean no promotion. In the example, draws 5, 6
                // and 7 give null, a 3 in 8 chance.
                if (random > randomIndex - F) {
                    return null;
                } else {

                    long promotionId = candidates.get(random).getPromotionId();

                    String currentPath = userSegment.getCurrentViewsPath();

                    List<UriStatistic> promotionUriStats = data.getUriStatistics().get(promotionId);
                    if (promotionUriStats != null) {
                        for (UriStatistic statistic : promotionUriStats) {
                            if (statistic.getViewPath().contentEquals(currentPath)) {
                                // check threshold
                                double thresholdParam = statistic.getThreshold();
                                // The threshold check applies only to statistics for the current
                                // path, and only while the session is below that path's threshold.
                                // Otherwise the loop goes on and the drawn candidate is returned
                                // at the end.
                                if (currentRankValue < thresholdParam) {
                                    // Returns the promotion with chance 1/x. Example: 5 s against
                                    // a threshold of 10 gives x = (0.5 * 10 + 1) = 6, so 1 in 6.
                                    int x = (int) ((1 - currentRankValue / thresholdParam) * 10 + 1);

                                    rand = new Random();
                                    random = rand.nextInt(x);

                                    if (random != 0)
                                        return null;

                                    return data.getPromotionById(promotionId);
                                }
                            }
                        }
                    }

                    return candidates.get(random);
                }
            }

        } catch (Exception e) {
            AbbiLog.error("===ERR getCurrentDynamicPromotion " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * A null manager is only logged and leaves the previous manager and candidates in place.
     * Otherwise the pool is rebuilt from scratch.
     */
    public void setDynamicPromotions(PromotionManager data) {
        AbbiLog.verbose("setDynamicPromotionsList   ");
        try {

            if (data == null) {
                AbbiLog.verbose("===ERR setDynamicPromotionsList  , data is null");

            } else {
                this.data = data;
                candidates.clear();

                String currentPath = userSegment.getCurrentViewsPath();

                List<WMPromotionObject> dynamicPromotions = this.data.getHappyMomentPromotions();

                for (WMPromotionObject wmPromotionObject : dynamicPromotions) {
                    // Only promotions with a display count below 1 are eligible.
                    if (wmPromotionObject.getDisplayCount() < 1) {
                        int uriWeight = 1;
                        List<UriStatistic> promotionUriStats = data.getUriStatistics().get(wmPromotionObject.getPromotionId());
                        if (promotionUriStats != null) {
                            for (UriStatistic statistic : promotionUriStats) {
                                if (currentPath.contentEquals(statistic.getViewPath())) {

                                    // Each statistic matching the current path adds the truncated
                                    // (ratio - 0.1) * 10. Example: ratio 0.45 adds 3, giving
                                    // weight 4; ratios at or below 0.2 add nothing.
                                    int extraWeight = (int) (( statistic.getRatio() - 0.1) * 10);
                                    if (extraWeight > 0)
                                        uriWeight += extraWeight;
                                }
                            }
                        }

                        // The path weight is scaled by priority. A priority of 0 or less makes the
                        // loop add no entries, so that promotion is never drawn.
                        int weight = uriWeight * wmPromotionObject.getPriority();
                        for (int i = 0; i < weight; i++) {
                            candidates.add(wmPromotionObject);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AbbiLog.error("===ERR setDynamicPromotionsList " + e.getLocalizedMessage());
        }
    }
}
