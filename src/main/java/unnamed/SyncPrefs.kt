package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * The user's lists that are synced with Google Drive, each kept under the name of its Drive file
 * ("favourite", "history", "subscribe", "episode_played", "keywords").
 */
class SyncPrefs private constructor(private val prefs: SharedPreferences) {

    companion object {
        fun get(context: Context) = SyncPrefs(context.getSharedPreferences("sync_prefs", Context.MODE_PRIVATE))
    }

    fun favourites(): Set<String> = list("favourite")

    fun history(): Set<String> = list("history")

    fun subscribe(): Set<String> = list("subscribe")

    fun episodePlayed(): Set<String> = list("episode_played")

    fun keywords(): Set<String> = list("keywords")

    private fun list(name: String): Set<String> = HashSet(prefs.getStringSet(name, emptySet()).orEmpty())

    /** Adds [items] to the list [name]. */
    fun add(name: String, items: Collection<String>) {
        prefs.edit().putStringSet(name, list(name) + items).apply()
    }
}
