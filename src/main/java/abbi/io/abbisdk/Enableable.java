/*
 * Lets a view be switched between enabled and disabled states.
 */
package abbi.io.abbisdk;

public interface Enableable {
    void setIsEnabled(boolean enabled);
}
