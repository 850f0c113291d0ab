package unnamed

import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.LinkPlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Catalogue
import stubs.SitesPart2Stub
import stubs.StubTitle

/** PeliculaOnlineHd, Pelis28, Pelispluss and ArtemisMovie against their sites in stubs/. */
@RunWith(RobolectricTestRunner::class)
class SitesPart2Test {
    private val host = "127.0.0.1"

    @Before
    fun setUp() {
        // Runs before each test, so every site sees these two titles. One is a movie with two
        // servers, a trailer and an original title containing "&". The other is a series whose
        // seasons hold 2 and 1 episodes.
        Catalogue.titles = listOf(
            StubTitle("603", "The Matrix", "1999", true, servers = listOf("uqload", "dood"), trailers = listOf("m1" to "Trailer"),
                originalTitle = "Matrix & Co", language = "Latino"),
            StubTitle("1399", "Game of Thrones", "2011", false, seasons = listOf(2, 1), servers = listOf("uqload"))
        )
    }

    /** Links of a title from its own source, as the detail screen asks them (first episode). */
    private fun links(loader: AnimeLoader, anime: Anime): List<LinkPlay> = loader.getLinks(anime, 0).blockingIterable().flatten()

    @Test
    fun peliculaOnlineHdSearchDetailsLinks() {
        // Starting the site returns its plain http base, which the expected search URLs are built
        // from.
        val base = SitesPart2Stub.servePeliculaOnlineHd()
        val loader = PeliculaOnlineHdProvider()
        val found = loader.searchSync("Matrix")
        assertEquals(listOf("$base/peliculas/the-matrix/"), found.map { it.url })
        assertEquals("1999", found[0].releaseDate)
        assertTrue(found[0].isMovie)

        // Original title: the last of "The Matrix | Matrix &amp; Co", unescaped; the trailer option is skipped.
        val anime = loader.getAnimeDetails(found[0])
        assertEquals("Matrix & Co", anime.originalTitle)
        assertEquals("Matrix & Co", loader.getTitle(anime, 0))
        // The movie still gets a list of episodes, numbered 1 and 2.
        assertEquals(listOf(1, 2), anime.episodes.map { it.number })

        val links = links(loader, anime)
        // The expected links use the base address with its scheme changed to https.
        val https = base.replace("http://", "https://")
        assertEquals(listOf("$https/embed/uqload/603", "$https/embed/dood/603"), links.map { it.url })
        // The label is the same for every link: the POHD tag plus the host.
        assertTrue(links.all { it.isEmbed && it.label == "[POHD][$host]" })
    }

    @Test
    fun pelis28SearchEpisodesLinks() {
        val base = SitesPart2Stub.servePelis28()
        val loader = Pelis28Source()
        val found = loader.searchSync("matrix")
        assertEquals(listOf("The Matrix"), found.map { it.title })
        val anime = loader.getAnimeDetails(found[0])
        // The fetched episodes are stored on the anime before its links are requested.
        anime.episodes = loader.fetchEpisodes(anime, 0)
        assertEquals(listOf("$base/pelicula/the-matrix/"), anime.episodes.map { it.url })

        // The pelisflix frame gives one link per server, each through r.php to the server's page;
        // the other frame is one embed.
        val links = links(loader, anime)
        // There are three links: uqload and dood from the pelisflix frame, then uqload again from
        // the other frame. Only that last link is labelled DR.
        assertEquals(listOf("$base/embed/uqload/603", "$base/embed/dood/603", "$base/embed/uqload/603"), links.map { it.url })
        assertEquals(listOf("[P28][$host]", "[P28][$host]", "[P28][DR]"), links.map { it.label })
        assertTrue(links.all { it.isEmbed })
    }

    @Test
    fun pelisplussSearchEpisodesLinks() {
        val base = SitesPart2Stub.servePelispluss()
        val loader = PelisplussProvider()
        val found = loader.searchSync("Matrix")
        assertEquals(listOf("$base/pelicula/the-matrix"), found.map { it.url })
        assertEquals("1999", found[0].releaseDate)
        val anime = loader.getAnimeDetails(found[0])
        anime.episodes = loader.fetchEpisodes(anime, 0)

        // Tabs and lists are paired by position; the list past the tabs has no language.
        val links = links(loader, anime)
        // Expected order: the Latino tab's two servers, then the Subtitulado tab's servers (ids
        // ending "_sub"), then the trailer from the list that has no tab.
        assertEquals(
            listOf("uqload/603", "dood/603", "uqload/603_sub", "dood/603_sub").map { "$base/embed/$it" } + "$base/trailer/m1",
            links.map { it.url })
        // The trailer link has no tab to take a language from, so its language is "".
        assertEquals(listOf("Latino", "Latino", "Subtitulado", "Subtitulado", ""), links.map { it.language })
        assertTrue(links.all { it.isEmbed && it.label == "[PPS][$host]" })
    }

    @Test
    fun artemisMovieSearchEpisodesLinks() {
        val base = SitesPart2Stub.serveArtemisMovie()
        val loader = ArtemisMovieProvider()
        val movie = loader.searchSync("matrix").single()
        // Here the search result's url is the catalogue id, not a page address.
        assertEquals("603" to "1999", movie.url to movie.releaseDate)
        // The movie yields two episodes, an embed page and a direct mp4.
        assertEquals(listOf("embed", "mp4"), loader.fetchEpisodes(loader.getAnimeDetails(movie), 0).map { it.vFormat })

        // The embed episode gives its page's servers; the direct one is kept as its check answers.
        val links = links(loader, movie)
        assertEquals(listOf("$base/embed/uqload/603", "$base/embed/dood/603", "$base/video/603.mp4"), links.map { it.url })
        assertEquals(listOf("[AM][$host]", "[AM][$host]", "[AM][DR]"), links.map { it.label })
        // Only the direct mp4 link is not an embed.
        assertEquals(listOf(true, true, false), links.map { it.isEmbed })
        assertEquals("HD", links[0].quality)

        val series = loader.searchSync("thrones").single()
        val episodes = loader.fetchEpisodes(series, 0)
        // With seasons of 2 and 1 episodes, each episode appears twice, giving six entries in
        // season then episode order.
        assertEquals(listOf(1 to 1, 1 to 1, 1 to 2, 1 to 2, 2 to 1, 2 to 1), episodes.map { it.season to it.number })
        // Entry 2 is season 1, episode 2, so its player path is "1399_1_2".
        assertEquals("$base/player/1399_1_2", episodes[2].url)
    }

    @Test
    fun artemisMovieDropsDirectLinkFailingItsCheck() {
        val base = SitesPart2Stub.serveArtemisMovie()
        // This anime's id "0" matches no catalogue title. Its only episode is a direct mp4 link,
        // and the test expects getLinks to return no links for it.
        val missing = Anime("0", "Missing", "", true, episodes = listOf(Episode("$base/video/0.mp4", "", vFormat = "mp4")),
            source = AnimeSource.ARTEMISMOVIE)
        assertEquals(emptyList<LinkPlay>(), links(ArtemisMovieProvider(), missing))
    }
}
