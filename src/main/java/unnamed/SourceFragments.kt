package unnamed

import android.view.View
import io.sa.moviesfree.api.AnimeSource

/** The screen of a source: its site. With no [source] given, the selected source's site. */
abstract class SourceSiteFragment(private val source: AnimeSource?) : BaseWebFragment() {

    override fun getBaseUrl(): String = (source ?: ConnectivityUtil.getSelectedSource()).url

    override fun getDescription(): String = super.getDescription() + getBaseUrl()

    override fun clearViews() {}

    override fun getViewById(id: Int): View? = view?.findViewById(id)
}

class TheMovieDbFragment : SourceSiteFragment(AnimeSource.THEMOVIEDB)

class EntrePeliculasFragment : SourceSiteFragment(AnimeSource.ENTREPELICULASYSERIES)

class PelisTGratisHdFragment : SourceSiteFragment(AnimeSource.PELISTGRATISHD)

class DefaultAnimeFragment : SourceSiteFragment(null)
