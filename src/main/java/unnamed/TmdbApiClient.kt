package unnamed

import org.json.JSONObject
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The Movie Database API v3; its address is the setting "url_tmdb_api".
 */
object TmdbApiClient {
    private val service = SiteApi(TmdbService::class.java, JsonConverterFactory.create()) {
        AppPrefs.url("url_tmdb_api", "https://api.themoviedb.org/3").trimEnd('/') + "/"
    }

    interface TmdbService {
        @GET("search/multi")
        fun search(
            @Query("api_key") apiKey: String,
            @Query("language") language: String,
            @Query("query") query: String,
            @Query("page") page: Int
        ): Call<JSONObject>

        @GET("{type}/{id}/videos")
        fun videos(
            @Path("type") type: String,
            @Path("id") id: String,
            @Query("api_key") apiKey: String,
            @Query("language") language: String
        ): Call<JSONObject>

        @GET("genre/movie/list")
        fun genres(@Query("api_key") apiKey: String, @Query("language") language: String): Call<JSONObject>

        @GET("{type}/{id}/similar")
        fun related(
            @Path("type") type: String,
            @Path("id") id: String,
            @Query("api_key") apiKey: String,
            @Query("language") language: String,
            @Query("page") page: Int
        ): Call<JSONObject>

        @GET("{type}/{id}")
        fun details(
            @Path("type") type: String,
            @Path("id") id: String,
            @Query("api_key") apiKey: String,
            @Query("language") language: String
        ): Call<JSONObject>
    }

    fun service(): TmdbService = service.get()
}
