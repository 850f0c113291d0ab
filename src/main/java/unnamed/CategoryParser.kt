package unnamed

import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.model.Anime
import org.jsoup.Jsoup

object CategoryParser {
    /** The titles of a genre page of Pelisgratishd, each an article.item of its archive grid. */
    @JvmStatic
    fun parseAnimes(body: String): List<Anime> {
        val animeList: MutableList<Anime> = ArrayList()
        try {
            for (element in Jsoup.parse(body).select("article.item")) {
                val link = element.selectFirst("div.data").selectFirst("h3").selectFirst("a")
                // Series are marked by the tvshows class of their article.
                val isMovie = !element.hasClass("tvshows")
                val poster = element.selectFirst("div.poster").selectFirst("img").attr("src")
                val year = element.selectFirst("div.data").selectFirst("span").text()
                animeList.add(
                    Anime(
                        link.attr("href"),
                        link.text(),
                        poster,
                        isMovie,
                        "",
                        releaseDate = year,
                        source = AnimeSource.PELISTGRATISHD
                    )
                )
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        return animeList
    }
}
