package unnamed

import io.sa.moviesfree.api.AnimeSource
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

object EntrePeliculasyseriesApiProvider {
    val baseUrl: String
        get() = AnimeSource.ENTREPELICULASYSERIES.url

    private var client: Pair<String, EntrePeliculasyseriesApi>? = null

    /** The client for the current address, built again when the setting changed. */
    val api: EntrePeliculasyseriesApi
        @Synchronized get() {
            val url = baseUrl
            return client?.takeIf { it.first == url }?.second ?: Retrofit.Builder()
                .baseUrl(url)
                .client(OkHttpClient.Builder().addInterceptor(UserAgentInterceptor(url)).addInterceptor(RefererInterceptor(url)).build())
                .build()
                .create(EntrePeliculasyseriesApi::class.java)
                .also { client = url to it }
        }

    interface EntrePeliculasyseriesApi {
        @GET("/")
        fun search(@Query("s") keyword: String): Call<ResponseBody>

        @GET
        fun pageSync(@Url url: String, @Header("Referer") referer: String = baseUrl): Call<ResponseBody>

        @POST
        @Headers("x-requested-with: XMLHttpRequest")
        fun postAdminAjax(@Url url: String, @Body form: RequestBody, @Header("Referer") referer: String): Call<ResponseBody>
    }
}
