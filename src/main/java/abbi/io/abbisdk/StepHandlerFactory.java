/*
 * Maps a step's numeric type to the handler StepScheduler runs; StepScheduler's onResult switch
 * dispatches on the same numbers.
 */
package abbi.io.abbisdk;

public class StepHandlerFactory {
    public static StepHandler createHandler(int stepType) {
        switch(stepType) {
            case 0: // Step element
            case 1:
            // Types 0, 1 and any unrecognized value all get an ElementStepHandler.
            default:
                return new ElementStepHandler();
            case 2:
                return new DelayedStepHandler();
            case 3:
                return new PollingStepHandler();
            case 4: // Data
                return new DataStepHandler();
            case 5: // Condition
                return new ConditionalStepHandler();
            case 6:
                return new NoopStepHandler();
            case 7: // Message
                return new InstantStepHandler();
        }
    }
}
