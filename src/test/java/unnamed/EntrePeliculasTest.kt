/*
 * Checks EntrePeliculasyseriesProvider against the EntreStub site: search, details of a film and
 * of a series, link resolution, category tracks and related titles. setUp installs the site before
 * each test and loads three titles into Catalogue, and every expected URL is built on the base it
 * returns.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Catalogue
import stubs.EntreStub
import stubs.StubTitle

@RunWith(RobolectricTestRunner::class)
class EntrePeliculasTest {
    private lateinit var base: String
    private val loader = EntrePeliculasyseriesProvider()

    @Before
    fun setUp() {
        // install gives the site's base URL, on which the expected URLs below are built.
        base = EntreStub.install()
        // Two Drama films and one series whose seasons have 2 and 5 episodes, 7 in all.
        Catalogue.titles = listOf(
            StubTitle("e1", "Nadie sabe", "2019", true, listOf("Drama"), servers = listOf("$base/embed/nadie"), overview = "Una noche."),
            StubTitle("e2", "Otra vida", "2018", true, listOf("Drama")),
            StubTitle("e3", "Los otros", "2020", false, listOf("Drama", "Terror"), seasons = listOf(2, 5), servers = listOf("$base/embed/otros"))
        )
    }

    @Test
    fun searchFindsTitlesOfBothKinds() {
        // Only the titles with an "o" match, in catalogue order; "Nadie sabe" has none.
        val found = loader.searchSync("o")
        assertEquals(listOf("Otra vida" to true, "Los otros" to false), found.map { it.title to it.isMovie })
        assertEquals("$base/pelicula/otra-vida/" to "$base/poster/otra-vida.jpg", found[0].url to found[0].poster)
    }

    @Test
    fun movieOptionsAreItsEpisodesAndResolveThroughRphp() {
        val movie = loader.getAnimeDetails(loader.searchSync("nadie").single())
        assertEquals(listOf("2019", "Una noche."), listOf(movie.releaseDate, movie.description))
        assertEquals(listOf("Drama" to "$base/peliculas/drama/"), movie.categories.map { it.name to it.url })
        // A film's episodes are its player options, one per server, each addressed as slug plus
        // index and shown as Latino.
        assertEquals(listOf("$base/player/?h=nadie-sabe.0" to "Latino"), movie.episodes.map { it.url to it.lang })

        // Option 0 resolves to the server's embed URL, labelled with the site code and the host,
        // and marked for an extractor.
        val play = loader.getLinks(movie, 0).blockingFirst().single()
        assertEquals(listOf("$base/embed/nadie", "[EPS][127.0.0.1]", "Latino", "true"),
            listOf(play.url, play.label, play.language, play.isExtractor.toString()))
    }

    @Test
    fun seriesEpisodesComeFromTitlesLike2x05() {
        val show = loader.getAnimeDetails(loader.searchSync("los otros").single())
        // 2 + 5 episodes.
        assertEquals(7, show.episodes.size)
        val last = show.episodes.last()
        // Index 6, the last, is season 2 episode 5: its URL carries 2x05, while its name and
        // number are 5.
        assertEquals(listOf("$base/episodio/los-otros-2x05/", "5", "2", "5"), listOf(last.url, last.name, "${last.season}", "${last.number}"))

        // All emissions are gathered and flattened; the one link adds 2x05 to the series' server
        // URL.
        val links = loader.getLinks(show, 6).toList().blockingGet().flatten()
        assertEquals(listOf("$base/embed/otros/2x05"), links.map { it.url })
    }

    @Test
    fun categoriesHaveMovieAndSeriesHeaders() {
        val tracks = loader.loadTracks().blockingFirst()
        // Films come first, then series, each behind a header; Terror appears only under series
        // because only the series has it.
        assertEquals(listOf("#Pelicula", "Drama", "#Serie", "Drama", "Terror"), tracks.map { if (it.isHeader) "#" + it.title else it.title })
        assertEquals("$base/series/terror/", tracks.last().category!!.url)
    }

    @Test
    fun relatedTitlesAreThoseOfTheCategory() {
        val found = loader.searchSync("nadie").single()
        // A bare search result has no categories, so fetchRelated emits nothing; after
        // getAnimeDetails it gives the titles of the Drama category, the film itself included.
        assertTrue(loader.fetchRelated(found).toList().blockingGet().isEmpty())

        val related = loader.fetchRelated(loader.getAnimeDetails(found)).blockingFirst()
        assertEquals(listOf("Nadie sabe", "Otra vida"), related.map { it.title })
        assertEquals("$base/pelicula/otra-vida/", related.last().url)
    }
}
