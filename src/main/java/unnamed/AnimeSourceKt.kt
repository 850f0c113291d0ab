package unnamed

import androidx.fragment.app.Fragment

import io.sa.moviesfree.api.AnimeSource

/**
 * Returns a list with all currently available sources.
 */
fun getAllSources(): List<AnimeSource> =
    listOf(AnimeSource.THEMOVIEDB, AnimeSource.ENTREPELICULASYSERIES, AnimeSource.PELISTGRATISHD)

/**
 * Returns a list with default sources.
 */
fun getDefaultSources(): List<AnimeSource> = mutableListOf<AnimeSource>().apply {
    // Only one source is enabled by default, a subset of getAllSources.
    add(AnimeSource.THEMOVIEDB)
}

/**
 * Returns a fragment for the current source.
 */
fun getSourceFragment(): Fragment = when (ConnectivityUtil.getSelectedSource()) {
    // Any selected source without its own branch, including ones missing from getAllSources, falls
    // back to DefaultAnimeFragment.
    AnimeSource.THEMOVIEDB -> TheMovieDbFragment()
    AnimeSource.ENTREPELICULASYSERIES -> EntrePeliculasFragment()
    AnimeSource.PELISTGRATISHD -> PelisTGratisHdFragment()
    else -> DefaultAnimeFragment()
}
