package unnamed

import io.sa.moviesfree.api.AnimeSource
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url

object Miradetodo {

    private var cachedApi: Api? = null

    private var apiBaseUrl = ""

    /** The site's address, read from its setting. */
    val baseUrl: String
        get() = AnimeSource.MIRADETODO.url

    /**
     * Synchronized so concurrent first reads build one client; it is built again only when the
     * site's address setting has changed.
     */
    val instance: Api
        @Synchronized get() {
            val base = baseUrl
            cachedApi?.let { if (base == apiBaseUrl) return it }
            val client = OkHttpClient.Builder()
                .addInterceptor(HeadersInterceptor(base))
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            client.addInterceptor(logging)
            return Retrofit.Builder()
                .baseUrl(base)
                .client(client.build())
                .build()
                .create(Api::class.java)
                .also { cachedApi = it; apiBaseUrl = base }
        }

    interface Api {
        @GET
        fun get(@Url url: String, @Header("Referer") referer: String = baseUrl): Call<ResponseBody>

        /** The query comes with its spaces already as "+", so it is sent as it is. */
        @GET("/")
        fun search(@Query("s", encoded = true) query: String): Call<ResponseBody>
    }
}
