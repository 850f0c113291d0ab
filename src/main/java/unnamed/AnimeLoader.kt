/*
 * Defines a base for per-site loaders that search a site, fetch episode lists and details, and
 * emit playable links through RxJava Observables, and a companion that builds loaders by source
 * and spreads link requests over them. getLinks either plays the anime's own episodes, when this
 * loader is its source, or searches by title and imdb id, picks a result with findMatchingAnime,
 * fetches that season and keeps the episodes whose number matches. loadAllLinks subscribes one
 * getLinks per chosen source on io threads and delivers each emitted list on the main thread to
 * handleLinks. handleLinks either hands the list to the callback or sends its first link to
 * dispatchLink, which picks an extractor by URL and records the URL in the shared loadedUrls list.
 */
package unnamed

import android.content.Context
import android.view.ViewGroup
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.api.cuevana.CuevanaLoader
import io.sa.moviesfree.api.pelisgratis.PelisgratisLoader
import io.sa.moviesfree.api.pelisgratishd.PelisgratishdLoader
import io.sa.moviesfree.api.pelishouse.PelishouseLoader
import io.sa.moviesfree.api.pelisplay.PelisplayLoader
import io.sa.moviesfree.api.providers.OkRu
import io.sa.moviesfree.api.providers.Rovideo
import io.sa.moviesfree.api.providers.ZippyShare
import io.sa.moviesfree.api.repelis24.Repelis24Loader
import io.sa.moviesfree.api.tmdb.TmdbLoader
import io.sa.moviesfree.api.verpelis.VerpelisLoader
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.LinkPlay
import io.sa.moviesfree.model.Video
import java.util.concurrent.TimeUnit

/**
 * Subclasses must supply fetchEpisodes, searchSync, getAnimeDetails and getSource; every other
 * hook has a default that returns nothing, emits nothing or does nothing.
 */
abstract class AnimeLoader {

    /**
     * Taken from the runtime class, so it holds the concrete subclass's simple name rather than
     * AnimeLoader.
     */
    val className = javaClass.simpleName

    open fun loadLinks(episode: Episode, animeRaw: Anime): List<LinkPlay> = emptyList()

    /**
     * Emits one list per episode and does not complete, so getLinks can hand a subscriber several
     * lists, empty ones included, before it calls onComplete itself.
     */
    open fun emitEpisodeLinks(episode: Episode, animeRaw: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        emitter.onNext(loadLinks(episode, animeRaw))
    }

    /**
     * Always asks for page 0; an exception thrown by fetchEpisodes inside create reaches the
     * subscriber as onError.
     */
    fun loadEpisodes(anime: Anime): Observable<List<Episode>> = Observable.create { emitter ->
        emitter.onNext(fetchEpisodes(anime, 0))
        emitter.onComplete()
    }

    /**
     * getLinks passes the wanted season number as page, so overrides receive a season there, not
     * only a page index.
     */
    abstract fun fetchEpisodes(anime: Anime, page: Int): List<Episode>

    /**
     * The default body never calls onNext or onComplete, so a subscriber waits indefinitely unless
     * a subclass overrides it.
     */
    open fun fetchRelated(anime: Anime): Observable<List<Anime>> = Observable.create {

    }

    open fun fetchVideos(anime: Anime): Observable<List<Video>> = Observable.create {

    }

    /**
     * Episodes are emitted in list order, one onNext each.
     */
    fun emitLinksForEpisodes(episodePlayList: List<Episode>, animeRaw: Anime, emitter: ObservableEmitter<List<LinkPlay>>) =
        episodePlayList.forEach { emitEpisodeLinks(it, animeRaw, emitter) }

    /**
     * Uses the default empty animeId, so only the keyword drives this search.
     */
    fun search(keyword: String): Observable<List<Anime>> = Observable.create { emitter ->
        emitter.onNext(searchSync(keyword))
        emitter.onComplete()
    }

    open fun loadAnime(): Observable<Anime> = Observable.create {

    }

    /**
     * Ends with onComplete after zero or more lists. Outside the own-source movie case,
     * episodeIndex must be a valid index into animeRaw.episodes, or the thrown exception becomes
     * onError.
     */
    fun getLinks(animeRaw: Anime, episodeIndex: Int): Observable<List<LinkPlay>> = Observable.create { emitter ->

        // This loader is the anime's own source
        if (getSource() == animeRaw.source) {
            // A movie plays every episode entry it has; a series keeps only the entries that match
            // the selected episode's season and number.
            val episodePlayList: List<Episode> = if (animeRaw.isMovie) animeRaw.episodes else
                filterEpisodes(animeRaw.episodes[episodeIndex], animeRaw.episodes)

            emitLinksForEpisodes(episodePlayList, animeRaw, emitter)
        } else {

            // Otherwise search this source for a matching title
            val searchAnimes = searchSync(getTitle(animeRaw, episodeIndex).lowercase(), animeRaw.imdbId ?: "")

            // Search results are lowercase-title queries with the imdb id, or an empty id when it
            // is null.
            val newAnime = findMatchingAnime(animeRaw, episodeIndex, searchAnimes)

            Logger.debug("Loader", newAnime.toString())

            if (newAnime != null) {
                // The raw episode's season is passed as the page argument of fetchEpisodes.
                var episodePlayList = fetchEpisodes(newAnime, animeRaw.episodes[episodeIndex].season)

                Logger.debug("Loader", episodePlayList.toString())

                if (episodePlayList.isNotEmpty()) {
                    // For a movie match every fetched entry is kept; for a series only entries
                    // matching the raw episode are kept.
                    if (!newAnime.isMovie) episodePlayList = filterEpisodes(animeRaw.episodes[episodeIndex], episodePlayList)

                    if (episodePlayList.isNotEmpty()) emitLinksForEpisodes(episodePlayList, newAnime, emitter)
                    else emitter.onNext(emptyList())
                } else emitter.onNext(emptyList())
            } else emitter.onNext(emptyList())
        }
        // Reached on every path that does not throw, so each source completes even when it found
        // nothing.
        emitter.onComplete()
    }

    /**
     * loadAllLinks delays this loader's emissions by this many milliseconds; 0 adds no delay.
     */
    open fun getTimeoutMillis(): Long = 0L

    /**
     * Keeps candidates with the same number whose season is 0 or equals the target's. Example:
     * target season 2 episode 3 keeps S0E3 and S2E3 but drops S1E3; a target in season 0 keeps
     * only season-0 candidates.
     */
    open fun filterEpisodes(episode: Episode, episodes: List<Episode>): List<Episode> {

        Logger.debug("findEpisode", episode.toString())
        val episodePlayList = mutableListOf<Episode>()

        Logger.debug("findEpisode", episodes.toString())

        episodes.forEach {
            if ((it.season == 0 || (it.season > 0 && it.season == episode.season)) && episode.number == it.number) episodePlayList.add(it)
        }
        return episodePlayList
    }

    /**
     * The default ignores episodeIndex; overrides may use it to build a per-episode title.
     */
    open fun getTitle(anime: Anime, episodeIndex: Int): String = anime.searchTitle

    /**
     * Walks the results in order and returns the first one accepted, or null. getAnimeDetails runs
     * only for candidates that pass the first check, so each of those may cost a detail request.
     */
    fun findMatchingAnime(animeRaw: Anime, episodeIndex: Int, searchAnimeList: List<Anime>): Anime? {
        searchAnimeList.forEach {
            when {
                // Both have a release date: the year has to match first
                it.releaseDate.isNotEmpty() && animeRaw.releaseDate.isNotEmpty() ->
                    if (matchesYear(animeRaw, episodeIndex, it)) {
                        // Details are fetched only after the years agree, and the id, title and
                        // movie-flag checks use the detailed record.
                        val newAnime = getAnimeDetails(it)
                        when {
                            // A matching external id (both titles have one) is accepted whatever the
                            // title or movie flag, but only after the year check has passed.
                            hasSameSourceId(animeRaw, newAnime) -> return newAnime
                            // A title match alone is not enough: the movie flag must agree too,
                            // otherwise the loop moves to the next result.
                            matchesTitle(animeRaw, episodeIndex, newAnime) -> {
                                if (animeRaw.isMovie == newAnime.isMovie) return newAnime
                                Logger.debug("Loader", animeRaw.isMovie.toString() + " " + newAnime.isMovie)
                            }
                            else -> Logger.debug("Loader", newAnime.title + " " + newAnime.originalTitle)
                        }
                    } else {
                        Logger.debug("Loader", animeRaw.releaseDate + " " + it.releaseDate)
                    }
                // Reached when either date is missing. Because matchesYear needs both dates, a raw
                // anime without a release date can never be returned here; a result lacking a date
                // can still pass if its details carry one.
                matchesTitle(animeRaw, episodeIndex, it) -> {
                    val newAnime = getAnimeDetails(it)
                    if (animeRaw.isMovie == newAnime.isMovie) {
                        if (matchesYear(animeRaw, episodeIndex, newAnime)) return newAnime
                        Logger.debug("Loader", animeRaw.releaseDate + " " + newAnime.releaseDate)
                    } else {
                        Logger.debug("Loader", animeRaw.isMovie.toString() + " " + newAnime.isMovie)
                    }
                }
                else -> {
                    Logger.debug("Loader", animeRaw.title + " " + it.title)
                }
            }
        }
        return null
    }

    /**
     * Case-insensitive equality on four title pairs, accepted on the first pair that matches;
     * episodeIndex is unused by the default.
     */
    open fun matchesTitle(rawAnime: Anime, episodeIndex: Int, anime: Anime): Boolean = when {

        rawAnime.title.lowercase() == anime.title.lowercase() -> true
        rawAnime.otherTitle.lowercase() == anime.originalTitle.lowercase() -> true
        rawAnime.originalTitle.lowercase() == anime.otherTitle.lowercase() -> true

        rawAnime.originalTitle.lowercase() == anime.originalTitle.lowercase() -> true
        else -> false
    }

    /**
     * The first id must be non-empty, and a null id on the second side fails the equality.
     */
    fun hasSameSourceId(anime: Anime, anime2: Anime): Boolean {
        return !anime.imdbId.isNullOrEmpty() && anime.imdbId == anime2.imdbId
    }

    /**
     * Compares only the first four characters of each date. Example: "2019-05-01" and "2019"
     * match, "2019-05-01" and "2018-12-31" do not. A non-empty date shorter than four characters
     * throws.
     */
    open fun matchesYear(rawAnime: Anime, episodeIndex: Int, anime: Anime): Boolean = rawAnime.releaseDate.isNotEmpty() &&
        anime.releaseDate.isNotEmpty() && (rawAnime.releaseDate.substring(0, 4) == anime.releaseDate.substring(0, 4))

    /**
     * Like the other defaults, emits nothing and never completes.
     */
    open fun loadTracks(): Observable<List<TrackItem>> = Observable.create {

    }

    /**
     * getLinks calls this with a lowercased title and the imdb id, or an empty id.
     */
    abstract fun searchSync(keyword: String, animeId: String = ""): List<Anime>

    abstract fun getAnimeDetails(anime: Anime): Anime

    fun loadAnimeInfo(anime: Anime): Observable<Anime> = Observable.create { emitter ->
        emitter.onNext(getAnimeDetails(anime))
        emitter.onComplete()
    }

    /**
     * getLinks compares this with animeRaw.source to decide whether to use the anime's own
     * episodes or search this site.
     */
    abstract fun getSource(): AnimeSource

    /**
     * attachAll calls this on each primary source's loader; the default ignores the parent.
     */
    open fun attachParent(parent: ViewGroup) {}

    companion object {

        /**
         * Shared by all loaders in the process and only ever grows; dispatchLink skips any URL
         * already in it. It is reached through handleLinks, which loadAllLinks runs on the main
         * thread.
         */
        val loadedUrls = ArrayList<String>()

        /**
         * Returns a new instance on every call. As a when expression without else, it must list
         * every AnimeSource value, so a new enum value needs a branch here.
         */
        fun createLoader(animeSource: AnimeSource): AnimeLoader = when (animeSource) {
            AnimeSource.ANIMEHAY -> AnimeHayLoader()
            AnimeSource.IMDB -> ImdbLoader()
            AnimeSource.THEMOVIEDB -> TmdbLoader()
            AnimeSource.PELISHOUSE -> PelishouseLoader()
            AnimeSource.PELISTGRATISHD -> PelisgratishdLoader()
            AnimeSource.PELISPLUSHD -> PelisplushdLoader()
            AnimeSource.PELISPLUS2 -> Pelisplus2Loader()
            AnimeSource.REPELIS24 -> Repelis24Loader()
            AnimeSource.MIRADETODO -> MiradetodoSource()
            AnimeSource.PELISGRATIS -> PelisgratisLoader()
            AnimeSource.GNULA -> GnulaLoader()
            AnimeSource.LOCOPELIS -> LocopelisLoader()
            AnimeSource.INKAPELIS -> InkapelisLoader()
            AnimeSource.ELITESTREAM -> EliteStreamSource()
            AnimeSource.PELICULAONLINEHD -> PeliculaOnlineHdProvider()
            AnimeSource.PELISPEDIA -> PelispediaLoader()
            AnimeSource.CINECALIDAD -> CinecalidadLoader()
            AnimeSource.ARTEMISMOVIE -> ArtemisMovieProvider()
            AnimeSource.MOVIEPRIME -> MoviePrimeLoader()
            AnimeSource.PELIS28 -> Pelis28Source()
            AnimeSource.PELISPLAY -> PelisplayLoader()
            AnimeSource.PELISFLIX -> PelisflixLoader()
            AnimeSource.VERPELIS -> VerpelisLoader()
            AnimeSource.CUEVANA -> CuevanaLoader()
            AnimeSource.PELISPLUSS -> PelisplussProvider()
            AnimeSource.PELISPLUS -> PelisplusLoader()
            AnimeSource.PELICULASFLIX -> PeliculasflixLoader()
            AnimeSource.SERIESFLIX -> SeriesflixLoader()
            AnimeSource.ENTREPELICULASYSERIES -> EntrePeliculasyseriesProvider()
        }

        /**
         * createLoader builds fresh instances, so the loaders given the parent here are not the
         * ones loadAllLinks creates later.
         */
        fun attachAll(parent: ViewGroup) = getPrimarySources().forEach { createLoader(it).attachParent(parent) }

        // Extra sources added for anything that is not a movie
        fun getFallbackSources(): List<AnimeSource> = emptyList()

        /**
         * After the own source, loadAllLinks starts requests in this order.
         */
        fun getPrimarySources(): List<AnimeSource> = listOf(
            AnimeSource.PELISHOUSE, AnimeSource.PELISTGRATISHD,
            AnimeSource.PELISPLUSHD, AnimeSource.PELISPLUS2,
            AnimeSource.REPELIS24, AnimeSource.MIRADETODO,
            AnimeSource.PELISGRATIS, AnimeSource.LOCOPELIS,
            AnimeSource.PELICULAONLINEHD, AnimeSource.PELISPEDIA,
            AnimeSource.CINECALIDAD, AnimeSource.MOVIEPRIME,
            AnimeSource.PELISPLAY, AnimeSource.PELIS28,
            AnimeSource.CUEVANA, AnimeSource.PELISPLUSS,
            AnimeSource.PELISPLUS, AnimeSource.ENTREPELICULASYSERIES
        )

        // Loads the links from the anime's own source and, when enabled, from the other sources
        fun loadAllLinks(context: Context, anime: Anime, episodeIndex: Int, callback: LinkCallback): CompositeDisposable {
            // The anime's own source always goes first

            val sourceList = ArrayList<AnimeSource>()

            // Kept as the only source when offline or when extra sources are off. The exclusion
            // step removes the first occurrence of each excluded source, which includes this one
            // if it is excluded.
            sourceList.add(anime.source)

            // Both flags must be true before any other source is added.
            if (ConnectivityUtil.isConnected() && ConnectivityUtil.isExtraSourcesEnabled()) {

                // Add primary sources
                getPrimarySources().forEach { source ->
                    if (source != anime.source) sourceList.add(source)
                }

                // Add fallback sources unless it is a movie
                if (!anime.isMovie) getFallbackSources().forEach { source -> if (source != anime.source) sourceList.add(source) }

                // Remove excluded sources
                AppPrefs.getExcludedSources().forEach { sourceList.remove(it) }
            }

            // Disposing the returned container cancels every request still pending.
            val getLinksRequests = CompositeDisposable()

            // Requests run concurrently, so lists reach the callback in the order sources finish,
            // not in list order.
            sourceList.forEach {
                val aniLoader = createLoader(it)

                // subscribeOn keeps the network work of getLinks off the main thread and observeOn
                // brings results back to it. A failing source is only logged and does not stop the
                // others.
                getLinksRequests.add(
                    aniLoader.getLinks(anime, episodeIndex)
                        .delay(aniLoader.getTimeoutMillis(), TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ list -> handleLinks(context, callback, list) }, { e -> logError(e) })
                )
            }

            return getLinksRequests
        }

        /**
         * Called once per emitted list, so the callback may fire several times per source; empty
         * lists are dropped.
         */
        private fun handleLinks(context: Context, callback: LinkCallback, list: List<LinkPlay>) {
            if (list.isNotEmpty()) {
                // With a direct link among them, the first link goes through its host extractor
                if (list.hasDirectLink()) dispatchLink(context, list[0], callback)
                else callback.onLinks(list) // Otherwise the links are handed over as they are
            }
        }

        /**
         * The throwable is wrapped in a new Exception before logging.
         */
        fun logError(e: Throwable) {
            Logger.error(Exception(e))
        }

        fun List<LinkPlay>.hasDirectLink(): Boolean = any { it.isDirect }

        fun dispatchLink(context: Context, play: LinkPlay, mg: LinkCallback) {
            val url = play.url
            Logger.debug("LOADER", url + " " + play.referer)

            // A URL already dispatched, by any source or any earlier list, is ignored.
            if (url !in loadedUrls) {
                when {
                    url.contains("vupload") -> VuploadExtractor.extract(play, mg)
                    url.contains(Regex("api\\.cuevana3\\.io|video\\.breaktime\\.tv")) -> Cuevana3Extractor.extract(play, mg)
                    url.contains("uqload") -> UqloadExtractor.extract(url, play.label, play.referer, mg)
                    url.contains("ninjastream") -> NinjaStreamExtractor.extract(url, play.label, play.referer, mg)
                    url.contains("streams3") -> Streams3Extractor.extract(url, play.label, play.referer, mg)
                    url.contains("mediafire") -> MediaFireExtractor.extract(url, play.label, play.referer, mg)
                    url.contains("evoload") -> EvoloadResolver.extract(play, mg)
                    url matches Regex("https?:\\/\\/([^\\/]+)\\/(v|f)\\/([^\\/?]+)") -> FileHostExtractor.extract(url, play.label, play.referer, mg)
                    url.contains("ok.ru") -> OkRu.extract(url, play.label, mg)

                    url.contains("drive.google") -> GoogleDriveExtractor.extract(url, play.label, play.cookie, play.referer, mg)
                    // Hosts known to HostRegistry
                    HostRegistry.isSupported(url) -> HostRegistry.extract(url, play.label, play.language, mg)
                    url.contains("moekawaii") -> MoekawaiiExtractor.extract(url, play.label, play.cookie, play.language, mg)
                    url.contains("vidstreaming") -> VidstreamingExtractor.extract(url, play.label, mg)
                    url.contains("cloud9") -> Cloud9Extractor.extract(url, play.label, mg)
                    url.contains("mixdrop") -> MixdropExtractor.extract(url, play.label, play.referer, mg)
                    url.contains("mp4upload") -> Mp4UploadExtractor.extract(url, play.label, play.quality, play.referer, mg)
                    url.contains(Regex("uptostream|uptobox")) -> UptostreamResolver.extract(url, play.label, mg)
                    url.contains("gounlimited") -> GoUnlimitedExtractor.extract(url, play.label, mg)
                    url.contains("streamx.me") -> StreamxExtractor.extract(url, play.label, play.language, mg)
                    // Both substrings are required; an openstream.io URL without "hls" falls
                    // through to later branches.
                    url.contains("openstream.io") && url.contains("hls") -> OpenStreamExtractor.extract(url, play.label, mg)
                    url.contains(Regex("streamtape|strcloud")) -> StreamtapeExtractor.extract(url, play.label, play.language, play.referer, mg)
                    url.contains("dood") -> DoodExtractor.extract(url, play.label, play.language, play.referer, mg)
                    url.contains("mp4.sh") -> Mp4shExtractor.extract(url, play.label, play.language, mg)
                    url.contains("gogo-stream") -> GogoStreamExtractor.extract(url, play.label, play.language, mg)
                    url.contains("rovideo") -> Rovideo.extract(url, play.label, play.language, mg)
                    url.contains("sendvid") -> SendvidExtractor.extract(url, play.label, play.language, mg)
                    url.contains("yourupload") -> YouruploadExtractor.extract(url, play.label, play.quality, play.referer, mg)
                    // or is the non-short-circuit boolean operator, so both checks run; the result
                    // is the same as with ||.
                    url.contains("streamium.xyz") or url.contains("gocdn.html") -> StreamiumExtractor.extract(url, play.label, play.language, mg)
                    url.contains("zippyshare") -> ZippyShare.extract(url, play.label, play.quality, mg)
                    url.contains("jetload") -> JetloadExtractor.extract(play, mg)
                    url.contains("clipwatching") -> ClipwatchingExtractor.extract(play, mg)
                    url.contains("vidlox") -> VidloxExtractor.extract(play, mg)
                    url.contains("vidoza") -> VidozaExtractor.extract(play, mg)
                    url.contains("videobin") -> VideobinExtractor.extract(play, mg)

                    url.contains("vidnext") -> VidnextExtractor.extract(url, play.label, play.language, mg)
                    url.contains("vidoo") -> VidooExtractor.extract(url, play.label, mg)

                    url.contains("supervideo") -> SupervideoExtractor.extract(url, play.label, mg)
                    url.contains("upstream") -> UpstreamExtractor.extract(play, mg)
                    url.contains("cloudvideo") -> CloudvideoExtractor.extract(url, play.label, play.language, mg)
                    url.contains("playtube") -> PlaytubeExtractor.extract(play, mg)
                    url.contains("anishin.xyz") -> AnishinExtractor.extract(play, mg)
                    url.contains("anonfiles") -> AnonfilesExtractor.extract(url, play.label, play.referer, mg)
                    url.contains("zplayer") -> ZplayerExtractor.extract(url, play.label, play.referer, mg)
                    url.contains("jwplayer") -> JwplayerExtractor.extract(url, play.label, mg)
                    url.contains(Regex("streamsb|sbembed|sbvideo|sbplay")) -> StreamsbExtractor.extract(url, play.label, play.language, play.referer, mg)
                    url.contains("files.im") -> FilesImExtractor.extract(play, mg)
                    url.contains("voe") -> VoeExtractor.extract(play, mg)
                    url.contains("jawcloud") -> JawcloudExtractor.extract(url, play.label, play.referer, mg)
                    url.contains("pelisplus.esplay") -> PelisplusEsplayExtractor.extract(url, play.label, play.language, play.referer, mg)

                    // The only extractor here that receives the Context.
                    url.contains("hls.hdv.fun") -> HlsHdvExtractor.extract(context, url, play.label, mg)
                    else -> Unit
                }
                // Recorded even when no branch matched, so that URL is never dispatched again in
                // this process.
                loadedUrls.add(url)
            }
        }
    }
}
