/*
 * Wraps the CheckSettings that BaseCheck reads in isCheckEnabled; null settings turn the check
 * off.
 */
package unnamed;

public final class CheckOptions {
    private final CheckSettings settings;

    public CheckOptions(CheckSettings settings) {
        this.settings = settings;
    }

    public CheckSettings getSettings() {
        return settings;
    }
}
