/*
 * Holds one title with its details, episodes, categories and suggestions, and passes it between
 * screens as a Parcelable. writeToParcel and createFromParcel must handle the same fields in the
 * same order. Suggestions nest whole Anime objects, which are parceled the same way.
 */
package io.sa.moviesfree.model

import android.os.Parcel
import android.os.Parcelable
import io.sa.moviesfree.api.AnimeSource
import unnamed.AnimeLoader

/**
 * A film or a series of one source. [url] is the title's page (or its id at the source's API).
 */
class Anime(
    var url: String,
    var title: String,
    var poster: String,
    var isMovie: Boolean,
    var rating: String = "",
    var releaseDate: String = "",
    var source: AnimeSource = AnimeSource.THEMOVIEDB,
    var episodes: List<Episode> = emptyList(),
    var originalTitle: String = "",
    var otherTitle: String = "",
    var imdbId: String? = null,
    var description: String = "",
    var duration: String = "",
    var votes: String = "",
    var categories: List<Category> = emptyList(),
    var totalEpisodes: String = "",
    var episodeCount: Int = 0,
    var suggestions: List<Anime> = emptyList()
) : Parcelable {

    val searchTitle: String get() = title

    /** The title's category: the first of its [categories]. */
    val category: Category? get() = categories.firstOrNull()

    /** The API path segment of the title's kind. */
    val type: String get() = if (isMovie) "movie" else "tv"

    /** A title whose details and episodes were not loaded yet. */
    val isIncomplete: Boolean get() = episodes.isEmpty()

    /**
     * Each read asks AnimeLoader.createLoader for the loader of the current source.
     */
    val loader: AnimeLoader get() = AnimeLoader.createLoader(source)

    override fun toString() = "Anime($url, $title, $releaseDate, movie=$isMovie, $source)"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes thirteen strings in a fixed order, which createFromParcel reads back by index.
        // Adding a field means changing both lists and the count of 13.
        listOf(url, title, poster, rating, releaseDate, source.name, originalTitle, otherTitle, imdbId,
            description, duration, votes, totalEpisodes).forEach { dest.writeString(it) }
        dest.writeInt(if (isMovie) 1 else 0)
        dest.writeInt(episodeCount)
        // Copied into an ArrayList so the list is written as a Serializable; Episode and Category
        // are both Serializable.
        dest.writeSerializable(ArrayList(episodes))
        dest.writeSerializable(ArrayList(categories))
        dest.writeTypedList(suggestions)
    }

    companion object CREATOR : Parcelable.Creator<Anime> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(source: Parcel): Anime {
            val s = List(13) { source.readString() }
            // isMovie is passed as false only to fill the constructor, and the next read replaces
            // it. Every string except imdbId (s[8]) must be non-null, or !! throws.
            return Anime(s[0]!!, s[1]!!, s[2]!!, false, s[3]!!, s[4]!!, AnimeSource.valueOf(s[5]!!), originalTitle = s[6]!!,
                otherTitle = s[7]!!, imdbId = s[8], description = s[9]!!, duration = s[10]!!, votes = s[11]!!,
                totalEpisodes = s[12]!!).apply {
                isMovie = source.readInt() == 1
                episodeCount = source.readInt()
                episodes = source.readSerializable() as List<Episode>
                categories = source.readSerializable() as List<Category>
                // Reads each suggestion with this same creator, which recurses through that
                // suggestion's own suggestions.
                suggestions = source.createTypedArrayList(CREATOR)!!
            }
        }

        override fun newArray(size: Int) = arrayOfNulls<Anime>(size)
    }
}
