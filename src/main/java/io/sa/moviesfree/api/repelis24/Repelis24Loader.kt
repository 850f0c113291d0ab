/*
 * Scrapes a movie and series site into the app's loader model. searchSync queries the site's
 * search with a nonce read from the base page and maps each JSON entry to an Anime. fetchEpisodes
 * turns a series page's episode list into Episodes, while a movie becomes one Episode on its own
 * URL. emitEpisodeLinks posts each player option to the site's ajax endpoint, splits the returned
 * player page by language, and has resolveServers follow each Fembed or PlaySTP server to a final
 * embed URL. Links go to the emitter one at a time as one-item lists, and scraping errors are
 * logged and caught, so a broken page gives fewer results rather than an error.
 */
package io.sa.moviesfree.api.repelis24

import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.LinkPlay
import java.util.Locale
import org.json.JSONObject
import org.jsoup.nodes.Element
import unnamed.AnimeLoader
import io.reactivex.ObservableEmitter
import org.jsoup.Jsoup
import unnamed.Logger
import unnamed.Repelis24
import unnamed.findGroup
import unnamed.host
import unnamed.regexBaseUrl
import unnamed.readBody
import unnamed.transformRequest

/**
 * The only state is the lazily cached nonce, which all searches on the same instance share once it
 * has been read.
 */
class Repelis24Loader : AnimeLoader() {
    /**
     * Reads the episode page with the anime page as referer. It hands each player option's post
     * id, type and number to loadPlayerOptions in page order. An error ends the walk but keeps
     * links already emitted.
     */
    override fun emitEpisodeLinks(
        episode: Episode,
        anime: Anime,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try {
            val html = Repelis24.instance.getPage(episode.url, anime.url).readBody()
            val document = Jsoup.parse(html)
            for (option in document.select("li.dooplay_player_option")) {
                val typ = option.attr("data-type")
                val post = option.attr("data-post")
                val nume = option.attr("data-nume")
                // Options whose data-nume contains "trailer" are skipped, so a trailer player
                // never yields links.
                if (!nume.contains("trailer")) {
                    loadPlayerOptions(post, typ, nume, episode.url, emitter)
                }
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    // Search nonce scraped from the site's base page. A failed read throws to the search, and
    // lazy keeps no value, so the next search reads it again.
    val nonce: String by lazy {
        try {
            val response = Repelis24.instance.getPage(Repelis24.baseUrl).readBody()
            response.findGroup("nonce\":\"([^\"]+)", 1)
        } catch (e: Exception) {
            Logger.error(e)
            throw e
        }
    }

    override fun getSource() = AnimeSource.REPELIS24

    /**
     * No extra page is read: the given Anime is returned unchanged.
     */
    override fun getAnimeDetails(anime: Anime) = anime

    /**
     * Movies need no request: one Episode points at the movie's own URL with an empty name. For
     * series, each li under ul.episodios whose numbering matches is added in page order, and
     * entries without a match are skipped.
     */
    override fun fetchEpisodes(anime: Anime, page: Int): List<Episode> {
        val episodes = ArrayList<Episode>()
        if (anime.isMovie) {
            episodes.add(Episode(anime.url, ""))
        } else {
            try {
                val document = Jsoup.parse(Repelis24.instance.getPage(anime.url).readBody())
                val elements = document.select("ul.episodios").select("li")
                elements.forEach { element ->
                    val numerando =
                        element.selectFirst("div.numerando").text()
                    val url = element.selectFirst("a").attr("href")
                    // "1 - 5" is season 1 (name), episode 5 (numbers). A digit run too long for Int
                    // makes toInt() throw, which ends the whole list at the catch below.
                    val numbers = numerando.findGroup("(\\d+)\\s?-\\s?(\\d+)", 2)
                    val name = numerando.findGroup("(\\d+)\\s?-\\s?(\\d+)", 1)
                    if (numbers.isNotEmpty() && name.isNotEmpty()) {
                        episodes.add(
                            Episode(
                                url,
                                numbers,
                                number = numbers.toInt(),
                                season = name.toInt()
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                Logger.error(e)
            }
        }
        // The catch sits outside the loop, so an error keeps the episodes added before it and
        // returns a partial list.
        return episodes
    }

    override fun searchSync(keyword: String, imdbId: String): List<Anime> {
        val result = ArrayList<Anime>()
        try {
            val body =
                Repelis24.instance.search(keyword.lowercase(Locale.ROOT), nonce).readBody()
            val data = JSONObject(body)

            // Each value of the response object is one result entry. Keys are only used to reach
            // the values, so result order follows the object's key iteration.
            data.keys().forEach { key ->
                val show = data.getJSONObject(key)
                // Removes a parenthesised part, e.g. "Dune (2021)" becomes "Dune". The pattern is
                // greedy, so "A (x) B (y)" loses everything from the first "(" to the last ")".
                val title = show.getString("title").replace(Regex("\\(.+\\)"), "").trim()
                val link = show.getString("url")
                // A URL containing "serie" marks a series and anything else a movie. This flag
                // decides whether fetchEpisodes reads an episode list or returns one Episode.
                val isSerie = link.contains("serie")
                val year = show.getJSONObject("extra").getString("date")
                result.add(
                    Anime(link, title, "", !isSerie, "", releaseDate = year, source = getSource())
                )
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
        return result
    }

    /**
     * Posts the doo_player_ajax form for one option with the episode URL as referer. It takes the
     * iframe src from the answer and reads that player page with the same referer.
     */
    fun loadPlayerOptions(
        postId: String,
        type: String,
        nume: String,
        referer: String,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try {
            val form =
                transformRequest("action=doo_player_ajax&post=$postId&nume=$nume&type=$type")
            val playerPage =
                Repelis24.instance.postAjax(form, referer).readBody()
            // The .+ is greedy, so if one line holds several src=' after an <iframe, the last one
            // on that line is taken.
            val playerUrl = playerPage.findGroup("<iframe.+src='([^']+)", 1)


            // Kept so that relative server paths found in the player page can be made absolute in
            // resolveServers.
            val baseurl2 = playerUrl.regexBaseUrl()

            val response = Repelis24.instance.getPage(playerUrl, referer).readBody()
            val document = Jsoup.parse(response)


            val languages =
                document.select("div.SelectLangDisp").select("li.select")

            // Each li.select language entry picks its player block through the number in its
            // onclick, e.g. 2 selects div.Player2. The entry's text becomes the language of every
            // link from that block.
            languages.forEach { type ->
                val dataOnClick = type.attr("onclick")
                val playerNum = dataOnClick.findGroup("\\d+")
                val typeDubb = type.text()
                val element = document.selectFirst("div.Player$playerNum")
                resolveServers(element, baseurl2, typeDubb, playerUrl, emitter)
            }


        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    /**
     * Handles two server layouts inside one language block: li#servers entries carry the embed in
     * onclick, and a#servers entries carry it in data-embed. Only servers whose name contains
     * Fembed or PlaySTP are followed. One try wraps both loops, so a failing server ends the rest
     * of the block.
     */
    fun resolveServers(
        element: Element,
        baseurl: String,
        dubb: String,
        referer: String,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try {
            element.select("li#servers").forEach { servers ->
                val serverName = servers.selectFirst("span.serverx").text()
                if (serverName.contains("Fembed|PlaySTP".toRegex())) {
                    val dataEmbed = servers.attr("onclick").findGroup("'([^']+)'", 1)
                    // Embeds starting with "/" get the player base prepended, e.g.
                    // "/playerdir/abc" becomes base + "/playerdir/abc"; absolute URLs are kept.
                    val finalUrl = if (dataEmbed.startsWith("/")) baseurl + dataEmbed else dataEmbed
                    if (finalUrl.contains("/playerdir/")) {
                        // The id after /playerdir/, up to the first & or ?, is moved under
                        // /playdir/, e.g. ".../playerdir/abc?x=1" gives base + "/playdir/abc".
                        val obj =
                            baseurl + "/playdir/" + finalUrl.findGroup(
                                "\\/playerdir\\/([^&?]+)",
                                1
                            )
                        val response =
                            Repelis24.instance.getPage(obj, finalUrl).execute()
                        // After redirects, the raw response's request holds the URL actually
                        // reached, which may differ from obj.
                        val lastpath = response.raw().request.url.toUrl().toString()
                        // Still being on /playdir/ means there was no redirect away, so the page
                        // itself is parsed for its iframe. Otherwise the redirect target is
                        // emitted as the link.
                        if (lastpath.contains("/playdir/")) {
                            val html = response.body()!!.string()
                            val documentPage = Jsoup.parse(html)
                            val embedIframe =
                                documentPage.selectFirst("iframe").attr("src")
                            emitter.onNext(
                                listOf(
                                    LinkPlay(
                                        embedIframe,
                                        "[${getSource().animeSourceCode}][${host(embedIframe)}]",
                                        language = dubb,
                                        isGooglePlayer = true
                                    )
                                )
                            )
                        } else {
                            emitter.onNext(
                                listOf(
                                    LinkPlay(
                                        lastpath,
                                        "[${getSource().animeSourceCode}][${host(lastpath)}]",
                                        language = dubb,
                                        isGooglePlayer = true
                                    )
                                )
                            )
                        }
                    } else {
                        // For non-playerdir embeds, the h= value is posted to r.php on the embed's
                        // own host. The URL reached after redirects is emitted as the link.
                        Logger.debug("PELISGRATISHD", finalUrl)
                        val obj = finalUrl.regexBaseUrl() + "/r.php"
                        val form = transformRequest("h=" + finalUrl.findGroup("h=([^&]+)", 1))
                        val lastpath = Repelis24.instance.post(obj, form)
                            .execute().raw().request.url.toUrl().toString()
                        emitter.onNext(
                            listOf(
                                LinkPlay(
                                    lastpath,
                                    "[${getSource().animeSourceCode}][${host(lastpath)}]",
                                    language = dubb,
                                    isGooglePlayer = true
                                )
                            )
                        )
                    }
                }
            }

            element.select("a#servers").forEach { servers ->
                val serverName = servers.selectFirst("span.serverx").text()
                if (serverName.contains("Fembed|PlaySTP".toRegex())) {
                    // The embed token is posted to the player's /edge-data/ endpoint. Its body is
                    // a path that, joined to the base, gives the page that holds the iframe.
                    val dataEmbed = servers.attr("data-embed")
                    val obj =
                        "$baseurl/edge-data/"
                    val form = transformRequest("streaming=$dataEmbed")
                    val endpointForText =
                        baseurl + Repelis24.instance.post(
                            obj,
                            form
                        )
                            .readBody()


                    val responseText =
                        Repelis24.instance.getPage(endpointForText, referer).readBody()

                    var embedPage: String
                    val document = Jsoup.parse(responseText)
                    val iframe = document.selectFirst("iframe")
                    // If that page has an iframe, its src is the link. Otherwise a location.href
                    // redirect in the page's script is followed once, and if neither exists
                    // nothing is emitted for this server.
                    if (iframe != null) {
                        embedPage = iframe.attr("src")
                        emitter.onNext(
                            listOf(
                                LinkPlay(
                                    embedPage,
                                    "[${getSource().animeSourceCode}][${host(embedPage)}]",
                                    language = dubb,
                                    isGooglePlayer = true
                                )
                            )
                        )
                    } else {
                        val redirectValue =
                            responseText.findGroup("location.href\\s=\\s\"([^\"]+)", 1)

                        if (redirectValue.isNotEmpty()) {
                            val finalUrl = baseurl + redirectValue
                            val redirectIframe = Jsoup.parse(
                                Repelis24.instance.get(finalUrl).readBody()
                            ).selectFirst("iframe")
                            embedPage = redirectIframe.attr("src")
                            emitter.onNext(
                                listOf(
                                    LinkPlay(
                                        embedPage,
                                        "[${getSource().animeSourceCode}][${host(embedPage)}]",
                                        language = dubb,
                                        isGooglePlayer = true
                                    )
                                )
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Links emitted before the error stay with the subscriber; only the remaining servers
            // of this block are lost.
            Logger.error(e)
        }
    }


}
