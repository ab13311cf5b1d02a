package unnamed

/** Whether the scan keeps its [PackageCache] in the cache's file between runs. */
class ScanChecker(private val enabled: Boolean) {
    fun isEnabled() = enabled
}
