package unnamed

import io.sa.moviesfree.api.AnimeSource

// The sources of AnimeLoader.createLoader whose sites have the shape SiteLoader reads.

class AnimeHayLoader : SiteLoader(AnimeSource.ANIMEHAY)
class ImdbLoader : SiteLoader(AnimeSource.IMDB)
class PelisplushdLoader : SiteLoader(AnimeSource.PELISPLUSHD)
class GnulaLoader : SiteLoader(AnimeSource.GNULA)
class LocopelisLoader : SiteLoader(AnimeSource.LOCOPELIS)
class PelispediaLoader : SiteLoader(AnimeSource.PELISPEDIA)
class CinecalidadLoader : SiteLoader(AnimeSource.CINECALIDAD)
class MoviePrimeLoader : SiteLoader(AnimeSource.MOVIEPRIME)
class PelisflixLoader : SiteLoader(AnimeSource.PELISFLIX)
class PelisplusLoader : SiteLoader(AnimeSource.PELISPLUS)
class PeliculasflixLoader : SiteLoader(AnimeSource.PELICULASFLIX)
class SeriesflixLoader : SiteLoader(AnimeSource.SERIESFLIX)

/** Its site's address is the one PelisPlusUrlHolder holds. */
class Pelisplus2Loader : SiteLoader(AnimeSource.PELISPLUS2) {
    override fun baseUrl() = PelisPlusUrlHolder.url
}

/** Searches through the site's client, ApiClient. */
class InkapelisLoader : SiteLoader(AnimeSource.INKAPELIS) {
    override fun searchPage(keyword: String) = ApiClient.getApi().search(keyword).readBody()
}
