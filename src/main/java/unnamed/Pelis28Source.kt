/*
 * Scrapes the PELIS28 site for titles and play links. searchSync turns search result items into
 * Anime entries. Each title gets a single Episode pointing at its page, and emitEpisodeLinks reads
 * that page's player iframes. It emits plain embeds directly and hands pelisflix ones to
 * serverLinks, which emits one link per listed server. On an exception, each method logs it and
 * stops, keeping whatever was already collected or emitted.
 */
package unnamed

import io.reactivex.ObservableEmitter
import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.LinkPlay
import org.jsoup.Jsoup

class Pelis28Source : AnimeLoader() {
    override fun getSource(): AnimeSource =
        AnimeSource.PELIS28

    override fun fetchEpisodes(anime: Anime, page: Int): List<Episode> {
        // There is one episode per title, and its url is the title page that emitEpisodeLinks
        // later fetches.
        var ep = Episode(anime.url, "")
        return listOf(ep)
    }

    override fun searchSync(keyword: String, imdbId: String): List<Anime> {
        val animeList = ArrayList<Anime>()
        try {
            val res = Pelis28.instance.search(keyword.lowercase())
            val doc = Jsoup.parse(res.readBody()).select("div.peliculas").select("div.items")
            for (item in doc) {
                // Bracketed text is dropped from the title, so "Film [HD]" becomes "Film".
                val title = item.selectFirst("h2").text().replace("\\[.+\\]".toRegex(), "").trim()
                var year = item.selectFirst("span.year").text()
                var url = item.selectFirst("a").attr("href")
                animeList.add(
                    Anime(
                        url,
                        title,
                        "",
                        true,
                        "",
                        releaseDate = year,
                        source = getSource()
                    )
                )
            }
        } catch (e: Exception) {
            logError(e)
        }
        return animeList
    }

    override fun getAnimeDetails(anime: Anime): Anime {
        return anime
    }

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val doc = Jsoup.parse(Pelis28.instance.page(episode.url, anime.url).readBody()).select("div.movieplay")
            for (item in doc) {
                // data-src is tried first, then data-lazy-src, and iframes with neither are
                // skipped.
                val embedUrl =
                    item.selectFirst("iframe").attr("data-src").ifEmpty { item.selectFirst("iframe").attr("data-lazy-src") }
                if (embedUrl.isEmpty()) {
                    continue
                }

                // Only pelisflix players are opened to list their servers. Other embeds are
                // emitted as they are, tagged DR.
                if (embedUrl.contains("pelisflix")) {
                    serverLinks(embedUrl, episode.url, emitter)
                } else {
                    emitter.onNext(listOf(LinkPlay(embedUrl, "[${getSource().getAnimeSourceCode()}][DR]", isEmbed = true)))
                }

            }
        } catch (e: Exception) {
            logError(e)
        }
    }

    fun serverLinks(url: String, ref: String, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val doc = Jsoup.parse(Pelis28.instance.page(url, ref).readBody()).select("div.OD").select("li")
            for (server in doc) {
                // The pattern takes the onclick text after "('" up to the next single quote.
                var link = server.attr("onclick").findGroup("\\('([^']+)", 1)
                // Dashes are stripped from the quality label shown with the link.
                val quality = server.selectFirst("p").text().replace("-", "").trim()

                if (link.contains("pelisflix")) {
                    // The h value is cut from the link's query and passed through transformRequest
                    // before being sent to the player.
                    val h = transformRequest("h=" + link.findGroup("h=([^&\\?]+)", 1))
                    // The greedy pattern runs up to the link's last slash, and r.php is appended
                    // there.
                    val playerUrl = "${link.findGroup("http.+\\/")}r.php"
                    val res = Pelis28.instance.player(playerUrl, h).execute()

                    // The raw response's request carries the URL the call finally reached, and
                    // that URL becomes the emitted link.
                    link = res.raw().request.url.toUrl().toString()
                    emitter.onNext(listOf(LinkPlay(link, "[${getSource().getAnimeSourceCode()}][${link.host()}]", quality = quality, isEmbed = true)))
                } else {
                    emitter.onNext(listOf(LinkPlay(link, "[${getSource().getAnimeSourceCode()}][${link.host()}]", quality = quality, isEmbed = true)))
                }
            }
        } catch (e: Exception) {
            logError(e)
        }
    }
}
