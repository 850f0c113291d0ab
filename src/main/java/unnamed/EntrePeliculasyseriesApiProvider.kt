/*
 * Gives the EntrePeliculasyseries Retrofit interface, rebuilt by SiteApi whenever the source's
 * address setting changes. A stored api value keeps the old address, while each read of api
 * follows the setting. Every call returns the raw body.
 */
package unnamed

import io.sa.moviesfree.api.AnimeSource
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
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

    private val client = SiteApi(EntrePeliculasyseriesApi::class.java) { baseUrl }

    /** The client for the current address, built again when the setting changed. */
    val api: EntrePeliculasyseriesApi
        get() = client.get()

    interface EntrePeliculasyseriesApi {
        // The site's search is its home page with the s query parameter.
        @GET("/")
        fun search(@Query("s") keyword: String): Call<ResponseBody>

        @GET
        fun pageSync(@Url url: String, @Header("Referer") referer: String = baseUrl): Call<ResponseBody>

        // This Referer has no default, so each caller passes one.
        @POST
        @Headers("x-requested-with: XMLHttpRequest")
        fun postAdminAjax(@Url url: String, @Body form: RequestBody, @Header("Referer") referer: String): Call<ResponseBody>
    }
}
