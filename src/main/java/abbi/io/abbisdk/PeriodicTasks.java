package abbi.io.abbisdk;

/** The app definition's actions (data plugins) that are run again on refresh. */
public class PeriodicTasks {

    private final AppDefinition appDefinition;

    public PeriodicTasks(AppDefinition appDefinition) {
        this.appDefinition = appDefinition;
    }

    // fetches the plugin attributes (sf_vars, wd_vars) again
    public void refresh() {
        new PluginDataSync().runPlugins(appDefinition.getActions(), appDefinition.getAttributes());
    }
}
