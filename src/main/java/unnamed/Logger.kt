package unnamed

import android.util.Log

/** The app's logger: debug messages and reported errors. */
object Logger {
    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun error(e: Exception) {
        Log.e("Error", e.message, e)
    }
}
