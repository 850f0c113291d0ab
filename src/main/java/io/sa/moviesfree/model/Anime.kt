package io.sa.moviesfree.model

import android.os.Parcel
import android.os.Parcelable
import io.sa.moviesfree.api.AnimeSource
import unnamed.AnimeLoader
import java.io.Serializable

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
    var category: Category? = null,
    var totalEpisodes: String = "",
    var episodeCount: Int = 0,
    var suggestions: List<Anime> = emptyList()
) : Parcelable, Serializable {

    val searchTitle: String get() = title

    /** The API path segment of the title's kind. */
    val type: String get() = if (isMovie) "movie" else "tv"

    /** A title whose details and episodes were not loaded yet. */
    val isIncomplete: Boolean get() = episodes.isEmpty()

    val loader: AnimeLoader get() = AnimeLoader.createLoader(source)

    override fun toString() = "Anime($url, $title, $releaseDate, movie=$isMovie, $source)"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(this)

    companion object CREATOR : Parcelable.Creator<Anime> {
        override fun createFromParcel(source: Parcel) = source.readSerializable() as Anime
        override fun newArray(size: Int) = arrayOfNulls<Anime>(size)
    }
}
