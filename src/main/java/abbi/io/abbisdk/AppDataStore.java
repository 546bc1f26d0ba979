/*
 * Holds one process-wide, in-memory copy of flows, tours, tour steps, promotions and captured
 * paths, each replaced whole by its setter and read back by its getter. Lookups scan the lists
 * linearly; getFlow and updatePromotion need their lists set first, while findPromotionById
 * tolerates an unset promotion list.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.ArrayList;
import java.util.List;

public class AppDataStore {

    private List<ScreenElementItem> flows;

    private List<ScreenItem> tours;
    private List<ScreenItem> tourSteps;

    private ArrayList<WMPromotionObject> promotions;

    /**
     * Only paths starts as an empty list; the other lists stay null until their setters run.
     */
    private ArrayList<CapturedItem> paths = new ArrayList<>();


    private static AppDataStore instance = null;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static AppDataStore getInstance() {
        if (instance == null) {
            instance = new AppDataStore();
        }

        return instance;
    }

    /**
     * Returns the first flow whose id equals name, skipping flows with a null id, or null when
     * none matches; flows must already be set, since a null list is not checked.
     */
    public ScreenElementItem getFlow(String name) {
        for (int i = 0; i < flows.size(); i++) {
            if (flows.get(i).getId() == null) continue;
            if (flows.get(i).getId().equals(name)) {
                return flows.get(i);
            }
        }

        return null;
    }

    /**
     * Ids are compared with ==, so getPromotionId is numeric; returns the first match, or null
     * when the list is unset or has no such id.
     */
    public WMPromotionObject findPromotionById(long desiredId) {
        if (promotions != null) {
            for (WMPromotionObject p : promotions) {
                if (p.getPromotionId() == desiredId) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the first stored promotion with the same id in place and stops; if none matches the
     * list is unchanged, so this never adds an entry. promotions must already be set.
     */
    public void updatePromotion(WMPromotionObject promotion) {
        for (int i = 0; i < promotions.size(); i++) {
            if (promotions.get(i).getPromotionId() == promotion.getPromotionId()) {
                promotions.set(i, promotion);
                break;
            }
        }
    }

    /* SETTERS */
    public void setPromotions(ArrayList<WMPromotionObject> promotions) {
        this.promotions = promotions;
    }

    public void setFlows(List<ScreenElementItem> flows) {
        this.flows = flows;
    }

    public ArrayList<WMPromotionObject> getPromotions() {
        return promotions;
    }

    public void setPaths(ArrayList<CapturedItem> paths) {
        this.paths = paths;
    }

    public void setTourSteps(List<ScreenItem> tourSteps) {
        this.tourSteps = tourSteps;
    }

    public List<ScreenElementItem> getFlows() {
        return flows;
    }

    public void setTours(List<ScreenItem> tours) {
        this.tours = tours;
    }

    public List<ScreenItem> getTourSteps() {
        return tourSteps;
    }

    public List<ScreenItem> getTours() {
        return tours;
    }

    public ArrayList<CapturedItem> getPaths() {
        return paths;
    }
}
