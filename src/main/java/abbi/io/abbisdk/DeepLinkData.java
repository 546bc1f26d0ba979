/*
 * The constructor does all the parsing once. Any exception is logged and leaves the fields not yet
 * set at null, so every getter may return null.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

// A safe-start link, abbi://safestart/<base64 JSON {campaignId, url, stepIndex, ctaInternalPackageEnabled, ctaInternalPackage}>:
// the app deep link to open and the campaign to play once it is open
public class DeepLinkData {
    private String promotionId;
    private String url;
    private String packageName;
    private Integer stepIndex;

    public DeepLinkData(String link) {
        try {
            // Only the segment after the first "safestart/" is decoded; a link without that marker
            // splits into one part, and nothing is set.
            String[] parts = link.split("safestart/");
            JSONObject json = parts.length > 1 ? ActivityHelper.decodeBase64Json(parts[1]) : null;
            if (json != null) {
                promotionId = json.has("campaignId") ? json.optString("campaignId") : null;
                url = json.optString("url", null);
                // stepIndex stays null when the key is absent, so callers can tell "no step given"
                // from step 0.
                stepIndex = json.has("stepIndex") ? json.optInt("stepIndex") : null;
                if (json.optBoolean("ctaInternalPackageEnabled", false)) {
                    // packageName is set only when the flag is true. With the flag but no package,
                    // it falls back to the host app's own package name.
                    packageName = json.optString("ctaInternalPackage", ABBI.getApp().getPackageName());
                }
            }
        } catch (Exception e) {
            AbbiLog.error("Failed to parse safe start link %s: %s", link, e.getMessage());
        }
    }

    public String getPromotionId() {
        return promotionId;
    }

    /**
     * Returns the same value as getPromotionId.
     */
    public String getTargetId() {
        return promotionId;
    }

    public String getUrl() {
        return url;
    }

    public String getPackageName() {
        return packageName;
    }

    public Integer getStepIndex() {
        return stepIndex;
    }
}
