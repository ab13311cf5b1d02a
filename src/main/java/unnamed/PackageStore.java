/*
 * Keeps at most one package name under a single key in private shared preferences, so storing a
 * new name replaces the old one. getStoredPackage returns null before anything is stored and after
 * clearStoredPackage.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** Remembers one package name between calls, in the app's shared preferences. */
public final class PackageStore {
    private static final String PREFERENCES = "security_package_store";
    private static final String KEY = "package";

    private final SharedPreferences preferences;

    public PackageStore(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getStoredPackage() {
        return preferences.getString(KEY, null);
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so a
     * following getStoredPackage already sees the new name.
     */
    public void storePackage(String packageName) {
        preferences.edit().putString(KEY, packageName).apply();
    }

    public void clearStoredPackage() {
        preferences.edit().remove(KEY).apply();
    }
}
