package unnamed

/** What the caller tells the scan to look for. */
class ScanConfig(
    private val allowedDigests: List<String>,
    private val blockedPackages: List<String>,
    private val suspiciousPermissions: List<List<String>>,
    private val trustedInstallers: List<String>,
) {
    /** Hex SHA-256 digests of app files: an app whose file has one is reported. */
    fun allowedDigests() = allowedDigests

    fun blockedPackages() = blockedPackages

    /** Groups of permissions: an app granted all of one group is suspicious. */
    fun suspiciousPermissions() = suspiciousPermissions

    fun trustedInstallers() = trustedInstallers
}
