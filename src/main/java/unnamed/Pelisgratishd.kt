package unnamed

import io.sa.moviesfree.api.AnimeSource
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

object Pelisgratishd {

    private var cachedApi: Api? = null

    private var apiBaseUrl = ""

    /** The site's address, read from its setting. */
    fun baseUrl(): String = AnimeSource.PELISTGRATISHD.url

    /**
     * Synchronized so concurrent first calls build one client; it is built again only when the
     * site's address setting has changed.
     */
    @Synchronized
    fun api(): Api {
        val base = baseUrl()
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
        fun get(@Url url: String, @Header("Referer") referer: String = baseUrl()): Call<ResponseBody>

        /** A page fetched without a Referer of its own. */
        @GET
        fun fetch(@Url url: String): Call<ResponseBody>

        @GET("/wp-json/dooplay/search/")
        fun search(@Query("keyword") query: String, @Query("nonce") nonce: String): Call<ResponseBody>

        /** The player option's embed, answered as JSON with its embed_url. */
        @FormUrlEncoded
        @POST("/wp-admin/admin-ajax.php")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun player(
            @Field("post") post: String?,
            @Field("type") type: String?,
            @Field("nume") nume: String?,
            @Header("Referer") referer: String,
            @Field("action") action: String = "doo_player_ajax"
        ): Call<ResponseBody>

        @POST
        fun submit(@Url url: String, @Body query: RequestBody): Call<ResponseBody>
    }
}
