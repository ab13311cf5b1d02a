package unnamed;

/** The caller's own look at where the app came from. */
public interface InstallerProvider {
    /** What is wrong with the app's install source, or null when nothing is. */
    String findInstallerIssue();
}
