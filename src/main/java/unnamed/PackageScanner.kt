/*
 * Scans the installed packages for suspicious apps and publishes the outcome through the base
 * class. onCheck calls scanPackages, which builds a PackageVisitor around the package manager,
 * this scanner and two insertion-ordered sets and hands it to runCheck. The companion
 * scanInstalledPackages walks each installed package, skips those PackageCache reports as trusted
 * or as cached at the same lastUpdateTime, and asks checkPackage for a reason. checkPackage runs,
 * in order, a blocked-name list, an APK digest set, granted-permission groups and the installer
 * source, and each hit appends a finding to that package's ScanResult. The rule sets come from
 * ScanConfig; when it is null, nothing is scanned.
 */
package unnamed

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import com.aheaditec.talsec_security.security.api.SuspiciousAppInfo

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * config supplies every rule set, and a null config turns the scan into a no-op; checker only
 * decides whether scanInstalledPackages loads and saves PackageCache.
 */
class PackageScanner(checkConfig: CheckConfig, settings: CheckSettings, private val config: ScanConfig?, val checker: ScanChecker?) : ScanBase(checkConfig, settings) {

    fun scanPackages(context: Context) {
        // Without a config there are no rules to apply, so no result is published at all, not even
        // a clean one.
        if (config == null) {
            return
        }
        // LinkedHashSet keeps the first-seen order and drops duplicate entries.
        val results = LinkedHashSet<ScanResult>()
        val suspiciousApps = LinkedHashSet<SuspiciousAppInfo>()
        val packageManager = context.packageManager
        // The suspicious apps are copied into a new ArrayList before being published, together
        // with the CheckResult that runCheck returns.
        publishResult(runCheck(PackageVisitor(packageManager, this, results, suspiciousApps)), ArrayList(suspiciousApps))
    }

    fun isSystemApp(info: PackageInfo): Boolean {
        val applicationInfo = info.applicationInfo
        // Either flag counts, so a preinstalled app that was later updated is treated as system
        // too; a package without applicationInfo is never treated as system.
        return applicationInfo != null && (applicationInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
    }

    fun checkDigest(info: PackageInfo, result: ScanResult): Boolean {
        // Runs only when the config gives a non-empty digest set and the package has an APK path;
        // the hash from computeFileDigest is looked up in that set.
        val digests = config?.allowedDigests()
        if (digests != null && !digests.isEmpty()) {
            val applicationInfo = info.applicationInfo
            if (applicationInfo != null) {
                val sourceDir = applicationInfo.sourceDir
                if (sourceDir != null) {
                    val digest = computeFileDigest(File(sourceDir))
                    // On a match the finding records the hash itself, and true stops checkPackage
                    // from trying the later checks.
                    if (digests.contains(digest)) {
                        val encoded = byteArrayOf()
                        decodeBytes(encoded, byteArrayOf())
                        val label = String(encoded, StandardCharsets.UTF_8).intern()
                        result.add(Finding(label, digest))
                        return true
                    }
                }
            }
        }
        return false
    }

    fun checkInstaller(manager: PackageManager, info: PackageInfo, result: ScanResult): Boolean {
        // System apps and packages under the excluded path prefixes are never flagged for their
        // installer.
        if (isExcluded(info)) {
            return false
        }
        val packageName = info.packageName
        val installerPackageName: String = try {
            // Below API 30 (R) the older getInstallerPackageName call is used; from R on the
            // initiating package from getInstallSourceInfo is used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                manager.getInstallerPackageName(packageName) ?: run {
                    val encoded = byteArrayOf()
                    decodeBytes(encoded, byteArrayOf())
                    String(encoded, StandardCharsets.UTF_8).intern()
                }
            } else {
                manager.getInstallSourceInfo(packageName).initiatingPackageName ?: run {
                    val encoded = byteArrayOf()
                    decodeBytes(encoded, byteArrayOf())
                    String(encoded, StandardCharsets.UTF_8).intern()
                }
            }
        } catch (e: Exception) {
            val encoded = byteArrayOf()
            decodeBytes(encoded, byteArrayOf())
            String(encoded, StandardCharsets.UTF_8).intern()
        }
        // The finding records the installer package name that was judged unknown.
        if (isUnknownInstaller(installerPackageName)) {
            val encoded = byteArrayOf()
            decodeBytes(encoded, byteArrayOf())
            val label = String(encoded, StandardCharsets.UTF_8).intern()
            result.add(Finding(label, installerPackageName))
            return true
        }
        return false
    }

    fun hasExcludedPath(info: PackageInfo): Boolean {
        // Returns true when sourceDir starts with either of two decoded prefixes; a missing
        // applicationInfo or sourceDir yields false.
        val sourceDir = info.applicationInfo?.sourceDir
        val startsWithFirst = if (sourceDir != null) {
            val encoded = byteArrayOf()
            decodeBytes(encoded, byteArrayOf())
            sourceDir.startsWith(String(encoded, StandardCharsets.UTF_8).intern())
        } else {
            false
        }
        if (!startsWithFirst) {
            // The second prefix is tested only when the first one did not match.
            val startsWithSecond = if (sourceDir != null) {
                val encoded = byteArrayOf()
                decodeBytes(encoded, byteArrayOf())
                sourceDir.startsWith(String(encoded, StandardCharsets.UTF_8).intern())
            } else {
                false
            }
            if (!startsWithSecond) {
                return false
            }
        }
        return true
    }

    fun checkPackageList(info: PackageInfo, result: ScanResult): Boolean {
        val blocked = config?.blockedPackages()
        if (blocked != null && !blocked.isEmpty()) {
            // indexOf returns the first position, so a name listed twice reports its earlier
            // index.
            val index = blocked.indexOf(info.packageName)
            if (index >= 0) {
                val encoded = byteArrayOf()
                decodeBytes(encoded, byteArrayOf())
                val label = String(encoded, StandardCharsets.UTF_8).intern()
                // The finding stores the list position as text rather than the package name, for
                // example "2" for the third entry.
                result.add(Finding(label, index.toString()))
                return true
            }
        }
        return false
    }

    fun checkPackage(manager: PackageManager, info: PackageInfo, result: ScanResult): String? {
        val reason: String
        // Both || and && short-circuit, so the digest is hashed only when the name list misses,
        // and at most one of these two findings is added.
        if (!checkPackageList(info, result) && !checkDigest(info, result)) {
            // When a permission group matches but the installer check fails, the else branch
            // returns null, and the caller then drops the result that already holds the permission
            // finding.
            if (checkPermissions(info, result) && checkInstaller(manager, info, result)) {
                val encoded = byteArrayOf()
                decodeBytes(encoded, byteArrayOf())
                reason = String(encoded, StandardCharsets.UTF_8)
            } else {
                // Reached when no permission group matched or the installer check failed; an
                // installer hit alone still gives a reason.
                if (!checkInstaller(manager, info, result)) {
                    return null
                }
                val encoded = byteArrayOf()
                decodeBytes(encoded, byteArrayOf())
                reason = String(encoded, StandardCharsets.UTF_8)
            }
        } else {
            val encoded = byteArrayOf()
            decodeBytes(encoded, byteArrayOf())
            reason = String(encoded, StandardCharsets.UTF_8)
        }
        // The reason is non-null only when a check hit; null tells scanInstalledPackages the
        // package is clean.
        return reason.intern()
    }

    fun computeFileDigest(file: File): String? {
        return try {
            val encoded = byteArrayOf()
            decodeBytes(encoded, byteArrayOf())
            // The digest algorithm name is decoded at runtime; an unknown name throws and ends up
            // in the catch below.
            val messageDigest = MessageDigest.getInstance(String(encoded, StandardCharsets.UTF_8).intern())
            FileInputStream(file).use { stream ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = stream.read(buffer)
                    if (read == -1) {
                        break
                    }
                    messageDigest.update(buffer, 0, read)
                }
            }
            toHexString(messageDigest.digest())
        } catch (e: Exception) {
            null
        }
    }

    @Throws(IOException::class)
    fun toHexString(bytes: ByteArray): String {
        // Each byte becomes text through byteToHex's format pattern, and the parts are joined with
        // no separator.
        return bytes.joinToString("") { byteToHex(it) }
    }

    fun isExcluded(info: PackageInfo): Boolean {
        // A system flag or an excluded install path is enough to skip the installer check.
        return isSystemApp(info) || hasExcludedPath(info)
    }

    fun checkPermissions(info: PackageInfo, result: ScanResult): Boolean {
        val requestedPermissions = info.requestedPermissions
        val requestedPermissionsFlags = info.requestedPermissionsFlags
        val permissionGroups = config?.suspiciousPermissions()
        // Needs GET_PERMISSIONS in the package query; without it both arrays are null and no
        // permission finding is possible.
        if (permissionGroups != null && !permissionGroups.isEmpty() && requestedPermissions != null && requestedPermissionsFlags != null) {
            val granted = ArrayList<String>()
            // requestedPermissions and requestedPermissionsFlags are parallel arrays, so flag i
            // describes permission i.
            for ((index, permission) in requestedPermissions.withIndex()) {
                // Keep only permissions that are currently granted
                if ((requestedPermissionsFlags[index] and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    granted.add(permission)
                }
            }
            val grantedSet = granted.toSet()
            for (group in permissionGroups) {
                // A group matches only if it is non-empty and every member is granted; for
                // example, with A, B and C granted, [A, D] fails and [B, C] matches.
                if (group.isNotEmpty() && group.all { grantedSet.contains(it) }) {
                    val encoded = byteArrayOf()
                    decodeBytes(encoded, byteArrayOf())
                    val label = String(encoded, StandardCharsets.UTF_8).intern()
                    result.add(PermissionFinding(label, group))
                    // The first matching group wins, so at most one PermissionFinding is added for
                    // each package.
                    return true
                }
            }
        }
        return false
    }

    fun isUnknownInstaller(installer: String): Boolean {
        val encoded = byteArrayOf()
        decodeBytes(encoded, byteArrayOf())
        // An installer equal to the decoded marker is never reported as unknown.
        val matchesMarker = installer == String(encoded, StandardCharsets.UTF_8).intern()
        var unknown = false
        if (!matchesMarker) {
            // A null config or a missing trusted list counts as not trusted, so every other
            // installer is then unknown.
            val trusted = config?.trustedInstallers()?.contains(installer) ?: false
            if (!trusted) {
                unknown = true
            }
        }
        return unknown
    }

    override fun onCheck(context: Context) {
        // Runs the whole scan synchronously on the calling thread.
        scanPackages(context)
    }

    companion object {

        // Decodes an obfuscated byte array in place using the given key
        private fun decodeBytes(data: ByteArray, key: ByteArray) {
            // Works on data in place: buffer and keyBuffer are set to data and key in the setup
            // branch, offset walks the whole 4-byte words, and tailIndex and tailCount track the
            // leftover bytes.
            var keyBuffer: ByteArray? = null
            var tailIndex = 0
            var offset = 0
            var tailCount = 0
            var state = -894652659
            var buffer: ByteArray? = null
            loop@ while (true) {
                // Each pass mixes the current state into a selector, and the when below picks one
                // branch from it.
                val stateMask = (state and 0x1000000) * (state or 0x1000000) + (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val stateHigh = state ushr 8
                val stateMix = stateHigh + stateMask - (stateHigh and stateMask)
                val selector = (stateMix xor 0x56e7650f) + (stateMix and 0x56e7650f) * 2
                state = 1298988808
                var flag = 1
                when (selector - 1434379843 + (selector.inv() and 0x557ee643) * 2) {
                    -1970406716 -> {
                        val keyBytes = keyBuffer!!
                        val length = buffer!!.size
                        val negTail = 0 - tailIndex
                        val notNegTail = negTail.inv()
                        // The key is also written in place here, so the caller's key array changes
                        // as well.
                        val keyIndex = (length or negTail) - (0x23ed3929 and notNegTail and length) + ((0x23ed3929 or negTail) and length)
                        val keyByte = keyBytes[keyIndex]
                        val otherLength = buffer!!.size
                        val otherByte = keyBytes[(notNegTail xor otherLength) + (negTail or otherLength) * 2 + 1]
                        val negKeyByte = 0 - keyByte
                        keyBytes[keyIndex] = ((2 * (otherByte.toInt() and negKeyByte.inv()).toByte()).toByte() - (otherByte.toInt() xor negKeyByte).toByte()).toByte()
                        state = -34715366
                        continue@loop
                    }
                    -1882653318 -> {
                        val keyBytes = keyBuffer!!
                        val dataBytes = buffer!!
                        val index3 = offset - 1 - (offset or -4)
                        val keyHigh = keyBytes[index3].toInt()
                        val keyHighMask = (keyHigh and 0x1000000) * (keyHigh or 0x1000000) + (keyHigh and 0xfeffffff.toInt()) * (keyHigh.inv() and 0x1000000)
                        val index2 = offset + 3 + ((-1 - offset) or -3)
                        val keyMid = keyBytes[index2].toInt() and 0xff
                        val keyMidShifted = keyMid * (keyMid.inv() and 0x10000)
                        val keyUpper = ((keyHighMask or (keyMidShifted.inv() or 0x45bca602)) - ((0x45bca602 and keyMidShifted) or keyHighMask)).inv()
                        val index1 = MaskOps.combine(0x29123d34 and offset, offset, 1, 0x29123d35 and offset)
                        val keyLow = keyBytes[index1].toInt() and 0xff
                        val keyPartial = (keyUpper.inv() and (keyLow * (keyLow.inv() and 0x100))) + keyUpper
                        val keyWord = keyPartial - 1 - ((keyBytes[offset].toInt() and 0xff).inv() or keyPartial)
                        val dataHigh = dataBytes[index3].toInt()
                        val dataHighMask = (dataHigh and 0x1000000) * (dataHigh or 0x1000000) + (0xfeffffff.toInt() and dataHigh) * (dataHigh.inv() and 0x1000000)
                        val dataMid = dataBytes[index2].toInt() and 0xff
                        val dataMidShifted = dataMid * (dataMid.inv() and 0x10000)
                        val dataUpper = ((dataHighMask or (dataMidShifted.inv() or 0xe56f6087.toInt())) - ((0xe56f6087.toInt() and dataMidShifted) or dataHighMask)).inv()
                        val dataLow = dataBytes[index1].toInt() and 0xff
                        val dataLowShifted = dataLow * (dataLow.inv() and 0x100)
                        val dataFirst = dataBytes[offset].toInt() and 0xff
                        val dataWord = ((dataLowShifted + dataUpper - (dataLowShifted and dataUpper)) and dataFirst.inv()) + dataFirst
                        val keyWordAsDouble = keyWord.toDouble()
                        // Any comparison with NaN is false, so the sign term is 1, ushr 31 gives 0
                        // and keyWord is not shifted.
                        val shiftedKey = keyWord shl ((if (keyWordAsDouble < Double.NaN) -1 else if (keyWordAsDouble == Double.NaN) 0 else 1) ushr 31)
                        // a + b - 2(a and b) equals a xor b, so the word read from data is
                        // combined with the key word by XOR.
                        val mixed = shiftedKey + dataWord - (shiftedKey and dataWord) * 2
                        val decoded = 659933421 - ((mixed and 2) or (-1983400303 - mixed))
                        // The four result bytes are written back low byte first, at offset,
                        // offset+1, offset+2 and offset+3.
                        dataBytes[offset] = decoded.toByte()
                        dataBytes[index1] = (decoded ushr 8).toByte()
                        dataBytes[index2] = (decoded ushr 16).toByte()
                        dataBytes[index3] = (decoded ushr 24).toByte()
                        // (x xor 4) + 2(x and 4) equals x + 4, so offset moves to the next word;
                        // for example 4 becomes 8.
                        offset = (offset xor 4) + (offset and 4) * 2
                        val length = dataBytes.size
                        val negRemainder = 0 - dataBytes.size % 4
                        val current = offset.toLong()
                        // length + (-(length % 4)) rounds the size down to a multiple of 4; for
                        // length 10 the limit is 8, so words start at 0 and 4 and bytes 8 and 9
                        // are left for the tail branches.
                        val limit = ((length xor negRemainder) + (length and negRemainder) * 2).toLong()
                        // The sign bit of -1 shifted right by 31 gives 1, so more is 1 exactly
                        // when offset is still below the limit.
                        val more = ((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1
                        if (more != 0) {
                            state = 196573321
                        } else {
                            state = 145880015
                        }
                        if (more != 0) {
                            state = -826922365
                        }
                        continue@loop
                    }
                    -625567707 -> return
                    172635213 -> {
                        val keyBytes = keyBuffer!!
                        val length = buffer!!.size
                        val negTail = 0 - tailCount
                        // (length xor -t) + 2(length and -t) equals length - tailCount, the index
                        // of the first leftover byte.
                        val probe = keyBytes[(length xor negTail) + (length and negTail) * 2].toDouble()
                        // As with the NaN compare above, the test is never true, so flag stays 1.
                        if ((if (probe < Double.NaN) -1 else if (probe == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        if (flag != 0) {
                            state = -34715366
                        } else {
                            state = 196573321
                        }
                        tailIndex = tailCount
                        continue@loop
                    }
                    614184219 -> {
                        val keyBytes = keyBuffer!!
                        val dataBytes = buffer!!
                        val length = dataBytes.size
                        val negTail = 0 - tailIndex
                        val adjusted = OffsetOps.combine(negTail, -4, 1, length)
                        val otherLength = dataBytes.size
                        val dataByte = dataBytes[(otherLength xor negTail) + (otherLength and negTail) * 2]
                        val keyLength = dataBytes.size
                        val tail = 0 - negTail
                        val keyByte = keyBytes[(tail.inv() and keyLength) * 2 - (keyLength xor tail)]
                        // The leftover data byte at length - tailIndex is combined by XOR with the
                        // key byte at the same index.
                        dataBytes[IndexOps.combine(0, (length and 2) or adjusted, negTail * 3, 1)] =
                            ((keyByte + dataByte).toByte() - (2 * (keyByte.toInt() and dataByte.toInt()).toByte()).toByte()).toByte()
                        tailCount = (0xebda5001.toInt() or tailIndex) + (0x1425affe or tailIndex)
                        val current = tailIndex.toLong()
                        val limit = 2L
                        // below is 1 while tailIndex is under 2.
                        val below = ((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1
                        if (below != 0) {
                            state = 196573321
                        }
                        if (below == 0) {
                            continue@loop
                        }
                    }
                    835516413 -> {
                        val length = data.size
                        // The double negation leaves data.size % 4, and length xor r minus
                        // 2(~length and r) equals length - r.
                        val remainder = 0 - (0 - data.size % 4)
                        if ((length xor remainder) - (length.inv() and remainder) * 2 <= 0) {
                            flag = 0
                        }
                        state = if (flag != 0) 196573321 else 145880015
                        if (flag != 0) {
                            state = -826922365
                        }
                        keyBuffer = key
                        buffer = data
                        offset = 0
                        continue@loop
                    }
                    1888416065 -> {
                        // tailCount is the number of bytes after the last whole word; for example,
                        // size 10 gives 2.
                        tailCount = buffer!!.size % 4
                        val current = tailCount.toLong()
                        val limit = 1L
                        val below = ((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1
                        if (below != 0) {
                            state = 196573321
                        }
                        if (below == 0) {
                            continue@loop
                        }
                    }
                    else -> {
                        state = 196573321
                        continue@loop
                    }
                }
                state = -518432968
            }
        }

        @JvmStatic
        fun byteToHex(value: Byte): CharSequence {
            val encoded = byteArrayOf()
            decodeBytes(encoded, byteArrayOf())
            // The format pattern is decoded on every call, and the text produced for each byte
            // depends on that pattern.
            return String.format(String(encoded, StandardCharsets.UTF_8).intern(), value)
        }

        @JvmStatic
        fun scanInstalledPackages(pm: PackageManager, scanner: PackageScanner, results: MutableSet<ScanResult>, suspiciousApps: MutableSet<SuspiciousAppInfo>): CheckResult {
            // GET_PERMISSIONS fills the permission arrays that checkPermissions reads; a package
            // that fails to load simply appears without them.
            val installedPackages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS or PackageManager.GET_META_DATA)
            val checker = scanner.checker
            // PackageCache is loaded and saved only when a checker exists and is enabled;
            // otherwise its previous in-memory state is used.
            if (checker != null && checker.isEnabled()) {
                PackageCache.load()
                PackageCache.save()
            }
            for (info in installedPackages) {
                val packageName = info.packageName
                // A package is skipped when PackageCache marks it trusted or reports it cached for
                // this exact lastUpdateTime, so an update rescans it.
                if (!PackageCache.isTrusted(packageName) && !PackageCache.isCached(packageName, info.lastUpdateTime)) {
                    val result = ScanResult()
                    val reason = scanner.checkPackage(pm, info, result)
                    if (reason != null) {
                        // The app is recorded as suspicious even when its result has no findings,
                        // but only non-empty results are kept for reporting.
                        if (!result.findings.isEmpty()) {
                            results.add(result)
                        }
                        suspiciousApps.add(SuspiciousAppInfo(info, reason))
                        continue
                    }
                    // Only packages with no reason are stored in the cache, so a flagged app is
                    // rescanned on every run.
                    PackageCache.store(packageName, info.lastUpdateTime)
                }
            }
            if (!results.isEmpty()) {
                // reportResults is skipped when nothing produced findings.
                scanner.reportResults(results)
            }
            // The first flag is true only when no suspicious app was found.
            return CheckResult(suspiciousApps.isEmpty(), true, true)
        }
    }
}
