/*
 * Sets up a package manager under Robolectric, points the checks at shared process-wide settings
 * and a cache file, then runs the three checks one after another. After each run it prints that
 * check's latest result and only the log entries added since that check was last printed. The
 * PRINTED map keeps each check's count of entries already shown, so each print must follow the run
 * it reports. The two FlagStore flags are read after SignatureVerifier runs and show null while no
 * check has set them.
 */
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.aheaditec.talsec_security.security.api.SuspiciousAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import unnamed.AllowedLists;
import unnamed.BaseCheck;
import unnamed.CheckConfig;
import unnamed.CheckFlags;
import unnamed.CheckLogger;
import unnamed.CheckOptions;
import unnamed.CheckSettings;
import unnamed.ConfigHolder;
import unnamed.ContextHolder;
import unnamed.FlagStore;
import unnamed.InstallerProvider;
import unnamed.PackageCache;
import unnamed.PackageScanner;
import unnamed.PackageStore;
import unnamed.ScanChecker;
import unnamed.ScanConfig;
import unnamed.SecurityChecker;
import unnamed.SecurityConfig;
import unnamed.SignatureVerifier;

/**
 * The library's caller, run under Robolectric (the Android host here) by {@code mvn -B -ntp test -Pexample}:
 * it installs three made-up apps, gives its own app a made-up signature, runs every check and prints what each one published and logged.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Counts, per check instance, how many of its logger's entries were printed; IdentityHashMap
     * compares keys by reference, so two checks never share a count.
     */
    private static final Map<BaseCheck, Integer> PRINTED = new IdentityHashMap<>();

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = Shadows.shadowOf(app.getPackageManager());
        // These two apps name the installer that both the verifier's allowed installers and the
        // scan's trusted installers hold; com.example.blocked is also the scan's one blocked
        // package.
        install(packages, "com.example.notes", "com.android.vending");
        install(packages, "com.example.blocked", "com.android.vending");
        // This app's installer is on neither list, and it is granted both SMS permissions, the one
        // group the scan configuration marks as suspicious.
        PackageInfo sideloaded = install(packages, "com.example.smsreader", "com.example.unknownstore",
                "android.permission.READ_SMS", "android.permission.RECEIVE_SMS");
        sideloaded.applicationInfo.sourceDir = null;
        Signature[] signatures = {new Signature(new byte[]{48, 1, 2, 3})};
        // The package manager's stored entry for the app itself, so fields set on it change what
        // the package manager reports for the app.
        PackageInfo own = packages.getInternalMutablePackageInfo(app.getPackageName());
        own.signatures = signatures;
        // The legacy signatures field and signingInfo carry the same array, so either API sees one
        // signature; SigningInfo is filled through its shadow.
        own.signingInfo = new SigningInfo();
        Shadows.shadowOf(own.signingInfo).setSignatures(signatures);

        // True turns on detailed reporting, so reportValues logs the joined names rather than only
        // a count.
        CheckConfig config = new CheckConfig(true);
        // Mode 1 enables a check, since isFeatureEnabled needs a mode above 0, but stays below the
        // 2 or 3 that adds SecurityChecker's binary check.
        CheckSettings settings = new CheckSettings(1);
        CheckLogger logger = new CheckLogger();
        // Set before the checks run, because SecurityConfig leaves SignatureVerifier off while
        // this is null.
        SecurityConfig.getInstance().setSignatureCheckConfig(settings);
        // PackageCache.load returns without reading while this file does not exist yet.
        PackageCache.INSTANCE.setFile(new File(app.getCacheDir(), "package-cache"));

        SecurityChecker securityChecker = new SecurityChecker(config, logger, new CheckOptions(settings), new PackageStore(app));
        // The lambda is the InstallerProvider; its non-null text counts as an install-source
        // issue.
        SignatureVerifier signatureVerifier = new SignatureVerifier(new ContextHolder(app), new ConfigHolder(config), settings,
                new AllowedLists(new String[]{"made-up-digest"}, new String[]{"com.android.vending"}),
                () -> "installed from a file");
        PackageScanner packageScanner = new PackageScanner(config, settings,
                new ScanConfig(Collections.emptyList(), Collections.singletonList("com.example.blocked"),
                        Collections.singletonList(Arrays.asList("android.permission.READ_SMS", "android.permission.RECEIVE_SMS")),
                        Collections.singletonList("com.android.vending")),
                new ScanChecker(true));

        securityChecker.check(app);
        print("SecurityChecker.check", securityChecker);
        // Run on the same instance as check, so the print below shows only the entries that this
        // second call logged.
        securityChecker.checkAsync(app);
        print("SecurityChecker.checkAsync", securityChecker);
        signatureVerifier.check(app);
        print("SignatureVerifier.check", signatureVerifier);
        System.out.println("  ADB_ENABLED: " + FlagStore.get(CheckFlags.Key.ADB_ENABLED)
                + ", SIGNATURE_VALID: " + FlagStore.get(CheckFlags.Key.SIGNATURE_VALID));
        packageScanner.check(app);
        print("PackageScanner.check", packageScanner);
        for (SuspiciousAppInfo suspicious : packageScanner.getSuspiciousApps()) {
            System.out.println("  suspicious app: " + suspicious.getPackageInfo().packageName);
        }
    }

    /**
     * Fills the flags array to the length of the permission list, so every listed permission
     * counts as granted; with none, both arrays are empty.
     */
    private static PackageInfo install(ShadowPackageManager packages, String name, String installer, String... granted) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.requestedPermissions = granted;
        info.requestedPermissionsFlags = new int[granted.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        packages.installPackage(info);
        // Names the installer as both the initiating and the installing package.
        packages.setInstallSourceInfo(name, installer, installer);
        return packages.getInternalMutablePackageInfo(name);
    }

    /** Prints the check's latest result and the log entries that its last call added. */
    private static void print(String call, BaseCheck check) {
        System.out.println(call + ": latest result " + check.getLatestResult());
        List<CheckLogger.Entry> entries = check.getLogger().getEntries();
        // Starts at this check's stored count, 0 on its first print: with 3 entries printed before
        // and 5 now, indexes 3 and 4 are printed; getEntries returns a copy, so the slice cannot
        // change while it is printed.
        for (CheckLogger.Entry entry : entries.subList(PRINTED.getOrDefault(check, 0), entries.size())) {
            System.out.println("  " + entry);
        }
        PRINTED.put(check, entries.size());
    }
}
