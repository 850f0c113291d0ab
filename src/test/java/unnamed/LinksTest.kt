/*
 * Checks how loaders find titles and turn episodes into playable links, and how AnimeLoader
 * gathers links from several sources. setUp serves EmbedHostsStub and loads three titles that all
 * point at it, so every expected link is built on the embeds base. It also clears
 * GenericSitesStub.searches, so each test counts only its own searches. Asynchronous paths deliver
 * through callback into received: await polls until a condition holds, and settled waits a little
 * longer so that late or repeated deliveries show in the comparison. Synchronous paths are read
 * with urls, one list of URLs per emission.
 */
package unnamed

import android.os.Looper
import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.LinkPlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Catalogue
import stubs.EmbedHostsStub
import stubs.EntreStub
import stubs.GenericSitesStub
import stubs.StubTitle
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class LinksTest {

    private lateinit var embeds: String
    /**
     * Synchronized because deliveries may arrive on threads other than the test thread, which
     * copies the list in settled.
     */
    private val received: MutableList<List<LinkPlay>> = Collections.synchronizedList(ArrayList())
    private val callback = object : LinkCallback {
        override fun onLinks(linkPlays: List<LinkPlay>) {
            received += linkPlays
        }
    }

    @Before
    fun setUp() {
        embeds = EmbedHostsStub.serveEmbeds()
        // Two films with "Lost Road" in the title but different years, the 2020 one carrying an
        // IMDb id, and one series whose seasons have 2 and 3 episodes.
        Catalogue.titles = listOf(
            StubTitle("1", "Lost Road Returns", "2018", true, servers = listOf(embeds)),
            StubTitle("2", "Lost Road", "2020", true, servers = listOf(embeds), imdbId = "tt100", language = "es"),
            StubTitle("3", "Dark Sea", "2019", false, seasons = listOf(2, 3), servers = listOf(embeds))
        )
        GenericSitesStub.searches.clear()
    }

    /**
     * Polls for up to 5 s in 20 ms steps, idling the main looper each time; it returns quietly on
     * timeout, so the assertion after it reports the failure.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Waits a little more for anything late, then gives what reached the callback. */
    private fun settled(): List<List<LinkPlay>> {
        // Fifteen rounds of 20 ms, about 0.3 s.
        repeat(15) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        return received.toList()
    }

    /**
     * Blocks for every emission of getLinks and maps each to a list of URLs, so a failed match
     * shows as one empty list inside the result.
     */
    private fun urls(loader: AnimeLoader, anime: Anime, index: Int) =
        loader.getLinks(anime, index).blockingIterable().map { list -> list.map { it.url } }

    /**
     * Builds an Anime with the fixed id "x" and the given title, year, kind and episodes.
     */
    private fun tmdb(title: String, year: String, isMovie: Boolean, episodes: List<Episode>) =
        Anime("x", title, "", isMovie, releaseDate = year, episodes = episodes)

    @Test
    fun ownSourceLinksForMovieAndSeriesEpisode() {
        val site = GenericSitesStub.serve("url_GNULA")
        val loader = GnulaLoader()
        // Two results carry the title; the year picks the 2020 film.
        val movie = loader.searchSync("lost road").single { it.releaseDate == "2020" }
        assertTrue(movie.isMovie)
        // A movie plays all of its episodes
        movie.episodes = listOf(Episode("$site/pelicula/lost-road", ""), Episode("$site/pelicula/lost-road-returns", ""))
        // For a film, index 0 yields one emission per episode: here the film's own page, then the
        // other film's.
        assertEquals(listOf(listOf("$embeds/e/lost-road"), listOf("$embeds/e/lost-road-returns")), urls(loader, movie, 0))

        val series = loader.getAnimeDetails(loader.searchSync("dark sea").single())
        // 2 + 3 episodes, so index 4 is the last one, season 2 episode 3.
        assertEquals(5, series.episodes.size)
        assertEquals(listOf(2, 3), series.episodes[4].let { listOf(it.season, it.number) })
        assertEquals(listOf(listOf("$embeds/e/dark-sea-2x3")), urls(loader, series, 4))
        val link = loader.getLinks(series, 4).blockingFirst().single()
        // The own source labels the link with its code and host and marks it as an embed.
        assertEquals("[GN][127.0.0.1]", link.label)
        assertTrue(link.isEmbed)
    }

    @Test
    fun otherSourceMatchedByYearTitleOrExternalIdThenEpisodeFiltered() {
        GenericSitesStub.serve("url_LOCOPELIS")
        val loader = LocopelisLoader()
        // Searched by title; "Lost Road Returns" (2018) fails the year
        assertEquals(listOf(listOf("$embeds/e/lost-road")),
            urls(loader, tmdb("Lost Road", "2020", true, listOf(Episode("x", ""))), 0))
        // A series is matched by title and year, then the episode with season 2 and number 3 is
        // picked.
        assertEquals(listOf(listOf("$embeds/e/dark-sea-2x3")),
            urls(loader, tmdb("Dark Sea", "2019", false, listOf(Episode("x", "", season = 2, number = 3))), 0))
        // No match (wrong year, unknown title, or no such episode): one empty list
        assertEquals(listOf(emptyList<String>()), urls(loader, tmdb("Dark Sea", "2001", false, listOf(Episode("x", "", season = 1, number = 1))), 0))
        // An unknown title gives one empty list, as does the wrong year just above.
        assertEquals(listOf(emptyList<String>()), urls(loader, tmdb("Nothing", "2019", true, listOf(Episode("x", ""))), 0))
        // Title and year match, but season 1 holds only 2 episodes, so there is no number 3.
        assertEquals(listOf(emptyList<String>()), urls(loader, tmdb("Dark Sea", "2019", false, listOf(Episode("x", "", season = 1, number = 3))), 0))

        // The year first, then the title or the external id
        val raw = tmdb("Lost Road", "2020", true, emptyList()).apply { otherTitle = "El camino"; originalTitle = "Lost Road"; imdbId = "tt100" }
        // Fails on year.
        val wrongYear = Anime("a", "Lost Road", "", true, releaseDate = "2018")
        // Has no imdbId, and its title matches none of raw's titles.
        val otherTitle = Anime("b", "Lost Road II", "", true, releaseDate = "2020-01-01")
        // Its title matches none of raw's, but its imdbId equals raw's.
        val sameId = Anime("c", "Camino perdido", "", true, releaseDate = "2020", imdbId = "tt100")
        // Matches raw's title when case is ignored.
        val sameTitle = Anime("d", "lost road", "", true, releaseDate = "2020")
        // sameId comes first and matches by id, so it is returned even though sameTitle also
        // matches.
        assertSame(sameId, loader.findMatchingAnime(raw, 0, listOf(wrongYear, otherTitle, sameId, sameTitle)))
        assertSame(sameTitle, loader.findMatchingAnime(raw, 0, listOf(wrongYear, otherTitle, sameTitle)))
        assertNull(loader.findMatchingAnime(raw, 0, listOf(wrongYear, otherTitle)))

        // Season 0 matches any season; the numbers must be equal
        val found = loader.filterEpisodes(Episode("", "", season = 2, number = 5), listOf(
            Episode("a", "", season = 0, number = 5), Episode("b", "", season = 2, number = 5),
            Episode("c", "", season = 1, number = 5), Episode("d", "", season = 2, number = 4)))
        // a (season 0) and b pass; c has another season and d another number.
        assertEquals(listOf("a", "b"), found.map { it.url })
    }

    @Test
    fun seriesWithoutAnIdIsNotTakenForASameYearFilmListedFirst() {
        GenericSitesStub.serve("url_LOCOPELIS")
        // A 2019 film is put ahead of the series; the series, which has no imdbId, must still be
        // matched to its own 2x3 episode.
        Catalogue.titles = listOf(StubTitle("4", "Dark Sea Returns", "2019", true, servers = listOf(embeds))) + Catalogue.titles
        assertEquals(listOf(listOf("$embeds/e/dark-sea-2x3")),
            urls(LocopelisLoader(), tmdb("Dark Sea", "2019", false, listOf(Episode("x", "", season = 2, number = 3))), 0))
    }

    @Test
    fun entreEpisodesGetTheirOwnLinks() {
        val base = EntreStub.install()
        val loader = EntrePeliculasyseriesProvider()
        val series = loader.getAnimeDetails(loader.searchSync("dark sea").single())
        // Dark Sea's episodes run 1x01, 1x02, 2x01, 2x02, 2x03, so indices 1 and 2 are 1x02 and
        // 2x01.
        assertEquals(listOf("$base/episodio/dark-sea-1x02/", "$base/episodio/dark-sea-2x01/"), series.episodes.subList(1, 3).map { it.url })
        // Each episode resolves, in its own emission, to the series' server URL plus its own code.
        assertEquals(listOf(listOf(listOf("$embeds/1x02")), listOf(listOf("$embeds/2x01"))), listOf(1, 2).map { urls(loader, series, it) })
    }

    @Test
    fun loadAllLinksAsksOwnSourceAndWhenEnabledThePrimarySourcesNotExcluded() {
        val context = RuntimeEnvironment.getApplication()
        // CINECALIDAD is served too but is excluded below, so it must not be searched.
        listOf("GNULA", "PELISHOUSE", "PELISPEDIA", "CINECALIDAD").forEach { GenericSitesStub.serve("url_$it") }
        GenericSitesStub.serve("url_MOVIEPRIME") { emptyList() } // no match there: its one empty list is dropped
        val kept = listOf(AnimeSource.PELISHOUSE, AnimeSource.PELISPEDIA, AnimeSource.MOVIEPRIME)
        // Every primary source except the three that are kept.
        val excluded = AnimeLoader.getPrimarySources().filter { it !in kept }.map { it.name }.toSet()
        val movie = GnulaLoader().searchSync("lost road").single { it.releaseDate == "2020" }
        // Its return value is not used; the searches made by these preparing calls are cleared
        // next, so only the searches of loadAllLinks are counted.
        GnulaLoader().getAnimeDetails(movie)
        GenericSitesStub.searches.clear()

        AppPrefs.prefs!!.edit().putBoolean("extra_sources", false).commit()
        // With extra_sources off, only the own source (GN) answers and no other site is searched.
        AnimeLoader.loadAllLinks(context, movie, 0, callback)
        await { received.isNotEmpty() }
        assertEquals(listOf("[GN][127.0.0.1]"), settled().map { it.single().label })
        assertTrue(GenericSitesStub.searches.isEmpty())

        received.clear()
        AppPrefs.prefs!!.edit().putBoolean("extra_sources", true).putStringSet("excluded_sources", excluded).commit()
        AnimeLoader.loadAllLinks(context, movie, 0, callback)
        // GN, PH and PPD each deliver one list; MOVIEPRIME is searched but delivers nothing.
        await { received.size >= 3 }
        val lists = settled()
        assertEquals(setOf("GN", "PH", "PPD"), lists.map { it.single().label.substring(1).substringBefore(']') }.toSet())
        assertTrue(lists.all { it.single().url == "$embeds/e/lost-road" && it.single().isEmbed })
        // Exactly the three kept sources were searched; CINECALIDAD was not.
        assertEquals(setOf("url_PELISHOUSE", "url_PELISPEDIA", "url_MOVIEPRIME"), GenericSitesStub.searches.toSet())
    }

    @Test
    fun directLinkGoesToItsExtractorOncePerUrl() {
        val context = RuntimeEnvironment.getApplication()
        AppPrefs.prefs!!.edit().putBoolean("extra_sources", false).commit()
        // Its Episode URL is the HlsHdvExtractor base plus /imdb/tt100, so loadAllLinks gives that
        // URL to HlsHdvExtractor.
        val hls = EmbedHostsStub.serveHlsHdv()
        // TMDB's movie link, as TmdbLoader builds it
        val movie = Anime("2", "Lost Road", "", true, episodes = listOf(Episode(HlsHdvExtractor.baseUrl() + "/imdb/tt100", "")))
        AnimeLoader.loadAllLinks(context, movie, 0, callback)
        await { received.isNotEmpty() }
        // Stream URLs lie under hls without that suffix, while the referer keeps the full
        // /imdb/tt100 page.
        val base = hls.removeSuffix("/hls.hdv.fun")
        assertEquals(listOf("$base/stream/lost-road/720.mp4", "$base/stream/lost-road/index.m3u8"), settled().single().map { it.url })
        assertTrue(received.single().all { it.isDirect && it.referer == "$hls/imdb/tt100" })

        received.clear()
        // A second run for the same URL delivers nothing, since the extractor handles each URL
        // only once.
        AnimeLoader.loadAllLinks(context, movie, 0, callback)
        assertTrue(settled().isEmpty())
    }

    @Test
    fun resolversExtractFromTheirHosts() {
        val evoload = EmbedHostsStub.serveEvoload()
        EvoloadResolver.extract(LinkPlay("$evoload/e/dark-sea-1x2", "[EV]"), callback)
        await { received.isNotEmpty() }
        // Both qualities come back in one list, and the embed's label and URL carry over to each
        // stream as label and referer.
        val evo = received.single()
        assertEquals(listOf("$evoload/stream/dark-sea-1x2/480.mp4", "$evoload/stream/dark-sea-1x2/720.mp4"), evo.map { it.url })
        assertEquals(listOf(480, 720), evo.map { it.width })
        assertTrue(evo.all { it.label == "[EV]" && it.referer == "$evoload/e/dark-sea-1x2" })

        // Non-English sources are kept; English ones only with a Spanish subtitle
        val upto = EmbedHostsStub.serveUptostream()
        received.clear()
        UptostreamResolver.extract("$upto/iframe/lost-road", "[UP]", callback)
        await { received.isNotEmpty() }
        // lost-road yields a spa stream at 720 and, tagged "Sub", one at 1080.
        assertEquals(listOf("spa" to 720, "Sub" to 1080), received.single().map { it.language to it.width })
        received.clear()
        UptostreamResolver.extract("$upto/iframe/dark-sea", "[UP]", callback)
        await { received.isNotEmpty() }
        // For dark-sea, only the 720 stream passes.
        assertEquals(listOf("$upto/stream/dark-sea/720.mp4"), received.single().map { it.url })
    }

    @Test
    fun sharedExtractorPassesTheSourcesOfAnEmbedPage() {
        val context = RuntimeEnvironment.getApplication()
        AppPrefs.prefs!!.edit().putStringSet("extractor_hosts", setOf("127.0.0.1")).commit()
        AnimeLoader.dispatchLink(context, LinkPlay("$embeds/e/dark-sea-1x1", "[GN]", language = "Latino"), callback)
        await { received.isNotEmpty() }
        assertEquals(listOf("$embeds/stream/dark-sea-1x1/720.mp4", "$embeds/stream/dark-sea-1x1/index.m3u8"), received.single().map { it.url })
        // The LinkPlay's label and language carry over, and the results are direct.
        assertTrue(received.single().all { it.label == "[GN]" && it.language == "Latino" && it.isDirect })

        // The text arguments carry what the host's call gives: here quality then referer
        received.clear()
        Mp4UploadExtractor.extract("$embeds/e/lost-road", "[MP]", "1080p", "$embeds/", callback)
        await { received.isNotEmpty() }
        // Quality comes from the argument; no language is set because none was given.
        assertTrue(received.single().all { it.quality == "1080p" && it.language == null })

        // None found, nothing passed
        received.clear()
        AnimeLoader.dispatchLink(context, LinkPlay("$embeds/e/unknown", "[GN]"), callback)
        // Both the dispatch and a direct VuploadExtractor call on an unknown page deliver nothing
        // within the settle time.
        VuploadExtractor.extract(LinkPlay("$embeds/e/unknown", "[VU]"), callback)
        assertTrue(settled().isEmpty())
    }
}
