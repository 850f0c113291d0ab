/*
 * Parses one site's listing pages into Anime entries with Jsoup and reads the next-page link. Each
 * parser runs inside one try block, so any missing element throws, gets logged, and the method
 * returns what it collected so far, or null for the next-page link. An entry counts as a movie
 * when its URL contains "/pelicula/", and every entry gets the same source and an empty fifth
 * field.
 */
package unnamed

import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.model.Anime

import java.util.ArrayList
import org.jsoup.Jsoup

object MovieParser {
    @JvmStatic
    fun parseMovieList(body: String): List<Anime> {
        val animeList: MutableList<Anime> = ArrayList()
        try {
            // List layout: each li.item under ul.list-movie is one entry, with the link on its
            // first anchor, the title in div.title h2 and the image src inside a.poster.
            val elements =
                Jsoup.parse(body).select("ul.list-movie").select("li.item")
            for (element in elements) {
                val url = element.selectFirst("a").attr("href")
                val isMovie = url.contains("/pelicula/")
                val title = element.selectFirst("div.title").selectFirst("h2").text()
                val thumbnail = element.selectFirst("a.poster").selectFirst("img").attr("src")
                animeList.add(
                    Anime(
                        url,
                        title,
                        thumbnail,
                        isMovie,
                        "",
                        source = AnimeSource.ENTREPELICULASYSERIES
                    )
                )
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        return animeList
    }

    @JvmStatic
    fun parseMovieGrid(body: String): List<Anime> {
        val animeList: MutableList<Anime> = ArrayList()
        try {
            // Grid layout: each anchor inside ul.MovieList is one entry, its title in h2.Title and
            // its image URL in the data-src attribute rather than src.
            val elements =
                Jsoup.parse(body).select("ul.MovieList").select("a")
            for (element in elements) {
                val url = element.attr("href")
                val isMovie = url.contains("/pelicula/")
                val title = element.selectFirst("h2.Title").text()
                val thumbnail = element.selectFirst("img").attr("data-src")
                animeList.add(
                    Anime(
                        url,
                        title,
                        thumbnail,
                        isMovie,
                        "",
                        source = AnimeSource.ENTREPELICULASYSERIES
                    )
                )
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        return animeList
    }

    @JvmStatic
    fun parseNextPageLink(body: String): String? {
        return try {
            val document = Jsoup.parse(body)
            // When no a.nextpostslink exists, selectFirst gives null, attr then throws, and the
            // catch returns null, so the last page yields null; a link without href yields an
            // empty string.
            document.selectFirst("a.nextpostslink").attr("href")
        } catch (e: Exception) {
            Logger.error(e)
            null
        }
    }
}
