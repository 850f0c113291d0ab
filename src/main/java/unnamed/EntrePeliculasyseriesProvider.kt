package unnamed

import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Category
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.LinkPlay

class EntrePeliculasyseriesProvider : AnimeLoader() {

    override val source: AnimeSource
        get() = AnimeSource.ENTREPELICULASYSERIES

    override fun loadTracks(): u91<List<TrackItem>> {
        return u91.d { emitter -> loadCategories(this, emitter) }
    }

    /**
     * Search failures are logged and give an empty list instead of propagating.
     */
    override fun searchSync(keyword: String, imdbId: String): MutableList<Anime> {
        val animes = mutableListOf<Anime>()
        try {
            val res = api.search(keyword.lowercase())
            animes.addAll(parseMovieGrid(parseBody(res)))
        } catch (e: Exception) {
            logError(e)
        }
        return animes
    }

    /**
     * This returns the same object, filled in as far as parsing got; fields set before an
     * exception stay set.
     */
    override fun getAnimeDetails(anime: Anime): Anime? {
        try {
            var url = anime.url
            val res = api.pageSync(url)
            val doc = parse(parseBody(res))
            val descElement = doc.a1("div.Description")
            val descInfoElement = doc.a1("p.text-content")
            val descInfo = descInfoElement.text()
            val year = descInfo.findMatch("\\d{4}")
            anime.year = year
            val categories = mutableListOf<Category>()
            for (link in descInfoElement.select("a")) {
                val catUrl = link.g("href")
                val catTitle = link.text()
                val catColor = CategoryColors.pick()
                val category = Category(catUrl, catTitle, catColor, source)
                categories.add(category)
            }
            anime.categories = categories
            descInfoElement.P()
            val desc = descElement.select("p.text-content").text()
            anime.description = desc
            val episodes = mutableListOf<Episode>()
            // Movies store each server link as an episode carrying its language, while series
            // store episode page URLs that emitEpisodeLinks resolves later.
            if (anime.isMovie) {
                for (langOpt in doc.select("div.option-lang")) {
                    Logger2.log("ENTRE", langOpt.toString())
                    val lang = langOpt.select("div#lang-serv").text()
                    for (optLi in langOpt.select("li")) {
                        val optUrl = optLi.g("data-link")
                        episodes.add(Episode(optUrl, "", lang =lang))
                    }
                }
            }else{
                val epsElement = doc.select("ul.all-episodes")
                for (a in epsElement.select("a")) {
                    // This reassigns url, so from here on it holds the episode link rather than
                    // the show page.
                    url = a.g("href")
                    val title = a.a1("h2.Title").text()
                    // A title like "2x05" gives season 2 and episode 5, with leading zeros
                    // dropped; titles without this form add no episode.
                    val seasonNum = title.findGroup("0?([1-9]\\d*)x0?([1-9]\\d*)", 1)
                    val epNumber = title.findGroup("0?([1-9]\\d*)x0?([1-9]\\d*)", 2)
                    if (!seasonNum.isNullOrEmpty() && !epNumber.isNullOrEmpty()) {
                        val number = epNumber.toInt()
                        val season: Int? = seasonNum.toInt()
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

    override fun fetchEpisodes(
        anime: Anime,
        seasonNum: Int
    ): MutableList<Episode>? {
        // This ignores seasonNum and returns whatever getAnimeDetails stored, covering every
        // season.
        return anime.episodes
    }

    override fun emitEpisodeLinks(
        episode: Episode,
        anime: Anime,
        emitter: v91<MutableList<LinkPlay>>
    ) {
        try {
            if (anime.isMovie) {
                resolveLinkPlay(episode.url, anime.url, episode.lang, emitter)
            } else {
                val res = api.pageSync(episode.url, anime.url)
                val doc = parse(parseBody(res))
                for (langOpt in doc.select("div.option-lang")) {
                    val lang = langOpt.select("div#lang-serv").text()
                    for (optLi in langOpt.select("li")) {
                        val url = optLi.g("data-link")
                        // Each server link is resolved and emitted on its own, so one failing link
                        // does not stop the rest.
                        resolveLinkPlay(url, episode.url, lang, emitter)
                    }
                }
            }
        } catch (e: Exception) {
            logError(e)
        }
    }

    override fun fetchRelated(anime: Anime): u91<MutableList<Anime>>? {
        return u91.d { emitter ->
            loadCategoryAnimes(
                anime,
                emitter
            )
        }
    }

    fun resolveLinkPlay(url: String, referer: String?, lang: String?, emitter: v91<MutableList<LinkPlay>>) {
        try {
            // Only the h query value is kept and posted to r.php on the link's own host; a link
            // without h= throws, is logged and emits nothing.
            val encryptedUrl = ("h=" + url.findGroup("h=([^&]+)", 1)).toHttpUrl()
            val baseUrl = url.extractBase()
            val ajaxUrl = "${baseUrl}/r.php"

            // The final request URL of the r.php call is the resolved link
            val res2 = api.postAdminAjax(ajaxUrl, encryptedUrl, url).execute()
            // This is the URL of the request that produced the final response, so redirects
            // followed by the client show up here.
            val url2 = res2.raw().request.url.toUrl().toString()
            val server = "[${source.animeSourceCode}][${url2.domain()}]"
            val linkPlay = LinkPlay(
                url2,
                server,
                isExtractor = true,
                lang = lang
            )
            emitter.onNext(mutableListOf(linkPlay))
        } catch (e: Exception) {
            logError(e)
        }
    }

    private val api: EntrePeliculasyseriesApiProvider.EntrePeliculasyseriesApi
        get() = EntrePeliculasyseriesApiProvider.api

    companion object {
        internal fun loadCategories(
            animeLoader: EntrePeliculasyseriesProvider,
            emitter: v91<List<TrackItem>>
        ) {
            val trackItems = mutableListOf<TrackItem>()
            try {
                val api = EntrePeliculasyseriesApiProvider.api

                val res = api.pageSync(EntrePeliculasyseriesApiProvider.baseUrl)
                val doc = parse(parseBody(res))

                // Add "Movies" category header
                trackItems.add(TrackItem(true, "Pelicula"))

                for (link in doc.select("li.AAIco-movie").select("a")) {
                    val url = link.g("href")
                    val label = link.text()
                    val color = CategoryColors.pick()
                    val category = Category(url, label, color, animeLoader.source)
                    trackItems.add(TrackItem(category))
                }

                trackItems.add(TrackItem(true, "Serie"))

                for (link in doc.select("li.AAIco-tv").select("a")) {
                    val url = link.g("href")
                    val label = link.text()
                    val color = CategoryColors.pick()
                    val category = Category(url, label, color, animeLoader.source)
                    trackItems.add(TrackItem(category))
                }
            } catch (e: Exception) {
                logError(e)
            }
            // This emits even after a failure, so subscribers get whatever was parsed so far,
            // possibly nothing, and the stream always completes.
            emitter.onNext(trackItems)
            emitter.onComplete()
        }

        internal fun loadCategoryAnimes(anime: Anime, emitter: v91<MutableList<Anime>>) {
            try {
                val url = anime.category?.url
                // Without a category URL nothing is emitted, and the stream just completes.
                if (url != null) {
                    val res = EntrePeliculasyseriesApiProvider.api.pageSync(url, anime.url)
                    val animes = parseMovieList(parseBody(res))
                    emitter.onNext(animes)
                }
            } catch (e: Exception) {
                logError(e)
            }
            emitter.onComplete()
        }
    }
}
