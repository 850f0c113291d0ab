/*
 * Builds one Retrofit client for the INKAPELIS site on first use and keeps it in cachedApi for
 * later calls. Its only endpoint sends the search query as the "s" parameter of a GET on the root
 * path, with the site itself as the default Referer. The client adds referer, user-agent and
 * logging interceptors, and @Synchronized keeps two threads from building it at the same time.
 */
package unnamed

import io.sa.moviesfree.api.AnimeSource
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

object ApiClient {
    private val BASE_URL = AnimeSource.INKAPELIS.getUrl()
    private var cachedApi: Api? = null
    val baseUrl
        get() = BASE_URL

    interface Api {
        @GET("/")
        fun search(
            @Query("s") query: String,
            @Header("Referer") referer: String = baseUrl
        ): Call<ResponseBody>
    }

    @Synchronized
    fun getApi(): Api {
        return cachedApi ?: run {
            val clientBuilder = OkHttpClient.Builder()

            clientBuilder.addInterceptor(RefererInterceptor(BASE_URL))
            clientBuilder.addInterceptor(UserAgentInterceptor(BASE_URL))

            val logging = HttpLoggingInterceptor()
            // Logging is added but set to NONE, so no request or response is printed.
            logging.level = HttpLoggingInterceptor.Level.NONE
            clientBuilder.addInterceptor(logging)

            val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(JsonConverterFactory.create())
                .client(clientBuilder.build())
                .build()

            retrofit.create(Api::class.java).also { cachedApi = it }
        }
    }
}
