package unnamed;

import java.util.EnumMap;
import java.util.Map;

/** The flags that the last checks set, for the caller to read. */
public final class FlagStore {
    private static final Map<CheckFlags.Key, Boolean> FLAGS = new EnumMap<>(CheckFlags.Key.class);

    private FlagStore() {
    }

    public static synchronized void put(CheckFlags.Key key, boolean value) {
        FLAGS.put(key, value);
    }

    /** The flag's last value, or null while no check has set it. */
    public static synchronized Boolean get(CheckFlags.Key key) {
        return FLAGS.get(key);
    }
}
