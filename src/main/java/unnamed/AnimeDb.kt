package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.sa.moviesfree.model.Anime

/**
 * The user's data per title, in SQLite: in the watchlist, notifications on, the last episode
 * watched, and whether the title is in the history. SyncPrefs syncs these with Google Drive.
 */
class AnimeDb private constructor(private val context: Context) :
    SQLiteOpenHelper(context, "anime.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE anime (id TEXT PRIMARY KEY, title TEXT, poster TEXT, is_movie INTEGER, " +
                    "source TEXT, watchlist INTEGER DEFAULT 0, notification INTEGER DEFAULT 0, " +
                    "last_episode TEXT DEFAULT '', history INTEGER DEFAULT 0, updated INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun isInWatchlist(id: String) = readInt(id, "watchlist") == 1

    fun setWatchlist(anime: Anime, watchlist: Boolean) = write(anime, "watchlist", if (watchlist) 1 else 0)

    fun isNotificationEnabled(id: String) = readInt(id, "notification") == 1

    fun setNotification(anime: Anime, enabled: Boolean) = write(anime, "notification", if (enabled) 1 else 0)

    fun hasHistory(id: String) = readInt(id, "history") == 1

    /** The id of the last episode watched of the title [id], or null when none is stored. */
    fun getLastWatchedId(id: String): String? = read(id, "last_episode") { it.getString(0) }

    /** Stores [episodeId] as the last episode watched of [anime], and whether it is in the [history]. */
    fun setLastWatchedEpisode(anime: Anime, episodeId: String, history: Boolean) {
        write(anime, "last_episode", episodeId)
        write(anime, "history", if (history) 1 else 0)
    }

    /** The ids of the titles whose flag [column] ("watchlist", "notification" or "history") is on. */
    fun titlesWith(column: String): Set<String> = values("SELECT id FROM anime WHERE $column = 1")

    /** The last episode watched of each title. */
    fun lastWatchedIds(): Set<String> = values("SELECT last_episode FROM anime WHERE last_episode != ''")

    /** Turns the flag [column] on for the title [id], which may not be stored yet. */
    fun setFlag(id: String, column: String) {
        val row = ContentValues()
        row.put("id", id)
        writableDatabase.insertWithOnConflict("anime", null, row, SQLiteDatabase.CONFLICT_IGNORE)
        row.remove("id")
        row.put(column, 1)
        writableDatabase.update("anime", row, "id = ?", arrayOf(id))
    }

    private fun values(sql: String): Set<String> = readableDatabase.rawQuery(sql, null).use {
        val values = HashSet<String>()
        while (it.moveToNext()) values.add(it.getString(0))
        values
    }

    private fun readInt(id: String, column: String): Int = read(id, column) { it.getInt(0) } ?: 0

    private fun <T> read(id: String, column: String, get: (android.database.Cursor) -> T): T? =
        readableDatabase.query("anime", arrayOf(column), "id = ?", arrayOf(id), null, null, null).use {
            if (it.moveToFirst()) get(it) else null
        }

    private fun write(anime: Anime, column: String, value: Any) {
        val db = writableDatabase
        val row = ContentValues()
        row.put("id", anime.url)
        row.put("title", anime.title)
        row.put("poster", anime.poster)
        row.put("is_movie", if (anime.isMovie) 1 else 0)
        row.put("source", anime.source.name)
        row.put("updated", System.currentTimeMillis())
        db.insertWithOnConflict("anime", null, row, SQLiteDatabase.CONFLICT_IGNORE)
        row.remove("id")
        if (value is Int) row.put(column, value) else row.put(column, value.toString())
        db.update("anime", row, "id = ?", arrayOf(anime.url))
    }

    companion object {
        private var instance: AnimeDb? = null

        /** The database of the application of [context]. */
        @Synchronized
        fun getInstance(context: Context): AnimeDb {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: AnimeDb(app).also { instance?.close(); instance = it }
        }
    }
}
