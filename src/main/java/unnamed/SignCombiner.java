package unnamed;

/** An integer identity that the decoder's arithmetic rests on. See OffsetCombiner. */
public final class SignCombiner {
    private SignCombiner() {
    }

    public static int combine(int a, int b, int c, int d) {
        return a * b + c - d;
    }
}
