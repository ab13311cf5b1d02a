/*
 * Drives PackageScanner against packages installed in Robolectric's shadow package manager,
 * checking which apps it reports as suspicious, what it logs, and how the PackageCache singleton
 * lets it skip apps already found clean. Each test installs packages with install, builds a
 * scanner with a ScanConfig whose blocked list varies, runs check and reads getSuspiciousApps, the
 * latest result and the logger. PackageCache.INSTANCE outlives a single test, so after each one
 * its file is set back to null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.aheaditec.talsec_security.security.api.SuspiciousAppInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PackageScannerTest {
    /**
     * The only trusted installer in every ScanConfig built here; the tests set it against an
     * unknown installer.
     */
    private static final String TRUSTED_STORE = "com.android.vending";
    /**
     * The one permission group in the config; the tests grant it whole.
     */
    private static final List<String> SMS_GROUP = Arrays.asList("android.permission.READ_SMS", "android.permission.RECEIVE_SMS");

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = Shadows.shadowOf(app.getPackageManager());

    @After
    public void forgetCacheFile() {
        PackageCache.INSTANCE.setFile(null);
    }

    /**
     * Marks every requested permission as granted and records the installer in both installer
     * arguments. It returns the shadow's own mutable PackageInfo rather than the local one, so a
     * test that changes lastUpdateTime afterwards changes what the scanner sees.
     */
    private PackageInfo install(String name, String installer, long lastUpdateTime, String... granted) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.lastUpdateTime = lastUpdateTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.requestedPermissions = granted;
        info.requestedPermissionsFlags = new int[granted.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        packages.installPackage(info);
        packages.setInstallSourceInfo(name, installer, installer);
        PackageInfo installed = packages.getInternalMutablePackageInfo(name);
        installed.applicationInfo.sourceDir = null;
        return installed;
    }

    /**
     * The ScanConfig lists are, in order, an empty list, the blocked package names, the permission
     * groups and the trusted installers; cacheInFile is handed to ScanChecker, and only the
     * file-cache test passes true.
     */
    private static PackageScanner scanner(List<String> blocked, boolean cacheInFile) {
        ScanConfig config = new ScanConfig(Collections.emptyList(), blocked, Collections.singletonList(SMS_GROUP),
                Collections.singletonList(TRUSTED_STORE));
        return new PackageScanner(new CheckConfig(true), new CheckSettings(1), config, new ScanChecker(cacheInFile));
    }

    private static List<String> suspicious(PackageScanner scanner) {
        return scanner.getSuspiciousApps().stream().map(app -> app.getPackageInfo().packageName).collect(Collectors.toList());
    }

    @Test
    public void blockedAppIsSuspiciousWithItsIndexAndCleanAppIsCached() {
        install("com.example.blocked", TRUSTED_STORE, 1);
        install("com.example.clean", TRUSTED_STORE, 1);
        // com.example.blocked sits at index 1 of this list, which is why an "issue" entry with
        // value "1" is expected.
        PackageScanner scanner = scanner(Arrays.asList("com.example.other", "com.example.blocked"), false);

        scanner.check(app);

        assertEquals(Collections.singletonList("com.example.blocked"), suspicious(scanner));
        assertFalse(scanner.getLatestResult().firstPassed);
        assertTrue(scanner.getLogger().getEntries().stream().anyMatch(e -> e.kind.equals("issue") && e.value.equals("1")));
        // Only the app that passed is cached, looked up by package name together with its
        // lastUpdateTime of 1.
        assertTrue(PackageCache.INSTANCE.isCached("com.example.clean", 1));
        assertFalse(PackageCache.INSTANCE.isCached("com.example.blocked", 1));
    }

    @Test
    public void grantedPermissionGroupFromAnUntrustedInstallerIsSuspicious() {
        install("com.example.smsreader", "com.example.unknownstore", 1, SMS_GROUP.toArray(new String[0]));
        // Both apps hold the same granted group and differ only in installer, so the trusted store
        // keeps com.example.messages off the list.
        install("com.example.messages", TRUSTED_STORE, 1, SMS_GROUP.toArray(new String[0]));
        PackageScanner scanner = scanner(Collections.emptyList(), false);

        scanner.check(app);

        assertEquals(Collections.singletonList("com.example.smsreader"), suspicious(scanner));
        // The "values" entry joins the group's permissions with ", ".
        assertTrue(scanner.getLogger().getEntries().stream()
                .anyMatch(e -> e.kind.equals("values") && e.value.equals(String.join(", ", SMS_GROUP))));
    }

    @Test
    public void cachedCleanAppIsSkippedUntilItIsUpdated() {
        PackageInfo app = install("com.example.later", TRUSTED_STORE, 5);
        // A first scan with nothing blocked caches the app as clean at lastUpdateTime 5.
        scanner(Collections.emptyList(), false).check(this.app);

        PackageScanner blocking = scanner(Collections.singletonList("com.example.later"), false);
        // The app is now blocked, yet it is skipped, because the cache still holds it at time 5.
        blocking.check(this.app);
        assertFalse(suspicious(blocking).contains("com.example.later"));

        // The shadow's copy now reports time 6, which no longer matches the cached entry, so the
        // next check scans the app and the block list applies.
        app.lastUpdateTime = 6;
        blocking.check(this.app);
        assertTrue(suspicious(blocking).contains("com.example.later"));
    }

    @Test
    public void cacheFileIsReadAndWrittenWhenTheCheckerIsEnabled() throws Exception {
        File file = folder.newFile("package-cache");
        // The file is seeded with a bare package name; the lines read back below show both forms,
        // a bare name and "name time" for an app the scan cached.
        Files.write(file.toPath(), "com.example.trusted\n".getBytes());
        PackageCache.INSTANCE.setFile(file);
        install("com.example.trusted", "com.example.unknownstore", 1);
        install("com.example.stored", TRUSTED_STORE, 7);
        // com.example.trusted is blocked and comes from an unknown installer, yet the seeded file
        // line keeps it from being reported.
        PackageScanner scanner = scanner(Collections.singletonList("com.example.trusted"), true);

        scanner.check(app);
        assertFalse(suspicious(scanner).contains("com.example.trusted"));
        // After a second check the file holds both the seeded line and the entry written for
        // com.example.stored at time 7.
        scanner.check(app);

        List<String> lines = Files.readAllLines(file.toPath());
        assertTrue(lines.contains("com.example.trusted"));
        assertTrue(lines.contains("com.example.stored 7"));
    }

    @Test
    public void withoutScanConfigNothingIsPublished() {
        install("com.example.unknown", "com.example.unknownstore", 1);
        // With a null ScanConfig and a null ScanChecker, check publishes no result and logs
        // nothing.
        PackageScanner scanner = new PackageScanner(new CheckConfig(true), new CheckSettings(1), null, null);

        scanner.check(app);

        assertNull(scanner.getLatestResult());
        assertTrue(scanner.getLogger().getEntries().isEmpty());
    }
}
