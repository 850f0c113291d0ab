/*
 * Scrapes the Pelisgratishd site to fill this app's AnimeLoader contract. Search posts the query
 * with a nonce scraped from the home page and reads a JSON reply. getAnimeDetails parses a title
 * page into description, genres and an episode list, and emitEpisodeLinks turns each player option
 * on an episode page into playable links. fetchEpisodes only hands back what getAnimeDetails
 * stored, so details must be loaded first. Errors are logged and swallowed, so callers get empty
 * or partial results instead of exceptions.
 */
package io.sa.moviesfree.api.pelisgratishd

import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Category
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.LinkPlay
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import org.json.JSONObject
import unnamed.AnimeLoader
import unnamed.CategoryParser
import unnamed.ColorUtil
import org.jsoup.Jsoup
import unnamed.Logger
import unnamed.Pelisgratishd
import unnamed.TrackItem
import unnamed.findGroup
import unnamed.host
import unnamed.readBody
import unnamed.regexBaseUrl
import unnamed.transformRequest

class PelisgratishdLoader : AnimeLoader() {

    override fun getSource(): AnimeSource {
        return AnimeSource.PELISTGRATISHD
    }

    /**
     * Loads the episode page with the title page as referer and walks every dooplay player option.
     * Each non-trailer option is passed to loadPlayerLinks, which may emit several one-element
     * lists. This method never completes the emitter itself.
     */
    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val elements = Jsoup.parse(
                (
                    Pelisgratishd.api().get(
                        episode.url, anime.url
                    )
                ).readBody()
            ).select("li.dooplay_player_option")
            for (element in elements) {
                val type = element.attr("data-type")
                val post = element.attr("data-post")
                val nume = element.attr("data-nume")
                // Options whose data-nume contains "trailer" are skipped, so trailers never reach
                // the link list.
                if (!nume.contains("trailer")) {
                    this.loadPlayerLinks(post, type, nume, episode.url, emitter)
                }
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    /**
     * Returns the list that getAnimeDetails stored on the anime, ignoring page; it stays whatever
     * the anime held until details are loaded.
     */
    override fun fetchEpisodes(anime: Anime, page: Int): List<Episode> {
        return anime.episodes
    }

    override fun fetchRelated(anime: Anime): Observable<List<Anime>> {
        return Observable.create { e: ObservableEmitter<List<Anime>> ->
            loadAnimesInCategory(
                anime, e
            )
        }
    }

    /**
     * Results are collected into one list. An exception at any entry, or in fetching the nonce,
     * stops the loop and returns the entries gathered so far.
     */
    override fun searchSync(query: String, imdbId: String): List<Anime> {
        val list = ArrayList<Anime>()
        try {
            val q = query.lowercase()
            val body = (
                Pelisgratishd.api().search(
                    q, this.nonce
                )
            ).readBody()
            val json = JSONObject(body)
            // The reply is one JSON object whose keys each map to a result object with title, url,
            // img and extra.date.
            val iterator = json.keys()
            while (iterator.hasNext()) {
                val obj = json.getJSONObject(iterator.next())
                val title = obj.getString("title")
                val url = obj.getString("url")
                // A result whose url contains "serie" counts as a series, and the negation is
                // passed on as the fifth constructor argument.
                val serie = url.contains("serie")
                val year = obj.getJSONObject("extra").getString("date")
                var poster = obj.getString("img")
                if (poster.startsWith("//")) poster = "https:$poster"
                list.add(
                    Anime(
                        url,
                        title,
                        poster!!,
                        !serie,
                        "",
                        releaseDate = year,
                        source = getSource()
                    )
                )
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        return list
    }

    // Search nonce, taken from the dtGonza script object on the home page. A failed read throws
    // to the search, and lazy keeps no value, so the next search reads it again.
    val nonce: String by lazy {
        try {
            // The greedy group runs from the first "{" after "dtGonza = " to the last "}" on that
            // line, which is then parsed as JSON.
            val data = JSONObject(
                (
                        Pelisgratishd.api().get(
                            Pelisgratishd.baseUrl()
                        )
                    ).readBody().findGroup("dtGonza\\s=\\s(\\{.+\\})", 1
                )
            )
            return@lazy data.getString("nonce")
        } catch (e: Exception) {
            Logger.error(e)
            throw e
        }
    }

    /**
     * Resolves one player option into links. It asks the player endpoint for embed_url, loads that
     * embed page with the episode url as referer, then reads two server layouts in turn. An
     * exception anywhere ends the method, so later servers of this option are not tried.
     */
    fun loadPlayerLinks(
        post: String?, type: String?, nume: String?, referer: String, emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try {
            val body = (
                Pelisgratishd.api().player(
                    post, type, nume, referer
                )
            ).readBody()
            val data = JSONObject(body)
            val embedUrl = data.getString("embed_url")

            // Every "embeds" in the url becomes "embed", so ".../embeds/x" loads ".../embed/x";
            // baseUrl is taken from this rewritten url.
            val name = embedUrl.replace("embeds", "embed")
            val baseUrl = name.regexBaseUrl()
            val document = Jsoup.parse(
                (
                    Pelisgratishd.api().get(name, referer)
                ).readBody()
            )

            // Language labels are matched to div.embed blocks by position.
            val langSelect = document.select("div.SelectLangDisp").select("li.select").select("span.title")
            val embeds = document.select("div.embed")
            run {
                var i = 0
                for (embed in embeds) {
                    // Blocks beyond the number of labels get an empty language instead of failing.
                    val lang = langSelect.getOrNull(i++)?.text().orEmpty()
                    val servers = embed.select("li#servers")
                    for (server in servers) {
                        val serverName = server.selectFirst("span.serverx").text()

                        // Only servers named Fembed, PlaySTP or UqLoad are followed in this
                        // layout.
                        if (Regex("Fembed|PlaySTP|UqLoad").containsMatchIn(serverName)) {
                            // The link is the first single-quoted text in the onclick attribute; a
                            // leading "/" marks it as relative to the embed host.
                            var url = server.attr("onclick").findGroup("'([^']+)'", 1)

                            if (url.startsWith("/")) url = "$baseUrl$url"

                            // A "/playerdir/" link is rewritten to "/playdir/" plus the part
                            // before any "&" or "?". For example "/playerdir/abc?x=1" becomes
                            // baseUrl + "/playdir/abc". That url is then requested with the
                            // original link as referer.
                            if (url.contains("/playerdir/")) {
                                val fixedUrl =
                                    "$baseUrl/playdir/" + url.findGroup("\\/playerdir\\/([^&?]+)", 1)
                                // The request is executed and the url of the final request after
                                // redirects is emitted, not the rewritten one.
                                val request = Pelisgratishd.api().get(fixedUrl, url)
                                        .execute().raw().request.url.toUrl().toString()

                                emitter.onNext(
                                    listOf(
                                        LinkPlay(
                                            request,
                                            "[" + getSource().animeSourceCode + "][" + request.host() + "]",
                                            language = lang,
                                            isGrouped = true
                                        )
                                    )
                                )
                            } else {
                                Logger.debug("PELISGRATISHD", url!!)
                                // Other links carry an h parameter. It is posted as a form to
                                // r.php on the link's own host, and the url the request ends on is
                                // emitted.
                                val hash = url.findGroup("h=([^&]+)", 1)
                                val query = transformRequest("h=$hash")
                                val inhouseUrl = url.regexBaseUrl() + "/r.php"
                                val request = Pelisgratishd.api().submit(inhouseUrl, query)
                                        .execute().raw().request.url.toUrl().toString()

                                emitter.onNext(
                                    listOf(
                                        LinkPlay(
                                            request,
                                            "[" + getSource().animeSourceCode + "][" + request.host() + "]",
                                            language = lang,
                                            isGrouped = true
                                        )
                                    )
                                )
                            }
                        }
                    }
                }
            }

            // Second layout: anchors with data-embed. Only Fembed and PlaySTP are followed here.
            val servers = document.select("a#servers")
            for (server in servers) {
                val realName = server.selectFirst("span.serverx").text()
                if (Regex("Fembed|PlaySTP").containsMatchIn(realName)) {
                    val hash = server.attr("data-embed")
                    val realUrl = baseUrl + "/edge-data/"
                    // Posting streaming=hash to /edge-data/ returns a path that is appended to the
                    // embed host to reach the player page.
                    val query = transformRequest("streaming=$hash")
                    val fixedHash = (
                        Pelisgratishd.api().submit(realUrl, query)
                    ).readBody()
                    val realPlayerPre = baseUrl + fixedHash
                    val realPlayerHTML = (
                        Pelisgratishd.api().get(realPlayerPre, name)
                    ).readBody()
                    // If the player page has an iframe, its src is the link. Otherwise a
                    // location.href redirect is followed and the iframe of that page is used.
                    val video = Jsoup.parse(realPlayerHTML).selectFirst("iframe")
                    if (video != null) {
                        val realPlayer = video.attr("src")

                        emitter.onNext(
                            listOf(
                                LinkPlay(
                                    realPlayer,
                                    "[" + getSource().animeSourceCode + "][" + realPlayer.host() + "]",
                                    isGrouped = true
                                )
                            )
                        )
                    } else {
                        val src = realPlayerHTML.findGroup(
                            "location.href\\s=\\s\"([^\"]+)",
                            1
                        )

                        // No redirect found means this server emits nothing.
                        if (!src.isEmpty()) {
                            val site = (
                                Pelisgratishd.api().fetch("$baseUrl$src")
                            ).readBody()
                            val doc = Jsoup.parse(site)
                            val realSite = doc.selectFirst("iframe").attr("src")

                            emitter.onNext(
                                listOf(
                                    LinkPlay(
                                        realSite,
                                        "[" + getSource().animeSourceCode + "][" + realSite.host() + "]",
                                        isGrouped = true
                                    )
                                )
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    /**
     * Genre tracks are loaded lazily, once per subscription.
     */
    override fun loadTracks(): Observable<List<TrackItem>> {
        return Observable.create { e: ObservableEmitter<List<TrackItem>> ->
            loadCategories(
                this, e
            )
        }
    }

    /**
     * Fills the given anime in place and returns the same object. If parsing fails midway, fields
     * set before the failure are kept and the rest keep their earlier values.
     */
    override fun getAnimeDetails(anime: Anime): Anime {
        try {
            val elements = Jsoup.parse(
                (
                    Pelisgratishd.api().get(
                        anime.url
                    )
                ).readBody()
            )
            anime.description = elements.selectFirst("div.sinopsisIn").text()
            // Only movies read a runtime; series get an empty duration.
            anime.duration = if (anime.isMovie) elements.selectFirst("span.runtime").text() else ""
            val categories = ArrayList<Category>()
            for (element in elements.select("div.genrslist").select("a")) {
                val tagUrl = element.attr("href")
                val tag = element.text()
                categories.add(
                    Category(
                        tagUrl, tag, ColorUtil.categoryColor(), getSource()
                    )
                )
            }
            anime.categories = categories
            val episodes: MutableList<Episode> = ArrayList<Episode>()
            if (anime.isMovie) {
                // A movie gets one episode pointing at its own page, so emitEpisodeLinks can load
                // the same url as the player page.
                episodes.add(Episode(anime.url, ""))
            } else {
                // The inner catch keeps episodes parsed before a bad entry and still stores them
                // on the anime.
                try {
                    val epSelect = elements.select("ul.episodios").select("li")
                    for (chapter in epSelect) {
                        val name = chapter.selectFirst("div.numerando").text()
                        val link = chapter.selectFirst("a").attr("href")
                        // The pair is read from text like "2 - 10", giving season 2 and episode 10
                        // with "10" as the episode label. Entries without such a range are
                        // skipped.
                        val end = name.findGroup("(\\d+)\\s?-\\s?(\\d+)", 2)
                        val row = name.findGroup("(\\d+)\\s?-\\s?(\\d+)", 1)
                        if (!end.isEmpty() && !row.isEmpty()) {
                            val epEnd = end.toInt()
                            val epStart = row.toInt()
                            episodes.add(Episode(link, end, season = epStart, number = epEnd))
                        }
                    }
                } catch (e: Exception) {
                    Logger.error(e)
                }
            }
            anime.episodes = episodes
        } catch (e: Exception) {
            Logger.error(e)
        }
        return anime
    }

    companion object {

        /**
         * Always emits exactly one list and then completes. On any failure the list holds the
         * genres read so far, possibly none.
         */
        private fun loadCategories(
            loader: PelisgratishdLoader, emitter: ObservableEmitter<List<TrackItem>>
        ) {
            val categories = ArrayList<TrackItem>()
            try {
                val body = (
                    Pelisgratishd.api().get(
                        Pelisgratishd.baseUrl()
                    )
                ).readBody()
                // Only menu links whose href contains "/genero/" become categories.
                val genres = Jsoup.parse(body).select("li.menu-item").select("a[href~=/genero/]")
                for (element in genres) {
                    val link = element.attr("href")
                    val title = element.text()
                    val category =
                        Category(link, title, ColorUtil.categoryColor(), loader.getSource())

                    categories.add(TrackItem(category))
                }
            } catch (e: Exception) {
                Logger.error(e)
            }
            emitter.onNext(categories)
            emitter.onComplete()
        }

        /**
         * Related titles come from the anime's own category page, with the anime url as referer.
         * With no category, or on failure, an empty or partial list is emitted before completing.
         */
        private fun loadAnimesInCategory(
            anime: Anime, emitter: ObservableEmitter<List<Anime>>
        ) {
            val animes = ArrayList<Anime>()
            try {
                anime.category?.let {
                    val body = (
                        Pelisgratishd.api().get(
                            it.url, anime.url
                        )
                    ).readBody()

                    animes.addAll(CategoryParser.parseAnimes(body))
                }
            } catch (e: Exception) {
                Logger.error(e)
            }
            emitter.onNext(animes)
            emitter.onComplete()
        }
    }
}
