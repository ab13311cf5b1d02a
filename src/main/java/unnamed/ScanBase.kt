package unnamed

import android.content.Context
import com.aheaditec.talsec_security.security.api.SuspiciousAppInfo
import java.util.concurrent.Callable

/** A check that scans the device: it reports through [BaseCheck] and publishes the apps it found with its result. */
abstract class ScanBase(checkConfig: CheckConfig, settings: CheckSettings) :
    BaseCheck(checkConfig, CheckLogger(), CheckOptions(settings)) {

    /** The suspicious apps of the latest published result. */
    @Volatile
    var suspiciousApps: List<SuspiciousAppInfo> = emptyList()
        private set

    abstract fun onCheck(context: Context)

    override fun runCheck(context: Context) {
        onCheck(context)
    }

    fun runCheck(block: Callable<CheckResult>): CheckResult? = evaluate(block)

    fun publishResult(result: CheckResult?, apps: List<SuspiciousAppInfo>) {
        if (result == null) {
            return
        }
        suspiciousApps = apps
        for (app in apps) {
            reportDetection(app.reason, app.packageInfo.packageName)
        }
        publishResult(result)
    }

    fun reportResults(results: Set<ScanResult>) {
        for (result in results) {
            for (finding in result.findings) {
                if (finding is PermissionFinding) {
                    reportValues(finding.label, finding.permissions)
                } else {
                    reportIssue(finding.label, finding.value)
                }
            }
        }
    }
}
