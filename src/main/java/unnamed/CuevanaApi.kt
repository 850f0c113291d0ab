/*
 * Gives Cuevana's Retrofit interface at the address its setting holds. The interface comes through
 * a SiteApi that builds the client again when that address changes. The interface fetches pages by
 * full URL and posts the live search form.
 */
package unnamed

import io.sa.moviesfree.api.AnimeSource
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

object CuevanaApi {

    private val api = SiteApi(Api::class.java) { baseUrl() }

    /** The site's address, read from its setting. */
    fun baseUrl(): String = AnimeSource.CUEVANA.url

    fun instance(): Api = api.get()

    interface Api {
        // An absolute url replaces the base URL, and the Referer defaults to the site's current
        // address.
        @GET
        fun fetch(@Url url: String, @Header("Referer") referer: String = baseUrl()): Call<ResponseBody>

        /** The site's live search, which needs the page's CSRF token. */
        @FormUrlEncoded
        @POST("/search")
        @Headers("X-Requested-With: XMLHttpRequest")
        fun search(@Field("q") query: String, @Field("_token") token: String): Call<ResponseBody>
    }
}
