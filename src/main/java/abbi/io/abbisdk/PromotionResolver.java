/*
 * Turns a link into the display name and icon key of the promotion it points to. The promotion id
 * comes either from a start link through DeepLinkData or from the text after "promotion/" in a
 * promotion link; it is then looked up in AppDataStore, and the promotion's class selects one of
 * the DrawableIds icon keys. ResolvedPromotion is also the type PromotionGrid reads for type 7
 * steps.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

public class PromotionResolver {

    /**
     * Pairs a promotion's name with its icon key; the icon key is null for classes that have no
     * mapped icon.
     */
    public static class ResolvedPromotion {
        private String name, iconKey;

        public ResolvedPromotion(String name, String iconKey) {
            this.name = name;
            this.iconKey = iconKey;
        }

        public String getName() {
            return name;
        }

        public String getIconKey() {
            return iconKey;
        }
    }

    public static ResolvedPromotion resolve(String url) {

        // -1 means no id was found; it stays -1 for links of neither kind and for an empty id.
        long promotionId = -1L;

        if ( PromotionClickHandler.isSafeStartLink(url) ) {
            DeepLinkData data = new DeepLinkData(url);

            if ( !TextUtils.isEmpty(data.getPromotionId()) )
                promotionId = Long.valueOf(data.getPromotionId());
        } else if ( PromotionClickHandler.isPromotionLink(url) ) {

            // Example: a link ending in promotion/42 splits into two parts, and parts[1] is 42. A
            // non-numeric id makes Long.valueOf throw NumberFormatException, which is not caught
            // here.
            String[] parts = url.split("promotion/");

            if ( parts.length > 1 )
                promotionId = Long.valueOf(parts[1]);
        }

        ResolvedPromotion result = null;

        if ( promotionId != -1L ) {

            WMPromotionObject promotion = AppDataStore.getInstance().findPromotionById(promotionId);

            if ( promotion != null ) {
                String iconKey;

                // SURVEY and NATIVE_SURVEY share one icon; unlisted classes get a null icon key.
                switch(promotion.getCls()) {
                    case LAUNCHER: {
                        iconKey = DrawableIds.LAUNCHER_ICON;
                        break;
                    }
                    case PROMOTION: {
                        iconKey = DrawableIds.PROMOTION_ICON;
                        break;
                    }

                    case SURVEY:
                    case NATIVE_SURVEY: {
                        iconKey = DrawableIds.SURVEY_ICON;
                        break;
                    }
                    case SWT: {
                        iconKey = DrawableIds.SWT_ICON;
                        break;
                    }
                    case WALKTHROUGH: {
                        iconKey = DrawableIds.WALKTHROUGH_ICON;
                        break;
                    }
                    default: {
                        iconKey = null;
                        break;
                    }
                }

                result = new ResolvedPromotion(promotion.getName(), iconKey);

            }
        }

        // Null when no id was found or no stored promotion has that id.
        return result;
    }

}
