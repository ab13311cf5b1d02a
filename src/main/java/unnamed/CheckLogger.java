/*
 * Entries are only ever added and never removed, so a reader keeps its own position in the list,
 * as Example's print does.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Collects what the checks report, in order, and writes each entry to the Android log. */
public final class CheckLogger {
    private static final String TAG = "SecurityCheck";

    private final List<Entry> entries = new ArrayList<>();

    /**
     * Synchronized so that entries from checks on other threads are kept in a single order; each
     * one also goes to Log.i under one tag.
     */
    public synchronized void log(String kind, String name, String value) {
        Entry entry = new Entry(kind, name, value);
        entries.add(entry);
        Log.i(TAG, entry.toString());
    }

    /**
     * Returns a copy, so callers can iterate over or slice it while checks keep logging.
     */
    public synchronized List<Entry> getEntries() {
        return new ArrayList<>(entries);
    }

    public static final class Entry {
        public final String kind;
        public final String name;
        public final String value;

        Entry(String kind, String name, String value) {
            this.kind = kind;
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return kind + " [" + name + "] " + value;
        }
    }
}
