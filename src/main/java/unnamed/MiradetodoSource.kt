/*
 * Scrapes a site through Miradetodo.instance and Jsoup to meet the AnimeLoader contract for the
 * MIRADETODO source. searchSync turns result cards into Anime entries. getAnimeDetails fills in
 * the title and the episode list: for series the list holds episode pages, and for movies it holds
 * player iframe URLs. fetchEpisodes returns that stored list, so details must be loaded first.
 * emitEpisodeLinks pushes playable links to an Rx emitter through parseIframeLinks, which decodes
 * Base64 ids, follows an embedded iframe, or hands the page to parseJsonSources. Each step logs
 * its exceptions and keeps any partial results.
 */
package unnamed

import android.util.Base64
import io.reactivex.ObservableEmitter

import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.LinkPlay

import org.json.JSONArray
import org.jsoup.Jsoup

class MiradetodoSource : AnimeLoader() {
    override fun getSource(): AnimeSource {
        return AnimeSource.MIRADETODO
    }

    /**
     * A parse error, such as a missing element hitting !!, is logged, and the anime is returned
     * with the fields set before the failure. Episodes are assigned only after the whole list is
     * built.
     */
    override fun getAnimeDetails(anime: Anime): Anime {
        try {
            val doc = Jsoup.parse(
                Miradetodo.instance
                    .get(anime.url)
                    .readBody()
            )
            anime.title = if (anime.isMovie)
                doc.selectFirst("i[itemprop=name]")!!.text()
            else doc.selectFirst("span[itemprop=name]")!!.text()
            val episodes = mutableListOf<Episode>()

            if (!anime.isMovie) {
                val seasons = doc.select("ul.episodios").select("li")
                for (season in seasons) {
                    val numerando = season.selectFirst("div.numerando")!!.text()
                    val url = season.selectFirst("a")!!.attr("href")
                    // Labels such as "2 x 5" give group 1 as the season and group 2 as the number,
                    // so tem is 2 and cap is 5.
                    val cap = numerando.findGroup("(\\d+)\\sx\\s(\\d+)", 2)
                    val tem = numerando.findGroup("(\\d+)\\sx\\s(\\d+)", 1)
                    // An entry is added only when both groups are non-empty, which keeps toInt
                    // from receiving an empty string.
                    if (tem.isNotEmpty() && cap.isNotEmpty())
                        episodes.add(
                            Episode(
                                url, cap, number = cap.toInt(),
                                season = tem.toInt()
                            )
                        )
                }
            } else {
                // For movies, each iframe becomes an episode. It is paired by index with the tab
                // at the same position to get its language, and a missing tab gives an empty
                // language.
                val playerTabs = doc.select("div.player_nav").select("a")
                val playerIframes = doc.select("div.movieplay").select("iframe")
                for ((index, player) in playerIframes.withIndex()) {
                    episodes.add(
                        Episode(
                            player.attr("data-lazy-src"),
                            "",
                            lang = playerTabs.getOrNull(index)?.text() ?: ""
                        )
                    )
                }
            }

            anime.episodes = episodes
            return anime
        } catch (e: Exception) {
            logError(e)
        }
        return anime
    }

    /**
     * Ignores season and returns the list stored by getAnimeDetails, which for series already
     * spans every season.
     */
    override fun fetchEpisodes(anime: Anime, season: Int): List<Episode> {
        return anime.episodes
    }

    override fun emitEpisodeLinks(
        episode: Episode,
        anime: Anime,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try {
            // A movie's episode URL is already an iframe, so it is parsed with the movie page as
            // referer. A series episode page is fetched first to find its iframes.
            if (anime.isMovie) {
                // Player embed direct
                parseIframeLinks(episode.url, anime.url, episode.lang.orEmpty(), emitter)
            } else {
                // Episode page
                val doc = Jsoup.parse(
                    Miradetodo.instance
                        .get(episode.url, anime.url)
                        .readBody()
                )
                val playerTabs = doc.select("div.player_nav").select("a")
                val playerIframes = doc.select("div.movieplay").select("iframe")
                for ((index, player) in playerIframes.withIndex()) {
                    val iframeUrl = player.attr("data-lazy-src")
                    val dubTag = playerTabs.getOrNull(index)?.text() ?: ""
                    // Iframes without a lazy source are skipped. Each remaining one is parsed with
                    // the episode page as referer.
                    if (iframeUrl.isNotEmpty())
                        parseIframeLinks(iframeUrl, episode.url, dubTag, emitter)
                }
            }
        } catch (e: Exception) {
            logError(e)
        }
    }

    override fun searchSync(keyword: String, imdbId: String): List<Anime> {
        val animes = mutableListOf<Anime>()
        try {
            val res = Miradetodo.instance
                .search(keyword.lowercase().replace(" ", "+"))
                .readBody()
            val doc = Jsoup.parse(res)
            for (div in doc.select("div.item")) {
                val url = div.selectFirst("a")!!.attr("href")
                val year = div.selectFirst("span.year")!!.text()
                // The type is inferred from the URL path: anything outside /series/ counts as a
                // movie, and this decides which selectors getAnimeDetails uses.
                val isMovie = !url.contains("/series/")
                val title = div.selectFirst("h2")!!.text()
                    .replace("\\(.+\\)".toRegex(), "").trim()
                animes.add(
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
            logError(e)
        }
        return animes
    }

    /**
     * Emits a separate one-item list for each usable player link in the page's nav. The dub tag
     * becomes each link's language, and the iframe URL serves as referer for follow-up fetches.
     */
    private fun parseIframeLinks(
        url: String, referer: String, dubTag: String,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try {
            val doc = Jsoup.parse(
                Miradetodo.instance
                    .get(url, referer).readBody()
            )

            for (a in doc.select("nav.nav").select("a")) {
                val href = a.attr("href")
                // Only hrefs with an id query value are used, and the value ends at the next '&'.
                val encoded = href.findGroup("id=([^&]+)", 1)
                if (encoded.isNotEmpty()) {
                    Logger.debug("MIRADETODO", encoded)
                    // Ids containing "!" or "/" lead to a page that has to be fetched
                    if (encoded.contains("!|\\/".toRegex())) {
                        val html = Miradetodo.instance
                            .get(href, url).readBody()
                        val getLink = Jsoup.parse(html).selectFirst("iframe")
                        // The page embeds an iframe
                        if (getLink != null) {
                            val link = getLink.attr("src")
                            emitter.onNext(
                                listOf(
                                    LinkPlay(
                                        link,
                                        "[${getSource().animeSourceCode}][${link.host()}]",
                                        language = dubTag,
                                        isIframe = true
                                    )
                                )
                            )
                        }
                        // Otherwise the page carries a list of sources
                        else parseJsonSources(html, emitter)
                    }
                    // Base64 encoded link
                    else {
                        // Decoded with the URL_SAFE flag, so '-' and '_' are read in place of '+'
                        // and '/'.
                        val link = String(
                            Base64.decode(
                                encoded,
                                Base64.URL_SAFE
                            )
                        )
                        emitter.onNext(
                            listOf(
                                LinkPlay(
                                    link,
                                    "[${getSource().animeSourceCode}][${link.host()}]",
                                    language = dubTag,
                                    isIframe = true
                                )
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            logError(e)
        }
    }

    private fun parseJsonSources(
        html: String,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        val jsonLinks = mutableListOf<LinkPlay>()
        try {
            // Pulls the array that follows "sources" out of the inline script, for example
            // sources: [{file:"a.m3u8",label:"720p"}].
            var json = html.findGroup("sources[^\\[]+(\\[.+\\])", 1)
            // The script uses unquoted keys, so file, label, type and default are quoted. The
            // example above then reads [{"file":"a.m3u8","label":"720p"}], which JSONArray
            // accepts.
            json = json.replace(
                "file:",
                "\"file\":",
                ignoreCase = false
            )
            json = json.replace(
                "label:",
                "\"label\":",
                ignoreCase = false
            )
            json = json.replace(
                "type:",
                "\"type\":",
                ignoreCase = false
            )
            json = json.replace(
                "default:",
                "\"default\":",
                ignoreCase = false
            )
            val links = JSONArray(json)
            for (i in 0 until links.length()) {
                val srcJson = links.getJSONObject(i)
                // getString throws when a key is missing, so one bad entry ends the loop, and only
                // the links gathered before it are emitted.
                val url = srcJson.getString("file")
                jsonLinks.add(
                    LinkPlay(
                        url, "[${getSource().animeSourceCode}][DR]", srcJson.getString("label").parseQuality()
                    )
                )
            }
        } catch (e: Exception) {
            logError(e)
        }
        // Emitted outside the try, so an empty list is still sent when nothing could be parsed.
        emitter.onNext(jsonLinks)
    }
}
