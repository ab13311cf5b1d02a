/*
 * Runs a set of device checks and folds them into a CheckResult of three pass flags. The checks
 * cover file existence and writability, build tags, shell command output, running processes,
 * recent usage stats, installed packages and native-side probes. runChecks, reached through check,
 * evaluates everything and stores the outcome in result; checkAsync later runs only the
 * installer-package scan, and does nothing once result is conclusive. Most checks report their
 * first hit through reportDetection or reportSoftDetection and return true. Fixed text comes from
 * decodeString, which rewrites its byte array in place, and each native call exchanges data tied
 * to a fresh random byte pair.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.aheaditec.talsec_security.security.Natives;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SecurityChecker extends BaseCheck {

    /**
     * Optional store for the last package flagged by checkIntentActivities. Every use checks it
     * for null, so a checker built without one simply rescans on each call.
     */
    public final PackageStore packageStore;

    /**
     * Mode read from settings at construction. runChecks adds an extra binary check only when it
     * is 2 or 3, and a null value skips that check.
     */
    public final Integer variant;
    /**
     * When true, reports carry the matched process, package or command detail; when false, a fixed
     * decoded label is sent in its place.
     */
    public final boolean detailedReporting;

    /**
     * Outcome of the latest runChecks. checkAsync reads it to skip its work once the result is
     * conclusive; it stays null until runChecks has run.
     */
    public CheckResult result;

    /**
     * Mode and reporting flag are copied once here, so later changes to settings or config do not
     * reach this instance's variant or detailedReporting.
     */
    public SecurityChecker(CheckConfig checkConfig, CheckLogger logger, CheckOptions options, PackageStore packageStore) {
        super(checkConfig, logger, options);
        this.variant = options.getSettings().getMode();
        this.detailedReporting = checkConfig.isDetailedReporting();
        this.packageStore = packageStore;
    }

    // Decodes an obfuscated string in place with the given key
    private static void decode(byte[] data, byte[] key) {
        // Works as a loop in which state picks the next step through the switch. Each case sets
        // state and continues, and only one case returns. data is rewritten in place, so the
        // caller's array holds the result. key can be altered too, because keyBuffer aliases it
        // and one step writes into it.
        byte[] source = data;
        byte[] keyBuffer = null;
        int tail = 0;
        int offset = 0;
        int tailIndex = 0;
        int state = 1180709023;
        byte[] buffer = null;
        while (true) {
            // These lines only mix state into the switch selector. A case that breaks instead of
            // continuing, like the default, reaches the reset of state after the switch.
            int stateMix = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int flag = 1;
            int mixed = MaskCombiner.combine(stateShifted, stateMix, 1, -1 - stateShifted | -1 - stateMix);
            int selector = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
            switch (selector - 814310662 - (selector & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        int length = buffer.length;
                        // index equals tail, so by the identity 2(a & ~b) - (a ^ b) = a - b the
                        // read below is at keyBuffer[length - tail].
                        int index = 0 - (0 - tail);
                        double value = (byte) keyBuffer[(length & ~index) * 2 - (length ^ index)];
                        // Any comparison with NaN is false, so the ternary yields 1 and flag keeps
                        // its value of 1 here.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        // tailIndex carries the count of trailing bytes still to handle into the
                        // later steps.
                        tailIndex = tail;
                        continue;
                    }
                case -870579640:
                    {
                        // Handles one 4-byte word. offset is always a multiple of 4, so index3 and
                        // index2 come to offset+3 and offset+2, and index1 comes from
                        // IndexCombiner. The write-back below puts the low byte at offset and the
                        // high byte at index3, and the key bytes and data bytes are packed into
                        // ints in the same order.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBuffer[index3];
                        int keyPart3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBuffer[index2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyHigh = ~((keyPart3 | (~keyPart2 | 0xb46b5cf6)) - (keyPart2 & 0xb46b5cf6 | keyPart3));
                        int index1 = IndexCombiner.combine(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBuffer[index1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBuffer[offset] & 0xff;
                        int keyWord = (~keyByte0 & keyPart1 + keyHigh - (keyPart1 & keyHigh)) + keyByte0;
                        byte dataByte3 = (byte) buffer[index3];
                        int dataPart3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataHigh = ~((dataPart3 | (~dataPart2 | 0xaf2f3113)) - (0xaf2f3113 & dataPart2 | dataPart3));
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataMid = MaskCombiner.combine(dataPart1, dataHigh, 1, -1 - dataPart1 | -1 - dataHigh);
                        int dataWord = dataMid - 1 - (~(buffer[offset] & 0xff) | dataMid);
                        double keyValue = keyWord;
                        // The NaN comparison gives 1, and 1 >>> 31 is 0, so shiftedKey equals
                        // keyWord.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // (x ^ c) + 2(x & c) equals x + c, so this adds a fixed constant to
                        // keyWord.
                        int saltedKey = (shiftedKey ^ 0xe715d017) + (0xe715d017 & shiftedKey) * 2;
                        // a + b - 2(a & b) equals a ^ b, so the new word is saltedKey XOR
                        // dataWord.
                        int word = saltedKey + dataWord - (saltedKey & dataWord) * 2;
                        buffer[offset] = (byte) word;
                        buffer[index1] = (byte) (word >>> 8);
                        buffer[index2] = (byte) (word >>> 16);
                        buffer[index3] = (byte) (word >>> 24);
                        // By the same add identity, offset grows by exactly 4. For example, 8
                        // becomes 12, so offset stays word-aligned.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int tailLength = LengthCombiner.combine(buffer.length, 4, 0, 0);
                        long position = offset;
                        // limit is length minus tailLength by the subtraction identity. The word
                        // step repeats while offset is below it, and otherwise breaks to the state
                        // reset.
                        long limit = (length & ~tailLength) * 2 - (length ^ tailLength);
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // tail counts the bytes after the last full word, from 0 to 3. The branch
                        // separates the case with no leftover bytes from the one with some.
                        tail = buffer.length % 4;
                        long remainder = tail;
                        long one = 1;
                        int below = (remainder < one ? -1 : remainder == one ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 298177592:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int target = OffsetCombiner.combine(0, length & 2 | SignCombiner.combine(negIndex, -4, 1, length), negIndex * 3, 1);
                        byte current = keyBuffer[target];
                        int otherLength = buffer.length;
                        int index = 0 - negIndex;
                        int bits = index | otherLength;
                        byte other = keyBuffer[PairCombiner.combine(index, 2, bits, otherLength ^ index ^ bits)];
                        // (a ^ b) + 2(a & b) equals a + b, so the key byte at target becomes the
                        // sum of two key bytes. The sum is taken in byte arithmetic and wraps past
                        // 127.
                        keyBuffer[target] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int readLength = buffer.length;
                        int inverted = ~negIndex;
                        // The byte is rewritten as (k - d) + 2(~k & d), which equals k ^ d.
                        // Trailing bytes that do not fill a word are XORed one at a time with key
                        // bytes.
                        byte dataByte = buffer[(readLength | negIndex) - (0xd8e528c6 & inverted & readLength) + ((negIndex | 0xd8e528c6) & readLength)];
                        int keyLength = buffer.length;
                        byte keyByte = keyBuffer[(keyLength ^ inverted) + (keyLength | negIndex) * 2 + 1];
                        buffer[(length | negIndex) * 2 - (length ^ negIndex)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // ~t + 2t equals t - 1, so tail drops by one for each trailing byte
                        // handled.
                        tail = ~tailIndex + tailIndex * 2;
                        long position = tailIndex;
                        long two = 2;
                        int below = (position < two ? -1 : position == two ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 1548321255:
                    {
                        // Entry step: remainder is length % 4, and (a & ~b) - (~a & b) equals a -
                        // b, so flag clears when data has no full 4-byte word. Length 3 gives 3 -
                        // 3 = 0 and skips the word loop; length 10 gives 8 and enters it.
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        if ((length & ~remainder) - (~length & remainder) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        // The working aliases are set here, so every later step reads and writes
                        // the caller's own arrays, not copies.
                        keyBuffer = key;
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                default:
                    break;
            }
            state = 1621215041;
        }
    }

    /**
     * Because decode rewrites data, each call needs its own array, which the literal arrays at the
     * call sites provide. The result is interned, so equal decoded strings share one instance.
     */
    private static String decodeString(byte[] data, byte[] key) {
        decode(data, key);
        return new String(data, StandardCharsets.UTF_8).intern();
    }

    /**
     * Runs four fixed command and expected-output comparisons and stops at the first match,
     * because || short-circuits. checkOutputEquals reports that match itself.
     */
    public final boolean checkSuspiciousStrings() {
        return checkOutputEquals(decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{})) ||
                checkOutputEquals(decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{})) ||
                checkOutputEquals(decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{})) ||
                checkOutputEquals(decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{18}, new byte[]{}));
    }

    /**
     * Scans CheckPaths.writeCheckPaths in order and reports only the first path this process can
     * write to. Paths after a hit are not tested.
     */
    public final boolean checkWritablePaths() {
        for (String path : CheckPaths.writeCheckPaths) {
            if (new File(path).canWrite()) {
                reportDetection(decodeString(new byte[]{}, new byte[]{}), path);
                return true;
            }
        }
        return false;
    }

    /**
     * Any exception from the lookup counts as not found, so a failing lookup never flags.
     */
    public final boolean binaryExists(String binaryName) {
        try {
            return ShellUtils.findBinary(binaryName) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean checkOutputEquals(String argument, String expected) {
        // A fixed command prefix is joined with argument and run through ShellUtils.execute. A
        // null output never matches, and String.equals is exact, so any extra character in the
        // output fails the comparison.
        String actual = ShellUtils.execute(decodeString(new byte[]{}, new byte[]{}) + argument);
        boolean matches = actual != null && actual.equals(expected);
        // The report detail is argument, a fixed separator and expected, joined into one string.
        if (matches) reportDetection(decodeString(new byte[]{}, new byte[]{}), argument + decodeString(new byte[]{}, new byte[]{}) + expected);
        return matches;
    }

    public final boolean checkNativeMounts() {
        // b1 and b2 are one random byte each, drawn anew per call. The same pair goes to the
        // native call and to decodeIntArray.
        kotlin.random.Random.Default random = kotlin.random.Random.Default;
        byte b1 = kotlin.collections.ArraysKt.first(random.nextBytes(1));
        byte b2 = kotlin.collections.ArraysKt.first(random.nextBytes(1));
        byte[] encoded = Natives.a.l(b1, b2);
        int[] mounts = decodeIntArray(encoded, b1, b2, decodeString(new byte[]{}, new byte[]{}));
        // A null or empty array means nothing was found; otherwise every code is forwarded to
        // reportCodes.
        boolean result = mounts != null && mounts.length > 0;
        if (result) {
            reportCodes(mounts);
        }
        return result;
    }

    public final boolean checkInstalledPackages(Context context) {
        kotlin.random.Random.Default random = kotlin.random.Random.Default;
        byte b1 = kotlin.collections.ArraysKt.first(random.nextBytes(1));
        byte b2 = kotlin.collections.ArraysKt.first(random.nextBytes(1));
        Natives natives = Natives.a;
        // The native side supplies the package names to look for, and a null result from
        // decodeStringArray ends the check as not found.
        byte[] pkgs = natives.b(b1, b2);
        String[] suspiciousPkgs = decodeStringArray(pkgs, b1, b2, decodeString(new byte[]{}, new byte[]{}));
        if (suspiciousPkgs == null) return false;

        // Only installed packages contribute a path, since getSourceDirs drops names that have no
        // ApplicationInfo. The paths are re-encoded with the same byte pair and passed back to the
        // native side, which answers with an encoded Boolean.
        String[] sourceDirs = getSourceDirs(context, suspiciousPkgs);
        byte[] mergedPaths = encodeStringArray(sourceDirs, b1, b2);
        byte[] decoded = natives.c(mergedPaths, b1, b2);
        Boolean suspiciousPackageFound = decodeBoolean(decoded, b1, b2, decodeString(new byte[]{}, new byte[]{}));

        // A null decode result is treated the same as false.
        if (suspiciousPackageFound != null && suspiciousPackageFound) {
            reportDetection(decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{}));
            return true;
        }
        return false;
    }

    public final boolean checkRunningProcesses(Context context, boolean deep) {
        // Each process name is checked in three tiers, and the first hit returns. Deep-scan
        // substrings, tried only when deep is set, give a soft detection. Known package substrings
        // and then one fixed substring give a full detection. Matching is by substring, so a
        // process name with a suffix after its package name still matches.
        String detectionName = decodeString(new byte[]{}, new byte[]{});
        ActivityManager manager = (ActivityManager) context.getSystemService(decodeString(new byte[]{}, new byte[]{}));
        // A missing service or a null process list ends the check as not found instead of failing.
        if (manager == null) return false;

        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) return false;

        for (ActivityManager.RunningAppProcessInfo psInfo : processes) {
            String psName = psInfo.processName;
            if (psName != null) {
                if (deep) {
                    for (String value : CheckPaths.deepScanPackages) {
                        if (psName.contains(value)) {
                            // With detailedReporting off, the process name is replaced by a fixed
                            // label in the report.
                            reportSoftDetection(detectionName, detailedReporting ? psName : decodeString(new byte[]{}, new byte[]{}));
                            return true;
                        }
                    }
                }
                for (String s : CheckPaths.knownPackages) {
                    if (psName.contains(s)) {
                        reportDetection(detectionName, detailedReporting ? psName : decodeString(new byte[]{}, new byte[]{}));
                        return true;
                    }
                }
                if (psName.contains(decodeString(new byte[]{}, new byte[]{}))) {
                    reportDetection(detectionName, detailedReporting ? psName : decodeString(new byte[]{}, new byte[]{}));
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean checkInstallerPackage(PackageManager manager) {
        // check stored package first
        if (packageStore != null) {
            // A stored package that still passes isSuspiciousPackage ends the check at once. One
            // that no longer passes is cleared so it is not retried, and the full intent scan
            // runs.
            String storedPkg = packageStore.getStoredPackage();
            if (storedPkg != null) {
                if (isSuspiciousPackage(manager, storedPkg)) {
                    return true;
                } else {
                    packageStore.clearStoredPackage();
                }
            }
        }

        // A hit found here is written to packageStore by checkIntentActivities, for the next call
        // to test first.
        return checkIntentActivities(manager);
    }

    public void runChecks(final Context context) {
        context.getPackageManager();

        // The lambda's CheckResult is kept in the result field as well as published, and
        // checkAsync relies on that field.
        super.publishResult(result = evaluate(() -> {
            // Non-short-circuit | is used so that every check runs and reports, even after an
            // earlier one has flagged; || would skip the remaining checks.
            boolean isFlagged = checkBuildTags() | checkInstalledPackages(context) |
                    checkOutputEquals(decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{25}, new byte[]{})) |
                    checkFilePaths() |
                    checkGlobalPaths() |
                    checkEnvDirectories();

            // Conditional checks based on the variant configuration
            if (variant != null && (variant == 2 || variant == 3)) {
                isFlagged |= checkBinaryPath(decodeString(new byte[]{-10, -29}, new byte[]{}));
            }

            // Each of these calls passes deep as false, so only known and fixed patterns are
            // matched, and their soft-detection branches are not reached from here.
            isFlagged |= checkMissingFile() |
                    checkWritablePaths() |
                    checkRunningProcesses(context, false) |
                    checkCommandResults(false) |
                    checkInstalledApps(context, false) |
                    checkUsageStats(context, false);

            isFlagged |= checkNativeHooks() |
                    checkFlagFile();

            boolean nativeLibraryTampered = checkNativeLibrary();
            // isTampered combines a command-output check, the native library probe and the four
            // fixed output comparisons.
            boolean isTampered = checkCommandOutput(decodeString(new byte[]{32, -109}, new byte[]{})) |
                    nativeLibraryTampered |
                    checkSuspiciousStrings();

            boolean isHooked = false;
            // This hook group runs only when two decoded strings are equal; otherwise isHooked
            // stays false for it.
            if (decodeString(new byte[]{}, new byte[]{}).equals(decodeString(new byte[]{}, new byte[]{}))) {
                isHooked = checkPathWithPrefix(decodeString(new byte[]{}, new byte[]{})) |
                        checkBinaryPath(decodeString(new byte[]{}, new byte[]{})) |
                        checkCommandOutput(decodeString(new byte[]{}, new byte[]{})) |
                        checkFlagFileAlt();
            }

            if (decodeString(new byte[]{}, new byte[]{}).equals(decodeString(new byte[]{}, new byte[]{}))) {
                isHooked |= checkNativeMounts();
            }

            // Each flag is inverted, so a true field in CheckResult means that group passed. For
            // example, one writable path makes isFlagged true and the first field false.
            return new CheckResult(!isFlagged, !isTampered, !isHooked);
        }));
    }

    public final boolean checkUsageStats(Context context, boolean deep) {
        // Uses the same three-tier matching as checkRunningProcesses, applied to package names
        // that have usage records.
        String detectionName = decodeString(new byte[]{}, new byte[]{});
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(decodeString(new byte[]{}, new byte[]{}));
        if (manager == null) return false;

        long time = System.currentTimeMillis();
        // The window is the last 100,000,000 ms, about 27.8 hours, queried in daily buckets, so a
        // package used the previous day can still appear.
        List<UsageStats> statsList = manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 100_000_000L, time);
        if (statsList == null) return false;

        for (UsageStats stats : statsList) {
            String packageName = stats.getPackageName();
            if (packageName != null) {
                if (deep) {
                    for (String value : CheckPaths.deepScanPackages) {
                        if (packageName.contains(value)) {
                            reportSoftDetection(detectionName, detailedReporting ? packageName : decodeString(new byte[]{}, new byte[]{}));
                            return true;
                        }
                    }
                }
                for (String s : CheckPaths.knownPackages) {
                    if (packageName.contains(s)) {
                        reportDetection(detectionName, detailedReporting ? packageName : decodeString(new byte[]{}, new byte[]{}));
                        return true;
                    }
                }
                if (packageName.contains(decodeString(new byte[]{}, new byte[]{}))) {
                    reportDetection(detectionName, detailedReporting ? packageName : decodeString(new byte[]{}, new byte[]{}));
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isCheckEnabled() {
        // Follows the mode in the current settings, read on each call, unlike variant, which is
        // fixed at construction.
        return isFeatureEnabled(options.getSettings().getMode());
    }

    public final boolean checkCommandResults(boolean deep) {
        String detectionName = decodeString(new byte[]{}, new byte[]{});
        // Three fixed commands are run in order. For each non-null output the same three-tier
        // matching as the process check applies, and the first hit returns.
        String[] binaries = {
                decodeString(new byte[]{-21, -88}, new byte[]{}),
                decodeString(new byte[]{}, new byte[]{}),
                decodeString(new byte[]{}, new byte[]{})
        };

        for (String binary : binaries) {
            String output = ShellUtils.execute(binary);
            if (output != null) {
                if (deep) {

                    for (String s : CheckPaths.deepScanPackages) {
                        if (output.contains(s)) {
                            // The detailed text is the command, a separator and the matched
                            // substring; without detail only the command is sent.
                            reportSoftDetection(detectionName, detailedReporting ? (binary + decodeString(new byte[]{-31}, new byte[]{}) + s) : binary);
                            return true;
                        }
                    }
                }
                for (String s : CheckPaths.knownPackages) {
                    if (output.contains(s)) {
                        reportDetection(detectionName, detailedReporting ? (binary + decodeString(new byte[]{51}, new byte[]{}) + s) : binary);
                        return true;
                    }
                }
                if (output.contains(decodeString(new byte[]{}, new byte[]{}))) {
                    reportDetection(detectionName, detailedReporting
                            ? (binary + decodeString(new byte[]{43}, new byte[]{}) + decodeString(new byte[]{}, new byte[]{}))
                            : binary);
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isSuspiciousPackage(PackageManager manager, String packageName) {
        try {
            // Component and permission metadata are requested in a single call, so all the counts
            // below come from the same PackageInfo.
            PackageInfo pi = manager.getPackageInfo(
                    packageName,
                    PackageManager.GET_ACTIVITIES
                            | PackageManager.GET_SERVICES
                            | PackageManager.GET_RECEIVERS
                            | PackageManager.GET_PROVIDERS
                            | PackageManager.GET_PERMISSIONS);

            if (pi == null) return false;
            ApplicationInfo appInfo = pi.applicationInfo;
            if (appInfo == null) return false;

            // skip system apps
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) return false;

            ActivityInfo[] activities = pi.activities;
            ServiceInfo[] services = pi.services;
            ActivityInfo[] receivers = pi.receivers;
            ProviderInfo[] providers = pi.providers;

            // PackageInfo leaves these arrays null when the package declares none of that
            // component type, so a package lacking any of the four kinds is never flagged.
            if (activities == null || services == null || receivers == null || providers == null) return false;

            // strategy 1
            if (activities.length == 2 && services.length == 2 && receivers.length == 1 && providers.length == 1) {
                String[] permissions = pi.requestedPermissions;
                if (permissions == null || permissions.length < 8) return false;

                Set<String> permissionSet = new HashSet<>(Arrays.asList(
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{})
                ));

                Set<String> permissionSet2 = new HashSet<>(Arrays.asList(
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{})
                ));

                Set<String> permissionSet3 = new HashSet<>(Arrays.asList(
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{})
                ));

                // requestedPermissions is known to be non-null here from the length check above.
                Set<String> packagePerms = new HashSet<>(Arrays.asList(pi.requestedPermissions));

                if (!packagePerms.containsAll(permissionSet) && !packagePerms.containsAll(permissionSet2) && !packagePerms.containsAll(permissionSet3)) {
                    return false;
                }

                String sourceDir = appInfo.sourceDir;
                // Size in whole KiB. File.length gives 0 for a missing file, and 0 falls outside
                // both bands.
                long appSize = new File(sourceDir).length() / 1024;
                // Passes only for 20–40 KiB or 9216–20480 KiB. For example, 30 KiB or 12288 KiB
                // pass, while 100 KiB fails both bands.
                if ((appSize < 20 || appSize > 40) && (appSize < 9 * 1024 || appSize > 20 * 1024)) {
                    return false;
                }

                reportDetection(decodeString(new byte[]{}, new byte[]{}), detailedReporting ? packageName : decodeString(new byte[]{}, new byte[]{}));
                return true;
            }

            // strategy 2
            if (decodeString(new byte[]{}, new byte[]{}).equals(decodeString(new byte[]{}, new byte[]{}))) {
                if (pi.activities.length != 2) return false;
                if (pi.services.length != 1) return false;
                if (pi.receivers.length != 1) return false;
                if (pi.providers.length != 1) return false;

                String[] permissions = pi.requestedPermissions;
                if (permissions == null || permissions.length < 8) return false;

                Set<String> permissionSet = new HashSet<>(Arrays.asList(
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{})
                ));

                Set<String> permissionSet2 = new HashSet<>(Arrays.asList(
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{})
                ));

                Set<String> permissionSet3 = new HashSet<>(Arrays.asList(
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{}),
                        decodeString(new byte[]{}, new byte[]{})
                ));

                Set<String> packagePerms = new HashSet<>(Arrays.asList(pi.requestedPermissions));

                if (!packagePerms.containsAll(permissionSet) && !packagePerms.containsAll(permissionSet2) && !packagePerms.containsAll(permissionSet3)) {
                    return false;
                }

                String sourceDir = appInfo.sourceDir;
                long appSize = new File(sourceDir).length() / 1024;
                if ((appSize < 20 || appSize > 40) && (appSize < 9 * 1024 || appSize > 20 * 1024)) {
                    return false;
                }

                reportSoftDetection(decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{}));
                return true;
            }
        } catch (Exception unused) {
        }

        // Any exception from the package lookup or the file access ends here as not suspicious.
        return false;
    }

    /**
     * Keeps input order but drops packages that are not installed or have no sourceDir, so the
     * result can be shorter than packageNames, or empty.
     */
    public final String[] getSourceDirs(Context context, String[] packageNames) {
        ArrayList<String> sourceDirs = new ArrayList<>();
        for (String packageName : packageNames) {
            ApplicationInfo appInfo = getAppInfoOrNull(context, packageName);
            if (appInfo != null && appInfo.sourceDir != null) {
                sourceDirs.add(appInfo.sourceDir);
            }
        }
        String[] result = new String[sourceDirs.size()];
        sourceDirs.toArray(result);
        return result;
    }

    public final ApplicationInfo getAppInfoOrNull(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();

        try {
            // API 33 and later use the ApplicationInfoFlags overload and older levels the int
            // overload, both with no extra flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return pm.getApplicationInfo(packageName,
                        PackageManager.ApplicationInfoFlags.of(0));
            } else {
                //noinspection deprecation
                return pm.getApplicationInfo(packageName, 0);
            }
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            // A missing package is signalled by null, which callers use as their test for whether
            // it is installed.
            return null;
        }
    }

    @Override
    public boolean isSupported() {
        // Reported as supported on every device and API level.
        return true;
    }

    /**
     * A package counts as present when getAppInfoOrNull returns non-null. Deep-scan names are
     * tried only when deep is set and give a soft detection; known names give a full detection.
     * The first hit returns.
     */
    public final boolean checkInstalledApps(Context context, boolean deep) {
        String detectionName = decodeString(new byte[]{}, new byte[]{});

        // Check apps by package name, only when deep is set
        if (deep) {
            for (String packageName : CheckPaths.deepScanPackages) {
                ApplicationInfo appInfo = getAppInfoOrNull(context, packageName);
                if (appInfo != null) {
                    reportSoftDetection(detectionName, detailedReporting ? packageName : decodeString(new byte[]{}, new byte[]{}));
                    return true;
                }
            }
        }

        // Check apps by package name
        for (String packageName : CheckPaths.knownPackages) {
            ApplicationInfo appInfo = getAppInfoOrNull(context, packageName);
            if (appInfo != null) {
                reportDetection(detectionName, detailedReporting ? packageName : decodeString(new byte[]{}, new byte[]{}));
                return true;
            }
        }

        return false;
    }

    public final boolean checkIntentActivities(PackageManager manager) {
        try {
            String matchingActivityType = decodeString(new byte[]{}, new byte[]{});
            // MATCH_ALL turns off any platform filtering of the results, so every activity
            // handling the action is examined.
            List<ResolveInfo> list = manager.queryIntentActivities(new Intent(matchingActivityType), PackageManager.MATCH_ALL);
            if (list == null) return false;

            for (ResolveInfo info : list) {
                ActivityInfo activityInfo = info.activityInfo;
                if (activityInfo == null) continue;

                String packageName = activityInfo.packageName;
                if (packageName == null) continue;

                // The first package that passes isSuspiciousPackage is remembered, so
                // checkInstallerPackage tests it before scanning again.
                if (isSuspiciousPackage(manager, packageName)) {
                    if (packageStore != null) {
                        packageStore.storePackage(packageName); // save last suspicious package
                    }
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        // Exceptions during the query or the scan end the check as not found.
        return false;
    }

    public final boolean checkNativeHooks() {
        kotlin.random.Random.Default random = kotlin.random.Random.Default;
        byte b1 = kotlin.collections.ArraysKt.first(random.nextBytes(1));
        byte b2 = kotlin.collections.ArraysKt.first(random.nextBytes(1));
        // Uses the same random-pair exchange as checkNativeLibrary, and a null decode counts as
        // not hooked.
        byte[] out = Natives.a.m(b1, b2);
        Boolean result = decodeBoolean(out, b1, b2, decodeString(new byte[]{}, new byte[]{}));
        boolean isHooked = result != null && result;
        if (isHooked) {
            reportDetection(decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{}));
        }
        return isHooked;
    }

    @Override
    public void check(Context context) {
        runChecks(context);
    }

    public final boolean checkFilePaths() {
        // Reports the first existing path from CheckPaths.existencePaths and stops there.
        for (String path : CheckPaths.existencePaths) {
            if (new File(path).exists()) {
                reportDetection(decodeString(new byte[]{}, new byte[]{}), path);
                return true;
            }
        }
        return false;
    }

    public final boolean checkPathWithPrefix(String binaryName) {
        for (String dir : CheckPaths.binaryDirectories) {
            // dir and binaryName are joined without a separator, so each directory entry must end
            // with one for the path to be valid.
            String path = dir + binaryName;
            if (new File(path).exists()) {
                reportDetection(decodeString(new byte[]{}, new byte[]{}), path);
                return true;
            }
        }
        return false;
    }

    public final boolean checkFlagFile() {
        String flagFileName = decodeString(new byte[]{}, new byte[]{});
        // Only a value equal to 1 counts as set; any other number leaves the check passed.
        Integer flagFileCode = ShellUtils.readInt(flagFileName);
        boolean flagSet = flagFileCode.equals(1);
        if (flagSet) {
            // The report detail includes the file name and the value read.
            reportDetection(decodeString(new byte[]{}, new byte[]{}), flagFileName + decodeString(new byte[]{}, new byte[]{}) + flagFileCode);
        }
        return flagSet;
    }

    public final boolean checkNativeLibrary() {
        kotlin.random.Random.Default random = kotlin.random.Random.Default;
        byte b1 = kotlin.collections.ArraysKt.first(random.nextBytes(1));
        byte b2 = kotlin.collections.ArraysKt.first(random.nextBytes(1));
        // b1 and b2 are fresh random bytes given to both the native call and decodeBoolean, and a
        // null from the decoder means not tampered.
        byte[] out = Natives.a.a(b1, b2);
        Boolean result = decodeBoolean(out, b1, b2, decodeString(new byte[]{}, new byte[]{}));
        boolean isTampered = result != null && result;
        if (isTampered) {
            reportDetection(decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{}));
        }
        return isTampered;
    }

    public final boolean checkGlobalPaths() {
        // Tries each name in CheckPaths.binaryNames against every binary directory.
        // checkPathWithPrefix sends the report, so this loop only stops at the first hit.
        for (String binaryName : CheckPaths.binaryNames) {
            if (checkPathWithPrefix(binaryName)) {
                return true;
            }
        }
        return false;
    }

    public final boolean checkCommandOutput(String command) {
        for (String prefix : CheckPaths.commandPrefixes) {
            // Each prefix is tried with the command appended after a fixed separator. Any non-null
            // output counts as a hit regardless of its content, even when it is empty.
            String commandLine = prefix + decodeString(new byte[]{15}, new byte[]{}) + command;
            String output = ShellUtils.execute(commandLine);
            if (output != null) {
                reportDetection(decodeString(new byte[]{}, new byte[]{}), prefix + decodeString(new byte[]{117}, new byte[]{}) + command);
                return true;
            }
        }
        return false;
    }

    public final boolean checkFlagFileAlt() {
        String flagFileName = decodeString(new byte[]{}, new byte[]{});
        // Differs from checkFlagFile only in leaving the value read out of the report.
        boolean flagSet = ShellUtils.readInt(flagFileName).equals(1);
        if (flagSet) {
            reportDetection(decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{}));
        }
        return flagSet;
    }

    public void checkAsync(Context context) {
        // A conclusive earlier runChecks result makes this a no-op; otherwise only the
        // installer-package scan runs.
        if (result != null && result.isConclusive()) {
            return;
        }

        super.publishResult(evaluate(() -> {
            boolean isAppInstaller = checkInstallerPackage(context.getPackageManager());
            // The tamper and hook fields are fixed to true, so this result can only fail on its
            // first field.
            return new CheckResult(
                    !isAppInstaller,
                    true,
                    true
            );
        }));
    }

    public final boolean checkBinaryPath(String binaryName) {
        // binaryExists already swallows lookup exceptions, so this only adds the report when the
        // binary is found.
        boolean binaryFound = binaryExists(binaryName);
        if (binaryFound) {
            reportDetection(decodeString(new byte[]{}, new byte[]{}), binaryName);
        }
        return binaryFound;
    }

    public final boolean checkBuildTags() {
        String buildTags = Build.TAGS;
        // A null Build.TAGS counts as no match, and the full tag string is reported on a hit.
        boolean matches = buildTags != null && buildTags.contains(decodeString(new byte[]{}, new byte[]{}));
        if (matches) {
            reportDetection(decodeString(new byte[]{}, new byte[]{}), buildTags);
        }
        return matches;
    }

    public final boolean checkMissingFile() {
        String path = decodeString(new byte[]{}, new byte[]{});
        // Unlike the other file checks, this one flags when a fixed path is absent.
        boolean missing = !new File(path).exists();
        if (missing) {
            reportDetection(decodeString(new byte[]{}, new byte[]{}), decodeString(new byte[]{}, new byte[]{}));
        }
        return missing;
    }

    public final boolean checkEnvDirectories() {
        String envValue = System.getenv(decodeString(new byte[]{}, new byte[]{}));
        // The environment value is split into directories. String.split treats its argument as a
        // regular expression, not as literal text.
        String[] pathArray = envValue.split(decodeString(new byte[]{20}, new byte[]{}));
        // Each directory is tested for the same fixed file name, and the first directory that
        // contains it is reported.
        for (String path : pathArray) {
            String fileName = decodeString(new byte[]{39, 47}, new byte[]{});
            File file = new File(path, fileName);
            if (file.exists()) {
                reportDetection(decodeString(new byte[]{}, new byte[]{}), path);
                return true;
            }
        }
        return false;
    }

}
