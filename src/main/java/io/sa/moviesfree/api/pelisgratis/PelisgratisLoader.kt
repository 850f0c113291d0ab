/*
 * Scrapes a second streaming site where every search result is treated as a movie. Search first
 * loads the home page to pull a live-search JSON config holding an API endpoint and nonce, then
 * queries that endpoint and maps each entry of the reply to an Anime. getAnimeDetails reads the
 * page title and builds one Episode per language option, each carrying that option's URL plus a
 * player URL shared by the whole page; fetchEpisodes returns that list. emitEpisodeLinks posts the
 * option URL to the player URL, follows the returned iframe and posts each server's embed value to
 * a decode endpoint, emitting one link per server.
 */
package io.sa.moviesfree.api.pelisgratis

import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.LinkPlay
import org.json.JSONObject
import unnamed.AnimeLoader
import io.reactivex.ObservableEmitter
import org.jsoup.Jsoup
import unnamed.PelisgratisApi
import unnamed.Logger
import unnamed.findGroup
import unnamed.host
import unnamed.readBody
import unnamed.regexBaseUrl
import unnamed.transformRequest

class PelisgratisLoader : AnimeLoader() {
    override fun getSource(): AnimeSource {
        return AnimeSource.PELISGRATIS
    }

    /**
     * The page title set by getAnimeDetails wins, and super is used only while it is empty.
     */
    override fun getTitle(anime: Anime, toSkip: Int): String {
        return anime.title.ifEmpty {
            super.getTitle(anime, toSkip)
        }
    }

    override fun getAnimeDetails(anime: Anime): Anime {
        try {
            val res = PelisgratisApi.instance().fetch(anime.url).readBody()
            val doc = Jsoup.parse(res)
            val html = doc.toString()
            // Captures the quoted value after reproductor_url in the page text; every episode
            // stores it as pageUrl, and it later serves as the POST target.
            val fallbackUrl = html.findGroup("reproductor_url[^\"]+\"([^\"]+)", 1)
            // Set before the options loop, so getTitle keeps this title even if option parsing
            // fails afterwards.
            anime.title = doc.selectFirst("div.information").selectFirst("h2").text()
            val episodes = mutableListOf<Episode>()
            for (el in doc.select("ul.list-option").select("div.dropdown").select("div.dropdown-menu")) {
                // Capitalize the first character of the option label
                val dubTag = el.attr("aria-labelledby")
                    .replace("^.".toRegex()) {
                        it.value.uppercase()
                    }
                // lang only serves to drop trailers: a label "trailer" becomes "Trailer" as
                // dubTag, and its lowercase form matches and is skipped.
                val lang = dubTag.lowercase()
                if (lang.contains("trailer")) continue
                // data-href holds the option URL that emitEpisodeLinks later posts as the url
                // field.
                val url = el.selectFirst("a").attr("data-href")
                Logger.debug("PELISGRATIS", url)
                episodes.add(Episode(url, "", pageUrl = fallbackUrl, title = dubTag))
            }
            anime.episodes = episodes
        } catch (e: Exception) {
            logError(e)
        }
        return anime
    }

    override fun searchSync(keyword: String, imdbId: String): List<Anime> {
        val animeList = mutableListOf<Anime>()
        try {
            val res = PelisgratisApi.instance().fetch(PelisgratisApi.baseUrl()).readBody()
            // The matched brace-delimited text around live-search must be one complete JSON
            // object, or JSONObject throws and the search returns empty.
            val html = res.findGroup("\\{.+live-search.+\\}")
            val json = JSONObject(html)
            val api = json.getString("api")
            val nonce = json.getString("nonce")
            // Endpoint and nonce come from the config just read, so each search costs two
            // requests.
            val sr = PelisgratisApi.instance().search(api, keyword.lowercase(), nonce).readBody()
            val obj = JSONObject(sr)
            // Every value in the reply object is one result; the keys themselves are only used to
            // look values up.
            for (key in obj.keys()) {
                val anime = obj.getJSONObject(key)
                val name = anime.getString("title")
                val link = anime.getString("url")
                val extra = anime.getJSONObject("extra")
                val date = extra.getString("date")
                // Each result is marked as a movie, with the extra.date string kept as its release
                // date.
                animeList.add(Anime(link, name, "", true, "", releaseDate = date, source = getSource()))
            }
        } catch (e: Exception) {
            logError(e)
        }
        return animeList
    }

    override fun fetchEpisodes(anime: Anime, toSkip: Int): List<Episode> {
        return anime.episodes
    }

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            // Form body carries the option URL from getAnimeDetails and is posted to the
            // page-level player URL stored as pageUrl.
            val args = transformRequest("url=${episode.url}")
            val res = PelisgratisApi.instance().post(episode.pageUrl, args, anime.url).readBody()
            // Only the first single-quoted iframe src is used; if none matches, nothing is emitted
            // and nothing is logged.
            val mediaUrl = res.findGroup("<iframe.+src='([^']+)", 1)
            if (mediaUrl.isNotEmpty()) {
                val r = PelisgratisApi.instance().fetch(mediaUrl, anime.url).readBody()
                val hrs = Jsoup.parse(r).select("a#servers")
                for (el in hrs) {
                    val embed = el.attr("data-embed")
                    // Decode endpoint is built by appending /embed/decode/ to the base that
                    // regexBaseUrl extracts from the iframe URL.
                    val url = mediaUrl.regexBaseUrl() + "/embed/decode/"
                    val myFieldPairs = transformRequest("streaming=${embed}")
                    // One POST per server; the raw response body itself is used as the playable
                    // URL.
                    val ur = PelisgratisApi.instance().post(url, myFieldPairs, mediaUrl).readBody()
                    val src = "[${getSource().animeSourceCode}][${ur.host()}]"
                    // Title is the episode's capitalized option label, so every server link for
                    // that option shares it.
                    val links = listOf(LinkPlay(ur, src, title = episode.title, errored = true))
                    emitter.onNext(links)
                }
            }
        } catch (e: Exception) {
            // An error on any server stops the remaining servers, while links already emitted stay
            // delivered.
            logError(e)
        }
    }
}
