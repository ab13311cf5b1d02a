package cleanup;

import java.util.Arrays;

public final class ArrayWiper {
    private ArrayWiper() {
    }

    /** Zero-fills the array, so that a secret does not stay in memory. */
    public static void wipe(byte[] data) {
        Arrays.fill(data, (byte) 0);
    }
}
