package unnamed;

/** Publicly known signs of a rooted device. */
public final class CheckPaths {
    private CheckPaths() {
    }

    /** System folders that no app may write to. */
    public static String[] writeCheckPaths = {
            "/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc"
    };

    /** Root managers and the tools that hide or cloak root, looked for only in a deep scan. */
    public static String[] deepScanPackages = {
            "com.devadvance.rootcloak", "com.devadvance.rootcloakplus", "de.robv.android.xposed.installer",
            "com.saurik.substrate", "com.amphoras.hidemyroot", "com.formyhm.hideroot"
    };

    /** Root managers and superuser apps. */
    public static String[] knownPackages = {
            "com.noshufou.android.su", "com.thirdparty.superuser", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.topjohnwu.magisk", "com.kingroot.kinguser"
    };

    /** Files that only a rooted device has. */
    public static String[] existencePaths = {
            "/system/app/Superuser.apk", "/system/xbin/daemonsu", "/system/etc/init.d/99SuperSUDaemon",
            "/dev/com.koushikdutta.superuser.daemon/", "/sbin/.magisk"
    };

    /** Folders where a su binary is put; each ends with a slash. */
    public static String[] binaryDirectories = {
            "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/", "/system/bin/",
            "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/", "/system/xbin/", "/cache/", "/data/"
    };

    /** Binaries that root brings. */
    public static String[] binaryNames = {"su", "busybox", "magisk"};

    /** Commands that look a binary up. */
    public static String[] commandPrefixes = {"which", "/system/bin/which", "/system/xbin/which"};
}
