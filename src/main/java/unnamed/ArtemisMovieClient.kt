/*
 * Declares the ArtemisMovie JSON endpoints and hands out their client through SiteApi. SiteApi
 * takes a lambda that returns AnimeSource.ARTEMISMOVIE.url, which is the address from the settings
 * or its default.
 */
package unnamed

import io.sa.moviesfree.api.AnimeSource
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/** The ArtemisMovie JSON API: search (posters with their sources), a series' seasons and embed pages. */
object ArtemisMovieClient {
    private val api = SiteApi(ArtemisMovieApi::class.java, JsonConverterFactory.create()) { AnimeSource.ARTEMISMOVIE.url }

    fun getApi(): ArtemisMovieApi = api.get()

    interface ArtemisMovieApi {
        // Bodies are parsed by JsonConverterFactory: search returns an object and the seasons call
        // returns an array.
        @GET("/api/search")
        fun search(@Query("q") keyword: String): Call<JSONObject>

        @GET("/api/seasons/{id}")
        fun getSeasons(@Path("id") id: String): Call<JSONArray>

        // Takes a full address and returns the raw page body.
        @GET
        fun getEmbed(@Url url: String): Call<ResponseBody>
    }
}
