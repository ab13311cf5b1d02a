/*
 * Carries the CheckConfig that BaseCheck's context-based constructor unwraps.
 */
package unnamed;

public final class ConfigHolder {
    private final CheckConfig config;

    public ConfigHolder(CheckConfig config) {
        this.config = config;
    }

    public CheckConfig getConfig() {
        return config;
    }
}
