package unnamed

import io.sa.moviesfree.api.AnimeSource
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

object Repelis24 {

    private var cachedApi: Api? = null

    private var apiBaseUrl = ""

    /** The site's address, read from its setting. */
    val baseUrl: String
        get() = AnimeSource.REPELIS24.url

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
        fun getPage(@Url url: String, @Header("Referer") referer: String = baseUrl): Call<ResponseBody>

        @GET
        fun get(@Url url: String): Call<ResponseBody>

        @GET("/wp-json/dooplay/search/")
        fun search(@Query("keyword") query: String, @Query("nonce") nonce: String): Call<ResponseBody>

        /** The player option's form, answered with the player's iframe. */
        @POST("/wp-admin/admin-ajax.php")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun postAjax(@Body form: RequestBody, @Header("Referer") referer: String): Call<ResponseBody>

        @POST
        fun post(@Url url: String, @Body form: RequestBody): Call<ResponseBody>
    }
}
