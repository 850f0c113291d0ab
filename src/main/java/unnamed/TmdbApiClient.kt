package unnamed

import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The Movie Database API v3; its address is the setting "url_tmdb_api".
 */
object TmdbApiClient {
    private var baseUrl: String? = null
    private var service: TmdbService? = null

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

    /** The client for the current address, built again when the setting changed. */
    @Synchronized
    fun service(): TmdbService {
        val url = AppPrefs.url("url_tmdb_api", "https://api.themoviedb.org/3").trimEnd('/') + "/"
        return service?.takeIf { url == baseUrl } ?: Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(JsonConverterFactory.create())
            .client(OkHttpClient.Builder().addInterceptor(UserAgentInterceptor(url)).build())
            .build()
            .create(TmdbService::class.java)
            .also { service = it; baseUrl = url }
    }
}
