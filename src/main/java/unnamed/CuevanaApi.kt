package unnamed

import io.sa.moviesfree.api.AnimeSource
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

object CuevanaApi {

    private var cachedApi: Api? = null

    private var apiBaseUrl = ""

    /** The site's address, read from its setting. */
    fun baseUrl(): String = AnimeSource.CUEVANA.url

    /**
     * Synchronized so concurrent first calls build one client; it is built again only when the
     * site's address setting has changed.
     */
    @Synchronized
    fun instance(): Api {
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
        fun fetch(@Url url: String, @Header("Referer") referer: String = baseUrl()): Call<ResponseBody>

        /** The site's live search, which needs the page's CSRF token. */
        @FormUrlEncoded
        @POST("/search")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun search(@Field("q") query: String, @Field("_token") token: String): Call<ResponseBody>
    }
}
