/*
 * Mutable pair of boolean flags; the no-argument constructor sets both to true.
 */
package app.crash;

public final class FlagPair {
    public boolean enabled;
    public boolean active;

    public FlagPair(boolean enabled, boolean active) {
        this.enabled = enabled;
        this.active = active;
    }

    public FlagPair() {
        this(true, true);
    }
}
