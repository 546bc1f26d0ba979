/*
 * Holds SDK switches parsed from a JSON object and serialises them back under the same keys, so
 * toJson output fed to the constructor yields equal values.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class SdkSettings {


    private boolean enabled;
    private int delay;
    private boolean tapEffect;
    private boolean paused;


    /**
     * A null object throws inside the try and is logged, leaving every field at its Java default,
     * including delay 0.
     */
    public SdkSettings(JSONObject object) {
        try {
            this.enabled = object.optBoolean("enabled");
            // Absent keys give false for the flags and 400 for delay.
            this.delay = object.optInt("delay",400);
            this.tapEffect = object.optBoolean("tap_effect");
            this.paused = object.optBoolean("paused");
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
    }


    /**
     * Only enabled and paused can change after construction; delay and tap effect are fixed by the
     * JSON.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean getPaused() {
        return this.paused;
    }

    public int getDelay() {
        return this.delay;
    }

    public boolean getTapEffect() {
        return this.tapEffect;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("enabled", this.enabled);
            object.put("delay", this.delay);
            object.put("paused", this.paused);
            object.put("tap_effect", this.tapEffect);
        } catch (Exception e) {
            AbbiLog.error(e.getMessage());
        }
        return object;
    }
}
