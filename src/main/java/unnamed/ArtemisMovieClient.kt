package unnamed

import io.sa.moviesfree.api.AnimeSource
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/** The ArtemisMovie JSON API: search (posters with their sources), a series' seasons and embed pages. */
object ArtemisMovieClient {
    private lateinit var api: ArtemisMovieApi

    @Synchronized
    fun getApi(): ArtemisMovieApi {
        if (!::api.isInitialized) {
            val okClient = OkHttpClient.Builder()
            okClient.addInterceptor(BaseUrlInterceptor(BASE_URL))
            okClient.addInterceptor(HeadersInterceptor(BASE_URL))

            val logging = HttpLoggingInterceptor()
            logging.setLevel(HttpLoggingInterceptor.Level.NONE)
            okClient.addInterceptor(logging)

            api = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(JsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okClient.build())
                .build()
                .create(ArtemisMovieApi::class.java)
        }
        return api
    }

    val BASE_URL: String = AnimeSource.ARTEMISMOVIE.url

    interface ArtemisMovieApi {
        @GET("/api/search")
        fun search(@Query("q") keyword: String): Call<JSONObject>

        @GET("/api/seasons/{id}")
        fun getSeasons(@Path("id") id: String): Call<JSONArray>

        @GET
        fun getEmbed(@Url url: String): Call<ResponseBody>
    }
}
