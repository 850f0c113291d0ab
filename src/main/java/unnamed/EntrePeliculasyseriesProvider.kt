/*
 * Scrapes one movie and series site with Jsoup to build category tracks, search results, title
 * details and playable links. getAnimeDetails fills the Anime in place with year, categories,
 * description and episodes, and fetchEpisodes only hands back that stored list. For a movie each
 * episode already holds a player link, while for a series each episode page is fetched to find its
 * player links. Every player link goes through resolveLinkPlay, which posts to r.php and keeps the
 * URL that the request finally reached. Errors are logged and swallowed, so callers get partial or
 * empty results rather than exceptions.
 */
package unnamed

import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Category
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.LinkPlay

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import org.jsoup.Jsoup
class EntrePeliculasyseriesProvider : AnimeLoader() {

    /**
     * Tags every Category and server label made here.
     */
    override fun getSource() = AnimeSource.ENTREPELICULASYSERIES

    /**
     * Nothing is fetched until subscription, and loadCategories then emits one list and completes.
     */
    override fun loadTracks(): Observable<List<TrackItem>> {
        return Observable.create { emitter -> loadCategories(this, emitter) }
    }

    /**
     * On any failure the error is logged and an empty list comes back rather than an exception.
     */
    override fun searchSync(keyword: String, imdbId: String): MutableList<Anime> {
        val animes = mutableListOf<Anime>()
        try {
            val res = api.search(keyword.lowercase())
            animes.addAll(MovieParser.parseMovieGrid(res.readBody()))
        } catch (e: Exception) {
            logError(e)
        }
        return animes
    }

    /**
     * Mutates and returns the same Anime; if a step throws, fields set before it keep their new
     * values and later ones stay untouched.
     */
    override fun getAnimeDetails(anime: Anime): Anime {
        try {
            var url = anime.url
            val res = api.pageSync(url)
            val doc = Jsoup.parse(res.readBody())
            val descElement = doc.selectFirst("div.Description")
            // Jsoup returns null when nothing matches, so a page without this paragraph throws on
            // text() and ends in the outer catch.
            val descInfoElement = doc.selectFirst("p.text-content")
            val descInfo = descInfoElement.text()
            // The release year is the four-digit run found in the info paragraph text.
            val year = descInfo.findGroup("\\d{4}")
            anime.releaseDate = year
            val categories = mutableListOf<Category>()
            // Each link in the info paragraph becomes a Category with a colour from ColorUtil.
            for (link in descInfoElement.select("a")) {
                val catUrl = link.attr("href")
                val catTitle = link.text()
                val catColor = ColorUtil.categoryColor()
                val category = Category(catUrl, catTitle, catColor, getSource())
                categories.add(category)
            }
            anime.categories = categories
            // Removing the info paragraph first keeps its year and category text out of the
            // description, if it sits inside div.Description.
            descInfoElement.remove()
            val desc = descElement.select("p.text-content").text()
            anime.description = desc
            val episodes = mutableListOf<Episode>()
            if (anime.isMovie) {
                // Movies: each server entry becomes an Episode with an empty number, whose URL is
                // the player link and whose language comes from its option block.
                for (langOpt in doc.select("div.option-lang")) {
                    Logger.debug("ENTRE", langOpt.toString())
                    val lang = langOpt.select("div#lang-serv").text()
                    for (optLi in langOpt.select("li")) {
                        val optUrl = optLi.attr("data-link")
                        episodes.add(Episode(optUrl, "", lang =lang))
                    }
                }
            }else{
                // Series: each anchor in the episode list is one episode page.
                val epsElement = doc.select("ul.all-episodes")
                for (a in epsElement.select("a")) {
                    url = a.attr("href")
                    val title = a.selectFirst("h2.Title").text()
                    // Leading zeros are dropped, so a title with "1x05" gives season "1" and
                    // episode "5", and "2x10" gives "2" and "10".
                    val seasonNum = title.findGroup("0?([1-9]\\d*)x0?([1-9]\\d*)", 1)
                    val epNumber = title.findGroup("0?([1-9]\\d*)x0?([1-9]\\d*)", 2)
                    // Titles without a season-by-episode pattern are skipped.
                    if (!seasonNum.isNullOrEmpty() && !epNumber.isNullOrEmpty()) {
                        val number = epNumber.toInt()
                        val season = seasonNum.toInt()
                        episodes.add(Episode(url, epNumber, season = season, number = number))
                    }
                }
            }
            anime.episodes = episodes
        } catch (e: Exception) {
            logError(e)
        }
        return anime
    }

    /**
     * Returns the list stored by getAnimeDetails, so that call must come first.
     */
    override fun fetchEpisodes(
        anime: Anime,
        seasonNum: Int
    ): List<Episode> {
        return anime.episodes
    }

    /**
     * Emits one single-item list per resolved link and never calls onComplete itself.
     */
    override fun emitEpisodeLinks(
        episode: Episode,
        anime: Anime,
        emitter: ObservableEmitter<List<LinkPlay>>
    ) {
        try {
            // A movie episode URL is already a player link, so no page fetch is needed.
            if (anime.isMovie) {
                resolveLinkPlay(episode.url, anime.url, episode.lang, emitter)
            } else {
                // The title page is sent as Referer, and every option on the episode page is
                // resolved on its own.
                val res = api.pageSync(episode.url, anime.url)
                val doc = Jsoup.parse(res.readBody())
                for (langOpt in doc.select("div.option-lang")) {
                    val lang = langOpt.select("div#lang-serv").text()
                    for (optLi in langOpt.select("li")) {
                        val url = optLi.attr("data-link")
                        resolveLinkPlay(url, episode.url, lang, emitter)
                    }
                }
            }
        } catch (e: Exception) {
            logError(e)
        }
    }

    /**
     * Emits the titles on the anime's category page, or just completes when there is no category.
     */
    override fun fetchRelated(anime: Anime): Observable<List<Anime>> {
        return Observable.create { emitter ->
            loadCategoryAnimes(
                anime,
                emitter
            )
        }
    }

    fun resolveLinkPlay(url: String, referer: String?, lang: String?, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            // Only the h query value is kept and posted to r.php on the link's own host; a link
            // without h= posts an empty h.
            val encryptedUrl = transformRequest("h=" + url.findGroup("h=([^&]+)", 1))
            val baseUrl = url.regexBaseUrl()
            val ajaxUrl = "${baseUrl}/r.php"

            // The final request URL of the r.php call is the resolved link
            val res2 = api.postAdminAjax(ajaxUrl, encryptedUrl, url).execute()
            val url2 = res2.raw().request.url.toUrl().toString()
            // The label joins the source code with the host of the resolved URL, as in
            // "[code][host]".
            val server = "[${getSource().animeSourceCode}][${url2.host()}]"
            val linkPlay = LinkPlay(
                url2,
                server,
                isExtractor = true,
                language = lang
            )
            // A failing link is only logged, so the other links of the same episode are still
            // tried.
            emitter.onNext(mutableListOf(linkPlay))
        } catch (e: Exception) {
            logError(e)
        }
    }

    /**
     * Reads the provider's shared instance on each access.
     */
    private val api: EntrePeliculasyseriesApiProvider.EntrePeliculasyseriesApi
        get() = EntrePeliculasyseriesApiProvider.api

    companion object {
        /**
         * Emits exactly one list and then completes, even after a failure, holding whatever was
         * built before the error.
         */
        internal fun loadCategories(
            animeLoader: EntrePeliculasyseriesProvider,
            emitter: ObservableEmitter<List<TrackItem>>
        ) {
            val trackItems = mutableListOf<TrackItem>()
            try {
                val api = EntrePeliculasyseriesApiProvider.api

                val res = api.pageSync(EntrePeliculasyseriesApiProvider.baseUrl)
                val doc = Jsoup.parse(res.readBody())

                // Add "Movies" category header
                trackItems.add(TrackItem(true, "Pelicula"))

                // Movie categories sit under li.AAIco-movie and series ones under li.AAIco-tv,
                // each behind its own header item.
                for (link in doc.select("li.AAIco-movie").select("a")) {
                    val url = link.attr("href")
                    val label = link.text()
                    val color = ColorUtil.categoryColor()
                    val category = Category(url, label, color, animeLoader.getSource())
                    trackItems.add(TrackItem(category))
                }

                trackItems.add(TrackItem(true, "Serie"))

                for (link in doc.select("li.AAIco-tv").select("a")) {
                    val url = link.attr("href")
                    val label = link.text()
                    val color = ColorUtil.categoryColor()
                    val category = Category(url, label, color, animeLoader.getSource())
                    trackItems.add(TrackItem(category))
                }
            } catch (e: Exception) {
                logError(e)
            }
            emitter.onNext(trackItems)
            emitter.onComplete()
        }

        /**
         * The anime's own page is sent as Referer for the category request.
         */
        internal fun loadCategoryAnimes(anime: Anime, emitter: ObservableEmitter<List<Anime>>) {
            try {
                val url = anime.category?.url
                if (url != null) {
                    val res = EntrePeliculasyseriesApiProvider.api.pageSync(url, anime.url)
                    val animes = MovieParser.parseMovieList(res.readBody())
                    emitter.onNext(animes)
                }
            } catch (e: Exception) {
                logError(e)
            }
            // Completion happens even when the URL is missing or the request fails, so subscribers
            // are never left waiting.
            emitter.onComplete()
        }
    }
}
