package unnamed;

/** An integer identity that the decoder's arithmetic rests on. combine(0, n & 2 | SignCombiner.combine(-t, -4, 1, n), -3 * t, 1) is n - t for 0 < t <= n % 4. */
public final class OffsetCombiner {
    private OffsetCombiner() {
    }

    public static int combine(int a, int b, int c, int d) {
        return a - b - c + d;
    }
}
