/*
 * Lazily creates one Retrofit API for the PELISPLAY source, whose base URL is read from the enum
 * when the object initializes. Requests pass through a base-URL interceptor, then a site
 * interceptor, then a logging interceptor set to record nothing. Replies come back unparsed as
 * ResponseBody through Call objects.
 */
package unnamed

import io.sa.moviesfree.api.AnimeSource

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url

object PelisClient {

    /**
     * Synchronized so concurrent first calls create only one instance; later calls return the
     * cached api.
     */
    @Synchronized
    fun getApi(): PelisApi {
        if (!::api.isInitialized) {
            val client = OkHttpClient.Builder()
                .addInterceptor(BaseUrlInterceptor(baseUrl, false))
                .addInterceptor(
                    SiteInterceptor(baseUrl)
                )
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            client.addInterceptor(logging)
            api = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client.build())
                .build()
                .create(PelisApi::class.java)
        }
        return api
    }

    private lateinit var api: PelisApi

    /**
     * Set when the object initializes, before getApi can run, and reused as the default Referer
     * for search.
     */
    val baseUrl = AnimeSource.PELISPLAY.url

    interface PelisApi {

        @GET("/buscar")
        fun search(@Query("q") query:String, @Header("Referer") ref:String = baseUrl): Call<ResponseBody>

        /**
         * fetchPage takes a full URL that replaces the base, and the caller must supply the
         * Referer.
         */
        @GET
        fun fetchPage(@Url url:String, @Header("Referer")  ref:String): Call<ResponseBody>
    }
}
