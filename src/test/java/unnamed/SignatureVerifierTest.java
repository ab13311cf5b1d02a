/*
 * Tests SignatureVerifier's full check and its installer test on the app under test, after signApp
 * gives that app's package one signature in both the older signatures field and SigningInfo. The
 * full check is governed by the signature-check settings held in the SecurityConfig singleton:
 * given the verifier's own settings object it runs, given a CheckSettings of 0 it does nothing.
 * FlagStore holds the ADB flag that the check sets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CheckSettings settings = new CheckSettings(1);
    /**
     * The verifier gets one allowed digest and one allowed installer, plus a supplier that always
     * returns the same fixed string.
     */
    private final SignatureVerifier verifier = new SignatureVerifier(new ContextHolder(app), new ConfigHolder(new CheckConfig(true)),
            settings, new AllowedLists(new String[]{"made-up-digest"}, new String[]{"com.android.vending"}), () -> "sideloaded");

    @Before
    public void signApp() {
        // The signature bytes are arbitrary; the same array goes into both places so that either
        // API returns it.
        Signature[] signatures = {new Signature(new byte[]{48, 1, 2, 3})};
        PackageInfo own = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.signatures = signatures;
        own.signingInfo = new SigningInfo();
        Shadows.shadowOf(own.signingInfo).setSignatures(signatures);
    }

    @Test
    public void checkSetsTheAdbFlagAndReportsWhereTheHiddenStringsStopIt() {
        // Registering the verifier's own settings object is what lets check run.
        SecurityConfig.getInstance().setSignatureCheckConfig(settings);
        for (int adb = 0; adb <= 1; adb++) {
            Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, adb);
            // The flag is set true before each run, so the assert after it shows the check itself
            // turned it false.
            FlagStore.put(CheckFlags.Key.ADB_ENABLED, true);

            verifier.check(app);

            // Only the legacy check (before Android O) reads the setting; this is Android 15.
            assertFalse(FlagStore.get(CheckFlags.Key.ADB_ENABLED));
        }
        // Digesting the signature needs a hidden string with a stripped key: that throws, and the base
        // reports it and submits nothing.
        List<CheckLogger.Entry> entries = verifier.getLogger().getEntries();
        // The two runs leave two log entries, and the first is the error.
        assertEquals(2, entries.size());
        assertEquals("error", entries.get(0).kind);
        assertEquals(ArrayIndexOutOfBoundsException.class.getName(), entries.get(0).name);
        assertNull(verifier.getLatestResult());
    }

    @Test
    public void appInstalledByAnAllowedInstallerRaisesNoInstallerIssue() {
        // The installer is set to the one allowed installer, so checkInstallerPackage returns
        // false and logs nothing.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");

        assertFalse(verifier.checkInstallerPackage(app, app.getPackageName()));
        assertTrue(verifier.getLogger().getEntries().isEmpty());
    }

    @Test
    public void checkDoesNothingWhenItsConfigTurnsItOff() {
        // With settings of 0 the check returns before touching anything: the flag stays true,
        // nothing is logged and no result is published.
        SecurityConfig.getInstance().setSignatureCheckConfig(new CheckSettings(0));
        FlagStore.put(CheckFlags.Key.ADB_ENABLED, true);

        verifier.check(app);

        assertTrue(FlagStore.get(CheckFlags.Key.ADB_ENABLED));
        assertTrue(verifier.getLogger().getEntries().isEmpty());
        assertNull(verifier.getLatestResult());
    }
}
