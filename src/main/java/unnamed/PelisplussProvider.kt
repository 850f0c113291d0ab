/*
 * Loads titles from a second site. Search posts a form and reads result anchors, each title gets
 * one Episode pointing at its own page, and link emission pairs each server list with a language
 * tab. getAnimeDetails returns the same Anime unchanged. Failures are logged and swallowed, so
 * links already emitted stay emitted and search returns what it collected.
 */
package unnamed

import io.reactivex.ObservableEmitter
import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.LinkPlay

import java.util.ArrayList
import org.jsoup.Jsoup

class PelisplussProvider : AnimeLoader() {
    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val body = PelisPlusApiProvider.getApi().pageSync(episode.url, anime.url)
            val document = Jsoup.parse(body.readBody())
            // Tabs and server lists are paired by position: the n-th li of ul.tabm names the
            // language of the n-th ul in div.tabc, and lists beyond the last tab get an empty
            // language.
            val languages = document.select("ul.tabm").select("li")
            val lists = document.select("div.tabc").select("ul")
            var languageIndex = 0
            for (list in lists) {
                val language = if (languageIndex < languages.size) languages[languageIndex].text() else ""
                languageIndex++
                val elements = list.select("li")
                for (element in elements) {
                    // The link comes from the "u" attribute; a missing attribute gives an empty
                    // url.
                    val url = element.attr("u")
                    val label = "[" + getSource().getAnimeSourceCode() + "][" + url.host() + "]"
                    // Each link is emitted as its own single-item list, so observers get one
                    // onNext per server instead of one batch.
                    emitter.onNext(
                        listOf(
                            LinkPlay(
                                url, label, language = language, isEmbed = true
                            )
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    override fun fetchEpisodes(anime: Anime, page: Int): List<Episode> {
        // The single episode's url is the title page, which emitEpisodeLinks later fetches along
        // with anime.url.
        return listOf(
            Episode(
                anime.url,
                ""
            )
        )
    }

    override fun searchSync(keyword: String, imdbId: String): List<Anime> {
        val animeList = ArrayList<Anime>()
        try {
            val query = keyword.lowercase()
            val form = transformRequest("acc=list&m=search&s=$query")
            val body = PelisPlusApiProvider.getApi().search(form)
            val document = Jsoup.parse(body.readBody())
            val elements = document.select("a")
            for (element in elements) {
                val href = element.attr("href")
                // Every "./" in the href is replaced with the base URL plus "/", so "./x" becomes
                // baseUrl + "/x".
                val url = href.replace("./", PelisPlusApiProvider.baseUrl + "/")
                // Anchors without the year span or title paragraph are not results and are skipped.
                val year = element.selectFirst("span")?.text() ?: continue
                val title = element.selectFirst("p")?.text() ?: continue
                // Every search result is treated as a movie, with an empty thumbnail.
                val isMovie = true
                animeList.add(
                    Anime(
                        url,
                        title,
                        "",
                        isMovie,
                        "",
                        releaseDate = year,
                        source = getSource()
                    )
                )
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        return animeList
    }

    override fun getSource(): AnimeSource =
        AnimeSource.PELISPLUSS

    override fun getAnimeDetails(anime: Anime): Anime {
        return anime
    }
}
