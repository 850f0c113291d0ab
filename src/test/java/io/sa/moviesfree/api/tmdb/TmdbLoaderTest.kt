/*
 * Tests TmdbLoader's search, result filtering, details, episodes, trailers, genres and related
 * titles against TmdbStub, which serves the titles placed in Catalogue. Each test starts from two
 * catalogue entries, a film and a series. Some tests swap a single stub route through
 * StubServer.serve to change one field of the answer, passing everything else through
 * TmdbStub.handle. parseResults and buildEpisodes are also called directly with hand-built JSON,
 * checking the filter and cut-off rules without the server.
 */
package io.sa.moviesfree.api.tmdb

import io.sa.moviesfree.model.Anime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Catalogue
import stubs.StubServer
import stubs.StubTitle
import stubs.TmdbStub
import stubs.json
import unnamed.AppPrefs
import unnamed.HlsHdvExtractor
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class TmdbLoaderTest {
    /**
     * The original title is what search shows as title, with the Spanish one as otherTitle; one
     * trailer, key "yt1".
     */
    private val film = StubTitle("550", "El club de la pelea", "1999", true, listOf("Drama"),
        trailers = listOf("yt1" to "Tráiler"), originalTitle = "Fight Club", overview = "Un insomne.", imdbId = "tt0137523")
    /**
     * Seasons of 9 and 6 episodes, 15 in all, which seriesEpisodesStopBeforeTheNextToAir counts.
     */
    private val series = StubTitle("1399", "La casa de papel", "2017", false, listOf("Drama", "Crimen"),
        seasons = listOf(9, 6), language = "es")
    private lateinit var base: String

    @Before
    fun setUp() {
        Catalogue.titles = listOf(film, series)
        // Base URL of the stub, used to build the expected poster address.
        base = TmdbStub.install()
    }

    @Test
    fun searchShowsOriginalNameForEnglishOriginalsAndNeedsTheKey() {
        val found = TmdbLoader().searchSync("club").single()
        // Fields in order: url, title, otherTitle, releaseDate, rating, isMovie.
        assertEquals(listOf("550", "Fight Club", "El club de la pelea", "1999", "7.5", "true"),
            listOf(found.url, found.title, found.otherTitle, found.releaseDate, found.rating, found.isMovie.toString()))
        assertEquals("$base/t/p/w300_and_h450_bestv2/el-club-de-la-pelea.jpg", found.poster)
        assertEquals(listOf("La casa de papel" to false), TmdbLoader().searchSync("papel").map { it.title to it.isMovie })

        // With a wrong API key, search returns an empty list rather than throwing.
        AppPrefs.prefs!!.edit().putString("tmdb_api_key", "wrong").commit()
        assertTrue(TmdbLoader().searchSync("club").isEmpty())
    }

    @Test
    fun searchLeavesOutNewUnscoredPosterlessAndSomeLanguages() {
        // Today in the results' date format, so item 8 counts as not yet out.
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        fun item(id: Int, lang: String = "fr", date: String = "2001-05-02", poster: Any = "/p.jpg", score: Double = 6.1) =
            JSONObject().put("id", id).put("title", "Local $id (2001)").put("original_title", "Original $id")
                .put("release_date", date).put("poster_path", poster).put("vote_average", score)
                .put("original_language", lang).put("overview", "")
        // Eight items, one rule each: French is kept; English is kept under its original title;
        // German, Japanese and Swedish are dropped; a zero score, a null poster and today's date
        // are dropped.
        val items = listOf(item(1), item(2, "en"), item(3, "de"), item(4, "ja"), item(5, "sv"), item(6, score = 0.0),
            item(7, poster = JSONObject.NULL), item(8, date = today))
        val kept = TmdbLoader.parseResults(JSONObject().put("results", JSONArray(items)))
        // The local title loses its " (2001)" suffix; the English item shows "Original 2".
        assertEquals(listOf("Local 1", "Original 2"), kept.map { it.title })
    }

    @Test
    fun movieDetailsGiveOneEpisodeOnTheHlsHost() {
        val loader = TmdbLoader()
        val movie = loader.getAnimeDetails(loader.searchSync("club").single())
        // Fields in order: description, duration, votes, rating, imdbId.
        assertEquals(listOf("Un insomne.", "100 min", "120", "7.5", "tt0137523"),
            listOf(movie.description, movie.duration, movie.votes, movie.rating, movie.imdbId))
        assertEquals(listOf("Drama"), movie.categories.map { it.name })
        // A film's single episode is the HLS host's address for its IMDb id.
        val link = HlsHdvExtractor.baseUrl() + "/imdb/tt0137523"
        assertEquals(listOf(link), movie.episodes.map { it.url })

        val play = loader.getLinks(movie, 0).blockingFirst().single()
        // The one link carries the TMDB label and plays directly.
        assertEquals(listOf(link, "[TMDB][ST]", "true"), listOf(play.url, play.label, play.isDirect.toString()))

        // a film with no runtime yet still gets its episode
        StubServer.serve("tmdb") { req -> TmdbStub.handle(req, "stub-tmdb-key").let { res ->
            if (req.path.endsWith("/550")) json(JSONObject(res.body).put("runtime", JSONObject.NULL)) else res } }
        // A null runtime gives an empty duration, but the episode is still built from the IMDb id.
        val unreleased = loader.getAnimeDetails(Anime("550", "Fight Club", "", true))
        assertEquals(listOf("", link), listOf(unreleased.duration) + unreleased.episodes.map { it.url })
    }

    @Test
    fun seriesEpisodesStopBeforeTheNextToAir() {
        val loader = TmdbLoader()
        val show = loader.getAnimeDetails(Anime("1399", "La casa de papel", "", false))
        // 9 + 6 = 15 episodes, with URLs of the form id_season_episode.
        assertEquals(15, show.episodes.size)
        assertEquals(listOf("1399_1_1", "1399_2_6"), listOf(show.episodes.first().url, show.episodes.last().url))

        fun season(n: Int, count: Int) = JSONObject().put("season_number", n).put("episode_count", count).put("air_date", "${2015 + n}-03-01")
        // Season 0 has 3 episodes, and episode 3 of season 2 is next to air.
        val details = JSONObject().put("seasons", JSONArray(listOf(season(0, 3), season(1, 2), season(2, 5))))
            .put("next_episode_to_air", JSONObject().put("season_number", 2).put("episode_number", 3))
        val episodes = loader.buildEpisodes(Anime("7", "", "", false), details)
        // Season 0 is skipped, season 1 gives both episodes, and season 2 stops before episode 3:
        // 2 + 2 = 4.
        assertEquals(listOf("7_1_1", "7_1_2", "7_2_1", "7_2_2"), episodes.map { it.url })
        // The year comes from that season's air_date: 2015 + 2 = 2017.
        assertEquals("2017", episodes.last().year)
    }

    @Test
    fun trailersKeepYouTubeOnly() {
        // Adds a Vimeo clip to the stub's videos answer for every title.
        StubServer.serve("tmdb") { req ->
            val res = TmdbStub.handle(req, "stub-tmdb-key")
            if (!req.path.endsWith("/videos")) res
            else json(JSONObject(res.body).apply { getJSONArray("results").put(JSONObject().put("key", "v1").put("name", "Clip").put("site", "Vimeo")) })
        }
        // Only the YouTube trailer survives the filter.
        assertEquals(listOf("yt1"), TmdbLoader().fetchVideos(Anime("550", "Fight Club", "", true)).blockingFirst().map { it.key })
    }

    @Test
    fun genresListTheMovieGenres() {
        val tracks = TmdbLoader().loadTracks().blockingFirst()
        // The genre id becomes the category url; only the film's genre is listed, and Crimen, used
        // only by series, is absent.
        assertEquals(listOf("1" to "Drama"), tracks.map { it.category!!.url to it.title })
    }

    @Test
    fun relatedTitlesTakeTheTitlesKind() {
        Catalogue.titles += StubTitle("1400", "Elite", "2018", false, listOf("Crimen"), seasons = listOf(8))
        // A series' related titles are series only, so the film sharing Drama is left out.
        val related = TmdbLoader().fetchRelated(Anime("1399", "La casa de papel", "", false)).blockingFirst()
        assertEquals(listOf("Elite" to false), related.map { it.title to it.isMovie })
    }
}
