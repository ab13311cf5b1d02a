package unnamed;

public final class CheckSettings {
    private final Integer mode;

    /** @param mode null or 0 turns the check off; 2 and 3 add SecurityChecker's binary check */
    public CheckSettings(Integer mode) {
        this.mode = mode;
    }

    public Integer getMode() {
        return mode;
    }
}
