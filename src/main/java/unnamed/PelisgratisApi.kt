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
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

object PelisgratisApi {

    private var cachedApi: Api? = null

    private var apiBaseUrl = ""

    /** The site's address, read from its setting. */
    fun baseUrl(): String = AnimeSource.PELISGRATIS.url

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

        /** The live search at the address [api] the home page gives, with its nonce. */
        @GET
        fun search(@Url api: String, @Query("keyword") keyword: String, @Query("nonce") nonce: String): Call<ResponseBody>

        @POST
        fun post(@Url url: String, @Body form: RequestBody, @Header("Referer") referer: String): Call<ResponseBody>
    }
}
