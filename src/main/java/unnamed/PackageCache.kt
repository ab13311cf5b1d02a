package unnamed

import java.io.File

/**
 * The apps that a scan found clean, each at the lastUpdateTime it had then, so that the next scan
 * skips them until they change. [load] adds what [file] holds to what this process knows, and
 * [save] writes it all back, a line each: the package name and the time. A line with a name alone
 * marks a package that the scan trusts and never checks.
 */
object PackageCache {
    @Volatile
    var file: File? = null

    private val cleanApps = HashMap<String, Long>()
    private val trustedApps = HashSet<String>()

    @Synchronized
    fun load() {
        val source = file?.takeIf { it.isFile } ?: return
        for (line in source.readLines()) {
            val parts = line.trim().split(' ')
            when {
                parts[0].isEmpty() -> continue
                parts.size == 1 -> trustedApps.add(parts[0])
                else -> parts[1].toLongOrNull()?.let { cleanApps.putIfAbsent(parts[0], it) }
            }
        }
    }

    @Synchronized
    fun save() {
        val target = file ?: return
        val lines = trustedApps.map { "$it\n" } + cleanApps.map { "${it.key} ${it.value}\n" }
        target.writeText(lines.joinToString(""))
    }

    @Synchronized
    fun isTrusted(packageName: String) = packageName in trustedApps

    @Synchronized
    fun isCached(packageName: String, lastUpdateTime: Long) = cleanApps[packageName] == lastUpdateTime

    @Synchronized
    fun store(packageName: String, lastUpdateTime: Long) {
        cleanApps[packageName] = lastUpdateTime
    }
}
