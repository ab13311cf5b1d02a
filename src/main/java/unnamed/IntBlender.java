package unnamed;

/** An integer identity that the decoder's arithmetic rests on. See IntCombiner. */
public final class IntBlender {
    private IntBlender() {
    }

    public static int blend(int a, int b, int c, int d) {
        return a * b + c - d;
    }
}
