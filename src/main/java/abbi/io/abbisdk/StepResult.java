package abbi.io.abbisdk;

public interface StepResult {
    // Marker interface for step outcomes
}
