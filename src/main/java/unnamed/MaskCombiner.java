package unnamed;

/** An integer identity that the decoder's arithmetic rests on. With d = ~a | ~b and c = 1 this is a | b. */
public final class MaskCombiner {
    private MaskCombiner() {
    }

    public static int combine(int a, int b, int c, int d) {
        return a + b + c + d;
    }
}
