package unnamed;

/** An integer identity that the decoder's arithmetic rests on. With a = m & x, c = 1 and d = (m | 1) & x this is x | 1. */
public final class IndexCombiner {
    private IndexCombiner() {
    }

    public static int combine(int a, int b, int c, int d) {
        return a + b + c - d;
    }
}
