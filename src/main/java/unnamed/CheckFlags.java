/*
 * Names the two flags that the checks publish through FlagStore for the caller.
 */
package unnamed;

public final class CheckFlags {
    private CheckFlags() {
    }

    public enum Key {
        ADB_ENABLED,
        SIGNATURE_VALID
    }
}
