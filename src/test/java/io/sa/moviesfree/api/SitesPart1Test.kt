package io.sa.moviesfree.api

import io.sa.moviesfree.api.cuevana.CuevanaLoader
import io.sa.moviesfree.api.pelisgratis.PelisgratisLoader
import io.sa.moviesfree.api.pelisgratishd.PelisgratishdLoader
import io.sa.moviesfree.api.repelis24.Repelis24Loader
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.LinkPlay
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Catalogue
import stubs.StubResponse
import stubs.StubServer
import stubs.StubTitle
import unnamed.AnimeLoader
import unnamed.MiradetodoSource
import stubs.SitesPart1Stub as Sites

/** Search, details or episodes, and links of the first five site loaders, against their sites in stubs/. */
@RunWith(RobolectricTestRunner::class)
class SitesPart1Test {
    private val film = StubTitle(
        "603", "The Matrix", "1999", true, genres = listOf("Accion", "Drama"), trailers = listOf("m8e" to "Trailer"),
        servers = listOf("Fembed", "PlaySTP", "Mega", "UqLoad"), overview = "Neo wakes up.", language = "latino"
    )
    private val show = StubTitle(
        "1399", "Dark Tower", "2019", false, genres = listOf("Drama"), seasons = listOf(2, 5),
        trailers = listOf("t1" to "Trailer"), servers = listOf("Fembed", "PlaySTP", "Mega"), overview = "A town."
    )
    private val showEpisodes = (1..2).map { "1x$it" } + (1..5).map { "2x$it" }

    @Before
    fun serve() {
        Catalogue.titles = listOf(film, show)
        Sites.installCuevana(); Sites.installPelisgratis(); Sites.installPelisgratishd()
        Sites.installRepelis24(); Sites.installMiradetodo()
    }

    /** Every link the loader gives for the episode at [index], asked for as the app asks. */
    private fun links(loader: AnimeLoader, anime: Anime, index: Int = 0): List<LinkPlay> =
        loader.getLinks(anime, index).toList().blockingGet().flatten()

    private fun Anime.seasons() = episodes.map { "${it.season}x${it.number}" }

    @Test
    fun cuevanaSearchSeasonsAndBase64Players() {
        val loader = CuevanaLoader()
        val movie = loader.searchSync("Matrix").single()
        assertEquals("The Matrix 1999 true", "${movie.title} ${movie.releaseDate} ${movie.isMovie}")
        assertEquals(listOf(movie.url), loader.getAnimeDetails(movie).episodes.map { it.url })
        // "Temporada N" gives each link's season; the trailer link, with no digits, is skipped
        val series = loader.getAnimeDetails(loader.searchSync("dark").single())
        assertEquals(showEpisodes, series.seasons())
        assertEquals("2019", series.releaseDate)
        // the tabs' players are Base64 in data-player-video
        val played = links(loader, movie)
        assertEquals(film.servers.map { "${Sites.cuevana}/embed/${it.lowercase()}/the-matrix" }, played.map { it.url })
        assertEquals("[CV][127.0.0.1] latino true", played[0].run { "$label $title $errored" })
    }

    @Test
    fun pelisgratisSkipsTrailersAndDecodesAtThePlayerOrigin() {
        val loader = PelisgratisLoader()
        val movie = loader.getAnimeDetails(loader.searchSync("matrix").single())
        assertEquals("The Matrix 1999", "${movie.title} ${movie.releaseDate}")
        // the trailer option is skipped: the one language option is the film's episode
        assertEquals(listOf("Latino"), movie.episodes.map { it.title })
        // each server's data-embed is posted to /embed/decode/ on the iframe's origin, the player host
        val played = links(loader, movie)
        assertEquals(film.servers.indices.map { "${Sites.pelisgratisPlayer}/e/the-matrix.latino.$it" }, played.map { it.url })
        assertEquals("[PG][127.0.0.1] Latino", played[0].run { "$label $title" })
    }

    @Test
    fun pelisgratishdSearchDetailsAndPlayerLinks() {
        val loader = PelisgratishdLoader()
        // a search nonce that failed to load is read again by the next search
        StubServer.serveSetting("url_PELISTGRATISHD", "pelisgratishd_down") { StubResponse("", 503) }
        assertEquals(emptyList<Anime>(), loader.searchSync("dark"))
        Sites.installPelisgratishd()
        val series = loader.getAnimeDetails(loader.searchSync("dark").single())
        assertEquals("false A town. Drama", "${series.isMovie} ${series.description} ${series.categories.single().name}")
        assertEquals(showEpisodes, series.seasons())
        val movie = loader.getAnimeDetails(loader.searchSync("matrix").single())
        val played = links(loader, movie)
        // option servers (Fembed, PlaySTP, UqLoad): /playerdir/ read at /playdir/, the others' hash posted to
        // r.php, each taken where it redirects; data-embed servers (Fembed, PlaySTP): the edge page's iframe,
        // else the iframe of its location.href target
        assertEquals(
            listOf("/v/603-0", "/v/603-1", "/v/603-3", "/e/603-0", "/e/603-1"),
            played.map { it.url.removePrefix(Sites.pelisgratishdPlayer) }
        )
        assertEquals("[PGHD][127.0.0.1] latino", played[0].run { "$label $language" })
    }

    @Test
    fun pelisgratishdCategoriesAndRelatedTitles() {
        val loader = PelisgratishdLoader()
        // only the menu's /genero/ links are categories
        assertEquals(listOf("Accion", "Drama"), loader.loadTracks().blockingFirst().map { it.category!!.name })
        // a search result has no category yet; its details give it its first genre
        val series = loader.searchSync("dark").single()
        assertEquals(emptyList<Anime>(), loader.fetchRelated(series).blockingFirst())
        assertEquals(
            listOf("The Matrix true", "Dark Tower false"),
            loader.fetchRelated(loader.getAnimeDetails(series)).blockingFirst().map { "${it.title} ${it.isMovie}" }
        )
    }

    @Test
    fun repelis24EpisodesMatchAcrossSourcesAndLinksFollowFembedAndPlaystp() {
        val loader = Repelis24Loader()
        val series = loader.searchSync("dark").single()
        assertEquals("Dark Tower 2019 false", "${series.title} ${series.releaseDate} ${series.isMovie}")
        // "2 - 5" is season 2, episode 5
        series.episodes = loader.fetchEpisodes(series, 0)
        assertEquals(showEpisodes, series.seasons())
        // another source's season 2 episode 5 finds this site's one
        val raw = Anime("1399", "Dark Tower", "", false, releaseDate = "2019-10-02", episodes = listOf(Episode("1399", "5", season = 2, number = 5)))
        // Fembed and PlaySTP only: /playdir/ and r.php redirects, the edge page's iframe, the location.href fallback
        assertEquals(
            listOf("/v/1399_2x5-0", "/v/1399_2x5-1", "/e/1399_2x5-0", "/e/1399_2x5-1"),
            links(loader, raw).map { it.url.removePrefix(Sites.repelis24Player) }
        )
    }

    @Test
    fun miradetodoIdsGiveBase64IframeAndSourcesLinks() {
        val loader = MiradetodoSource()
        val series = loader.getAnimeDetails(loader.searchSync("dark tower").single())
        assertEquals(showEpisodes, series.seasons())
        val movie = loader.getAnimeDetails(loader.searchSync("the matrix").single())
        assertEquals("The Matrix 1999 latino", "${movie.title} ${movie.releaseDate} ${movie.episodes.single().lang}")
        // Base64 ids are the link; ids with "!" or "/" are pages with an iframe or a sources list
        val pb = Sites.miradetodoPlayer
        assertEquals(
            listOf("$pb/e/the-matrix-0 0", "$pb/e/the-matrix-1 0", "$pb/media/the-matrix/2-720.mp4 720", "$pb/media/the-matrix/2-360.mp4 360", "$pb/e/the-matrix-3 0"),
            links(loader, movie).map { "${it.url} ${it.width}" }
        )
    }
}
