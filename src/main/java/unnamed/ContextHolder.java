package unnamed;

import android.content.Context;

/** The application context that the caller hands to a check. */
public final class ContextHolder {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
