package unnamed

import io.reactivex.ObservableEmitter
import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.LinkPlay
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder
import org.jsoup.Jsoup

/**
 * The loader the sites of the shared shape have in common: search results in `div.result-item`,
 * a series' episodes in `ul.episodios`, the players of an episode in its page's iframes.
 */
open class SiteLoader(private val source: AnimeSource) : AnimeLoader() {

    override fun getSource() = source

    open fun baseUrl(): String = getSource().url

    open fun searchPage(keyword: String): String =
        page(baseUrl() + "/?s=" + URLEncoder.encode(keyword, "UTF-8"), baseUrl())

    open fun page(url: String, referer: String): String {
        val request = Request.Builder().url(url).header("User-Agent", USER_AGENT).header("Referer", referer).build()
        return client.newCall(request).execute().use { it.body?.string() ?: "" }
    }

    override fun searchSync(keyword: String, animeId: String): List<Anime> {
        val animeList = ArrayList<Anime>()
        try {
            for (element in Jsoup.parse(searchPage(keyword.lowercase())).select("div.result-item")) {
                val url = element.selectFirst("a").attr("href")
                val title = element.selectFirst("div.title").text()
                val year = element.selectFirst("span.year").text()
                // A URL holding "serie" is a series, any other a movie.
                animeList.add(Anime(url, title, "", !url.contains("serie"), releaseDate = year, source = getSource()))
            }
        } catch (e: Exception) {
            // Items parsed before a failure are still returned.
            logError(e)
        }
        return animeList
    }

    /** A movie is one episode on its own page; a series' episodes are read from its page. */
    override fun getAnimeDetails(anime: Anime): Anime {
        try {
            anime.episodes = if (anime.isMovie) listOf(Episode(anime.url, "")) else readEpisodes(anime)
        } catch (e: Exception) {
            logError(e)
        }
        return anime
    }

    private fun readEpisodes(anime: Anime): List<Episode> {
        val episodes = ArrayList<Episode>()
        for (element in Jsoup.parse(page(anime.url, baseUrl())).select("ul.episodios").select("li")) {
            // "2 - 10" is season 2, episode 10; rows without such a pair are skipped.
            val numerando = element.selectFirst("div.numerando").text()
            val season = numerando.findGroup("(\\d+)\\s?-\\s?(\\d+)", 1)
            val number = numerando.findGroup("(\\d+)\\s?-\\s?(\\d+)", 2)
            if (season.isNotEmpty() && number.isNotEmpty()) {
                episodes.add(Episode(element.selectFirst("a").attr("href"), number, season = season.toInt(), number = number.toInt()))
            }
        }
        return episodes
    }

    /** The episodes getAnimeDetails read; the page is not used. */
    override fun fetchEpisodes(anime: Anime, page: Int): List<Episode> = anime.episodes

    /** Each player of the episode's page is emitted as one embed. */
    override fun emitEpisodeLinks(episode: Episode, animeRaw: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            for (iframe in Jsoup.parse(page(episode.url, animeRaw.url)).select("iframe")) {
                val embedUrl = iframe.attr("src").ifEmpty { iframe.attr("data-src") }
                if (embedUrl.isEmpty()) continue
                emitter.onNext(listOf(LinkPlay(embedUrl, "[${getSource().animeSourceCode}][${embedUrl.host()}]", isEmbed = true)))
            }
        } catch (e: Exception) {
            logError(e)
        }
    }

    companion object {
        private val client = OkHttpClient()
    }
}
