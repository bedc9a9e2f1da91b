/*
 * Stores the dark-mode choice as one boolean in a private shared-preferences file; it reads as
 * light when unset.
 */
package in.jalnedex.dialer;

import android.content.Context;

public final class ThemePreferences {
    private static final String PREFS = "jalnedex_theme";
    private static final String KEY_DARK = "dark_mode";

    private ThemePreferences() {}

    public static boolean isDark(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DARK, false);
    }

    public static void setDark(Context context, boolean dark) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following isDark sees the new choice.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_DARK, dark)
                .apply();
    }
}
