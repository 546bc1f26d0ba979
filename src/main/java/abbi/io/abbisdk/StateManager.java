/*
 * A lazily created singleton that holds the current WalkMeBaseFragment state and answers questions
 * about it by the state's concrete type. start makes a fresh SdkSession and registers a
 * PowerModeTokenScreen as the first state. setState unregisters the old state before registering
 * the new one, and stop unregisters and clears it. Every query method returns false while no state
 * is set.
 */
package abbi.io.abbisdk;

public class StateManager {

    private static StateManager instance;
    private WalkMeBaseFragment state;
    private PowerModeTokenChecker results;

    private StateManager() {
        results = new PowerModeTokenChecker();
    }

    public static StateManager getInstance() {
        if (instance == null) {
            instance = new StateManager();
        }
        return instance;
    }

    /**
     * Only replaces an existing state; before start, or after stop, this call does nothing.
     */
    public void setState(WalkMeBaseFragment state) {
        if (this.state != null) {
            this.state.unregister();
            this.state = state;
            state.register();
        }
    }

    public void start() {
        SdkSession content = new SdkSession(this);
        state = new PowerModeTokenScreen(content);
        state.register();
    }

    public void stop() {
        if (state != null) {
            state.unregister();
            state = null;
        }
    }

    public boolean isActive() {
        // The token screen counts as not active.
        return state != null && !(state instanceof PowerModeTokenScreen);
    }

    public boolean isShowingBubble() {
        return state != null && (state instanceof ActivityLaunchTask || state instanceof StepEditController);
    }

    public boolean isActiveState() {
        return state != null && state instanceof StepEditController;
    }

    public boolean isSettingsVisible() {
        return state != null && state instanceof SimulateHandler;
    }

    public boolean isInteractive() {
        return isActive() && state.isPromotionActive();
    }

}
