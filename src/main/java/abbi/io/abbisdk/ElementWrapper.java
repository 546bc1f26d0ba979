/*
 * Tracks one feature element at run time: an integer state (also exposed as mode), whether the
 * element came from cache, and the shown, pending, clicked, skipped and completed flags.
 * handleResponse merges a response status into the state and fills in any missing id or name on
 * the wrapped element.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class ElementWrapper {

    private FeatureElement element;

    private boolean fromCache;

    private int state;

    private boolean shown;

    private boolean pending;

    private boolean clicked;

    private boolean skipped;

    private boolean completed;

    public ElementWrapper(FeatureElement element, boolean fromCache, int state) {
        try {
            this.element = element;
            this.fromCache = fromCache;
            this.state = state;
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }

    public ElementDescription getDescription() {
        return element.getDescription();
    }

    public void setState(int state) {
        this.state = state;
    }

    public void handleResponse(int status, JSONObject j, boolean fromCache) {
        // A status that is the opposite of a 0 or 1 state promotes the state to 2. State 1 with
        // status 0 gives 2, as does state 0 with status 1. A state already at 2 stays 2.
        if ((status == 0 && state == 1) || (status == 1 && state == 0)) {
            state = 2;
        }
        // The cache flag is replaced for every status except 1.
        if (status != 1) {
            this.fromCache = fromCache;
        }
        element.fillMissing(j);
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public FeatureElement getElement() {
        return element;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    public boolean hasWebElem() {
        return element.getDescription().hasWebElemDesc();
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public int getState() {
        return state;
    }

    /**
     * Mode and state read and write the same field.
     */
    public int getMode() {
        return state;
    }

    public void setMode(int mode) {
        state = mode;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isShown() {
        return shown;
    }

    public boolean isClicked() {
        return clicked;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * True for states 1 and 2, so a state promoted by handleResponse still counts.
     */
    public boolean isInState() {
        return state == 1 || state == 2;
    }

    public boolean isPending() {
        return pending;
    }
}
