package unnamed;

/** An integer identity that the decoder's arithmetic rests on. With c = d = 0 this is a % b. */
public final class LengthCombiner {
    private LengthCombiner() {
    }

    public static int combine(int a, int b, int c, int d) {
        return a % b + c + d;
    }
}
