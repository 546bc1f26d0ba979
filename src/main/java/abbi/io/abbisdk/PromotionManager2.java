/*
 * Keeps one shared promotion state for the SDK: the parsed promotion data and its context, a
 * queued and a pending promotion, and a dynamic promotion selector. setPromoData2 has to run
 * before getPromotionById or deletePromotion, because promoData starts null and those calls
 * dereference it. initialize sets the evaluator context, starts sampling, rebuilds the dynamic
 * list from promoData and then posts a data-fetched event. resetFlags arms the queued and pending
 * slots, and applyPromotions then presents each armed promotion once through CampaignManager and
 * disarms it.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

/**
 * singleton class to manage current promotion data of the application
 * implement the singleton pattern to provide a global access to current promotion data.
 */
public class PromotionManager2 {
    /**
     * Created when the class loads, so getInstance always returns this same object.
     */
    private static final PromotionManager2 instance = new PromotionManager2();

    private PromotionManager promoData;

    /**
     * the promotion list to work on
     */
    private AppConfig promoList;

    /**
     * holds a queued promotion
     */
    private WMPromotionObject queuedPromotion;
    /**
     * When true, resetFlags leaves jApplied unchanged, so the queued promotion is not re-armed.
     */
    private boolean resetFlag = false;

    /**
     * boolean value to indicate if the queued promotion was applied
     */
    private boolean jApplied = true;


    /**
     * When true, resetFlags leaves iApplied unchanged, so the pending promotion is not re-armed.
     */
    private boolean simulateMode = false;

    /**
     * boolean value to indicate if the pending promotion was applied
     */
    private boolean iApplied = true;

    /**
     * manages a list of dynamic promotions
     */
    private DynamicPromotionSelector dynamicPromotions;

    /**
     * holds the pending promotion
     */
    private WMPromotionObject pendingPromotion;

    private PromotionManager2() {
        // The selector starts non-null. After clearDynamicPromotions nulls it, getDynamicPromotion
        // returns null and updateDynamicPromotions only logs a warning.
        dynamicPromotions = new DynamicPromotionSelector();
    }

    /**
     * get a singleton instance of the promo manager
     * @return a singleton instance of the promo manager
     */
    public static synchronized PromotionManager2 getInstance() {
        return instance;
    }

    private void applyPromotion(WMPromotionObject promotion) {
        // Null promotions are skipped, and so are launcher promotions while a launcher is already
        // showing. The callers still mark their slot as applied, so a skipped promotion is not
        // retried until resetFlags re-arms it.
        if (promotion == null ||
                (promotion.isLauncher() && CampaignManager.getInstance().isLauncherShowing())) {
            return;
        }

        CampaignManager.getInstance().presentCampaign(promotion, promotion.getPromotionEventsData().getTriggerType());
    }

    public WMPromotionObject getPromotionById(long promoId) {
        return promoData.getPromotionById(promoId);
    }

    public void initialize(AppConfig vJson ) {
        PromotionEvaluator.getInstance().setPromotionContext(vJson);
        AbbiLog.info("====================== DEFAULT  MODE ====================");
        if (StateManager.getInstance().isSettingsVisible()) {
            AbbiLog.info("====================== SIMULATE  MODE ====================");
        }
        refreshPromotions();
        EventBus2.getInstance().post("walkme.sdk.DATA_FETCHED", null);
    }

    public void setQueuedPromotion(WMPromotionObject promotion) {
        queuedPromotion = promotion;
    }

    /**
     * Parses the JSON into a new PromotionManager and keeps its context as promoList. The raw JSON
     * is persisted under PROMOTION_DATA only while settings are not visible. Exceptions are logged
     * and swallowed, so if the constructor throws, the previous promoData and promoList stay in
     * place.
     */
    public synchronized void setPromoData2(JSONObject json, boolean encrypted) {
        try {
            promoData = new PromotionManager(json, encrypted);
            promoList = promoData.getContext();
            if (!StateManager.getInstance().isSettingsVisible()) {
                String jsonString;
                if (json instanceof JSONObject)
                    jsonString = JSONObjectInstrumentation.toString((JSONObject) json);
                else {
                    jsonString = json.toString();
                }
                PersistentStore.getInstance().saveSecured("PROMOTION_DATA", jsonString);
            }
        } catch (Exception e) {
            AbbiLog.error("setPromoData() crashed. error: " + e.getMessage());
        }
    }


    public void setResetFlag(boolean resetFlag) {
        this.resetFlag = resetFlag;
    }

    public synchronized WMPromotionObject getDynamicPromotion() {
        return dynamicPromotions != null ? dynamicPromotions.getCurrentDynamicPromotion() : null;
    }


    public void setSimulateMode(boolean sim){
        this.simulateMode = sim;
    }

    public void deletePromotion(long promoId){
        promoData.removePromotion(promoId);
    }
    public void setPendingPromotion(WMPromotionObject promotion) {
        // Passing null empties the slot, the same as calling clearPendingPromotion.
        if (promotion == null) {
            clearPendingPromotion();
        } else {
            pendingPromotion = promotion;
        }
    }

    public  synchronized void updateDynamicPromotions(){
        if (dynamicPromotions != null && promoData != null) {
            dynamicPromotions.setDynamicPromotions(promoData);
        } else {
            AbbiLog.verbose("==WARN setDynamicPromotionsList  : " + dynamicPromotions + " , " + promoData );
        }
    }

    public void applyQueuedPromotion() {
        // Presents at most once per arming, because the flag goes back to true even when
        // applyPromotion skipped the promotion. For example, resetFlags with resetFlag false sets
        // jApplied to false, the first call presents the queued promotion, and a second call does
        // nothing.
        if(!jApplied){
            applyPromotion(queuedPromotion);
            jApplied = true;
        }

    }

    public void applyPendingPromotion() {
        if(!iApplied){
            applyPromotion(pendingPromotion);
            iApplied = true;
        }
    }

    public PromotionManager getPromoData() {
        return promoData;
    }

    public Boolean hasPromoData(){
        return promoData != null;
    }

    public void clearPendingPromotion() {
        pendingPromotion = null;
    }


    public void clearQueuedPromotion() {
        queuedPromotion = null;
    }

    public WMPromotionObject getPendingPromotion(){
        return pendingPromotion;
    }

    public AppConfig getPromoList() {
        return promoList;
    }

    /**
     * The queued promotion goes before the pending one. Each flag is checked here and again inside
     * the called method.
     */
    public void applyPromotions(){
        if( !isJApplied() ) applyQueuedPromotion();
        if( !isIApplied() ) applyPendingPromotion();
    }

    /**
     * Sampling starts before the dynamic list is rebuilt from promoData. If promoData is still
     * null, the rebuild only logs a warning.
     */
    private void refreshPromotions() {
        PromotionRealtimeManager.getInstance().startSampling2();
        // create dynamic promotions list
        updateDynamicPromotions();
    }

    private boolean isJApplied() {
        return jApplied;
    }

    private void setJApplied(boolean applied) {
        this.jApplied = applied;
    }

    private boolean isResetFlag() {
        return resetFlag;
    }

    private boolean isIApplied() {
        return iApplied;
    }

    private void setIApplied(boolean applied) {
        this.iApplied = applied;
    }

    private boolean isSimulateMode() {
        return simulateMode;
    }

    /**
     * Only ever arms slots, setting flags to false. resetFlag blocks re-arming the queued slot and
     * simulateMode blocks the pending slot, and the flags return to true only after an apply call.
     */
    public void resetFlags(){
        if( ! isResetFlag() ) setJApplied(false);
        if( ! isSimulateMode() ) setIApplied(false);
    }

    public void clearDynamicPromotions() {
        dynamicPromotions = null;
    }
}
