package unnamed;

/** An integer identity that the decoder's arithmetic rests on. With a = t, b = 2, c = t | n and d = t & n this is n - t. */
public final class PairCombiner {
    private PairCombiner() {
    }

    public static int combine(int a, int b, int c, int d) {
        return c + d - a * b;
    }
}
