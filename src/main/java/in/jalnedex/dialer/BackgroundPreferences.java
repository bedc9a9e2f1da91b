/*
 * Stores the background-calling switch as one boolean in a private SharedPreferences file.
 * isEnabled reads it with false as the default, and setEnabled writes it asynchronously through
 * apply.
 */
package in.jalnedex.dialer;

import android.content.Context;

public final class BackgroundPreferences {
    private static final String PREFS = "jalnedex_background";
    private static final String KEY_ENABLED = "background_calling";

    private BackgroundPreferences() {}

    /** Off until the user ticks background calling in Settings. */
    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }
}
