/*
 * Loads titles, episodes and playable links for one source through the Artemis API client. Search
 * maps each poster in the JSON reply to an Anime, and movies get their source URLs as episodes at
 * once. Episode loading returns those for movies and otherwise walks a series' seasons, episodes
 * and sources. Link emission then turns each episode into LinkPlay values according to its format.
 * Each step logs and swallows exceptions, so a failure yields whatever was collected before it
 * instead of an error.
 */
package unnamed

import io.reactivex.ObservableEmitter
import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.LinkPlay

import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

class ArtemisMovieProvider : AnimeLoader() {
    override fun getSource(): AnimeSource = AnimeSource.ARTEMISMOVIE

    /**
     * Each link is emitted as its own one-item list, so a subscriber may get several emissions per
     * episode; failures are only logged, never passed to the emitter, and onComplete is not called
     * here.
     */
    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            // Embed episodes point at a page whose list items each hold one mirror; any other
            // format is treated as a direct link.
            if (episode.vFormat == "embed") {
                val html = ArtemisMovieClient.getApi().getEmbed(episode.url).readBody()
                val elements = Jsoup.parse(html).select("div.OD").select("li")
                for (o in elements) {
                    // The URL is the first single-quoted argument inside the item's onclick call,
                    // taken as regex group 1.
                    val url = o.attr("onclick").findGroup("\\('([^']+)", 1)
                    // The quality label is the paragraph text before the first dash, e.g. "720p -
                    // X" gives "720p".
                    val title = o.selectFirst("p").text().split("-")[0].trim()
                    val linkPlay = LinkPlay(
                        url, "[" + getSource().animeSourceCode + "][" + host(
                            url
                        ) + "]",
                        quality = title,
                        isEmbed = true
                    )
                    emitter.onNext(listOf(linkPlay))
                }
            } else {
                val linkPlay = LinkPlay(episode.url, "[" + getSource().animeSourceCode + "][DR]")
                // Direct links are checked first and emitted only when their score is above 50, so
                // a score of exactly 50 is dropped.
                linkPlay.check()
                if (linkPlay.getScore() > 50) emitter.onNext(listOf(linkPlay))
            }
        } catch (e1: Exception) {
            Logger.error(e1)
        }
    }

    /**
     * Flattens the series JSON into one Episode per source, so an episode with three sources
     * appears three times with the same season and number; version is not used.
     */
    override fun fetchEpisodes(anime: Anime, version: Int): List<Episode> {
        // Movies skip the network call because search already filled their episodes.
        if (anime.isMovie) return anime.episodes
        val episodes: MutableList<Episode> = mutableListOf()
        try {
            val response = ArtemisMovieClient.getApi().getSeasons(anime.url).execute()
            // A null body makes the !! throw, which the catch below logs, leaving an empty list.
            val payload: JSONArray = (response.body())!!
            var si = 0
            val sl = payload.length()
            while (si < sl) {
                val s = payload.getJSONObject(si)
                // The season number comes from titles such as "Temporada 2", with an optional
                // space; seasons whose title yields no number are skipped entirely.
                val number = s.getString("title").findGroup("Temporada\\s?(\\d+)", 1)
                if (number.length > 0) {
                    val ej = s.getJSONArray("episodes")
                    var ei = 0
                    val el = ej.length()
                    while (ei < el) {
                        val e = ej.getJSONObject(ei)
                        // The first run of digits in the episode title becomes both its name and
                        // its number, e.g. "Episodio 5" gives "5".
                        val eNumber = e.getString("title").findGroup("(\\d+)", 1)
                        if (eNumber.length > 0) {
                            val sj = e.getJSONArray("sources")
                            var sci = 0
                            val scl = sj.length()
                            while (sci < scl) {
                                val sc = sj.getJSONObject(sci)
                                episodes.add(
                                    Episode(
                                        sc.getString("url"),
                                        eNumber,
                                        season = number.toInt(),
                                        number = eNumber.toInt(),
                                        vFormat = sc.getString("type")
                                    )
                                )
                                sci++
                            }
                        }

                        ei++
                    }
                }

                si++
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        return episodes
    }

    /**
     * imdbId is not used; the keyword alone drives the query.
     */
    override fun searchSync(keyword: String, imdbId: String): List<Anime> {
        val animeList: MutableList<Anime> = mutableListOf()
        try {
            val response = ArtemisMovieClient.getApi().search(keyword).execute()
            val payload: JSONObject = (response.body())!!
            val posters = payload.getJSONArray("posters")
            var i = 0
            val l = posters.length()
            while (i < l) {
                val res = posters.getJSONObject(i)
                // The poster id, not a link, is stored as the anime's url and later passed to
                // getSeasons for series.
                val href = res.getString("id")
                val title = res.getString("title")
                // Any type other than "movie" is treated as a series, which gets no episodes here
                // and loads them through fetchEpisodes.
                val isMovie = res.getString("type") == "movie"
                val year = res.getString("year")
                val episodes = mutableListOf<Episode>()
                if (isMovie) {
                    val sources = res.getJSONArray("sources")
                    var ej = 0
                    val el = sources.length()
                    while (ej < el) {
                        val e = sources.getJSONObject(ej)
                        episodes.add(Episode(e.getString("url"), "", vFormat = e.getString("type")))
                        ej++
                    }
                }
                animeList.add(
                    Anime(
                        href,
                        title,
                        "",
                        isMovie = isMovie,
                        "",
                        releaseDate = year,
                        episodes = episodes,
                        source = getSource()
                    )
                )

                i++
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        return animeList
    }

    override fun getAnimeDetails(anime: Anime): Anime {
        // No extra fetch is made; the search result is returned as is.
        return anime
    }
}
