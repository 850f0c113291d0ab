package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/** The user's settings screen preferences (e.g. "sync_drive"). */
object PrefHelper {
    @Suppress("DEPRECATION")
    fun get(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
}
