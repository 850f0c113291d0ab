/*
 * Searches The Movie Database through TmdbApiClient and turns its JSON replies into Anime,
 * Episode, Category, Video and LinkPlay objects. Every request sends the lazily read API key and
 * the current language code, and runs synchronously with execute(). The Observable methods wrap
 * one such call, emit a single list and then complete; on any failure they log the error and emit
 * nothing. Search and related lookups share parseResults, which filters items by release date,
 * language, score and poster. getAnimeDetails must run before fetchEpisodes, because fetchEpisodes
 * only returns the episodes stored there, and a movie's single episode url is what
 * emitEpisodeLinks passes on.
 */
package io.sa.moviesfree.api.tmdb

import io.sa.moviesfree.api.AnimeSource
import io.sa.moviesfree.model.Anime
import io.sa.moviesfree.model.Category
import io.sa.moviesfree.model.Episode
import io.sa.moviesfree.model.LinkPlay
import io.sa.moviesfree.model.Video

import java.text.ParseException
import java.text.SimpleDateFormat

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import unnamed.AnimeLoader
import unnamed.AppPrefs
import unnamed.ColorUtil
import unnamed.ConnectivityUtil
import unnamed.HlsHdvExtractor
import unnamed.Logger
import unnamed.findGroup
import unnamed.TmdbApiClient
import unnamed.TrackItem
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

class TmdbLoader : AnimeLoader() {

    /**
     * Read from AppPrefs once, on first use, and kept for the life of this instance.
     */
    val apiKey: String by lazy { AppPrefs.tmdbApiKey() }

    override fun getSource() = AnimeSource.THEMOVIEDB

    /**
     * Only the first result page is requested. Any exception, including a null body reaching !!,
     * gives an empty list.
     */
    override fun searchSync(keyword: String, imdbId: String): List<Anime> {
        return try {
            val response = TmdbApiClient.service()
                .search(apiKey, ConnectivityUtil.languageCode(), keyword, 1)
                .execute()
            parseResults(response.body()!!)
        } catch (e: Exception) {
            Logger.error(e)
            emptyList()
        }
    }

    /**
     * A movie gets one direct link built from the episode url and labelled with the source code
     * and ST. A series gets no link from here.
     */
    override fun emitEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        if (anime.isMovie) {
            emitter.onNext(listOf(
                LinkPlay(episode.url, "[${getSource().animeSourceCode}][ST]", isDirect = true)))
        }
    }

    override fun fetchVideos(anime: Anime): Observable<List<Video>> {
        return Observable.create { emitter ->
            try {
                val source = TmdbApiClient.service()
                    .videos(anime.type, anime.url, apiKey, ConnectivityUtil.languageCode())
                    .execute()
                val obj = source.body()!!
                val results = obj.getJSONArray("results")
                val trailers = ArrayList<Video>()
                for (i in 0 until results.length()) {
                    val trailer = results.getJSONObject(i)
                    // Only YouTube entries are kept, with the video key as the first Video
                    // argument and the display name as the second.
                    if (trailer.getString("site") == "YouTube") {
                        trailers.add(Video(
                            trailer.getString("key"),
                            trailer.getString("name")))
                    }
                }
                emitter.onNext(trailers)
            } catch (e: Exception) {
                Logger.error(e)
            }
            // onComplete runs after the try/catch, so the stream also completes after a failed
            // request, just without any onNext.
            emitter.onComplete()
        }
    }

    override fun loadTracks(): Observable<List<TrackItem>> {
        return Observable.create { emitter ->
            try {
                val source = TmdbApiClient.service()
                    .genres(apiKey, ConnectivityUtil.languageCode())
                    .execute()
                val obj = source.body()!!
                val data = obj.getJSONArray("genres")
                val tracks = ArrayList<TrackItem>()
                for (i in 0 until data.length()) {
                    val category = data.getJSONObject(i)
                    // The numeric genre id is stored as a string, and each category gets its color
                    // from ColorUtil.categoryColor().
                    tracks.add(TrackItem(Category(
                        category.getInt("id").toString(),
                        category.getString("name"),
                        ColorUtil.categoryColor(),
                        AnimeSource.THEMOVIEDB)))
                }
                emitter.onNext(tracks)
            } catch (e: Exception) {
                Logger.error(e)
            }
            emitter.onComplete()
        }
    }

    override fun fetchRelated(anime: Anime): Observable<List<Anime>> {
        return Observable.create { emitter ->
            try {
                val source = TmdbApiClient.service()
                    .related(anime.type, anime.url, apiKey, ConnectivityUtil.languageCode(), 1)
                    .execute()
                val obj = source.body()!!
                val animes = parseResults(obj)
                for (animeItem in animes) {
                    // Every related item takes its isMovie flag from the parent, overriding the
                    // flag parseResults derived from first_air_date.
                    animeItem.isMovie = anime.isMovie
                }
                emitter.onNext(animes)
            } catch (e: Exception) {
                Logger.error(e)
            }
            emitter.onComplete()
        }
    }

    /**
     * Fills in the passed anime and returns that same object. If a step throws, the fields set
     * before it stay set and the later ones keep their old values.
     */
    override fun getAnimeDetails(anime: Anime): Anime {
        try {
            val source = TmdbApiClient.service()
                .details(anime.type, anime.url, apiKey, ConnectivityUtil.languageCode())
                .execute()
            val obj = source.body()!!
            anime.description = obj.getString("overview")
            val data = obj.getJSONArray("genres")
            val categories = ArrayList<Category>()
            for (i in 0 until data.length()) {
                val jsonObject = data.getJSONObject(i)
                categories.add(Category(
                    jsonObject.getInt("id").toString(),
                    jsonObject.getString("name"),
                    ColorUtil.categoryColor(),
                    AnimeSource.THEMOVIEDB))
            }
            anime.categories = categories
            // Runtime, vote count and score are read only for movies. A runtime that is null or
            // missing leaves the duration as it was, and the episodes below are still set.
            if (anime.isMovie) {
                // A runtime of 120 becomes "120 min".
                if (!obj.isNull("runtime")) anime.duration = obj.getInt("runtime").toString() + " min"
                anime.votes = obj.getInt("vote_count").toString()
                anime.rating = obj.getDouble("vote_average").toString()
            }
            // When imdb_id is absent, imdbId keeps its earlier value, and the movie link below is
            // built from that.
            if (obj.has("imdb_id")) {
                anime.imdbId = obj.getString("imdb_id")
            }
            val episodes: List<Episode>
            if (anime.isMovie) {
                // A movie has exactly one episode: the extractor base URL, then /imdb/, then the
                // IMDb id, with an empty second argument.
                val link = HlsHdvExtractor.baseUrl() + "/imdb/" + anime.imdbId
                episodes = listOf(Episode(link, ""))
            } else {
                val parsedEpisodes: List<Episode> = buildEpisodes(anime, obj)
                val episodesList = ArrayList<Episode>()
                for (animeItem in parsedEpisodes) {
                    // Each url is set to url_season_number. For example, anime url 1399 with
                    // season 2, episode 5 gives 1399_2_5, the same form buildEpisodes already
                    // uses.
                    animeItem.url = anime.url + "_" + animeItem.season + "_" + animeItem.number
                    episodesList.add(animeItem)
                }
                episodes = episodesList
            }
            anime.episodes = episodes
        } catch (e: Exception) {
            Logger.error(e)
        }
        return anime
    }

    /**
     * page is ignored; this returns whatever getAnimeDetails stored, or the anime's existing
     * episodes if it was never called.
     */
    override fun fetchEpisodes(anime: Anime, page: Int): List<Episode> = anime.episodes


    /**
     * Builds episodes from each season's episode_count rather than from a per-episode listing. A
     * JSONException stops the loop but still returns the episodes built so far.
     */
    fun buildEpisodes(anime: Anime, obj: JSONObject): List<Episode> {
        val next = parseNextEpisode(obj)
        val episodes = ArrayList<Episode>()
        return try {
            val seasons = obj.getJSONArray("seasons")
            for (i in 0 until seasons.length()) {
                val json = seasons.getJSONObject(i)
                val season = json.getInt("season_number")
                // Season 0 is skipped.
                if (season > 0) {
                    val count = json.getInt("episode_count")
                    // The year is the first four-digit group found in the season's air_date.
                    val year = json.getString("air_date").findGroup("\\d{4}")
                    // With the next episode at season 3, episode 4: seasons 1 and 2 are kept
                    // whole, season 3 keeps x = 0..2 (episodes 1 to 3), and later seasons are
                    // dropped.
                    for (x in 0 until count) {
                        // Keep only episodes that come before the next one to air
                        if ((next == null || season < next.season) || (season == next.season && x < next.number - 1)) {
                            episodes.add(Episode("${anime.url}_${season}_${x + 1}", (x + 1).toString(), null, null, null, season, x + 1, year))
                        }
                    }
                }
            }
            episodes
        } catch (e: JSONException) {
            Logger.error(e)
            episodes
        }
    }

    /**
     * If next_episode_to_air is missing or null, getJSONObject throws. The result is then null,
     * which means no cutoff in buildEpisodes.
     */
    fun parseNextEpisode(obj: JSONObject): Episode? {
        return try {
            val jsonObject = obj.getJSONObject("next_episode_to_air")
            Episode("", "", null, null, null, jsonObject.getInt("season_number"), jsonObject.getInt("episode_number"))
        } catch (e: JSONException) {
            Logger.error(e)
            null
        }
    }

    companion object {

        /**
         * Reads the "results" array, or "items" when "results" is absent. The inner try means a
         * malformed item is logged and skipped without losing the rest.
         */
        fun parseResults(jsonObject: JSONObject): List<Anime> {
            val animes = ArrayList<Anime>()
            try {
                val items: JSONArray = jsonObject.getJSONArray(if (jsonObject.has("results")) "results" else "items")
                for (i in 0 until items.length()) try {
                    val json = items.getJSONObject(i)
                    // Items with neither original_name nor original_title are skipped.
                    if (json.has("original_name") or json.has("original_title")) {
                        // The item's id goes into season and becomes the Anime's first argument as
                        // a string.
                        val season = json.getInt("id")
                        // Any item that has first_air_date counts as tv; every other item counts
                        // as a movie.
                        val releaseFlag = if (json.has("first_air_date")) "tv" else "movie"
                        val name = if (json.has("name")) json.getString("name") else json.getString("title")
                        val originalName = if (json.has("original_name")) json.getString("original_name") else json.getString("original_title")
                        val releaseDate = if (json.has("first_air_date")) {
                            json.getString("first_air_date")
                        } else {
                            if (json.has("release_date")) json.getString("release_date") else ""
                        }
                        val year = releaseDate.findGroup("\\d{4}")
                        // The image URL uses the AppPrefs override or the default host, then the
                        // poster size path, then poster_path. Items whose URL ends in "null" are
                        // dropped below.
                        val imageUrl = AppPrefs.url("url_tmdb_image", "https://image.tmdb.org") + "/t/p/w300_and_h450_bestv2" + json.getString("poster_path")
                        val score = json.getDouble("vote_average").toString()
                        val language = json.getString("original_language")
                        json.getString("overview")
                        // English originals use the original name as the title, other languages
                        // use the localized name, and parenthesised text is removed. For example,
                        // language fr, name "The Hate", original "La Haine" gives the title "The
                        // Hate", and name2 becomes "La Haine".
                        val overrideTitle = (if (language == "en") originalName else name)
                            .replace("\\(.+\\)".toRegex(), "").trim()
                        val name2 = (if (overrideTitle == name) originalName else name)
                            .replace("\\(.+\\)".toRegex(), "").trim()
                        // A date that fails to parse drops only this item; the loop goes on.
                        if (releaseDate.isNotEmpty() && isOlderThanThreeDays(releaseDate)) {
                            if (isValidResult(json)) {
                                // Any score whose text starts with 0, such as 0.0 or 0.7, drops
                                // the item.
                                if (isLanguageAllowed(language) && !score.startsWith("0") && !imageUrl.endsWith("null")
                                ) {
                                    animes.add(Anime(season.toString(), overrideTitle, imageUrl,
                                        releaseFlag == "movie", score, releaseDate = year,
                                        source = AnimeSource.THEMOVIEDB, otherTitle = name2))
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Logger.error(e)
                }
            } catch (e: Exception) {
                Logger.error(e)
            }
            return animes
        }

        fun isValidResult(json: JSONObject) = true

        @Throws(ParseException::class)
        fun isOlderThanThreeDays(releaseDate: String): Boolean {
            // The date is parsed as yyyy-MM-dd in the default time zone. A ParseException
            // propagates to the caller's per-item catch.
            val releaseDateInMillis = SimpleDateFormat("yyyy-MM-dd").parse(releaseDate).time
            // 24*60*60*1000*3 = 259,200,000 ms, which still fits in Int arithmetic before it is
            // subtracted from the Long.
            val threeDaysAgoInMillis = System.currentTimeMillis() - 24 * 60 * 60 * 1000 * 3
            return releaseDateInMillis < threeDaysAgoInMillis
        }

        /**
         * Rejects the original-language codes de, ja and sv. Every other value, including an empty
         * one, passes.
         */
        fun isLanguageAllowed(language: String) = language != "de" && language != "ja" && language != "sv"
    }
}
