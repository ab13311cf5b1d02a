package unnamed;

/** An integer identity that the decoder's arithmetic rests on. combine(x, 3, -(IntBlender.blend(x, -4, 1, y) | y & 2), 1) is x + y. */
public final class IntCombiner {
    private IntCombiner() {
    }

    public static int combine(int a, int b, int c, int d) {
        return c + d - a * b;
    }
}
