package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings, in its default shared preferences.
 */
public class SettingManager {

    public static final String KEY_SLEEP_TIME = "sleep_time";

    /**
     * The sleep timer in minutes; 0 means off.
     */
    public static int getSleepTime(Context context) {
        // An unset preference reads as 0, so the timer starts off.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_SLEEP_TIME, 0);
    }
}
