package abbi.io.abbisdk.info;

import java.util.Map;

import org.json.JSONObject;

public class WMCampaignInfo {
    // CTA link associated with the current campaign
    private String mCampaignCta;

    // a unique identifier represents the current campaign
    private String mCampaignId;

    // a unique identifier represents the current CTA link
    private String mCampaignCtaId;

    // campaign data; not set by the constructor
    private Map<String, Object> mCampaignData;

    private WMUserData mUserData;


    public WMCampaignInfo(JSONObject payload,String campaignCta,String campaignCtaId,
                          String campaignId,Map<String, Object> usrAttrs,Map<String, Object> intUsrAttr){
        this.mCampaignCta = campaignCta;
        this.mCampaignId = campaignId;
        this.mCampaignCtaId = campaignCtaId;
        this.mUserData = new WMUserData(payload,usrAttrs,intUsrAttr);
    }


    public String getCampaignCta() {
        return mCampaignCta;
    }

    public String getCampaignCtaId() {
        return mCampaignCtaId;
    }

    public Map<String, Object> getCampaignData() {
        return mCampaignData;
    }

    public String getCampaignId() {
        return mCampaignId;
    }

    public WMUserData getUserData() {
        return mUserData;
    }
}
