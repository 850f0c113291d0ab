package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * The user's lists that are synced with Google Drive, each under the name of its Drive file. The
 * titles' lists are what AnimeDb keeps for the detail screen: "favourite" the watchlist, "subscribe"
 * notifications on, "history" the history and "episode_played" the last episode watched of each
 * title. "keywords", and the played episodes that a pull brought, are kept here.
 */
class SyncPrefs private constructor(private val prefs: SharedPreferences, private val db: AnimeDb) {

    companion object {
        /** AnimeDb's flag of each list of titles. */
        private val flags = mapOf("favourite" to "watchlist", "history" to "history", "subscribe" to "notification")

        fun get(context: Context) =
            SyncPrefs(context.getSharedPreferences("sync_prefs", Context.MODE_PRIVATE), AnimeDb.getInstance(context))
    }

    fun favourites(): Set<String> = db.titlesWith("watchlist")

    fun history(): Set<String> = db.titlesWith("history")

    fun subscribe(): Set<String> = db.titlesWith("notification")

    fun episodePlayed(): Set<String> = db.lastWatchedIds() + list("episode_played")

    fun keywords(): Set<String> = list("keywords")

    private fun list(name: String): Set<String> = HashSet(prefs.getStringSet(name, emptySet()).orEmpty())

    /** Adds [items] to the list [name]. */
    fun add(name: String, items: Collection<String>) {
        val flag = flags[name]
        if (flag != null) items.forEach { db.setFlag(it, flag) }
        else prefs.edit().putStringSet(name, list(name) + items).apply()
    }
}
