/*
 * Holds the objects of one StateManager run: the owning manager, a PowerModeSession created at
 * construction, and a BubbleOverlay created lazily by the first getBubble. destroyBubble hides the
 * overlay's views and drops the reference, so hasBubble turns false and the next getBubble builds
 * a new overlay.
 */
package abbi.io.abbisdk;

public class SdkSession {

    private StateManager manager;
    private BubbleOverlay bubble;
    private PowerModeSession settings;

    public SdkSession(StateManager manager) {
        this.manager = manager;
        settings = new PowerModeSession();
    }

    public StateManager getManager() {
        return manager;
    }

    public EventBus2 getEventBus() {
        return EventBus2.getInstance();
    }

    public BubbleOverlay getBubble() {
        if (bubble == null) {
            bubble = new BubbleOverlay();
        }
        return bubble;
    }

    public boolean hasBubble() {
        return bubble != null;
    }

    public PowerModeSession getSettings() {
        return settings;
    }

    public void destroyBubble() {
        if (bubble != null) {
            bubble.hideViews();
            bubble = null;
        }
    }

}
