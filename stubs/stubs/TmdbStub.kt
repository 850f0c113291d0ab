/*
 * Stand-in (stubs/) for The Movie Database API v3 (api.themoviedb.org/3) and its image host,
 * computed from the Catalogue: search/multi, {movie|tv}/{id} (details), .../videos, .../similar
 * (titles of the same kind sharing a genre) and genre/{movie|tv}/list. Like the real API it answers
 * 401 unless api_key is the key install() set. A title's TMDB id is its id when that is a number,
 * else 1000 + its index in the catalogue. The catalogue holds no scores, runtimes or release days:
 * every title gets 7.5 from 120 votes, films run 100 min, and a title (a series' season n) came out
 * on 1 January of its year (+ n - 1).
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject
import unnamed.AppPrefs

object TmdbStub {
    /** Serves the API and points the settings (API and image address, "tmdb_api_key") at it; returns its base URL. */
    fun install(key: String = "stub-tmdb-key"): String = StubServer.serve("tmdb") { handle(it, key) }.also {
        AppPrefs.prefs?.edit()?.putString("url_tmdb_api", "$it/3")?.putString("url_tmdb_image", it)
            ?.putString("tmdb_api_key", key)?.commit()
    }

    fun tmdbId(t: StubTitle): Int = t.id.toIntOrNull() ?: (1000 + Catalogue.titles.indexOf(t))

    private fun genres(titles: List<StubTitle>) = titles.flatMap { it.genres }.distinct()

    private fun genreJson(names: List<String>): JSONArray {
        val all = genres(Catalogue.titles)
        return JSONArray(names.map { JSONObject().put("id", all.indexOf(it) + 1).put("name", it) })
    }

    private fun date(t: StubTitle, plusYears: Int = 0) = t.year.toIntOrNull()?.let { "${it + plusYears}-01-01" } ?: ""

    /** A title as a search or similar result, in the shape of its kind. */
    private fun item(t: StubTitle): JSONObject {
        val (name, original, dateKey) = if (t.isMovie) Triple("title", "original_title", "release_date")
        else Triple("name", "original_name", "first_air_date")
        return JSONObject().put("id", tmdbId(t)).put("media_type", if (t.isMovie) "movie" else "tv")
            .put(name, t.title).put(original, t.originalTitle).put(dateKey, date(t))
            .put("poster_path", "/${t.slug}.jpg").put("vote_average", 7.5).put("vote_count", 120)
            .put("original_language", t.language).put("overview", t.overview)
    }

    private fun page(titles: List<StubTitle>) = json(
        JSONObject().put("page", 1).put("results", JSONArray(titles.map(::item)))
            .put("total_pages", 1).put("total_results", titles.size)
    )

    private fun details(t: StubTitle): JSONObject {
        val obj = item(t).put("genres", genreJson(t.genres))
        if (t.isMovie) {
            obj.put("runtime", 100)
            if (t.imdbId.isNotEmpty()) obj.put("imdb_id", t.imdbId)
        } else {
            obj.put("number_of_seasons", t.seasons.size).put("next_episode_to_air", JSONObject.NULL)
                .put("seasons", JSONArray(t.seasons.mapIndexed { i, count ->
                    JSONObject().put("season_number", i + 1).put("episode_count", count)
                        .put("name", "Temporada ${i + 1}").put("air_date", date(t, i))
                }))
        }
        return obj
    }

    private fun error(status: Int, code: Int, message: String) = StubResponse(
        JSONObject().put("status_code", code).put("status_message", message).put("success", false).toString(),
        status, "application/json"
    )

    fun handle(req: StubRequest, key: String): StubResponse {
        if (!req.path.startsWith("/3/")) return notFound() // the image host: no images are served
        if (req.query["api_key"] != key) return error(401, 7, "Invalid API key: You must be granted a valid key.")
        val parts = req.path.removePrefix("/3/").trimEnd('/').split('/')
        val title = parts.getOrNull(1)?.let { id ->
            Catalogue.titles.firstOrNull { tmdbId(it).toString() == id && it.isMovie == (parts[0] == "movie") }
        }
        return when {
            parts == listOf("search", "multi") -> page(Catalogue.search(req.query["query"].orEmpty()))
            parts.size == 3 && parts[0] == "genre" && parts[2] == "list" ->
                json(JSONObject().put("genres", genreJson(genres(Catalogue.titles.filter { it.isMovie == (parts[1] == "movie") }))))
            title == null -> error(404, 34, "The resource you requested could not be found.")
            parts.size == 2 -> json(details(title))
            parts[2] == "videos" -> json(JSONObject().put("id", tmdbId(title)).put("results", JSONArray(title.trailers.map { (key, name) ->
                JSONObject().put("key", key).put("name", name).put("site", "YouTube").put("type", "Trailer")
            })))
            parts[2] == "similar" -> page(Catalogue.titles.filter { it != title && it.isMovie == title.isMovie && it.genres.any(title.genres::contains) })
            else -> notFound()
        }
    }
}
