package unnamed;

/** An integer identity that the decoder's arithmetic rests on. With a = x | c, b = 2 and d = x this is x - c when c's bits lie in x. */
public final class ShiftMixer {
    private ShiftMixer() {
    }

    public static int mix(int a, int b, int c, int d) {
        return a * b - c - d;
    }
}
