/*
 * Immutable record of one promotion's ratio and threshold on one screen path, with equality by
 * promotion and path.
 */
package abbi.io.abbisdk;

// Historic click-through ratio and median session time of a happy-moment campaign on one screen path
public class UriStatistic {
    private final String viewPath;
    private final double ratio;
    private final double threshold;
    private final long promotionId;

    public UriStatistic(String viewPath, double ratio, double threshold, long promotionId) {
        this.viewPath = viewPath;
        this.ratio = ratio;
        this.threshold = threshold;
        this.promotionId = promotionId;
    }

    public String getViewPath() {
        return viewPath;
    }

    public double getRatio() {
        return ratio;
    }

    public double getThreshold() {
        return threshold;
    }

    public long getPromotionId() {
        return promotionId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UriStatistic)) return false;
        UriStatistic s = (UriStatistic) o;
        // Ratio and threshold are left out, so two records for the same path and promotion are
        // equal even when their figures differ. viewPath must be non-null.
        return promotionId == s.promotionId && viewPath.equals(s.viewPath);
    }

    @Override
    public int hashCode() {
        // Truncating the long id to int still keeps hashCode consistent with equals, since equal
        // records share path and id.
        return viewPath.hashCode() * 31 + (int) promotionId;
    }
}
