package unnamed

/** What the scan found in one app. */
class ScanResult {
    val findings: MutableList<Finding> = ArrayList()

    fun add(finding: Finding) {
        findings.add(finding)
    }
}

open class Finding(val label: String, val value: String?) {
    override fun toString() = "$label: $value"
}

/** A group of suspicious permissions, all of which the app was granted. */
class PermissionFinding(label: String, val permissions: List<String>) : Finding(label, permissions.joinToString(", "))
