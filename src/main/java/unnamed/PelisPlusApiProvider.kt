/*
 * Builds one Retrofit client for this source on first use and caches it. It differs from the other
 * providers by passing follow = false to the base-URL interceptor. The interface offers a page GET
 * with an explicit Referer and a search posted to /ajax.php.
 */
package unnamed

import io.sa.moviesfree.api.AnimeSource
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

object PelisPlusApiProvider {
    /**
     * Default Referer for search.
     */
    val baseUrl: String
        get() = BASE_URL

    private lateinit var api: PelisPlusApi

    /**
     * Synchronized so that only one client is ever built, and later calls return it.
     */
    @Synchronized
    fun getApi(): PelisPlusApi {
        if (!::api.isInitialized) {
            val okClient = OkHttpClient.Builder()
            // Interceptors run in the order added, with logging last at level NONE.
            okClient.addInterceptor(BaseUrlInterceptor(BASE_URL, follow = false))
            okClient.addInterceptor(HeadersInterceptor(BASE_URL))

            val logging = HttpLoggingInterceptor()
            logging.setLevel(HttpLoggingInterceptor.Level.NONE)
            okClient.addInterceptor(logging)

            val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okClient.build())
                .build()

            api = retrofit.create(PelisPlusApi::class.java)
        }
        return api
    }

    val BASE_URL: String = AnimeSource.PELISPLUSS.url

    interface PelisPlusApi {
        @GET
        fun pageSync(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

        @POST("/ajax.php")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun search(@Body body: RequestBody, @Header("Referer") referer: String = baseUrl): Call<ResponseBody>
    }
}
