/*
 * Builds one Retrofit client for this source on first use and caches it. Requests pass through a
 * base-URL interceptor, then a headers interceptor, then a logging interceptor whose level is
 * NONE. The interface offers page fetches and keyword search by GET and admin-ajax posts, using
 * the base URL as the default Referer.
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
import retrofit2.http.Query
import retrofit2.http.Url

object PelisOnlineHdApiProvider {
    /**
     * Default Referer for the interface methods.
     */
    val baseUrl: String
        get() = BASE_URL

    private lateinit var api: PelisOnlineHdApi

    /**
     * Synchronized so that concurrent first callers build only one client, and every later call
     * returns the cached instance.
     */
    @Synchronized
    fun getApi(): PelisOnlineHdApi {
        if (!::api.isInitialized) {
            val okClient = OkHttpClient.Builder()
            // OkHttp runs interceptors in the order they are added.
            okClient.addInterceptor(BaseUrlInterceptor(BASE_URL))
            okClient.addInterceptor(HeadersInterceptor(BASE_URL))

            val logging = HttpLoggingInterceptor()
            // The logger stays in the chain but prints nothing at level NONE.
            logging.setLevel(HttpLoggingInterceptor.Level.NONE)
            okClient.addInterceptor(logging)

            val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okClient.build())
                .build()

            api = retrofit.create(PelisOnlineHdApi::class.java)
        }
        return api
    }

    /**
     * Read once from the source enum when the object is initialised.
     */
    val BASE_URL: String = AnimeSource.PELICULAONLINEHD.url

    interface PelisOnlineHdApi {
        @GET
        fun pageSync(@Url url: String, @Header("Referer") referer: String = baseUrl): Call<ResponseBody>

        @GET("/")
        fun search(@Query("s") keyword: String, @Header("Referer") referer: String = baseUrl): Call<ResponseBody>

        /**
         * The caller builds the body and must give a Referer, since this call has no default.
         */
        @POST("/wp-admin/admin-ajax.php")
        @Headers("x-requested-with: XMLHttpRequest")
        fun postAdminAjax(
            @Body body: RequestBody,
            @Header("Referer") referer: String
        ): Call<ResponseBody>
    }
}
