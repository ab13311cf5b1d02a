package unnamed

import android.content.pm.PackageManager
import com.aheaditec.talsec_security.security.api.SuspiciousAppInfo
import java.util.concurrent.Callable

/** One scan of the installed apps, as the work that [ScanBase.runCheck] runs. */
class PackageVisitor(
    private val packageManager: PackageManager,
    private val scanner: PackageScanner,
    private val results: MutableSet<ScanResult>,
    private val suspiciousApps: MutableSet<SuspiciousAppInfo>,
) : Callable<CheckResult> {
    override fun call(): CheckResult =
        PackageScanner.scanInstalledPackages(packageManager, scanner, results, suspiciousApps)
}
