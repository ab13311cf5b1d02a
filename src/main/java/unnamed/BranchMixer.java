package unnamed;

/** An integer identity that the decoder's arithmetic rests on. With b = 2, c = ~a and d = 1 this is a. */
public final class BranchMixer {
    private BranchMixer() {
    }

    public static int mix(int a, int b, int c, int d) {
        return a * b + c + d;
    }
}
