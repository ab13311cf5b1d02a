package unnamed;

/** An integer identity that the decoder's arithmetic rests on. The plain sum of its parts. */
public final class IndexMixer {
    private IndexMixer() {
    }

    public static int mix(int a, int b, int c, int d) {
        return a + b + c + d;
    }
}
