/*
 * Holds the shared impression counters and runs a once-per-second sampling timer that asks
 * CampaignManager to make a decision. Starting and stopping sampling are posted to one background
 * worker. The start step fetches the decider before creating the timer. Stopping cancels the
 * timer, calls the decider's onResume, zeros the timestamps and stops the worker. Recording an
 * impression stamps the current time and increments the per-trigger and per-promotion counts.
 */
package abbi.io.abbisdk;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("WeakerAccess")
public class PromotionRealtimeManager {
    /**
     * Created eagerly, so getInstance always returns this one object.
     */
    private static final PromotionRealtimeManager instance = new PromotionRealtimeManager();

    /**
     * 1000 × 3600 × 12 = 43,200,000 ms. The field is public, static and not final, so it can be
     * reassigned.
     */
    public static long resetIntervalMs = 1000 * 3600 * 12; // 12 hours in milliseconds

    private final BackgroundWorker realtimeDataQueue = new BackgroundWorker("ABRealtimeData");

    private CampaignManager promotionDecider;

    @SuppressWarnings("FieldCanBeLocal")
    private boolean bypassRealtimeAlgo;

    private ImpressionCounters counters = new ImpressionCounters();
    private Timer samplingTimer;

    /**
     * Counts impressions and keeps millisecond timestamps. The constructor is private, so only the
     * manager creates instances.
     */
    public static class ImpressionCounters {
        private int staticCount;
        private int happyCount;
        private Map<Long, Integer> impressionsByPromotion = new HashMap<>();

        private long lastImpressionTimestamp;
        private long nextImpressionTimestamp;
        private long lastSampledTimestamp;

        private ImpressionCounters() {
        }

        public Map<Long, Integer> getImpressionsByPromotion() {
            return impressionsByPromotion;
        }

        public int getStaticCount() {
            return staticCount;
        }

        public int getHappyCount() {
            return happyCount;
        }

        public long getNextImpressionTimestamp() {
            return nextImpressionTimestamp;
        }

        public long getLastSampledTimestamp() {
            return lastSampledTimestamp;
        }

        /**
         * Returns the same field as getHappyCount.
         */
        public int getHappyMomentCount() {
            return happyCount;
        }

        /**
         * Returns the same map as getImpressionsByPromotion, not a copy.
         */
        public Map<Long, Integer> getPromotionHits() {
            return impressionsByPromotion;
        }

        // in seconds, as CampaignManager.isActivityRecent compares them with ActivityHelper.currentTimeSeconds()
        public long getLastEventTime() {
            return lastImpressionTimestamp / 1000;
        }

        public long getLastUserActivityTime() {
            // Converts the millisecond sample time to seconds, in the same way as
            // getLastEventTime.
            return lastSampledTimestamp / 1000;
        }
    }

    public static synchronized PromotionRealtimeManager getInstance() {
        return instance;
    }

    /**
     * Only STATIC and HAPPY_MOMENT triggers raise the shared caps; every trigger type raises the
     * count for its promotion.
     */
    private void increaseImpressionsCounter2(long pId, CampaignTypes.TriggerType triggerType) {
        if (triggerType == CampaignTypes.TriggerType.STATIC) {
            counters.staticCount++;
            AbbiLog.verbose("increaseImpressionsCounter() -- promotion : %d , static, increase capping. cap= %d", pId, counters.staticCount);
        } else if (triggerType == CampaignTypes.TriggerType.HAPPY_MOMENT) {
            counters.happyCount++;
            AbbiLog.verbose("increaseImpressionsCounter() -- promotion : %d , happy, increase capping. cap= %d", pId, counters.happyCount);
        }
        int pCount = 0;
        if (counters.getImpressionsByPromotion().containsKey(pId)) {
            pCount = counters.getImpressionsByPromotion().get(pId);
        }
        // An unseen promotion goes from 0 to 1, and a promotion seen twice goes from 2 to 3.
        counters.getImpressionsByPromotion().put(pId, ++pCount);
    }

    /**
     * The null check keeps at most one timer. The first run is immediate, and later runs follow
     * every 1000 ms on the Timer's own thread. promotionDecider must already be set, which
     * startSampling2 ensures.
     */
    private synchronized void startSamplingTimer() {
        if (samplingTimer == null) {
            samplingTimer = new Timer();
            samplingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    promotionDecider.decideNow();
                }
            }, new Date(), 1000);
        }
    }

    private synchronized void stopSamplingTimer() {
        if (samplingTimer != null) {
            samplingTimer.cancel();
            // A cancelled java.util.Timer cannot be scheduled again, so clearing the field lets
            // the next start create a fresh timer.
            samplingTimer = null;
        }
    }

    public void delayNextImpressionCheck(long delayMs) {
        // A delay of 0 sets the timestamp to the current time, which is how
        // resetNextImpressionTimestamp works.
        counters.nextImpressionTimestamp = ViewUtils.getCurrentTime() + delayMs;
    }

    public void updateLastImpressionTimestamp2(long pId, CampaignTypes.TriggerType triggerType){
        counters.lastImpressionTimestamp = ViewUtils.getCurrentTime();
        AbbiLog.verbose("updateLastImpressionTimestamp() new timestamp: %s", counters.lastImpressionTimestamp);

        increaseImpressionsCounter2(pId, triggerType);
    }

    public void resetCounters() {
        // Swaps in a new object, so any reference obtained earlier from getCounters keeps the old
        // values.
        counters = new ImpressionCounters();
    }

    public BackgroundWorker getRealtimeDataQueue() {
        return realtimeDataQueue;
    }

    public ImpressionCounters getCounters() {
        return counters;
    }

    public void startSampling2() {
        getRealtimeDataQueue().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The decider is fetched lazily on the worker thread before the timer needs
                    // it.
                    if (promotionDecider == null)
                        promotionDecider = CampaignManager.getInstance();

                    AbbiLog.debug("startSampling() called.");
                    startSamplingTimer();
                } catch (Exception e) {
                    AbbiLog.debug("startSampling#run() error: " + e.getMessage());
                }
            }
        });
    }

    public void stopSampling2() {
        getRealtimeDataQueue().post(new Runnable() {
            @Override
            public void run() {
                try {
                    stopSamplingTimer();
                    if (promotionDecider != null) {
                        promotionDecider.onResume();
                        AbbiLog.debug("stopSampling() called. Stopping PromotionDecider.");
                    } else {
                        AbbiLog.debug("stopSampling() called. Couldn't stop PromotionDecider because it wasn't initialized.");
                    }

                    // Only the timestamps are zeroed here; the impression counts and the
                    // per-promotion map survive a stop.
                    counters.nextImpressionTimestamp = 0;
                    counters.lastSampledTimestamp = 0;
                    counters.lastImpressionTimestamp = 0;
                    // Stops the worker as the last step of the stop task, after the other cleanup.
                    realtimeDataQueue.stop();
                } catch (Exception e) {
                    AbbiLog.error("stopSampling#run() error: " + e.getMessage());
                }
            }
        });
    }

    public void bypassRealtimeAlgo() {
        // Only set to true in this class; nothing here clears it.
        bypassRealtimeAlgo = true;
        AbbiLog.info("bypassRealtimeAlgo TRUE");
    }


    public void resetNextImpressionTimestamp() {
        delayNextImpressionCheck(0);
    }

    public void updateLastSampledTimestamp() {
        counters.lastSampledTimestamp = ViewUtils.getCurrentTime();
    }

    public boolean isBypassRealtimeAlgo() {
        return bypassRealtimeAlgo;
    }


    public void clearCounters() {
        clearCounters2();
    }

    public  void clearCounters2() {
        counters.staticCount = 0;
        counters.happyCount = 0;
        // Unlike resetCounters, this clears the counts on the same object and leaves all three
        // timestamps untouched.
        counters.getImpressionsByPromotion().clear();
    }


}
