package unnamed;

public final class CheckConfig {
    private final boolean detailedReporting;

    /** @param detailedReporting report the names of what was found, not only that something was found */
    public CheckConfig(boolean detailedReporting) {
        this.detailedReporting = detailedReporting;
    }

    public boolean isDetailedReporting() {
        return detailedReporting;
    }
}
