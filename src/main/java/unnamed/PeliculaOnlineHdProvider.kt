/*
 * Loads titles from one site for the AnimeLoader pipeline. searchSync scrapes search results, and
 * getAnimeDetails fetches the title page to set originalTitle and build one Episode per player
 * option. fetchEpisodes only returns the episodes already stored on the Anime, so getAnimeDetails
 * must run first. emitEpisodeLinks posts an episode's post id, number and type to the site's ajax
 * endpoint and emits the single embed link it returns. Every step logs and swallows failures, so
 * an error ends in an empty or partial result or no emission.
 */
package unnamed

import io.reactivex.ObservableEmitter
import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.LinkPlay

import java.util.ArrayList

import org.apache.commons.text.StringEscapeUtils
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class PeliculaOnlineHdProvider : AnimeLoader() {
    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            // episode.url carries the data-post id stored by getAnimeDetails, so it fills the post
            // field; the raw query string is passed through transformRequest.
            val form = transformRequest(
                "action=doo_player_ajax&post=" + episode.url + "&nume=" + episode.number + "&type=" + episode.type
            )
            val body = PelisOnlineHdApiProvider.getApi().postAdminAjax(form, anime.url)
            val document = JSONObject(body.readBody())
            val embedUrl = document.getString("embed_url")
            val link = embedUrl.findGroup("https:\\/\\/[^\"]+")
            emitter.onNext(
                listOf(
                    LinkPlay(
                        link,
                        "[" + getSource().getAnimeSourceCode() + "][" + link.host() + "]",
                        isEmbed = true
                    )
                )
            )
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    override fun fetchEpisodes(anime: Anime, page: Int): List<Episode> = anime.episodes

    override fun searchSync(keyword: String, imdbId: String): List<Anime> {
        val animeList = ArrayList<Anime>()
        try {
            val body = PelisOnlineHdApiProvider.getApi().search(keyword.lowercase())
            val document = Jsoup.parse(body.readBody())
            val elements = document.select("div.result-item")
            for (element in elements) {
                val url = element.selectFirst("a").attr("href")
                val title = element.selectFirst("div.title").text()
                // A result counts as a movie when its URL contains "/peliculas/"; the thumbnail is
                // left empty and the year span text becomes releaseDate.
                val isMovie = url.contains("/peliculas/")
                val year = element.selectFirst("span.year").text()
                animeList.add(
                    Anime(
                        url, title, "", isMovie, "", releaseDate = year, source = getSource()
                    )
                )
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        return animeList
    }

    override fun getSource(): AnimeSource =
        AnimeSource.PELICULAONLINEHD

    override fun getTitle(anime: Anime, page: Int): String {
        // Uses the originalTitle parsed in getAnimeDetails; while it is still empty, the base
        // class title is used.
        return if (anime.originalTitle.isNotEmpty()) anime.originalTitle else super.getTitle(anime, page)
    }

    override fun getAnimeDetails(anime: Anime): Anime {
        try {
            val body = PelisOnlineHdApiProvider.getApi().pageSync(anime.url)
            val document: Document = Jsoup.parse(body.readBody())
            val content: String = document.toString()
            // Capture group 1 is the text after the "Títulos" label up to the next tag; of several
            // names split by "|", the last is kept and HTML entities are decoded, so "A | B &amp;
            // C" becomes "B & C".
            var name: String = content.findGroup("Títulos[^>]+>([^<]+)", 1)
            name = StringEscapeUtils.unescapeHtml4(name.split("|").last().trim())
            anime.originalTitle = name
            val episodes: MutableList<Episode> = java.util.ArrayList<Episode>()
            val list = document.select("li.dooplay_player_option")
            for (element in list) {
                val postId = element.attr("data-post")
                val number = element.attr("data-nume")
                val type = element.attr("data-type")
                // Options whose data-nume contains "trailer" are skipped. Any other value must
                // parse as an Int, or toInt throws and the whole new list is dropped, leaving
                // anime.episodes unchanged while originalTitle is already set.
                if (!number.contains("trailer")) {
                    episodes.add(
                        Episode(
                            postId,
                            "",
                            type,
                            number = number.toInt()
                        )
                    )
                }
            }
            anime.episodes = episodes
        } catch (e: Exception) {
            Logger.error(e)
        }
        return anime
    }
}
