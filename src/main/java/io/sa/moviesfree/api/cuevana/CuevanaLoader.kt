/*
 * Scrapes one streaming site into the app's Anime, Episode and LinkPlay models through the
 * AnimeLoader hooks. Search sends the keyword with a CSRF token read once from the home page, and
 * turns each HTML fragment in the JSON reply into an Anime, marking movies apart from series.
 * getAnimeDetails gives a movie one Episode pointing at its own page and parses season blocks for
 * a series. fetchEpisodes only returns that list, so details must be loaded first.
 * emitEpisodeLinks then sends one LinkPlay list per player tab to the emitter.
 */
package io.sa.moviesfree.api.cuevana

import android.util.Base64
import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.LinkPlay
import org.json.JSONObject
import unnamed.AnimeLoader
import unnamed.CuevanaApi
import io.reactivex.ObservableEmitter
import org.jsoup.Jsoup
import unnamed.findGroup
import unnamed.host
import unnamed.readBody

class CuevanaLoader : AnimeLoader() {

    /**
     * Fetched on first access and cached for the loader's lifetime; if the page lacks the
     * csrf-token meta tag, selectFirst yields null and the access throws, which searchSync
     * catches.
     */
    val token by lazy {
        val res = CuevanaApi.instance().fetch(CuevanaApi.baseUrl()).readBody()
        val doc = Jsoup.parse(res)
        doc.selectFirst("meta[name=csrf-token]").attr("content")
    }

    override fun getSource(): AnimeSource {
        return AnimeSource.CUEVANA
    }

    override fun getAnimeDetails(anime: Anime): Anime {
        // A movie makes no request: its own page URL becomes the only episode, with an empty name.
        if (anime.isMovie) {
            anime.episodes = listOf(Episode(anime.url, ""))
        } else try {
            val res = CuevanaApi.instance().fetch(anime.url).readBody()
            val doc = Jsoup.parse(res)
            val description = doc.selectFirst("div.content").text()
            // The release year is the first run of four digits anywhere in the div.content text.
            anime.releaseDate = description.findGroup("\\d{4}")
            val episodes = mutableListOf<Episode>()
            for (season in doc.select("div.item-season")) {
                val name = season.selectFirst("h3").text()
                // Heading "Temporada 3" gives "3"; with link text "5" the episode becomes
                // Episode(href, "5", season = 3, number = 5).
                val seasonNum = name.findGroup("Temporada\\s?(\\d+)", 1)
                for (it in season.select("a")) {
                    val u = it.attr("href")
                    val l = it.text()
                    val epNum = l.findGroup("\\d+")
                    // Links lacking either number are dropped, which also keeps toInt from seeing
                    // an empty string.
                    if (seasonNum.isNotEmpty() && epNum.isNotEmpty()) {
                        val season = seasonNum.toInt()
                        val number = epNum.toInt()
                        episodes.add(
                            Episode(u, epNum, season = season, number = number)
                        )
                    }
                }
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
            // Reading token here may trigger its one-time home page fetch before the search.
            val results = CuevanaApi.instance().search(keyword.lowercase(), token).readBody()
            val json = JSONObject(results)
            val movies = json.getJSONArray("movies")
            val series = json.getJSONArray("series")
            var i = 0
            val s = movies.length()
            // Each array entry is an HTML fragment string; only movie entries carry a span.year.
            while (i < s) {
                val el = movies.getString(i++)
                val html = Jsoup.parse(el)
                val permalink = html.selectFirst("a").attr("href")
                val name = html.selectFirst("div.item-detail").text()
                val year = html.selectFirst("span.year").text()
                // true marks the result as a movie, which is what makes getAnimeDetails skip the
                // page fetch.
                val anime = Anime(permalink, name, "", true, "", releaseDate = year, source = getSource())
                animeList.add(anime)
            }
            var x = 0
            val y = series.length()
            while (x < y) {
                val el = series.getString(x++)
                val html = Jsoup.parse(el)
                val permalink = html.selectFirst("a").attr("href")
                val name = html.selectFirst("div.item-detail").text()
                val anime = Anime(permalink, name, "", false, "", source = getSource())
                animeList.add(anime)
            }
        } catch (e: Exception) {
            // Results added before an error are still returned, so a malformed series entry keeps
            // the movies already parsed.
            logError(e)
        }
        return animeList
    }

    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val res = CuevanaApi.instance().fetch(episode.url, anime.url).readBody()
            val doc = Jsoup.parse(res)
            // Each li under div.tabs-video is one player option, and its visible text becomes the
            // link title.
            val options = doc.select("div.tabs-video").select("li")
            for (el in options) {
                val lang = el.text()
                // The player link is stored Base64-encoded in the tab attribute
                val url = String(Base64.decode(el.attr("data-player-video"), 0))
                // Label joins the source code and the player URL's host, each in square brackets.
                val src = "[${getSource().animeSourceCode}][${url.host()}]"
                // Each option goes out as its own one-element list, so subscribers receive links
                // one at a time while the loop runs.
                val links = listOf(LinkPlay(url, src, title = lang, errored = true))
                emitter.onNext(links)
            }
        } catch (e: Exception) {
            logError(e)
        }
    }

    override fun fetchEpisodes(anime: Anime, toSkip: Int): List<Episode> {
        // Returns what getAnimeDetails stored and ignores toSkip.
        return anime.episodes
    }
}
