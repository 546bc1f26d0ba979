package abbi.io.abbisdk;

import org.json.JSONObject;

// Enter/exit animation of a campaign view: type 0 fade, 1 slide; direction 0 left, 1 up, 2 right, 3 down, 4 auto; duration -1 = none
public class Animation2 {
    private int type = 0;
    private int direction = 4;
    private int duration = 0;

    public Animation2() {
    }

    public Animation2(JSONObject json) {
        type = json.optInt("type", type);
        direction = json.optInt("direction", direction);
        duration = json.optInt("duration", duration);
    }

    public int getType() {
        return type;
    }

    public int getDirection() {
        return direction;
    }

    public int getDuration() {
        return duration;
    }
}
