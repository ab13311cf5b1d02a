/*
 * Runs SecurityChecker's check for suspicious installer apps against Robolectric's shadow package
 * manager, using apps that installInstallerLike builds in a fixed shape. The tests cover the
 * synchronous check, which ends in a logged error, and checkAsync, which publishes a result, keeps
 * the flagged package in PackageStore, skips system apps and does nothing while a conclusive
 * result is held. Every checker made by newChecker logs to the same CheckLogger, and most share
 * the test's one PackageStore.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecurityCheckerTest {
    // The hidden strings decode to "" here: the intent's action and every permission of the rule.
    private static final Intent INSTALLER_INTENT = new Intent("");

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = Shadows.shadowOf(app.getPackageManager());
    private final CheckLogger logger = new CheckLogger();
    private final PackageStore store = new PackageStore(app);
    /**
     * This initializer reads store, so it must stay below the store field.
     */
    private final SecurityChecker checker = newChecker(store);

    private SecurityChecker newChecker(PackageStore packageStore) {
        return new SecurityChecker(new CheckConfig(true), logger, new CheckOptions(new CheckSettings(1)), packageStore);
    }

    /** An app with the shape of a suspicious installer: 2 activities, 2 services, a receiver, a provider, 8 permissions, 30 KB. */
    private File installInstallerLike(String name, int flags) throws Exception {
        // The APK's size is set with setLength; the later test shrinks the same file to make the
        // app stop matching.
        File apk = folder.newFile(name + ".apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.setLength(30 * 1024);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = apk.getPath();
        info.activities = new ActivityInfo[]{new ActivityInfo(), new ActivityInfo()};
        info.services = new ServiceInfo[]{new ServiceInfo(), new ServiceInfo()};
        info.receivers = new ActivityInfo[]{new ActivityInfo()};
        info.providers = new ProviderInfo[]{new ProviderInfo()};
        // Eight requested permissions, the first being the empty string; the count is part of the
        // shape the check looks for.
        info.requestedPermissions = new String[]{"", "p1", "p2", "p3", "p4", "p5", "p6", "p7"};
        packages.installPackage(info);
        // The shadow keeps its own PackageInfo, so sourceDir is set on that copy as well, which
        // lets the checker reach the file.
        packages.getInternalMutablePackageInfo(name).applicationInfo.sourceDir = apk.getPath();
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = name;
        // Registering the app as a handler of the intent is what lets intent resolution find it;
        // the store test removes this to leave another route.
        packages.addResolveInfoForIntent(INSTALLER_INTENT, resolveInfo);
        return apk;
    }

    @Test
    public void checkRunsToItsEndAndTheCallerSeesTheOutcome() {
        checker.check(app);

        List<CheckLogger.Entry> entries = logger.getEntries();
        CheckLogger.Entry last = entries.get(entries.size() - 1);
        // A hidden string with a stripped key throws inside the run: the base reports it and publishes nothing.
        assertEquals("error", last.kind);
        assertEquals(ArrayIndexOutOfBoundsException.class.getName(), last.name);
        // Both the field and the getter stay null after the error.
        assertNull(checker.result);
        assertNull(checker.getLatestResult());
    }

    @Test
    public void suspiciousInstallerIsFoundStoredFoundAgainAndCleared() throws Exception {
        File apk = installInstallerLike("com.example.installer", 0);

        // firstPassed false means the app was flagged, and the package name is kept in the shared
        // store.
        checker.checkAsync(app);
        assertFalse(checker.getLatestResult().firstPassed);
        assertEquals("com.example.installer", store.getStoredPackage());
        assertTrue(logger.getEntries().stream().anyMatch(e -> e.kind.equals("detection") && e.value.equals("com.example.installer")));

        // Once the intent handler is removed, the only remaining link to the app is the package
        // name kept by the first run, yet a new checker with a new PackageStore over the same app
        // still flags it.
        packages.removeResolveInfosForIntent(INSTALLER_INTENT, "com.example.installer");
        SecurityChecker later = newChecker(new PackageStore(app));
        later.checkAsync(app);
        assertFalse(later.getLatestResult().firstPassed);

        // At 1 KB the app no longer has the shape, so the next run passes and the stored name is
        // cleared, as seen through the first store.
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.setLength(1024);
        }
        later.checkAsync(app);
        assertTrue(later.getLatestResult().firstPassed);
        assertNull(store.getStoredPackage());
    }

    @Test
    public void suspiciousInstallerIsFoundWithoutAPackageStore() throws Exception {
        installInstallerLike("com.example.installer", 0);
        // Without a PackageStore the app is still found through intent resolution.
        SecurityChecker withoutStore = newChecker(null);

        withoutStore.checkAsync(app);

        assertFalse(withoutStore.getLatestResult().firstPassed);
    }

    @Test
    public void systemAppIsSkipped() throws Exception {
        // Only FLAG_SYSTEM differs from the flagged app, and it alone turns the run into a pass.
        installInstallerLike("com.example.system", ApplicationInfo.FLAG_SYSTEM);

        checker.checkAsync(app);

        assertTrue(checker.getLatestResult().firstPassed);
        assertNull(store.getStoredPackage());
    }

    @Test
    public void checkAsyncDoesNothingWhileTheLastResultIsConclusive() throws Exception {
        installInstallerLike("com.example.installer", 0);
        // With this preset result checkAsync returns at once: getLatestResult stays null, so the
        // preset field does not count as published, nothing is logged and nothing is stored.
        checker.result = new CheckResult(false, true, true);

        checker.checkAsync(app);

        assertNull(checker.getLatestResult());
        assertTrue(logger.getEntries().isEmpty());
        assertNull(store.getStoredPackage());
    }
}
