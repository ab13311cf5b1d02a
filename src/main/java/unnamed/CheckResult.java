package unnamed;

/** The outcome of one run of a check: three flags, each true when its part passed. */
public final class CheckResult {
    public final boolean firstPassed;
    public final boolean secondPassed;
    public final boolean thirdPassed;

    public CheckResult(boolean firstPassed, boolean secondPassed, boolean thirdPassed) {
        this.firstPassed = firstPassed;
        this.secondPassed = secondPassed;
        this.thirdPassed = thirdPassed;
    }

    /** A result that found something settles the question: there is no need to look again. */
    public boolean isConclusive() {
        return !(firstPassed && secondPassed && thirdPassed);
    }

    @Override
    public String toString() {
        return "CheckResult(" + firstPassed + ", " + secondPassed + ", " + thirdPassed + ")";
    }
}
