/*
 * Maps campaign kinds to string keys and display labels, and trigger kinds to integer codes and
 * labels. Both enums are fixed tables whose lookups switch on, or compare against, the stored
 * value.
 */
package abbi.io.abbisdk;

public class CampaignTypes {

    public enum CampaignType {
        PROMOTION("PROMOTION_BUILDER"),
        WALKTHROUGH("WALKTHROUGH"),
        SWT("SWT"),
        SPLIT("SWT_SPLIT"),
        PENDING("SWT_PENDING"),
        SURVEY("SURVEY"),
        LAUNCHER("LAUNCHER"),
        NATIVE_SURVEY("NATIVE_SURVEY"),
        WAIT_FOR("WAIT_FOR"),
        DATA("WM_DATA"),
        CONNECTED("SWT_CONNECTED");

        private String key;

        CampaignType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * The label is chosen by the key string. SPLIT, PENDING, WAIT_FOR, DATA and CONNECTED
         * match no case and return an empty string, while SURVEY and NATIVE_SURVEY both give
         * "Survey".
         */
        public String getDisplayName() {
            String name = "";
            switch (key) {
                case "PROMOTION_BUILDER":
                    name = "ShoutOut";
                    break;
                case "WALKTHROUGH":
                    name = "Walk-Thru";
                    break;
                case "SWT":
                    name = "Smart Walk-Thru";
                    break;
                case "SURVEY":
                    name = "Survey";
                    break;
                case "NATIVE_SURVEY":
                    name = "Survey";
                    break;
                case "LAUNCHER":
                    name = "Launcher";
                    break;
            }
            return name;
        }

        public String getTypeName() {
            // Same result as getDisplayName, so the empty-string cases carry over.
            return getDisplayName();
        }
    }

    public enum TriggerType {
        TRIGGER_API(-1),
        HAPPY_MOMENT(0),
        STATIC(1);

        private int code;

        TriggerType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            // Only codes 1 and 0 get a label; TRIGGER_API's -1, or any other code, gives
            // "Unknown".
            return code == STATIC.code ? "Static" : code == HAPPY_MOMENT.code ? "Happy Moment" : "Unknown";
        }
    }
}
